package com.pridevia.android.core.api;

/**
 * Extends PrideviaApiRequest rather than the alpha request types, so it carries no action name. Its
 * Response takes the URL directly.
 */
public final class GetStationStreamUrlRequest extends PrideviaApiRequest<GetStationStreamUrlRequest.Response> {
	public final String stationIdentity;

	public GetStationStreamUrlRequest(final String stationIdentity) {
		this.stationIdentity = stationIdentity;
	}

	@Override
	public Class<Response> getResponseClass() {
		return Response.class;
	}

	public static final class Response extends PrideviaApiResponse {
		public final String streamUrl;

		public Response(final String streamUrl) {
			this.streamUrl = streamUrl;
		}
	}
}
