/*
 * Base for login screens that runs Facebook sign-in and reports the outcome as the activity
 * result. Facebook results arrive in onActivityResult, which hands them to FacebookConnector. That
 * leads to connectorCallback, which does one of three things: it finishes the screen; it creates
 * an account from the Facebook credentials and retries; or it opens FacebookReconnectActivity,
 * whose result comes back through onActivityResult. Game service errors open ErrorDialogActivity,
 * with a flag keeping it to one at a time. Timed tracking events for the screen view and the
 * Facebook attempt are held in fields and ended on completion or failure.
 */
package com.pridevia.android.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.CreateUserFromFacebookRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.service.GameService;

import java.util.Map;

abstract class AbstractPrideviaLoginActivity extends AbstractPrideviaActivity {

	private String TAG = getClass().getSimpleName();
	
	/*
	 * Activity request and result codes
	 */
	protected static final int LOGIN_REQUEST = 1;
	protected static final int SIGN_UP_REQUEST = 2;
	protected static final int HOW_TO_PLAY_REQUEST = 3;
	/**
	 * Request codes for the reconnect and error screens; any other request code that reaches
	 * onActivityResult is treated as the Facebook login result.
	 */
	protected static final int FB_RECONNECT_REQUEST_CODE = 998;   
	protected static final int ERROR_REQUEST_CODE = 999;
	/**
	 * Custom result code meaning authentication finished. It is received from the reconnect screen
	 * and also set when the OK button of an authComplete failure dialog is pressed.
	 */
	protected static final int RESULT_AUTH_COMPLETE = 99;
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread; this
	 * lets showAuthFailureDialog be called from other threads.
	 */
	protected Handler handler = new Handler();
	
	/**
	 * True while ErrorDialogActivity is open, so a second error screen is not stacked on it;
	 * cleared when that screen's result arrives.
	 */
	protected boolean errorActivityStarted;

	protected boolean _activityFinished = false;
	protected ProgressDialog _loginProgress;
	/**
	 * Read only for an UNCONFIRMED_USER error, when it is passed on to the error screen.
	 */
	protected String _userNameOrEmail;
	
