/*
 * Builds a getUserProperties request for one user, optionally scoped to a station, and parses the
 * reply into Response. Unlike the station-identified requests, it extends PrideviaAlphaApiRequest
 * directly and carries its own nullable stationIdentity. The shorter constructors chain to the
 * three-argument one. They fill in the default property list, a null station and the current
 * user's identity.
 */
package com.pridevia.android.core.api;

import com.pridevia.android.core.PrideviaUserProperties;

public final class GetUserPropertiesRequest extends PrideviaAlphaApiRequest<GetUserPropertiesRequest.Response> { 

    private static final String ACTION = "getUserProperties";

    /**
     * This list is requested when the caller gives none. The constructors keep the array
     * reference, so every default-constructed request shares this one array.
     */
    public static final String[] DEFAULT_PROPERTY_LIST = 
        new String[] { "identity", "displayName", "userName", "gender", "photoSizeOneUrl",
                       "photoSizeTwoUrl", "photoSizeFourUrl", "totalNumVotes", "totalNumRockets",
                       "totalNumRocketsPlayed", "totalNumBombs", "aboutMe", "creationDate", "signatureUrl" };

    private static final String DEFAULT_STATION_IDENTITY = null;
    public final String[] propertyList;
    public final String stationIdentity;
    public final String userIdentity;

    public GetUserPropertiesRequest() {
        this(DEFAULT_PROPERTY_LIST, DEFAULT_STATION_IDENTITY);
    }

    public GetUserPropertiesRequest(String[] propertyList, String stationIdentity) {
        // The current user's identity is read from the PrideviaUserProperties singleton when the
        // request is built, not when it is sent.
        this(propertyList, stationIdentity, PrideviaUserProperties.getInstance().getCurrentUserIdentity());
    }

    public GetUserPropertiesRequest(String[] propertyList, String stationIdentity, String userIdentity) {
        super(ACTION);
        this.propertyList = propertyList;
        this.stationIdentity = stationIdentity;
        this.userIdentity = userIdentity;
    }


    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }

    /**
     * Declares more fields than the default list asks for, such as email and firstName. Any field
     * the reply leaves out keeps null, 0 or false.
     */
    public static final class Response extends PrideviaAlphaApiResponse {

        public String  displayName;
        public String  userName;
        public String  gender;
        public String  aboutMe;
        public String  personalUrl;
        public String  screenName;
        public String  creationDate;
        public String  photoSizeOneUrl;
        public String  photoSizeTwoUrl;
        public String  photoSizeThreeUrl;
        public String  photoSizeFourUrl;
        public String  photoSizeFiveUrl;
        public String  photoSizeSixUrl;
        public String  photoSizeSevenUrl;
        public String  firstName;
        public String  lastName;
        public int     postalCode;
        public int     totalNumVotes;
        public int     totalNumRockets;
        public int     totalNumRocketsPlayed;
        public int     totalNumBombs;
        public boolean isPrideviaChatModerator;
        public boolean isGlobalChatModerator;
        public boolean isChatModeratorOnStation;
        public boolean isStationChatModeratorOnStation;
        public boolean isUserChatModeratorOnStation;
        public boolean isChatWarnedOnStation;
        public boolean isChatBannedOnStation;
        public String  signatureUrl;
        public String  uservoiceSingleSignOnToken;
        public String  email;
        public String  pendingEmail;
        public String  signatureStatus;
        public String  signatureStatusReasons;
        public String  facebookUid;
        public String  facebookPrefs[];
        public String  adminRoles[];

        public boolean sharesFollowsWithMe;
        public boolean isFollowingMe;
        public boolean amIFollowing;
        public boolean isFollowable;
        public boolean acceptsJoinMeOnlineEmailsFromMe;
        public boolean isOnline;
        public boolean isConfirmed;
        public String  lastRecordedOnIpDate;
        public boolean canReceiveRocketBombGiftsFromMe;
        public boolean canReceiveDedicationsFromMe;
        public boolean canSendRocketBombGifts;
        public int     birthYear;
        public String stationIdentity;

        /**
         * The base class's no-arg constructor runs here, so action starts null and result false.
         */
        private Response() {}
    }
}
