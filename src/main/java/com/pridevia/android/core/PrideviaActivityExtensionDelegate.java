/*
 * Binds the game, playback and chat services through the activity's application context and tracks
 * whether the activity is visible. When all three services are bound while the activity is
 * visible, it calls the activity's onReadyAndVisible and starts the recurring tasks. onCreate and
 * setVisible both call checkAndBindServices. Each connect method starts an asynchronous bind, and
 * the matching ServiceConnection takes the service from its LocalBinder, reports it to the
 * activity and rechecks readiness. While visible, a local broadcast receiver passes game service
 * error notifications to the activity. setInvisible stops that receiver and the tasks, and
 * onDestroy unbinds whatever is still held.
 */
package com.pridevia.android.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;
import com.pridevia.radio.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class hosts the functionality that must be present in all activities to obtain and use
 * services and should hence be inserted as a delegate mix in in each pridevia activity.
 *
 */
final class PrideviaActivityExtensionDelegate {
	private static final String TAG = PrideviaActivityExtensionDelegate.class.getSimpleName();

	/**
	 * These intents carry each service's class name as their action, and this app's package, so
	 * they are explicit. The same instance is reused for every bind.
	 */
	private static final Intent GAME_SERVICE_INTENT = new Intent(GameService.class.getName()).setPackage(R.class.getPackage().getName());
	private static final Intent AUDIO_PLAYBACK_SERVICE_INTENT = new Intent(AudioPlaybackService.class.getName()).setPackage(R.class.getPackage().getName());
	private static final Intent CHAT_SERVICE_INTENT = new Intent(ChatService.class.getName()).setPackage(R.class.getPackage().getName());
	
	/**
	 * Receives every callback, and supplies the application context used for binding, unbinding
	 * and receiver registration.
	 */
	private final PrideviaActivityExtension prideviaActivity;

	private GameService gameService = null;
	/**
	 * Set just before bindService and cleared in either connection callback, so
	 * checkAndBindServices won't start a second bind while one is still pending; the same applies
	 * to the other two flags.
	 */
	private boolean gameServiceBindInProgress = false;

	private AudioPlaybackService playbackService = null;
	private boolean playbackServiceBindInProgress = false;
	
	private ChatService chatService = null;
	private boolean chatServiceBindInProgress = false;
	
	private boolean isVisible = false;
	/**
	 * True while wrappers are posted on the handler; it stops startRecurringTasks from posting
	 * them twice and tells addRecurringTaskOnReadyAndVisible to post a new task at once.
	 */
	private boolean runningRecurringTasks = false;

	/**
	 * A Handler built without a Looper uses the looper of the thread that constructs this
	 * delegate, so every task runs on that thread.
	 */
	private Handler recurringTaskHandler = new Handler();
	/**
	 * Keyed by the caller's Runnable so the same task is added at most once; the value is the
	 * wrapper that is actually posted and removed.
	 */
	private Map<Runnable,RecurringRunnable> recurringTasks = new HashMap<Runnable,RecurringRunnable>();
	
	/**
	 * Non-null exactly while the receiver is registered, which lets start and stop each run at
	 * most once.
	 */
	private GameServiceErrorListener gameServiceErrorListener = null;


	

	PrideviaActivityExtensionDelegate(final PrideviaActivityExtension prideviaActivity) {
		this.prideviaActivity = prideviaActivity;
	}

	/**
	 * Add a recurring task that will be run when the activity is visible and all services are ready.
	 * 
	 * @param task
	 * @param interval
	 */
	void addRecurringTaskOnReadyAndVisible(Runnable task, long interval) {
		// The wrapper is built before the lookup and discarded for a duplicate, so the first
		// interval given for a task stays in force.
		RecurringRunnable r = new RecurringRunnable(task, interval);
		RecurringRunnable old = recurringTasks.get(task);
		if (old==null) {
			recurringTasks.put(task, r);
			Log.i(TAG, "adding recurring task " + task + " delegate " + this);
			if (runningRecurringTasks) {
				// if recurring tasks are currently running, then we need to start the new one
				Log.i(TAG, "already running recurring tasks, so kick start the new one");
				recurringTaskHandler.post(r);
			}
		} else {
			Log.w(TAG, "recurring runnable is already installed for this task " + task);		
		}
	}
	
