/*
 * Describes one station as a set of final public fields, built through the nested Builder. A
 * Builder can start empty or copy an existing Station, so callers change a few fields and build a
 * new one; build() hands the builder itself to the private constructor, which copies each field
 * across. Arrays are shared by reference between prototype, builder and every Station built, never
 * copied, so changing an element of one array shows in all of them.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( {
    "ClassExplicitlyExtendsObject",
} )
public final class Station
{
    // Fluent builder: each setter stores its argument and returns this so calls chain, and the
    // same builder can go on to build more stations.
    public static final class Builder
    {
        private String identity = null;
        private String name = null;
        private int radioactivity = 0;
        private int numUsersOnline = 0;
        private boolean tuneable = false;
        private String websiteSkinAssetRoot = null;
        private String type = null;
        /**
         * currentGenres and broadcasters start as shared empty arrays so code that loops over
         * them, such as TunerState.Builder, finds no null when they are left unset.
         */
        private TrendingStationGenre[] currentGenres = EMPTY_TRENDING_GENRE_ARRAY;
        private boolean favorited = false;
        private String[] broadcasters = EMPTY_BROADCASTER_ARRAY;
        /**
         * genres has no default, so a Station built from a fresh Builder has null genres, while
         * the private no-argument constructor sets EMPTY_GENRE_ARRAY.
         */
        private Genre[] genres;
        private String androidAndomediaId = null;
        private String iphoneAndomediaId = null;


        public Builder( ) {}


        /**
         * Copies every field from prototype, so setting one field and calling build() yields a
         * station that differs only there; a null prototype throws NullPointerException.
         */
        public Builder( Station prototype )
        {
            identity = prototype.identity;
            name = prototype.name;
            radioactivity = prototype.radioactivity;
            numUsersOnline = prototype.numUsersOnline;
            tuneable = prototype.tuneable;
            websiteSkinAssetRoot = prototype.websiteSkinAssetRoot;
            type = prototype.type;
            currentGenres = prototype.currentGenres;
            favorited = prototype.favorited;
            broadcasters = prototype.broadcasters;
            genres = prototype.genres;
            androidAndomediaId = prototype.androidAndomediaId;
            iphoneAndomediaId = prototype.iphoneAndomediaId;
        }


        public Builder setIdentity( String identity )
        {
            this.identity = identity;
            return this;
        }

        public Builder setName( String name )
        {
            this.name = name;
            return this;
        }

        public Builder setRadioactivity( int radioactivity )
        {
            this.radioactivity = radioactivity;
            return this;
        }

        public Builder setNumUsersOnline( int numUsersOnline )
        {
            this.numUsersOnline = numUsersOnline;
            return this;
        }

        public Builder setTuneable( boolean tuneable )
        {
            this.tuneable = tuneable;
            return this;
        }

        public Builder setWebsiteSkinAssetRoot( String websiteSkinAssetRoot )
        {
            this.websiteSkinAssetRoot = websiteSkinAssetRoot;
            return this;
        }

        public Builder setType( String type )
        {
            this.type = type;
            return this;
        }

        /**
         * Kept by reference and not checked; TunerState.Builder loops over this array, so pass an
         * empty array rather than null.
         */
        public Builder setCurrentGenres( TrendingStationGenre[] currentGenres )
        {
            this.currentGenres = currentGenres;
            return this;
        }

        public Builder setFavorited( boolean favorited )
        {
            this.favorited = favorited;
            return this;
        }

        /**
         * Broadcaster names are looped over when TunerState maps affiliate names to stations, so
         * an empty array is needed rather than null.
         */
        public Builder setBroadcasters( String[] broadcasters )
        {
            this.broadcasters = broadcasters;
            return this;
        }

        public Builder setGenres( Genre[] genres )
        {
            this.genres = genres;
            return this;
        }

        public Builder setAndroidAndomediaId( String androidAndomediaId )
        {
            this.androidAndomediaId = androidAndomediaId;
            return this;
        }

        public Builder setIphoneAndomediaId( String iphoneAndomediaId )
        {
            this.iphoneAndomediaId = iphoneAndomediaId;
            return this;
        }


        /**
         * Each call creates a new Station from the current values; setter calls made afterwards do
         * not change stations already built.
         */
        public Station build( )
        {
            return new Station( this );
        }
    }


    // Zero-length arrays have no elements to change, so one instance of each can serve as the
    // default everywhere.
    private static final TrendingStationGenre[] EMPTY_TRENDING_GENRE_ARRAY = new TrendingStationGenre[0];
    private static final String[] EMPTY_BROADCASTER_ARRAY = new String[0];
    private static final Genre[] EMPTY_GENRE_ARRAY = new Genre[0];

    public final String identity;
    public final String name;
    public final int radioactivity;
    public final int numUsersOnline;
    public final boolean tuneable;
    public final String websiteSkinAssetRoot;
    public final String type;
    public final TrendingStationGenre[] currentGenres;
    public final boolean favorited;
    public final String[] broadcasters;
    public final Genre[] genres;
    public final String androidAndomediaId;
    public final String iphoneAndomediaId;


    // Gives every field its empty default, with empty arrays for currentGenres, broadcasters and
    // genres.
    private Station( )
    {
        identity = null;
        name = null;
        radioactivity = 0;
        numUsersOnline = 0;
        tuneable = false;
        websiteSkinAssetRoot = null;
        type = null;
        currentGenres = EMPTY_TRENDING_GENRE_ARRAY;
        favorited = false;
        broadcasters = EMPTY_BROADCASTER_ARRAY;
        genres = EMPTY_GENRE_ARRAY;
        androidAndomediaId = null;
        iphoneAndomediaId = null;
    }


    // Copies field by field from the builder; the fields are final, so they cannot be reassigned
    // later, though array contents still can.
    private Station( Builder builder )
    {
        identity = builder.identity;
        name = builder.name;
        radioactivity = builder.radioactivity;
        numUsersOnline = builder.numUsersOnline;
        tuneable = builder.tuneable;
        websiteSkinAssetRoot = builder.websiteSkinAssetRoot;
        type = builder.type;
        currentGenres = builder.currentGenres;
        favorited = builder.favorited;
        broadcasters = builder.broadcasters;
        genres = builder.genres;
        androidAndomediaId = builder.androidAndomediaId;
        iphoneAndomediaId = builder.iphoneAndomediaId;
    }
}
