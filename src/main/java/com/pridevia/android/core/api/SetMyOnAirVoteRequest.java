/*
 * Builds a request for the "setMyOnAirVote" action that carries a track and a numeric vote for one
 * station. The one-station-less constructor falls back to DEFAULT_STATION_IDENTITY, and replies
 * are decoded into a Response that adds nothing to PrideviaAlphaApiResponse.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( "ClassExplicitlyExtendsObject" )
public final class SetMyOnAirVoteRequest extends AbstractStationIdentifiedAlphaApiRequest<SetMyOnAirVoteRequest.Response>
{
	private static final String ACTION = "setMyOnAirVote";

	public static final class Response extends PrideviaAlphaApiResponse
    {}
	
	
	public final String track;
	public final int vote;

	
    public SetMyOnAirVoteRequest( String track, VoteState vote )
    {
    	this( track, vote, DEFAULT_STATION_IDENTITY );
    }
	
	public SetMyOnAirVoteRequest( String track, VoteState vote, String stationIdentity )
	{
    	super( ACTION, stationIdentity );

		this.track = track;
		// The enum is turned into its integer form here, so UP is stored as 1, DOWN as -1 and
		// CLEAR as 0; a null vote throws NullPointerException.
		this.vote = vote.toVoteValue();
	}

	
    @Override
    public Class<SetMyOnAirVoteRequest.Response> getResponseClass( )
    {
        return SetMyOnAirVoteRequest.Response.class;
    }
}
