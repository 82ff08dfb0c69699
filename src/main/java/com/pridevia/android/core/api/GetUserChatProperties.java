/*
 * Requests one user's chat-related properties for a station under the getUserProperties action.
 * propertyList names exactly the fields that Response declares: profile strings plus the warned,
 * banned and moderator flags.
 */
package com.pridevia.android.core.api;

public final class GetUserChatProperties extends AbstractStationIdentifiedAlphaApiRequest<GetUserChatProperties.Response> {

    private static final String ACTION = "getUserProperties";

    /**
     * Each name matches a Response field of the same name. This is an instance field, so every
     * request builds its own array.
     */
    public final String[] propertyList =
        new String [] {"identity", "displayName", "userName", "gender", "photoSizeOneUrl",
                       "photoSizeTwoUrl", "photoSizeFourUrl", "token", "isChatWarnedOnStation",
                       "isChatBannedOnStation", "isPrideviaChatModerator", "isStationChatModeratorOnStation",
                       "isUserChatModeratorOnStation"};

    public GetUserChatProperties(String stationIdentity) {
        super(ACTION, stationIdentity);
    }


    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {

        /**
         * Java code never assigns these beyond the null initializer, so any other value must come
         * from deserialization writing the fields directly.
         */
        public final String identity = null;
        public final String displayName = null;
        public final String userName = null;
        public final String gender = null;
        public final String photoSizeOneUrl = null;
        public final String photoSizeTwoUrl = null;
        public final String photoSizeFourUrl = null;
        public final String token = null;
        public final boolean isChatWarnedOnStation;
        public final boolean isChatBannedOnStation;
        public final boolean isPrideviaChatModerator;
        public final boolean isStationChatModeratorOnStation;
        public final boolean isUserChatModeratorOnStation;

        // needed for JSON deserialization
        @SuppressWarnings("unused")
        private Response() {
            // Every final field must be assigned in each constructor, so the five flags start as
            // false here.
            isChatWarnedOnStation = false;
            isChatBannedOnStation = false;
            isPrideviaChatModerator = false;
            isStationChatModeratorOnStation = false;
            isUserChatModeratorOnStation = false;
        }
    }
}