	// start the recurring tasks
	private void startRecurringTasks() {
		Log.i(TAG, "starting recurring tasks " + this);
		// Each wrapper reposts itself after every run, so posting it again would give two
		// interleaved chains and double its rate.
		if (!runningRecurringTasks) {
			for (RecurringRunnable r : recurringTasks.values()) {
				recurringTaskHandler.post(r);
			}
			runningRecurringTasks = true;
		} else {
			Log.w(TAG, "recurring tasks already active " + this);
		}
	}
	
	private void stopRecurringTasks() {
		Log.i(TAG, "stopping recurring tasks " + this);
		// Tasks stay in the map after removal, so the next startRecurringTasks resumes all of
		// them.
		for (RecurringRunnable r : recurringTasks.values()) {
			recurringTaskHandler.removeCallbacks(r);
		}
		runningRecurringTasks = false;
	}

	boolean isReadyAndVisible() {
		// Example: game and chat bound, playback still pending, visible gives false, and nothing
		// starts until the playback connection arrives.
		return ((gameService!=null) && (playbackService!=null) && (chatService!=null) && isVisible);
	}
	
	// called from the game service connection to start pridevia when the activity is visible
	// and the services are ready
	private void updateReadyAndVisible() {
		// Called after each connection and from setVisible, so whichever of the four conditions
		// arrives last triggers the start; a later reconnect while ready calls onReadyAndVisible
		// again, and the running flag keeps the tasks from being posted twice.
		if (isReadyAndVisible()) {
			prideviaActivity.onReadyAndVisible();
			startRecurringTasks();
		}
	}
	
	boolean isVisible() {
		return isVisible;
	}
	
	void setVisible() {	
		if (!isVisible) {
			// Rebinds any service that is neither held nor pending, such as one dropped through
			// onServiceDisconnected.
			checkAndBindServices();
			isVisible = true;
			startGameServiceErrorListener();
			// Covers the case where all services were bound before the activity became visible,
			// since no connection callback will fire then.
			updateReadyAndVisible();
		}
	}
	
	void setInvisible() {
		if (isVisible) {
			// The receiver and tasks are stopped before the activity is told, so neither runs
			// after onNoLongerVisible.
			isVisible = false;
			stopGameServiceErrorListener();
			stopRecurringTasks();
			prideviaActivity.onNoLongerVisible();
		}
	}

