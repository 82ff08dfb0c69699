/*
 * Describes the "getNumUnappliedRocketsAndBombs" request for a station; Response holds counts of
 * unapplied rockets and bombs with a limit for each.
 */
package com.pridevia.android.core.api;

public class GetNumberRocketsBombsRequest extends AbstractStationIdentifiedAlphaApiRequest<GetNumberRocketsBombsRequest.Response> {
	private static final String ACTION = "getNumUnappliedRocketsAndBombs";

	public GetNumberRocketsBombsRequest(final String stationIdentity) {
		super(ACTION, stationIdentity);
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaAlphaApiResponse {

		public final int numRockets;
		public final int numBombs;
		public final int numRocketsLimit;
		public final int numBombsLimit;

		/**
		 * Public, unlike the sibling responses; it sets all four blank finals to 0, so an unfilled
		 * response reads as zero counts and zero limits.
		 */
		public Response() {
			numRockets = 0;
			numBombs = 0;
			numRocketsLimit = 0;
			numBombsLimit = 0;
		}
	}
}
