/*
 * Genre entry listed in a station's currentGenres; TunerState groups station identities by its
 * name, so a null name ends up as a null map key. The private constructor leaves rank and score at
 * 0.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public final class TrendingStationGenre
{
    public final String name = null;
    public final int rank;
    public final int score;
    public final String urlName;


    private TrendingStationGenre( )
    {
        rank = 0;
        score = 0;
        urlName = null;
    }
}
