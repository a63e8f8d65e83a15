/*
 * Runs the sign-in screen. It pre-fills the email and password from the default shared
 * preferences. A login starts from the button or from Enter on the password field, checks the
 * network, saves the typed values and runs the LogMeIn background task. On success,
 * processLoginSuccess copies tokens and account ids into the current User and the preferences,
 * then either opens Dashboard or, in pro builds, fills the myAcademies cursor and shows an academy
 * picker. The picker checks each choice with runProAppCheck before authorizeUser saves the academy
 * and opens LockerActivity. Login_String2 carries the ISA account id between these steps, and the
 * editor field is shared by every preference write.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.v1.v1golf2.library.API.LoginService;
import com.v1.v1golf2.library.models.Academy;
import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;
import com.v1.v1golf2.library.tasks.BuildInstructorAcademyCursor;
import com.v1.v1golf2.library.tasks.LicenseCheckTask;
import com.v1.v1golf2.library.tasks.LogMeIn;
import com.v1.v1golf2.library.util.IabHelper;
import com.v1.v1golf2.library.util.IabResult;
import com.v1.v1golf2.library.util.Inventory;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.SkuDetails;
import com.v1.v1golf2.library.util.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements both the click and key listeners so the login button and the Enter key on the
 * password field both reach handleLoginButton.
 */
public class V1GALogin extends BaseActivity implements View.OnClickListener, View.OnKeyListener {

	public V1GolfLib application;

	/**
	 * Holds the LoggedInUser preference as read in onResume; because onCreate resets that
	 * preference, it reads "0" until a login succeeds.
	 */
	public String Login_String = "";
	/**
	 * The ISA account id. processLoginSuccess overwrites it so that BuildInstructorAcademyCursor,
	 * runProAppCheck and the Intercom metadata all use the id of the account that just signed in.
	 */
	public String Login_String2 = "";
	/**
	 * Defaults of "0" and "False" stand until a login response arrives; processLoginSuccess then
	 * fills these from the response map, using "" for absent keys.
	 */
	String accountIdV1ga = "0";
	String fullName = "";
	String accountIdIsa = "0";
	String mobileAcademy = "0";
	String V1GA_Exists = "False";
	String ISA_Exists = "False";
	String currentVersion = "";
	String newVersion = "";
	String currentHTML = "";

	/**
	 * The editor is reassigned in handleLoginButton and in the join click, and every later write
	 * goes through whichever editor was assigned last.
	 */
	public SharedPreferences app_preferences;
	public SharedPreferences.Editor editor;

	/**
	 * Read from the AcademyID preference once in onCreate.
	 */
	String currentAcademyID = "";

	/**
	 * savedEmailAddress is read only in onCreate, so handleLoginButton compares the typed email
	 * with the value saved when the screen was created.
	 */
	String encodedPassword,
			savedEmailAddress = "";

	Button launch, signUp, like;

	Dialog whatsNew;

	EditText usernameEditText, passwordEditText;
	LoginButton facebook;

	private UiLifecycleHelper uiHelper;

	int timeout = 0, wtd;

	/**
	 * Built in processLoginSuccess before the picker is shown; authorizeUser reads its current row
	 * by column index, so the column order in proCol matters.
	 */
	public MatrixCursor myAcademies;

	/**
	 * Mirrors the isPolicyAccepted preference and becomes true only when the policy dialog's
	 * positive button is pressed.
	 */
	protected boolean isPolicyAccepted;

	CheckBox checkboxValue;

	// ========================================================================
	// Start = In-App Billing
	// The helper object
	IabHelper mHelper;

	// Writes price, title and purchase state of each known product into the store table
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed inventory query leaves the store table untouched.
			if (result.isFailure()) {
				return;
			}

