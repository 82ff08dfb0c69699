/*
 * Converts between vote states and the integers sent in requests: UP is 1, DOWN is -1 and CLEAR is
 * 0.
 */
package com.pridevia.android.core.api;

public enum VoteState
{
    UP,
    DOWN,
    CLEAR;


    public int toVoteValue( )
    {
        // Starts at 0 so CLEAR, which has no case of its own, yields 0.
        int result = 0;
        switch( this )
        {
            case UP:
                result = 1;
                break;
            case DOWN:
                result = -1;
                break;
        }
        return result;
    }


    public static VoteState fromVoteValue( int voteValue )
    {
        // Any value other than -1, 0 or 1, for example 2, falls through and returns null, so
        // callers check the result before use.
        VoteState state = null;
        switch( voteValue )
        {
            case -1:
                state = DOWN;
                break;
            case 0:
                state = CLEAR;
                break;
            case 1:
                state = UP;
                break;
        }
        return state;
    }
}
