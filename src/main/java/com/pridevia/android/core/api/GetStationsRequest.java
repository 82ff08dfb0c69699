/*
 * Describes a "getStations" request that lists stations with a chosen property list; Response
 * returns stations and genres as arrays that start empty rather than null.
 */
package com.pridevia.android.core.api;

public final class GetStationsRequest extends PrideviaAlphaApiRequest<GetStationsRequest.Response> {
	private static final String ACTION = "getStations";
	private static final String[] DEFAULT_PROPERTY_LIST = new String[] { "name", "type", "radioactivity",
			"numUsersOnline", "favorited", "broadcasters", "genres", "androidAndomediaId", "iphoneAndomediaId" };
	/**
	 * Together with the next list, a public subset of the default: "favorited" is in both, and the
	 * two cover every default name except "iphoneAndomediaId".
	 */
	public static final String[] STATIC_GENERIC_PROPERTY_LIST = new String[] { "name", "type", "favorited",
			"broadcasters", "genres", "androidAndomediaId" };
	/**
	 * Either subset can be passed to the one-argument constructor to ask for fewer properties than
	 * the default.
	 */
	public static final String[] DYNAMIC_USER_SPECIFIC_PROPERTY_LIST = new String[] { "radioactivity", "numUsersOnline",
			"favorited" };
	public final String[] propertyList;

	/**
	 * Asks for the full private default list.
	 */
	public GetStationsRequest() {
		this(DEFAULT_PROPERTY_LIST);
	}

	public GetStationsRequest(final String[] propertyList) {
		super(ACTION);
		this.propertyList = propertyList;
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaAlphaApiResponse {
		private static final Station[] EMPTY_STATION_ARRAY = new Station[0];
		private static final StationGenre[] EMPTY_STATION_GENRE_ARRAY = new StationGenre[0];

		public final Station[] stations = EMPTY_STATION_ARRAY;
		public final StationGenre[] genres = EMPTY_STATION_GENRE_ARRAY;

		private Response() {
			super();
		}
	}
}
