/*
 * Runs a bound Android service that plays one radio stream at a time, through a MediaPlayer when
 * Engine.init() fails or otherwise through a SimplePrideviaPlayer, and passes each playback event
 * to a set of AudioPlaybackServiceListener objects, one of which logs tracking events. A station
 * request goes from playStationStream to the game service, and its reply is posted to the handler,
 * which calls playStream. playStream records the url and station with setAssociatedStreamUrl, then
 * runs playbackPrologueTasks (wifi lock, foreground notification) and startStreamInternal. Stop,
 * error, completion and phone calls go through stopStreamInternal and playbackEpilogueTasks, which
 * release the lock and leave the foreground. While the separate signature player is playing,
 * playStream, stop and playUri do nothing.
 */
package com.pridevia.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.pridevia.android.core.Tracking;
import com.pridevia.android.core.Tracking.Event;
import com.pridevia.android.core.Tracking.Parameter;
import com.pridevia.android.core.api.GetStationStreamUrlRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.audio.Engine;
import com.pridevia.audio.PrideviaUserSignaturePlayer;
import com.pridevia.audio.ListenEventTask;
import com.pridevia.audio.SimplePrideviaPlayer;
import com.pridevia.audio.SimplePrideviaPlayer.PlayerState;
import com.pridevia.imageloader.ImageLoader;
import com.pridevia.imageloader.ImageLoader.BindResult;
import com.pridevia.radio.R;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AudioPlaybackService extends Service {

	/**
	 * onBind returns an instance of this binder, so clients in the same process call getService
	 * and then use the service's public methods directly.
	 */
	public final class LocalBinder extends Binder {

        public AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }

	}

	/**
	 * mute and unmute call onBegin and then onEnd. For a MediaPlayer this happens at once, around
	 * setVolume. For a SimplePrideviaPlayer it happens whenever that player calls back.
	 */
	public static interface MuteListener {

		void onBegin();

		void onEnd();

	}

	/**
	 * One instance is registered on every SimplePrideviaPlayer the service creates. Each callback
	 * acts only when the calling player is the current one or when no current player exists, so
	 * callbacks from a player that has already been replaced are dropped.
	 */
	private class SimplePrideviaPlayerListener implements SimplePrideviaPlayer.OnPreparingListener, SimplePrideviaPlayer.OnPreparedListener, SimplePrideviaPlayer.OnErrorListener, SimplePrideviaPlayer.OnCompletionListener, SimplePrideviaPlayer.OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(SimplePrideviaPlayer player, int percent) {
			// Buffering is reported while the current player is not yet PLAYING, or always when
			// the field is null.
			if ((simplePrideviaPlayer == null) || (((player == simplePrideviaPlayer)) && (player.getState() != PlayerState.PLAYING))) {
				Log.i(TAG, "received on buffering update callback " + percent + "%");
				// The set is read into a local first because onDestroy sets the listeners field to
				// null. Once that happens this loop, like every other dispatch loop here, becomes
				// a no-op.
				HashSet<AudioPlaybackServiceListener> l = listeners;
				if (l != null) {
					for (AudioPlaybackServiceListener listener:l) {			    	
						listener.onStreamBuffer(getAssociatedStreamUrl(null), percent, player.getState() == PlayerState.PLAYING);
					}	    				    	    	
				}
			}
		}

		@Override
		public void onCompletion(SimplePrideviaPlayer player) {
			if ((simplePrideviaPlayer == null) || (((player == simplePrideviaPlayer)))) {
				Log.i(TAG, "received on buffering update callback");
				HashSet<AudioPlaybackServiceListener> l = listeners;
				if (l != null) {
					for (AudioPlaybackServiceListener listener:l) {			    	
						listener.onStreamStop(getAssociatedStreamUrl(null));
					}	    				    	    	
				}
				postListenEvent();
			}

		}

		@Override
		public void onError(SimplePrideviaPlayer player) {
			if ((simplePrideviaPlayer == null) || (((player == simplePrideviaPlayer)))) {
				Log.e(TAG, "simple player error ");
				HashSet<AudioPlaybackServiceListener> l = listeners;
				if (l != null) {
					for (AudioPlaybackServiceListener listener:l) {			    	
						listener.onStreamError(getAssociatedStreamUrl(null));
					}	    				    	    	
				}
				// stop() is the full teardown: it runs the epilogue, stops the player and clears
				// the station. It does nothing while the signature player is playing.
				stop();
				postListenEvent();
			}

		}

		@Override
		public void onPrepared(SimplePrideviaPlayer player) {
			if ((simplePrideviaPlayer == null) || (((player == simplePrideviaPlayer)))) {
				Log.i(TAG, "received on preparing callback");
				HashSet<AudioPlaybackServiceListener> l = listeners;
				if (l != null) {
					for (AudioPlaybackServiceListener listener:l) {			    	
						listener.onStreamStart(getAssociatedStreamUrl(null));
					}	    				    	    	
				}
				postListenEvent();
			}
		}

		@Override
		public void onPreparing(SimplePrideviaPlayer player) {
			if ((simplePrideviaPlayer == null) || (((player == simplePrideviaPlayer)))) {
				Log.i(TAG, "received on preparing callback");	    			    			
				// The buffering listener is attached here, at preparing, and not in
				// initSimplePrideviaPlayer with the other four listeners.
				player.setOnBufferingUpdateListener(this);
				HashSet<AudioPlaybackServiceListener> l = listeners;
				if (l != null) {
					for (AudioPlaybackServiceListener listener:l) {			    	
						listener.onStreamBuffer(getAssociatedStreamUrl(null), player.getCurrentBufferFillPercent(), player.getState() == PlayerState.PLAYING);
					}	    				    	    	    		
				}
			}
		}

	}

	/**
	 * Tracking of stream events
	 *
	 */
	private class StreamListenerFortracking implements AudioPlaybackServiceListener {

		public static final String PARAMETER_VALUE_PLAYER_TYPE_PRIDEVIA = "pridevia";
		public static final String PARAMETER_VALUE_PLAYER_TYPE_MP = "mp";
		private boolean hasTrackingSessionStarted = false;

		private AudioManager audioManager;
		private Tracking tracking;
		/**
		 * One map is reused for every event. Each event overwrites the url and audio-out entries,
		 * while the player type is set only once, in the constructor.
		 */
		private Map<Tracking.Parameter, String> streamEventParams;

		public StreamListenerFortracking() {
			super();
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			tracking = Tracking.get(AudioPlaybackService.this);
			streamEventParams = new HashMap<Parameter, String>();
			// The constructor runs in onCreate after the player has been chosen, so a null
			// streamPlayer means Engine initialised and the "pridevia" type applies.
			streamEventParams.put(Tracking.Parameter.PLAYER_TYPE, streamPlayer == null ? PARAMETER_VALUE_PLAYER_TYPE_PRIDEVIA : PARAMETER_VALUE_PLAYER_TYPE_MP);
		}

		public void close() {
		}

		/**
		 * startStreamInternal calls this before either player starts. The timed buffer event it
		 * opens is ended by onStreamStart, onStreamStop or onStreamError.
		 */
		public void onAttemptToStartStream(String url) {
			streamEventParams.put(Tracking.Parameter.PLAYER_URL, url);
			streamEventParams.put(Tracking.Parameter.AUDIO_OUT, getAudioOut());
			tracking.logEvent(Event.STREAM_BUFFER_STARTED, streamEventParams, true);		
		}

		@Override
		public void onStreamBuffer(String url, int percent, boolean isPlaying) {		
		}

		@Override
		public void onStreamStart(String url) {
			streamEventParams.put(Tracking.Parameter.PLAYER_URL, url);
			streamEventParams.put(Tracking.Parameter.AUDIO_OUT, getAudioOut());
			// Ending STREAM_STOPPED here closes the timed event opened in onServiceConnected or by
			// the last onStreamStop.
			tracking.endTimedEvent(Event.STREAM_BUFFER_STARTED);				
			tracking.endTimedEvent(Event.STREAM_STOPPED);			
			tracking.logEvent(Event.STREAM_STARTED, streamEventParams, true);		
		}

		@Override
		public void onStreamStop(String url) {
			streamEventParams.put(Tracking.Parameter.PLAYER_URL, url);
			streamEventParams.put(Tracking.Parameter.AUDIO_OUT, getAudioOut());
			tracking.endTimedEvent(Event.STREAM_BUFFER_STARTED);				
			tracking.endTimedEvent(Event.STREAM_STARTED);
			tracking.logEvent(Event.STREAM_STOPPED, streamEventParams, true);					
		}

		@Override
		public void onStreamMute(String url) {
		}

		@Override
		public void onStreamUnmute(String url) {
		}

		@Override
		public void onStreamError(String url) {		
			streamEventParams.put(Tracking.Parameter.PLAYER_URL, url);
			streamEventParams.put(Tracking.Parameter.AUDIO_OUT, getAudioOut());
			tracking.endTimedEvent(Event.STREAM_BUFFER_STARTED);				
			tracking.endTimedEvent(Event.STREAM_STARTED);
			tracking.endTimedEvent(Event.STREAM_STOPPED);			
			tracking.logEvent(Event.STREAM_ERROR, streamEventParams, true);
		}

		/**
		 * Builds a space-separated list of the active outputs in a fixed order: speaker, btsco,
		 * bta2p, headset. For example, speakerphone and a wired headset both on give "speaker
		 * headset", and nothing on gives "normal".
		 */
		private String getAudioOut() {
			StringBuffer s = new StringBuffer();
			if (audioManager.isSpeakerphoneOn()) {
				if (s.length() != 0) {
					s.append(" ");
				}
				s.append("speaker");
			}
			if (audioManager.isBluetoothScoOn()) {
				if (s.length() != 0) {
					s.append(" ");
				}
				s.append("btsco");
			}
			if (audioManager.isBluetoothA2dpOn()) {
				if (s.length() != 0) {
					s.append(" ");
				}
				s.append("bta2p");
			}
			if (audioManager.isWiredHeadsetOn()) {
				if (s.length() != 0) {
					s.append(" ");
				}
				s.append("headset");
			}
			if (s.length() == 0) {
				s.append("normal");	
			}
			return s.toString();		
		}

	}

	protected static final String TAG = AudioPlaybackService.class.getSimpleName();	
	
    private static final String PLAYBACK_SERVICE_LOCK_TAG = "PrideviaAudioPlayback";    
    /**
     * The intent's action is the GameService class name, and it is limited to the package that
     * holds the R class.
     */
    private static final Intent GAME_SERVICE_INTENT = new Intent(GameService.class.getName()).setPackage(R.class.getPackage().getName());
    
	/**
	 * Non-null only when Engine.init() failed. startStreamInternal creates a SimplePrideviaPlayer
	 * only when this is null, so one service never uses both kinds of player.
	 */
	private MediaPlayer streamPlayer;
	private SimplePrideviaPlayer simplePrideviaPlayer;
	private PlayerState currentMediaPlayerState;
	private PrideviaUserSignaturePlayer sigPlayer;
	private Object sigPlayerMutex = new Object();
			
	private ListenEventTask listenEventTask;
	/**
	 * A set, so a listener added twice is still called once per event.
	 */
	private HashSet<AudioPlaybackServiceListener> listeners;
    private WifiLock wifiLock;
    private StreamListenerFortracking streamListenerForFlurry;
    /**
     * Written only inside the synchronized setAssociatedStreamUrl. The field is volatile so that
     * readers outside the lock see the latest value.
     */
    private volatile String currentStreamUrl = null;
    /**
     * Non-null while a playback session is active. It is the key compared in
     * setAssociatedStreamUrl, and it is also used in the deep link and the image url.
     */
    volatile String currentStationIdentity = null;
    volatile String currentStationName = null;

    
    // Handler used to post callbacks onto the service's thread.
    Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
	@Override
	public void onCreate() {	
		super.onCreate();
        WifiManager wm = ((WifiManager)getSystemService(Context.WIFI_SERVICE));
		// A full wifi lock, taken in the prologue and dropped in the epilogue and in onDestroy.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, PLAYBACK_SERVICE_LOCK_TAG);
		listeners = new HashSet<AudioPlaybackServiceListener>();	
		handler = new Handler();
		// Null means getState asks the SimplePrideviaPlayer instead. initStreamPlayer sets IDLE when
		// MediaPlayer is used.
		currentMediaPlayerState = null;	
		shouldRestartAtPhoneIdle = false;
		// The bind is made on the application context. gameService is set only later, in
		// onServiceConnected, so it is still null when onCreate returns.
		getApplicationContext().bindService(GAME_SERVICE_INTENT, gameServiceConnection, Context.BIND_AUTO_CREATE);
	    sigPlayer = new PrideviaUserSignaturePlayer(AudioPlaybackService.this);          
        // When the engine initialises, streamPlayer stays null and every playback path uses
        // SimplePrideviaPlayer instead.
        if (!Engine.init()) {
        	initStreamPlayer();
        }
        // Created after the player has been chosen, so that its player-type parameter is right. It
        // is also added as an ordinary listener, so it gets every dispatched event.
        streamListenerForFlurry = new StreamListenerFortracking();
        addListener(streamListenerForFlurry);
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
	        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
	}


	/**
	 * The isHeld check makes repeated calls harmless. Synchronizing on the lock keeps one
	 * check-then-acquire from interleaving with a release.
	 */
	void acquireWifiLock() {
        if (wifiLock != null) {
	        synchronized (wifiLock) {
	        	if (!wifiLock.isHeld()) {
	        		wifiLock.acquire();
	        	}
	        }
        }
	}
	
	void releaseWifiLock() {
        if (wifiLock != null) {
	        synchronized (wifiLock) {
	        	if (wifiLock.isHeld()) {
	        		wifiLock.release();
	        	}	        	
	        }
        }
	}
	
	/**
	 * The finally block closes and clears the tracking listener even if releasing the player or
	 * the signature player throws. super.onDestroy runs after it.
	 */
	@Override
	public void onDestroy() {
		try {
			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	        if (mgr != null) {
		        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	        }
			releaseStreamPlayer();
			releaseWifiLock();
			wifiLock = null;
			listeners = null;
			if (sigPlayer != null) {
				sigPlayer.close();
				sigPlayer = null;
			}
		} finally {
			streamListenerForFlurry.close();
			streamListenerForFlurry = null;
		}		
		super.onDestroy();
	}
	
	/**
	 * A MediaPlayer is released for good and cannot be reused. A SimplePrideviaPlayer is only
	 * stopped. Either way the state becomes END.
	 */
	private void releaseStreamPlayer() {
		if (streamPlayer != null) {
			streamPlayer.release();
			streamPlayer = null;
		} else if (simplePrideviaPlayer != null){
			simplePrideviaPlayer.stop();
			simplePrideviaPlayer = null;
		}
		currentMediaPlayerState = PlayerState.END;			
	}
	
	/**
	 * Called once, from onCreate. The listeners are attached here, and every later stream reuses
	 * this one instance through reset() in startStreamInternal. The partial wake lock keeps the
	 * CPU running while audio plays.
	 */
	private void initStreamPlayer() {
		currentMediaPlayerState = PlayerState.IDLE;
		streamPlayer = new MediaPlayer(); // initialize it here     
		streamPlayer.setLooping(false);
		streamPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);		    
					
		
		streamPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.i(TAG, "RECEIVED INFO " + what + " extra " + extra);
				return false;
			}
			        		
		});

        streamPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
    			Log.i(TAG, "received on prepared callback, MediaPlayer.isPlaying(): " + mp.isPlaying());
    			// The state becomes PLAYING only when prepareAsync finishes. Until then
    			// isPlaying() stays false, so a stream that is still buffering is not counted as
    			// playing.
    			currentMediaPlayerState = PlayerState.PLAYING;
    			mp.start();
    			HashSet<AudioPlaybackServiceListener> l = listeners;
    			if (l != null) {
    				for (AudioPlaybackServiceListener listener:l) {			    	
    					listener.onStreamStart(getAssociatedStreamUrl(mp));
    				}	    				    	    	
    			}
    			postListenEvent();
			}
        });

        streamPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "media player error " + what + " extra " + extra);
				currentMediaPlayerState = PlayerState.ERROR;
    			HashSet<AudioPlaybackServiceListener> l = listeners;
    			if (l != null) {
    				for (AudioPlaybackServiceListener listener:l) {			    	
    					listener.onStreamError(getAssociatedStreamUrl(mp));
    				}	    				    	    	
    			}
    			stop();
    			postListenEvent();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener for it.
				return true;
			}
        });		

        streamPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
    			Log.i(TAG, "received on buffering update callback " + percent + "%");
    			HashSet<AudioPlaybackServiceListener> l = listeners;
    			if (l != null) {
    				for (AudioPlaybackServiceListener listener:l) {			    	
    					listener.onStreamBuffer(getAssociatedStreamUrl(mp), percent, mp.isPlaying());
    				}	    				    	    	
    			}
				
			}
        });		
                
        streamPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i(TAG, "received on completion callback, MediaPlayer.isPlaying(): " + mp.isPlaying());
				// Completion ends the stream on its own, with no stop() call. This handler
				// therefore does the listener, tracking and cleanup work itself.
				currentMediaPlayerState = PlayerState.END;
    			HashSet<AudioPlaybackServiceListener> l = listeners;
    			if (l != null) {
    				for (AudioPlaybackServiceListener listener:l) {			    	
    					listener.onStreamStop(getAssociatedStreamUrl(mp));
    				}	    				    	    	
    			}
    			postListenEvent();
    			// The stream has ended: the lock and the notification go, and the station may be
    			// asked for again.
    			playbackEpilogueTasks();
    			setAssociatedStreamUrl(mp, null, null, null);
			}      	
        });	
	}
	
	/**
	 * The url is parsed with java.net.URI, so a malformed url throws URISyntaxException, which
	 * playStream catches.
	 */
	private void initSimplePrideviaPlayer(String sUrl) throws URISyntaxException {
		Log.v(TAG, "initSimplePrideviaPlayer " + sUrl);
		simplePrideviaPlayer = SimplePrideviaPlayer.getPlayerForURI(new URI(sUrl), handler, gameService);
		simplePrideviaPlayer.setOnPreparingListener(simplePrideviaPlayerListener);
		simplePrideviaPlayer.setOnPreparedListener(simplePrideviaPlayerListener);
		simplePrideviaPlayer.setOnErrorListener(simplePrideviaPlayerListener);
		simplePrideviaPlayer.setOnCompletionListener(simplePrideviaPlayerListener);
	}
	
	/**
	 * Requires setAssociatedStreamUrl to have run first, because the deep link, the station name
	 * and the image url all read the current station fields. The restart flag is cleared so that a
	 * phone call that was already pending cannot restart this new stream.
	 */
	void playbackPrologueTasks(String url) {				
		acquireWifiLock();
		shouldRestartAtPhoneIdle = false;
		
		Uri pushUri = Uri.parse("jelliradio://station/" + currentStationIdentity);
		Intent showPrideviaIntent = new Intent(Intent.ACTION_VIEW, pushUri);
		
		showPrideviaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		showPrideviaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
		    showPrideviaIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
						
		final Notification notification = new Notification();
		notification.icon = R.drawable.icon;				
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(getApplicationContext(), "Pridevia Player", "playing stream " + url, pi);
		
		
		// The custom RemoteViews replace the layout set by setLatestEventInfo, so the notification
		// shows the station name instead of the url text.
		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.play_notification_layout);		
		contentView.setTextViewText(R.id.stationName, currentStationName);
		notification.contentView = contentView;
		startForeground(1, notification);
		
		
		String headerImageUrl = gameService.getStationImageRemoteUrl(currentStationIdentity, "station-info.png");
		ImageView notPrideviaIconImageView = new ImageView(this);
		ImageLoader loader = ImageLoader.get(this);
		ImageLoader.Callback imageLoaderCallback = new ImageLoader.Callback() {
			
			@Override
			public void onImageLoaded(ImageView view, String url) {
				Bitmap b = getBitmap(view);
				if (b != null) {
					contentView.setImageViewBitmap(R.id.notPrideviaIcon, b);
				}				
				// Posts the same notification id 1 again so the foreground notification shows the
				// changed RemoteViews. The error path re-posts it unchanged. Neither does once the
				// playback has stopped, which clears the station.
				if (currentStationIdentity != null) {
					startForeground(1, notification);
				}
			}
			
			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
				if (currentStationIdentity != null) {
					startForeground(1, notification);
				}
			}
		};
		// When bind returns OK, the view is read at once and the notification is posted again
		// right away. For any other result, only the callback updates it.
		ImageLoader.BindResult bindResult = loader.bind(notPrideviaIconImageView, headerImageUrl, imageLoaderCallback);
		if (bindResult == BindResult.OK) {
			Bitmap b = getBitmap(notPrideviaIconImageView);
			if (b != null) {
				contentView.setImageViewBitmap(R.id.notPrideviaIcon, b);
			}
			startForeground(1, notification);
		}
	}
	
	/**
	 * Returns null unless the drawable is a BitmapDrawable, in which case the notification icon is
	 * left unchanged.
	 */
	Bitmap getBitmap(ImageView v) {
		Bitmap b = null;
		Drawable d = v.getDrawable();
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable)d;
			b = bd.getBitmap();
		}
		return b;
	}
	
	/**
	 * stopForeground(true) also removes the notification. Clearing the restart flag stops a later
	 * idle call state from restarting a stream that was stopped on purpose.
	 */
	void playbackEpilogueTasks() {
		
		 releaseWifiLock();
		 shouldRestartAtPhoneIdle = false;
		 stopForeground(true);
		 
	}
	 
	/**
	 * The player argument is ignored. Both kinds of player report the one shared url.
	 */
	private String getAssociatedStreamUrl(MediaPlayer player) {
		return currentStreamUrl;
	}		
	
	public String getCurrentStationIdentity() {
		return currentStationIdentity;
	}
	
	public String getCurrentStreamUrl() {
		return currentStreamUrl;
	}
	
	/**
	 * Overwrites the fields and returns true when stationIdentity is null (which clears them) or
	 * differs from the current one. For example, with "a" current, a call for "a" returns false
	 * and changes nothing, a call for "b" returns true, and a call with null clears everything and
	 * returns true.
	 */
	private synchronized boolean setAssociatedStreamUrl(MediaPlayer player, String url, String stationIdentity, String stationName) {
		boolean rv = false;
		if ((stationIdentity == null) || !stationIdentity.equals(currentStationIdentity)) {
			currentStreamUrl = url;
			currentStationIdentity = stationIdentity;
			currentStationName = stationName;
			rv = true;
		}
		return rv;
	}
	
	/**
	 * Created lazily on the first playStream and kept for the life of the service. Until then
	 * postListenEvent does nothing.
	 */
	private void initializeListenEventTask() {
		if (listenEventTask == null) {							
			listenEventTask = new ListenEventTask(gameService, this, handler);			
		}		
	}

	private void postListenEvent() {
		if (listenEventTask != null) {					
			listenEventTask.postNow();
		}
	}
    
	/**
	 * Returns true only when a new station's stream was started. While the signature player is
	 * playing it returns false at once. The listen event is posted before the switch, so it
	 * reports the state of the stream that is about to be replaced.
	 */
	public final boolean playStream(String url, String stationIdentity, String stationName) {
		boolean rv = false;
		if (!sigPlayer.isPlaying()) {
			initializeListenEventTask();
			postListenEvent();			
			Log.v(TAG, "playStream url: " + url);
			try {
				// A false result (same station, playing or still buffering) leaves that stream as it
				// is. The caught exceptions fall through to the epilogue below, which also clears the
				// station so that it may be asked for again.
				if (setAssociatedStreamUrl(streamPlayer, url, stationIdentity, stationName)) {
					playbackPrologueTasks(currentStreamUrl);
					startStreamInternal();
					rv = true;
				}
				// The return sits inside the try, so the cleanup after the catch blocks runs only
				// when an exception was thrown.
				return rv;
	        } catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			setAssociatedStreamUrl(streamPlayer, null, null, null);
			playbackEpilogueTasks();
		}
		return rv;
	}
	
	/**
	 * For MediaPlayer, reset() returns the reused instance to idle from whatever state it is in,
	 * and prepareAsync leads on to onPrepared, which starts playback. Otherwise the old
	 * SimplePrideviaPlayer is stopped and dropped, and a fresh one is built for each start.
	 */
	protected void startStreamInternal() throws IOException, URISyntaxException {
		streamListenerForFlurry.onAttemptToStartStream(currentStreamUrl);
		if (streamPlayer != null) {
			streamPlayer.reset();
			streamPlayer.setDataSource(currentStreamUrl);
			streamPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			streamPlayer.prepareAsync();										
		} else {
			if (simplePrideviaPlayer != null) {
				simplePrideviaPlayer.stop(true);
				simplePrideviaPlayer = null;
			}
			// The restart after a phone call relies on currentStreamUrl still being set. With a
			// null url nothing plays.
			if (currentStreamUrl != null) {
				initSimplePrideviaPlayer(currentStreamUrl);
				simplePrideviaPlayer.play();										
			}
		}				
	}

	protected void stopStreamInternal() {
		if (streamPlayer != null) {
			// stop() runs only while audio is playing; reset() always, so a stream still preparing
			// is cancelled too. The state becomes END and listeners are told either way.
			if (streamPlayer.isPlaying()) {
				streamPlayer.stop();				
			}
			streamPlayer.reset();
			Log.i(TAG, "MediaPlayer.stop() called");
			currentMediaPlayerState = PlayerState.END;
			HashSet<AudioPlaybackServiceListener> l = listeners;
			if (l != null) {
				for (AudioPlaybackServiceListener listener:l) {			    	
					listener.onStreamStop(getAssociatedStreamUrl(streamPlayer));
				}	    				    	    	
			}
			postListenEvent();
		} else if (simplePrideviaPlayer != null){
			simplePrideviaPlayer.stop();
			simplePrideviaPlayer = null;
		}		
	}
	
	/**
	 * Set on OFFHOOK when a stream was playing, and consumed on IDLE. The prologue and the
	 * epilogue both clear it.
	 */
	private boolean shouldRestartAtPhoneIdle = false;
	
	/**
	 * Ringing mutes a playing stream. Going off-hook stops it but keeps the station when a restart
	 * is planned. Returning to idle either unmutes or restarts the stream.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		boolean isMuted = false;
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Log.v(TAG, "CALL_STATE_RINGING");
				// isMuted keeps repeated RINGING states from muting twice.
				if (!isMuted && isPlaying()) {
					mute(new MuteListener() {

						@Override
						public void onBegin() {
							// isMuted is set from onBegin, so for SimplePrideviaPlayer its value
							// follows whenever that player calls back.
							isMuted = true;
						}

						@Override
						public void onEnd() {
						}
						
					});
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				Log.v(TAG, "CALL_STATE_IDLE");
				if (isPlaying()) {
					// Still playing at idle means the call rang but was never answered, so only
					// the volume is restored.
					if (isMuted) {
						unmute(new MuteListener() {

							@Override
							public void onBegin() {
								isMuted = false;
							}

							@Override
							public void onEnd() {
							}
							
						});
					}
				} else if (shouldRestartAtPhoneIdle) {
					// The prologue is not run again. When the off-hook branch planned this
					// restart, it kept the wifi lock, the notification and the station.
					try {
							startStreamInternal();
					} catch (Exception e) {
						Log.i(TAG, "error automatic restart", e);
					} finally {
						isMuted = false;
						shouldRestartAtPhoneIdle = false;
					}
				}
			}else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				Log.v(TAG, "CALL_STATE_OFFHOOK");
				// Read before stopStreamInternal, which sets the MediaPlayer state to END and
				// would make isPlaying() false.
				shouldRestartAtPhoneIdle = isPlaying();
				isMuted = false;
				stopStreamInternal();
				// With no restart planned the session ends here, as stop() ends it.
				if (!shouldRestartAtPhoneIdle) {
					playbackEpilogueTasks();
					setAssociatedStreamUrl(streamPlayer, null, null, null);
				}
			}
			super.onCallStateChanged(state, incomingNumber);		
		}
		
	};
	
	/**
	 * Does nothing while the signature player is playing, so stream playback cannot be stopped
	 * during it.
	 */
	public final void stop() {
		if (!sigPlayer.isPlaying()) {	
			playbackEpilogueTasks();
			stopStreamInternal();	
			setAssociatedStreamUrl(streamPlayer, null, null, null);
		}
	}
	
	/**
	 * With no player, onBegin and onEnd are still called, so a caller tracking mute state, such as
	 * the phone listener, stays consistent.
	 */
	public final void mute(MuteListener l) {	
		Log.v(TAG, "muting player");
		if (streamPlayer != null) {
			l.onBegin();
			streamPlayer.setVolume(0.0f,0.0f);						
			l.onEnd();
		} else if (simplePrideviaPlayer != null) {
			simplePrideviaPlayer.mute(l);			
		} else {
			l.onBegin();
			l.onEnd();
		}
	}

	public final void unmute(MuteListener l) {	
		if (streamPlayer != null) {
			l.onBegin();
			streamPlayer.setVolume(1.0f,1.0f);						
			l.onEnd();
		} else if (simplePrideviaPlayer != null) {
			simplePrideviaPlayer.unmute(l);			
		} else {
			l.onBegin();
			l.onEnd();
		}
	}


    /**
     * After onDestroy both add and remove do nothing, because the set is gone.
     */
    public final void addListener(AudioPlaybackServiceListener callback) {
    	Log.i(TAG, "add listener " + callback);
    	HashSet<AudioPlaybackServiceListener> l = listeners;
    	if (l != null)  	
    		l.add(callback);
    }

    public final void removeListener(AudioPlaybackServiceListener callback) {
    	Log.i(TAG, "remove listener " + callback);
    	HashSet<AudioPlaybackServiceListener> l = listeners;
    	if (l != null)
    		l.remove(callback);
    }

    /**
     * For example, in a MediaPlayer service that has just been created this returns IDLE. With no
     * MediaPlayer, and before any stream starts, it also returns IDLE because no
     * SimplePrideviaPlayer exists yet.
     */
    public PlayerState getState() {
    	PlayerState state;
    	// A MediaPlayer-backed service tracks its own state. Otherwise it is the SimplePrideviaPlayer
    	// state, or IDLE when none exists.
    	if (currentMediaPlayerState == null) {
    		SimplePrideviaPlayer p = simplePrideviaPlayer;    		
    		state = (p == null) ? PlayerState.IDLE : p.getState();
    	} else {
    		state = currentMediaPlayerState;
    	}
    	return state;
    }
    
    public boolean isPlaying() {
    	return getState() == PlayerState.PLAYING;
    }	    
        
    /**
     * Initialised with the service object, before onCreate, so initSimplePrideviaPlayer can always
     * register it.
     */
    private SimplePrideviaPlayerListener simplePrideviaPlayerListener = new SimplePrideviaPlayerListener();    
        
    private final Binder binder = new LocalBinder();
    
    GameService gameService = null;

	/**
	 * On connection a tracking session starts and a timed STREAM_STOPPED event opens, which
	 * onStreamStart later ends. Disconnection ends the session and clears gameService.
	 */
	private ServiceConnection gameServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			GameService.LocalBinder localBinder = (GameService.LocalBinder)service;
			gameService = localBinder.getService();
            Log.i(TAG, "service connected");             
            Tracking.get(AudioPlaybackService.this).onStartSession(AudioPlaybackService.this);
			Tracking.get(AudioPlaybackService.this).logEvent(Tracking.Event.STREAM_STOPPED, true);
		}
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
			Tracking.get(AudioPlaybackService.this).onEndSession(AudioPlaybackService.this);
            Log.i(TAG, "service disconnected");             
            gameService = null;
        }	    
	};	

	
	public final void playStationStream(final String stationIdentity, final String stationName) {
		// The request is skipped only when this station is already the current one and is playing.
		// For example, with "a" playing, a request for "a" does nothing and a request for "b" goes
		// ahead.
		if ((!isPlaying() || (currentStationIdentity == null)) || !stationIdentity.equals(currentStationIdentity)) {
			// Before the game service connects there is nothing to ask for the stream.
			if (!sigPlayer.isPlaying() && gameService != null) {
			    gameService.startRequest(
			    		new GetStationStreamUrlRequest(stationIdentity), 
			    		new PrideviaTransportCallback<GetStationStreamUrlRequest, GetStationStreamUrlRequest.Response>() {
			    			
			    			@Override
			    			public void onTransportSuccess(GetStationStreamUrlRequest request,
			    					final GetStationStreamUrlRequest.Response response) {
			    				if (response.streamUrl != null) { 
			    				    // The transport callback posts to the handler, so playStream
			    				    // runs on the service's thread. A null streamUrl is ignored,
			    				    // and a transport failure is only logged.
			    				    handler.post(new Runnable() {

											@Override
											public void run() {
												playStream(response.streamUrl, stationIdentity, stationName);
											}
			    				    	
			    				    });
			    				}
			    			}
		
			    			@Override
			    			public void onTransportFailure(GetStationStreamUrlRequest request) {
							    Log.w(TAG, "problem retrieving station stream for " + stationIdentity);
			    			}
			    		}
			    );        
			}
		}
	}
    
	/**
	 * Plays a single uri on the signature player, independent of the stream players. The call is
	 * ignored while a signature is already playing or when uri is null, and while it plays,
	 * playStream and stop do nothing.
	 */
	public final void playUri(Uri uri, PrideviaUserSignaturePlayer.OnCompletionListener l) {
		if (!sigPlayer.isPlaying()) {
			if (uri != null) {					
				sigPlayer.setOnCompletionListener(l);
				sigPlayer.play(AudioPlaybackService.this, uri);	
			}
		}
	}
}
