/*
 * Runs the sign-in screen: onCreate sets the layout, and onReadyAndVisible, called through the
 * base class, wires the sign-in button, the keyboard actions, the forgot link and the Facebook
 * link. Credential sign-in goes through onLoginClicked, which checks that both fields are
 * non-empty, shows a blocking progress dialog held in the inherited _loginProgress, and sends an
 * AuthenticateUserRequest through getGameService(). Its callback ends the timed LOGIN_SIGN_IN
 * event, then either calls authenticationComplete or dismisses the dialog and shows a failure
 * dialog, skipping the UI work once _activityFinished is set. Facebook sign-in reuses
 * _loginProgress and hands off to FacebookConnector with the base class's connectorCallback.
 */
package com.pridevia.android.core;

import static com.pridevia.android.core.Tracking.Event.LOGIN_FB_AUTH;
import static com.pridevia.android.core.Tracking.Event.LOGIN_FB_LOGIN_CLICKED;
import static com.pridevia.android.core.Tracking.Event.LOGIN_FORGOT_CLICKED;
import static com.pridevia.android.core.Tracking.Event.LOGIN_SIGN_IN;
import static com.pridevia.android.core.Tracking.Event.LOGIN_SIGN_IN_AUTH_FAILURE;
import static com.pridevia.android.core.Tracking.Event.LOGIN_SIGN_IN_CLICKED;
import static com.pridevia.android.core.Tracking.Event.LOGIN_SIGN_IN_TRANSPORT_FAILURE;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevia.android.core.api.AuthenticateUserRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SendForgotPasswordRequest;
import com.pridevia.radio.R;

public class LoginActivity extends AbstractPrideviaLoginActivity {
	
