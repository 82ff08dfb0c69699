/*
 * Runs the station screen: onCreate inflates the on air, vote, chat and mini on air views, builds
 * a controller for each, and registers the controllers in eventSubscribers. Lifecycle,
 * service-connection, keyboard and back-key events are then passed to every subscriber. Once the
 * activity is ready and visible, GameUpdateRunner polls every five seconds with one batched
 * request for the on-air track, the station properties and the rocket/bomb counts. The results are
 * applied on the UI thread, and RocksSucksInterceptor keeps the rocks/sucks buttons of both on air
 * views mirrored and mutually exclusive.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.pridevia.android.core.api.BatchRequest;
import com.pridevia.android.core.api.GetNumberRocketsBombsRequest;
import com.pridevia.android.core.api.GetOnAirTrackRequest;
import com.pridevia.android.core.api.GetStationPropertiesRequest;
import com.pridevia.android.core.api.PrideviaAlphaApiRequest;
import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.AudioPlaybackServiceListener;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;
import com.pridevia.controllers.AbstractPrideviaOnAirController;
import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.controllers.PrideviaOnAirController;
import com.pridevia.controllers.PrideviaOnAirMiniController;
import com.pridevia.controllers.PrideviaSwipeController;
import com.pridevia.controllers.VoteViewController;
import com.pridevia.radio.R;
import com.pridevia.utils.PrideviaToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the activity for the station view. It hosts the on air, vote and chat pages in a swipeable
 * view pager, together with a mini on air view.
 */
public class PrideviaStationActivity extends AbstractPrideviaActivity implements PrideviaAPIRequestInterface
{

    /** Tag. */
    private static final String TAG = PrideviaStationActivity.class.getSimpleName();

    /** The view pager holding the pages. */
    private PrideviaViewPager viewPager;

    /** The dynamic content layout. */
    private ViewGroup swipeView;

    /** The inflater. */
    private LayoutInflater inflater;

    /** The chat view. */
    private View chatView;

    /** The on air view. */
    private View onAirView;

    /** The mini on air view. */
    private View miniOnAirView;

    /** The vote view. */
    private View voteView;

    /** The controller of the swipeable pages. */
    private PrideviaSwipeController swipeController;

    /** The identity of the station the user is currently on. */
    private String currentStationIdentity;
    /** The name of the station the user is currently on. */
    private String currentStationName;
    
    /** The controller of the chat view. */
    private PrideviaChatController chatController;

    /** The controller of the on air view. */
    private PrideviaOnAirController onAirController;

    /** The controller of the mini on air view. */
    private PrideviaOnAirMiniController onAirMiniController;
    
    /** The controller of the vote view. */
    private VoteViewController voteController;
    
    /** Handler used to run tasks on the UI thread. */
    private final Handler uiThreadHandler = new Handler();

    /**
     * Receives every forwarded event in the order onCreate adds them: mini on air, vote, on air,
     * chat, and last the swipe controller.
     */
    private List<PrideviaEventHandler> eventSubscribers = new ArrayList<PrideviaEventHandler>();
    
    /**
     * Notified only when a polled track is not equal to the last stored onAirTrack; onCreate fills
     * it with the mini on air and on air controllers.
     */
    private List<OnAirTrackChangedListener> onAirTrackChangedListeners = new ArrayList<OnAirTrackChangedListener>();
    
    /**
     * Intent extra read by setCurrentPageFromIntent; its value should be one of the page ids
     * below, and its absence is read as -1.
     */
    public static final String TARGET_PAGE_ID_INTENT_KEY = "targetPageId";
    /**
     * Page ids are passed to swipeController.addView in onCreate and to swipeController.setPage,
     * so an id in an intent must match one used at registration.
     */
    public static final int    ON_AIR_PAGE_ID = 0;
    public static final int    VOTE_VIEW_PAGE_ID = 1;
    public static final int    CHAT_PAGE_ID = 2;
    
    // Last on-air track received, used to detect track changes
    private Track onAirTrack;

