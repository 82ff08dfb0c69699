/*
 * Shows a full-screen error screen for the game service's current error states and decides when to
 * close it. onCreate builds a map from each ErrorState to an immutable ErrorDialogData holding a
 * title, message, image, display mode and optional button, then binds the views. When the screen
 * is ready and visible, or an error clears while it is visible, handleCurrentErrorState either
 * finishes with RESULT_OK or redraws through updateErrorDisplay. updateErrorDisplay picks one
 * state by a fixed priority. The button listeners close the screen, and three of them return
 * NEED_LOGIN_STATE_RESET to the caller.
 */
package com.pridevia.android.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridevia.android.core.api.ResendConfirmationRequest;
import com.pridevia.android.service.GameService;
import com.pridevia.android.service.GameService.ErrorState;
import com.pridevia.radio.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class ErrorDialogActivity extends AbstractPrideviaActivity {
	
	private static final String TAG = ErrorDialogActivity.class.getSimpleName();
	/**
	 * Rebuilt on each onCreate. A lookup for a state with no entry returns null, and
	 * updateErrorDisplay then finishes the activity.
	 */
	private Map<ErrorState, ErrorDialogData> errorStateDialogDataMap; 
	private TextView titleText;
	private TextView messageText;
	private ImageView imageView;
	private Button errorActionButton;
	private ProgressBar errorProgressBar;

	/**
	 * Result code set by the login-clearing, resend-confirmation and beta-page buttons. It differs
	 * from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell it apart.
	 */
	public final static int NEED_LOGIN_STATE_RESET = 10;

	
	/**
	 * The listeners are created first because several map entries share one instance, e.g.
	 * loginClearCallback serves both REAUTHENTICATION_FAILED and BANNED_USER.
	 */
	private void initializeErrorStateDialogDataMap(){
		this.errorStateDialogDataMap=
			new EnumMap<ErrorState, ErrorDialogData>(ErrorState.class);
		final OnClickListener loginClearCallback=
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setResult must run before finish, or the caller would not receive the code.
					setResult(NEED_LOGIN_STATE_RESET);
					finish();
				}
		};

		final OnClickListener unconfirmedLoginCallback= 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads "userNameOrEmail" from the intent that started this activity. If the
					// extras or the value are missing, no request is sent, but the screen still
					// closes with NEED_LOGIN_STATE_RESET.
					final Bundle extras=getIntent().getExtras();
					if(extras!=null){
						final String userNameOrEmail = extras
								.getString("userNameOrEmail");
						if(userNameOrEmail!=null){
							final GameService gs=getGameService();
							// With no bound game service the resend is skipped without any log
							// entry.
							if(gs!=null){
								gs.startRequest(
										new ResendConfirmationRequest(userNameOrEmail));							}
						}
						else{
							Log.e(TAG, "userNameOrEmail is null!");
						}
					}
					setResult(NEED_LOGIN_STATE_RESET);
					finish();
				}
			};
		
		final OnClickListener appDismissCallback=
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes without setting a result, so the caller sees RESULT_CANCELED unless
					// a result was set earlier.
					finish();
				}
			};
			final OnClickListener openDownloadPageCallback=
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String url = "market://details?id="+getApplicationContext().getPackageName();
							Log.i(TAG,"launching market url "+url);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					        marketIntent.setData(Uri.parse(url));
					        startActivity(marketIntent);	
							finish();
						}
					};
		final OnClickListener openBetaPageCallback=
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final String url = "http://noise.radio.example/androidbeta";
				        Intent betaIntent = new Intent(Intent.ACTION_VIEW);
				        betaIntent.setData(Uri.parse(url));
				        startActivity(betaIntent);	
						setResult(NEED_LOGIN_STATE_RESET);
						finish();
					}
				};
		
		// Spinner mode shows no button, so the user cannot act on this screen. It goes away only
		// when the service clears the error and handleCurrentErrorState finds an empty set.
		errorStateDialogDataMap.put
		(ErrorState.NO_NETWORK,
			new ErrorDialogData.Builder().
				setTitleText("No Network Found").
				setMessageText("We are unable to find a network connection. Please try "+
						"Pridevia again when you are connected to WiFi or a cellular network.").
				setMode(ErrorDialogData.Mode.SPINNER_MODE).
				setImageViewResourceId(R.drawable.options_aboutjelli).
				build());
			errorStateDialogDataMap.put
			(ErrorState.UNSUPPORTED_CLIENT,
				new ErrorDialogData.Builder().
				setTitleText("Please Upgrade").
				setMessageText("Sorry! This version of Pridevia for Android is no longer supported. " +
						"Tap below to download the latest version.").
				setMode(ErrorDialogData.Mode.BUTTON_MODE).
				setButtonText("Update Now").
				setButtonCallback(openDownloadPageCallback).
				setImageViewResourceId(R.drawable.options_aboutjelli).
				build());
			errorStateDialogDataMap.put
			(ErrorState.REAUTHENTICATION_FAILED,
				new ErrorDialogData.Builder().
					setTitleText("Login Expired").
					setMessageText("Please Login Again").
					setMode(ErrorDialogData.Mode.BUTTON_MODE).
					setButtonText("OK").
					setButtonCallback(loginClearCallback).
					setImageViewResourceId(R.drawable.options_aboutjelli).build());
			
			errorStateDialogDataMap.put
			(ErrorState.UNCONFIRMED_USER,
				new ErrorDialogData.Builder().
					setTitleText("Unconfirmed User").
					setMessageText("You haven't confirmed the email address for " +
							"this user name and password. Please follow the instructions" +
							" in the confirmation email.").
					setMode(ErrorDialogData.Mode.BUTTON_MODE).
					setButtonText("Resend Email").
					setButtonCallback(unconfirmedLoginCallback).
					setImageViewResourceId(R.drawable.options_aboutjelli).
					build());
	
			// Maintenance and SERVICE_FULL both use appDismissCallback, which closes the screen
			// without a result code and leaves the login state as it is.
			errorStateDialogDataMap.put
			(ErrorState.DOWN_FOR_MAINTENANCE,
				new ErrorDialogData.Builder().
					setTitleText("Site Maintenance").
					setMessageText("We're sorry! Pridevia is currently down for maintenance." +
							" Please try again later.").
					setMode(ErrorDialogData.Mode.BUTTON_MODE).
					setButtonText("OK").
					setButtonCallback(appDismissCallback).
					setImageViewResourceId(R.drawable.frank).
					build());
			
			errorStateDialogDataMap.put
			(ErrorState.BANNED_USER,
				new ErrorDialogData.Builder().
					setTitleText("Account Suspended").
					setMessageText("This account has been temporarily suspended. Please contact feedback@radio.example for more information.").
					setMode(ErrorDialogData.Mode.BUTTON_MODE).
					setButtonText("OK").
					setButtonCallback(loginClearCallback).
					setImageViewResourceId(R.drawable.options_aboutjelli).
					build());
	
		errorStateDialogDataMap.put
		(ErrorState.SERVICE_FULL,
			new ErrorDialogData.Builder().
				setTitleText("Service Full").
				setMessageText("We're sorry! Pridevia is currently at capacity. "+ 
						" Please Try again later."). 
				setMode(ErrorDialogData.Mode.BUTTON_MODE).
				setButtonText("OK").
				setButtonCallback(appDismissCallback).
				setImageViewResourceId(R.drawable.options_aboutjelli).
				build());
		
		errorStateDialogDataMap.put
		(ErrorState.USER_NOT_AUTHORIZED_ON_CLIENT,
			new ErrorDialogData.Builder().
				setTitleText("Pridevia for Android Beta").
				setMessageText("Sorry! You are not authorized to use the Beta version.\n" +
						"Questions? Contact androidbeta@radio.example").
				setMode(ErrorDialogData.Mode.BUTTON_MODE).
				setButtonText("Go to beta signup page").
				setButtonCallback(openBetaPageCallback).
				setImageViewResourceId(R.drawable.options_aboutjelli).
				build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map must exist before any display update. The view fields are bound here so that
		// updateErrorDisplay, first reached from onReadyAndVisible, finds them set.
		initializeErrorStateDialogDataMap();
		setContentView(R.layout.error_dialog_layout);
		imageView=(ImageView)findViewById(R.id.errorImage);
		titleText=(TextView)findViewById(R.id.errorTitle);
		messageText=(TextView)findViewById(R.id.errorDescription);
		errorActionButton=(Button)findViewById(R.id.errorActionButton);
		errorProgressBar=(ProgressBar)findViewById(R.id.errorDialogProgressBar);
	}
	
	/**
	 * Finishes only when a service is bound and reports no errors. With no service it falls
	 * through to updateErrorDisplay, which then finds no state and leaves the views untouched.
	 */
	private void handleCurrentErrorState(){
		final GameService gs=this.getGameService();
		if(	(gs!=null) &&
			gs.getCurrentErrorState().isEmpty()){
				this.setResult(RESULT_OK);
				this.finish();
		}
		else{
			updateErrorDisplay();
		}
	}
	
	@Override
	public void onReadyAndVisible() {
		super.onReadyAndVisible();
		handleCurrentErrorState();
	}
	
	@Override
	public void onGameServiceErrorClear(ErrorState error) {
		super.onGameServiceErrorClear(error);
		// Nothing is done while hidden; onReadyAndVisible checks again when the screen returns.
		if(isVisible()){
			handleCurrentErrorState();
		}
	}
	
	/**
	 * Returns null when no service is bound or the set is empty. Example: for {SERVICE_FULL,
	 * BANNED_USER, DOWN_FOR_MAINTENANCE} the chain stops at the second test and returns
	 * DOWN_FOR_MAINTENANCE. For {BANNED_USER} alone it falls through to the loop.
	 */
	private ErrorState getPrioritizedError(){
		//===========================================
		// return the highest priority error in the
		// current error state.
		//===========================================
		ErrorState retval=null;
		final GameService gs=getGameService();
		if(gs!=null){
			final Set<ErrorState> currentErrors=gs.getCurrentErrorState();
			if(!currentErrors.isEmpty()){
				//===================================
				// We'll do a chain of if's here, 
				// highest priority goes first.
				//===================================
				if(currentErrors.contains(ErrorState.NO_NETWORK)){
					retval=ErrorState.NO_NETWORK;
				}
				else{
					if(currentErrors.contains(ErrorState.DOWN_FOR_MAINTENANCE)){
						retval=ErrorState.DOWN_FOR_MAINTENANCE;
					}
					else{
						if(currentErrors.contains(ErrorState.UNSUPPORTED_CLIENT)){
							retval=ErrorState.UNSUPPORTED_CLIENT;
						}
						else{
							if(currentErrors.contains(ErrorState.UNAPPROVED_FOR_BETA)){
								retval=ErrorState.UNAPPROVED_FOR_BETA;
							}
							else{
								if(currentErrors.contains(ErrorState.SERVICE_FULL)){
									retval=ErrorState.SERVICE_FULL;
								}
								else{
									//===========================================
									// The remaining error states have the same
									// priority; take the first one in the set.
									//===========================================
									for(ErrorState state:currentErrors){
										retval=state;
										break;
									}		
								}
							}
						}
					}
				}/* else of the no network test */
			}
		}
		return retval;
	}

	/**
	 * Both controls are hidden first so that a button or spinner from an earlier state does not
	 * stay on screen after the mode changes. In TEXT_ONLY mode both stay hidden. A null state
	 * leaves every view unchanged.
	 */
	public void updateErrorDisplay(){
		final ErrorState err=getPrioritizedError();
		if(err!=null){
			final ErrorDialogData dialogData=errorStateDialogDataMap.get(err);
			if(dialogData!=null){
				this.imageView.setImageResource(dialogData.imageViewResourceId);
				this.titleText.setText(dialogData.titleText);
				this.messageText.setText(dialogData.messageText);
				this.errorActionButton.setVisibility(View.GONE);
				this.errorProgressBar.setVisibility(View.GONE);
				if(dialogData.mode==ErrorDialogData.Mode.BUTTON_MODE){
					this.errorActionButton.setText(dialogData.buttonText);
					this.errorActionButton.setOnClickListener(dialogData.buttonCallback);
					this.errorActionButton.setVisibility(View.VISIBLE);
				}
				else{
					if(dialogData.mode==ErrorDialogData.Mode.SPINNER_MODE){
						this.errorProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
			else{
				// A state without a map entry cannot be shown, so the screen closes without
				// setting a result.
				Log.e(TAG, "NO dialog coniguration for error state "+err);
				this.finish();
			}
		}
	}

	/**
	 * Immutable once built; the constructor rejects incomplete combinations, so a bad map entry
	 * fails during onCreate rather than when it is displayed.
	 */
	private static final class ErrorDialogData{
		//=========================================================
		// Encapsulates information about how to handle the display
		// of an instance of ErrorState
		//=========================================================
		enum Mode{
			BUTTON_MODE, // Error Condition has a Button
			SPINNER_MODE, // Condition is transient or indefinite
			TEXT_ONLY // no spinner, no button
		}
		final String titleText;
		final String messageText;
		final String buttonText;
		final int imageViewResourceId;
		final OnClickListener buttonCallback;
		final Mode mode;

		/**
		 * Throws a NullPointerException whose message is the field name, so the failing builder
		 * setting can be identified.
		 */
		static void notNull(Object v,String fieldName){
			if(v==null){
				throw new NullPointerException(fieldName);
			}
		}
		//=========================================================
		// Use the Builder Pattern to allow named parameters for 
		// this class.
		//=========================================================
		static final class Builder{
			private String titleText;
			private String messageText;
			private String buttonText;
			/**
			 * Stays 0 unless set.
			 */
			private int imageViewResourceId;
			private OnClickListener buttonCallback;
			private Mode mode;
			Builder(){
			}
			Builder setMode(Mode mode){
				this.mode=mode;
				return this;
			}
			
			Builder setButtonCallback(OnClickListener callback){
				this.buttonCallback=callback;
				return this;
			}
			Builder setButtonText(String buttonText){
				this.buttonText=buttonText;
				return this;
			}
			
			Builder setImageViewResourceId(int imageViewResourceId){
				this.imageViewResourceId=imageViewResourceId;
				return this;
			}
			
			Builder setTitleText(String titleText){
				this.titleText=titleText;
				return this;
			}
			
			
			Builder setMessageText(String messageText){
				this.messageText=messageText;
				return this;
			}
			
			
			ErrorDialogData build(){
				return new ErrorDialogData(this);
			}
		}
		
		/**
		 * Mode, message and title are always required. Button mode also requires a non-null
		 * buttonCallback. Other fields may stay null or 0.
		 */
		ErrorDialogData(Builder b){
			notNull(b.mode,"mode");
			notNull(b.messageText,"messageText");
			notNull(b.titleText, "titleText");
			
			if(b.mode==Mode.BUTTON_MODE){
				notNull(b.buttonCallback, "buttonCallback");
				notNull(b.buttonCallback, "buttonText");
			}
			
			this.titleText=b.titleText;
			this.messageText=b.messageText;
			this.buttonText=b.buttonText;
			this.imageViewResourceId=b.imageViewResourceId;
			this.buttonCallback=b.buttonCallback;
			this.mode=b.mode;
		}
	}

}
