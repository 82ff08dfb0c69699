/*
 * Keeps the current on-air track for the app and passes track changes and the user's own rocket
 * launches to registered listeners. It polls a bound GameService every five seconds while any
 * listener is registered. connectGameService binds the service and stores the context, and the
 * poller sends a GetGameTracksRequest only after the binding callback has set gameService. Each
 * response arrives on the transport callback and is posted back onto the handler. There a new
 * track is stored and sent to track listeners, and if the current user rocketed it, rocket
 * listeners are told too. Registering a listener starts the poller, and unregistering stops it
 * once all three lists are empty.
 */
package com.pridevia.android.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pridevia.android.core.api.GetGameTracksRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.service.GameService;
import com.pridevia.radio.R;

import java.util.LinkedList;
import java.util.List;

public class GameStateManager {
    public static final String TAG = "GameStateManager";
    
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees it is built once.
     */
    private static class SingletonHolder {
        public static final GameStateManager instance = new GameStateManager();
    }
    
    /**
     * Targets GameService by its class-name action, limited to the package that holds the R class.
     */
    private static final Intent GAME_SERVICE_INTENT = new Intent(GameService.class.getName()).setPackage(R.class.getPackage().getName());
    /**
     * Milliseconds between poller runs, passed to postDelayed.
     */
    protected static final int POLL_GAME_TRACK_INTERVAL = 5000;
    
    private GameService gameService = null;
    private Context context;
    /**
     * A no-argument Handler binds to the looper of the thread that first calls getInstance, so the
     * poller and every reposted response run on that thread, which must have a looper.
     */
    Handler handler = new Handler();
    /**
     * Volatile because the poller's finally block reads it to decide whether to post itself again.
     */
    private volatile boolean pollTaskStarted = false;
    
    /**
     * Synchronized with stopPollTaskIfNeeded so the flag and the handler queue change together.
     * Only the first call posts, so several registrations still leave one poller queued.
     */
    private synchronized void ensurePollTaskStarted() {
        if (!pollTaskStarted) {
    		pollTaskStarted = true;
            handler.post(recurringGameTrackStatePoller);
            Log.i(TAG, "starting poll task");
        }
    }
   
    /**
     * Stopping clears the flag and drops the queued run, so registering again before that run
     * would have come leaves only the new poller queued.
     */
    private synchronized void stopPollTaskIfNeeded() {
    	// Checks all three lists here, including the rockets/bombs list that numListeners leaves
    	// out.
    	if (pollTaskStarted &&
    			onAirMyRocketLaunchedListeners.size() == 0 &&
    			onNumberRocketsBombsUpdatedListeners.size() == 0 &&
    			onAirTrackChangeListeners.size() == 0) {
    		pollTaskStarted = false;
    		// Drops a pending run. A run that is already executing sees the cleared flag in its
    		// finally block and does not post itself again.
    		handler.removeCallbacks(recurringGameTrackStatePoller);
    		Log.i(TAG, "stopping poll task");
    	}
    }
    
    private GameStateManager() {
    }
    
    public static GameStateManager getInstance() {
        return SingletonHolder.instance;
    }
    
    private Track onAirTrack;
    
    public Track getOnAirTrack() {
        return onAirTrack;
    }
    
    /**
     * A null track is ignored, so getOnAirTrack keeps returning the last known track.
     */
    private void setOnAirTrack(Track t) {
        if (t != null) {
            onAirTrack = t;
        }
    }

    public static interface OnAirTrackChangedListener {
        void onAirTrackChanged(Track newTrack);
    }
    
    List<OnAirTrackChangedListener> onAirTrackChangeListeners = new LinkedList<OnAirTrackChangedListener>();
    
    public void registerOnAirTrackChangedListener(OnAirTrackChangedListener l) { 
        // Duplicates are allowed: a listener added twice is called twice, and one unregister
        // removes only one copy.
        onAirTrackChangeListeners.add(l);
        ensurePollTaskStarted();
    }
    
    public void unregisterOnAirTrackChangedListener(OnAirTrackChangedListener l) { 
        onAirTrackChangeListeners.remove(l);
        stopPollTaskIfNeeded();
    }
    
