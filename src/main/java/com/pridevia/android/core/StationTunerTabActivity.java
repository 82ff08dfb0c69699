/*
 * Hosts four tabbed lists of radio stations (all, favorites, on air, genres) inside a parent
 * PrideviaTabWidget and keeps them filled from a polled tuner state. onCreate builds the tabs,
 * attaches one adapter and a set of listeners to each ExpandableListView, and registers a
 * TunerStateRequestRunner on a 10 second interval. Each successful response becomes a
 * PrideviaTunerState, which is pushed into all four adapters on the UI thread. Tapping a station
 * logs a tracking event and hands tuning to the parent activity. A long press opens a popup that
 * toggles the favorite flag, sends an add or remove request, and edits the favorites adapter's
 * list directly. The nested PrideviaTunerState and Stations classes wrap raw API station data as
 * PrideviaStation objects.
 */
package com.pridevia.android.core;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.pridevia.android.core.Tracking.Event;
import com.pridevia.android.core.Tracking.Parameter;
import com.pridevia.android.core.api.AddStationFavoriteRequest;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.GetTunerStateRequest.Response;
import com.pridevia.android.core.api.RemoveStationFavoriteRequest;
import com.pridevia.android.core.api.Station;
import com.pridevia.android.core.api.StationGenre;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.TunerState;
import com.pridevia.android.service.GameService;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Must run as a child of a PrideviaTabWidget, because tuneStation casts getParent() to that type
 * and calls it with no null check. onBackPressed and onKeyDown do check for a missing parent
 * first.
 */
public class StationTunerTabActivity extends AbstractPrideviaTabActivity {

	private static final String TAG = StationTunerTabActivity.class.getSimpleName();
	
	/**
	 * These values match the order in which onCreate adds the tabs to the TabHost: all stations
	 * first (0), then favorites (1), on air (2) and genres (3).
	 */
	public static final int FAVORITES_TAB_ID = 1;
	public static final int ON_AIR_TAB_ID = 2;
	public static final int ALL_STATIONS_TAB_ID = 0;
	public static final int GENRES_TAB_ID = 3;
	
	// poll for updates to the list of stations every POLL_UPDATE_STATIONS_INTERVAL milliseconds
    protected static final long POLL_UPDATE_STATIONS_INTERVAL = 10000;
    
    protected static final int ID_FAVORITES_BUTTON_LONGCLICK = 0;
    
    /**
     * Each tab has a container view, which is its TabSpec content, and an ExpandableListView
     * inside it. All of these are looked up in onCreate and are null until then.
     */
    private View allStationsView;
    
    private ExpandableListView allStationsList;
    
    private View favoritesView;
    
    private ExpandableListView favoritesList;
    
    private View onAirView;
    
    private ExpandableListView onAirList;
    
    private View genresView;
    
    private ExpandableListView genresList;
    
    /**
     * The three station tabs share StationTunerListAdapter, while the genres tab needs
     * GenresListAdapter, whose children are stations grouped under a genre.
     */
    private StationTunerListAdapter allStationsAdapter;
    
    private StationTunerListAdapter favoritesAdapter;
    
    private StationTunerListAdapter onAirAdapter;
    
    private GenresListAdapter genresAdapter;
    
    /**
     * Passed only to the all-stations adapter's constructor; no other code here reads or writes
     * it.
     */
    private List< StationTunerListEntry > stationList = new ArrayList< StationTunerListEntry >();
    
    private Handler handler = new Handler();
    
    /**
     * Assigned in onCreate and then used by the click handlers, onResume and onPause.
     */
    private Tracking tracking;
    
    /**
     * A single instance is registered as four different listeners on the genres list, so they all
     * share its lastExpandedGroup state.
     */
    private GenresListClickListener genresListGroupListener = new GenresListClickListener();
    
