/*
 * Lets a user who signed in with Facebook either prove ownership of an existing Pridevia account
 * or create a new Facebook-based one. onCreate fills the username from the intent extras, wires up
 * the sign-in, keyboard, forgot-password and create-account controls, and picks the prompt text
 * from the errorType extra. Signing in runs two requests in sequence: AuthenticateUserRequest with
 * the typed credentials, then on success ConnectFacebookAccountRequest with the current Facebook
 * uid and token. Creating an account chains CreateUserFromFacebookRequest and
 * AuthenticateUserByFacebookRequest the same way. Each chain shares the inherited _loginProgress
 * dialog, and each failure branch dismisses it before reporting.
 */
package com.pridevia.android.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.AuthenticateUserRequest;
import com.pridevia.android.core.api.ConnectFacebookAccountRequest;
import com.pridevia.android.core.api.CreateUserFromFacebookRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.core.api.SendForgotPasswordRequest;
import com.pridevia.android.service.GameService;
import com.pridevia.radio.R;

/**
 * Activity used to reconnect an existing Pridevia user to their account after they used
 * their non-Facebook Pridevia account to login via Facebook.
 */
public class FacebookReconnectActivity extends AbstractPrideviaLoginActivity  {
	protected static final String TAG = "FacebookReconnectActivity";  
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.facebook_reconnect_layout );
		
		Bundle extras = getIntent().getExtras();
		// errorType decides further down whether the create-account link is shown; userNameOrEmail
		// pre-fills the username field.
		String errorType = extras.getString("errorType"); 
		String userNameOrEmail = extras.getString("userNameOrEmail");

		
		// set button click handlers 
		Button signIn = (Button) findViewById(R.id.fbReconnectButton);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG,"Sign In button clicked");
				onReconnectClicked();
			}
		});		
		
		//set up input fields
		final EditText usernameText = (EditText) findViewById(R.id.fbReconnectUsername);
		usernameText.setText(userNameOrEmail);
		
		final EditText passwordText = (EditText) findViewById(R.id.fbReconnectPassword);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method to show the keyboard for the password field; SHOW_IMPLICIT means
		// the request may be ignored.
		mgr.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
		
		usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    Log.v(TAG,"USER EDITOR ACTION");
			    // Done on the username field moves focus to the password field instead of
			    // submitting; returning true consumes the action, and any other action returns
			    // false so default handling goes on.
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	Log.v(TAG,"ACTION DONE");
			        passwordText.requestFocus();
			        return true;
			    }
			    return false;
			}
		});
		
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    Log.v(TAG,"PASSWORD EDITOR ACTION");
			    // Only the Go action submits from the password field, taking the same path as the
			    // sign-in button.
			    if (actionId == EditorInfo.IME_ACTION_GO) {
			    	Log.v(TAG,"ACTION SEND");
			        onReconnectClicked();
			        return true;
			    }
			    return false;
			}
		});
		
		// set up forgot password link
		TextView reconnectForgot = (TextView) findViewById(R.id.fbReconnectForgot);		
		reconnectForgot.setText( Html.fromHtml("<b><u>Forgot?</u></b>") ); 
		reconnectForgot.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForgotPasswordClick();
				
			}			
		});
		
		// set up the reconnect text
		TextView reconnectText = (TextView) findViewById(R.id.fbReconnectText);
		
		// create new user link
		TextView createNew = (TextView) findViewById(R.id.fbReconnectCreateNew);
		// Both of these error types mean the user signed in before, so only the password prompt is
		// offered and the create-account link is hidden; any other value shows the link with its
		// reconnect-or-create text.
		if ( errorType.equals( "unconnectedConfirmedUser" ) ||
			 errorType.equals( "unconnectedKnownUser" ) ) {
			reconnectText.setText("We've detected that you previously signed into Pridevia.  Please enter your Pridevia password to continue:");
			createNew.setVisibility( View.GONE );
		}
		else {
			createNew.setText( Html.fromHtml("<b><u>Create New Account</u></b>") ); 
			reconnectText.setText("Your Facebook account was previously connected with a Pridevia username. Enter your Pridevia password to reconnect to your account.\n\nOR click the \"Create New Account\" link");
			createNew.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG,"create new clicked");
					// The progress dialog is shown before the request chain starts because every
					// failure callback in onCreateNewAccount dismisses _loginProgress.
					_loginProgress = ProgressDialog.show(FacebookReconnectActivity.this, "", "Connecting to Facebook...", true, false );
					onCreateNewAccount();
				}			
			});
		}		
	}
	
	
	/**
	 * Creates a Pridevia user from the current Facebook uid and token, then logs in again with the
	 * same pair. Both values are read once, so both requests use the same credentials.
	 */
	protected void onCreateNewAccount() {
		final String fbUid = FacebookConnector.getInstance( this ).getFacebookUid();
		final String accessToken = FacebookConnector.getInstance( this ).getAccessToken();
		
		getGameService().startRequest( 
				new CreateUserFromFacebookRequest(fbUid, accessToken),
				new PrideviaTransportCallback<CreateUserFromFacebookRequest, CreateUserFromFacebookRequest.Response> () {
					
					@Override
					public void onTransportSuccess(
							CreateUserFromFacebookRequest request, final CreateUserFromFacebookRequest.Response response) {
						
						// Once the account is created, logging in again by Facebook with the same
						// uid and token is the step that completes authentication; the progress
						// dialog stays open across both requests.
						if ( response.result ) {
							
							// reinitiate authentication with Facebook
							getGameService().startRequest(
									new AuthenticateUserByFacebookRequest(fbUid,accessToken, false), 
									new PrideviaTransportCallback<AuthenticateUserByFacebookRequest,AuthenticateUserByFacebookRequest.Response> () {
										@Override
										public void onTransportSuccess(
												AuthenticateUserByFacebookRequest request,
												AuthenticateUserByFacebookRequest.Response response) {
											if ( response.result ) {
												// Only the fully successful path ends in
												// authenticationComplete; the dialog is not
												// dismissed here.
												authenticationComplete( RESULT_AUTH_COMPLETE );
											} else {
												Log.i(TAG,"authentication failed ");
												_loginProgress.dismiss();
												String errorString = getErrorString( response.reasonMap );
												// A failed login shows a dialog only when
												// getErrorString gives a message for reasonMap;
												// otherwise only the progress dialog is dismissed.
												if ( errorString != null )
													showAuthFailureDialog( "Problem logging into Pridevia", errorString );										
											}								
										}
			
										@Override
										public void onTransportFailure(
												AuthenticateUserByFacebookRequest request) {
											Log.i(TAG,"Transport failure for request ");
											_loginProgress.dismiss();
											showAuthFailureDialog("Problem logging into Pridevia", "Could not communicate with Pridevia", false );
										}
									
							});

						}
						else {
							// The server answered but refused creation, which is reported
							// differently from the transport failure below, where no answer
							// arrived.
							_loginProgress.dismiss();
							showAuthFailureDialog( null, "We could not create a new Pridevia account for your Facebook account. Connect to an existing Pridevia account or sign up with a new, non-Facebook account" );
						}
						
					}
					@Override
					public void onTransportFailure(
							CreateUserFromFacebookRequest request) {
						_loginProgress.dismiss();
						showAuthFailureDialog( null, "We could not create a new Pridevia account for your Facebook account at this time." );
						
					}
		
		});
		
	}
	
	
	/** Called if the reconnect Button is clicked */
	public void onReconnectClicked() {
		final EditText usernameTextField = (EditText) findViewById(R.id.fbReconnectUsername);
		final EditText passwordTextField = (EditText) findViewById(R.id.fbReconnectPassword);
		
		String usernameStr= usernameTextField.getText().toString();
		String passwordStr = passwordTextField.getText().toString();
		
		// If either field is empty, nothing is sent and no message is shown; the tap is ignored.
		if ( usernameStr.length() != 0 && passwordStr.length() != 0 ) {			
			// The entered name is kept in the inherited _userNameOrEmail before the request
			// starts, so it is stored whatever the outcome.
			_userNameOrEmail = usernameStr;

			_loginProgress = ProgressDialog.show(FacebookReconnectActivity.this, "", "Logging into Pridevia ...", true, false);
			getGameService().startRequest(
				new AuthenticateUserRequest(usernameStr, passwordStr),
				new PrideviaTransportCallback<AuthenticateUserRequest, AuthenticateUserRequest.Response>() {		
					@Override
					public void onTransportSuccess( AuthenticateUserRequest request, AuthenticateUserRequest.Response response ) {
						if ( response.result ) {
							// The password check passed; the progress dialog stays open while the
							// second request links the Facebook account to this user.
							connectToFacebook();
						} else {
							Log.i(TAG,"authentication failed ");
							_loginProgress.dismiss();
							String errorString = getErrorString( response.reasonMap );	
							if ( errorString != null )
								showAuthFailureDialog( "Problem logging into Pridevia", errorString );										
						}
					}
		
					@Override
					public void onTransportFailure( AuthenticateUserRequest request ) {
						Log.i(TAG,"Transport failure for request ");
						_loginProgress.dismiss();
						showAuthFailureDialog( "Problem logging into Pridevia", "Could not communicate with Pridevia", false );
					}			 
				}
			);	
		}
	}
	
	/** Connect to Facebook */
	protected void connectToFacebook() {
		// The uid and token come from FacebookConnector at call time, and the captured fbUid is
		// the value saved after a successful connect.
		final String fbUid = FacebookConnector.getInstance( this ).getFacebookUid();
		final String accessToken = FacebookConnector.getInstance( this ).getAccessToken();
			
		getGameService().startRequest(
			new ConnectFacebookAccountRequest( fbUid, accessToken ),
			new PrideviaTransportCallback<ConnectFacebookAccountRequest, ConnectFacebookAccountRequest.Response>() {		
				@Override
				public void onTransportSuccess( ConnectFacebookAccountRequest request, ConnectFacebookAccountRequest.Response response ) {
					if ( response.result ) {
						// The Facebook uid is recorded for the current user only after the server
						// confirms the link.
						PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(fbUid);
						authenticationComplete( RESULT_AUTH_COMPLETE );
					} else {
						Log.i(TAG,"connect failed ");
						_loginProgress.dismiss();
						String errorString = getErrorString( response.reasonMap );	
						// The message shown is fixed text; reasonMap only decides whether a dialog
						// appears at all.
						if ( errorString != null )
							showAuthFailureDialog( null, "You successfully logged into Pridevia, but we could not connect your Facebook account to your Pridevia account", true );										
					}
				}
	
				@Override
				public void onTransportFailure( ConnectFacebookAccountRequest request ) {
					Log.i(TAG,"Transport failure for request ");
					_loginProgress.dismiss();
					showAuthFailureDialog( null, "You successfully logged into Pridevia, but we could not connect your Facebook account to your Pridevia account at this time", true );
				}			 
			}
		);	
	}	

	/**
	 * Opens a dialog asking for a username or email and sends a forgot-password request for it.
	 */
	public void onForgotPasswordClick() {
		final EditText input = new EditText(this);
		input.setHint("Username or email");
		
		EditText usernameText = (EditText)findViewById(R.id.fbReconnectUsername);
		// Pre-fills the dialog with whatever is already typed in the main username field, but only
		// when that field is non-empty.
		if ( usernameText.getText().length() > 0 )
			input.setText(usernameText.getText());
		
		new AlertDialog.Builder(this)
			.setTitle("FORGOT YOUR PASSWORD?")
			.setMessage("Enter your username or email and we'll email you a temporary password.")
			.setView(input)
			.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				  Editable email = input.getText();
				  String emailString = email.toString();
				  // An empty entry just closes the dialog with no request; the request is started
				  // without a callback, so its result is never shown here.
				  if( emailString.length() > 0 ) {
					  Log.v(TAG,"Requesting password for " + emailString );
					  getGameService().startRequest( new SendForgotPasswordRequest( emailString ) );  
				  } 
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
				}
			}).show();		
	}	
	

	/** Overridden from the game service connection class */
	@Override
	public void onGameServiceErrorSet(GameService.ErrorState error) {
		Log.i(TAG,"onGameServiceErrorSet " + error );
		// Errors are handled only while this activity is visible and no error activity has been
		// started yet.
		if ( isVisible() && !errorActivityStarted ) {			
			// UNCONFIRMED_USER is not passed to the superclass; it starts the create-account chain
			// instead, and every other state gets the inherited handling.
			if ( error != GameService.ErrorState.UNCONFIRMED_USER )
				super.onGameServiceErrorSet( error );
			else
				onCreateNewAccount();	
		}
	}
}
