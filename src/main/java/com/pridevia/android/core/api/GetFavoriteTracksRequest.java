/*
 * Describes a request for the favorited tracks on a station under the action "getFavoritedTracks".
 * The request carries page number, page size, sort order, a current-catalog filter, the properties
 * to return and the user identity as public final fields. The four-, one- and no-argument
 * constructors all funnel into the seven-argument one, filling unspecified values from the
 * DEFAULT_ constants. Builder keeps the same settings from the same defaults, and its setters
 * return the builder so calls chain.
 */
package com.pridevia.android.core.api;

import com.pridevia.android.core.PrideviaUserProperties;

import java.util.List;

public final class GetFavoriteTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetFavoriteTracksRequest.Response> {
	public static final String ACTION = "getFavoritedTracks";
	public static final String DEFAULT_SORT_BY = "byFavoritedTimeDescending";
	/**
	 * Same names as the track list shared by the other track requests in this package, plus
	 * "favoriteable". Every request built with defaults shares this one array, so changing an
	 * element changes all of them.
	 */
	public static final String[] DEFAULT_TRACK_PROPERTY_LIST = new String[] { "title", "artist", "artistUrlName",
			"score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
			"imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
			"favoriteable", "dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog",
			"blocked", "amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice", "imageSizeSevenUrl",
			"rocketAgeInSeconds", "rocketLifeRemainingSeconds" };
	public static final int DEFAULT_PAGE_NUM = 1;
	public static final int DEFAULT_PAGE_SIZE = 15;

	public final int pageNum;
	public final int pageSize;
	public final String sortBy;
	public final boolean inCurrentCatalogOnly;
	public final String[] propertyList;
	public final String userIdentity;

	public GetFavoriteTracksRequest(final int pageNum, final int pageSize, final String sortBy,
			final boolean inCurrentCatalogOnly, final String[] propertyList, final String stationIdentity) {
		// The user identity is read from PrideviaUserProperties once, when the request is built. A
		// request built before the current user changes keeps the old identity.
		this(pageNum, pageSize, sortBy, inCurrentCatalogOnly, propertyList, stationIdentity, PrideviaUserProperties
				.getInstance().getCurrentUserIdentity());
	}

	public GetFavoriteTracksRequest(final int pageNum, final int pageSize, final String sortBy,
			final boolean inCurrentCatalogOnly, final String[] propertyList, final String stationIdentity,
			final String userIdentity) {
		// super(...) must run first; the action name is fixed here and only the station identity
		// varies.
		super(ACTION, stationIdentity);
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.inCurrentCatalogOnly = inCurrentCatalogOnly;
		this.propertyList = propertyList;
		this.userIdentity = userIdentity;
	}

	/**
	 * Uses DEFAULT_STATION_IDENTITY from the superclass and turns the current-catalog filter off;
	 * the user identity is then read by the six-argument constructor.
	 */
	public GetFavoriteTracksRequest() {
		this(DEFAULT_PAGE_NUM, DEFAULT_PAGE_SIZE, DEFAULT_SORT_BY, false, DEFAULT_TRACK_PROPERTY_LIST,
				DEFAULT_STATION_IDENTITY);
	}

	public GetFavoriteTracksRequest(final String stationIdentity) {
		this(DEFAULT_PAGE_NUM, DEFAULT_PAGE_SIZE, DEFAULT_SORT_BY, false, DEFAULT_TRACK_PROPERTY_LIST, stationIdentity);
	}

	@Override
	public final Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Builder {
		private int pageNum;
		private int pageSize;
		private String sortBy;
		private boolean inCurrentCatalogOnly;
		private String[] propertyList;

		public Builder() {
			this.pageNum = DEFAULT_PAGE_NUM;
			this.pageSize = DEFAULT_PAGE_SIZE;
			this.sortBy = DEFAULT_SORT_BY;
			this.inCurrentCatalogOnly = false;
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

		public final Builder setInCurrentCatalogOnly(boolean inCurrentCatalogOnly) {
			this.inCurrentCatalogOnly = inCurrentCatalogOnly;
			return this;
		}

		public final Builder setPropertyList(final String[] propertyList) {
			this.propertyList = propertyList;
			return this;
		}
	}

	/**
	 * Its fields are final with null initializers and its only constructor is private, so nothing
	 * in this class assigns them; totalNumMatches is an Integer, so unboxing it while null would
	 * throw NullPointerException.
	 */
	public static final class Response extends PrideviaAlphaApiResponse {
		public final Integer totalNumMatches = null;
		public final List<Track> tracks = null;

		private Response() {
			super();
		}
	}
}
