/*
 * Describes the "isUserChatWarnedOnStation" request for one station; Response reports whether chat
 * is warned there and the last warning message.
 */
package com.pridevia.android.core.api;

public final class GetIsUserWarnedOnStation extends AbstractStationIdentifiedAlphaApiRequest<GetIsUserWarnedOnStation.Response> {
    private static final String ACTION = "isUserChatWarnedOnStation";

    public GetIsUserWarnedOnStation(final String stationIdentity) {
        super(ACTION, stationIdentity);
    }

    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {
        public final String lastChatWarnedOnStationMessage = null;
        public final boolean isChatWarnedOnStation;

        private Response() {
            super();
            // A blank final field must be assigned in every constructor, so it starts as false
            // here rather than unset.
            isChatWarnedOnStation = false;
        }
    }
}
