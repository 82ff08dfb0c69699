/*
 * Describes the "getOnAirTrack" request, which asks for the track on air on one station with a
 * chosen set of properties; the one-argument constructor supplies the private default list, and
 * Response carries a single Track.
 */
package com.pridevia.android.core.api;

public final class GetOnAirTrackRequest extends AbstractStationIdentifiedAlphaApiRequest<GetOnAirTrackRequest.Response> {
	/**
	 * Private, so other classes cannot reuse it; GetGameTracksRequest declares a public list with
	 * the same names in the same order.
	 */
	private static final String[] DEFAULT_PROPERTY_LIST = new String[] { "title", "artist", "artistUrlName",
			"featured", "onAirVote", "imageSizeSevenUrl", "onAirPopularity",
			"onAirPopularitySensitivityForPositivePopularity", "onAirPopularitySensitivityForNegativePopularity",
			"userGender", "onAirRocketerIdentity", "onAirRocketerUserName", "onAirRocketerDisplayName",
			"onAirRocketerPhotoSizeTwoUrl", "onAirRocketerPhotoSizeFourUrl", "onAirRocketerGender", "lastPlayTime",
			"favorited", "onAirDedications", "imageSizeFourUrl", "numRocketsForRocketPlay",
			"numRocketsForRocketFullRocks", "onAirRemainingSeconds", "playDuration", "mediaType", "isNewInCatalog",
			"onAirVoteable", "onAirRocketerClient", "favoriteable", "amazonBuyLink", "amazonBuyPrice", "itunesBuyLink",
			"itunesBuyPrice", "onAirRocketed" };
	private static final String ACTION = "getOnAirTrack";
	public final String[] propertyList;

	public GetOnAirTrackRequest(final String stationIdentity) {
		this(DEFAULT_PROPERTY_LIST, stationIdentity);
	}

	/**
	 * The array is kept by reference, so editing it after construction changes what this request
	 * holds.
	 */
	public GetOnAirTrackRequest(final String[] propertyList, final String stationIdentity) {
		super(ACTION, stationIdentity);
		this.propertyList = propertyList;
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaAlphaApiResponse {
		public final Track onAirTrack = null;

		private Response() {
			super();
		}
	}

	/**
	 * Holds only the property list, starting from the default; the station identity goes to the
	 * constructor instead.
	 */
	public static final class Builder {
		private String[] propertyList;

		public Builder() {
			this.propertyList = DEFAULT_PROPERTY_LIST;
		}

		public final Builder setPropertyList(final String[] propertyList) {
			this.propertyList = propertyList;
			return this;
		}
	}
}
