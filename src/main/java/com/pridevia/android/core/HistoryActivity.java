/*
 * Shows the history screen and forwards lifecycle and service-connection callbacks to a
 * HistoryController and to a PrideviaActivityExtensionDelegate. onCreate inflates the layout, sets
 * it as content, starts the delegate, builds the controller on that content view, and then lays
 * the controller's overlay over the whole screen. Back and menu keys go to the hosting tab widget
 * when there is one. postRequest sends API requests through the game service that the delegate
 * holds.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;
import com.pridevia.controllers.HistoryController;
import com.pridevia.radio.R;

public class HistoryActivity extends Activity implements
		PrideviaActivityExtension, PrideviaAPIRequestInterface {
	
	private static final String TAG = HistoryActivity.class.getSimpleName(); 
	/**
	 * The delegate is built at field initialization with this activity, so it exists before
	 * onCreate runs.
	 */
	private final PrideviaActivityExtensionDelegate delegate = new PrideviaActivityExtensionDelegate(
			this);

	private HistoryController controller;
	
	private Tracking tracking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracking is fetched here because onResume and onPause use it.
		tracking = Tracking.get(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.history_layout, null);
		this.setContentView(contentView);
		this.delegate.onCreate();
		this.controller = new HistoryController(this, contentView);
		// The overlay is stacked on top of the history layout and fills the parent in both
		// directions.
		this.addContentView(this.controller.getOverlayPanel(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delegate is torn down after super.onDestroy, and the controller is closed last.
		this.delegate.onDestroy();
		this.controller.close();
	}

	@Override
	public void onNewIntentInTabContext(boolean arrivedBack) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts a timed event that onPause ends, so each visible span is timed separately.
		tracking.logEvent(Tracking.Event.ACTIVITY_HISTORY, true);
		this.delegate.setVisible();
	}

	@Override
	protected void onPause() {
		tracking.endTimedEvent(Tracking.Event.ACTIVITY_HISTORY);
    	super.onPause();
		this.delegate.setInvisible();
	}
	
	@Override
	public void onBackPressed() {
		// getParent() is non-null only when hosted inside a tab widget, and it is assumed to be a
		// PrideviaTabWidget.
		PrideviaTabWidget tabWidget = (PrideviaTabWidget)this.getParent();
		if (tabWidget != null) {
			tabWidget.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The superclass result is ignored: only MENU reports handled, and every other key returns
    	// false.
    	super.onKeyDown(keyCode, event);
    	
    	boolean eventHandled = false;
    	
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	Log.v(TAG, "MENU down pressed");
        	eventHandled = true;
        	PrideviaTabWidget tabWidget = (PrideviaTabWidget)this.getParent(); 
        	if(tabWidget != null) {
        		tabWidget.notifyMenuPressed(keyCode, event);
        	}
        }
        return eventHandled;
    }
	
	@Override
	public void onChatServiceConnected(ChatService svc) {
		this.controller.onChatServiceConnected(svc);
	}

	@Override
	public void onGameServiceConnected(GameService svc) {
		this.controller.onGameServiceConnected(svc);
	}

	@Override
	public void onGameServiceErrorSet(GameService.ErrorState errorState) {}

	@Override
	public void onGameServiceErrorClear(GameService.ErrorState errorState) {}


	@Override
	public void onAudioPlaybackServiceConnected(AudioPlaybackService svc) {
		this.controller.onAudioPlaybackServiceConnected(svc);
	}

	@Override
	public void onReadyAndVisible() {
		this.controller.onReadyAndVisible();
	}

	@Override
	public void onNoLongerVisible() {
		this.controller.onNoLongerVisible();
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
	public void addRecurringTaskOnReadyAndVisible(Runnable task, long interval) {
	}

	@Override
	public void postRequest(PrideviaApiRequest<?> request) {
		Log.v(TAG,"received API post request: " + request.toJson());
	  	// If getGameService returns null, the NullPointerException is caught and printed, and the
	  	// request is dropped.
	  	try {
    		this.getGameService().startRequest(request);
    		}
    	catch (NullPointerException e){
    		e.printStackTrace();
    	}
	}



}