    private void notifyOnAirTrackChanged(Track newTrack) {
        Log.v(TAG, "notifyOnAirTrackChanged num listeners: " + onAirTrackChangeListeners.size() + " new track artist: "+newTrack.artist+" title: "+newTrack.title);
        // A listener must not register or unregister from inside this callback, or the for-each
        // loop throws ConcurrentModificationException.
        for (OnAirTrackChangedListener l : onAirTrackChangeListeners) {
            l.onAirTrackChanged(newTrack);
        }
    }
    
    public static interface OnAirMyRocketLaunchedListener {
        void onAirMyRocketLaunched(PrideviaStation rocketedStation, Track rocketedTrack);
    }
    
    List<OnAirMyRocketLaunchedListener> onAirMyRocketLaunchedListeners = new LinkedList<OnAirMyRocketLaunchedListener>();
    
    public void registerOnAirMyRocketLaunchedListener(OnAirMyRocketLaunchedListener l) { 
        onAirMyRocketLaunchedListeners.add(l);
        ensurePollTaskStarted();
    }
    
    public void unregisterOnAirMyRocketLaunchedListener(OnAirMyRocketLaunchedListener l) { 
        onAirMyRocketLaunchedListeners.remove(l);
        stopPollTaskIfNeeded();
    }

    private void notifyOnAirMyRocketLaunched(PrideviaStation rocketedStation, Track rocketedTrack) {
        Log.v(TAG, "notifyOnAirMyRocketLaunched num listeners: " + onAirMyRocketLaunchedListeners.size() +
        		" station name: " + rocketedStation.getName() + " artist: "+rocketedTrack.artist+" title: "+rocketedTrack.title);
        for (OnAirMyRocketLaunchedListener l : onAirMyRocketLaunchedListeners) {
            l.onAirMyRocketLaunched(rocketedStation, rocketedTrack);
        }
    }
    
    public static interface OnNumberRocketsBombsUpdatedListener {
        void onNumberRocketsBombsUpdated(int numRockets, int numBombs);
    }
    
    List<OnNumberRocketsBombsUpdatedListener> onNumberRocketsBombsUpdatedListeners = new LinkedList<OnNumberRocketsBombsUpdatedListener>();
    
    public void registerOnNumberRocketsBombsUpdatedListener(OnNumberRocketsBombsUpdatedListener l) { 
        onNumberRocketsBombsUpdatedListeners.add(l);
        ensurePollTaskStarted();
    }
    
    public void unregisterOnNumberRocketsBombsUpdateListener(OnNumberRocketsBombsUpdatedListener l) { 
        onNumberRocketsBombsUpdatedListeners.remove(l);
        stopPollTaskIfNeeded();
    }

    private void notifyOnNumberRocketsBombsUpdated(int numRockets, int numBombs) {
        Log.v(TAG, "notifyOnNumberRocketsBombsUpdated num listeners: " + onNumberRocketsBombsUpdatedListeners.size() +  " number rockets: " + numRockets + " number bombs: " +numBombs); 
        for (OnNumberRocketsBombsUpdatedListener l : onNumberRocketsBombsUpdatedListeners) {
            l.onNumberRocketsBombsUpdated(numRockets, numBombs);
        }
    }
    
