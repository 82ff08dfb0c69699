/*
 * Describes a paged "getTracks" request for a station, carrying page number, page size, sort order
 * and property list; Response holds one page of tracks and the total match count. Builder keeps
 * the same settings with chainable setters.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetTracksRequest.Response> {
	public static final String ACTION = "getTracks";
	public static final String DEFAULT_SORT_BY = "byTitleAscending";
	public static final String[] DEFAULT_TRACK_PROPERTY_LIST = new String[] { "title", "artist", "artistUrlName",
			"score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
			"imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
			"dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog", "blocked",
			"amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice", "imageSizeSevenUrl",
			"rocketAgeInSeconds", "rocketLifeRemainingSeconds" };
	public static final int DEFAULT_PAGE_NUM = 1;
	public static final int DEFAULT_PAGE_SIZE = 15;

	public final int pageNum;
	public final int pageSize;
	public final String sortBy;
	public final String[] propertyList;

	/**
	 * Example: (1, 15, DEFAULT_TRACK_PROPERTY_LIST, id) matches Builder's starting values and asks
	 * for page 1 with 15 tracks per page under DEFAULT_SORT_BY.
	 */
	public GetTracksRequest(final int pageNum, final int pageSize, final String[] propertyList,
			final String stationIdentity) {
		super(ACTION, stationIdentity);
		// The constructor takes no sort argument, so every request built here uses
		// DEFAULT_SORT_BY, "byTitleAscending".
		this.sortBy = DEFAULT_SORT_BY;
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
		private String sortBy;
		private String[] propertyList;

		public Builder() {
			this.pageNum = DEFAULT_PAGE_NUM;
			this.pageSize = DEFAULT_PAGE_SIZE;
			// Starts at null, not at DEFAULT_SORT_BY as in GetFavoriteTracksRequest.Builder.
			this.sortBy = null;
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

		public final Builder setSortBy(final String sortBy) {
			this.sortBy = sortBy;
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