	private void connectGameService() {
		gameServiceBindInProgress = true;
		// BIND_AUTO_CREATE creates the service if it isn't running; binding through the
		// application context rather than the activity context.
		prideviaActivity.getApplicationContext().bindService(GAME_SERVICE_INTENT, gameServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void disconnectGameService() {
		// The unbind is skipped when no service object is held.
		if (gameService!=null) {
			prideviaActivity.getApplicationContext().unbindService(gameServiceConnection);
			gameService = null;
		}
	}

	private void connectPlaybackService() {
		Log.v(TAG, "connectPlaybackService");
		playbackServiceBindInProgress = true;
		// Starting the service as well as binding it keeps it running after unbind, until it is
		// stopped.
		prideviaActivity.getApplicationContext().startService(AUDIO_PLAYBACK_SERVICE_INTENT);
		prideviaActivity.getApplicationContext().bindService(AUDIO_PLAYBACK_SERVICE_INTENT, playbackServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void disconnectPlaybackService() {
		if (playbackService!=null) {
			prideviaActivity.getApplicationContext().unbindService(playbackServiceConnection);
			playbackService = null;
		}
	}
	
	private void connectChatService() {
		chatServiceBindInProgress = true;
		prideviaActivity.getApplicationContext().bindService(CHAT_SERVICE_INTENT, chatServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void disconnectChatService() {
		if (chatService!=null) {
			prideviaActivity.getApplicationContext().unbindService(chatServiceConnection);
			chatService = null;
		}
	}

	void checkAndBindServices() {
		Log.i(TAG, "checkAndBindServices");
		if (gameService==null && !gameServiceBindInProgress) {
			Log.i(TAG, "checkAndBindServices connecting game service");
			connectGameService();
		}
		if (playbackService==null && !playbackServiceBindInProgress) {
			Log.i(TAG, "checkAndBindServices connecting playback service");
			connectPlaybackService();
		}
		if (chatService==null && !chatServiceBindInProgress) {
			Log.i(TAG, "checkAndBindServices connecting chat service");
			connectChatService();
		}
	}
	
	void onCreate() {
		// Binding starts at creation so the services may already be connected when the activity
		// becomes visible.
		checkAndBindServices();
	}
	
	void onDestroy() {
		stopGameServiceErrorListener();
		disconnectGameService();
		disconnectPlaybackService();
		disconnectChatService();
	}

	AudioPlaybackService getAudioPlaybackService() {
		// Null until the playback connection arrives and after it drops; getGameService behaves
		// the same for the game service.
		return playbackService;
	}

	GameService getGameService() {
		return gameService;
	}

	/**
	 * Listener for game service state changes that sets and clears error screens.
	 *
	 */
	private class GameServiceErrorListener extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.i(TAG, "received game service error notification " + intent);
			// Only GameService sends this broadcast, inside the app, always with an errorAction
			// extra: a switch on a null enum would throw NullPointerException.
			GameService.ErrorState errorState = (GameService.ErrorState)intent.getSerializableExtra(GameService.ERROR_STATE);
			GameService.ErrorAction errorAction = (GameService.ErrorAction)intent.getSerializableExtra(GameService.ERROR_ACTION);
			
			Log.i(TAG, "received error notification from game service " + errorState + " " + errorAction);
			// Only SET and CLEAR are handled; any other action is ignored.
			switch (errorAction) {
			case SET:
				prideviaActivity.onGameServiceErrorSet(errorState);
				break;
			case CLEAR:
				prideviaActivity.onGameServiceErrorClear(errorState);
				break;
			}
		}
	};

	private void startGameServiceErrorListener() {
		// register for notifications about error states and handle them
		if (gameServiceErrorListener==null) {
			IntentFilter gameServiceNotificationFilter = new IntentFilter();
			gameServiceNotificationFilter.addAction(GameService.ERROR_NOTIFICATION);
			gameServiceErrorListener = new GameServiceErrorListener();
			LocalBroadcastManager.getInstance(prideviaActivity.getApplicationContext()).registerReceiver(gameServiceErrorListener, gameServiceNotificationFilter);
		}
	}
	
	private void stopGameServiceErrorListener() {
		if (gameServiceErrorListener!=null) {
			LocalBroadcastManager.getInstance(prideviaActivity.getApplicationContext()).unregisterReceiver(gameServiceErrorListener);
			gameServiceErrorListener = null;
		}
	}


	private ServiceConnection playbackServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "playback service connected");
			// The pending flag is cleared before anything else, so an exception in the activity
			// callback can't leave checkAndBindServices blocked for this service.
			playbackServiceBindInProgress = false;
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
			// The cast holds only for an in-process binder of this service's LocalBinder type.
			playbackService = binder.getService();
			prideviaActivity.onAudioPlaybackServiceConnected(playbackService);
			updateReadyAndVisible();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v(TAG, "playback service disconnected");
			playbackServiceBindInProgress = false;
			// Dropping the reference makes isReadyAndVisible false; clearing the flag lets the
			// next checkAndBindServices bind again.
			playbackService = null;
		}
	};
	

	private ServiceConnection gameServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "game service connected");
			gameServiceBindInProgress = false;
			GameService.LocalBinder binder = (GameService.LocalBinder) service;
			gameService = binder.getService();
			prideviaActivity.onGameServiceConnected(gameService);
			updateReadyAndVisible();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "game service disconnected");
			gameServiceBindInProgress = false;
			gameService = null;
		}

	};

	private ServiceConnection chatServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "chat service connected");
			chatServiceBindInProgress = false;
			ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
			chatService = binder.getService();
			prideviaActivity.onChatServiceConnected(chatService);
			updateReadyAndVisible();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "chat service disconnected");
			chatServiceBindInProgress = false;
			chatService = null;
		}

	};
	
	/**
	 * This class is a runnable that is run periodically on the new Handler.
	 *
	 */
	private final class RecurringRunnable implements Runnable {
		private final Runnable wrappedRunnable;
		private final long interval;

		private RecurringRunnable(Runnable wrappedRunnable, long interval) {
			this.wrappedRunnable = wrappedRunnable;
			this.interval = interval;
		}

		@Override
		public void run() {
			try {
				// Any Throwable is logged instead of propagating to the handler's thread, and
				// finally still schedules the next run.
				wrappedRunnable.run();
			} catch (Throwable t) {
				Log.w(TAG, "error running recurring runnable ", t);
			} finally {
				// The delay counts from the end of the run: with interval 1000 and a task taking
				// 200 ms, starts are about 1200 ms apart.
				recurringTaskHandler.postDelayed(this, interval);
			}
		}
	}
}