    /**
     * Only stream errors get a reaction. The listener is added in onAudioPlaybackServiceConnected
     * and removed in onDestroy.
     */
    private AudioPlaybackServiceListener playbackServiceCallback = new AudioPlaybackServiceListener()
    {

        @Override
        public void onStreamStart(String path)
        {
        }

        @Override
        public void onStreamStop(String path)
        {
        }

        @Override
        public void onStreamBuffer(String path, int percent, boolean playing)
        {
        }

        @Override
        public void onStreamError(String path)
        {
        	// The bandwidth message is shown only when the game service is connected and reports
        	// TOO_LOW; a missing game service falls through to the generic stream error.
        	GameService gameSvc = getGameService();
        	if(gameSvc != null && GameService.Bandwidth.TOO_LOW == gameSvc.getBandwith()){
        		// bandwidth exceeded
        		PrideviaToast.makeText(getApplicationContext(), "INSUFFICIENT BANDWIDTH", Toast.LENGTH_SHORT).show();
        	}else{
        		// stream error
        		PrideviaToast.makeText(getApplicationContext(), "STREAM ERROR", Toast.LENGTH_SHORT).show();
        	}
        	
        }

        @Override
        public void onStreamMute(String path)
        {
        }

        @Override
        public void onStreamUnmute(String path)
        {
        }
    };

    /** A Runnable for periodically refreshing data as long as this activity is visible. */
    private GameUpdateRunner gameUpdaterRunner = new GameUpdateRunner();

    /** Keeps the rocks/sucks buttons of the on air and mini on air views in sync. */
    private RocksSucksInterceptor rocksSucksInterceptor = new RocksSucksInterceptor();
    
    /**
     * Polling period in milliseconds (5 * 1000 = 5000), handed to
     * addRecurringTaskOnReadyAndVisible in onCreate.
     */
    private static final int POLL_GAME_TRACK_INTERVAL = 5 * 1000;

