/*
 * Runs the sign-up screen: it checks the form's fields in a fixed order and, when all pass and the
 * device is online, starts a JoinAcademy background task with the entered values. When
 * getNonMarketCode() is not 1, creation also asks whether to prefill the form from Facebook. Yes
 * either reads the Graph "me" profile at once or opens FacebookConnect and reads it in
 * onActivityResult. A policy dialog appears while the stored "isPolicyAccepted" flag is false, and
 * declining it leaves for Dashboard. Every lifecycle callback is forwarded to the
 * UiLifecycleHelper, and Flurry sessions open in onStart and close in onStop.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;
import com.v1.v1golf2.library.tasks.JoinAcademy;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V1GAJoin extends BaseActivity {

	private V1GolfLib application;
	String Login_String = "";
	private UiLifecycleHelper uiHelper;
	ProgressDialog myProgressDialog;
	String currentVersion = "0.0";
	String currentHTML = "";
	
	/**
	 * These fields hold the values read at the last create-button click; each click overwrites all
	 * six before validation.
	 */
	String sEmail = "";
	String sPassword = "";
	String sConfirmPassword = "";
	String sFirstName = "";
	String sLastName = "";
	String sBirthYear = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {       
		// The theme has to be set before super.onCreate and setContentView to take effect;
		// packages listed in Consts.appsWithCutomTheme keep their own theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
			!Consts.appsWithCutomTheme.contains(getPackageName())) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		application = (V1GolfLib) getApplication();
		// The helper is created with a null status callback, so it only tracks the session through
		// the lifecycle calls forwarded below.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);         
		setContentView(R.layout.join);
		TextView textView =(TextView) findViewById(R.id.title_text);

		// On Honeycomb and later the in-layout top menu is hidden and the suffixed title goes to
		// the ActionBar; older versions append the same suffix to the layout's title text instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.top_menu).setVisibility(View.GONE);
			ActionBar ab = getActionBar();
			 if (ab != null) {
				 ab.setTitle(textView.getText() +
				 getString(R.string.space_dash) + getString(R.string.join));
			  }
			 
		} else {
			textView.setText(textView.getText() + getString(R.string.space_dash) + getString(R.string.join));
		}

		new TextView(this);
		TextView link2 = (TextView) findViewById(R.id.tac_check2);
		FlurryAgent.onPageView();
		// Turns the exact lowercase phrase "terms and conditions" in the second checkbox label
		// into a tappable link; other capitalizations are not matched.
		Linkify.addLinks(link2, Pattern.compile("\\b[t]+[e]+[r]+[m]+[s]+[ ]+[a]+[n]+[d]+[ ]+[c]+[o]+[n]+[d]+[i]+[t]+[i]+[o]+[n]+[s]\\b"),"https://www.terms-site.example/terms.asp#");

		Spinner gender_spinner = (Spinner) findViewById(R.id.gender_box);
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(this,
				R.array.gender_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gender_spinner.setAdapter(adapter);
		
		final Button createButton = (Button) findViewById(R.id.create_button);
		final Context context = V1GAJoin.this;

		// The flag defaults to false when the key is absent, so a first launch always shows the
		// policy dialog.
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		isPolicyAccepted  = app_preferences.getBoolean("isPolicyAccepted", false);
		if(isPolicyAccepted == false){
			initializeInAppPolicy();
		}
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText et_first_name = (EditText) findViewById(R.id.fn_box);
				EditText et_last_name = (EditText) findViewById(R.id.ln_box);
				Spinner sp_gender = (Spinner) findViewById(R.id.gender_box);
				EditText et_birth_year = (EditText) findViewById(R.id.birthyear_box);
				EditText et_username = (EditText) findViewById(R.id.txt_username);
				EditText et_password = (EditText) findViewById(R.id.txt_pw);
				EditText et_cpassword = (EditText) findViewById(R.id.txt_conpw);
				CheckBox cb_tac = (CheckBox) findViewById(R.id.tac_check);
				
				// The keyboard is hidden through each field's window token before any dialog
				// appears.
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_first_name.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_last_name.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(sp_gender.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_birth_year.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_cpassword.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(cb_tac.getWindowToken(), 0);
				
				sFirstName = et_first_name.getText().toString();
				sLastName = et_last_name.getText().toString();
				sBirthYear = et_birth_year.getText().toString();
				sEmail = et_username.getText().toString();
				sPassword = et_password.getText().toString();
				sConfirmPassword =et_cpassword.getText().toString();
				Boolean tac = cb_tac.isChecked();
				
				// Only the first failing check shows a dialog, in this order: an empty field, the
				// unchecked terms box, a password mismatch, a bad email format; the network check
				// runs only after all of them pass.
				if (sEmail.equals("") || sPassword.equals("") || 
					sConfirmPassword.equals("") || sFirstName.equals("") || 
					sLastName.equals("") || sBirthYear.equals("")) {
					final Dialog dialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.Join0))
					.create();
					// Any exception from show() is caught and ignored, here and at every other
					// dialog.
					try{
						dialog.show();
					} catch (Exception e) {
					}
					TextView tv_first_name = (TextView) findViewById(R.id.fn);
					TextView tv_last_name = (TextView) findViewById(R.id.ln);
					TextView tv_birth_year = (TextView) findViewById(R.id.birthyear);
					TextView tv_username = (TextView) findViewById(R.id.username_text);
					TextView tv_password = (TextView) findViewById(R.id.pw_text);
					TextView tv_cpassword = (TextView) findViewById(R.id.conpw_text);
					
					// Labels are checked bottom-up so the last requestFocus wins and focus lands
					// on the topmost empty field. For example, with password and last name empty,
					// password asks first and last name asks later, so focus ends on last name.
					if (sConfirmPassword.equals("")) {
						tv_cpassword.setTextColor(Color.RED);
						tv_cpassword.setVisibility(View.VISIBLE);
						tv_cpassword.requestFocus();
					} else {
						tv_cpassword.setTextColor(Color.WHITE);
						tv_cpassword.setVisibility(View.GONE);
					}	
					if (sPassword.equals("")) {
						tv_password.setTextColor(Color.RED);
						tv_password.setVisibility(View.VISIBLE);
						tv_password.requestFocus();
					} else {
						tv_password.setTextColor(Color.WHITE);
						tv_password.setVisibility(View.GONE);
					}
					if (sEmail.equals("")) {
						tv_username.setTextColor(Color.RED);
						tv_username.setVisibility(View.VISIBLE);
						tv_username.requestFocus();
					} else {
						tv_username.setTextColor(Color.WHITE);
						tv_username.setVisibility(View.GONE);
					}
					// Unlike the other labels, the birth-year label is only recolored; its
					// visibility is never changed.
					if (sBirthYear.equals("")) {
						tv_birth_year.setTextColor(Color.RED);
						tv_birth_year.requestFocus();
					} else {
						tv_birth_year.setTextColor(Color.WHITE);
					}
					if (sLastName.equals("")) {
						tv_last_name.setTextColor(Color.RED);
						tv_last_name.setVisibility(View.VISIBLE);
						tv_last_name.requestFocus();
					} else {
						tv_last_name.setTextColor(Color.WHITE);
						tv_last_name.setVisibility(View.GONE);
					}
					if (sFirstName.equals("")) {
						tv_first_name.setTextColor(Color.RED);
						tv_first_name.setVisibility(View.VISIBLE);
						tv_first_name.requestFocus();
					} else {
						tv_first_name.setTextColor(Color.WHITE);
						tv_first_name.setVisibility(View.GONE);
					}				
				} else if (!tac) {
					final Dialog dialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.Join1))
					.create();
					try{
						dialog.show();
					} catch (Exception e){
						
					}
				} else if (!sPassword.equals(sConfirmPassword)) {
					final Dialog dialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.Join2))
					.create();
					try{
						dialog.show();
					} catch (Exception e){
						
					}
				} else if (!sEmail.contains("@")|| !sEmail.contains(".") || isMatchesEmailPattern(sEmail)) {
					final Dialog dialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.Join6))
					.create();
					try{
						dialog.show();
					} catch (Exception e){
						
					}
				} else {
					if (NetworkConnectionUtils.isOnline(V1GAJoin.this)) {
						try {
							// The task runs on the shared thread pool, so it does not wait behind
							// serial AsyncTasks; any exception while starting it is swallowed.
							new JoinAcademy(V1GAJoin.this,sPassword, sEmail, sFirstName,
									sLastName, sBirthYear, sConfirmPassword).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e){
						}
					} else {
					    Log.d("V1", "join - has internet connection failed");
					    final Dialog dialog = new AlertDialog.Builder(context)
					    .setTitle(getString(R.string.error))
					    .setPositiveButton(getString(R.string.ok), null)
					    .setMessage(getString(R.string.network_reconnect))
					    .create();
					    try{
					        dialog.show();
					    } catch (Exception e) {
					        
					    }
					}
				}
			}
		});


		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The dialog is not cancelable, so the user must answer yes or no.
		if (application.getNonMarketCode() != 1) {
			final Dialog dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage(getString(R.string.join_facebook))
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {						
							if (application.isFacebookLoggedIn()) {
								getFBInfo();
							} else {
								Intent intent = new Intent(V1GAJoin.this, FacebookConnect.class);
								startActivityForResult(intent, 0);
							}				
						}
					})
			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int id) {
							dialog.cancel();

						}
					})
					.create();
			try{
				dialog.show();
			} catch (Exception e){

			}
		}
		
	}
	
	boolean isPolicyAccepted;
	Dialog about;
	
	/**
	 * Returns true at once when the policy is already accepted. Otherwise it shows the dialog and
	 * returns false, because the user's choice only arrives later in the click listener. Accepting
	 * stores true; declining stores false and moves to Dashboard.
	 */
	public boolean initializeInAppPolicy(){
		if(this.isPolicyAccepted){
			return true;
		}
		RuntimePermissionUtil.showInAppPolicyMessage(this, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					isPolicyAccepted = true;
					editor.putBoolean("isPolicyAccepted", true);
					editor.apply();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					editor.putBoolean("isPolicyAccepted", false);
					editor.apply();
					callPreviousActivity();
					break;
				}
			}

		});
		return false;
	}

	
	/**
	 * Returns true only when the whole string is a local part of at least two characters with at
	 * most one dot, followed by '@' and one fixed domain; the caller treats a match as invalid.
	 */
	public boolean isMatchesEmailPattern(String username)
	{
	   String check="^([_A-Za-z0-9-+]+\\.?[_A-Za-z0-9-+]+@(staff-mail.example))$";
	   Pattern p = Pattern.compile(check);
	   Matcher m = p.matcher(username);
	   return m.matches();
	}


	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees the result first so the Facebook session can finish its own login
		// handling.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the FacebookConnect launch, and result code 0 equals
		// Activity.RESULT_CANCELED. The login state is rechecked, so the profile is read only if a
		// session came out of it.
		if (requestCode == 0 && resultCode == 0) {
			if (application.isFacebookLoggedIn()){
				getFBInfo();
			}
		}
	}

	/**
	 * Returns null when no "userAccount" entry is stored.
	 */
	public String getUsername(){
		String username = app_preferences.getString("userAccount", null);
		return username;
	}

	@SuppressWarnings("deprecation")
	public void getFBInfo(){		
		
		// The dialog cannot be cancelled by the user; only the request callback dismisses it.
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setMessage(getString(R.string.loading));
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setCancelable(false);
		myProgressDialog.show();
				
		getFacebookMeInfo();
	}
	
	private void getFacebookMeInfo() {			
		Session session = Session.getActiveSession();
		
		Request.Callback callback = new Request.Callback() {
			   @Override
			   public void onCompleted(Response response) {
				   // The dialog is dismissed before the response is inspected, so it also closes
				   // on a null or empty response.
				   if(myProgressDialog != null){
					   if(myProgressDialog.isShowing()){
					   		myProgressDialog.dismiss();
					   }
				   }
				   if (response!=null){
					   GraphObject go  = response.getGraphObject();
					   if (go != null) {
						    // Fields are filled only when the profile carries an "id"; a missing
						    // name or email property is passed as null to setText.
						    if (go.getProperty("id") != null) {	
						    	final String fb_first_name = (String) go.getProperty("first_name");
					           	final String fb_last_name = (String) go.getProperty("last_name");
					           	final String fb_gender = (String) go.getProperty("gender");
					           	final String fb_email = (String) go.getProperty("email");
					           	// The callback's thread is not assumed to be the UI thread, so
					           	// view updates are posted to it.
					           	V1GAJoin.this.runOnUiThread(new Runnable(){
						        	public void run(){
							        	EditText et_first_name = (EditText) findViewById(R.id.fn_box);
										EditText et_last_name = (EditText) findViewById(R.id.ln_box);
										Spinner sp_gender = (Spinner) findViewById(R.id.gender_box);
										EditText et_username = (EditText) findViewById(R.id.txt_username);
										   
										et_first_name.setText(fb_first_name);
										et_last_name.setText(fb_last_name);
										et_username.setText(fb_email);
						           }
						       });
						    }
					   }
				   }
			   }
		};
		Request request = new Request(session, "me", null, HttpMethod.GET, callback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * finish() removes this screen, so Back from Dashboard does not return to the form.
	 */
	public void callPreviousActivity(){
		Intent Dashboard = new Intent(this,  Dashboard.class);
		startActivity(Dashboard);
		finish();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI on this screen.
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	} 

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The menu is rebuilt after a configuration change only where the ActionBar path was taken
	    // in onCreate.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	fixMenu() ;   
	    }
	  }
}
