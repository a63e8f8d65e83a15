package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Opening this screen toggles the Facebook link. If a saved session is valid it begins logout;
 * otherwise it only records a connect event.
 */
public class FacebookConnect extends Activity {	
	private Facebook mFacebook;	
	private Handler mHandler;	
	private SessionListener mSessionListener = new SessionListener();
	
    /** 
     * @see android.app.Activity#onCreate(android.os.Bundle) 
     */   
    @Override  
  
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mHandler = new Handler();       
        // Create the Facebook Object using the app id.
        mFacebook = new Facebook(getString(R.string.facebook_app_id));
        // Restore the stored token before isSessionValid below, or a fresh Facebook object would
        // always look disconnected.
        SessionStore.restore(mFacebook, this);
        // SessionListener saves or clears the stored session and closes this screen, so it must be
        // registered before any auth or logout event can fire.
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);

        FlurryAgent.onPageView();
        
        if (mFacebook.isSessionValid()) {
        	// ****** FB is connected already then we are disconnecting
        	
        	
        	Log.d("V1","FB Session is Valid");
        	
        	//***** FLURRY CODE *****
    		Map<String, String> parameters = new HashMap<String, String>();
    		 parameters.put("InOut", "0"); //0 for disconnect
    		 
    		//***** FLURRY CODE to record login within FlurryEvents
    		 FlurryAgent.onEvent("Facebook Connect", parameters);
        	
        	
        	// SessionListener.onLogoutBegin only logs. Stored credentials are cleared in
        	// onLogoutFinish.
        	SessionEvents.onLogoutBegin();    
        	//Remove is_fan if session is lost.  Can only be set true if session is valid.
	        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
	        ed.putBoolean("isFan", false);
	        ed.commit();        	
        	AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook); 	      	
        } else {            
        	Log.d("V1","FB Session is Invalid");
        	Log.d("V1","FB ID = " + getString(R.string.facebook_app_id));
        	
        	//***** FLURRY CODE *****
    		Map<String, String> parameters = new HashMap<String, String>();
    		 parameters.put("InOut", "1");  //1 for connect
    		//***** FLURRY CODE to record login within FlurryEvents
    		 FlurryAgent.onEvent("Facebook Connect", parameters);
        }
    } 
	
    /**
     * The Callback phase for the authorization process
     * 
     * @see com.facebook.android.Facebook#authorizeCallback(int, int, android.content.Intent)
     */
	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("V1","hello");
		// Hands the result to the Facebook object so it can complete the authorization and notify
		// its dialog listener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry sessions are opened here and closed in onStop, so every start is paired with an
		// end.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen. Every key returns false, so no key event is marked as consumed
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.finish();
			finish();
			Log.d("V1", "FB back");
		}
		return false;
	}
	
	
    /**
     * Actual authorization dialog listener
     * 
     *
     */
	private final class LoginDialogListener implements Facebook.DialogListener {
		// After Facebook has returned something to us go here
		public void onComplete(Bundle values) {
			
			SessionEvents.onLoginSuccess();
			Log.d("V1","A");
		}
		
		//if a FBError is inturrupted all the following
		public void onFacebookError(FacebookError error) {			
			SessionEvents.onLoginError(error.getMessage());
			Log.d("V1","B");
			Toast toast2 = Toast.makeText( getApplicationContext(), getString(R.string.error_facebook), Toast.LENGTH_LONG);
			toast2.show();
			FacebookConnect.this.finish(); 
			
		}
		
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			Log.d("V1","C");
			Toast toast2 = Toast.makeText( getApplicationContext(), getString(R.string.error_facebook), Toast.LENGTH_LONG);
			toast2.show();
			FacebookConnect.this.finish(); 
			
		}
		
		//if a dialog is Cancelled
		public void onCancel() {
			
			// This exact text is compared in SessionListener.onAuthFail, so both strings must stay
			// identical.
			SessionEvents.onLoginError("Action Canceled");
			Log.d("V1","D");
			
			//***** FLURRY CODE *****
    		Map<String, String> parameters = new HashMap<String, String>();
    		 parameters.put("Cancelled", "1");

			//***** FLURRY CODE to record login within FlurryEvents
    		 FlurryAgent.onEvent("Facebook Connect", parameters);
			
			FacebookConnect.this.finish();
		}
	}
  	
   
    /**
     * Listener for Session
     * 
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
 
    	//if user logs in
        public void onAuthSucceed() {
            // Save before finishing so the token survives to the next opening. Result code 0 is
            // the value of Activity.RESULT_CANCELED.
            SessionStore.save(mFacebook, FacebookConnect.this);
            FacebookConnect.this.setResult(0);
            FacebookConnect.this.finish();
        }
 
        //if User fails for any reason from authorization attempt
        public void onAuthFail(String error) {
        	Log.d("V1", "Login Failed: " + error);
        	// Only a cancellation closes the screen here. The dialog error handlers call finish
        	// themselves.
        	if (error != null && error.equals("Action Canceled")) {
        		FacebookConnect.this.finish();
        	}
        }
 
        //****If logging out or Logout successful
        public void onLogoutBegin() {
        	Log.d("V1", "Logging out...");	
        }
        
        public void onLogoutFinish() {
            // With the stored session cleared, the next opening finds it invalid and takes the
            // connect path.
            SessionStore.clear(FacebookConnect.this);
            Log.d("V1", "You have logged out! ");
            FacebookConnect.this.finish();
        }
    }
    
}
