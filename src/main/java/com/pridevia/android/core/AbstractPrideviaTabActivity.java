/*
 * Tab-host version of the activity base: it forwards its lifecycle to a
 * PrideviaActivityExtensionDelegate. onCreate and onDestroy pass through, onResume and onPause
 * toggle the delegate's visibility, and service getters read from it. Every callback is empty for
 * tab activities to override as needed.
 */
package com.pridevia.android.core;

import android.app.TabActivity;
import android.os.Bundle;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;

/**
 * The implementation here is kept to a minimum; lifecycle and service
 * handling is delegated to PrideviaActivityExtensionDelegate.
 * Most hooks are public.
 */
abstract class AbstractPrideviaTabActivity extends TabActivity implements PrideviaActivityExtension {

	/**
	 * Created at field initialisation with this activity, before onCreate, and it holds all
	 * visibility and service state.
	 */
	private final PrideviaActivityExtensionDelegate delegate =
		new PrideviaActivityExtensionDelegate(this);
	
	@Override
	public final void addRecurringTaskOnReadyAndVisible(Runnable task, long intervalMsec) {
		// Final, so tab subclasses cannot register tasks around the delegate.
		this.delegate.addRecurringTaskOnReadyAndVisible(task, intervalMsec);
	}
	
	@Override
	public void onNewIntentInTabContext(boolean isBackNavigation) { /* no-op */ }

	@Override
	protected void onResume() {
		super.onResume();
		// Visibility is set only after super.onResume and cleared only after super.onPause.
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
	public void onChatServiceConnected(ChatService chatService) { /* no-op */ }

	@Override
	public void onReadyAndVisible() { /* no-op */ }

	@Override
	public void onNoLongerVisible() { /* no-op */ }
	
	@Override
	public void onGameServiceErrorSet(GameService.ErrorState error) { /* no-op */ }

	@Override
	public void onGameServiceErrorClear(GameService.ErrorState error) { /* no-op */ }
	
	protected final boolean isVisible() {
		return this.delegate.isVisible();
	}
	
	/**
	 * Unlike the plain activity base, this exposes the delegate's combined readiness and
	 * visibility check to subclasses.
	 */
	protected final boolean isReadyAndVisible() {
		return this.delegate.isReadyAndVisible();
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
		this.delegate.onCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.delegate.onDestroy();
	}
}