    /**
     * Shared by the all-stations, favorites and on-air lists, each of which must carry a
     * StationTunerListAdapter for the cast below to work.
     */
    private OnGroupClickListener groupClickListener = new OnGroupClickListener() {

        @Override
        /**
         * For the 3 main tuner views (all stations/favorites/etc) views
         * we get onGroupClick events only
         */
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            
        	Log.v("groupClickListener", "view: " + v.getId());
            StationTunerListAdapter adapter = ( StationTunerListAdapter ) parent.getExpandableListAdapter();
            // groupPosition indexes the adapter's station list directly, so each group row is one
            // station.
            StationTunerListEntry entry = adapter.getStationList().get( groupPosition );
            
            Map< Parameter, String > map = new HashMap< Parameter, String >();
            map.put( Parameter.STATION_ID, entry.getStation().getIdentity() );
            // onCreate sets the tags to "All Stations", "Favorites" and "On Air". A list without a
            // String tag is still logged, just without TUNER_TAB_TYPE.
            if( parent.getTag() instanceof String ) {
                map.put( Parameter.TUNER_TAB_TYPE, ( String )parent.getTag() );
            }
            
            tracking.logEvent( Event.NAVIGATION_STATION_CHANGE, map );
            
            tuneStation( entry.getStation() );
            // Redraws the rows once the tune request has gone to the parent.
            adapter.notifyDataSetChanged();
            
            // Consuming the click stops the list from expanding or collapsing the group, so rows
            // in these tabs stay collapsed.
            return true;
        }        
    };

    private OnItemLongClickListener genresListLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
            
            boolean handled = true;
            
            // The id is read as a packed position. Only a child row, which is a station under a
            // genre, opens the favorite popup; a long press on a genre header returns false so
            // default handling runs.
            if( ExpandableListView.getPackedPositionType( id ) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
                
                int groupPosition = ExpandableListView.getPackedPositionGroup( id );
                int childPosition = ExpandableListView.getPackedPositionChild( id );
                
                ExpandableListView genresList = ( ExpandableListView )parent;
                GenresListAdapter adapter = ( GenresListAdapter )genresList.getExpandableListAdapter();
                StationTunerListEntry entry = ( StationTunerListEntry )adapter.getChild( groupPosition, childPosition );
                
                doFavoritePopupStuff( entry, view );
                
            } else {
                handled = false;
            }
            return handled;
        }
    };
    
    /**
     * Used by the three flat station lists. position is the flat row index and is used directly as
     * the station index. This lines up because groupClickListener consumes taps, so no children
     * are shown between groups.
     */
    private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
        
        @Override
        public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {

            ExpandableListView listView = ( ExpandableListView )parent;
            StationTunerListAdapter adapter = ( StationTunerListAdapter )listView.getExpandableListAdapter();
            List< StationTunerListEntry > stations = adapter.getStationList();
            
            
            StationTunerListEntry entry = stations.get( position );
            
            doFavoritePopupStuff( entry, view );
            
            return true;
        }
    };
    
   
    
    @Override
    public void onCreate( Bundle savedState ) {
        
        // setContentView must happen before the findViewById calls below, or they return null.
        super.onCreate( savedState );
        LayoutInflater inflater = getLayoutInflater();

        tracking = Tracking.get( this );
        
        final View root = inflater.inflate( R.layout.station_tuner_tab_view, null );
        
        // Logs touch coordinates only. Returning false lets the touch pass on to the child views.
        root.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				Log.v(TAG, "onTouch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()));
				return false;
			}
		});
        
        setContentView( root );
        
        // grab all the views
        allStationsView = findViewById( R.id.allStationsView );
        favoritesView = findViewById( R.id.favoritesView );
        onAirView = findViewById( R.id.onAirView );
        genresView = findViewById( R.id.genresView );
        
        allStationsList = ( ExpandableListView )findViewById( R.id.allStationsList );
        favoritesList = ( ExpandableListView )findViewById( R.id.favoritesList );
        onAirList = ( ExpandableListView )findViewById( R.id.onAirList );
        genresList = ( ExpandableListView )findViewById( R.id.genresList );
        
        // use the same empty view for each list
        View favoritesHowToText = findViewById( R.id.favoritesHowToText );
        favoritesList.setEmptyView( favoritesHowToText );
        
        // create the generic black view
        inflater.inflate( R.layout.black_full_screen, null );
        
        
        allStationsList.setEmptyView( favoritesHowToText );
        onAirList.setEmptyView( favoritesHowToText );
        genresList.setEmptyView( favoritesHowToText );

        TabHost tabHost = getTabHost();
        
        // calculate how big each tab should be (sized to 1/4 the width of the window)
        int tabButtonWidth = getWindowWidthPixels() / 4;
        // The tab height keeps a fixed aspect ratio to the width. For example, a window 1080 px
        // wide gives tabs 270 px wide and (int)(270 * 0.59) = 159 px high.
        int tabButtonHeight = ( int ) ( tabButtonWidth * TAB_IMAGE_HEIGHT_WIDTH_RATIO );
        
        // One LayoutParams instance is shared by all four tab indicators, so all of them get the
        // same size.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( tabButtonWidth, tabButtonHeight );
        
        // add all of the stations tab
        Drawable backgroundImage = getResources().getDrawable( R.drawable.all_stations_tab_button );
        ViewGroup allStationsTabIndicator = new LinearLayout( this );
        allStationsTabIndicator.setLayoutParams( lp );
        allStationsTabIndicator.setBackgroundDrawable( backgroundImage );
        // The tab content is the container view's id from the inflated layout. "allStations" is
        // the tab's tag, which is separate from the list tag set further down.
        TabSpec allStationsTab = tabHost.newTabSpec( "allStations" ).setIndicator( allStationsTabIndicator ).setContent( R.id.allStationsView );
        tabHost.addTab( allStationsTab );
        
        // favorites tab
        backgroundImage = getResources().getDrawable( R.drawable.favorites_tab_button );
        
        ViewGroup favoritesTabIndicator = new LinearLayout( this );
        favoritesTabIndicator.setLayoutParams( lp );
        favoritesTabIndicator.setBackgroundDrawable( backgroundImage );
        TabSpec favoritesTab = tabHost.newTabSpec( "favorites" ).setIndicator( favoritesTabIndicator ).setContent( R.id.favoritesView );
        tabHost.addTab( favoritesTab );
        
        // on air tab
        backgroundImage = getResources().getDrawable( R.drawable.on_air_tab_button );
        
        ViewGroup onAirTabIndicator = new LinearLayout( this );
        onAirTabIndicator.setLayoutParams( lp );
        onAirTabIndicator.setBackgroundDrawable( backgroundImage );
        TabSpec onAirTab = tabHost.newTabSpec( "onAir" ).setIndicator( onAirTabIndicator ).setContent( R.id.onAirView );
        tabHost.addTab( onAirTab );
        
        // genres tab
        backgroundImage = getResources().getDrawable( R.drawable.genre_tab_button );
        
        ViewGroup genresTabIndicator = new LinearLayout( this );
        genresTabIndicator.setLayoutParams( lp );
        genresTabIndicator.setBackgroundDrawable( backgroundImage );
        TabSpec genresTab = tabHost.newTabSpec( "genres" ).setIndicator( genresTabIndicator ).setContent( R.id.genresView );
        tabHost.addTab( genresTab );
        
        // hookup each list adapter
        allStationsAdapter = new StationTunerListAdapter( this, stationList );
        // Only the all-stations adapter starts with stationList; the others start empty, and each
        // poll later fills all of them.
        allStationsList.setAdapter( allStationsAdapter );
        allStationsList.setOnGroupClickListener( groupClickListener );
        allStationsList.setOnItemLongClickListener( longClickListener );
        allStationsList.setVerticalFadingEdgeEnabled( true );
        // These tags are read back by the click handlers as the TUNER_TAB_TYPE tracking parameter.
        allStationsList.setTag( "All Stations" );
        
        favoritesAdapter = new StationTunerListAdapter( this );
        favoritesList.setAdapter( favoritesAdapter );
        favoritesList.setOnGroupClickListener( groupClickListener );
        favoritesList.setOnItemLongClickListener( longClickListener );
        favoritesList.setVerticalFadingEdgeEnabled( true );
        favoritesList.setTag( "Favorites" );
        
        onAirAdapter = new StationTunerListAdapter( this );
        onAirList.setAdapter( onAirAdapter );
        onAirList.setOnGroupClickListener( groupClickListener );
        onAirList.setOnItemLongClickListener( longClickListener );
        onAirList.setVerticalFadingEdgeEnabled( true );
        onAirList.setTag( "On Air" );
        
        genresAdapter = new GenresListAdapter( this );
        genresList.setAdapter( genresAdapter );
        // The genres list gets the accordion listener for expand, collapse, group click and child
        // click, plus its own long-click handler. It does not use the shared station listeners.
        genresList.setOnGroupCollapseListener( genresListGroupListener );
        genresList.setOnGroupExpandListener( genresListGroupListener );
        genresList.setOnGroupClickListener( genresListGroupListener );
        genresList.setOnChildClickListener( genresListGroupListener );
        genresList.setOnItemLongClickListener( genresListLongClickListener );
        genresList.setVerticalFadingEdgeEnabled( true );
        genresList.setTag( "Genres" );
    
        // Registered last, after every adapter exists, because the runner's callback writes to all
        // four adapters.
        addRecurringTaskOnReadyAndVisible( new TunerStateRequestRunner(), POLL_UPDATE_STATIONS_INTERVAL );
    }
    
    @Override
    public void onResume() {

        super.onResume();
        
    	// Starts the timed ACTIVITY_TUNER event, which onPause ends, so each visible stretch of
    	// the tab is timed once.
    	tracking.logEvent( Event.ACTIVITY_TUNER, true );
    }
    
    @Override
    public void onPause() {
        
        // The timed event is ended before super.onPause runs.
        tracking.endTimedEvent( Event.ACTIVITY_TUNER );
        
        super.onPause();
    }
    
    /**
     * Multiplies by display density and adds 0.5 so the int cast rounds to the nearest pixel. For
     * example, 7.3 dips at density 2.0 gives 14.6 + 0.5 = 15.1, which becomes 15.
     */
    public int getPixelsFromDips( float dips ) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);

    }
	
    
    /**
     * The full display width in pixels, used in onCreate to size each tab at a quarter of it.
     */
    public int getWindowWidthPixels() {
        
        int width = getResources().getDisplayMetrics().widthPixels;
        
        return width;
    }    
    
    /**
     * Tuning is done by the parent activity, which must be a PrideviaTabWidget.
     */
    protected void tuneStation( PrideviaStation station ) {
    
    	Log.v(TAG, "tuneStation is called");
    	
        // Throws ClassCastException if the parent is some other activity type.
        PrideviaTabWidget parentTabActivity = ( PrideviaTabWidget )getParent();
        parentTabActivity.tuneStation( station );
    }
    
    /**
     * Shows a popup whose toggle button reflects the station's favorite flag; clicking it flips
     * that flag. The anchor view must be a list row that contains favoritesImageLabel, because its
     * icon is shown or hidden to match.
     */
    private void doFavoritePopupStuff( final StationTunerListEntry entry, final View view ) {
        
        View v = getLayoutInflater().inflate( R.layout.add_to_favorites_popup, null );
        
        final PopupWindow popupWindow = new PopupWindow( v );
        
        CompoundButton button = ( CompoundButton )v.findViewById( R.id.image );
        final ImageView listItemFavoritesImage = ( ImageView )view.findViewById( R.id.favoritesImageLabel );
        
        button.setChecked( entry.getStation().isFavorited() );
        
        button.setOnClickListener( new OnClickListener() {
            
            @Override
            public void onClick( View v ) {
                
                // This local shadows the stationList field and refers to the favorites adapter's
                // own list.
                List< StationTunerListEntry > stationList = favoritesAdapter.getStationList();
                
                // The direction of the toggle comes from the station's current flag, not from the
                // button's checked state.
                if( !entry.getStation().isFavorited() ) {
                    entry.getStation().setFavorited( true );
                    listItemFavoritesImage.setVisibility( View.VISIBLE );
                    
                    // The flag and the row icon are changed as soon as the request is started,
                    // without waiting for a reply.
                    getGameService().startRequest( new AddStationFavoriteRequest( entry.getStation().getIdentity() ) );
                    
                    // The contains check keeps the same entry from being added to the favorites
                    // list twice.
                    if( !stationList.contains( entry ) ) {
                        stationList.add( entry );
                    }
                    
                } else {
                    entry.getStation().setFavorited( false );
                    listItemFavoritesImage.setVisibility( View.INVISIBLE );
                    
                    getGameService().startRequest( new RemoveStationFavoriteRequest( entry.getStation().getIdentity() ) );
                    
                    if( stationList.contains( entry ) ) {
                        stationList.remove( entry );
                    }
                }
                // Passing the same list back makes the favorites adapter take up the change.
                favoritesAdapter.setStationList( stationList );
                popupWindow.dismiss();
            }
        });
        
        // find the location of the view we used as the anchor for the popup
        int[] locationArray = new int[ 2 ];
        // Fills locationArray with the row's screen x and y; only y is used for placement.
        view.getLocationOnScreen(locationArray);
        
        popupWindow.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
        popupWindow.setWidth( ViewGroup.LayoutParams.WRAP_CONTENT );
        popupWindow.setOutsideTouchable( true );
        popupWindow.setTouchable( true );
        popupWindow.setAnimationStyle( android.R.style.Animation_Dialog );
        // A background drawable is set because PopupWindow needs one for an outside touch to
        // dismiss it.
        popupWindow.setBackgroundDrawable( new BitmapDrawable() );
        
        // x is half the row width and y is the row's top minus half its height. For example, a
        // 480x100 row with its top at y=600 puts the popup at (240, 550).
        popupWindow.showAtLocation( view, Gravity.NO_GRAVITY, view.getWidth() / 2, locationArray[ 1 ] - view.getHeight() / 2  );
    }
    
    /**
     * Height divided by width for the tab indicator images; onCreate uses it to derive tab height.
     */
    private static final float TAB_IMAGE_HEIGHT_WIDTH_RATIO = .59f;

    /**
     * The polling task. Each cycle asks for the tuner state for the user's current station and, on
     * success, refreshes all four tabs.
     */
    private class TunerStateRequestRunner extends AbstractPrideviaRequestRunner< GetTunerStateRequest, GetTunerStateRequest.Response > {

        @Override
        protected GameService getGameService() {
            return StationTunerTabActivity.this.getGameService();
        }

        @Override
        protected GetTunerStateRequest getRequest() {
            // A new request is built on each poll, so it always carries the current station
            // identity.
            return new GetTunerStateRequest( PrideviaUserProperties.getInstance().getCurrentStationIdentity() );
        }

        @Override
        public void onTransportSuccess(
                GetTunerStateRequest request,
                Response response) {

            Log.i(TAG, "received tuner state");
            
            // If result is false, nothing is updated and the adapters keep what they showed
            // before.
            if( response.result ) {
                
                final TunerState tunerState = response.tunerState;
                Log.i(TAG, "all station identities " + tunerState.allStationIdentities + 
                        " broadcasting " + tunerState.broadcastingStationIdentities);
                // The adapters are changed inside runOnUiThread, since list adapters and views
                // must only be changed on the UI thread.
                StationTunerTabActivity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        PrideviaTunerState tunerInfo = new PrideviaTunerState(tunerState);
                        
                        Log.v( TAG, "tunerInfo.getAllStations(): " + tunerInfo.getAllStations() );
                        
                        allStationsAdapter.onUpdateAllStationList( tunerInfo.getAllStations() );
                        // Sorted before the on-air tracks are applied. The station order from
                        // PrideviaTunerState follows HashMap iteration, which is unordered.
                        allStationsAdapter.sort();
                        allStationsAdapter.onUpdateOnAirTracks( tunerInfo.getStationMap() );
                        allStationsAdapter.notifyDataSetChanged();
                        
                        // The favorites list is replaced on each poll with the server's favorites,
                        // so favorites toggled in the popup are overwritten by the next response.
                        favoritesAdapter.setStationListFromPrideviaStations( tunerInfo.getFavorites() );
                        favoritesAdapter.onUpdateOnAirTracks( tunerInfo.getStationMap() );
                        favoritesAdapter.notifyDataSetChanged();
                        
                        onAirAdapter.setStationListFromPrideviaStations( tunerInfo.getBroadcastingStations() );
                        onAirAdapter.onUpdateOnAirTracks( tunerInfo.getStationMap() );
                        // Unlike the all-stations adapter, on-air sorts after the tracks are
                        // applied.
                        onAirAdapter.sort();
                        onAirAdapter.notifyDataSetChanged();
                        
                        genresAdapter.updateGenres( tunerInfo );
                        genresAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    
    /**
     * Hands Back to the parent tab widget when one exists; otherwise the default finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {
        PrideviaTabWidget parentTabActivity = ( PrideviaTabWidget )getParent();
        if( parentTabActivity != null ) {
            parentTabActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * The Menu key is forwarded to the parent and reported as handled. Every other key gets the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean defaultHandling = true;
        
        if( keyCode == KeyEvent.KEYCODE_MENU ) {
            Log.v( TAG, "MENU down pressed" );
            PrideviaTabWidget parentTabActivity = ( PrideviaTabWidget )getParent();
            if( parentTabActivity != null ) {
                parentTabActivity.notifyMenuPressed( keyCode, event );
                defaultHandling = true;
            }
        } else {
            defaultHandling = super.onKeyDown( keyCode, event );
        }
        return defaultHandling;
    }
    
    /**
     * Keeps track of which genre was last expanded.  Both when a group is closed
     * as well as expanded, this code gets run and we want things to basically work
     * like an accordion.. only a single genre is ever expanded at any point.  So when
     * we do get a group expansion event we close the last one that was expanded. 
     */
    private class GenresListClickListener implements OnGroupCollapseListener, OnGroupExpandListener, OnGroupClickListener, OnChildClickListener {
        
        /**
         * -1 means no genre is expanded.
         */
        private int lastExpandedGroup = -1;

        @Override
        public void onGroupCollapse(int groupPosition) {
            if (lastExpandedGroup == groupPosition) {
                // If the last expanded group was closed then clear the 
                // in memory position where it can be referenced.
                lastExpandedGroup = -1;
            }
        }

        @Override
        public void onGroupExpand(int groupPosition) {
            
            // collapseGroup fires onGroupCollapse for the old group, which resets
            // lastExpandedGroup to -1 just before it is set to the new group.
            if (lastExpandedGroup != -1) {
                // If another genre was expanded prior to this expansion, close
                // the other one first and then set the currently expanded group
                genresList.collapseGroup(lastExpandedGroup);
            }
            
            lastExpandedGroup = groupPosition;
            
            // Scrolls so the newly expanded genre header is selected and in view.
            genresList.setSelection(groupPosition);
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            
            // Sets the down arrow on every group click, whatever the group's current state.
            // Returning false lets the list expand or collapse the group, which then triggers the
            // two callbacks above.
            ImageView genreArrow = ( ImageView )v.findViewById( R.id.genreIndicator );
            
            genreArrow.setImageResource( R.drawable.genres_arrow_indicator_down );
            
            return false;
        }

        @Override
        /**
         * For the genres view, each time an individual child is clicked we get ONLY this 
         * event.
         */
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            
            Log.v( TAG, "OnChildClickListener" );
            
        // Mirrors groupClickListener, except that the station comes from a genre child. The
        // tracking tag here is "Genres".
        GenresListAdapter adapter = ( GenresListAdapter )parent.getExpandableListAdapter();
        StationTunerListEntry entry = ( StationTunerListEntry )adapter.getChild( groupPosition, childPosition );
        
        Map< Parameter, String > map = new HashMap< Parameter, String >();
        map.put( Parameter.STATION_ID, entry.getStation().getIdentity() );
        if( parent.getTag() instanceof String ) {
            map.put( Parameter.TUNER_TAB_TYPE, ( String )parent.getTag() );
        }
        
        tracking.logEvent( Event.NAVIGATION_STATION_CHANGE, map );
        
        tuneStation( entry.getStation() );
        adapter.notifyDataSetChanged();
        
        // Returning true marks the child click as handled.
        return true;
        }
    }
    
    /**
     * Immutable snapshot of one tuner state response. It wraps each station in a PrideviaStation and
     * marks the ones currently broadcasting.
     */
    public static final class PrideviaTunerState {
        
        /**
         * stationOnAirTrackMap holds every station, mapped to its on-air track or to null when the
         * response has none for that station. genresMap maps each genre name to its stations.
         */
        private final Map< PrideviaStation, Track > stationOnAirTrackMap;
        private final Map< String, List< PrideviaStation > > genresMap;
        
        public PrideviaTunerState( TunerState tunerState ) {
            
            Map< PrideviaStation, Track > stationTrackMap = new HashMap< PrideviaStation, Track >();
            
            // One PrideviaStation is built for each identity in allStationIdentities, in the order
            // the response lists them, but the HashMap does not keep that order.
            for( String stationId : tunerState.allStationIdentities ) {
                
                Station station = tunerState.stationIdentityStationMap.get( stationId );
                Track track = tunerState.stationIdentityOnAirTrackMap.get( stationId );
                
                PrideviaStation prideviaStation = new PrideviaStation( station );
                
                if( tunerState.broadcastingStationIdentities.contains( stationId ) ) {
                    prideviaStation.setBroadcasting( true );
                }
                
                // Keys are new PrideviaStation objects. The genre lists below build their own
                // instances, so a flag changed on one is not seen on the other.
                stationTrackMap.put( prideviaStation , track );
            }
            // The map is read-only, but the PrideviaStation keys themselves can still be changed.
            this.stationOnAirTrackMap = Collections.unmodifiableMap( stationTrackMap );
            
            
            Map< String, List< PrideviaStation > > genreMap = new HashMap< String, List< PrideviaStation > >();
            
            for( StationGenre genre : tunerState.stationGenres ) {
                
                String genreName = genre.genre.name;
                List< PrideviaStation > prideviaStationList = new ArrayList< PrideviaStation >();
                
                // Station ids that have no entry in stationIdentityStationMap are dropped from the
                // genre. If two genres share a name, the later one replaces the earlier in the
                // map.
                for( String stationId : genre.stationIdentities ) {
                    
                    Station station = tunerState.stationIdentityStationMap.get( stationId );
                    
                    if( station != null ) {
                        PrideviaStation prideviaStation = new PrideviaStation( station );
                        if( tunerState.broadcastingStationIdentities.contains( stationId ) ) {
                            prideviaStation.setBroadcasting( true );
                        }
                        prideviaStationList.add( prideviaStation );
                    }
                }
                genreMap.put( genreName, Collections.unmodifiableList( prideviaStationList ) );
            }
            this.genresMap = Collections.unmodifiableMap( genreMap );
        }
        
        /**
         * Builds a new list on each call, in the key-set order of a HashMap, so callers that need
         * a stable order must sort it.
         */
        public final List< PrideviaStation > getAllStations() {
            List< PrideviaStation > prideviaStationList = new ArrayList< PrideviaStation >();
            Set< PrideviaStation > prideviaStations = stationOnAirTrackMap.keySet();
            
            for( PrideviaStation prideviaStation : prideviaStations ) {
                prideviaStationList.add( prideviaStation );
            }
            return prideviaStationList;
        }
        
        /**
         * Filters the same keys on the favorite flag, which is whatever PrideviaStation takes from
         * its Station.
         */
        public final List< PrideviaStation > getFavorites() {
            List< PrideviaStation > prideviaStationList = new ArrayList< PrideviaStation >();
            Set< PrideviaStation > prideviaStations = stationOnAirTrackMap.keySet();
            
            for( PrideviaStation prideviaStation : prideviaStations ) {
                if( prideviaStation.isFavorited() ) {
                    prideviaStationList.add( prideviaStation );
                }
            }
            return prideviaStationList;
        }
        
        /**
         * Keeps the stations flagged as broadcasting, i.e. those whose id was in
         * broadcastingStationIdentities.
         */
        public final List< PrideviaStation > getBroadcastingStations() {
            List< PrideviaStation > prideviaStationList = new ArrayList< PrideviaStation >();
            Set< PrideviaStation > prideviaStations = stationOnAirTrackMap.keySet();
            
            for( PrideviaStation prideviaStation : prideviaStations ) {
                if( prideviaStation.isBroadcasting() ) {
                    prideviaStationList.add( prideviaStation );
                }
            }
            return prideviaStationList;
        }
        
        /**
         * Returns a read-only view of a map that is already read-only, so callers cannot change
         * the genres.
         */
        public final Map< String, List< PrideviaStation > > getGenreMap() {
            return Collections.unmodifiableMap( genresMap );
        }
      
        /**
         * Each key is the same PrideviaStation object that getAllStations, getFavorites and
         * getBroadcastingStations return, so the adapters can match stations to tracks by key.
         */
        public final Map< PrideviaStation, Track > getStationMap() {
            return Collections.unmodifiableMap( stationOnAirTrackMap );
        }
    }
    
    /**
     * Wraps a station array as PrideviaStation objects. A null array throws NullPointerException in
     * the loop.
     */
    public final static class Stations {
            private final List< PrideviaStation > stationsList;
            
            /**
             * Keeps the order of the input array, with one PrideviaStation per element.
             */
            public Stations( Station stations[] ) {
                stationsList = new ArrayList< PrideviaStation >(  );

                for( Station station : stations ) {
                    stationsList.add( new PrideviaStation( station ) );
                }
            }
            
            /**
             * Returns the internal list itself, not a copy, so any change a caller makes also
             * changes this object.
             */
            public final List< PrideviaStation > getAllStations() {
                return stationsList;
            }
            
            public final List< PrideviaStation > getFavorites() {
                List< PrideviaStation > favorites = new ArrayList< PrideviaStation >();

                for( PrideviaStation station : stationsList ) {
                    if( station.isFavorited() ) {
                        favorites.add( station );
                    }
                }
                
                return favorites;
            }
            
            // always returns an empty list
            public final List< PrideviaStation > getOnAirStations() {
                List< PrideviaStation > onAir = new ArrayList< PrideviaStation >();
                
                return onAir;
            }
            
    }
    
    
}