    /**
     * Callback for handling events from the UI controllers.
     */
    private class ControllerCallbackHandler implements PrideviaStationActivityCallback
    {
        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#hidePageIconHolder()
         */
        @Override
        public void hidePageIconHolder()
        {
            // The show/hide methods post their work through runOnUiThread, so controllers may call
            // them from any thread; the work then runs in posting order on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // swipeController is assigned in onCreate after the controllers receive this
                    // handler, so these callbacks must not be used before onCreate finishes.
                    swipeController.hidePageIconHolder();
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#showPageIconHolder()
         */
        @Override
        public void showPageIconHolder()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeController.showPageIconHolder();
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#isPageIconHolderVisible()
         */
        @Override
        public boolean isPageIconHolderVisible()
        {
            // Unlike the show/hide methods, the visibility queries read swipeController on the
            // caller's thread without posting.
            return swipeController.isPageIconHolderVisible();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#hideMiniOnAirView()
         */
        @Override
        public void hideMiniOnAirView()
        {
            // The no-argument variant always animates; showMiniOnAirView() does the same.
            hideMiniOnAirView(true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.pridevia.android.core.PrideviaStationActivityCallback#hideMiniOnAirView(boolean)
         */
        @Override
        public void hideMiniOnAirView(final boolean animate)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeController.hideMiniOnAirView(animate);
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#showMiniOnAirView()
         */
        @Override
        public void showMiniOnAirView()
        {
            showMiniOnAirView(true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.pridevia.android.core.PrideviaStationActivityCallback#showMiniOnAirView(boolean)
         */
        @Override
        public void showMiniOnAirView(final boolean animate)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeController.showMiniOnAirView(animate);
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#isMiniOnAirViewVisible()
         */
        @Override
        public boolean isMiniOnAirViewVisible()
        {
            return swipeController.isMiniOnAirViewVisible();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#getUiThreadHandler()
         */
        @Override
        public Handler getUiThreadHandler()
        {
            return uiThreadHandler;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#enableSwipePaging()
         */
        @Override
        public void enableSwipePaging()
        {
            // The paging toggles call viewPager directly rather than posting, so they act on the
            // caller's thread.
            viewPager.setPagingEnabled(true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.pridevia.android.core.PrideviaStationActivityCallback#disableSwipePaging()
         */
        @Override
        public void disableSwipePaging()
        {
            viewPager.setPagingEnabled(false);
        }
    }

    /**
     * One shared instance is given to the mini on air, on air and chat controllers; the vote
     * controller is built without it.
     */
    private final ControllerCallbackHandler controllerCallbackHandler = new ControllerCallbackHandler();
    
    /** Tracking API. */
    private Tracking tracking;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // Obtained here so onResume and onPause can start and end the timed station event.
        tracking = Tracking.get(this);
        
        Log.v(TAG, "onCreate()");
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.swipeView = (ViewGroup) this.inflater.inflate(R.layout.swipe_view, null);
        setContentView(this.swipeView);
        // Installs the keyboard show/hide detector on the swipe view that was just set as content.
        setLayoutListener(findViewById(R.id.swipeView));

        // Onair Content area.
        this.chatView = this.inflater.inflate(R.layout.chat_layout, null);
        this.onAirView = this.inflater.inflate(R.layout.on_air_view, null);
        this.voteView = this.inflater.inflate(R.layout.vote_view_layout, null);
        this.miniOnAirView = this.inflater.inflate(R.layout.mini_on_air_view, null);

        // Turns on the window progress bar as the station screen is built.
        setProgressBarVisibility(true);
        
        // Create controllers for content views..
        this.onAirMiniController = new PrideviaOnAirMiniController(this, this, this.controllerCallbackHandler, this.miniOnAirView);
        // The buttons of both on air views share one listener, so a change on either view is
        // copied to the other.
        onAirMiniController.getSucksButton().setOnCheckedChangeListener(rocksSucksInterceptor);
        onAirMiniController.getRocksButton().setOnCheckedChangeListener(rocksSucksInterceptor);
        eventSubscribers.add(this.onAirMiniController);
        onAirTrackChangedListeners.add(this.onAirMiniController);
        
        // vote
        this.voteController = new VoteViewController(this, this.voteView);
        // The vote controller is registered for events but gets no track-change notices; it sees
        // track data only through the requests it is handed in GameUpdateRunner.
        eventSubscribers.add(this.voteController);
        
        // onAir
        this.onAirController = new PrideviaOnAirController(this, this, this.controllerCallbackHandler, this.onAirView);
        this.onAirController.getSucksButton().setOnCheckedChangeListener(rocksSucksInterceptor);
        this.onAirController.getRocksButton().setOnCheckedChangeListener(rocksSucksInterceptor);
        eventSubscribers.add(this.onAirController);
        onAirTrackChangedListeners.add(this.onAirController);
        
        // chat
        this.chatController = new PrideviaChatController(this, this.controllerCallbackHandler, this.chatView);
        eventSubscribers.add(this.chatController);

        
        // Must do this after the controllers have been created.
        this.addContentView(this.voteController.getOverlayPanel(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // The pager comes from the swipe_view layout set as content above, so this lookup must
        // follow setContentView.
        viewPager = (PrideviaViewPager) findViewById(R.id.viewPager);
        swipeController = new PrideviaSwipeController(this, viewPager, this.swipeView, this.miniOnAirView);
        // Pages are added in id order: on air, vote, chat.
        swipeController.addView(this.onAirView, ON_AIR_PAGE_ID);
        swipeController.addView(this.voteView, VOTE_VIEW_PAGE_ID);
        swipeController.addView(this.chatView, CHAT_PAGE_ID);
        // The chat controller receives page change events only for the chat page.
        swipeController.registerPageChangeListener(this.chatController, CHAT_PAGE_ID);
        // Added last, so the swipe controller handles each forwarded event after the page
        // controllers.
        eventSubscribers.add(this.swipeController);

        // Schedules the batched poll at the five-second interval through the base class.
        addRecurringTaskOnReadyAndVisible(gameUpdaterRunner, POLL_GAME_TRACK_INTERVAL);
        
        // One-time FTE overlay. After it has been seen, it is hidden.
        final View fteOverlay = this.swipeView.findViewById(R.id.fteOverlay);
        // The first-time overlay is hidden at once when the stored flag says it has been seen;
        // otherwise it stays up until its button is pressed.
        if (PrideviaApplicationProperties.getInstance().getHasSeenFTE()) {
        	fteOverlay.setVisibility(View.GONE);
        }
        else {
        	Button okButton = (Button)fteOverlay.findViewById(R.id.fteButton);
        	okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the overlay and stores the flag, so later onCreate calls take the GONE
					// branch.
					fteOverlay.setVisibility(View.GONE);
					PrideviaApplicationProperties.getInstance().setHasSeenFTE(true);
				}
			});
        	// consume all touches to block interaction with view underneath
        	fteOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        }
    }
    
	/**
	 * Detects the soft keyboard from layout changes. diff is the root view height minus this
	 * view's height; minDiff keeps the smallest diff seen as the no-keyboard baseline. A rise of
	 * more than 100 px over the baseline counts as shown and a gap under 100 counts as hidden.
	 * Example: baseline 50, diff 650 gives 600, so keyboard shown; diff back to 50 gives 0, so
	 * hidden. A gap of exactly 100 changes nothing.
	 */
	private void setLayoutListener(final View view)
	{
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private boolean keyboardShowing = false;
					// -1 marks the baseline as not yet measured; the first layout sets it.
					private int minDiff = -1;

					@Override
					public void onGlobalLayout() {
						int diff = view.getRootView().getHeight()
								- view.getHeight();
						// The baseline can only shrink, so a smaller difference seen later becomes
						// the new no-keyboard reference.
						if (minDiff == -1 || minDiff > diff){
							minDiff = diff;
						}

						// keyboardShowing makes each transition fire once; repeated layouts with
						// the keyboard still up do not call onKeyboardShow again.
						if (diff - minDiff > 100 && !keyboardShowing) {
							keyboardShowing = true;
							Log.v(TAG,"SHOW KEYBOARD, difference="+diff);
							PrideviaStationActivity.this.onKeyboardShow();
						} else if (diff - minDiff < 100 && keyboardShowing) {
							keyboardShowing = false;
							Log.v(TAG,"HIDE KEYBOARD, difference="+diff);
							PrideviaStationActivity.this.onKeyboardHide();
						}
					}

				});
	}

    /**
     * Mirrors rocks/sucks state across the on air and mini on air views. Calls to setChecked
     * re-enter onCheckedChanged on this same listener, but CompoundButton only notifies on an
     * actual state change, so the mirroring settles after one round.
     */
    private class RocksSucksInterceptor implements CompoundButton.OnCheckedChangeListener
    {
    	/**
    	 * Sets both rocks buttons to isChecked. Checking rocks also clears both sucks buttons,
    	 * while unchecking rocks leaves the sucks buttons alone.
    	 */
    	public void updateRocksButton(boolean isChecked){
    		onAirMiniController.getRocksButton().setChecked(isChecked);
    		onAirController.getRocksButton().setChecked(isChecked);
    		
    		if(isChecked){
    			onAirMiniController.getSucksButton().setChecked(false);
    			onAirController.getSucksButton().setChecked(false);
    		}
    	}
    	
    	/**
    	 * Mirror of updateRocksButton: checking sucks clears both rocks buttons, and unchecking
    	 * leaves them unchanged.
    	 */
    	public void updateSucksButton(boolean isChecked){
    		onAirMiniController.getSucksButton().setChecked(isChecked);
    		onAirController.getSucksButton().setChecked(isChecked);
    		
    		if(isChecked){
    			onAirMiniController.getRocksButton().setChecked(false);
    			onAirController.getRocksButton().setChecked(false);
    		}
    	}
    	
    	@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Dispatch is by view id, so the rocks and sucks buttons in both layouts must carry
            // these two ids; any other id is only logged.
            if (buttonView.getId() == R.id.rocksButton)
            {
            	updateRocksButton(isChecked);
            }
            else if (buttonView.getId() == R.id.sucksButton)
            {
            	updateSucksButton(isChecked);
            }
            else
            {
                Log.e(TAG, "invalid button id in onCheckChanged()");
            }
        }
    };

    /**
     * The GameUpdateRunner refreshes the current on-air track state, station properties and
     * rocket/bomb counts.
     */
    private class GameUpdateRunner implements Runnable {
        	/**
        	 * Builds the requests in a fixed order: on-air track at index 0, station properties at
        	 * 1, rocket/bomb counts at 2. The success handler reads serviceCallResponses by those
        	 * indices, so reordering these adds breaks the casts below.
        	 */
        	@Override
            public void run() {
                // Create the batched request
                LinkedList<PrideviaAlphaApiRequest<?>> requests =
                        new LinkedList<PrideviaAlphaApiRequest<?>>();
                
                requests.add(new GetOnAirTrackRequest(PrideviaUserProperties
                        .getInstance()
                        .getCurrentStationIdentity()));
                
                requests.add(new GetStationPropertiesRequest(PrideviaUserProperties.getInstance().getCurrentStationIdentity()));
                requests.add(new GetNumberRocketsBombsRequest(PrideviaUserProperties.getInstance().getCurrentStationIdentity()));
                
                // The vote controller receives the list before the batch wraps it; the handler
                // below relies on the first three entries staying at indices 0 to 2.
                voteController.refreshDataNow(requests);
            	
                final BatchRequest batch = new BatchRequest(requests);
                // If the game service is not connected, this poll sends nothing and the next
                // attempt comes on the next interval.
                GameService gameSvc = getGameService();
                if (null != gameSvc)
                {
                	// Taken before sending so the response can later be judged stale by
                	// AbstractPrideviaOnAirController.isValidUpdateResponse.
                	final long timestampBeforeSend = System.currentTimeMillis();
                	gameSvc.startRequest(batch, new PrideviaTransportCallback<BatchRequest, BatchRequest.Response>()
                    {
                        @Override
                        public void onTransportSuccess(
                                final BatchRequest originalRequest,
                                final BatchRequest.Response batchResponse)
                        {
                            // A failed batch only logs and applies none of the three parts.
                            if (batchResponse.result)
                            {
                                // The results touch views and controllers, so they are applied on
                                // the UI thread.
                                PrideviaStationActivity.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run()
                                    {
                                    	// check response for on air
                                    	GetOnAirTrackRequest.Response onAirResponse =
                                    			(GetOnAirTrackRequest.Response) batchResponse.serviceCallResponses.get(0);
                                    	// Each part is checked on its own, so a failed on-air
                                    	// lookup still lets the station and rocket/bomb results
                                    	// apply.
                                    	if(onAirResponse.result)
                                    	{
                                            // Controllers are updated on every successful poll,
                                            // even when the track has not changed; only the
                                            // listener loop below depends on a change.
                                            updateOnAirTrackState(
                                                    onAirResponse.onAirTrack,
                                                    timestampBeforeSend);
                                            
                                            if (null != onAirResponse.onAirTrack &&
                                            		!onAirResponse.onAirTrack.equals(onAirTrack) ) {
                                            	// The new track is stored before listeners run, so a
                                            	// listener that triggers another poll sees it as
                                            	// already current.
                                            	onAirTrack = onAirResponse.onAirTrack;
                                                for (OnAirTrackChangedListener l : onAirTrackChangedListeners) {
                                                	l.onTrackChanged(onAirResponse.onAirTrack, timestampBeforeSend);
                                                }
                                            }
                                    	} else {
                                			Log.i(TAG,"Service Call failed with error: "+
                                	                       onAirResponse.reasonMap+" response.action: "+onAirResponse.action);
                                		}
                                    	
                                    	// check response for station properties
                                    	GetStationPropertiesRequest.Response stationResponse =
                                    			(GetStationPropertiesRequest.Response) batchResponse.serviceCallResponses.get(1);
                                    	if(stationResponse.result)
                                    	{
                                    		// Only the first station entry's online-user count is
                                    		// used.
                                    		voteController.setOnlineUsers(stationResponse.stations[0].numUsersOnline);
                                        } else {
                                			Log.i(TAG,"Service Call failed with error: "+
                                	                       stationResponse.reasonMap+" response.action: "+stationResponse.action);
                                		}
                                    	
                                    	// check response for number rockets
                                    	GetNumberRocketsBombsRequest.Response bombResponse = 
                                    			(GetNumberRocketsBombsRequest.Response) batchResponse.serviceCallResponses.get(2);
                                    	if(bombResponse.result)
                                    	{
                                    		// Counts go into the shared user properties rather
                                    		// than straight to a controller.
                                    		PrideviaUserProperties.getInstance().setCurrentNumRockets(bombResponse.numRockets);
                                    		PrideviaUserProperties.getInstance().setCurrentNumBombs(bombResponse.numBombs);
                                        } else {
                                			Log.i(TAG,"Service Call failed with error: "+
                                	                       bombResponse.reasonMap+" response.action: "+bombResponse.action);
                                		}
                                    }});
                            }
                            else
                            {
                                Log.i(TAG,"Service Call failed with error: "+
                                       batchResponse.reasonMap+" response.action: "+batchResponse.action);
                            }
                        }
                        
                        @Override
                        public void onTransportFailure(BatchRequest request)
                        {
                        	// A transport failure is only logged; nothing is retried until the
                        	// next scheduled poll.
                        	Log.i(TAG, "onTransportFailure: "+request);
                        }
                    });
                }
            }
        }
    
    /**
     * A null track is ignored. Otherwise both on air controllers get the track with the pre-send
     * timestamp, and the buttons are re-synced only if
     * AbstractPrideviaOnAirController.isValidUpdateResponse accepts that timestamp.
     */
    protected void updateOnAirTrackState(Track onAirTrack, long timestampBeforeSend)
    {
    	if(null != onAirTrack)
    	{
    		onAirMiniController.update(onAirTrack, timestampBeforeSend);
            onAirController.update(onAirTrack, timestampBeforeSend);
            
            if (AbstractPrideviaOnAirController.isValidUpdateResponse(timestampBeforeSend)) {
                // now synch rocks/socks buttons with track data if this is a valid response
                if (onAirTrack.onAirVote == 1) {
                    // onAirVote 1 checks rocks and, through updateRocksButton, clears sucks; -1
                    // does the reverse.
                    rocksSucksInterceptor.updateRocksButton(true);
                }
                else if (onAirTrack.onAirVote == -1) {
                    rocksSucksInterceptor.updateSucksButton(true);
                }
                else {
                    // Any other vote, such as 0, needs both calls, because unchecking one side
                    // never touches the other.
                    rocksSucksInterceptor.updateRocksButton(false);
                    rocksSucksInterceptor.updateSucksButton(false);
                }
            } else {
                Log.v(TAG,"suppress rocks/socks update");
            }
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioPlaybackServiceConnected(AudioPlaybackService audioPlaybackService)
    {
    	super.onAudioPlaybackServiceConnected(audioPlaybackService);

    	// The listener is added after the base class handles the connection and before subscribers
    	// are told, so stream errors are covered from then on.
    	audioPlaybackService.addListener(playbackServiceCallback);
    	
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onAudioPlaybackServiceConnected(audioPlaybackService);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGameServiceConnected(GameService gameService)
    {
        super.onGameServiceConnected(gameService);
        // Game-service connection is forwarded to every subscriber in registration order.
        for (PrideviaEventHandler h : eventSubscribers) {
            h.onGameServiceConnected(gameService);
        }
    }
    
    /**
     * Checks the current intent for TARGET_PAGE_ID_INTENT_KEY extra, and sets viewPager to the
     * corresponding param value if it exists. Otherwise, does nothing.
     */
    void setCurrentPageFromIntent() {
    	Intent currentIntent = this.getIntent();
    	// -1 is the "no target" default and is never a page id.
    	int targetPage = currentIntent.getIntExtra(TARGET_PAGE_ID_INTENT_KEY, -1);
    	Log.i(TAG,"set current page from intent target page "+targetPage);
    	if (targetPage != -1) {
    		// The extra is removed so a later call on the same intent does not jump back to this
    		// page.
    		currentIntent.removeExtra(TARGET_PAGE_ID_INTENT_KEY);
    		swipeController.setPage(targetPage);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReadyAndVisible()
    {
        // On a station change, the new identity and name are stored and both on air views are
        // cleared before subscribers are told the screen is visible. On the first call the stored
        // identity is still null, so any non-null identity counts as a change.
        super.onReadyAndVisible();
        Log.v(TAG, "onReadyAndVisible");
        
        PrideviaUserProperties userProperties = PrideviaUserProperties.getInstance();
        String newStationIdentity = userProperties.getCurrentStationIdentity();
        String newStationName = userProperties.getCurrentStationName();
        if( !newStationIdentity.equals(this.currentStationIdentity) )
        {
                setCurrentStationIdentity(newStationIdentity, newStationName);
                onAirController.clearView();
                onAirMiniController.clearView();
        }
        for (PrideviaEventHandler h : eventSubscribers) {
            h.onReadyAndVisible();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The base class is always called, but its result is ignored: only MENU reports handled,
        // and every other key returns false.
        super.onKeyDown(keyCode, event);

        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            Log.v(TAG, "MENU down pressed");
            
            PrideviaTabWidget tabParent = (PrideviaTabWidget) getParent();
            if( null != tabParent )
            {
                // MENU is passed to the parent tab widget when one exists, and is still marked
                // handled when there is no parent.
                tabParent.notifyMenuPressed(keyCode, event);
            }

            handled = true;
        }
        return handled;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void postRequest(final PrideviaApiRequest<?> request)
    {
        // Any NullPointerException, including the one from a disconnected game service, is printed
        // and the request is dropped without retry.
        Log.v(TAG, "received API post request: " + request.toJson());

        try
        {
            getGameService().startRequest(request);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * @return the identity of the station that is currently being listened to
     */
    public String getCurrentStationIdentity() {
    	return this.currentStationIdentity;
    }
    
    /**
     * @return the name of the station that is currently being listened to
     */
    public String getCurrentStationName() {
    	return this.currentStationName;
    }
    
    /**
     * Set the identity and name of the stations currently being listened to.
     * @param currentStationIdentity
     * 		Station identity of the current station
     * @param stationName
     * 		Station name of the current station
     */
    public void setCurrentStationIdentity(String currentStationIdentity, String stationName) {
    	// Only stores the two values; it is onReadyAndVisible that clears the views on a station
    	// change.
    	this.currentStationIdentity = currentStationIdentity;
    	this.currentStationName = stationName;
    }
    
    public void onBackPressed() {
    	boolean consumed = false;
    	PrideviaTabWidget tabParent = (PrideviaTabWidget) getParent();
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    // The compound assignment evaluates its right side every time, so every subscriber
    	    // sees the back press even after an earlier one consumed it.
    	    consumed |= h.onBackPressed();
    	}
    	
    	// If no subscriber consumed it, the parent tab widget handles back when present, otherwise
    	// the default activity behaviour runs.
    	if (!consumed) {
	        if ( null != tabParent )
	        {
	        	tabParent.onBackPressed();
	        } else {
	        	super.onBackPressed();
	        }
    	}
    }

    @Override
    public void onChatServiceConnected(ChatService chatService) {
    	// The base class handles the chat connection first, then every subscriber is told.
    	super.onChatServiceConnected(chatService);
    	
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onChatServiceConnected(chatService);
    	}
    }
    
    @Override
    public void onNoLongerVisible() {
    	// Visibility loss is forwarded to every subscriber.
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onNoLongerVisible();
    	}
    }
    
    /**
     * Called by the layout listener on a hidden-to-shown keyboard change; onKeyboardHide is called
     * on the reverse change.
     */
    public void onKeyboardShow() {
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onKeyboardShow();
    	}
    }
    
    public void onKeyboardHide() {
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onKeyboardHide();
    	}
    }
    
    @Override
    public void onPause() {
    	// Subscribers are told the user is leaving the station, and the timed event started in
    	// onResume is ended.
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onLeaveStation();
    	}
        tracking.endTimedEvent(Tracking.Event.ACTIVITY_STATION);
    	super.onPause();
    }
    
    @Override 
    public void onResume()
    {
    	super.onResume();
        // The true flag starts the station event as a timed event that onPause ends.
        tracking.logEvent(Tracking.Event.ACTIVITY_STATION, true);
    }
    
    @Override
    public void onStop() {
    	// onLeaveStation is also sent here, so a pause followed by a stop delivers it twice and
    	// subscribers must tolerate the repeat.
    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.onLeaveStation();
    	}
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // The playback listener is removed only if the service is still available, then every
        // subscriber is closed before the base class tears down.
        AudioPlaybackService ps = getAudioPlaybackService();
        if( ps != null )
        {
            ps.removeListener(playbackServiceCallback);
        }

    	for (PrideviaEventHandler h : eventSubscribers) {
    	    h.close();
    	}
    	
        super.onDestroy();
    }
    
    @Override
    public void onNewIntentInTabContext(boolean isBackNavigation) {
    	super.onNewIntentInTabContext(isBackNavigation);
    	// A new intent in the tab context can carry a target page id, which is applied here.
    	setCurrentPageFromIntent();
    }
}
