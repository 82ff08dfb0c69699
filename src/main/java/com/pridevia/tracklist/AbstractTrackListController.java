/*
 * Binds track list entries to an expandable list and turns the user's track actions (show more,
 * rocket, bomb, up or down vote, favorite) into game server requests with on-screen feedback.
 * Subclasses get the inner trackActionListener, which unwraps each entry and calls the matching
 * method here. Each of those methods brackets its work with the optional callback's
 * onLocalChangeStarted and onLocalChangeCompleted. The expand and collapse listeners keep
 * expandedGroupPosition and its timestamp in step, collapsing the previously open group when
 * another expands, and expandedGroupAfterTimeout closes a group left open too long. Rocket and
 * bomb feedback chain frame animations, a sound, vibration and view animations, disabling the list
 * while they run and re-enabling it when they end or after a fixed fallback delay.
 */
package com.pridevia.tracklist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaAnimationDrawable;
import com.pridevia.android.core.PrideviaAnimations;
import com.pridevia.android.core.PrideviaPanel;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.AddTrackFavoriteRequest;
import com.pridevia.android.core.api.ApplyBombRequest;
import com.pridevia.android.core.api.ApplyRocketRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.RemoveTrackFavoriteRequest;
import com.pridevia.android.core.api.SetMyVoteRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.VoteState;
import com.pridevia.controllers.PrideviaAbstractController;
import com.pridevia.radio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * UI controller class for binding track list
 * data received over the wire to track list views
 */
public abstract class AbstractTrackListController extends PrideviaAbstractController {

	private static final String TAG = AbstractTrackListController.class.getSimpleName();
	/**
	 * Fallback in milliseconds: 7000 after a powerup animation starts, the list is re-enabled if
	 * it is still disabled, so a stalled animation chain cannot leave it unusable.
	 */
	private static final int REENABLE_LIST_TIME = 7000;
	
	/**
	 * Panel the rocket image flies across; it is moved to the rocket button's screen position and
	 * cleared after the launch.
	 */
	protected final PrideviaPanel overlayPanel;
	protected final ExpandableListView resultsList;

	/**
	 * Shared cache from StaticTrackDataCache.get, passed to TrackListEntry.fromTrack when server
	 * tracks are converted.
	 */
	protected final StaticTrackDataCache trackDataCache;
	
	/**
	 * Created during construction, so it posts to the Looper of the constructing thread; it is
	 * used only for the re-enable fallback.
	 */
	protected final Handler handler = new Handler();
	
	/**
	 * Time in milliseconds of the last recorded expansion, or 0 when no group is tracked.
	 */
	private long lastExpandedTime;
	/**
	 * Group position of the open group, or -1 when none is open.
	 */
	private int expandedGroupPosition;

	public AbstractTrackListController(Context context, View view, PrideviaPanel panel) {
		
		super(context);
		
		// A null panel is replaced with a fresh one, so overlayPanel is never null.
		overlayPanel = (panel != null) ? panel : new PrideviaPanel(context);
		
		trackDataCache = StaticTrackDataCache.get(context);
		
		lastExpandedTime = 0;
		expandedGroupPosition = -1;
		
		// The view must hold an ExpandableListView with id android.R.id.list whose parent is a
		// ViewGroup; otherwise the cast or the addView below throws.
		resultsList = (ExpandableListView)view.findViewById(android.R.id.list);
		resultsList.setVerticalFadingEdgeEnabled(true);
        // The listener fields are declared further down, but as instance initializers they run
        // before the constructor body, so they already hold their objects here.
        resultsList.setOnGroupExpandListener(groupExpandListener);
        resultsList.setOnGroupCollapseListener(groupCollapseListener);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The full screen black layout is added beside the list, and the list shows it whenever
        // its adapter is empty.
        final View emptyView = inflater.inflate(R.layout.black_full_screen, null);
        ((ViewGroup) resultsList.getParent()).addView(emptyView);
        resultsList.setEmptyView(emptyView);

	}
	
	protected int getExpandedGroupPosition() {
		return expandedGroupPosition;
	}

