/*
 * Shows the options screen as a tab inside a PrideviaTabWidget, which it reaches through
 * getParent() for logout, back and menu handling. Tapping connect runs the Facebook sign-in
 * through FacebookConnector with facebookCallback. On success the uid and token go to the server
 * in a ConnectFacebookAccountRequest, and only a positive result stores the uid. showFacebookState
 * reads the stored uid on every resume and after a successful connect, and switches between the
 * connect button and the connected marker. onResume and onPause bracket a timed tracking event for
 * the screen.
 */
package com.pridevia.android.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.ConnectFacebookAccountRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.service.GameService;
import com.pridevia.android.service.PrideviaSystemConfiguration;
import com.pridevia.radio.R;

/**
 * The options tab: connect Facebook, send feedback, how to play, about, and log out.
 */
public class OptionsActivity extends AbstractPrideviaLoginActivity {
	private static final String TAG = "OptionsActivity";

	private View connectFacebook;
	private View facebookConnected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_layout);

		connectFacebook = findViewById(R.id.optionsConnectToFB);
		facebookConnected = findViewById(R.id.optionsFBConnected);
		connectFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.get(OptionsActivity.this).logEvent(Tracking.Event.OPTIONS_FB_CONNECT_CLICKED);
				// The timed auth event started here is ended by stopFbAuthEvent on every callback
				// path, cancel included.
				startFbAuthEvent(Tracking.Event.OPTIONS_FB_AUTH);
				// facebookCallback is an instance field set when the activity is constructed, so
				// it is ready before any click.
				FacebookConnector.getInstance(OptionsActivity.this).authenticateUser(OptionsActivity.this, facebookCallback);
			}
		});

		findViewById(R.id.optionsSendFeedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = PrideviaSystemConfiguration.get(OptionsActivity.this).getFeedbackEmail();
				// ACTION_SENDTO with a mailto URI lets only mail apps take the intent, with the
				// configured feedback address as recipient.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
			}
		});

		// About and how to play are tabs of the tab widget, reached through its links.
		findViewById(R.id.optionsHowToPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.get(OptionsActivity.this).logEvent(Tracking.Event.OPTIONS_HOW_TO_PLAY_CLICKED);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://howToPlay")));
			}
		});

		findViewById(R.id.optionsAboutPridevia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.get(OptionsActivity.this).logEvent(Tracking.Event.OPTIONS_ABOUT_CLICKED);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://about")));
			}
		});

		findViewById(R.id.optionsLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.get(OptionsActivity.this).logEvent(Tracking.Event.OPTIONS_LOGOUT_CLICKED);
				((PrideviaTabWidget) getParent()).logout();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The true flag starts a timed event that onPause ends, so the tracked time covers the
		// span while this screen is resumed.
		Tracking.get(this).logEvent(Tracking.Event.ACTIVITY_OPTIONS, true);
		showFacebookState();
	}

	@Override
	protected void onPause() {
		Tracking.get(this).endTimedEvent(Tracking.Event.ACTIVITY_OPTIONS);
		super.onPause();
	}

	private void showFacebookState() {
		String fbUid = PrideviaUserProperties.getInstance().getCurrentUserFacebookUid();
		// A null or empty uid counts as not connected. A failed server connect stores null, so the
		// connect button shows again.
		boolean connected = fbUid != null && fbUid.length() > 0;
		connectFacebook.setVisibility(connected ? View.GONE : View.VISIBLE);
		facebookConnected.setVisibility(connected ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		PrideviaTabWidget parent = (PrideviaTabWidget) getParent();
		// Without a parent tab widget, the activity falls back to the platform back handling,
		// which finishes it.
		if (parent != null) {
			parent.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU opens the tab widget's main menu, and counts as handled even with no parent.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			PrideviaTabWidget parent = (PrideviaTabWidget) getParent();
			if (parent != null) {
				parent.notifyMenuPressed(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The user is signed in already: Facebook gives the uid and token, and the server connects
	 * them to the user's account.
	 */
	@Override
	public boolean shouldAuthWithPridevia() {
		return false;
	}

	/**
	 * The tab widget shows the error screen for its tabs.
	 */
	@Override
	public void onGameServiceErrorSet(GameService.ErrorState error) {
	}

	/**
	 * Every path first ends the auth event. Only the two server-side outcomes change the stored
	 * uid; the Facebook-side failures just show a dialog.
	 */
	private final FacebookConnector.FacebookConnectorCallback facebookCallback = new FacebookConnector.FacebookConnectorCallback() {

		@Override
		public void onAuthSucceeded(final String fbuid, String accessToken) {
			stopFbAuthEvent();
			getGameService().startRequest(new ConnectFacebookAccountRequest(fbuid, accessToken),
					new PrideviaTransportCallback<ConnectFacebookAccountRequest, ConnectFacebookAccountRequest.Response>() {

				@Override
				public void onTransportSuccess(ConnectFacebookAccountRequest request, ConnectFacebookAccountRequest.Response response) {
					// Only a true result records the uid. The view update is posted with
					// runOnUiThread because it changes views from inside the transport callback.
					if (response.result) {
						PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(fbuid);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showFacebookState();
							}
						});
					} else {
						Log.i(TAG, "connect failed " + response.reasonMap);
						// Clearing the uid makes the next showFacebookState show the connect
						// button, even if a uid was stored earlier.
						PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(null);
						showAuthFailureDialog("Facebook Connect", "Could not connect to Facebook");
					}
				}

				@Override
				public void onTransportFailure(ConnectFacebookAccountRequest request) {
					// A transport failure is handled like a refused connect.
					PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(null);
					showAuthFailureDialog("Facebook Connect", "Could not connect to Facebook");
				}
			});
		}

		@Override
		public void onNoFbUid() {
			stopFbAuthEvent();
			showAuthFailureDialog("Facebook Connect", "Could not get Facebook credentials");
		}

		@Override
		public void onAuthFailed(AuthenticateUserByFacebookRequest.Response response, String fbuid, String accessToken) {
			stopFbAuthEvent();
			showAuthFailureDialog("Facebook Connect", "Could not connect to Facebook");
		}

		@Override
		public void onCancel() {
			// A cancel ends the auth event and shows no dialog.
			stopFbAuthEvent();
		}
	};
}