    private ServiceConnection gameServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for an in-process binding that returns GameService.LocalBinder.
            GameService.LocalBinder binder = (GameService.LocalBinder)service;
            gameService = binder.getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "service disconnected");
            gameService = null;
        }
    };
    
    /**
     * Runs on the handler thread. The finally block reschedules it even after the early return or
     * an exception from startRequest.
     */
    private Runnable recurringGameTrackStatePoller =  new Runnable() {
        public void run() {
            try {
            	
                Log.i(TAG, "service call started getGameTracks");
                // numListeners() counts only track-change and rocket-launched listeners. A poller
                // kept alive only by a rockets/bombs listener sends no request, nor does one that
                // runs before the service is bound or after it was disconnected.
                if (numListeners() == 0 || gameService == null) { return; } //skip the request when nobody is listening; rescheduling still happens below
                // The station identity is read fresh on every poll, so a station switch takes
                // effect on the next request.
                gameService.startRequest(new GetGameTracksRequest(PrideviaUserProperties.getInstance().getCurrentStationIdentity()), 
                        new PrideviaTransportCallback<GetGameTracksRequest, GetGameTracksRequest.Response>() {

                    @Override
                    public void onTransportSuccess(GetGameTracksRequest request, final GetGameTracksRequest.Response response) {
                        if (response.result) {
                        	//post this to the handler to get on thread
                        	handler.post(new Runnable () {
                        		public void run () {
                        			// The track needs a title, a context from connectGameService,
                        			// and must differ from the stored track by equals. For
                        			// example, polls returning A, A, B notify listeners twice, for
                        			// A and then B.
                        			if (response.onAirTrack != null && 
                        					response.onAirTrack.title != null &&
                        					context != null &&
                        					(getOnAirTrack() == null || !getOnAirTrack().equals(response.onAirTrack))) {
                                    
                        				Log.v(TAG, "new onAirTrack artist: " + response.onAirTrack.artist +  " onAirTrack.title: " + response.onAirTrack.title+" onAirTrack.OnAirRocketed: "+response.onAirTrack.onAirRocketed + " onAirTrack.OnAirRocketedUserName: " + response.onAirTrack.onAirRocketerUserName);
                                    
                        				//update track and notify listeners
                        				setOnAirTrack(response.onAirTrack);
                        				notifyOnAirTrackChanged(response.onAirTrack);
                        				//notify if we launched one
                        				try {
                        					// If onAirRocketerUserName is null, equals throws and
                        					// the catch below logs it. The track-change
                        					// notification has already gone out by then.
                        					if (response.onAirTrack.onAirRocketed && response.onAirTrack.onAirRocketerUserName.equals(PrideviaUserProperties.getInstance().getCurrentUserName())) {
                        						Log.v(TAG, "we launched a rocket!");
                        						PrideviaStation rocketedStation = new PrideviaStation();
                        						// guard against null identity and name
                        						String currentStationIdentity = PrideviaUserProperties.getInstance().getCurrentStationIdentity();
                        						// Empty strings replace missing identity and name,
                        						// so the station passed to listeners never has null
                        						// fields.
                        						if (currentStationIdentity == null) currentStationIdentity = "";
                        						rocketedStation.setIdentity(currentStationIdentity);
                        						String currentStationName = PrideviaUserProperties.getInstance().getCurrentStationName();
                        						if (currentStationName == null) currentStationName = "";
                        						rocketedStation.setName(currentStationName);
                        						notifyOnAirMyRocketLaunched(rocketedStation, response.onAirTrack);
                        					}
                        				} catch (NullPointerException e) {
                        					Log.v(TAG, " response.onAirTrack.onAirRocketed: " + response.onAirTrack.onAirRocketed + "response.onAirTrack.onAirRocketerUserName: "+response.onAirTrack.onAirRocketerUserName+"  currentUserName: "+PrideviaUserProperties.getInstance().getCurrentUserName());
                        					e.printStackTrace();
                        				}
                        			}
                        		}
                        	});
                            
                        } else {
                            // A response with result false is logged with the "error" entry of
                            // reasonMap, and nothing is updated.
                            Log.i(TAG, "Service Call failed with error: "+response.reasonMap.get("error") +
                                    " response.action: " +response.action);
                        }
                        
                    }

                    @Override
                    public void onTransportFailure(GetGameTracksRequest request) {
                        
                        Log.i(TAG, "Transport failure for request " + request.toJson());
                        
                    }
                });
                
                
            } finally {
            	// Posts again only while the flag is set, so the loop ends after
            	// stopPollTaskIfNeeded clears it.
            	if (pollTaskStarted) {
            		handler.postDelayed(this, POLL_GAME_TRACK_INTERVAL);
            	}
            }
        }
    };
    
    public void connectGameService(Context context) {
        // The stored context is needed later by disconnectGameService and is checked by the
        // response handler before any update.
        this.context = context;
        this.context.bindService(GAME_SERVICE_INTENT, gameServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    public void disconnectGameService() {
        // Requires an earlier connectGameService call, or context is null here.
        context.unbindService(gameServiceConnection);
        gameService = null;
    }
    
    /**
     * Counts only the track-change and rocket-launched lists.
     */
    protected int numListeners() {
        return onAirMyRocketLaunchedListeners.size() + onAirTrackChangeListeners.size();
    }
    
}
