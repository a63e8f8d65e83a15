/*
 * Shows the models screen inside the shared fragment layout and handles the two dialogs around it.
 * onCreate reads the logged-in user ids and the paid flag from default preferences, titles the
 * screen, then hands off to loader and bannerLayoutUpdate. Dialog id 1 offers an upgrade and
 * dialog id 2 launches the fan pop-up. The pop-up's result comes back to onActivityResult under
 * request code 1 and is logged to Flurry before the fan page or a connect screen opens.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class ModelsActivity extends BaseFragmentActivity {

	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	/**
	 * Static, so the last values read by any instance are shared across the class; both default to
	 * "0" when no user is stored.
	 */
	static String Login_String="0";
	static String Login_String2="0";
	String currentSwingID="";
	String currentStatusID="";
	/**
	 * Read with a default of true, so a device with no stored flag is treated as paid.
	 */
	Boolean paidFlag;
	FragmentManager fm;
	private V1GolfLib application;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(android.os.Build.VERSION.SDK_INT >= 11 && !Consts.appsWithCutomTheme.contains(getPackageName())){
			// Holo theme on API 11+, unless the app uses its own theme
			setTheme(android.R.style.Theme_Holo);
		}
        application = (V1GolfLib)getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();
        
        // Inflated after setTheme so the chosen theme applies to these views.
        setContentView(R.layout.model_fragment);               
    	
    	Login_String = app_preferences.getString("LoggedInUser", "0");
    	Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
    	paidFlag = app_preferences.getBoolean("PaidFlag",true);
    	
        TextView Title_Text = (TextView) findViewById(R.id.title_text);
    	// On API 11+ the in-layout top menu is hidden and the title, built as the layout text plus
    	// the dash string plus the models string, moves to the action bar; older versions append
    	// it to the TextView itself.
    	if(android.os.Build.VERSION.SDK_INT >= 11){
    		findViewById(R.id.top_menu).setVisibility(View.GONE);
    		android.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
    			actionBar.setTitle(Title_Text.getText() + this.getString(R.string.space_dash) + this.getString(R.string.models));
            }
    	}else{
    		Title_Text.setText(Title_Text.getText() + this.getString(R.string.space_dash) + this.getString(R.string.models));
    	}
       
        loader("");
        
        bannerLayoutUpdate();
    }
    
    @Override
    public void onStart() {
      super.onStart();
      // Session opened here and closed in onStop, so each visible period counts as one analytics
      // session.
      FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
    
    @Override
	public void onPause() {
	    super.onPause();
	}
    
    @Override
	public void onDestroy() {
	    super.onDestroy();
	}
    
    private void newFacebookDialog(){
    	// Request code 1 routes the pop-up's result to the requestCode == 1 branch of
    	// onActivityResult.
    	startActivityForResult(new Intent(this, Facebook_PopUp.class), 1);
    }
    
    /**
     * Create a dialog based on user interaction
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
        	case 1: {
            // Not cancelable, so the user must pick a button; both buttons log an "Upgrade Dialog"
            // event with their choice before acting.
            return new AlertDialog.Builder(this)
                .setTitle(R.string.not_paid_title)
                .setMessage(R.string.not_paid)
                .setCancelable(false)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	HashMap<String, String> articleParams = new HashMap<String, String>();
            			articleParams.put("Feature", "Models");
            			articleParams.put("Choice", "Yes");
            			FlurryAgent.onEvent("Upgrade Dialog", articleParams);
                		Intent intent_UpgradeDialog = new Intent(ModelsActivity.this, UpgradeActivity.class);
		        		ModelsActivity.this.startActivity(intent_UpgradeDialog);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	HashMap<String, String> articleParams = new HashMap<String, String>();
            			articleParams.put("Feature", "Models");
            			articleParams.put("Choice", "No");
            			FlurryAgent.onEvent("Upgrade Dialog", articleParams);
                    	dialog.dismiss();
                    }
                })
                .create();
    	}
        case 2: {
        	// There is no return here: after the pop-up starts, control falls through to default
        	// and null is returned, so no dialog object is shown for id 2.
        	newFacebookDialog();
        }
		default: {
			return null;
		}
	    }
	}
	
	 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Code 0 comes from the connect screen started below; its result is not acted on.
		 if (requestCode == 0) {
	        	
	        } else if (requestCode == 1) {
	        	// The pop-up reports 0 for no and 1 for yes; any other result code is ignored.
	        	if(resultCode == 0){
	        		HashMap<String, String> articleParams = new HashMap<String, String>();
	        		articleParams.put("package", getPackageName());
	        		articleParams.put("Choice", "No");
	    			FlurryAgent.onEvent("Facebook Fan Dialog - With Upgrade", articleParams);
	        	}else if(resultCode == 1){
	        		HashMap<String, String> articleParams = new HashMap<String, String>();
	        		articleParams.put("package", getPackageName());
	        		articleParams.put("Choice", "Yes");
	    			FlurryAgent.onEvent("Facebook Fan Dialog - With Upgrade", articleParams);
	    			
	    			// When already logged in, the fan page opens through a VIEW intent; otherwise
	    			// the connect screen starts first under request code 0.
	    			if(application.isFacebookLoggedIn()){
	    				Uri uri = Uri.parse("https://touch.facebook.com/profile.php?id="+getString(R.string.facebook_fanpage));
	                	Intent in = new Intent("android.intent.action.VIEW", uri);
	                	in.addFlags(0x80000);
	            		startActivity(in);
	            	}else{
	            		startActivityForResult(new Intent(this, FacebookConnect.class), 0);
	            	}
	        	}
	        }
	 }

    @Override
	protected void onResume() {
	    super.onResume();
	}
}
