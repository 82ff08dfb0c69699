/*
 * Describes the "isUserChatBannedOnStation" request for one station; Response reports whether chat
 * is banned there and the last ban message.
 */
package com.pridevia.android.core.api;

public final class GetIsUserBannedOnStation extends AbstractStationIdentifiedAlphaApiRequest<GetIsUserBannedOnStation.Response> {
	private static final String ACTION = "isUserChatBannedOnStation";

	public GetIsUserBannedOnStation(final String stationIdentity) {
		super(ACTION, stationIdentity);
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaAlphaApiResponse {
		public final String lastChatBannedOnStationMessage = null;
		public final boolean isChatBannedOnStation;

		private Response() {
			super();
			// A blank final field must be assigned in every constructor, so it starts as false
			// here.
			isChatBannedOnStation = false;
		}
	}
}
