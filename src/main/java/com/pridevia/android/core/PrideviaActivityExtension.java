package com.pridevia.android.core;

import android.content.Context;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;

/**
 * Callbacks and accessors a pridevia activity gives its delegate. The delegate calls these back as
 * services bind and as the activity's visibility changes.
 */
public interface PrideviaActivityExtension {
	Context getApplicationContext();
	
	GameService getGameService();
	
	AudioPlaybackService getAudioPlaybackService();

	// invoked when the game service is connected
	void onGameServiceConnected(GameService gameService);

	// invoked when the playback service is connected
	void onAudioPlaybackServiceConnected(AudioPlaybackService playbackService);
	
	void onChatServiceConnected(ChatService chatService);

	/**
	 * Called with the state carried by a game service error broadcast. The receiver is registered
	 * only while the activity is visible.
	 */
	void onGameServiceErrorSet(GameService.ErrorState errorState);

	void onGameServiceErrorClear(GameService.ErrorState errorState);

	// invoked when all game, play and chat services are connected and the pridevia activity is visible
	void onReadyAndVisible();

	// invoked when the pridevia activity is no longer visible
	void onNoLongerVisible();

	// invoked when a new intent arrives and it pertains to the current tab
	void onNewIntentInTabContext(boolean isBackNavigation);

	// add a recurring task that will be run in the main thread, only when the activity is
	// ready and visible
	void addRecurringTaskOnReadyAndVisible(Runnable task, long interval);
}