	/** A rocket's or bomb's sound plays once and gives its player back when it ends. */
	private static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	
	/**
	 * Records which group is open and when; a negative group resets the time to 0, so the timeout
	 * check cannot fire.
	 */
	protected void setExpandedGroupPosition(int group) {
		expandedGroupPosition = group;
		if (group < 0) {
			lastExpandedTime = 0;
		} else {
			lastExpandedTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Collapses the open group once it has been open longer than timeout milliseconds, and returns
	 * what is still open. Example: expanded at 10000 with timeout 5000, a call at 16000 sees 6000
	 * > 5000, collapses the group and returns -1; a call at 14000 leaves it open and returns its
	 * position. An age exactly equal to the timeout does not collapse.
	 */
	protected int expandedGroupAfterTimeout(long timeout) {
	    
        if ((expandedGroupPosition >= 0) 
        	&& ((System.currentTimeMillis() - lastExpandedTime) > timeout)) {
        	// Collapsing an expanded group also triggers groupCollapseListener, which clears the
        	// position too; the reset below does not depend on that.
        	resultsList.collapseGroup(getExpandedGroupPosition());
        	setExpandedGroupPosition(-1);
        }
        
        return expandedGroupPosition;
        
	}
	
    public PrideviaPanel getOverlayPanel() {
    	
    	return overlayPanel;
    	
    }
	
	/**
	 * Convert response tracks to lightweight entry objects for presentation.
	 * @param responseTracks list of tracks to convert
	 * @return equivalent list of lightweight entry objects for presentation
	 */
	protected List<TrackListEntry> entriesFromResponseTracks(List<Track> responseTracks) {

	    // Keeps the order of responseTracks; an empty list gives an empty list, and a null list
	    // throws at size().
	    final List<TrackListEntry> entries = new ArrayList<TrackListEntry>(responseTracks.size());

	    for (final Track track : responseTracks) {
	    	entries.add(TrackListEntry.fromTrack(track, trackDataCache));
	    }
	    
	    return (entries);
	}
	
	/**
	 * Show more info for the indicated track list entry
	 * @param trackEntry the entry to show more for
	 * @param stationIdentity identity of the station in which
	 * 			the track is currently playing or queued
	 * @param index group position of the entry
	 * @param callback callback for the action (not used here)
	 */
	public void onShowMore(TrackListEntry trackEntry, String stationIdentity, int index, 
		TrackActionCallback callback) {
	    
		// If an item is expanded then collapse it 
		// before switching activities.
        if (getExpandedGroupPosition() >= 0) {
        	// Collapse before leaving, so the list does not come back with a stale open group.
        	resultsList.collapseGroup(getExpandedGroupPosition());
        	setExpandedGroupPosition(-1);
        }
		
		// The artist page is opened through a custom URI scheme with the entry's artistUrl
		// appended as is, and the extra carries the display name. stationIdentity, index and
		// callback are not used.
		final Intent intent = new Intent(Intent.ACTION_VIEW,
			Uri.parse("jelliradio://artist/" + trackEntry.staticData.artistUrl));
		intent.putExtra("artistName", trackEntry.staticData.artist);
		getContext().startActivity(intent);

	}
	
	/**
	 * Handles the bomb button click event.  Triggers the click server
	 * side and displays a feedback screen (exploding bomb!)
	 * 
	 * @param groupPosition - position of the expanded track
	 */
	public void onBombPowerup(String trackIdentity, String stationIdentity,
	    int groupPosition, final Button bombButton, final TextView bombsRemaining,
	    final ImageView animationOverlay, TrackActionCallback callback) {
		
		// The callback, when given, hears that a local change began; the matching completion
		// follows the start of the animation, not the server's answer.
		if (callback != null) {
			callback.onLocalChangeStarted();
		}
		
		// Make the server call to do the bomb click
    	final ApplyBombRequest request = new ApplyBombRequest(trackIdentity, stationIdentity);
    	// The request is fired without waiting; the animation below runs at once whatever the
    	// outcome.
    	getGameService().startRequest(request, 
    		new PrideviaTransportCallback<ApplyBombRequest, ApplyBombRequest.Response>() {
				// Only a successful response lowers the locally held bomb count by one; a failure
				// leaves it unchanged.
				@Override
				public void onTransportSuccess(ApplyBombRequest request, ApplyBombRequest.Response 
					response) {
					
					// Update singleton
					
					PrideviaUserProperties.getInstance().setCurrentNumBombs(PrideviaUserProperties
						.getInstance().getCurrentNumBombs() - 1);
					
				}
				
				@Override
				public void onTransportFailure(ApplyBombRequest request) {
				    
				}
			});
		
		// Run the celebratory animation
		
		try {
			// Any error while building the animation chain is logged and the list re-enabled,
			// since the chain may already have disabled it.
			runBombAnimation(groupPosition, bombButton, bombsRemaining, animationOverlay);
		} catch (Throwable t) {
			Log.w(TAG, "error running bomb animation", t);
			resultsList.setEnabled(true);
		}
		
		// Completion is reported synchronously, before the animations or the server request
		// finish.
		if (callback != null) {
			callback.onLocalChangeCompleted();
		}
		
	}
	
	/**
	 * Same flow as onBombPowerup, using the rocket request, the rocket count and the rocket
	 * animation.
	 */
	public void onRocketPowerup(String trackIdentity, String stationIdentity,
	    int groupPosition, final Button rocketButton, final TextView rocketsRemaining,
	    final ImageView animationOverlay, TrackActionCallback callback) {
		
		if (callback != null) {
			callback.onLocalChangeStarted();
		}
		
		// Make the server call to do the rocket click
    	final ApplyRocketRequest request = new ApplyRocketRequest(trackIdentity, stationIdentity);
    	getGameService().startRequest(request, 
    		new PrideviaTransportCallback<ApplyRocketRequest, ApplyRocketRequest.Response>() {
				// Success lowers the locally held rocket count by one; failure changes nothing.
				@Override
				public void onTransportSuccess(ApplyRocketRequest request, ApplyRocketRequest.Response 
					response) {
					
					// Update singleton
					
					PrideviaUserProperties.getInstance().setCurrentNumRockets(PrideviaUserProperties
						.getInstance().getCurrentNumRockets() - 1);
					
				}
				
				@Override
				public void onTransportFailure(ApplyRocketRequest request) {

				}
			});
		
		// Run the celebratory animation
		
		try {
			runRocketAnimation(groupPosition, rocketButton, rocketsRemaining, animationOverlay);
		} catch (Throwable t) {
			Log.w(TAG, "error running rocket animation", t);
			resultsList.setEnabled(true);
		}
		
		if (callback != null) {
			callback.onLocalChangeCompleted();
		}
		
	}
	
	/**
	 * Sends an up vote when selected is true and otherwise clears the vote; groupPosition is
	 * unused. Unlike the powerups, completion waits for the server and is reported on success and
	 * failure alike.
	 */
	public void onPlusOne(String trackIdentity, String stationIdentity,
	    boolean selected, int groupPosition, TrackActionCallback callback) {
		
		if (callback != null) {
			callback.onLocalChangeStarted();
		}
		
		final SetMyVoteRequest request = new SetMyVoteRequest(trackIdentity, (selected ? 
			VoteState.UP : VoteState.CLEAR), stationIdentity);
		getGameService().startRequest(request, new PrideviaTransportCallback<SetMyVoteRequest, 
			SetMyVoteRequest.Response>() {
			@Override
			public void onTransportSuccess(SetMyVoteRequest request, SetMyVoteRequest.Response response) {
				if (callback != null) {
					callback.onLocalChangeCompleted();
				}
			}
			
			@Override
			public void onTransportFailure(SetMyVoteRequest request) {
				if (callback != null) {
					callback.onLocalChangeCompleted();
				}
			}
		});
		
	}
	
	/**
	 * Mirror of onPlusOne: selected sends a down vote, otherwise the vote is cleared.
	 */
	public void onMinusOne(String trackIdentity, String stationIdentity,
	    boolean selected, int groupPosition, TrackActionCallback callback) {
		
		if (callback != null) {
			callback.onLocalChangeStarted();
		}
		
		final SetMyVoteRequest request = new SetMyVoteRequest(trackIdentity, (selected ? 
			VoteState.DOWN : VoteState.CLEAR), stationIdentity);
		getGameService().startRequest(request, new PrideviaTransportCallback<SetMyVoteRequest, 
			SetMyVoteRequest.Response>() {
			@Override
			public void onTransportSuccess(SetMyVoteRequest request, SetMyVoteRequest.Response response) {
				if (callback != null) {
					callback.onLocalChangeCompleted();
				}
			}
			
			@Override
			public void onTransportFailure(SetMyVoteRequest request) {
				if (callback != null) {
					callback.onLocalChangeCompleted();
				}
			}
		});
		
	}
	
	/**
	 * Adds the given track to or removes it from the user's favorites
	 */
	private void onAddRemoveAsFavorite(TrackListEntry trackEntry, String stationIdentity,
		int groupPosition, TrackActionCallback callback) {
            		
        if (callback != null) {
        	callback.onLocalChangeStarted();
        }

        // favorited is read as the state to reach: true sends an add request, false a remove
        // request. Either way completion follows the server's answer, success or failure;
        // stationIdentity and groupPosition are unused.
        if (trackEntry.favorited) {
                    
            // Send the add request
            final AddTrackFavoriteRequest request = 
                new AddTrackFavoriteRequest(trackEntry.identity);
            getGameService().startRequest(request, 
            	new PrideviaTransportCallback<AddTrackFavoriteRequest, 
            		AddTrackFavoriteRequest.Response>() {
                	public void onTransportSuccess(AddTrackFavoriteRequest request, 
                		AddTrackFavoriteRequest.Response response) {
    					if (callback != null) {
    						callback.onLocalChangeCompleted();
    					}    	                		                
                	}
                	public void onTransportFailure(AddTrackFavoriteRequest request) {
    					if (callback != null) {
    						callback.onLocalChangeCompleted();
    					}    	                		
	                }	                
            });
        	
        } else {    
                    
            // Send the remove request
            final RemoveTrackFavoriteRequest request = 
                new RemoveTrackFavoriteRequest(trackEntry.identity);
            getGameService().startRequest(request, 
            	new PrideviaTransportCallback<RemoveTrackFavoriteRequest, 
            		RemoveTrackFavoriteRequest.Response>() {
    	            @Override
                	public void onTransportSuccess(RemoveTrackFavoriteRequest request, 
	                    RemoveTrackFavoriteRequest.Response response) {
    					if (callback != null) {
    						callback.onLocalChangeCompleted();
    					}    	                		                
                	}                
            	@Override
            	public void onTransportFailure(RemoveTrackFavoriteRequest request) {
					if (callback != null) {
						callback.onLocalChangeCompleted();
					}    	                
                }	                
            });
        	
        }
            		
	}
	
	/**
	 * Handed to subclasses: it takes whole entries, passes the entry's static identity to the
	 * powerup and vote methods, and passes the whole entry to the show more and favorite methods.
	 */
	protected TrackActionListener trackActionListener = new TrackActionListener() {

		@Override
		public void onShowMore(TrackListEntry entry, String stationIdentity, 
			int index, TrackActionCallback callback) {
			
			AbstractTrackListController.this.onShowMore(entry, stationIdentity, index, callback);
			
		}

		@Override
		public void onRocketPowerup(TrackListEntry entry, String stationIdentity, 
			int index, Button rocketButton, TextView rocketsRemaining, 
			ImageView rocketOverlay, TrackActionCallback callback) {

			AbstractTrackListController.this.onRocketPowerup(entry.staticData.identity,
				stationIdentity, index, rocketButton, rocketsRemaining, rocketOverlay, 
					callback);

		}
		
		@Override
		public void onBombPowerup(TrackListEntry entry, String stationIdentity, 
			int index, Button bombButton, TextView bombsRemaining, 
			ImageView animationOverlay, TrackActionCallback callback) {
			
			AbstractTrackListController.this.onBombPowerup(entry.staticData.identity, 
				stationIdentity, index, bombButton, bombsRemaining, animationOverlay, 
				callback);

		}
		
		@Override
		public void onPlusOne(TrackListEntry entry, String stationIdentity, 
			boolean selected, int index, TrackActionCallback callback) {
			
			AbstractTrackListController.this.onPlusOne(entry.staticData.identity,
				stationIdentity, selected, index, callback);

		}

		@Override
		public void onMinusOne(TrackListEntry entry, String stationIdentity, 
			boolean selected, int index, TrackActionCallback callback) {
			
			AbstractTrackListController.this.onMinusOne(entry.staticData.identity,
				stationIdentity, selected, index, callback);

		}

		@Override
		public void onAddRemoveAsFavorite(TrackListEntry entry, String stationIdentity, 
			int index, TrackActionCallback callback) {
			
			// The favorite path reads entry.identity and entry.favorited rather than
			// staticData.identity.
			AbstractTrackListController.this.onAddRemoveAsFavorite(entry, stationIdentity, 
				index, callback);

		}
		
	};
	
    protected ExpandableListView.OnGroupExpandListener groupExpandListener =
        new ExpandableListView.OnGroupExpandListener() {
        
    	@Override
        public void onGroupExpand(int groupPosition) {
        	
        	// Expanding the tracked group again just refreshes its time; expanding another group
        	// first collapses the open one.
        	if (getExpandedGroupPosition() == groupPosition) {
        		setExpandedGroupPosition(-1);
        	} else {
            	if (getExpandedGroupPosition() >= 0) {
                    // This collapse triggers groupCollapseListener while the old position is still
                    // tracked, resetting it to -1 before the new group is recorded below.
                    resultsList.collapseGroup(getExpandedGroupPosition());
                }                  
        	}
                    
        	setExpandedGroupPosition(groupPosition);
        	
        }

    };
    
    protected ExpandableListView.OnGroupCollapseListener groupCollapseListener =
        new ExpandableListView.OnGroupCollapseListener() {
        	
	    @Override
	    public void onGroupCollapse(int groupPosition) {
	    	
	    	// A collapse of any group other than the tracked one leaves the tracked state alone.
	    	if (getExpandedGroupPosition() == groupPosition) {
	    		setExpandedGroupPosition(-1);
	    	}
	    	
	    }

    };
    
	/**
	 * Runs the bomb feedback in stages. First the powerup frame animation plays on the button,
	 * disabling the list and starting the sound. Then the explosion plays on the overlay with a
	 * 300 ms vibration. Finally the button and count are restored and, 300 ms later, the group
	 * collapses and the list is re-enabled.
	 */
	private void runBombAnimation(final int groupPosition, final Button bombButton,
		final TextView bombsRemaining, final ImageView animationOverlay) {
		
		// The sound is prepared now but started only when the button animation starts;
		// RELEASE_ON_COMPLETION frees it after one play.
		final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.bomb);
	
		PrideviaAnimations.pulse();
		// The explosion is built first so that the button animation's end listener can start it.
		final PrideviaAnimationDrawable bombExplosion = new PrideviaAnimationDrawable(
			(AnimationDrawable)getContext().getResources()
				.getDrawable(R.anim.bomb_explosion));
		bombExplosion.setAnimationListener(new PrideviaAnimationDrawable.PrideviaAnimationDrawableListener() {

	    	@Override
			public void onAnimationStart(PrideviaAnimationDrawable animation) {
				
			}

			@Override
			public void onAnimationEnd(PrideviaAnimationDrawable animation) {
				
				// Replaces the finished frame animation with the button's normal background and
				// shows the hidden count again.
				bombButton.setVisibility(View.VISIBLE);
				bombButton.setBackgroundResource(R.drawable.bomb_button);
				bombsRemaining.setVisibility(View.VISIBLE);
				
	            // Allow the animation to finish before collapsing the view.
	            resultsList.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	// Collapse the view group
	                    resultsList.collapseGroup(groupPosition);
	                    resultsList.setEnabled(true);
	                }
	                }, 300);
	            
			}	    	
	    });
		
		// The remaining-bomb count stays hidden while the animation runs.
		bombsRemaining.setVisibility(View.INVISIBLE);
		
		final PrideviaAnimationDrawable frameAnimation = new PrideviaAnimationDrawable(
			(AnimationDrawable)getContext().getResources()
				.getDrawable(R.anim.bomb_powerup_animation));
	    frameAnimation.setAnimationListener(new PrideviaAnimationDrawable.PrideviaAnimationDrawableListener() {
	        // Yield the list while the buttons animate
	    	@Override
	    	public void onAnimationStart(PrideviaAnimationDrawable animation) {
	    		// Disabling the list blocks taps on other rows until the chain ends; the delayed
	    		// check below is a backstop in case the end listener never runs.
	    		resultsList.setEnabled(false);
	    		// reenable the list after a fixed delay in case it
	    		// is still disabled by then
	    		handler.postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    				// Acts only if nothing else re-enabled the list first, so the warning
	    				// marks a chain that did not finish within the fallback time.
	    				if (!resultsList.isEnabled()) {
	    					resultsList.setEnabled(true);
	    					Log.w(TAG, "reenabling results list");
	    				}
	    			}
	    		}, REENABLE_LIST_TIME);
	    		mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
	    		mp.start();
	    	}
	    	@Override
	    	public void onAnimationEnd(PrideviaAnimationDrawable animation) {
			   	animationOverlay.setBackgroundDrawable(bombExplosion);
			   	bombExplosion.start();
			   	// vibrate(300) vibrates for 300 ms as the explosion begins.
			   	final Vibrator vibeClient = (Vibrator) AbstractTrackListController.this
			   		.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			   	vibeClient.vibrate(300);
			}
	    });
	    bombButton.setBackgroundDrawable(frameAnimation);
	    frameAnimation.start();
		
	}
	
	/**
	 * Runs the rocket feedback in stages. First the launch frame animation plays on the hidden
	 * button. Then the overlay panel moves to the button's screen position and flies up and right
	 * while the overlay pulses. When the pulse ends, the button and count return and, 300 ms
	 * later, the group collapses and the list is re-enabled.
	 */
	private void runRocketAnimation(final int groupPosition, final Button rocketButton,
		final TextView rocketsRemaining, final ImageView animationOverlay) {
		
		final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.rocket);
		
	    // The screen position is read before any view is hidden or moved; coordinates[0] is x and
	    // coordinates[1] is y.
	    final int[] coordinates = new int[2];
	    rocketButton.getLocationOnScreen(coordinates);
	    final int x = coordinates[0];
	    final int y = coordinates[1];
	
	    // Pulses about the overlay's center between full and 80% size, 400 ms per run. A repeat
	    // count of 3 in REVERSE mode gives four runs, 1600 ms in all, ending back at full size.
	    final Animation blastoff = new ScaleAnimation(1, 0.8f, 1, 0.8f,
	    	Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    blastoff.setDuration(400);
	    blastoff.setRepeatCount(3);
	    blastoff.setRepeatMode(Animation.REVERSE);
	    blastoff.setInterpolator(new LinearInterpolator());
	    blastoff.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				rocketButton.setVisibility(View.VISIBLE);
				rocketButton.setBackgroundResource(R.drawable.rocket_button);
				rocketsRemaining.setVisibility(View.VISIBLE);
                // The overlay's rocket image and background are cleared so that the overlay is
                // empty again.
                animationOverlay.setImageDrawable(null);
                animationOverlay.setBackgroundDrawable(null);
                // Allow the animation to finish before collapsing the view.
                resultsList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	// Collapse the view group
                        resultsList.collapseGroup(groupPosition);
                        resultsList.setEnabled(true);
                    }
                }, 300);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
	    });

	    // Moves the panel right by one of its own widths and up by one of its own heights over 300
	    // ms.
	    final Animation rocketLaunch = new TranslateAnimation(
	    	Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
	    	Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
	    rocketLaunch.setDuration(300);
	    rocketLaunch.setInterpolator(new LinearInterpolator());
	    rocketLaunch.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				final Vibrator vibeClient = (Vibrator) AbstractTrackListController.this
					.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibeClient.vibrate(300);
				// The panel is cleared when the flight ends; the overlay pulse continues
				// separately and does its own cleanup.
				overlayPanel.clear();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationStart(Animation animation) {
				// The rocket image is set and the pulse begun at launch start, so the flight and
				// the pulse run together.
				animationOverlay.setImageResource(R.drawable.rocket_blastoff);
				animationOverlay.setBackgroundResource(R.drawable.rocket_blastoff_background);
				animationOverlay.startAnimation(blastoff);
			}
	    });
	    
	    // The launch frame animation drives the rest of the chain: its start disables the list and
	    // plays the sound, and its end starts the panel flight.
	    final PrideviaAnimationDrawable animation = new PrideviaAnimationDrawable(
	    	(AnimationDrawable)getContext().getResources()
	    		.getDrawable(R.anim.rocket_launch_animation));
	    animation.setAnimationListener(new PrideviaAnimationDrawable.PrideviaAnimationDrawableListener() {
			
	        // Yield the list while the buttons animate
	    	@Override
	    	public void onAnimationStart(PrideviaAnimationDrawable animation) {
	    		resultsList.setEnabled(false);
	    		// reenable the list after a fixed delay in case it
	    		// is still disabled by then
	    		handler.postDelayed(new Runnable() {
	    			@Override
					public void run() {
	    				if (!resultsList.isEnabled()) {
	    					resultsList.setEnabled(true);
	    					Log.w(TAG, "reenabling results list");
	    				}
	    			}
	    		}, REENABLE_LIST_TIME);
	    		mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
	    		mp.start();
			}
			
	    	@Override
			public void onAnimationEnd(PrideviaAnimationDrawable animation) {
			   	// Places the panel at the button's screen position, raised by half the button's
			   	// height. Example: y 500 and a button height of 80 put the panel at y 460.
			   	overlayPanel.setX(x);
			   	overlayPanel.setY((y - rocketButton.getHeight() / 2));
			   	overlayPanel.startAnimation(rocketLaunch);
			}
	    });
	    
	    rocketButton.setBackgroundDrawable(animation);
	    // The button and count stay hidden while the launch plays; the pulse's end listener shows
	    // them again.
	    rocketButton.setVisibility(View.INVISIBLE);
	    rocketsRemaining.setVisibility(View.INVISIBLE);
	    animation.start();
	    
	}
	
}
