/*
 * Builds a request for the "setMyVote" action holding a track and an integer vote scoped to a
 * station, using DEFAULT_STATION_IDENTITY when the caller gives none. Replies are decoded into an
 * empty Response subclass.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( "ClassExplicitlyExtendsObject" )
public final class SetMyVoteRequest extends AbstractStationIdentifiedAlphaApiRequest<SetMyVoteRequest.Response>
{
    private static final String ACTION = "setMyVote";
    
    @SuppressWarnings( "ClassExplicitlyExtendsObject" )
    public static final class Response extends PrideviaAlphaApiResponse
    {}
	
	public final String track;
	public final int vote;

	
    public SetMyVoteRequest( String track, VoteState vote )
    {
    	this( track, vote, DEFAULT_STATION_IDENTITY );
    }
	
    public SetMyVoteRequest( String track, VoteState vote, String stationIdentity )
    {
    	super( ACTION, stationIdentity );

		this.track = track;
		// The integer, not the enum, is kept, so a DOWN vote is held as -1; a null vote fails here
		// with NullPointerException.
		this.vote = vote.toVoteValue();
    }

 	
    @Override
    public Class<Response> getResponseClass( )
    {
        return Response.class;
    }
}