	protected static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The findViewById lookups in onReadyAndVisible depend on this layout already being set.
		setContentView(R.layout.login_screen_layout);
	}

	/**
	 * Each setOn...Listener call replaces any earlier listener, so running this method again does
	 * not stack duplicate handlers.
	 */
	@Override
	public void onReadyAndVisible() {
		Button signIn = (Button)findViewById(R.id.loginButton);
		signIn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Sign In button clicked");
				Tracking.get(LoginActivity.this).logEvent(LOGIN_SIGN_IN_CLICKED);
				onLoginClicked();
			}
		});

		final EditText usernameText = (EditText)findViewById(R.id.loginUsername);
		final EditText passwordText = (EditText)findViewById(R.id.loginPassword);
		
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT only asks for the keyboard, and the system may ignore it; focus is not
		// requested here.
		imm.showSoftInput(usernameText, InputMethodManager.SHOW_IMPLICIT);		
		
		
		usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				Log.v(TAG, "USER EDITOR ACTION");
				
				boolean result = false;
				// DONE on the username field moves focus to the password field. Returning true
				// consumes the action, so the default handling does not run; any other action
				// returns false and keeps its default behavior.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					Log.v(TAG, "ACTION DONE");
					passwordText.requestFocus();
					result = true;
				}
				
				return result;
				

			}
});
		
		
		
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.v(TAG, "PASSWORD EDITOR ACTION");
				boolean result = false;
				
				// Only GO submits the form. DONE and any other action fall through with false.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					Log.v(TAG, "ACTION SEND");
					onLoginClicked();
					result = true;
				}
				return result;
			}
		});
		
		
		TextView loginForgot = (TextView)findViewById(R.id.loginForgot);
		loginForgot.setText(Html.fromHtml("<b><u>Forgot?</u></b>"));
		loginForgot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Tracking.get(LoginActivity.this).logEvent(LOGIN_FORGOT_CLICKED);
				onForgotPasswordClick();
			}
		});
		
		TextView connectFB = (TextView)findViewById(R.id.loginConnectFB);
		connectFB.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Log.v(TAG, "FB connect clicked");
				Tracking.get(LoginActivity.this).logEvent(LOGIN_FB_LOGIN_CLICKED);

				startFbAuthEvent(LOGIN_FB_AUTH);

				// The arguments true and false make the dialog indeterminate and non-cancelable,
				// so the user cannot dismiss it; it stays up until code dismisses it.
				_loginProgress = ProgressDialog.show(LoginActivity.this, "", "Connecting to Facebook...", true, false);
				FacebookConnector fbConnector = FacebookConnector.getInstance(LoginActivity.this);
                fbConnector.authenticateUser(LoginActivity.this, connectorCallback);
			}
		});

		startScreenViewEvent(Tracking.Event.LOGIN_SCREEN);
	}
	
	/**
	 * Shared by the sign-in button and the password field's GO action.
	 */
	public void onLoginClicked(){
		TextView usernameTextField = (EditText)findViewById(R.id.loginUsername);
		TextView passwordTextField = (EditText)findViewById(R.id.loginPassword);
		String usernameStr = usernameTextField.getText().toString();
		String passwordStr = passwordTextField.getText().toString();
		
		//make sure neither string is length 0
		boolean validLogin = (usernameStr.length() != 0 && passwordStr.length() != 0);
		// If either field is empty, the method returns silently: no message is shown and no
		// request is sent.
		if (!validLogin) {
			return;
		}
		
		// The typed name is kept in the base-class field before the request starts.
		_userNameOrEmail = usernameStr;
        // Passing true starts a timed event; both transport callbacks close it with endTimedEvent,
        // so each request is timed from here to its reply.
        Tracking.get(this).logEvent(LOGIN_SIGN_IN, true);
        _loginProgress = ProgressDialog.show(LoginActivity.this, "", "Logging into Pridevia ...", true, false);
		
		getGameService().startRequest(new AuthenticateUserRequest(usernameStr, passwordStr),
				new PrideviaTransportCallback<AuthenticateUserRequest, AuthenticateUserRequest.Response>(){
					@Override
					public void onTransportSuccess(AuthenticateUserRequest theRequest, AuthenticateUserRequest.Response theResponse) {
                        Tracking.get(LoginActivity.this).endTimedEvent(LOGIN_SIGN_IN);
						// A reply can arrive after the activity has finished, so dialogs are
						// touched only while it is still alive. On success the progress dialog is
						// not dismissed here; that is left to authenticationComplete.
						if (!_activityFinished) {						
							if (theResponse.result) {
								authenticationComplete();
							}
							else {
								Log.i(TAG, "authentication failed ");

								Tracking.get(LoginActivity.this).logEvent(LOGIN_SIGN_IN_AUTH_FAILURE);

								_loginProgress.dismiss();						

								String errorMsg = getErrorString(theResponse.reasonMap);
								// When getErrorString yields null, the progress dialog is
								// dismissed but no error is shown, and the user stays on the form.
								if (errorMsg != null) {
									showAuthFailureDialog("Problem logging into Pridevia", errorMsg);
								}
							}
						}
					}
					@Override
					public void onTransportFailure(AuthenticateUserRequest theRequest) {
                        Tracking.get(LoginActivity.this).endTimedEvent(LOGIN_SIGN_IN);
						// The transport-failure event is logged before the _activityFinished
						// check, so it is recorded even after the screen has closed.
						Tracking.get(LoginActivity.this).logEvent(LOGIN_SIGN_IN_TRANSPORT_FAILURE);
						if (!_activityFinished) {
							Log.i(TAG, "Transport failure for request ");
							_loginProgress.dismiss();				
							showAuthFailureDialog("Problem logging into Pridevia", "Could not communicate with Pridevia");
						}
					}
			});
		
	}
	
	/**
	 * Pre-fills the dialog with whatever is in the username field, so a name typed before tapping
	 * the link carries over.
	 */
	public void onForgotPasswordClick(){
		
		// Build an alert dialog requesting either username or email

        //first create an EditText text field within the dialog
        final EditText input = new EditText(this); 
        input.setHint("Username or email");
        TextView usernameTextField = (EditText)findViewById(R.id.loginUsername);
        if(usernameTextField.getText().length() > 0){
        	input.setText(usernameTextField.getText());
        }
        
        new AlertDialog.Builder(this)
            .setTitle("FORGOT YOUR PASSWORD?")
            .setMessage("Enter your username or email and we'll email you a temporary password.")
            .setView(input)
            .setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Request a new password
                	final String usernameOrEmail = input.getText().toString();
                	// An empty entry sends nothing. The request is started without a callback, so
                	// the user gets no confirmation or error either way.
                	if(usernameOrEmail.length() > 0){
                		Log.v(TAG, "Requesting password for " + usernameOrEmail);
                		getGameService().startRequest(new SendForgotPasswordRequest(usernameOrEmail));
                	}
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // AlertDialog closes itself after any button press, so Cancel needs no code.
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            })
            .show();
	}


}
