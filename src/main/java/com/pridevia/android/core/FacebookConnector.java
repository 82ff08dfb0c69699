/*
 * Signs the current user in through Facebook and, when the login activity asks for it, against the
 * app's server, reporting results through FacebookConnectorCallback. authenticateUser stores the
 * activity and callback in shared fields and restores any saved session. It then either reuses the
 * stored Facebook uid or starts Facebook authorization. A successful authorization fires
 * SessionEvents, whose auth listener requests "me" asynchronously. MeRequestListener stores the
 * returned uid and passes it to authenticateUserByFacebook, which sends a request through the
 * activity's game service. authenticateUser must run before any listener fires, because the
 * listeners read _context and _callback.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pridevia.android.Facebook.AsyncFacebookRunner;
import com.pridevia.android.Facebook.DialogError;
import com.pridevia.android.Facebook.Facebook;
import com.pridevia.android.Facebook.FacebookError;
import com.pridevia.android.Facebook.SessionEvents;
import com.pridevia.android.Facebook.SessionStore;
import com.pridevia.android.Facebook.Util;
import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.service.PrideviaSystemConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnector extends Facebook {

    private final static String TAG = "FacebookConnector";

    /**
     * onAuthFailed gets the server response with uid and token, or three nulls after a transport
     * failure. onNoFbUid covers every case in which no Facebook uid could be obtained.
     */
    public static interface FacebookConnectorCallback {
        void onAuthSucceeded(String fbuid, String accessToken);
        void onNoFbUid();
        void onAuthFailed(AuthenticateUserByFacebookRequest.Response prideviaAuthFbResponse,
                          String fbuid,
                          String accessToken);
        void onCancel();
    }

    /**
     * Overwritten by each authenticateUser call. Listeners always use the values from the most
     * recent call.
     */
    private AbstractPrideviaLoginActivity _context;
    private String _facebookUid;
    private FacebookConnectorCallback _callback;
    private final AsyncFacebookRunner _asyncRunner = new AsyncFacebookRunner(this);    
    /**
     * Created on the first getInstance call with the configured app id. Later calls return the
     * same object and ignore ctx.
     */
    private static FacebookConnector instance;
    
    public static FacebookConnector getInstance(Context ctx) {
    	if (instance == null) 
        	instance = new FacebookConnector(PrideviaSystemConfiguration.get(ctx).getFacebookAppId());
    	return instance;
    }

    /**
     * The listeners registered here refer to this instance's _context and _callback fields.
     */
    public FacebookConnector(String appId) {
        super(appId);
        SessionEvents.addAuthListener(new FacebookAuthListener());
        SessionEvents.addLogoutListener(new FacebookLogoutListener());
    }

    public void
    authenticateUser(AbstractPrideviaLoginActivity context,
                     FacebookConnectorCallback callback) {
        _context = context;
        _callback = callback;
        // The session is restored before isSessionValid is checked, so a saved, unexpired token
        // lets the stored uid be reused without a dialog.
        SessionStore.restore(this, context);
        final String fbUid = PrideviaUserProperties.getInstance().getCurrentUserFacebookUid();
        // Full Facebook authorization runs when the restored session is invalid or no Facebook uid
        // is stored. Otherwise the stored uid goes straight to the Pridevia server.
        if (!isSessionValid() || fbUid == null || fbUid.length() == 0) {
            Log.v(TAG, "authorizing new FB session");
            // The empty array requests no extra permissions. On completion the callback is not
            // called directly: SessionEvents.onLoginSuccess reaches
            // FacebookAuthListener.onAuthSucceed, which fetches the uid.
            this.authorize(context,
                           new String[] {},
                           new DialogListener() {
                               @Override
                               public void onComplete(Bundle values) {
                                   Log.v(TAG,
                                         "FB login completed, saving access token,"+
                                            " expires in: "+
                                            getAccessExpires());
                                   SessionStore.save(FacebookConnector.this, _context);
                                    SessionEvents.onLoginSuccess();
                               }
                               @Override
                               public void onFacebookError(FacebookError error) {
                                   Log.v(TAG, "FB login FB error");
                                   // Authorization errors are reported through SessionEvents
                                   // rather than to _callback directly.
                                   SessionEvents.onLoginError(error.getMessage());
                               }
                               @Override
                               public void onError(DialogError error) {
                                   Log.v(TAG, "FB login error");
                                   SessionEvents.onLoginError(error.getMessage());
                               }
                               @Override
                               public void onCancel() {
                                   Log.v(TAG, "FB cancel");
                                   // Only cancellation goes straight to the caller's callback.
                                   _callback.onCancel();
                               }
                           });
        } else {
            Log.v(TAG, "Reusing FB session");
            _facebookUid = fbUid;
            authenticateUserByFacebook(fbUid);
        }
    }
    
    /**
     * Null until a stored uid is reused or a "me" response is parsed. An empty id from that
     * response also leaves it null.
     */
    public String getFacebookUid() {
    	return _facebookUid;
    }

    private void
    authenticateUserByFacebook(final String facebookUid) {
        Log.v(TAG, "authenticateUserByFacebook with facebookUid: " + facebookUid);
        if (facebookUid == null || facebookUid.length() == 0) {
            Log.e(TAG, "No fbuid!");
            _callback.onNoFbUid();
        } else {
            Log.v(TAG, _context == null ? "context is null" :
                  _context.getGameService() == null ? "gameService is null" :
                  "no nulls");
                  
            // The log line above records whether the context or its game service is null before
            // both are used here.
            _context
                .getGameService()
                .startRequest(new AuthenticateUserByFacebookRequest(facebookUid,
                                                                    getAccessToken(),
                                                                    true),
                              new PrideviaTransportCallback<AuthenticateUserByFacebookRequest,
                                                         AuthenticateUserByFacebookRequest.Response>() {

                                  @Override
                                  public void 
                                  onTransportSuccess(AuthenticateUserByFacebookRequest request,
                                                     AuthenticateUserByFacebookRequest.Response response) {
                                      if (response.result) {                                        
                                          Log.v(TAG, 
                                        		"AuthenticateUserByFacebookRequest succeeded! "+
                                                "response.toJson(): "+
                                                response.toJson());
                                          _callback.onAuthSucceeded(facebookUid, 
                                        		  					getAccessToken());
                                      } else {
                                    	  // A rejected login clears the stored uid, so the next
                                    	  // authenticateUser runs full Facebook authorization
                                    	  // instead of reusing it.
                                    	  PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(null);
                                          _callback.onAuthFailed(response,
                                                                 facebookUid,
                                                                 getAccessToken());
                                      }
                                  }
                                  
                                  @Override
                                  public void 
                                  onTransportFailure(AuthenticateUserByFacebookRequest request) {
                                      Log.i(TAG, 
                                    		"AuthenticateUserByFacebookRequest Transport failure"+
                                    		" for request "+
                                            request.toJson());
                                      // Passing all nulls lets the callback tell a transport
                                      // failure apart from a server rejection, which carries a
                                      // response.
                                      FacebookConnector.this._callback.onAuthFailed(null, null, null);
                                  }
                              });
        }
    }

    /*
     * Callback for fetching current user's uid.
     */
    public class MeRequestListener implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, final Object state) {
            Log.v(TAG, "FB graph response: "+response);
            try {
            	JSONObject json = Util.parseJson(response);
                final String facebookUid = json.getString("id");
                // getString throws JSONException when "id" is absent, which ends the flow with
                // onNoFbUid. An empty id is stored as null, and authenticateUserByFacebook then
                // reports onNoFbUid.
                _facebookUid = facebookUid == null || facebookUid.length() == 0 ? null : facebookUid;
                PrideviaUserProperties.getInstance().setCurrentUserFacebookUid(_facebookUid);
                // When no Pridevia login is wanted, the Facebook uid and token count as success on
                // their own.
                if (_context.shouldAuthWithPridevia()) {
                    authenticateUserByFacebook(facebookUid);
                } else {
                	_callback.onAuthSucceeded(facebookUid, getAccessToken());
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSON Error in FB response", e);
                _callback.onNoFbUid();
            } catch (FacebookError e) {
                Log.w(TAG, "FB error: "+(e.getMessage() != null ? e.getMessage() : e.toString()), e);
                _callback.onNoFbUid();
            } catch (Throwable t) {
                Log.e(TAG, "Error getting FB uid", t);
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
            _callback.onNoFbUid();
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state) {
            _callback.onNoFbUid();
        }

        @Override
        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
            _callback.onNoFbUid();
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            _callback.onNoFbUid();
        }
    }
    
    public class FacebookAuthListener implements SessionEvents.AuthListener {
        @Override
        public void onAuthSucceed() {
            Log.v(TAG, "FB auth succeeded");
            // The request runs asynchronously. The session is saved straight away, without waiting
            // for the uid response.
            _asyncRunner.request("me", new MeRequestListener());
            SessionStore.save(FacebookConnector.this, _context);
        }

        @Override
        public void onAuthFail(String error) {
            Log.v(TAG, "FB auth failed: "+error);
            // A failed Facebook authorization is reported as onNoFbUid, not onAuthFailed.
            _callback.onNoFbUid();
        }
    }
    
    public class FacebookLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
            Log.v(TAG, "FB logout begin");
        }
        
        @Override
        public void onLogoutFinish() {
            Log.v(TAG, "FB logout done");
            // Clears the saved session for the context from the last authenticateUser call.
            SessionStore.clear(_context);
        }
    }


}
