/*
 * Routes the user to a store page for the unlocker app that matches the running package. onCreate
 * reads the SIM and network country codes, sets a default price by package and starts DoPayPal.
 * Unless the build targets one of the two non-market stores, DoPayPal reads a line list from the
 * app server to update the price and decide on the store route. A network failure instead shows an
 * error dialog that closes the activity. A purchase returned under request code 1 is saved to
 * default preferences.
 */
package com.v1.v1golf2.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Sends the user to the store page of the unlocker app for the current build.
 */
public class MyPayPal extends Activity {
	public static final String build = "10.12.09.8053";

	private static final String appID = "YOUR_PAYPAL_APP_ID";

	private V1GolfLib application;
    
    ProgressDialog myProgressDialog = null;
    private ProgressDialog dialog;
    String responseStr;
    String simCountry;
	String networkCountry;
	Boolean useMarket = true;
    String UnlockerPrice = "4.99";
    Boolean errorFlag = false;	
	
	
	/**
	 * Runs on the main thread: any loading dialog is dismissed first, and only INITIALIZE_FAILURE
	 * closes the activity via showFailure.
	 */
	Handler hRefresh = new Handler() {
    	@Override
    	public void handleMessage(Message m) {//Main screen
    		
    		if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
    		if (m.what == INITIALIZE_FAILURE) {
    			showFailure();
    		}
    	}
	};
	
	
    protected static final int INITIALIZE_SUCCESS=0;
    protected static final int INITIALIZE_FAILURE=1;
    
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        
    	//Country codes of the SIM and the network; either may be empty
    	TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		simCountry = tm.getSimCountryIso();
		networkCountry = tm.getNetworkCountryIso();
        
        application = (V1GolfLib)getApplication();
        
        // Only this package gets the higher price; the server response may later replace either
        // value.
        if(getPackageName().equals("com.v1.rightviewpro")){
			UnlockerPrice = "9.99";
		}else{
			UnlockerPrice = "4.99";
		}

		try{
	        // The thread-pool executor lets the task run alongside other AsyncTasks instead of
	        // queuing behind them; any exception at start is swallowed.
	        new DoPayPal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	
		}catch(Exception d){}
    }
    
    

    public void showFailure() {
        finish();
    }
    
    
    private static final int request = 1;

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
		switch(requestCode){
		case request:
			// -1 is Activity.RESULT_OK: the paid flag and a local paid marker of 2 are committed
			// before the success toast; 0 is RESULT_CANCELED and just closes, while other codes
			// leave the activity open.
			if(resultCode == -1){
				SharedPreferences app_preferences =
                        PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor  editor = app_preferences.edit();
				editor.putBoolean("PaidFlag",true);
				editor.putInt("ForceLocalPaidInt", 2);
				editor.commit();
				
				Toast.makeText(getApplicationContext(), this.getString(R.string.paypal_success_msg), Toast.LENGTH_LONG).show();
				finish();
			}else if(resultCode == 0){
				finish();
			}
			break;
		}
    }
    
    private class DoPayPal extends AsyncTask<URL, Integer, Long> {
		@Override
		protected Long doInBackground(URL... urls) {
			
			
			if(application.getNonMarketCode() == 1 || application.getNonMarketCode() == 2){ //Amazon or Barnes & Noble build: always use its store
        		useMarket = true;
        		// Reset so onPostExecute takes the store branch instead of the error dialog.
        		errorFlag = false;
			}else{
				try {
					URL url = new URL("https://app-server.example/android/paypal_country.asp");
					URLConnection connectie = url.openConnection();
					// Two-second connect and read limits; a timeout throws, which sets errorFlag
					// and leads to the reconnect dialog.
					connectie.setConnectTimeout(2000);
					connectie.setReadTimeout(2000);
					
					InputStream is = connectie.getInputStream();
					BufferedInputStream in = new BufferedInputStream(is);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
										
					// Each line is checked twice: "Price=5.99" sets the price to "5.99", and a
					// line equal to the default locale country, the SIM country or the network
					// country, such as "US", sets useMarket; lines matching neither are ignored.
					while((responseStr = reader.readLine()) != null){
						
						String[] responseSplit = responseStr.split("=");
						
						if(responseSplit[0].equals("Price")){
							UnlockerPrice = responseSplit[1];
						}
						
						if(responseStr.equals(Locale.getDefault().getCountry()) || responseStr.equals(simCountry) || responseStr.equals(networkCountry)){
							useMarket = true;
						}
					}
					
					reader.close();
					in.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();	
					errorFlag = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {			
			
			// Runs on the main thread after doInBackground has returned, so the flags it wrote are
			// visible here.
			if(!errorFlag){
				if(!useMarket){
					dialog = new ProgressDialog(MyPayPal.this);
					dialog.setMessage(getString(R.string.loading));
					dialog.setCancelable(false);
					
					try{
						dialog.show();
					}catch(Exception e1){}
					
					new Thread() {
					
						@Override
						public void run() { 
					}}.start();
				}else{
					String market_package_url = "";
					
					// The package picks which unlocker listing to open; any package other than the
					// two named falls back to the golf unlocker.
					if(getPackageName().equals("com.v1.rightviewpro")){
						market_package_url = "https://market.android.com/details?id=com.v1.rightviewprounlock";
					}else if(getPackageName().equals("com.v1.v1sports")){
						market_package_url = "https://market.android.com/details?id=com.v1.v1sportsunlock";
					}else{
						market_package_url = "https://market.android.com/details?id=com.v1.v1golfunlock";
					}
					
					Intent unlock_intent;
					// Non-market code 1 opens the unlocker through that store's web link, 2 sends
					// a shop-details action carrying a product code, and any other code uses the
					// market link chosen above.
					if(application.getNonMarketCode() == 1){
						unlock_intent = new Intent("android.intent.action.VIEW",Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.v1.v1golfunlock"));
					}else if(application.getNonMarketCode() == 2){
						unlock_intent = new Intent();
						unlock_intent.setAction("com.bn.sdk.shop.details");
						unlock_intent.putExtra("product_details_ean", "2940043353498");
					}else{
						unlock_intent = new Intent("android.intent.action.VIEW",Uri.parse(market_package_url));
					}
					
					unlock_intent.addFlags(0x80000);
					
					startActivity(unlock_intent);
					
					// Finishing right after the store starts removes this screen from the back
					// stack.
					finish();
				}
			}else{
				Dialog dg = new AlertDialog.Builder(MyPayPal.this)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
												
							finish();
						}
					})
					.setCancelable(false)
					.setMessage(getString(R.string.network_reconnect))
					.create();
				
				try{
					// Shown only while the activity is not finishing; since the dialog is not
					// cancelable, its OK button is the only way out and it closes the activity.
					if(isFinishing() == false){ dg.show(); }
				}catch(Exception e){}
			}
		}
    }
	
    
    public String getUsername(){
    	AccountManager accountManager = AccountManager.get(this); 
    	Account[] accounts = accountManager.getAccountsByType("com.google"); 
    	List<String> possibleEmails = new LinkedList<String>(); 

    	for (Account account : accounts) {
    	  possibleEmails.add(account.name);
    	} 

    	if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){ 
    		String email = possibleEmails.get(0);
    		String[] parts = email.split("@"); 
    		
    		if(parts.length > 0 && parts[0] != null){
    			return parts[0];
    		}else{
    			return null;
    		}
    	}else{ 
    		return null; 
    	}     
    }
}
