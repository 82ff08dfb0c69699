/*
 * Describes a paged "getPlayedTracks" request for a station: only page number, page size and
 * property list come from the caller, while the other settings are fixed in the constructor.
 * Builder holds those three settings with the DEFAULT_ values, and Response carries one page of
 * tracks with the total match count.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetPlayedTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetPlayedTracksRequest.Response> {
	public static final String ACTION = "getPlayedTracks";
	public static final String[] DEFAULT_TRACK_PROPERTY_LIST = new String[] { "title", "artist", "artistUrlName",
			"score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
			"imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
			"dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog", "blocked",
			"amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice", "imageSizeSevenUrl",
			"rocketAgeInSeconds", "rocketLifeRemainingSeconds" };
	public static final int DEFAULT_PAGE_NUM = 1;
	public static final int DEFAULT_PAGE_SIZE = 15;

	public final boolean includeOnAir;
	public final boolean oldestFirst;
	public final int playedSinceInHours;
	public final int pageNum;
	public final int pageSize;
	public final String[] propertyList;

	/**
	 * Example: new GetPlayedTracksRequest(2, 15, DEFAULT_TRACK_PROPERTY_LIST, id) keeps pageNum 2
	 * and pageSize 15 and adds the fixed values below.
	 */
	public GetPlayedTracksRequest(final int pageNum, final int pageSize, final String[] propertyList,
			final String stationIdentity) {
		super(ACTION, stationIdentity);
		// includeOnAir and oldestFirst are always false and playedSinceInHours is always 24; no
		// constructor argument or Builder setter changes them.
		this.includeOnAir = false;
		this.oldestFirst = false;
		this.playedSinceInHours = 24;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.propertyList = propertyList;
	}

	@Override
	public final Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Builder {
		private int pageNum;
		private int pageSize;
		private String[] propertyList;

		public Builder() {
			this.pageNum = DEFAULT_PAGE_NUM;
			this.pageSize = DEFAULT_PAGE_SIZE;
			this.propertyList = DEFAULT_TRACK_PROPERTY_LIST;
		}

		public final Builder setPageNum(final int pageNum) {
			this.pageNum = pageNum;
			return this;
		}

		public final Builder setPageSize(final int pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		public final Builder setPropertyList(final String[] propertyList) {
			this.propertyList = propertyList;
			return this;
		}
	}

	public static final class Response extends PrideviaAlphaApiResponse {
		/**
		 * Boxed and declared null; unboxing it without a check would throw NullPointerException.
		 */
		public final Integer totalNumMatches = null;
		public final List<Track> tracks = null;

		private Response() {
			super();
		}
	}
}
