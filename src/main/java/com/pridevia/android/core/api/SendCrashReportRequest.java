/*
 * Crash report request sent with the androidAppCrash action, carrying app, device, memory,
 * configuration, timing and environment details as strings. It can be made only through its
 * Builder, which starts every field at DEFAULT_VALUE and turns any null passed to a setter into
 * DEFAULT_VALUE. As a result, each of the sixteen fields of a built request is non-null. build()
 * copies the Builder's current values into a new request and leaves the Builder as it was, so the
 * same Builder can produce further reports.
 */
package com.pridevia.android.core.api;

public final class SendCrashReportRequest extends PrideviaAlphaApiRequest<SendCrashReportRequest.Response> {

    
    
    
    /**
     * All values are strings, memory sizes and dates included, so any formatting must be done
     * before they are set.
     */
    public final String appVersionName;
    public final String packageName;

    public final String phoneModel;
    public final String androidVersion;
    public final String build;

    public final String totalMemSize;
    public final String availableMemSize;
    public final String stackTrace;

    public final String initialConfiguration;
    public final String crashConfiguration;
    public final String display;

    public final String userAppStartDate;
    public final String userCrashDate;
    public final String dumpsysMeminfo;
    public final String deviceId;

    public final String environment;



    /**
     * Private, so a request exists only through Builder.build(); values are copied once, and later
     * Builder changes leave this request unchanged.
     */
    private SendCrashReportRequest(Builder builder) {
        super("androidAppCrash");
        this.appVersionName = builder.appVersionName;
        this.packageName = builder.packageName;
        
        this.phoneModel = builder.phoneModel;
        this.androidVersion = builder.androidVersion;
        this.build = builder.build;
        
        this.totalMemSize = builder.totalMemSize;
        this.availableMemSize = builder.availableMemSize;
        this.stackTrace = builder.stackTrace;

        this.initialConfiguration = builder.initialConfiguration;
        this.crashConfiguration = builder.crashConfiguration;
        this.display = builder.display;

        this.userAppStartDate = builder.userAppStartDate;
        this.userCrashDate = builder.userCrashDate;
        this.dumpsysMeminfo = builder.dumpsysMeminfo;
        this.deviceId = builder.deviceId;

        this.environment = builder.environment;
    }

    @Override
    public Class<Response> getResponseClass() { return Response.class; }

    public static final class Response extends PrideviaAlphaApiResponse {

    }

    public static final class Builder {
        /**
         * Start value of every field and the replacement for null; a built field equal to it was
         * never set, was set to null or was set to an equal string.
         */
        public static final String DEFAULT_VALUE = "";
        
        private String appVersionName;
        private String packageName;

        private String phoneModel;
        private String androidVersion;
        private String build;

        private String totalMemSize;
        private String availableMemSize;
        private String stackTrace;

        private String initialConfiguration;
        private String crashConfiguration;
        private String display;

        private String userAppStartDate;
        private String userCrashDate;
        private String dumpsysMeminfo;
        private String deviceId;

        private String environment;
        
        /**
         * Calling build() right after construction gives a report whose sixteen fields all equal
         * DEFAULT_VALUE.
         */
        public Builder() {
            this.appVersionName = DEFAULT_VALUE;
            this.packageName = DEFAULT_VALUE;
            
            this.phoneModel = DEFAULT_VALUE;
            this.androidVersion = DEFAULT_VALUE;
            this.build = DEFAULT_VALUE;
            
            this.totalMemSize = DEFAULT_VALUE;
            this.availableMemSize = DEFAULT_VALUE;
            this.stackTrace = DEFAULT_VALUE;

            this.initialConfiguration = DEFAULT_VALUE;
            this.crashConfiguration = DEFAULT_VALUE;
            this.display = DEFAULT_VALUE;

            this.userAppStartDate = DEFAULT_VALUE;
            this.userCrashDate = DEFAULT_VALUE;
            this.dumpsysMeminfo = DEFAULT_VALUE;
            this.deviceId = DEFAULT_VALUE;

            this.environment = DEFAULT_VALUE;
        }

        /**
         * Can be called more than once; each call snapshots the current values, so changing
         * stackTrace between two builds gives two reports that differ only in that field.
         */
        public SendCrashReportRequest build() {
            return new SendCrashReportRequest(this);
        }
        
        /**
         * Maps only null to DEFAULT_VALUE and keeps any other string unchanged, blank ones
         * included: null becomes DEFAULT_VALUE, while "abc" stays "abc".
         */
        private static String valueOrDefault(String value){
           return value != null ? value : DEFAULT_VALUE;
        }
        
        /**
         * Every setter passes through valueOrDefault and returns this for chaining; setting a
         * field twice keeps the last value.
         */
        public Builder setAppVersionName(String value){
            this.appVersionName = valueOrDefault(value);
            return this;
        }
        
        public Builder setPackageName(String value){
            this.packageName = valueOrDefault(value);
            return this;
        }

        public Builder setPhoneModel(String value) {
            this.phoneModel = valueOrDefault(value);
            return this;
        }

        public Builder setAndroidVersion(String value) {
            this.androidVersion = valueOrDefault(value);
            return this;
        }

        public Builder setBuild(String value) {
            this.build = valueOrDefault(value);
            return this;
        }

        public Builder setTotalMemSize(String value) {
            this.totalMemSize = valueOrDefault(value);
            return this;
        }

        public Builder setAvailableMemSize(String value) {
            this.availableMemSize = valueOrDefault(value);
            return this;
        }

        public Builder setStackTrace(String value) {
            this.stackTrace = valueOrDefault(value);
            return this;
        }

        public Builder setInitialConfiguration(String value) {
            this.initialConfiguration = valueOrDefault(value);
            return this;
        }

        public Builder setCrashConfiguration(String value) {
            this.crashConfiguration = valueOrDefault(value);
            return this;
        }

        public Builder setDisplay(String value) {
            this.display = valueOrDefault(value);
            return this;
        }

        public Builder setUserAppStartDate(String value) {
            this.userAppStartDate = valueOrDefault(value);
            return this;
        }

        public Builder setUserCrashDate(String value) {
            this.userCrashDate = valueOrDefault(value);
            return this;
        }

        public Builder setDumpsysMeminfo(String value) {
            this.dumpsysMeminfo = valueOrDefault(value);
            return this;
        }

        public Builder setDeviceId(String value) {
            this.deviceId = valueOrDefault(value);
            return this;
        }

        public Builder setEnvironment(String value) {
            this.environment = valueOrDefault(value);
            return this;
        }
        
    }

    }
