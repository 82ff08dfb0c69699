/*
 * Shows the favorites screen, usually embedded in a PrideviaTabWidget, by building the layout and
 * handing it to a FavoritesController. Lifecycle, service connections and visibility changes are
 * forwarded to the controller and to a PrideviaActivityExtensionDelegate, which supplies the
 * services. onResume reads optional user extras, starts a timed tracking event and points the
 * controller at that user; onPause ends the event. Back and menu keys go to the parent tab widget
 * when one exists, and posted API requests are sent through the game service.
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
import com.pridevia.controllers.FavoritesController;
import com.pridevia.radio.R;

import java.util.HashMap;
import java.util.Map;

public class FavoritesActivity extends Activity implements PrideviaActivityExtension, PrideviaAPIRequestInterface {
	private static final String TAG = FavoritesActivity.class.getSimpleName();
    /**
     * The delegate is built with this activity and provides the game and audio services plus the
     * visible and invisible state.
     */
    private final PrideviaActivityExtensionDelegate delegate = new PrideviaActivityExtensionDelegate( this );
    private FavoritesController controller;
    private Tracking tracking;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tracking = Tracking.get(this);
        final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.favorites_layout, null);
        this.setContentView(contentView);
        // The delegate starts only after the content view is set, and the controller is built from
        // that same inflated view.
        this.delegate.onCreate();
        this.controller = new FavoritesController(this, contentView);
        // The controller's overlay panel is added as a second content view filling the screen, so
        // it sits above the favorites layout.
        this.addContentView(this.controller.getOverlayPanel(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        this.delegate.onDestroy();
        // The controller is closed after the delegate has been torn down.
        this.controller.close();     
    }

    @Override
    public void onNewIntentInTabContext(final boolean isBackNavigation) {
        // Do nothing.
    }

    @Override
    protected void onResume() {
        super.onResume();

        
        // Update UI             
        Bundle b = this.getIntent().getExtras();
        // With no extras, both values are null and the controller gets setUser(null, null).
        final String userIdToShow = b == null ? null : b.getString("userIdentity");
        final String userNameToShow = b == null ? null : b.getString("userDisplayName");
        
        Log.v(TAG, "onResume " + userIdToShow + " " + userNameToShow );
        
        // The event is timed (true) and ended in onPause; with extras it carries USER_ID, which is
        // null if the bundle lacks userIdentity.
        if(b == null) this.tracking.logEvent(Tracking.Event.ACTIVITY_FAVORITES, true);
        else {
            final Map<Tracking.Parameter, String> tParams = new HashMap<Tracking.Parameter, String>();
            tParams.put(Tracking.Parameter.USER_ID, userIdToShow);
            this.tracking.logEvent(Tracking.Event.ACTIVITY_FAVORITES, tParams, true);
        }
        
        this.controller.setUser(userIdToShow, userNameToShow);
        this.delegate.setVisible();
    }

    @Override
    protected void onPause() {
        this.tracking.endTimedEvent(Tracking.Event.ACTIVITY_FAVORITES);
        super.onPause();
        // The delegate is marked invisible only after super.onPause.
        this.delegate.setInvisible();
    }

    @Override
    public void onBackPressed() {
        final PrideviaTabWidget parent = (PrideviaTabWidget)this.getParent();
        // Inside the tab host, back navigation belongs to the parent PrideviaTabWidget.
        if(parent != null) parent.onBackPressed();
        else super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
       
        // The superclass result is discarded; the return value comes only from the switch below,
        // so only MENU reports the key as handled.
        super.onKeyDown(keyCode, event);
        boolean wasHandled = false;
        
        switch( keyCode ) {
            case KeyEvent.KEYCODE_MENU:
                Log.v(TAG,"MENU down pressed");
                // propagate the menu button presses to the parent for main menu
                final PrideviaTabWidget parent = (PrideviaTabWidget)this.getParent();
                // MENU is forwarded to the parent tab widget for the main menu, and counts as
                // handled even when there is no parent.
                if(parent != null) parent.notifyMenuPressed(keyCode, event);
                wasHandled = true; 
                break;
        }
        
        return wasHandled;
    }
	
    // Controller events

    @Override
    public void onChatServiceConnected(final ChatService svc) {
        this.controller.onChatServiceConnected(svc);
    }

    @Override
    public void onGameServiceConnected(final GameService svc) {
        this.controller.onGameServiceConnected(svc);
    }
    
    @Override
    public void onAudioPlaybackServiceConnected( AudioPlaybackService audioPlaybackService ) {
        this.controller.onAudioPlaybackServiceConnected( audioPlaybackService );
    }


    /**
     * Game service error set and clear events are ignored by this screen.
     */
    @Override
    public void onGameServiceErrorSet(GameService.ErrorState errorState) {
    }
    
    @Override
    public void onGameServiceErrorClear(GameService.ErrorState errorState) {
    }

    @Override
    public void onReadyAndVisible() {
        this.controller.onReadyAndVisible();
    }

    @Override
    public void onNoLongerVisible() {
        this.controller.onNoLongerVisible();
    }

    // PrideviaActivityExtension

    @Override
    public final AudioPlaybackService getAudioPlaybackService() {
        return this.delegate.getAudioPlaybackService();
    }

    @Override
    public final GameService getGameService() {
        return this.delegate.getGameService();
    }

    /**
     * Recurring tasks are ignored here and never scheduled.
     */
    @Override
    public void addRecurringTaskOnReadyAndVisible(Runnable task, long interval) {
        // Do nothing.
    }
    

	@Override
	public void postRequest(PrideviaApiRequest<?> request) {
		Log.v(TAG,"received API post request: " + request.toJson() );
		// If the call throws NullPointerException, its stack trace is printed and the request is
		// dropped without retry.
		try {
			this.getGameService().startRequest(request);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
	}   
}
