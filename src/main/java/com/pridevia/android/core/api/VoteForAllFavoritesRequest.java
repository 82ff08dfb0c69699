/*
 * Builds a station-scoped request for the "votePlusOneForAllFavoritedTracks" action that carries a
 * user identity. Unlike the two vote requests it has no default-station constructor, so the caller
 * always gives both identities.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public final class VoteForAllFavoritesRequest extends AbstractStationIdentifiedAlphaApiRequest<VoteForAllFavoritesRequest.Response>
{
	private static final String ACTION = "votePlusOneForAllFavoritedTracks";

	@SuppressWarnings( "ClassExplicitlyExtendsObject" )
	public static final class Response extends PrideviaAlphaApiResponse
    {}
	
	
	public final String userIdentity;

	
	public VoteForAllFavoritesRequest( String userIdentity, String stationIdentity )
	{
		super( ACTION, stationIdentity );

		// Kept as passed; null is not checked here.
		this.userIdentity = userIdentity;
	}
	
	
	@Override
    public Class<VoteForAllFavoritesRequest.Response> getResponseClass( )
    {
        return VoteForAllFavoritesRequest.Response.class;
    }
}
