/*
 * Holds the three listen-event requests for a station, told apart only by action name: start,
 * continue and stop. A start request carries just the station identity and the fixed source.
 * Continue and stop requests also carry two timestamps and an event id. The Response reads back a
 * timestamp and an event id.
 */
package com.pridevia.android.core.api;

public final class ListenEventRequest extends AbstractStationIdentifiedAlphaApiRequest<ListenEventRequest.Response> {

    public static final String START_ACTION = "recordStationStartListenEvent";
    public static final String CONT_ACTION = "recordStationListenEvent";
    public static final String STOP_ACTION = "recordStationStopListenEvent";

    public final String source;
    public final String startTimestamp;
    public final String lastTimestamp;
    public final String listenEventId;
    
    /**
     * Start form: the timestamps and event id stay null.
     */
    public ListenEventRequest(String stationIdentity) {
        super(START_ACTION, stationIdentity);
        this.source = "pridevia";
        this.startTimestamp = null;
        this.lastTimestamp = null;
        this.listenEventId = null;
    }

    public ListenEventRequest(String stationIdentity, boolean stop, String startTimestamp, String lastTimestamp, String listenEventId) {
        // stop true picks STOP_ACTION and false picks CONT_ACTION; START_ACTION is used only by
        // the one-argument constructor.
        super(stop ? STOP_ACTION : CONT_ACTION, stationIdentity);
        this.source = "pridevia";
        this.startTimestamp = startTimestamp;
        this.lastTimestamp = lastTimestamp;
        this.listenEventId = listenEventId;
    }
    
    @Override
    public Class<ListenEventRequest.Response> getResponseClass() {
        return Response.class;
    }
    
    public static final class Response extends PrideviaAlphaApiResponse {
        public final String timestamp = null;
        public final String listenEventId = null;

        private Response() {}
    }

}
