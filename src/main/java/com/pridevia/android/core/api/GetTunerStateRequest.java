/*
 * Requests the tuner state of one station by sending its station identity with the action
 * virtualGetTunerState, and maps the reply to Response, whose tunerState field carries the result.
 */
package com.pridevia.android.core.api;

public final class GetTunerStateRequest extends AbstractStationIdentifiedAlphaApiRequest<GetTunerStateRequest.Response> {

    private static final String ACTION = "virtualGetTunerState";

    public GetTunerStateRequest(String stationIdentity) {
        super(ACTION, stationIdentity);
    }

    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {
        public final TunerState tunerState;

        // required for JSON deserialization
        @SuppressWarnings("unused")
        private Response() {
            tunerState = null;
        }

        /**
         * Builds a successful reply locally, with result true and no reason map or service URI.
         */
        public Response(TunerState tunerState) {
            super(ACTION, true, null, null);
            this.tunerState = tunerState;
        }
    }
}
