package com.pridevia.android.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pridevia.radio.R;

/**
 * Generic Facebook Login button
 *
 */
public class FacebookLoginButton extends ImageView {

	/** the session listener */
	private SessionListener sessionListener = new SessionListener();

	/** the facebook wrapper */
	private Facebook fb;

	/** the preferences for storing sessions between invocations */
	private SharedPreferences preferences;

	/** the handler to post information back to the ui */
	private Handler handler;

	/** the context for the UI thread */
	private Activity context;

	/** the permissions to request on login; */
	private String[] permissions;

	/**
	 * Constructors
	 * @param context
	 * @param attrs
	 */
	public FacebookLoginButton(Context context) {

		super(context);
	}

	public FacebookLoginButton(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	/**
	 * Initialize the button with Concrete Activity
	 * @param context
	 * @param fb
	 */
	public void init(Activity context, Facebook fb) {

		// Delegates with an empty array rather than null, so authorize always receives a
		// permissions array.
		init(context, fb, new String[]{});
	}

	/**
	 * Initialize the button with Concrete Activity
	 * @param context
	 * @param fb
	 * @param permissions The permissions needed for the app for logging in
	 */
	public void init(Activity context, Facebook fb, String[] permissions) {

		this.context = context;
		this.fb = fb;
		this.permissions = permissions;
		// The handler binds to the thread that calls init, and logout completion is posted to it,
		// so init must run on the UI thread.
		this.handler = new Handler();
		// Preferences are private to this Activity.
		this.preferences = context.getPreferences(Context.MODE_PRIVATE);

		// set default icon based on the state of the session
		this.setImageResource(fb.isSessionValid()? R.drawable.on_the_air: R.drawable.fbconnect);
		// The one listener gets both auth and logout events, so the icon follows the session
		// whichever side reports the change.
		SessionEvents.addAuthListener(sessionListener);
		SessionEvents.addLogoutListener(sessionListener);
		this.setOnClickListener(new ButtonOnClickListener());
	}

	/**
	 * Make and logout request
	 */
	public void logout() {

		// dispatch an event
		SessionEvents.onLogoutBegin();
		// Logout runs asynchronously, and the icon only changes once FacebookLogoutRequestListener
		// reports completion.
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb);
		asyncRunner.logout(getContext(), new FacebookLogoutRequestListener());
	}

	/*********************************************************************
	 *
	 * FACEBOOK IMPLEMENTATIONS
	 *
	 */

	/**
	 * Track session and modify button accordingly
	 */
	private class SessionListener
	implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		private static final String TAG = "SessionListener";

		/**
		 * Saves the session first, then switches the icon to the logged-in image.
		 */
		public void onAuthSucceed() {

			// save session configs
			SessionStore.save(fb, getContext());
			Log.v(TAG, "SessionListener::onAuthSucceed() !");
			
			// toggle icon
			setImageResource(R.drawable.on_the_air);
		}

		public void onAuthFail(String error) {
			// nothing yet
		}

		public void onLogoutBegin() {
			// nothing yet
		}

		public void onLogoutFinish() {

			Log.v(TAG, "onLogoutFinish()");
			// Clears the stored session before the icon is reset, so nothing stale is restored on
			// the next start.
			SessionStore.clear(getContext());
			setImageResource(R.drawable.fbconnect);
		}
	}

	/**
	 * Facebook Login Dialog Listener,
	 * CallBack to FB API request when the dialog closes
	 */
	private final class FacebookLoginDialogListener
	implements Facebook.DialogListener {

		public void onComplete(Bundle values) {

			Log.v("FacebookLoginDialogListener",
					"login completed, saving access token, expires in: " + fb.getAccessExpires());

			// We've successfully logged in,
			// dispatch an event to save the session
			SessionStore.save(fb, context);
			// The session is saved before the success event goes out, so listeners already find it
			// stored.
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			// Cancelling is reported as a login error with a fixed message, not as its own event.
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Callback with logout request make
	 */
	private class FacebookLogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// The request can complete off the UI thread; posting makes the logout listeners,
			// which change the image, run on the handler's thread.
			handler.post(new Runnable() {
				public void run() {
					Log.v("FacebookLogoutRequestListener", " logging out");
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * The onclick listener for this button hook
	 */
	private final class ButtonOnClickListener implements OnClickListener {

		public void onClick(View v) {

			// Login or logout, depending on the current state.
			if (FacebookLoginButton.this.fb.isSessionValid()) {
				Log.v("FB", "FacebookLoginButton::onClick() session is still valid");
				logout();
			}

			else {
				Log.v("FB", "FacebookLoginButton::onClick() authorizing new session");
				// Authorization needs the Activity passed to init, not the view's own context.
				FacebookLoginButton.this.fb.authorize(FacebookLoginButton.this.context,
						permissions,
						new FacebookLoginDialogListener());
			}
		}
	}
}
