/*
 * Describes a "getStationProperties" request for one or more stations, always asking for the same
 * seven properties; Response returns the matching Station objects.
 */
package com.pridevia.android.core.api;

public final class GetStationPropertiesRequest extends PrideviaAlphaApiRequest<GetStationPropertiesRequest.Response> {
	private static final String ACTION = "getStationProperties";
	private static final String[] DEFAULT_PROPERTY_LIST = new String[] { "name", "type", "radioactivity",
			"numUsersOnline", "favorited", "broadcasters", "genres" };
	public final String[] stations;
	/**
	 * Set at the declaration and never reassigned, so no constructor can change which properties
	 * are asked for.
	 */
	public final String[] propertyList = DEFAULT_PROPERTY_LIST;

	public GetStationPropertiesRequest(final String station) {
		// Wraps a single identity in a one-element array so both constructors share one path.
		this(new String[] { station });
	}

	public GetStationPropertiesRequest(final String[] stations) {
		super(ACTION);
		this.stations = stations;
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaAlphaApiResponse {
		private static final Station[] EMPTY_STATION_ARRAY = new Station[0];
		/**
		 * Starts as a shared empty array rather than null.
		 */
		public final Station[] stations = EMPTY_STATION_ARRAY;

		private Response() {
			super();
		}
	}
}
