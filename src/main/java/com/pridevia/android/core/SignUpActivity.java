/*
 * Runs the account sign-up screen: once the screen is ready and visible it wires the form, checks
 * usernames with the server, plays a spoken preview of a username, and creates an account then
 * signs in. Each server call goes through the game service's startRequest with a transport
 * callback. A successful create-account response chains straight into an authentication request
 * with the same username and password. Server reason maps become user-facing messages through
 * getErrorString, and failures are shown with the inherited showAuthFailureDialog. The
 * _loginProgress dialog and the handler come from the base login activity.
 */
package com.pridevia.android.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pridevia.android.core.PrideviaUserProperties.Gender;
import com.pridevia.android.core.Tracking.Event;
import com.pridevia.android.core.api.AuthenticateUserRequest;
import com.pridevia.android.core.api.CreateUserAccountRequest;
import com.pridevia.android.core.api.IsUserNameValidAndAvailableRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.TTSRequest;
import com.pridevia.android.service.GameService;
import com.pridevia.audio.PrideviaUserSignaturePlayer;
import com.pridevia.radio.R;

import java.util.Map;

public class SignUpActivity extends AbstractPrideviaLoginActivity {

	protected static final String TAG = "SignUpActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_screen_layout);
	}

	/**
	 * Listeners are attached here rather than in onCreate, so the game service their handlers call
	 * is expected to be connected; each call replaces the previous listeners on the same views.
	 */
	@Override
	public void onReadyAndVisible() {

		Button signUp = (Button)findViewById(R.id.signUpButton);
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.v(TAG, "Sign Up button clicked");
				Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_BUTTON_CLICKED);
				onSignUpClicked();
			}
		});

		final EditText usernameText = (EditText)findViewById(R.id.signUpUsername);
		final EditText emailText = (EditText)findViewById(R.id.signUpEmail);
		final EditText passwordText = (EditText)findViewById(R.id.signUpPassword);


		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);

		// SHOW_IMPLICIT only requests the keyboard for the username field; the system may decline
		// it.
		imm.showSoftInput(usernameText, InputMethodManager.SHOW_IMPLICIT);


		// Done on the username field moves focus to email, and Done on email moves it to password;
		// returning true consumes the action so the keyboard's default Done handling does not run.
		usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		    	Log.v(TAG, "USER EDITOR ACTION");
		        if (actionId == EditorInfo.IME_ACTION_DONE)
		        {
		        	Log.v(TAG, "ACTION DONE");
		        	emailText.requestFocus();
		            return true;
		        }
		        return false;
		    }
		});

		usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String username = ((EditText)v).getText().toString();
				// Leaving a non-empty username field runs a check that only reports errors: gender
				// is null and playOnSuccess is false, so nothing is played.
				if (!hasFocus && username.length() > 0) {
					checkUserName(username, null, false);
				}
			}
		});
		emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.v(TAG, "USER EDITOR ACTION");
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Log.v(TAG, "ACTION DONE");
					passwordText.requestFocus();
					return true;
				}
				return false;
			}
		});

		TextView signUpDisclaimer = (TextView)findViewById(R.id.signUpDisclaimer);
		signUpDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
		// LinkMovementMethod is what makes the anchors in this HTML text respond to taps.
		signUpDisclaimer.setText(Html.fromHtml("By clicking the \"I Want In\" button, I certify that I have read and agreed to the <a href='http://www.airwave.example/terms'>Airwave Terms of Service</a> and <a href='http://www.airwave.example/privacy'>Privacy Policy</a>."));

		final ImageView  playButton = (ImageView)findViewById(R.id.signUpPlay);
		// Play hides the button behind a spinner and checks the username before any playback; the
		// check's failure paths and the playback completion put the button back.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				final EditText usernameText = (EditText)findViewById(R.id.signUpUsername);
				String username = usernameText.getText().toString();
				Gender gender = getGender();

				final ProgressBar playButtonSpinner = (ProgressBar)findViewById(R.id.signUpPlaySpinner);
				playButton.setVisibility(View.INVISIBLE);
				playButtonSpinner.setVisibility(View.VISIBLE);

				// With playOnSuccess true, a passing check goes on to playUsername with the
				// selected gender, which may still be UNKNOWN here.
				checkUserName(username, gender, true);
			}
		});

		// Records a screen-view event each time the screen becomes ready and visible.
		startScreenViewEvent(Event.SIGN_UP_SCREEN);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Form fields
	
	private Gender getGender()
	{
		Gender gender = Gender.UNKNOWN;

		final RadioGroup genderGroup = (RadioGroup)findViewById(R.id.signUpGender);
		int radioButtonId = genderGroup.getCheckedRadioButtonId();
		// -1 means no button is checked; any checked id other than signUpMale maps to FEMALE.
		if (radioButtonId == -1) {
			gender = Gender.UNKNOWN;
		}
		else {
			gender = radioButtonId == R.id.signUpMale? Gender.MALE : Gender.FEMALE;
		}
		return gender;
	}


	///////////////////////////////////////////////////////////////////////////////
	// Authentication
	
	private void onSignUpClicked() {
		final EditText usernameTextField = (EditText) findViewById(R.id.signUpUsername);
		final EditText emailTextField = (EditText) findViewById(R.id.signUpEmail);
		final EditText passwordTextField = (EditText) findViewById(R.id.signUpPassword);

		final String usernameStr = usernameTextField.getText().toString();
		final String emailStr = emailTextField.getText().toString();
		final String passwordStr = passwordTextField.getText().toString();

		// Fields are checked in the order username, email, password, gender, and only the first
		// missing one is reported; with email and password both empty, only the email message
		// appears.
		if (usernameStr.length() == 0) {
			showAuthFailureDialog("Item missing", "You must enter a username");
		} else if (emailStr.length() == 0) {
			showAuthFailureDialog("Item missing", "You must enter an email address");
		} else if (passwordStr.length() == 0) {
			showAuthFailureDialog("Item missing", "You must enter a password");
		} else {
			final Gender gender = getGender();
			if (gender == Gender.UNKNOWN) {
				showAuthFailureDialog("Item missing", "You must select Male or Female");			
			}
			else {
				// This timed event is ended in both authentication callbacks, in the null-service
				// branch and in the create-account transport failure.
				Tracking.get(this).logEvent(Event.SIGN_UP_CREATE_ACCOUNT, true);
				// Indeterminate and not cancelable (last two arguments true, false); every branch
				// of the callbacks below dismisses it.
				_loginProgress = ProgressDialog.show(
						SignUpActivity.this, "", "Creating account on Airwave ...", true, false);

				GameService gs = getGameService();

				// Sign-in only follows creation: AuthenticateUserRequest is sent only when the
				// create response result is true, using the captured username and password, and
				// authenticationComplete runs only when that request also succeeds.
				gs.startRequest(new CreateUserAccountRequest(usernameStr, emailStr, passwordStr, gender), new PrideviaTransportCallback<CreateUserAccountRequest, CreateUserAccountRequest.Response>() {

					@Override
					public void onTransportSuccess(CreateUserAccountRequest request,
							CreateUserAccountRequest.Response response) {
						if (response.result) {
							// The service is looked up again because it can disconnect while the
							// create request is in flight; a null service is reported as a
							// communication failure.
							GameService gs = getGameService();
							if (gs != null) {
								gs.startRequest(new AuthenticateUserRequest(usernameStr, passwordStr), new PrideviaTransportCallback<AuthenticateUserRequest, AuthenticateUserRequest.Response>() {

									@Override
									public void onTransportSuccess(AuthenticateUserRequest request,
											AuthenticateUserRequest.Response response) {
										Tracking.get(SignUpActivity.this).endTimedEvent(Event.SIGN_UP_CREATE_ACCOUNT);

										_loginProgress.dismiss();
										if (response.result) {
											authenticationComplete();
										} else {
											Log.i(TAG, "authentication failed ");
											String errorString = getErrorString(response.reasonMap);
											Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_CREATE_FAILURE);
											// getErrorString as overridden below returns a message
											// on every path, so this dialog appears for each false
											// authentication result.
											if (errorString != null)
											{
												showAuthFailureDialog("Problem creating Airwave account", errorString);
											}
										}
									}

									@Override
									public void onTransportFailure(
											AuthenticateUserRequest request) {
										Tracking.get(SignUpActivity.this).endTimedEvent(Event.SIGN_UP_CREATE_ACCOUNT);
										Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_CREATE_TRANSPORT_FAILURE);

										Log.i(TAG, "Transport failure for request ");
										_loginProgress.dismiss();		
										showAuthFailureDialog("Problem creating Airwave account", "Could not communicate with Airwave");			
									}

								});
							}
							else {
								Tracking.get(SignUpActivity.this).endTimedEvent(Event.SIGN_UP_CREATE_ACCOUNT);
								Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_CREATE_FAILURE);
								Log.i(TAG, "unable to complete. game service is null");
								_loginProgress.dismiss();		
								showAuthFailureDialog("Problem creating Airwave account", "Could not communicate with Airwave");
							}
						} else {
							Log.i(TAG, "authentication failed ");
							Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_CREATE_FAILURE);
							_loginProgress.dismiss();
							// The create response's reason map can name email, username or
							// password problems, which getErrorString turns into one message.
							String errorString = getErrorString(response.reasonMap);
							if (errorString != null)
							{
								showAuthFailureDialog("Problem creating Airwave account", errorString);							
							}
						}
					}

					@Override
					public void onTransportFailure(
							CreateUserAccountRequest request) {
						Tracking.get(SignUpActivity.this).endTimedEvent(Event.SIGN_UP_CREATE_ACCOUNT);
						Tracking.get(SignUpActivity.this).logEvent(Event.SIGN_UP_CREATE_TRANSPORT_FAILURE);

						Log.i(TAG, "Transport failure for request ");
						_loginProgress.dismiss();		
						showAuthFailureDialog("Problem creating Airwave account", "Could not communicate with Airwave");
					}
				});
			}
		}
	}


	private void playUsername(String username, Gender gender)
	{
		// An empty username sends no speech request.
		if (username.length() != 0) {
			final ImageView playButton = (ImageView)findViewById(R.id.signUpPlay);
			final ProgressBar playButtonSpinner = (ProgressBar)findViewById(R.id.signUpPlaySpinner);
			GameService gs = getGameService();
			// On success the response url is played by the audio playback service, and the spinner
			// is swapped back for the button only when playback completes.
			gs.startRequest(new TTSRequest(username, gender), new PrideviaTransportCallback<TTSRequest, TTSRequest.Response>() {
				@Override
				public void onTransportFailure(TTSRequest request) {
					showPlayButton();
				}
				@Override
				public void onTransportSuccess(TTSRequest request, TTSRequest.Response response) {
					TTSRequest.TTSData ttsData = response.result;
					if (ttsData != null && ttsData.url!= null) {
						Uri signatureUrl = Uri.parse(ttsData.url);

						getAudioPlaybackService().playUri(signatureUrl, new PrideviaUserSignaturePlayer.OnCompletionListener() {
							@Override
							public void onCompletion() {
								playButton.setVisibility(View.VISIBLE);
								playButtonSpinner.setVisibility(View.INVISIBLE);
							}
						});
					}
					else {
						// Nothing to play, restore the play button
						showPlayButton();
					}
				}
			});			
		}
	}

	/** Service callbacks run on the GameService thread: the views change on this screen's handler. */
	private void showPlayButton() {
		// Posting through the handler lets transport callbacks restore the button without touching
		// views off the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.signUpPlay).setVisibility(View.VISIBLE);
				findViewById(R.id.signUpPlaySpinner).setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Shared by the on-blur check and the play flow; with playOnSuccess false a valid name leads
	 * to nothing further.
	 */
	private void checkUserName(final String username, final Gender gender, final boolean playOnSuccess) {
		GameService gs = getGameService();
		gs.startRequest(new IsUserNameValidAndAvailableRequest(username), new PrideviaTransportCallback<IsUserNameValidAndAvailableRequest, IsUserNameValidAndAvailableRequest.Response>() {

			@Override
			public void onTransportSuccess(IsUserNameValidAndAvailableRequest request, IsUserNameValidAndAvailableRequest.Response response) {
				// A false result without a "userName" reason still counts as passing, so only
				// username problems stop playback; a false result with just an "email" reason
				// still plays.
				if (response.result || response.reasonMap.get("userName") == null)
				{
					if (playOnSuccess)
					{
						playUsername(username, gender);
					}
				}
				else {
					// Show dialog
					showAuthFailureDialog(username, getErrorString(response.reasonMap));
					// Restores the play button after the error dialog so a failed check from the
					// play flow leaves the screen usable.
					showPlayButton();
				}
			}

			@Override
			public void onTransportFailure(IsUserNameValidAndAvailableRequest request) {
				showPlayButton();
			}
			
		});
	}
	
	@Override
	protected String getErrorString(Map<String, String> reasonMap) {
		final String error = reasonMap.get("error");
		if (error != null)
		{
			if (error.equals("bannedUser")) {
				return "Currently banned from Airwave";
			}
			else if (error.equals("tooManyAccounts")) {
				return "No more new accounts from this device";
			}
		}
		
		final String email = reasonMap.get("email");
		if (email != null)
		{
			if (email.equals("taken")) {
				return "An account already exists with this email address";
			}
			else if (email.equals("malformed")) {
				return "Invalid email address";
			}
		}

		// Reached only when neither "error" nor "email" held a recognised value.
		final String userName = reasonMap.get("userName");
		if (userName != null)
		{
			if (userName.equals("taken")) {
				return "This username is unavailable";
			}
			else if (userName.equals("invalidCharacters")) {
				return "Usernames may only contain a letter or number, followed by letters, numbers, or underscore (_)";
			}
			else if (userName.equals("unavailable")) {
				return "Username is unavailable";
			}
			else if (userName.equals("tooShortOrSmall")) {
				return "Username is too short";
			}
			else if (userName.equals("tooLongOrLarge")) {
				return "Username is too long";
			}
		}

		final String password = reasonMap.get("password");
		if (password != null)
		{
			if (password.equals("tooShortOrSmall")) {
				return "Password is too short";
			}
			else if (password.equals("tooLongOrLarge")) {
				return "Password is too long";
			}
		}

		return "An unexpected error occurred";
	}
}
