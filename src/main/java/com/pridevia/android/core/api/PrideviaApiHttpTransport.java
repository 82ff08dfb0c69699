/*
 * Sends API requests as HTTP POSTs and turns the replies into response objects. A static table
 * maps each request class to a service path, a secure flag and HTTP timeouts, and each instance
 * expands that table into full URLs for its own host. doServiceCall first checks the
 * simulated-loss option and cancellation. It then either uploads an image as multipart data or
 * posts the request's JSON, attaching the shared headers and per-class timeouts, and
 * PrideviaResponseHandler parses the reply and counts received bytes. One AndroidHttpClient and an
 * HttpContext holding a persisted cookie store carry cookies across all calls until
 * resetPersistentState clears them.
 */
package com.pridevia.android.core.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.pridevia.android.core.PrideviaUserProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Standard PrideviaApiTransport implementation that uses {@link AndroidHttpClient} to carry out the
 * HTTP requests.  Supports persistent cookie storage.
 *
 */
public final class PrideviaApiHttpTransport implements PrideviaApiTransport {

    private static final String TAG = PrideviaApiHttpTransport.class.getSimpleName();

    /**
     * Static config map of service paths by alpha request
     */
    private static final Map<Class<?>, ServiceRequestDescriptor> serviceDescriptorRequestMap;
    static {
        // The map is filled as a local and published to the static field only once complete. Each
        // request class appears once, so no entry overwrites another. Every /services/user/account
        // entry is marked secure, and no other entry is.
        final Map<Class<?>, ServiceRequestDescriptor> tmp = new HashMap<Class<?>, ServiceRequestDescriptor>();
        tmp.put(AuthenticateUserRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(GetGameTracksRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(SetMyVoteRequest.class, new ServiceRequestDescriptor("/services/gaming/vote", false));
        tmp.put(SetMyOnAirVoteRequest.class, new ServiceRequestDescriptor("/services/gaming/vote", false));
        tmp.put(ApplyRocketRequest.class, new ServiceRequestDescriptor("/services/gaming/rocket", false));
        tmp.put(ApplyBombRequest.class, new ServiceRequestDescriptor("/services/gaming/bomb", false));
        tmp.put(AuthenticateUserRenegadeRequest.class, new ServiceRequestDescriptor("/-/api/service", false));
        tmp.put(AssetRootRequest.class, new ServiceRequestDescriptor("/-/api/service", false));
        tmp.put(GetStationsRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(GetAllOnAirTracksRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(SetCurrentStationRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(AuthenticateUserByFacebookRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(ConnectFacebookAccountRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(ResendConfirmationRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(CreateUserFromFacebookRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(GetUserPropertiesRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(ListenEventRequest.class, new ServiceRequestDescriptor("/services/tracking", false));
        tmp.put(GetUserChatProperties.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(GetNumberRocketsBombsRequest.class, new ServiceRequestDescriptor("/services/gaming/rocket", false));
        tmp.put(GetIsUserWarnedOnStation.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(GetIsUserBannedOnStation.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(ReportUserAbuseRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(IsUserNameValidAndAvailableRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(CreateUserAccountRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(SendForgotPasswordRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(AddStationFavoriteRequest.class, new ServiceRequestDescriptor("/services/content/favorite", false));
        tmp.put(RemoveStationFavoriteRequest.class, new ServiceRequestDescriptor("/services/content/favorite", false));
        tmp.put(GetBroadcastStatusRequest.class, new ServiceRequestDescriptor("/-/api/service", false));
        tmp.put(TTSRequest.class, new ServiceRequestDescriptor("/-/api/service", false));
        tmp.put(GetFavoriteTracksRequest.class, new ServiceRequestDescriptor("/services/content/retrieve", false));
        tmp.put(SearchTracksRequest.class, new ServiceRequestDescriptor("/services/content/retrieve", false));
        tmp.put(SearchArtistsRequest.class, new ServiceRequestDescriptor("/services/content/retrieve", false));
        tmp.put(GetTracksRequest.class, new ServiceRequestDescriptor("/services/content/retrieve", false));
        tmp.put(GetArtistTracksRequest.class, new ServiceRequestDescriptor("/services/content/retrieve", false));
        tmp.put(GetCandidateTracksRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(GetOnDeckTracksRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(GetOnAirTrackRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(GetPlayedTracksRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(VoteForAllFavoritesRequest.class, new ServiceRequestDescriptor("/services/gaming/vote", false));
        tmp.put(AddTrackFavoriteRequest.class, new ServiceRequestDescriptor("/services/content/favorite", false));
        tmp.put(RemoveTrackFavoriteRequest.class, new ServiceRequestDescriptor("/services/content/favorite", false));
        tmp.put(GetStationPropertiesRequest.class, new ServiceRequestDescriptor("/services/content/station", false));
        tmp.put(SetAboutMeRequest.class, new ServiceRequestDescriptor("/services/user/account", true));
        tmp.put(BatchRequest.class, new ServiceRequestDescriptor("/services/batch", false));
        tmp.put(SendCrashReportRequest.class, new ServiceRequestDescriptor("/services/mobile", false));

        // The photo upload gets its own params with 60000 ms connect and read timeouts, three
        // times the 20000 ms default that every other entry uses.
        final HttpParams photoUploadTimeoutParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(photoUploadTimeoutParams, 60000);
        HttpConnectionParams.setSoTimeout(photoUploadTimeoutParams, 60000);
        tmp.put(SetUserImageRequest.class, new ServiceRequestDescriptor("/services/user/upload/photo", false, photoUploadTimeoutParams));

        serviceDescriptorRequestMap = tmp;
    }
    /**
     * Returns the path alone, without scheme or host. An unregistered class throws
     * IllegalArgumentException instead of returning null. The lookup is by exact class, so a
     * subclass of a registered request is not found.
     */
    static String getServicePathForRequestClass(Class<?> requestClass) {
        final ServiceRequestDescriptor desc = serviceDescriptorRequestMap.get(requestClass);
        if (desc == null) throw new IllegalArgumentException("could not find service descriptor for request class " + requestClass);
        return desc.path;
    }

    /**
     * Service URLs by request class, built from the static descriptor map for this instance's host.
     */
    private final Map<Class<?>, String> urlRequestMap = new HashMap<Class<?>, String>();

    /**
     * Base client name sent with every request to Pridevia services.  This identifies the client application
     * and has no bearing on the specific user.  Defaults to null
     */
    private final String prideviaClientName;
    /**
     * A machine unique identifier that will be sent with every request to Pridevia services.  This allows the
     * server to identify a given machine correctly even when API clients user repeatedly-generated user
     * agents.  Defaults to null.
     */
    private final String prideviaMachineId;

    /** Instance {@link Context}, needed by various API features. */
    private final Context ctx;

    /**
     * persisted Pridevia cookie state
     */
    private final CookieStore cookieStore;

    /**
     * Execution context used to hold runtime state across HTTP requests.
     */
    private final HttpContext localContext;

    /**
     * HTTP client managed by this instance. Persists state across outbound HTTP connections (for example,
     * cookies).
     */
    private final AndroidHttpClient httpClient;

    /**
     * Count of number of bytes sent from this transport. NOT cleared by a call to resetPersistentState().
     */
    private final AtomicLong sendCount = new AtomicLong();

    /**
     * Count of number of bytes received from this transport. NOT cleared by a call to resetPersistentState().
     */
    private final AtomicLong receiveCount = new AtomicLong();

    /**
     * Creation time of this instance in milliseconds, the start of the interval over which network usage is counted.
     */
    private final long startTimestamp;

    /**
     * When set to true, response object will read its entire
     * content stream into a string before parsing it.
     */
    private final boolean traceResponses;

    /**
     * Construct a new HTTP transport.
     * @param builder  builder to use in construction
     */
    private PrideviaApiHttpTransport(final Builder builder) {
        for (Map.Entry<Class<?>, ServiceRequestDescriptor> entry : serviceDescriptorRequestMap.entrySet()) {
            final ServiceRequestDescriptor desc = entry.getValue();
            final String url = ((desc.isSecure && builder.httpsSupported) ? "https://" : "http://") + builder.host + desc.path;
            urlRequestMap.put(entry.getKey(), url);
        }
        ctx = builder.ctx;

        // load persisted cookies
        cookieStore = PersistentCookieStore.loadCookieStore(ctx, getClass().getSimpleName());
        // Cookies live in this context rather than in the client, so every execute call must pass
        // localContext to send and store them. The synchronized context lets concurrent calls
        // share it.
        localContext = new SyncBasicHttpContext(new BasicHttpContext());
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        // set up the http client
        httpClient = AndroidHttpClient.newInstance(builder.userAgent);
        // The builder's user agent is fixed on the client when it is created here.
        // Browser-compatible cookie handling is then set on the client's params, which every
        // request falls back to.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

        prideviaClientName = builder.prideviaClientName;
        prideviaMachineId = builder.prideviaMachineId;
        startTimestamp = System.currentTimeMillis();
        traceResponses = builder.traceResponses;
    }

    /**
     * Does a service call of type image upload and returns a new response object.  This requires
     * the sending of binary data rather than straight text and so it is implemented differently
     * from other service calls.  The response body is not parsed.
     *
     */
    private <T extends PrideviaApiResponse> T doImageUploadCall(final PrideviaApiRequest<T> apiRequest) throws Exception {
        // The cast holds because doServiceCall routes only SetUserImageRequest instances to this
        // method.
        final SetUserImageRequest imageRequest = (SetUserImageRequest)apiRequest;
        // get the http target uri
        final String url = urlRequestMap.get(SetUserImageRequest.class);
        // create the post request
        final HttpPost postMethod = new HttpPost(url);
        // build the MultipartEntity needed to send the file
        final MultipartEntity entity = new MultipartEntity();
        // The image file is sent as the single multipart part named file_upload, with content type
        // image/jpeg.
        final ContentBody fileBody = new FileBody(imageRequest.imageFile, "image/jpeg");
        entity.addPart("file_upload", fileBody);
        postMethod.setEntity(entity);
        setupRequestHeaders(postMethod);
        // The upload gets its 60-second timeouts from the table here. The execute call that
        // follows uses BasicResponseHandler, which throws HttpResponseException for a status of
        // 300 or more and reads and drops a successful body. The returned object is then made by
        // reflection from the response class's no-argument constructor, so it holds only what that
        // constructor sets.
        setupRequestHttpParams(apiRequest, postMethod);
        // execute the call
        httpClient.execute(postMethod, new BasicResponseHandler(), localContext);
        // build the response object
        final T apiResponse = apiRequest.getResponseClass().newInstance();
        // return it
        return apiResponse;
    }

    private <T extends PrideviaApiResponse> void setupRequestHttpParams(final PrideviaApiRequest<T> apiRequest, final HttpRequest requestMethod) {
        // The lookup uses the request's runtime class. The descriptor's shared HttpParams object
        // replaces the request's own params, so timeouts come from the table: 20 s by default, or
        // 60 s for the photo upload.
        final ServiceRequestDescriptor descriptor = serviceDescriptorRequestMap.get(apiRequest.getClass());
        if (null != descriptor && null != descriptor.params){
            requestMethod.setParams(descriptor.params);
        }
    }

    /**
     * Runs one request end to end on the caller's thread. It can throw before sending (simulated
     * loss or cancellation), during the call (I/O, HTTP status or parsing errors), or after it
     * (cancellation noticed late).
     */
    @Override
    public <T extends PrideviaApiResponse> T doServiceCall(final PrideviaApiRequest<T> apiRequest) throws Exception {
        // Simulate a lossy network for testing purposes just to toss requests
        boolean shouldLoseThisPacket = (Boolean)PrideviaUserProperties.getInstance().getDeveloperOption(PrideviaUserProperties.DeveloperOption.SIMULATE_LOSSY_NETWORK);
        // With the developer option on, nextDouble() exceeds 0.8 about one time in five, so
        // roughly 20% of calls fail before anything is sent. With the option off, nothing is
        // dropped.
        if (shouldLoseThisPacket) {
            Random generator = new Random();
            shouldLoseThisPacket = generator.nextDouble() > .8;
        }
        if (shouldLoseThisPacket) {
            throw new RuntimeException("MNF simulating lossy network");
        }
        // A request canceled before sending fails with InterruptedException and never reaches the
        // network.
        if (apiRequest.wasCanceled()) throw new InterruptedException("request was canceled");

        final PrideviaApiResponse apiResponse;
        // Only the image request takes the multipart path, which skips the send counting and
        // printBandwidthStats of the JSON path.
        if (apiRequest instanceof SetUserImageRequest) {
            // the image upload sends binary multipart data, so it is executed by its own method
            apiResponse = doImageUploadCall(apiRequest);
        } else {
            // Convert the incoming request to JSON.
            final String url = urlRequestMap.get(apiRequest.getClass());
            // The send counter adds the character count of the JSON body; headers are not
            // included.
            final String requestString = apiRequest.toJson();
            sendCount.addAndGet(requestString.length());
            // The handler parses into the request's declared response class and adds to the
            // receive counter as it reads.
            final org.apache.http.client.ResponseHandler<T> rh = new PrideviaResponseHandler<T>(apiRequest.getResponseClass());
            final HttpPost postMethod = new HttpPost(url);
            postMethod.setEntity(new StringEntity(requestString, "UTF-8"));
            setupRequestHeaders(postMethod);
            setupRequestHttpParams(apiRequest, postMethod);
            // execute blocks until the handler has parsed the body. Passing localContext makes the
            // call read and update the shared cookie store.
            apiResponse = httpClient.execute(postMethod, rh, localContext);
            // A cancellation made during the call is noticed only here, after the response has
            // been received and parsed; that parsed response is then discarded.
            if (apiRequest.wasCanceled()) throw new InterruptedException("request was canceled");
            printBandwidthStats();
        }
        // The unchecked cast holds because both branches build an instance of
        // apiRequest.getResponseClass().
        return (T)apiResponse;
    }

    private void printBandwidthStats() {
    }

    /**
     * Set up default headers for all requests: client name, machine id and gzip acceptance.
     * @param postMethod the current method, used to add headers to the current request
     */
    private void setupRequestHeaders(final HttpPost postMethod) {
        // Each custom header is sent only when its builder value was set; with the null defaults,
        // both are left out.
        if (null != prideviaClientName) {
            postMethod.addHeader("x-pridevia-client-name", prideviaClientName);
        }
        if (null != prideviaMachineId) {
            postMethod.addHeader("x-pridevia-machine-id", prideviaMachineId);
        }
        // Asks the server for gzip, which is why the response handler reads through
        // getUngzippedContent.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(postMethod);
    }

    /**
     * Both counters are atomic, so concurrent calls can add to them safely, and
     * resetPersistentState leaves them untouched.
     */
    public final long getReceiveByteCount() {
        return receiveCount.get();
    }

    public final long getSendByteCount() {
        return sendCount.get();
    }

    @Override
    public void close() {
        // Releases the client's connections; doServiceCall cannot be used on this transport
        // afterward.
        httpClient.close();
    }

    @Override
    public void resetPersistentState() {
        // Only cookies are cleared; URLs, headers and byte counters stay as they were.
        cookieStore.clear();
    }

    /**
     * Builder implementation bound to the instance it constucts
     * Set up with defaults overridable with builder methods.
     */
    public static final class Builder {

        /**
         * These are the values used when a setter is not called: the default host, https on for
         * secure services, no custom headers, no context and no response tracing.
         */
        private String host = "www.radio-service.example";
        private boolean httpsSupported = true;
        private String prideviaClientName = null;
        private String prideviaMachineId = null;
        private String userAgent = "pridevia-android-http-agent";
        private Context ctx = null;
        private boolean traceResponses = false;

        public final Builder setUserAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public final Builder setHost(final String host) {
            this.host = host;
            return this;
        }

        public final Builder setHttpsSupported(final boolean httpsSupported) {
            this.httpsSupported = httpsSupported;
            return this;
        }

        public final Builder setPrideviaClientName(final String prideviaClientName) {
            this.prideviaClientName = prideviaClientName;
            return this;
        }

        public final Builder setPrideviaMachineId(final String prideviaMachineId) {
            this.prideviaMachineId = prideviaMachineId;
            return this;
        }

        public final Builder setContext(final Context ctx) {
            this.ctx = ctx;
            return this;
        }

        /**
         * Each call builds a separate transport with its own client and context, and the cookie
         * store is loaded again for each one.
         */
        public final PrideviaApiHttpTransport build() {
            return new PrideviaApiHttpTransport(this);
        }
    }

    /**
     * Parse the response body and build a {@link PrideviaApiResponse} instance from the json body.
     */
    private class PrideviaResponseHandler<R extends PrideviaApiResponse> implements ResponseHandler<R> {

        private final Class<R> responseType;

        PrideviaResponseHandler(final Class<R> responseType) {
            this.responseType = responseType;
        }

        @Override
        public R handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
            // A chunked response has no declared length (-1): it counts as nothing.
            receiveCount.addAndGet(Math.max(0, response.getEntity().getContentLength()));
            // The count above uses the entity's declared length, taken before decompression.
            // getUngzippedContent hands back a decompressing stream when the reply is
            // gzip-encoded, so parsing always sees plain JSON. The finally block closes the stream
            // whether parsing succeeds or throws.
            final InputStream istream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            try {
                if (traceResponses) {
                    // The \\A delimiter matches only at the start of input, so next() returns the
                    // whole body as one string. An empty body makes next() throw
                    // NoSuchElementException.
                    final String responseString = new Scanner(istream).useDelimiter("\\A").next();
                    return PrideviaApiResponse.fromJsonString(responseString, responseType);
                } else {
                    // Without tracing, the stream is parsed directly and the whole body is never
                    // buffered as a string.
                    return PrideviaApiResponse.fromJsonInputStream(istream, responseType);
                }
            } finally {
                istream.close();
            }
        }
    }


    /**
     * Immutable holder class for static configuration describing details of API calls
     * for a given request type.
     */
    private static final class ServiceRequestDescriptor {

        /**
         * Both defaults are 20 × 1000 = 20000 ms. They are held in one static HttpParams instance,
         * shared by every descriptor built with the two-argument constructor.
         */
        private static final int DEFAULT_CONNECT_TIMEOUT = 20 * 1000;
        private static final int DEFAULT_READ_TIMEOUT = 20 * 1000;
        private static final HttpParams DEFAULT_HTTP_PARAMS;
        static {
            DEFAULT_HTTP_PARAMS = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(DEFAULT_HTTP_PARAMS, DEFAULT_CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(DEFAULT_HTTP_PARAMS, DEFAULT_READ_TIMEOUT);
        }

        /**
         * path is appended to the host, isSecure selects https when the builder allows it, and
         * params supplies the per-request timeouts.
         */
        private final String path;
        private final boolean isSecure;
        private final HttpParams params;

        ServiceRequestDescriptor(final String path, final boolean isSecure, final HttpParams params) {
            this.path = path;
            this.isSecure = isSecure;
            this.params = params;
        }

        ServiceRequestDescriptor(final String path, final boolean isSecure) {
           this(path, isSecure, DEFAULT_HTTP_PARAMS);
        }
    }
}