			// Only products listed in googlePlayIDs are written, and any product the inventory has
			// no details for is skipped.
			for (String productId : application.googlePlayIDs) {
				SkuDetails details = inventory.getSkuDetails(productId);
				if (details != null) {
					ContentValues values = new ContentValues();
					// PurchasedFlag is written only for owned products, so an unowned product
					// keeps whatever flag the row already had rather than being reset to 0.
					if (inventory.getPurchase(productId) != null) {
						values.put("PurchasedFlag", 1);
					}
					values.put("Description", details.getDescription());
					values.put("Price", details.getPrice());
					values.put("Title", details.getTitle());

					// Each product row is addressed by appending its product id to the update path
					// of this app's content provider, e.g. ".../update_store_productid/" +
					// productId.
					Uri myUri = Uri.parse("content://" + getPackageName()
							+ ".library.db/update_store_productid/" + productId);
					getContentResolver().update(myUri, values, null, null);
				}
			}
		}
	};
	// ========================================================================
	// End = IAB Stuff

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application=(V1GolfLib) getApplication();

		// The Facebook lifecycle helper must receive every lifecycle call; onSaveInstanceState,
		// onPause, onResume, onActivityResult and onDestroy all forward to it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated views use it; apps listed in
		// Consts.appsWithCutomTheme keep their own theme.
		if (Build.VERSION.SDK_INT >= 11) {
			if (!Consts.appsWithCutomTheme.contains(this.getPackageName())) {
				this.setTheme(android.R.style.Theme_Holo);
			}
		}


		setContentView(R.layout.login);

		TextView tv = (TextView) findViewById(R.id.title_text);

		// On API 11 and above the in-layout top menu is hidden and the "title - login" text goes
		// into the action bar; older devices write it into the title view instead.
		if (Build.VERSION.SDK_INT >= 11) {
			findViewById(R.id.top_menu).setVisibility(View.GONE);
			ActionBar aBar = this.getActionBar();
			if (aBar != null) {

				aBar.setTitle(tv.getText() + getString(R.string.space_dash)
						+ getString(R.string.login));
			}
		} else {
			tv.setText(tv.getText() + getString(R.string.space_dash)
					+ getString(R.string.login));
		}

		FlurryAgent.onPageView();

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		currentAcademyID = app_preferences.getString("AcademyID", "");

		isPolicyAccepted = app_preferences.getBoolean("isPolicyAccepted", false);

		// Only shows the policy dialog; onCreate carries on without waiting, and the user's answer
		// is stored later by the dialog listener.
		if (!isPolicyAccepted) {
			initializeInAppPolicy();
		}

		// Every creation of this screen resets both stored account ids to "0"; they get real
		// values only when processLoginSuccess writes them.
		editor = app_preferences.edit();
		editor.putString("LoggedInUser", "0");
		editor.putString("LoggedInUser_ISA", "0");
		editor.commit();

		this.launch = (Button) findViewById(R.id.login_button);
		this.signUp = (Button) findViewById(R.id.signup_button);
		TextView joinTW = (TextView) findViewById(R.id.join_tv);
		TextView joinButton = (TextView) findViewById(R.id.join_button);
		TextView forgotTW = (TextView) findViewById(R.id.forgot_PW);
		this.like = (Button) findViewById(R.id.like);
		this.facebook = (LoginButton) findViewById(R.id.login);


		// The Facebook login button is hidden in all three branches; the like button is shown only
		// when the non-market code is not 1 and a Facebook session is logged in.
		if (application.getNonMarketCode() == 1) {
			facebook.setVisibility(View.GONE);
			like.setVisibility(View.GONE);
		} else {

			if (application.isFacebookLoggedIn()) {

				facebook.setVisibility(View.GONE);
				like.setVisibility(View.VISIBLE);
			} else {
				facebook.setVisibility(View.GONE);
			}
		}

		savedEmailAddress = app_preferences.getString("emailAddress", "");
		String savedPassword = app_preferences.getString("password", "");

		// Fields are filled only when a non-empty value was saved, so an empty preference leaves
		// the layout's default text.
		this.usernameEditText = (EditText) this
				.findViewById(R.id.txt_username);

		if (!savedEmailAddress.equals ("")
                )
			this.usernameEditText
					.setText (savedEmailAddress);

		this.passwordEditText = (EditText) this
				.findViewById(R.id.txt_password);

		if (!savedPassword.equals(""))
			this.passwordEditText.setText(savedPassword);

		launch.setOnClickListener(this);
		signUp.setOnClickListener(this);

		facebook.setReadPermissions("email");

		forgotTW.setOnClickListener(this);
		like.setOnClickListener(this);
		joinButton.setOnClickListener(this);

		// Focus goes to the username field while the soft keyboard stays hidden until the user
		// taps a field.
		this.usernameEditText.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	// facebook login
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}

	/**
	 * Returns true at once when the policy was already accepted. Otherwise it shows the dialog and
	 * returns false straight away, so the return value never reflects the user's answer. The
	 * editor used in the listener is assigned after this call in onCreate, but clicks can only
	 * arrive after onCreate returns, so it is set by then.
	 */
	public boolean initializeInAppPolicy (){
		if (isPolicyAccepted){
			return true;
		} else {
			RuntimePermissionUtil.showInAppPolicyMessage(this, new DialogInterface.OnClickListener() {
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
							// Declining the policy stores false and leaves for Dashboard, so the
							// dialog appears again the next time this screen is created.
							callPreviousActivity();
							break;
					}
				}
			});
			return false;
		}
	}

	/**
	 * Returns true when contacts access is already granted; otherwise it starts the request with
	 * code 104, whose answer arrives in onRequestPermissionsResult.
	 */
	public boolean checkAccountPermission(){
		if (RuntimePermissionUtil.checkPermission(this, Manifest.permission.READ_CONTACTS)){
			return true;
		} else {
			RuntimePermissionUtil.requestPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, 104);
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 104:
				// A grant needs no further action; grantResults can be empty when the request is
				// interrupted, which falls through to the denial handling.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					return;
				} else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
					RuntimePermissionUtil.showRationaleMessage(this, "Fairway Apps needs permission to retrieve your Google Accounts, in order to associate with your Google Play Store account. We do not share your information with other third party organizations", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									RuntimePermissionUtil.requestPermission(V1GALogin.this, new String[]{Manifest.permission.READ_CONTACTS}, 104);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									callPreviousActivity();
									finish();
									break;
							}
						}
					});
				} else {
					// Inside this lambda "this" is the activity itself, whereas the anonymous
					// listener above has to use V1GALogin.this.
					RuntimePermissionUtil.showSettingsMessage(this, getString(R.string.permission_rationale_settings_message_accounts), (dialog, which) -> {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// Opens this app's own details page in system settings so the
								// permission can be granted there by hand.
								Uri uri = Uri.parse("package:" + this.getPackageName());
								intent.setData(uri);
								this.startActivity(intent);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								callPreviousActivity();
								finish();
								break;
						}
					});
				}
				break;
		}
	}

	/**
	 * Used whenever the user backs out of a required choice: it opens Dashboard and closes this
	 * screen.
	 */
	public void callPreviousActivity(){
		Intent dashboard = new Intent(this, Dashboard.class);
		startActivity(dashboard);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so the Facebook SDK sees its own activity results before the request
		// codes below are examined.
		uiHelper.onActivityResult(requestCode, resultCode, data);


		switch (requestCode){
			// Request code 0 comes from the join or contact screen started by the join button.
			// Result code 1 reloads the saved email and password and clicks the login button,
			// which goes through onClick to handleLoginButton. Other result codes do nothing.
			case 0: {
				switch (resultCode) {
					case 1:
						String savedemail = app_preferences.getString(
								"emailAddress", "");

						String savedpass = app_preferences.getString("password",
								"");

						if (savedemail != "" && !savedemail.equals(""))
							usernameEditText.setText(savedemail);

						if (savedpass != "" && !savedpass.equals(""))
							passwordEditText.setText(savedpass);

						launch.performClick();
						break;

				}
				break;
			}

			// Request code 1 comes from the academy picker's cancel when the screen was opened
			// from the dashboard: it returns to Dashboard, broadcasts the "kill" action with type
			// text/plain, and finishes.
			case 1: {
				Intent intent = new Intent(this, Dashboard.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				Intent kill = new Intent("kill");
				kill.setType("text/plain");
				this.sendBroadcast(kill);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		}
	}

	public void onStart() {
		super.onStart();

		// The Flurry session is opened in onStart and closed in onStop, so each visible period of
		// the screen counts as one session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}


	private void addToIntercom() {
		application.registerIntercomUser();
	}

	@Override
	protected void onResume() {
		super.onResume();

		uiHelper.onResume();

		// Runs on every return to the screen, so credentials saved by another screen, such as the
		// join screen, reappear in the fields.
		String savedemail = app_preferences.getString("emailAddress", "");

		String savedpass = app_preferences.getString("password", "");

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		usernameEditText = (EditText) findViewById(R.id.txt_username);

		if (savedemail != "" && !savedemail.equals(""))
			usernameEditText.setText(savedemail);

		passwordEditText = (EditText) findViewById(R.id.txt_password);

		if (savedpass != "" && !savedpass.equals(""))
			passwordEditText.setText(savedpass);

		// The key listener is attached here rather than in onCreate, so it is set again on every
		// resume.
		passwordEditText.setOnKeyListener(this);

		//facebook stuff

		if (application.getNonMarketCode() == 1) {
			facebook.setVisibility(View.GONE);
			like.setVisibility(View.GONE);
		} else {

			// Profile details are fetched on each resume, but only in market builds with a
			// logged-in Facebook session.
			if (application.isFacebookLoggedIn()) {
				facebook.setVisibility(View.GONE);
				like.setVisibility(View.VISIBLE);

				getFacebookMeInfo();
			} else {
				facebook.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With no connection it shows only an error dialog and saves nothing. Every dialog show is
	 * guarded by isFinishing, because showing a dialog on a finishing activity throws.
	 */
	public void handleLoginButton() {
		// First, check network connection
		if (!NetworkConnectionUtils.isOnline(this)) {
			Log.d("V1","login - has internet connection failed");

			Dialog alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.network_reconnect)).create();

			try {
				if (!isFinishing()) {
					alert.show();
				}
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		} else {

			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);

			// Both fields' windows are used to hide the keyboard, whichever field currently owns
			// it.
			imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

			String username = usernameEditText.getText().toString();
			String password = passwordEditText.getText().toString();

			editor = app_preferences.edit();

			editor.putString("emailAddress", username);
			editor.putString("password", password);

			// Flags a change of locker only when a different, non-empty email had been saved. For
			// example, saved "a@x" and typed "b@x" sets lockerChanged; a first login with nothing
			// saved does not.
			if (!savedEmailAddress.equals (username) &&
					!savedEmailAddress.equals (""))
				editor.putBoolean ("lockerChanged", true);

			// Credentials are committed before the task starts, so they are stored even when the
			// login then fails.
			editor.commit();
			try {
				// The task receives the username and password as its two arguments. Its callbacks
				// map each outcome to a dialog, or to processLoginSuccess when the login works.
				new LogMeIn(this, new LogMeIn.LoginListener() {
					@Override
					public void onError(){
						Log.d("V1","login - wtd == 1");

						Dialog alert = new AlertDialog.Builder(V1GALogin.this)
								.setTitle(R.string.error)
								.setPositiveButton(R.string.ok, null)
								.setMessage(R.string.network_reconnect).create();
						if (!isFinishing())
							alert.show();
					}

					@Override
					public void onNetworkError() {
						Log.d("V1","login - wtd == 1");

						Dialog alert = new AlertDialog.Builder(V1GALogin.this)
								.setTitle(R.string.error)
								.setPositiveButton(R.string.ok, null)
								.setMessage(R.string.network_reconnect).create();
						if (!isFinishing())
							alert.show();
					}

					@Override
					public void onUserNotFound(HashMap<String, String> resposneMap) {
						AlertDialog alert = new AlertDialog.Builder(V1GALogin.this)
								.setTitle(R.string.error)
								.setPositiveButton(R.string.ok, null)
								.setNegativeButton(R.string.join, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Offers the join flow by clicking the join view, which
										// reuses the join branch of onClick with the typed
										// credentials.
										TextView joinbtn = (TextView)findViewById(R.id.join_button);
										joinbtn.performClick();
									}
								})


								.setMessage(R.string.Login13).create();

						alert.show();
					}

					@Override
					public void onLoginFailed(HashMap<String, String> responseMap) {
						Dialog alert = new AlertDialog.Builder(V1GALogin.this)
								.setTitle(R.string.error)
								.setPositiveButton(R.string.ok, null)
								.setNegativeButton(R.string.Login1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Offers password recovery by clicking the forgot view,
										// which reuses the confirmation dialog in onClick.
										TextView forgotBTN = (TextView)findViewById(R.id.forgot_PW);
										forgotBTN.performClick();
									}
								})


								.setMessage(R.string.Login12).create();
						if (!isFinishing())
							alert.show();
					}

					@Override
					public void onSuccess(HashMap<String, String> responseMap, final LoginService loginService) {
						User u = application.getCurrentUser();
						processLoginSuccess(u,responseMap,loginService);
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		} // else clause to the no-internetconnection check
	}

	public void processLoginSuccess(User u, HashMap<String, String> responseMap, final LoginService loginService){
		// An absent expires_in gives 0; a value that is not a number throws NumberFormatException
		// out of this method before anything else is saved.
		u.setExpiresAt(Integer.parseInt(responseMap.getOrDefault("expires_in", "0")));
		u.setAccessToken(responseMap.getOrDefault("access_token", ""));
		u.setRefreshToken(responseMap.getOrDefault("refresh_token", ""));
		// The login id is taken from the ISA account, the same value stored below as
		// LoggedInUser_ISA.
		u.setLoginId(responseMap.getOrDefault("ISA_Account", ""));

		application.setCurrentUser(u, true);

		accountIdV1ga = responseMap.getOrDefault("V1GA_Account", "");
		accountIdIsa = responseMap.getOrDefault("ISA_Account", "");
		fullName = responseMap.getOrDefault("FullName", "");
		V1GA_Exists = responseMap.getOrDefault("V1GA_Exists", "");
		ISA_Exists = responseMap.getOrDefault("ISA_Exists", "");
		mobileAcademy = responseMap.getOrDefault("MA", "");

		editor.putString ("FullName", fullName);
		editor.putString("LoggedInUser", accountIdV1ga);
		editor.putString("LoggedInUser_ISA", accountIdIsa);

		Login_String2 = accountIdIsa;

		editor.commit();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("FullName", fullName);
		map.put("V1GA_ID", accountIdV1ga);
		map.put("ISA_ID", accountIdIsa);

		FlurryAgent.onEvent("Logging In", map);

		try{
			// The license check runs in parallel and writes the inherited userHasPlus, userHasPrem
			// and userHasPaidFeatures when it finishes; nothing later in this method waits for it.
			new LicenseCheckTask((hasPlus, hasPrem) -> {
				userHasPlus = hasPlus;
				userHasPrem = hasPrem;
				userHasPaidFeatures = hasPlus || hasPrem;
			}, this, application.getCurrentUser()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch(Exception e){
			Log.e("V1","Failed license check");
		}


		// The try block is the body of the inner if, so the swings table is updated only when
		// neither id is null or "0". Ids from a response lacking these keys are "" here and do not
		// count as "0".
		if (accountIdV1ga != null && !accountIdV1ga.equals ("0"))
				if (accountIdIsa != null && !accountIdIsa.equals ("0"))

						try {
							ContentValues values = new ContentValues();

							values.put("AccountID", accountIdV1ga);
							values.put("AccountID_ISA", accountIdIsa);

							// URI building.
							Uri myUri = Uri
									.parse("content://"
											+ getPackageName()
											+ ".library.db/update_swings_accounts");

							// Commit the update
							this.getContentResolver().update(myUri, values, null,
									null);
						} catch (Exception e) {
							e.printStackTrace();

						}

		// Any successful login marks the locker as changed, whether or not the email differs.
		editor.putBoolean ("lockerChanged", true);
		editor.commit ();

		Boolean PaidFlag = app_preferences.getBoolean("PaidFlag", false);

		String caller = getIntent().getStringExtra("caller");

		// Non-pro builds go straight to Dashboard, with the same clear-top, kill-broadcast and
		// finish steps used elsewhere. Pro builds must pick an academy first.
		if (!Utils.isProApp(this)){
			addToIntercom();

			Intent intent = new Intent(this, Dashboard.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			Intent kill = new Intent("kill");
			kill.setType("text/plain");
			this.sendBroadcast(kill);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			finish();
		} else if (Utils.isProApp(this)){
			// The column order fixes the indexes authorizeUser reads: 1 AcademyID, 4 YouTube, 5
			// Facebook, 6 Twitter, 7 Mobile.
			String[] proCol = { "_id",
					"AcademyID",
					"AcademyName",
					"AcademySport",
					"AcademyYouTube",
					"AcademyFacebook",
					"AcademyTwitter",
					"AcademyMobile"

			};

			myAcademies = new MatrixCursor(proCol);

			// With the JSON API the academies come inside the login response, and a null included
			// array means the account has none. Otherwise they are fetched for the ISA id in
			// Login_String2. An included array without academy entries still reaches the picker
			// with an empty list.
			if (BuildConfig.useJsonApi) {
				if (loginService.included() != null) {
					setAcademiesList(u,loginService.included(),loginService.relationships());
					buildAcademyCursorPostExecute(u.getAcademiesTeachingList());
				} else {
					buildAcademyCursorPostExecuteNoAcademies();
				}
			} else {
				try {
					new BuildInstructorAcademyCursor(this, new BuildInstructorAcademyCursor.AcademyCursorListener() {
						@Override
						public void onError() {
							// Toasts are posted through runOnUiThread, so they appear whichever
							// thread invokes the listener.
							final Context ctx = V1GALogin.this.getApplicationContext();
							V1GALogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ctx, ctx.getString(R.string.Upload14), Toast.LENGTH_LONG).show();
								}
							});
						}

						@Override
						public void onNetworkError() {
							final Context ctx = V1GALogin.this.getApplicationContext();
							V1GALogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ctx, ctx.getString(R.string.Upload14), Toast.LENGTH_LONG).show();
								}
							});
						}

						@Override
						public void onSuccess(ArrayList<Academy> academies) {
							buildAcademyCursorPostExecute(academies);
						}

						@Override
						public void onNoResults() {
							buildAcademyCursorPostExecuteNoAcademies();
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Login_String2);
				} catch (Exception e) {
					Log.e("V1",e.getMessage());
				}
			}
		}
	}


	/**
	 * Rebuilds the user's teaching list from the included resources. Entries whose type is not
	 * "academy" are logged and skipped. Each academy needs id, attributes and attributes.name, or
	 * an exception is thrown. For example, {type:"academy", id:"12", attributes:{name:"North"}}
	 * becomes an Academy with id "12", name "North" and sport "GOLF".
	 */
	private void setAcademiesList(User u, JsonArray included, JsonObject relationships){
		u.clearAcademiesTeaching();
		for (JsonElement e : included) {
			JsonObject elementOBJ = e.getAsJsonObject();
			Log.d("V1AAM", "included type is: " + elementOBJ.get("type").getAsString());
			if (!elementOBJ.get("type").getAsString().equals("academy")) {
				Log.w("V1AAM", "got included resource that is not of type academy on login: " + elementOBJ.get("type").getAsString());
			} else {
				Academy acad = new Academy();
				JsonObject attrOBJ = elementOBJ.get("attributes").getAsJsonObject();
				acad.AcademyID = elementOBJ.get("id").getAsString();
				acad.displayName = attrOBJ.get("name").getAsString();
				Log.d("V1AAM", attrOBJ.get("name").getAsString());
				Log.d("V1AAM", elementOBJ.get("id").getAsString());
				// The sport is read from the element itself, not from its attributes, and defaults
				// to "GOLF" when absent.
				if (elementOBJ.get("sport") != null) {
					acad.SportID = elementOBJ.get("sport").getAsString();
				} else {
					acad.SportID = "GOLF";
				}
				u.addAcademyTeaching(acad);
			}
		}
	}

	// ====================================================================
	// Start = Get Facebook Info
	private void getFacebookMeInfo() {

		// Asks the Graph API for "me" on the active session. When the reply has an id, it passes
		// the stored userAccount and the id, gender, timezone and locale to AddFacebookInfo.
		final Session session = Session.getActiveSession();

		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response != null) {
					Log.d("V1","response: " + response.toString());
					GraphObject graphObject = response.getGraphObject();
					if (graphObject != null) {

						if (graphObject.getProperty("id") != null) {

							String fbID = (String) graphObject.getProperty("id");

							String fbGender = (String) graphObject.getProperty("gender");
							// Concatenation turns the numeric timezone into text, and a missing
							// timezone becomes the string "null".
							String fbTimezone = graphObject.getProperty("timezone") + "";
							String fbLocale = (String) graphObject.getProperty("locale");

							try {
								new AddFacebookInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUsername(), fbID, fbGender, fbTimezone, fbLocale);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		};

		Request request = new Request(session, "me", null, HttpMethod.GET, callback);
		new RequestAsyncTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	// End = Get Facebook Info
	// ====================================================================

	public String getUsername() {
		// Returns null when no userAccount preference has been saved.
		String info=app_preferences.getString("userAccount", null);

		return (info);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Matches the version split in onCreate, where the action bar is used only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			fixMenu();
		}

	}

	public void onDestroy() {
		super.onDestroy();

		uiHelper.onDestroy();

		// The helper is disposed only if one exists; an in-progress async operation makes dispose
		// throw, which is logged, and the field is cleared either way.
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		mHelper = null;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.login_button) {
			handleLoginButton();

		} else if (v.getId() == R.id.signup_button) {

			Intent intent = new Intent(this, V1GAJoin.class);
			startActivity(intent);

		} else if (v.getId() == R.id.like) {
			handleLoginButton();
			FlurryAgent.onEvent("Liking Fairway Apps on Facebook");

			Uri uri = Uri.parse("http://touch.facebook.com/profile.php?id="
					+ getString(R.string.facebook_fanpage));
			Intent likeBTN = new Intent(Intent.ACTION_VIEW, uri);
			likeBTN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(likeBTN);

		} else if (v.getId() == R.id.forgot_PW) {
			// Recovery needs an email in the username field; the confirmation quotes it, and
			// ForgotPassword reads the field again when it runs.
			if (usernameEditText.getText().length() > 0) {

				Dialog alert = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.Login1))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											new ForgotPassword().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										} catch (Exception e) {
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel), null)
						.setMessage(
								getString(R.string.Login3) + " "
										+ usernameEditText.getText() + "?")
						.create();

				try {
					alert.show();
				} catch (Exception e) {
				}

			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.Login4), Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.join_button) {

			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

			String username = usernameEditText.getText().toString();
			String password = passwordEditText.getText().toString();

			editor = app_preferences.edit();

			editor.putString("emailAddress", username);
			editor.putString("password", password);

			editor.commit();

			if (!Utils.isProApp(this)) {
				Intent intent = new Intent(this, V1GAJoin.class);
				intent.putExtra("UserName", username);
				intent.putExtra("Password", password);
				startActivityForResult(intent, 0);
			} else {
				Intent intent = new Intent(this, V1GAContactMe.class);
				intent.putExtra("UserName", username);
				intent.putExtra("Password", password);
				startActivityForResult(intent, 0);
			}
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the release of Enter starts a login and is consumed; other keys and the press event
		// return false so the field handles them normally.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				this.handleLoginButton();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search key from opening search on this screen.
		return false;
	}

	/**
	 * Starts the logout action first, then explains that the account has no academy. On OK it
	 * returns to Dashboard with a kill broadcast when getFromDash() is true, and otherwise only
	 * finishes.
	 */
	public void buildAcademyCursorPostExecuteNoAcademies() {
		startActivity (new Intent ().setAction (
				getPackageName () + ".V1GALogout"));
		Dialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
                                        int which) {
						dialog.dismiss();



						if (getFromDash()) {
							Intent intent = new Intent(V1GALogin.this, Dashboard.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							Intent kill = new Intent("kill");
							kill.setType("text/plain");
							sendBroadcast(kill);
						} else {
							finish();
						}
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_right);
					}

				}).setMessage(R.string.v1proLoginError).create();

		try {
			if (!isFinishing()) {
				alert.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Requires myAcademies to have been created by processLoginSuccess. The _id of each row is its
	 * list index, so a picker item index is also its cursor position; flags are stored as "1" or
	 * "0".
	 */
	public void buildAcademyCursorPostExecute (ArrayList<Academy> academies) {
		for (int i = 0; i < academies.size(); i++){
			myAcademies.addRow(new Object[] {
					i,
					academies.get(i).AcademyID,
					academies.get(i).displayName,
					academies.get(i).SportID,
					academies.get(i).hasYoutube ? "1" : "0",
					academies.get(i).hasFacebook ? "1" : "0",
					academies.get(i).hasTwitter ? "1" : "0",
					academies.get(i).isLiteAcademy ? "1" : "0"
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString (R.string.Upload2));
		// Cancel logs out. From the dashboard it uses request code 1, so onActivityResult returns
		// to Dashboard when the logout screen ends; otherwise this screen simply finishes.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent kill = new Intent ().setAction (
						getPackageName () + ".V1GALogout");

				if (getFromDash()) {
					startActivityForResult(kill, 1);
				} else {
					startActivity(kill);
					finish();
				}
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
		// The picker cannot be dismissed by back or an outside touch, so the user must pick an
		// academy or press cancel.
		builder.setCancelable (false);

		String[] acadString = new String[academies.size()];

		for (int i = 0; i < academies.size(); i++){
			acadString[i] = academies.get(i).displayName;
		}

		builder.setItems(acadString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String[] proAppValues = null;
				try {
					// The cursor stays on this row, and authorizeUser later reads the academy
					// values from it, even when a proAppDialog comes first.
					myAcademies.moveToPosition(item);

					Log.d ("V1", "academyID = " + myAcademies.getString (1));

					proAppValues = application.runProAppCheck (myAcademies.getString (1), Login_String2);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Decision table for the three check values: "False","True" gives the locked
				// dialog; "False","False","True" gives the notice dialog; every other combination,
				// including a null array, a null entry or an exception, authorizes at once. For
				// example, {"False","False","True"} opens proAppDialog(false).
				if ((proAppValues != null) && (proAppValues[0] != null) &&
						(proAppValues[1] != null) && (proAppValues[2] != null)) {

					if (proAppValues[0].equals ("False")) {
						if (proAppValues[1].equals ("True")) {
							proAppDialog (true, dialog, item);
						} else {
							if (proAppValues[1].equals ("False")) {
								if (proAppValues[2].equals ("True")) {
									proAppDialog (false, dialog, item);
								} else {
									authorizeUser (dialog);
								}
							} else {
								authorizeUser (dialog);
							}
						}
					} else {
						authorizeUser (dialog);
					}
				} else {
					authorizeUser (dialog);
				}
			}
		});

		alert = builder.create();

        try {
			// The fast-scroll call exists only from API 11, so older devices skip it.
			if (Build.VERSION.SDK_INT >= 11)
				alert.getListView().setFastScrollAlwaysVisible(false);
			if (!isFinishing()) {
				alert.show();
			}
		} catch (Exception e) {
		}
	}

	public void proAppDialog(final boolean lockFlag, DialogInterface dialog, final int item) {
		HashMap<String,String> flurryMap = new HashMap<String, String>();
		flurryMap.put("Page","LogIn");

		// A locked academy logs out immediately, before the message is even shown.
		if (lockFlag){
			startActivity (new Intent ().setAction (
					getPackageName () + ".V1GALogout"));
		}


		AlertDialog.Builder continueDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK on the locked message leaves without authorizing; OK on the unlocked
						// notice goes on to authorizeUser with this dialog.
						if (lockFlag){
							dialog.dismiss();

							if (getFromDash()) {
								Intent intent = new Intent(getApplicationContext(), Dashboard.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								Intent kill = new Intent("kill");
								kill.setType("text/plain");
								sendBroadcast(kill);
							} else {
								finish();
							}
						} else
							authorizeUser (dialog);

						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				}).setNegativeButton(R.string.send_email2, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (lockFlag) {
			continueDialog.setMessage(R.string.v1pro_locked_down);
		} else {
			continueDialog.setMessage(R.string.v1pro_not_locked_down);
		}
		AlertDialog proDialog = continueDialog.create();

		if (!isFinishing()) {
			proDialog.show();
			// Replaced after show() so the button opens the mail app without closing the dialog
			proDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.setData(Uri.parse("mailto:" + getApplicationContext().getString(R.string.sales_sendto)));
					intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.v1pro_email_subject));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Dismisses the given dialog. In pro builds it then registers the user with Intercom, tags the
	 * chosen academy and logs an android_login event. It also copies the current cursor row into
	 * the V1Pro_ preferences and commits them before buildLibrary runs.
	 */
	private void authorizeUser(DialogInterface dialog) {
		dialog.dismiss();

		if (Utils.isProApp(this)) {

			addToIntercom();

			UserAttributes userAttributes = new UserAttributes.Builder()
					.withCustomAttribute("academy_id", myAcademies.getString(1))
					.build();
			Intercom.client().updateUser(userAttributes);

			Map<String, String> metaData = new HashMap<String, String>();
			metaData.put("user_id", Login_String2);
			metaData.put("academy_id", myAcademies.getString(1));

			Intercom.client().logEvent("android_login", metaData);

			editor.putString("V1Pro_AcademyID", myAcademies.getString(1));
			editor.putString("V1Pro_AcademyYouTube", myAcademies.getString(4));
			editor.putString("V1Pro_AcademyFacebook", myAcademies.getString(5));
			editor.putString("V1Pro_AcademyTwitter", myAcademies.getString(6));
			editor.putString("V1Pro_AcademyMobile", myAcademies.getString(7));
			editor.putBoolean("lesson_v1_logo", true);
			editor.commit();

			application.buildLibrary();

		}
		
		// In every build the kill broadcast is sent, the locker opens with fromDash set to true,
		// the inherited flag is cleared, and this screen finishes.
		Intent kill = new Intent("kill");
		kill.setType("text/plain");
		sendBroadcast(kill);

		Intent intent = new Intent(V1GALogin.this, LockerActivity.class);
		intent.putExtra("fromDash",true);
		startActivity(intent);

		setFromDash(false);

		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private class ForgotPassword extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String theString = "";

			try {
				// The email is URL-encoded as UTF-8 before it goes into the query string.
				String email = URLEncoder.encode(usernameEditText.getText().toString(), "UTF-8");
				URL uploadURL = new URL(
						"https://secure.fairway.example/android/password.asp?ForgotEmail="
								+ email);
				Log.d("V1","https://secure.fairway.example/android/password.asp?ForgotEmail="
						+ email);
				URLConnection conn = uploadURL.openConnection();
				// Gives up connecting after 3 seconds and stops waiting for data after 30 seconds;
				// either failure leaves theString as "".
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(30000);

				InputStream resultStream = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(resultStream);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				int current = 0;
				// Reads the whole reply one byte at a time into a growable buffer, then decodes it
				// with the platform default charset.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				theString = new String(baf.toByteArray());
				Log.d("V1","theString=" + theString);

				bis.close();
				resultStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return theString;
		}

		/* Called once the background processing is done */
		protected void onPostExecute(String result) {
			// "NotSent" or an empty reply, which includes any network failure, shows the not-sent
			// message; any other reply counts as sent.
			if (result.equals("NotSent") || result.equals("")) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.Login2), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.Login11), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class AddFacebookInfo extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			try {
				URL uploadURL = new URL(
						"https://secure.fairway.example/android/facebook_add.asp?mos=0&aid="
								+ params[0] + "&fb_id=" + params[1]
								+ "&fb_gender=" + params[2] + "&fb_timezone="
								+ params[3] + "&fb_locale=" + params[4]);

				URLConnection conn = uploadURL.openConnection();
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(30000);

				InputStream resultStream = conn.getInputStream();
				resultStream.close();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
		}

	}

	// ========================================================================

}
