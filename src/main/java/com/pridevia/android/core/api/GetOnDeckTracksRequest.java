/*
 * Describes the "getOnDeckTracks" request for a station; the request carries the track properties
 * to return, and Response holds the on-deck tracks as a list.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetOnDeckTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetOnDeckTracksRequest.Response> {
	public static final String[] DEFAULT_TRACK_PROPERTY_LIST = new String[] { "title", "artist", "artistUrlName",
			"score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
			"imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
			"dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog", "blocked",
			"amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice", "imageSizeSevenUrl",
			"rocketAgeInSeconds", "rocketLifeRemainingSeconds" };
	public static final String ACTION = "getOnDeckTracks";

	public final String[] propertyList;

	/**
	 * The only constructor, so callers must pass both a property list and a station identity; the
	 * default list is reached through Builder or by passing DEFAULT_TRACK_PROPERTY_LIST directly.
	 */
	public GetOnDeckTracksRequest(final String[] propertyList, final String stationIdentity) {
		super(ACTION, stationIdentity);
		this.propertyList = propertyList;
	}

	@Override
	public final Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Builder {
		private String[] propertyList;

		public Builder() {
			this.propertyList = DEFAULT_TRACK_PROPERTY_LIST;
		}

		public final Builder setPropertyList(final String[] propertyList) {
			this.propertyList = propertyList;
			return this;
		}
	}

	/**
	 * onDeckTracks is declared null, not an empty list as the station responses in this package
	 * use for their arrays.
	 */
	public static final class Response extends PrideviaAlphaApiResponse {
		public final List<Track> onDeckTracks = null;

		private Response() {
			super();
		}
	}
}
