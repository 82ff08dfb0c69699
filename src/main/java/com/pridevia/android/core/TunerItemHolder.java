/*
 * Holds the views of one tuner list row, looked up once in the constructor, and fills them from a
 * StationTunerListEntry in populate. The row shows the station's name, online user count, genres,
 * favorite and on-air markers, and a highlighted background when the station is the user's current
 * one. Album art comes from the on-air track's image URL through ImageLoader. When there is no
 * track or no valid URL, setBumper asks the GameService for the station's bumper image and falls
 * back to a bundled placeholder if binding fails.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.service.GameService;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.radio.R;

/**
 * A holder layout for the elements in a tuner tab.
 * 
 * In fact, it does not do any tricks. It holds the image view reference directly
 * in memory.
 */

public class TunerItemHolder
{
    private final static String TAG = TunerItemHolder.class.getSimpleName();
    private final Context context;
    private final ImageLoader imageLoader;
    
    public final View rootView;
    public final TextView stationName;
    public final TextView artistLabel;
    public final TextView trackLabel;
    public final TextView onlineUserCount;
    public final TextView stationGenres;
    public final ImageView favoritesImage;
    public final ImageView onAirImage;
    public final ImageView albumArt;

    /**
     * v must contain all these ids, or the fields are null and populate throws. c is later cast to
     * PrideviaActivityExtension in setBumper.
     */
    public TunerItemHolder( View v, Context c )
    {
    	context = c;
        rootView = v;
        imageLoader = ImageLoader.get(c);
        stationName = (TextView) v.findViewById( R.id.stationName );
        artistLabel = (TextView) v.findViewById( R.id.onAirArtistLabel );
        trackLabel = (TextView) v.findViewById( R.id.onAirTitleLabel );
        onlineUserCount = (TextView) v.findViewById( R.id.numOnlineUsers );
        stationGenres = (TextView) v.findViewById( R.id.genreLabels );
        favoritesImage = (ImageView) v.findViewById( R.id.favoritesImageLabel );
        onAirImage = (ImageView) v.findViewById( R.id.onAirLabel );
        albumArt = (ImageView) v.findViewById( R.id.onAirAlbumArt );
    }

    /**
     * Each view is set on every call, in both branches of each choice, so filling the holder for
     * another station leaves nothing of the previous one. A null station, inner station or
     * identity throws NullPointerException.
     */
    public void populate( StationTunerListEntry station )
    {
        stationName.setText(station.getStation().getName());
        onlineUserCount.setText( String.valueOf(station.getStation().getNumUsersOnline()) );
        stationGenres.setText( station.getStation().getGenresString() );

        // INVISIBLE, not GONE, keeps the markers' space so the row layout does not shift.
        favoritesImage.setVisibility( station.getStation().isFavorited() ? View.VISIBLE : View.INVISIBLE );
        onAirImage.setVisibility( station.getStation().isBroadcasting() ? View.VISIBLE : View.INVISIBLE );

        /* Hilight this row if this is the current station */
        if (station.getStation().getIdentity().equals(PrideviaUserProperties.getInstance().getCurrentStationIdentity()))
            rootView.setBackgroundResource(R.drawable.tuner_station_list_bg_green);
        else
            rootView.setBackgroundResource(R.drawable.tuner_list_item_background);

        /* If we have value then use the value else use default placeholder values */
        if ( station.getOnAirTrack() != null )
        {
        	artistLabel.setText( station.getOnAirTrack().artist );
        	trackLabel.setText( station.getOnAirTrack().title );
        	
        	String imageUrlString = station.getOnAirTrack().imageSizeFourUrl;
        	// A missing URL, or one URLUtil does not accept, shows the station bumper instead.
        	if (imageUrlString == null || !URLUtil.isValidUrl(imageUrlString))
        	{
        	    setBumper(station);
        	}
        	else
        	{
        	    imageLoader.bind(albumArt, imageUrlString, null);
        	}
        }
        else
        {
            Log.w( TAG, "no onair track for station " + station.getStation().getName() );
        	artistLabel.setText( "" );
        	trackLabel.setText( "" );
        	setBumper(station);
        }
    }
    
    
    /**
     * Set bumper
     */
    private void setBumper(StationTunerListEntry station)
    {
        // The holder's context must implement PrideviaActivityExtension, or this cast throws
        // ClassCastException. When the GameService is null or the bind reports ERROR, the bundled
        // placeholder is shown; any other result leaves the image to the loader.
        GameService gs = ((PrideviaActivityExtension)context).getGameService();
        ImageLoader.BindResult result = ImageLoader.BindResult.ERROR;

        if ( gs != null )
        {
            // The GameService resolves this fixed relative bumper path against the station's
            // identity to build the remote URL.
            String imageUrl = gs.getStationImageRemoteUrl(station.getStation().getIdentity(), "bumpers/default/defaultBumper7_1.png");
            result = imageLoader.bind(albumArt, imageUrl, null);
        }
        
        if (result == ImageLoader.BindResult.ERROR)
        {
            albumArt.setImageResource( R.drawable.placeholder_green_166 );
        }
    }
}
