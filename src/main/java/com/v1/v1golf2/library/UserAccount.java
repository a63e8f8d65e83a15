/*
 * Lists the Google accounts on the device in a dialog and saves the chosen one under "userAccount"
 * in the default shared preferences. Gmail addresses are saved as just the part before the "@",
 * and other addresses are saved whole. Cancelling or pressing back finishes the activity without
 * writing anything.
 */
package com.v1.v1golf2.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import java.util.LinkedList;
import java.util.List;

/*
 * Prompts the user to pick one of the device's Google accounts and stores it as the user account.
 */	

public class UserAccount extends BaseActivity {
	
	private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
		// A window feature must be requested before any content is added, and this activity sets
		// no content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	editor = app_preferences.edit();
 	    selectEmail();
		FlurryAgent.onPageView();

    }
    
   @SuppressWarnings("deprecation")
public void selectEmail()
   {
	   List<String> usernames = getUsernames();
	   // getUsernames returns null when there are no Google accounts, and then no dialog is shown.
	   if ( usernames != null )
	 {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.select_account_title));
	    builder.setCancelable(true);
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				UserAccount.this.finish();
			}
	    	
	    });
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int which)
	      {
	        dialog.dismiss();
			UserAccount.this.finish();
	      }
	    });
	    
	    builder.setItems(usernames.toArray(new CharSequence[usernames.size()]), new DialogInterface.OnClickListener()   {

	      public void onClick(DialogInterface dialog, int item) {
	   	    String Login_String = usernames.get(item);
	    	// For example, an account whose part after the "@" is "gmail.com" is stored as only
	    	// the part before it.
	    	String[] selNameParts = Login_String.split("@");
	    	if (selNameParts.length > 0 && selNameParts[0] != null) {
	     		if (selNameParts[1].equals("gmail.com"))
	     			Login_String = selNameParts[0];
	     	} else {
	     		Login_String = null;
	     	}
		 	
		 	editor.putString("userAccount",Login_String);
		    // commit writes synchronously, so the value is saved before finish runs.
		    editor.commit();
		    UserAccount.this.finish();
	      }
	    });          

	    AlertDialog alert = builder.create();
		// The dialog is shown only while the activity is not finishing, and any exception from
		// show is ignored.
		try {
			if (!isFinishing()) {
				alert.show();
			}
		} catch(Exception ex) {}
	 }
   }
    public List<String> getUsernames()
	{
	  // Only accounts of type "com.google" are listed, and an empty result is turned into null for
	  // selectEmail.
	  Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
	  List<String> possibleEmails = new LinkedList<String>();
	  for ( Account account : accounts ) 
	  {
	    possibleEmails.add(account.name);
	  }

	  if ( !possibleEmails.isEmpty() )
	  {
	        return possibleEmails;
	  }
	  else return null;
	}
    
    /**
     * Starts an analytics session that is closed again in onStop.
     */
    @Override
	public void onStart(){
       	super.onStart();
	   // Use your API key
	   FlurryAgent.onStartSession(this, getString(R.string.flurry_id));  
    }

    @Override
   	public void onStop(){
		super.onStop();
	   // Stop the session
	   FlurryAgent.onEndSession(this);
   }

}
