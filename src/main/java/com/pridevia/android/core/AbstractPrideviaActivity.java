/*
 * Base activity that hands its lifecycle to a PrideviaActivityExtensionDelegate. Creation and
 * destruction pass straight through to it, onResume and onPause switch its visibility flag, and
 * the service getters and recurring-task registration read from it. The service, readiness and
 * error callbacks are empty, so a subclass overrides only the ones it needs.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.os.Bundle;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;

/**
 * 
 * The implementation here is kept to a minimum; lifecycle and service
 * handling is delegated to PrideviaActivityExtensionDelegate.
 * 
 */
abstract class AbstractPrideviaActivity extends Activity implements PrideviaActivityExtension {
	
	private static final String TAG = AbstractPrideviaActivity.class.getSimpleName();

	/**
	 * Built during field initialisation with a reference to this activity, so it exists before
	 * onCreate runs; the activity keeps no visibility or service state of its own.
	 */
	private final PrideviaActivityExtensionDelegate delegate =
		new PrideviaActivityExtensionDelegate(this);
	
	/**
	 * Final, so subclasses cannot register tasks around the delegate.
	 */
	@Override
	public final void addRecurringTaskOnReadyAndVisible(Runnable task, long intervalMsec) {
		this.delegate.addRecurringTaskOnReadyAndVisible(task, intervalMsec);
	}
	
	@Override
	public void onNewIntentInTabContext(boolean isBackNavigation) { /* no-op */ }

	@Override
	protected void onResume() {
		super.onResume();
		// The delegate is marked visible only after super.onResume has returned, and invisible
		// only after super.onPause.
		this.delegate.setVisible();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.delegate.setInvisible();
	}
	
	@Override
	public void onGameServiceConnected(GameService svc) { /* no-op */ }

	@Override
	public void onAudioPlaybackServiceConnected(AudioPlaybackService svc) { /* no-op */ }
	
	@Override
	public void onChatServiceConnected(ChatService svc) { /* no-op */ }
	
	@Override
	public void onReadyAndVisible() { /* no-op */ }

	/*
	 * No need to worry about loss of readiness here.  Ready-and-visible is the
	 * stronger condition.
	 */
	@Override
	public void onNoLongerVisible() { /* no-op */ }
	
	@Override
	public void onGameServiceErrorSet(GameService.ErrorState error) { /* no-op */ }
	
	@Override
	public void onGameServiceErrorClear(GameService.ErrorState error) { /* no-op */ }
	
	protected final boolean isVisible() {
		return this.delegate.isVisible();
	}
	
	@Override
	public final GameService getGameService() {
		return this.delegate.getGameService();
	}

	@Override
	public final AudioPlaybackService getAudioPlaybackService() {
		return this.delegate.getAudioPlaybackService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The delegate starts only after the platform onCreate has run, and is torn down after the
		// platform onDestroy.
		this.delegate.onCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.delegate.onDestroy();
	}

}
