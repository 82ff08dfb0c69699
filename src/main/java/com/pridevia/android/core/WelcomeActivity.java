/*
 * Drives the first sign-in screen: it offers how-to-play, sign-up, sign-in and Facebook connect,
 * and logs a Tracking event for each tap before acting. The three buttons start child activities
 * for a result, using inherited request codes. onActivityResult turns finished login or sign-up
 * results into authenticationComplete. The Facebook checkbox is wired only in onReadyAndVisible,
 * which also starts the screen-view event, and it shows a progress dialog while FacebookConnector
 * authenticates with the inherited connectorCallback.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridevia.radio.R;

public class WelcomeActivity extends AbstractPrideviaLoginActivity {
    private final static String TAG = "WelcomeActivity";
 
    /**
     * Key to indicate that this activity has been called from within the welcome activity.
     */
    public static final String CALLED_FROM_WELCOME = "called-from-welcome";
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        Log.v(TAG, "onCreate()");
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.welcome_layout );
        
        TextView howToPlayText = (TextView) findViewById( R.id.howToPlay );
        howToPlayText.setText( Html.fromHtml( "<b><u>HOW TO PLAY</u></b>" ) );
        howToPlayText.setOnClickListener( new View.OnClickListener() {

            public void onClick( View arg0 )
            {
                // The event is logged before the activity starts; Tracking.get throws
                // IllegalStateException if no Tracking object can be reached from this activity.
                Tracking.get(WelcomeActivity.this).logEvent(Tracking.Event.WELCOME_HOW_TO_PLAY_CLICKED);
                Intent myIntent = new Intent( WelcomeActivity.this, HowToPlayActivity.class );
                // Marks the launch as coming from this screen; its result comes back under
                // HOW_TO_PLAY_REQUEST and goes to the superclass.
                myIntent.putExtra(CALLED_FROM_WELCOME, true );
                startActivityForResult( myIntent, HOW_TO_PLAY_REQUEST );
            }
            
        } );
        
        Button newAccount = (Button) findViewById( R.id.newAccountButton );
        newAccount.setOnClickListener( new View.OnClickListener() {

            public void onClick( View arg0 )
            {
                Tracking.get(WelcomeActivity.this).logEvent(Tracking.Event.WELCOME_SIGN_UP_CLICKED);
                Intent myIntent = new Intent( WelcomeActivity.this, SignUpActivity.class );
                startActivityForResult( myIntent, SIGN_UP_REQUEST );
            }
            
        } );
        
        Button signIn = (Button) findViewById( R.id.signInButton );
        signIn.setOnClickListener( new View.OnClickListener() {

            public void onClick( View arg0 )
            {
                Tracking.get(WelcomeActivity.this).logEvent(Tracking.Event.WELCOME_SIGN_IN_CLICKED);
                
                Intent myIntent = new Intent( WelcomeActivity.this, LoginActivity.class );
                startActivityForResult( myIntent, LOGIN_REQUEST );
            }
            
        } );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "WELCOME ACTIVITY on activity result requestCode " + requestCode + " result code " + resultCode );
        // For login and sign up, only OK or CANCELED completes authentication, and other results
        // for those requests are dropped. How to play and all other requests go to the superclass.
        switch( requestCode )
        {
        case LOGIN_REQUEST:
        case SIGN_UP_REQUEST:
            if( resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED )
            {
                authenticationComplete(resultCode);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override 
    public void onReadyAndVisible()
    {
        // Set up here rather than in onCreate, so Facebook connect responds only once
        // onReadyAndVisible has run.
        CheckBox fbLogin = (CheckBox) findViewById(R.id.fbConnect);
        fbLogin.setOnClickListener( new View.OnClickListener() {

            public void onClick( View arg0 )
            {
                Log.v( TAG, "FB connect clicked" );
                Tracking.get(WelcomeActivity.this).logEvent(Tracking.Event.WELCOME_FB_LOGIN_CLICKED);
                
                startFbAuthEvent(Tracking.Event.WELCOME_FB_AUTH);
                
                // Indeterminate and not cancelable, so the user waits for the Facebook result; it
                // is kept in the inherited _loginProgress field, and nothing in this class
                // dismisses it.
                _loginProgress = ProgressDialog.show( WelcomeActivity.this, "", "Connecting to Facebook...", true, false );
                
                FacebookConnector.getInstance(WelcomeActivity.this).authenticateUser( WelcomeActivity.this, connectorCallback );
            }
            
        });

        // The screen-view event starts each time onReadyAndVisible runs, not once per onCreate.
        startScreenViewEvent(Tracking.Event.WELCOME_SCREEN);
    }
}
