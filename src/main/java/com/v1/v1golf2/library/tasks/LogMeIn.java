/*
 * Logs a user in on a background thread through either LoginService or LegacyLoginService, chosen
 * by BuildConfig.useJsonApi, and reports the outcome to a LoginListener. doInBackground copies
 * response fields into the protected string fields and flags. onPostExecute dismisses the dialog
 * and drops its references. It then calls one listener method, checked in order: null result,
 * timeout, network text, authentication failure, known account without ids, unknown account, then
 * success. The listener is cleared afterwards, so each instance reports once.
 */
package com.v1.v1golf2.library.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.API.AuthenticationException;
import com.v1.v1golf2.library.API.LoginService;
import com.v1.v1golf2.library.BaseActivity;
import com.v1.v1golf2.library.BuildConfig;
import com.v1.v1golf2.library.LegacyAPI.LegacyLoginService;
import com.v1.v1golf2.library.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;

public class LogMeIn extends AsyncTask<String, Void, HashMap>{
	private BaseActivity uiActivity;
	private ProgressDialog dialog;
	/**
	 * Set only on the JSON path and passed to onSuccess; stays null when the legacy service is
	 * used.
	 */
	private LoginService loginService;
	
	protected String myString = "";
	protected String myString2 = "";
	protected String fullName = "";
	protected String V1GA_Exists = "";
	protected String ISA_Exists = "";
	protected String mobileAcademy = "";
	protected int isTimeout = 0;

	protected LoginListener cb;

	protected Boolean caughtAuthentication = false;
	
	public LogMeIn(BaseActivity uiActivity, LoginListener callback)
	{
		this.uiActivity = uiActivity;
		this.cb = callback;
	}
	
	@Override
    protected void onPreExecute() {
		// Reset on every run so a previous failure does not carry over.
		this.caughtAuthentication = false;
		this.dialog = new ProgressDialog(uiActivity);
		dialog.setMessage(uiActivity.getString(R.string.Login5));
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog cancels the task with interruption; a cancelled AsyncTask skips
		// onPostExecute, so the listener is not called.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    @Override
		    public void onCancel(DialogInterface arg0) {
		        Toast.makeText(uiActivity.getApplicationContext(), uiActivity.getString(R.string.login_cancel), Toast.LENGTH_SHORT).show();
		        dialog.dismiss();
		        cancel(true);
		    }
		});  
		try{
			this.dialog.show();
		} catch (Exception e) {
			Log.d("LogMeIn: ", e.getMessage());
        }
    }
	
    @Override
    protected HashMap<String, String> doInBackground(final String... inputs) {
    	String emailAddress = inputs[0];
    	String userPW = inputs[1].trim();
    	this.isTimeout = 0;
    	HashMap<String, String> apiResponse = new HashMap<String, String>();
    	try {
    		String reservedElements = userPW;
    		String URLPass = URLEncoder.encode(reservedElements, "utf-8");

			String manufacturer = "";
			try {
				// Reads Build.MANUFACTURER by reflection; the manufacturer string is filled, as
				// "MANUFACTURER MODEL", only for one brand and is otherwise sent empty.
				Field field = Build.class.getField("MANUFACTURER");
				if(field.get(null).toString().toLowerCase().contains("sony")){
					manufacturer = field.get(null) + " " + Build.MODEL;
				}
			}catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}

			LegacyLoginService service = new LegacyLoginService();
			try{
				Log.d("V1Login", "uname: " + emailAddress);

    			if(BuildConfig.useJsonApi){
					loginService = new LoginService();
					apiResponse = loginService.doLogin(emailAddress, userPW);
				}
				else {
					apiResponse = service.doLogin(emailAddress, userPW, manufacturer, this.uiActivity.getPackageName());
				}

				// Missing keys become empty strings, which the checks in onPostExecute treat the
				// same as "0".
				this.myString = apiResponse.getOrDefault("V1GA_Account", "");
				this.myString2 = apiResponse.getOrDefault("ISA_Account", "");
				this.fullName = apiResponse.getOrDefault("FullName", "");
				this.V1GA_Exists = apiResponse.getOrDefault("V1GA_Exists", "");
				this.ISA_Exists = apiResponse.getOrDefault("ISA_Exists", "");
				this.mobileAcademy = apiResponse.getOrDefault("MA", "");

                Log.d("V1Login", "Got response map");
            }catch(IOException e){
                // A service IOException marks a network error without setting isTimeout.
                Log.d("V1Login", "" + e.getMessage());
                myString = "Network";
            }
		} catch (IOException e){
			this.uiActivity.showToast("Network error.  Taking too long to login.");
			e.printStackTrace();
			// IOExceptions outside the inner block set isTimeout, which onPostExecute reports as a
			// network error before any other check.
			this.isTimeout = 1;
			myString = "Network";
		} catch (AuthenticationException e){
			// myString stays empty here, so the network check is passed over and onLoginFailed is
			// reached.
			this.caughtAuthentication = true;
		} catch (Exception e){
			this.uiActivity.showToast(e.getMessage());
			e.printStackTrace();
			myString = "Network";
		}

        return apiResponse;
    }
 
	@Override
    protected void onPostExecute(final HashMap apiResult) {
		if(this.dialog != null && this.dialog.isShowing()){
			try{
				this.dialog.dismiss();
			}catch(Exception ex){}
		}
		// References are cleared so the finished task holds no activity.
		this.dialog = null;
		this.uiActivity = null;
		if(apiResult == null){
			this.cb.onError();
			this.cb = null;
			return;
		}
		if(this.isTimeout != 0) {
			this.cb.onNetworkError();
			this.cb = null;
			return;
		}
		// Same word test as in JoinAcademy for connection problems.
		if(this.myString.contains("operation") || this.myString.contains("Network") || this.myString.contains("Host") || this.myString.contains("Connection")){
			this.cb.onNetworkError();
			this.cb = null;
			return;
		}
		if(this.caughtAuthentication){
			Log.d("V1Login", "myString=" + myString);
			this.cb.onLoginFailed(apiResult);
			this.cb = null;
			return;
		}
		// Example: V1GA_Account "0", ISA_Account empty and V1GA_Exists "True" means the account
		// exists but no id was granted, so onLoginFailed.
		if((this.myString.equals("0") || this.myString.isEmpty()) && (this.myString2.equals("0") || this.myString2.isEmpty()) && (this.V1GA_Exists.equals("True") || this.ISA_Exists.equals("True"))){
			Log.d("V1Login", "myString=" + myString);
			this.cb.onLoginFailed(apiResult);
			this.cb = null;
			return;
		}
		// No ids and neither account reported as existing calls onUserNotFound.
		if((this.myString.equals("0") || this.myString.isEmpty()) && (this.myString2.equals("0") || this.myString2.isEmpty()) && this.V1GA_Exists.equalsIgnoreCase("True") == false && this.ISA_Exists.equalsIgnoreCase("True") == false){
			this.cb.onUserNotFound(apiResult);
			this.cb = null;
			return;
		}
		// Reached when either account value is something other than "0" or empty.
		this.cb.onSuccess(apiResult, this.loginService);
		this.cb = null;
    }

    public interface LoginListener
	{
    	public void onNetworkError();
    	public void onLoginFailed(HashMap<String, String> data);
    	public void onSuccess(HashMap<String, String> data, LoginService loginService);
    	public void onUserNotFound(HashMap<String, String> data);
    	public void onError();
	}
}