	private Tracking.Event _screenViewEvent;
	private Tracking.Event _fbAuthEvent;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "on activity result request code "+ requestCode+ " result code "+ resultCode);
		if( requestCode == ERROR_REQUEST_CODE) {
			errorActivityStarted = false;
			// The error dialog asked for a fresh login.
			if (resultCode == ErrorDialogActivity.NEED_LOGIN_STATE_RESET) {
				final GameService gs = getGameService();
				if (gs != null) {
					gs.logoutCurrentUser();
				}
			}
			// A cancelled error dialog still finishes this screen, passing that code on.
			if(resultCode == RESULT_CANCELED){
				authenticationComplete(resultCode);
			}
		}else if( requestCode == FB_RECONNECT_REQUEST_CODE ){
			if( resultCode == RESULT_OK ){
				 // The reconnect screen returned OK, so Facebook authentication is retried with
				 // the same callback.
				 FacebookConnector.getInstance(this).authenticateUser(this, connectorCallback);
				
			}else if( resultCode ==  RESULT_AUTH_COMPLETE){
				authenticationComplete();		
			}
		}else {
			Log.i(TAG, "ABSTRACT PRIDEVIA LOGIN on activity result requestCode " + requestCode + " result code " + resultCode);

			Log.v(TAG, "FB login onActivityResult()");
			
			Tracking.get(this).logEvent(Tracking.Event.FB_AUTH_SUCCEEDED, true);
			// The dialog is only swapped for the Pridevia login message if one was already showing.
			if(_loginProgress != null){
				stopFbAuthEvent();
				_loginProgress.dismiss();
				_loginProgress = ProgressDialog.show(this, "", "Logging into Pridevia ...", true, false);
			}
			// Hands the raw result to FacebookConnector so it can complete the Facebook login.
			FacebookConnector.getInstance(this).authorizeCallback(requestCode, resultCode, data);
		}
	}

	protected FacebookConnector.FacebookConnectorCallback connectorCallback = new FacebookConnector.FacebookConnectorCallback() {
		
		@Override
		public void onAuthSucceeded(String userId, String userAuthToken) {
			Log.v(TAG, "FB connect auth success");

			Tracking.get(AbstractPrideviaLoginActivity.this).logEvent(Tracking.Event.FB_AUTH_SUCCEEDED);
			// The Facebook timed event is ended before finishing so it is not left open.
			stopFbAuthEvent();
			authenticationComplete();
		}
		
		@Override
		public void onAuthFailed(AuthenticateUserByFacebookRequest.Response response, String userId, String userAuthToken) {
			
			stopFbAuthEvent();
			
			Log.v(TAG, "FB connect auth failed");
			
			_loginProgress.dismiss();

			// Without a reason map the failure is only tracked, and the screen stays open with the
			// progress dialog already dismissed.
			if(response != null && response.reasonMap != null) {
				String error = response.reasonMap.get("error");
				
				// "unknownUser" creates a Pridevia account from the Facebook credentials, then
				// signs in with Facebook again, which finishes on success.
				if ("unknownUser".equals(error)) {
					connectToFacebook(userId, userAuthToken, new ConnectToFacebookCallback() {
						
						@Override
						public void connectSuccess() {
							FacebookConnector.getInstance(AbstractPrideviaLoginActivity.this).authenticateUser(AbstractPrideviaLoginActivity.this, connectorCallback);
						}
						
						@Override
						public void connectFail(Map<String, String> reasonMap) {
							// Every creation failure gets the same message, including a transport
							// failure with a null map, and authentication is not retried.
							showAuthFailureDialog("Facebook Connect", "Could not connect to Facebook");
						}
					});
				} else {
				
					Tracking.get(AbstractPrideviaLoginActivity.this).logEvent(Tracking.Event.FB_AUTH_FAILED, true); 
					
					// Both branches open the reconnect screen; any other error code is only
					// tracked, leaving the screen open with no dialog.
					if ("unconnectedConfirmedUser".equals(error)) {
						handleFacebookAuthFailure(response); 
					} else if ("disconnectedUser".equals(error) ||
								"unconnectedKnownUser".equals(error)) {
						// user has a Pridevia account 
						// and has connected to Facebook before but logged out
						// or they haven't connected themselves to Facebook
						handleFacebookAuthFailure(response); 
					}
				}
			} else {
				Tracking.get(AbstractPrideviaLoginActivity.this).logEvent(Tracking.Event.FB_AUTH_FAILED, true);
			}
		}
		
		@Override
		public void onNoFbUid() {
			Tracking.get(AbstractPrideviaLoginActivity.this).logEvent(Tracking.Event.FB_AUTH_FAILED, true);
			stopFbAuthEvent();
			_loginProgress.dismiss();
			
			showAuthFailureDialog("Facebook Connect", "Could not get Facebook credentials");
		}
		
		@Override
		public void onCancel() {
			Tracking.get(AbstractPrideviaLoginActivity.this).logEvent(Tracking.Event.FB_AUTH_CANCELLED, true);
			stopFbAuthEvent();
			_loginProgress.dismiss();
		}
	};
	
	/**
	 * Maps a server reason code to a message. For example, "badCredentials" gives "Invalid
	 * username/email or password", while "userNotAuthorizedOnClient" and "unconfirmedUser" give
	 * null, so callers must handle a null message.
	 */
	protected String getErrorString(Map<String, String> reasonMap) {
		// Takes the first value in iteration order, whatever its key. An empty reasonMap gives a
		// null reason, which shows the general message.
		String error = reasonMap.values().toArray(new String[1])[0];

		String errorString = "";
		if ("badCredentials".equals(error)) {
			errorString = "Invalid username/email or password";
		} else if ("userNotAuthorizedOnClient".equals(error)) {
			errorString = null;
		} else if ("unconfirmedUser".equals(error)) {
			errorString = null;
		} else if ("bannedUser".equals(error)) {
			errorString = "User account currently banned from Pridevia";
		} else {
			errorString = "An error occurred";
		}
			
		return errorString;
	}
	
	protected void showAuthFailureDialog(final String title, final String errorMsg) {
		
		showAuthFailureDialog(title, errorMsg, false);
	}
	
	/**
	 * The dialog is built inside a posted runnable so this method can be called off the UI thread,
	 * and any exception while building or showing it is dropped. A title gains a colon, so
	 * "Facebook Connect" shows as "Facebook Connect:". With authComplete true, OK finishes the
	 * screen with RESULT_AUTH_COMPLETE.
	 */
	protected void showAuthFailureDialog(final String title, final String errorMsg, final boolean authComplete) {
		
		final AbstractPrideviaLoginActivity activity = this;
		handler.post(new Runnable() { 

			@Override
			public void run() {
				
				try {
					new AlertDialog.Builder(activity)
					.setTitle(title == null ? null: title + ":")
					.setMessage(errorMsg)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {					
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (authComplete) {
								authenticationComplete(RESULT_AUTH_COMPLETE);
							}
						}
					}).show();
				} catch(Exception e) {}
			}
		});
	}
	
	/**
	 * Opens FacebookReconnectActivity with the server's error code and the user's name, or the
	 * email when no name came back. The caller must have checked that reasonMap is non-null, and
	 * the result returns to onActivityResult under FB_RECONNECT_REQUEST_CODE.
	 */
	protected void handleFacebookAuthFailure(AuthenticateUserByFacebookRequest.Response response) {

		String error = response.reasonMap.get("error");
		
		String username = response.userName;
		String email = response.email;
		
		Intent fbReconnectActivity = new Intent(this,FacebookReconnectActivity.class);
		
		fbReconnectActivity.putExtra("errorType", error);
		fbReconnectActivity.putExtra("userNameOrEmail", 
				username == null ? email: username);
		
		startActivityForResult(fbReconnectActivity, FB_RECONNECT_REQUEST_CODE);
	}
	
	/**
	 * Asks the server, through the game service, to create an account from the Facebook user id
	 * and token. A false result passes the server's reason map to connectFail; a transport failure
	 * passes null.
	 */
	protected void connectToFacebook(String userId, String userAuthToken,
			final ConnectToFacebookCallback callback) {

		getGameService().startRequest(
				new CreateUserFromFacebookRequest(userId, userAuthToken),
				new PrideviaTransportCallback<CreateUserFromFacebookRequest, CreateUserFromFacebookRequest.Response>() {

			@Override
			public void onTransportSuccess(
					CreateUserFromFacebookRequest request,
					CreateUserFromFacebookRequest.Response response) {

				if (response.result) {
					callback.connectSuccess();
				} else {
					callback.connectFail(response.reasonMap);
				}
			}

			@Override
			public void onTransportFailure(
					CreateUserFromFacebookRequest request) {
				callback.connectFail(null);
			}
		});

	}
	
	protected interface ConnectToFacebookCallback {
		
		void connectSuccess();
		
		void connectFail(Map<String, String> reasonMap);
	}
	
	protected void authenticationComplete() {
		
		authenticationComplete(RESULT_OK);
	}
	
	/**
	 * Ends the screen-view timed event, sets the result for the calling activity and finishes; the
	 * no-argument form uses RESULT_OK.
	 */
	protected void authenticationComplete(int resultCode) {
		
		stopScreenViewEvent();
		setResult(resultCode);
		_activityFinished = true;
		finish();
	}
	
	public boolean shouldAuthWithPridevia() {
		return true;
	}
	
	@Override
	public void onGameServiceErrorSet(GameService.ErrorState error) {
		super.onGameServiceErrorSet(error);
		Log.i(TAG, "onGameServiceErrorSet " + error);
		// The error screen opens only when this activity is visible and none is already open;
		// REAUTHENTICATION_FAILED and NO_USER_CREDENTIALS never open it from here.
		if (this.isVisible() && (!errorActivityStarted) && 
				error != GameService.ErrorState.REAUTHENTICATION_FAILED && error != GameService.ErrorState.NO_USER_CREDENTIALS) {
			
			Intent errorActivity = new Intent(this, ErrorDialogActivity.class);
			if (error == GameService.ErrorState.UNCONFIRMED_USER) {
				errorActivity.putExtra("userNameOrEmail", _userNameOrEmail);
			}
			startActivityForResult(errorActivity, ERROR_REQUEST_CODE);
			errorActivityStarted = true;
		}
	}
	
	/**
	 * Remembers the event and starts it as timed. Starting another before stopping replaces the
	 * reference, so only the latest one is ended.
	 */
	protected void startScreenViewEvent(Tracking.Event event) {
		
		_screenViewEvent = event;
		Tracking.get(this).logEvent(event, true);
	}
	
	protected void stopScreenViewEvent() {
		
		// The null check makes stopping idempotent, so a second call does nothing.
		if (_screenViewEvent != null) {
			Tracking.get(this).endTimedEvent(_screenViewEvent);
			_screenViewEvent = null;
		}
	}
	
	/**
	 * Same pattern for the Facebook attempt; every connector callback calls stopFbAuthEvent.
	 */
	protected void startFbAuthEvent(Tracking.Event event) {
		
		_fbAuthEvent = event;
		Tracking.get(this).logEvent(event, true);
	}
	
	protected void stopFbAuthEvent() {
		
		if (_fbAuthEvent != null) {
			Tracking.get(this).endTimedEvent(_fbAuthEvent);
			_fbAuthEvent = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any login progress dialog still showing so it does not outlive the activity's
		// window.
		if(_loginProgress != null) {
			_loginProgress.dismiss();
		}
		super.onDestroy();
	}	
}
