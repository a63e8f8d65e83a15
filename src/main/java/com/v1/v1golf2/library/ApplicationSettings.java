/*
 * Builds and runs the app's settings screen in code rather than from XML. onCreate loads login and
 * notification state from the default shared preferences, and createPreferenceHierarchy then
 * assembles categories whose items depend on package name, pro or baseball flavour, Play Services
 * availability, the non-market code and stored flags. Listeners on the capture-mode checkboxes add
 * and remove sibling preferences so that exclusive capture modes hide each other's options.
 * onResume refreshes the login, Facebook, premium and account entries, and onActivityResult
 * handles account-picker, backup and restore results. onBackPressed may restart a notification
 * service and can send a "kill" broadcast that KillReceiver answers by finishing this screen.
 */
package com.v1.v1golf2.library;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.AccountPicker;
import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.tasks.LicenseCheckTask;
import com.v1.v1golf2.library.util.Utils;

import io.intercom.android.sdk.Intercom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Preferences that later listeners or onResume must reach are kept in instance fields, because
 * anonymous listeners run after createPreferenceHierarchy has returned and read whatever object
 * the field holds at click time.
 */
public class ApplicationSettings extends PreferenceActivity {
	private static final int PERMISSION_READ_CONTACTS_REQUEST_CODE = 5;
	/**
	 * Passed to startActivityForResult for the account picker; onActivityResult matches on it for
	 * both the cancel and the success paths.
	 */
	private static final int ACCOUNT_REQUEST_CODE = 202;
	private static final String TAG = "V1";
    private UiLifecycleHelper uiHelper;
    /**
     * "0" is the default when no value is stored and marks "nobody logged in"; the screen treats
     * the user as logged out only when both strings are "0".
     */
    String Login_String = "", Login_String2 = "";
	/**
	 * Snapshot taken in onCreate; onBackPressed compares it with the current stored values to
	 * decide whether to stop or start the notification service.
	 */
	Boolean currentNotify = true, currentLiveFolder = false;
	String currentTime = "", lastVersion = "";
	ListPreference listPref, listPref2, listPref_Sport;
	PreferenceScreen intentPref22, intentPref222, intentPref3x;
	/**
	 * One editor shared by onCreate and every listener; each write path commits or applies right
	 * after putting its values.
	 */
	SharedPreferences.Editor editor;
	CheckBoxPreference parentCheckBoxPref, togglePref55, togglePref5555, togglePref5555z,
			togglePref5555zz, togglePref5555zzx, togglePref555, togglePref555x, togglePrefPitching,
			togglePrefHitting, togglePref444, togglePref5552, togglePrefRange, togglePrefXXX;
	ListPreference togglePrefSony;
	/**
	 * inlinePrefCat_Cap and the capture preferences stay null unless the capture category is
	 * built, which needs FROYO or later and a non-market code other than 2.
	 */
	PreferenceCategory inlinePrefCat_An, inlinePrefCat2, inlinePrefCat_Cap;
	PreferenceScreen intentPref88, intentPref4;
	EditTextPreference editTextPref;
	private KillReceiver mKillReceiver;
	/**
	 * Set from the "fromDash" extra, or by the logout click in onResume; when true, pressing back
	 * returns to the dashboard and broadcasts "kill".
	 */
	Boolean killtoDash = false;
	private V1GolfLib application;

	/**
	 * Stays null until onCreate; every method that reads settings runs after that assignment.
	 */
	SharedPreferences app_preferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate inflates any window content, so this block
		// runs first; older platforms keep their default theme and have no action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Packages listed in Consts.appsWithCutomTheme keep their manifest theme instead of
			// being forced to Holo.
			if (!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}

			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setDisplayUseLogoEnabled(true);
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
		super.onCreate(savedInstanceState);
        // The helper gets no session callback; each lifecycle method below forwards to it so the
        // Facebook SDK sees the same lifecycle as this activity.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean yields false when the extra is missing, so killtoDash stays false unless
			// the caller set it.
			killtoDash = extras.getBoolean("fromDash");
		}

		FlurryAgent.onPageView();
		application = (V1GolfLib) getApplication();

		mKillReceiver = new KillReceiver();
		// The filter needs both the "kill" action and the text/plain type, which is what
		// onBackPressed sends; the receiver is unregistered in onDestroy.
		registerReceiver(mKillReceiver, IntentFilter.create("kill", "text/plain"));

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d(TAG, "useInternal=" + app_preferences.getBoolean("UseInternal", false));
		Log.d(TAG, "myDirectory on create=" + "");
		editor = app_preferences.edit();

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		currentNotify = app_preferences.getBoolean("notify", true);
		// The default matches listPref's default, so a device that never changed the setting
		// compares equal in onBackPressed.
		currentTime = app_preferences.getString("notify_frequency", "300000");
		lastVersion = app_preferences.getString("lastVersion", "");

		// Must come after the fields above are loaded, since the hierarchy reads app_preferences,
		// lastVersion and both login strings.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Returns only the first line of /proc/meminfo as raw text, with no parsing, or null when the
	 * read throws.
	 */
	public static String getTotalRAM() {

		String load = null;

		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return load;
	}

	/**
	 * Builds two support texts first: debugInfo with device and app settings, and debugReport,
	 * which puts this process's logcat lines ahead of it. It then creates the whole preference
	 * tree and returns its root for setPreferenceScreen.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo pinfo = null;
		String debugInfo = "";
		try {
			// When the package lookup fails, a hand-made PackageInfo supplies placeholder name and
			// code values so that the version strings later in this method still have text to
			// concatenate.
			pinfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback, shouldn't happen
			pinfo = new PackageInfo();
			pinfo.versionName = "unknown";
			pinfo.versionCode = 699999;
		}

		// Below FROYO the block is skipped and debugInfo stays empty, so the feedback mail body
		// and the tail of the debug report carry no device details.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Date callTime = new Date();
			SimpleDateFormat pattern = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
			debugInfo += "\n\n\n\n";
			debugInfo += "-------- The following information is used to aid our support technicians in helping you --------\n";
			debugInfo += "Time\t= " + pattern.format(callTime) + "\n";
			debugInfo += "Device\t= " + Build.FINGERPRINT + "\n";

			try {
				// MANUFACTURER is read by reflection; any of the four failures simply leaves the
				// "Make" line out of the report.
				debugInfo += "Make\t=" + Build.class.getField("MANUFACTURER").get(null) + "\n";
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}

			debugInfo += "Model\t= " + Build.MODEL + "\n";
			debugInfo += "Product\t= " + Build.PRODUCT + "\n";
			debugInfo += "CPU type plus ABI convention 1" + "\t= " + Build.CPU_ABI + "\n";
			debugInfo += "CPU typeplus ABI convention 2" + "\t= " + Build.CPU_ABI2 + "\n";

			debugInfo += "App\t\t= " + getPackageName() + ", version " + pinfo.versionName + " (build " + pinfo.versionCode
					+ "), previous version " + lastVersion + "\n";
			debugInfo += "Locale\t= " + getResources().getConfiguration().locale.getDisplayName() + "\n";
			debugInfo += "Res\t\t= " + getResources().getDisplayMetrics().toString() + "\n";
			debugInfo += "-------------------------------\n\n";

			debugInfo += "--------- Firmware ---------" + "\n";
			debugInfo += "SDK: " + Build.VERSION.SDK + "\n";
			debugInfo += "Release: " + Build.VERSION.RELEASE + "\n";
			debugInfo += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
			debugInfo += "-------------------------------" + "\n\n";

			debugInfo += "--------- App ---------" + "\n";
			debugInfo += "Teach Mode: " + app_preferences.getBoolean("teachmode", false) + "\n";
			debugInfo += "High Quality Mode: " + app_preferences.getBoolean("hiqualitymode", false) + "\n";
			// newTrim stores a string index into the trimmer_preference array; the default "0"
			// picks its first entry, the same default listPref3 uses below.
			String newTrim = getResources().getStringArray(R.array.trimmer_preference)[Integer
					.parseInt(app_preferences.getString("newTrim", "0"))];
			debugInfo += "Trimming Method: " + newTrim + "\n";
			debugInfo += "Use Camcorder App: " + app_preferences.getBoolean("override_native_capture", false) + "\n";
			debugInfo += "Use Internal Storage: " + app_preferences.getBoolean("UseInternal", false) + "\n";
			debugInfo += "Use Range Mode: " + app_preferences.getBoolean("range_mode", false) + "\n";
			debugInfo += "Skip Trimming: " + app_preferences.getBoolean("skiptrim", false) + "\n";
			debugInfo += "Paid Flag: " + app_preferences.getBoolean("PaidFlag", false) + "\n";
			debugInfo += "Unlocker Flag: " + app_preferences.getBoolean("UnlockerFlag", false) + "\n";
			debugInfo += "Legacy Capture: " + app_preferences.getBoolean("legacy_capture", false) + "\n";
			debugInfo += "Storage Directory: " + StorageManager.getMovieDirectory() + "\n";
			debugInfo += "External Directory: " + application.getExternalDirectory() + "\n";
			debugInfo += "-----------------------------" + "\n\n";

		}

		final StringBuilder log = new StringBuilder();
		log.append("--------- Activity Stack Trace ---------\n");

		Process logcat;
		BufferedReader br = null;
		try {
			// "-d" makes logcat dump its buffer and exit, so the read loop ends at end of stream
			// instead of waiting for new output.
			logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "AndroidRuntime:E *:V" });
			br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line = "";
			StringBuilder sb = new StringBuilder();
			String newLine = System.getProperty("line.separator");
			int pid = android.os.Process.myPid();
			while ((line = br.readLine()) != null) {
				// The match is on the process id as a substring. With pid 1234, any line
				// containing the digits "1234" anywhere is kept.
				if (line.contains(pid + "")) {
					sb.append(line);
					sb.append(newLine);
				}
			}
			// If exec or reading throws, the log keeps only its header and footer lines.
			log.append(sb.toString());
		} catch (IOException e) {

		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException ioe) {

				}
		}

		log.append("----------------------------------------\n\n");
		// The debug report puts the stack trace before the device information
		String debugReport = log.toString() + debugInfo;

		// Every keyed preference below is persistent, so its value is stored in the default shared
		// preferences under that key.
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.app_prefs);
		root.addPreference(inlinePrefCat);

		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setKey("wifionly");
		togglePref.setTitle(R.string.wifionly_title);
		togglePref.setSummary(R.string.wifionly_summary);
		togglePref.setDefaultValue(false);
		togglePref.setPersistent(true);
		inlinePrefCat.addPreference(togglePref);

		// The push-notification toggle appears only when application.checkPlayServices() reports
		// success.
		if (application.checkPlayServices()) {
			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("pushNotify");
			togglePref.setTitle(R.string.title_notify);
			togglePref.setSummary(R.string.summary_notify);
			togglePref.setDefaultValue(true);
			togglePref.setPersistent(true);
			inlinePrefCat.addPreference(togglePref);
		}

		// Pro apps get two extra toggles; each block rebuilds togglePref, so the reused variable
		// never refers to a preference already added.
		if (Utils.isProApp(this)) {
			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("display_tempo");
			togglePref.setTitle(R.string.tempo_title);
			togglePref.setSummary(R.string.tempo_summary);
			togglePref.setDefaultValue(true);
			togglePref.setPersistent(true);
			inlinePrefCat.addPreference(togglePref);
		}

		if (Utils.isProApp(this)) {
			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("HDLesson");
			togglePref.setTitle(R.string.hd_lesson_title);
			togglePref.setSummary(R.string.hd_lesson_summary);
			togglePref.setDefaultValue(false);
			togglePref.setPersistent(true);
			inlinePrefCat.addPreference(togglePref);
		}

		// The sport picker appears only for the com.v1.v1sports package. Names and values come
		// from arrays saved in preferences, and each falls back to resources on its own when
		// stored empty.
		if (getPackageName().equals("com.v1.v1sports")) {
			String[] newNames = loadArray("v1sports_sportsNameArray");
			String[] newValues = loadArray("v1sports_sportsStringArray");

			if (newNames.length == 0) {
				newNames = getResources().getStringArray(R.array.sport_preference);
			}
			if (newValues.length == 0) {
				newValues = getResources().getStringArray(R.array.entryvalues_sport_preference);
			}

			String defaultSport = app_preferences.getString("v1sports_SportID", "");
			String defaultSportName = app_preferences.getString("v1sports_SportID_Name", "");
			String defaultSportAccountID = app_preferences.getString("v1sports_SportID_AccountID", "");
			// The default value packs ID, name and account ID as "id#name#accountId". For example,
			// "3", "Golf" and "42" become "3#Golf#42", the same three-part shape the change
			// listener splits.
			defaultSport = defaultSport + "#" + defaultSportName + "#" + defaultSportAccountID;

			listPref_Sport = new ListPreference(this);
			listPref_Sport.setEntries(newNames);
			listPref_Sport.setDefaultValue(defaultSport);
			listPref_Sport.setPersistent(true);
			listPref_Sport.setEntryValues(newValues);
			listPref_Sport.setDialogTitle(R.string.dialog_sportid_list_preference);
			listPref_Sport.setKey("v1sports_SportID_String");
			listPref_Sport.setTitle(getString(R.string.sportid_title));
			String oldSetting = app_preferences.getString("v1sports_SportID_Name", "");
			listPref_Sport.setSummary(getString(R.string.sportid_summary) + oldSetting);

			// On change, cached model-drill and store rows are deleted through the content
			// provider, and then the "#" parts are stored in three keys. Returning true also lets
			// the ListPreference persist the combined string under v1sports_SportID_String.
			listPref_Sport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					ApplicationSettings.this.getContentResolver().delete(
							Uri.parse("content://" + getPackageName() + ".library.db/delete_all_modeldrill/"),
							null, null);

					ApplicationSettings.this.getContentResolver().delete(
							Uri.parse("content://" + getPackageName() + ".library.db/delete_all_store/"), null, null);

					String newValueStr = (String) newValue;
					// "3#Golf#42" splits into ["3", "Golf", "42"]; index 1 feeds the summary, and
					// indices 0 to 2 go to the three keys.
					String[] temparr = (newValueStr).split("#");

					listPref_Sport.setSummary(getString(R.string.sportid_summary) + temparr[1]);

					editor.putString("v1sports_SportID", temparr[0]);
					editor.putString("v1sports_SportID_Name", temparr[1]);
					editor.putString("v1sports_SportID_AccountID", temparr[2]);
					editor.commit();

					String newSportID = temparr[0];

					return true;
				}
			});
			inlinePrefCat.addPreference(listPref_Sport);
		}

		// Only platforms below FROYO get the notification category; onBackPressed reads the same
		// keys under the same version check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			inlinePrefCat = new PreferenceCategory(this);
			inlinePrefCat.setTitle(R.string.notification_dependency);
			root.addPreference(inlinePrefCat);

			parentCheckBoxPref = new CheckBoxPreference(this);
			parentCheckBoxPref.setKey("notify");
			parentCheckBoxPref.setDisableDependentsState(false);
			parentCheckBoxPref.setDefaultValue(true);
			parentCheckBoxPref.setPersistent(true);
			parentCheckBoxPref.setTitle(R.string.title_notification);
			parentCheckBoxPref.setSummary(R.string.summary_notification);
			inlinePrefCat.addPreference(parentCheckBoxPref);

			listPref = new ListPreference(this);
			listPref.setEntries(R.array.entries_list_preference);
			listPref.setDefaultValue("300000");
			listPref.setPersistent(true);
			listPref.setEntryValues(R.array.entryvalues_list_preference);
			listPref.setDialogTitle(R.string.dialog_title_list_preference);
			listPref.setKey("notify_frequency");
			listPref.setTitle(R.string.title_notification_settings);
			listPref.setSummary(R.string.summary_list_preference);
			inlinePrefCat.addPreference(listPref);
		}

		// The analysis category is always added; only some of its entries depend on flavour or
		// non-market code.
		inlinePrefCat_An = new PreferenceCategory(this);
		inlinePrefCat_An.setTitle(R.string.anal_pref);
		root.addPreference(inlinePrefCat_An);

		if (Utils.isProApp(this)) {

			togglePref = new CheckBoxPreference(this);
			togglePref.setKey("lesson_v1_logo");
			togglePref.setTitle(R.string.lesson_v1_logo_title);
			togglePref.setSummary(R.string.lesson_v1_logo);
			togglePref.setDefaultValue(true);
			togglePref.setPersistent(true);
			inlinePrefCat_An.addPreference(togglePref);

			// When V1Pro_AcademyMobile is "1", the logo toggle is shown but cannot be changed.
			if (app_preferences.getString("V1Pro_AcademyMobile", "0").equals("1")) {
				togglePref.setEnabled(false);
			}
		}

		// nonmarketCode steers several parts of this screen: 2 hides teach mode and the whole
		// capture category, 0 adds the Google account picker, and 1 or 2 change the tell-a-friend
		// text.
		int nonmarketCode = application.getNonMarketCode();

		// togglePref444 is left null when the code is 2, and so is the capture category, so the
		// listeners that call togglePref444.setEnabled are never built in that case.
		if (nonmarketCode != 2) {

			togglePref444 = new CheckBoxPreference(this);
			togglePref444.setKey("teachmode");
			togglePref444.setTitle(R.string.teachmode_title);
			togglePref444.setSummary(R.string.teachmode_summary);
			togglePref444.setDefaultValue(true);
			togglePref444.setPersistent(true);
			inlinePrefCat_An.addPreference(togglePref444);
		}

		CheckBoxPreference togglePref5y = new CheckBoxPreference(this);
		togglePref5y.setKey("hiqualitymode");
		togglePref5y.setTitle(R.string.hiqualitymode_title);
		togglePref5y.setSummary(R.string.hiqualitymode_summary);
		togglePref5y.setDefaultValue(false);
		togglePref5y.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref5y);

		ListPreference listPref3 = new ListPreference(this);
		listPref3.setEntries(R.array.trimmer_preference);
		listPref3.setDefaultValue("0");
		listPref3.setPersistent(true);
		listPref3.setEntryValues(R.array.entryvalues_trimmer_preference);
		listPref3.setDialogTitle(R.string.dialog_trimmer_list_preference);
		listPref3.setKey("newTrim");
		listPref3.setTitle(R.string.trimmer_title);
		listPref3.setSummary(R.string.trimmer_summary);
		inlinePrefCat_An.addPreference(listPref3);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("ignoretrim");
		togglePref.setTitle(R.string.ignore_trim_title);
		togglePref.setSummary(R.string.ignore_trim_summary);
		togglePref.setDefaultValue(false);
		togglePref.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("disabletouch");
		togglePref.setTitle(R.string.title_disabletouch);
		togglePref.setSummary(R.string.summary_disabletouch);
		togglePref.setDefaultValue(true);
		togglePref.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("disableback");
		togglePref.setTitle(R.string.title_disableback);
		togglePref.setSummary(R.string.summary_disableback);
		togglePref.setDefaultValue(false);
		togglePref.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("disabledegree");
		togglePref.setTitle(R.string.title_disabledegree);
		togglePref.setSummary(R.string.summary_disabledegree);
		togglePref.setDefaultValue(false);
		togglePref.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref);

		togglePref = new CheckBoxPreference(this);
		togglePref.setKey("autohide");
		togglePref.setTitle(R.string.title_autohide);
		togglePref.setSummary(R.string.summary_autohide);
		togglePref.setDefaultValue(false);
		togglePref.setPersistent(true);
		inlinePrefCat_An.addPreference(togglePref);

		// Everything up to the end of this block makes up the capture category; outside it, all
		// capture fields remain null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (nonmarketCode != 2) {

				inlinePrefCat_Cap = new PreferenceCategory(this);
				inlinePrefCat_Cap.setTitle(R.string.cap_pref);
				root.addPreference(inlinePrefCat_Cap);

				if (getPackageName().equals("com.v1.rightviewpro") || getPackageName().equals("com.v1.v1golf2")
						|| Utils.isProApp(this) || getPackageName().equals("com.v1.v1sports")) {
					togglePrefSony = new ListPreference(this);
					togglePrefSony.setEntries(R.array.sony_preference);
					togglePrefSony.setDefaultValue("1");
					togglePrefSony.setPersistent(true);
					togglePrefSony.setEntryValues(R.array.entryvalues_sony_preference);
					togglePrefSony.setDialogTitle(R.string.sonymode_title);
					togglePrefSony.setKey("sonymode");
					togglePrefSony.setTitle(R.string.sonymode_title);
					togglePrefSony.setSummary(R.string.sonymode_summary);
					inlinePrefCat_Cap.addPreference(togglePrefSony);
				}

				CheckBoxPreference togglePref77 = new CheckBoxPreference(this);
				togglePref77.setKey("beep_sound");
				togglePref77.setTitle(R.string.sound_title);
				togglePref77.setSummary(R.string.sound_summary);
				togglePref77.setDefaultValue(false);
				togglePref77.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref77);

				togglePref55 = new CheckBoxPreference(this);
				togglePref55.setKey("override_native_capture");
				// With disableDependentsState true, any preference declared dependent on this key
				// would be disabled while the box is checked.
				togglePref55.setDisableDependentsState(true);
				togglePref55.setTitle(R.string.native_capture_title);
				togglePref55.setSummary(R.string.native_capture_descc);
				togglePref55.setDefaultValue(false);
				togglePref55.setPersistent(true);

				// Checking "use native capture" shows the save-location and gallery options, hides
				// range mode and the in-app capture options, and disables teach mode. Unchecking
				// reverses each step. Fields created later in this method are read at click time,
				// so they are already set.
				togglePref55.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean value = ((Boolean) newValue).booleanValue();

						if (value == true) {
							inlinePrefCat_Cap.addPreference(editTextPref);
							inlinePrefCat_Cap.addPreference(togglePrefXXX);
							if (togglePrefRange != null)
								inlinePrefCat_Cap.removePreference(togglePrefRange);
							inlinePrefCat_Cap.removePreference(togglePref555);
							inlinePrefCat_Cap.removePreference(togglePref555x);
							inlinePrefCat_Cap.removePreference(togglePref5555z);
							inlinePrefCat_Cap.removePreference(togglePref5555zz);
							inlinePrefCat_Cap.removePreference(intentPref88);
							inlinePrefCat_Cap.removePreference(listPref2);
							togglePref444.setEnabled(false);
						} else {
							inlinePrefCat_Cap.removePreference(editTextPref);
							inlinePrefCat_Cap.removePreference(togglePrefXXX);
							if (togglePrefRange != null)
								inlinePrefCat_Cap.addPreference(togglePrefRange);
							inlinePrefCat_Cap.addPreference(togglePref555);
							inlinePrefCat_Cap.addPreference(togglePref555x);
							inlinePrefCat_Cap.addPreference(togglePref5555z);
							inlinePrefCat_Cap.addPreference(togglePref5555zz);
							inlinePrefCat_Cap.addPreference(intentPref88);
							inlinePrefCat_Cap.addPreference(listPref2);
							togglePref444.setEnabled(true);
						}
						return true;
					}

				});
				inlinePrefCat_Cap.addPreference(togglePref55);

				// Range mode exists only for com.v1.v1golf2 or pro apps; elsewhere togglePrefRange
				// stays null, which is why every use of it is guarded.
				if (getPackageName().equals("com.v1.v1golf2") || Utils.isProApp(this)) {
					togglePrefRange = new CheckBoxPreference(this);
					togglePrefRange.setKey("range_mode");
					togglePrefRange.setDisableDependentsState(true);
					togglePrefRange.setTitle(R.string.rangemode_title);
					togglePrefRange.setSummary(R.string.rangemode_summary);
					togglePrefRange.setDefaultValue(false);
					togglePrefRange.setPersistent(true);

					// Checking range mode hides the native-capture toggle and the other capture
					// options; unchecking restores them. Unlike the native-capture listener, it
					// also hides skip-trim (togglePref5555).
					togglePrefRange.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = ((Boolean) newValue).booleanValue();

							if (value == true) {

								inlinePrefCat_Cap.removePreference(togglePref55);
								inlinePrefCat_Cap.removePreference(togglePref5555);
								inlinePrefCat_Cap.removePreference(togglePref555x);
								inlinePrefCat_Cap.removePreference(togglePref5555z);
								inlinePrefCat_Cap.removePreference(togglePref5555zz);
								inlinePrefCat_Cap.removePreference(intentPref88);
								inlinePrefCat_Cap.removePreference(listPref2);
							} else {
								inlinePrefCat_Cap.addPreference(togglePref55);
								inlinePrefCat_Cap.addPreference(togglePref5555);
								inlinePrefCat_Cap.addPreference(togglePref555x);
								inlinePrefCat_Cap.addPreference(togglePref5555z);
								inlinePrefCat_Cap.addPreference(togglePref5555zz);
								inlinePrefCat_Cap.addPreference(intentPref88);
								inlinePrefCat_Cap.addPreference(listPref2);

							}
							return true;
						}

					});
					inlinePrefCat_Cap.addPreference(togglePrefRange);
				}
				// Hitting and pitching modes exclude each other. Checking one hides the shared
				// capture options and the other mode's checkbox, and unchecking restores them.
				if (Utils.isBaseballApp(this)) {
					togglePrefHitting = new CheckBoxPreference(this);
					togglePrefHitting.setKey("hitting_mode");
					togglePrefHitting.setDisableDependentsState(true);
					togglePrefHitting.setTitle(R.string.hitting_title);
					togglePrefHitting.setSummary(R.string.hittingmode_summary);
					togglePrefHitting.setDefaultValue(false);
					togglePrefHitting.setPersistent(true);

					// togglePrefPitching is assigned only after this listener is attached; the
					// listener reads the field when it fires, so it sees the pitching checkbox
					// created just below.
					togglePrefHitting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = ((Boolean) newValue).booleanValue();

							if (value == true) {

								inlinePrefCat_Cap.removePreference(togglePref55);
								inlinePrefCat_Cap.removePreference(togglePref5555);
								inlinePrefCat_Cap.removePreference(togglePref555x);
								inlinePrefCat_Cap.removePreference(togglePref5555z);
								inlinePrefCat_Cap.removePreference(togglePref5555zz);
								inlinePrefCat_Cap.removePreference(intentPref88);
								inlinePrefCat_Cap.removePreference(listPref2);
								inlinePrefCat_Cap.removePreference(togglePrefPitching);
							} else {
								inlinePrefCat_Cap.addPreference(togglePref55);
								inlinePrefCat_Cap.addPreference(togglePref5555);
								inlinePrefCat_Cap.addPreference(togglePref555x);
								inlinePrefCat_Cap.addPreference(togglePref5555z);
								inlinePrefCat_Cap.addPreference(togglePref5555zz);
								inlinePrefCat_Cap.addPreference(intentPref88);
								inlinePrefCat_Cap.addPreference(listPref2);
								inlinePrefCat_Cap.addPreference(togglePrefPitching);

							}
							return true;
						}

					});
					inlinePrefCat_Cap.addPreference(togglePrefHitting);
				}

				if (Utils.isBaseballApp(this)) {
					togglePrefPitching = new CheckBoxPreference(this);
					togglePrefPitching.setKey("pitching_mode");
					togglePrefPitching.setDisableDependentsState(true);
					togglePrefPitching.setTitle(R.string.pitching_title);
					togglePrefPitching.setSummary(R.string.rangemode_summary);
					togglePrefPitching.setDefaultValue(false);
					togglePrefPitching.setPersistent(true);

					togglePrefPitching.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean value = ((Boolean) newValue).booleanValue();

							if (value == true) {

								inlinePrefCat_Cap.removePreference(togglePref55);
								inlinePrefCat_Cap.removePreference(togglePref5555);
								inlinePrefCat_Cap.removePreference(togglePref555x);
								inlinePrefCat_Cap.removePreference(togglePref5555z);
								inlinePrefCat_Cap.removePreference(togglePref5555zz);
								inlinePrefCat_Cap.removePreference(intentPref88);
								inlinePrefCat_Cap.removePreference(listPref2);
								inlinePrefCat_Cap.removePreference(togglePrefHitting);
							} else {
								inlinePrefCat_Cap.addPreference(togglePref55);
								inlinePrefCat_Cap.addPreference(togglePref5555);
								inlinePrefCat_Cap.addPreference(togglePref555x);
								inlinePrefCat_Cap.addPreference(togglePref5555z);
								inlinePrefCat_Cap.addPreference(togglePref5555zz);
								inlinePrefCat_Cap.addPreference(intentPref88);
								inlinePrefCat_Cap.addPreference(listPref2);
								inlinePrefCat_Cap.addPreference(togglePrefHitting);

							}
							return true;
						}

					});
					inlinePrefCat_Cap.addPreference(togglePrefPitching);
				}
				// These capture options are always added here first; the initial-state block at
				// the end of the category then removes whichever ones the stored mode hides.
				togglePref5555z = new CheckBoxPreference(this);
				togglePref5555z.setKey("legacy_capture");
				togglePref5555z.setTitle(R.string.title_legacy_capture);
				togglePref5555z.setSummary(R.string.summary_legacy_capture);
				togglePref5555z.setDefaultValue(false);
				togglePref5555z.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref5555z);

				togglePref5555zz = new CheckBoxPreference(this);
				togglePref5555zz.setKey("invert_capture");
				togglePref5555zz.setTitle(R.string.title_invert_capture);
				togglePref5555zz.setSummary(R.string.summary_invert_capture);
				togglePref5555zz.setDefaultValue(false);
				togglePref5555zz.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref5555zz);

				togglePref5555 = new CheckBoxPreference(this);
				togglePref5555.setKey("skiptrim");
				togglePref5555.setTitle(R.string.skiptrim);
				togglePref5555.setSummary(R.string.skiptrim_summary);
				togglePref5555.setDefaultValue(false);
				togglePref5555.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref5555);

				togglePref555 = new CheckBoxPreference(this);
				togglePref555.setKey("capturenotify");
				togglePref555.setTitle(R.string.capture_notifier);
				togglePref555.setSummary(R.string.capture_notifier_text);
				togglePref555.setDefaultValue(true);
				togglePref555.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref555);

				togglePref555x = new CheckBoxPreference(this);
				togglePref555x.setKey("remembertimer");
				togglePref555x.setTitle(R.string.remembertimer);
				togglePref555x.setSummary(R.string.remembertimer_summary);
				togglePref555x.setDefaultValue(false);
				togglePref555x.setPersistent(true);
				inlinePrefCat_Cap.addPreference(togglePref555x);

				listPref2 = new ListPreference(this);
				listPref2.setEntries(R.array.capture_time_preference);
				listPref2.setDefaultValue("30000");
				listPref2.setPersistent(true);
				listPref2.setEntryValues(R.array.entryvalues_capture_time_preference);
				listPref2.setDialogTitle(R.string.dialog_title_list_preference);
				listPref2.setKey("recording_time");
				listPref2.setTitle(R.string.capture_time_title);
				listPref2.setSummary(R.string.capture_time_summary);

				// The warning dialog appears for the values 60000, 180000 and 0, but the listener
				// still returns true, so every choice is saved.
				listPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Log.d(TAG, "" + newValue);
						int recordingTime = Integer.parseInt((String) newValue);

						if (recordingTime == 60000 || recordingTime == 180000 || recordingTime == 0) {
							Dialog d = new AlertDialog.Builder(ApplicationSettings.this)
									.setTitle(getString(R.string.warning)).setPositiveButton(R.string.ok, null)
									.setMessage(getString(R.string.time_warning)).create();
							try {
								// Any exception from showing the dialog is swallowed, so the new
								// value is still accepted.
								d.show();
							} catch (Exception e) {

							}

						}

						return true;
					}
				});
				inlinePrefCat_Cap.addPreference(listPref2);

				intentPref88 = getPreferenceManager().createPreferenceScreen(this);
				intentPref88.setIntent((new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)));
				intentPref88.setTitle(R.string.bluetooth);
				intentPref88.setSummary(R.string.bluetooth_text);
				inlinePrefCat_Cap.addPreference(intentPref88);

				// The internal-storage toggle appears only when getHasInternalCode() is above
				// zero. Its listener writes UseInternal through the shared editor and also returns
				// true, so the preference persists the same value itself.
				if (application.getHasInternalCode() > 0) {
					togglePref5552 = new CheckBoxPreference(this);
					togglePref5552.setKey("UseInternal");
					togglePref5552.setTitle(R.string.use_internal);
					togglePref5552.setSummary(R.string.use_internal_text);
					togglePref5552.setDefaultValue(false);
					togglePref5552.setPersistent(true);

					togglePref5552.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Log.d("V1", "" + newValue);
							editor.putBoolean("UseInternal", (Boolean) newValue);
							editor.commit();

							return true;
						}
					});

					inlinePrefCat_Cap.addPreference(togglePref5552);
				}

				// The save-location and gallery entries are created here but added only while
				// native capture is on, either below or in the togglePref55 listener.
				editTextPref = new EditTextPreference(this);
				editTextPref.setDialogTitle(R.string.capture_save_location_dialog);
				editTextPref.setKey("capture_save_location");
				editTextPref.setTitle(R.string.capture_save_location_title);
				editTextPref.setSummary(R.string.capture_save_location);

				togglePrefXXX = new CheckBoxPreference(this);
				togglePrefXXX.setKey("savegallery");
				togglePrefXXX.setTitle(R.string.save_gallery_title);
				togglePrefXXX.setSummary(R.string.save_gallery);
				togglePrefXXX.setDefaultValue(false);
				togglePrefXXX.setPersistent(true);

				// The initial layout repeats what the listeners would have produced from the
				// stored flags. Native capture takes priority; range mode is checked only when
				// native capture is off. The stored hitting and pitching flags are not applied
				// here.
				boolean override = app_preferences.getBoolean("override_native_capture", false);
				if (override) {
					inlinePrefCat_Cap.addPreference(editTextPref);
					inlinePrefCat_Cap.addPreference(togglePrefXXX);
					if (togglePrefRange != null)
						inlinePrefCat_Cap.removePreference(togglePrefRange);
					inlinePrefCat_Cap.removePreference(togglePref555);
					inlinePrefCat_Cap.removePreference(togglePref555x);
					inlinePrefCat_Cap.removePreference(togglePref5555z);
					inlinePrefCat_Cap.removePreference(togglePref5555zz);
					inlinePrefCat_Cap.removePreference(intentPref88);
					inlinePrefCat_Cap.removePreference(listPref2);

					togglePref444.setEnabled(false);
				} else {
					inlinePrefCat_Cap.removePreference(editTextPref);
					inlinePrefCat_Cap.removePreference(togglePrefXXX);

					inlinePrefCat_Cap.addPreference(togglePref555);
					inlinePrefCat_Cap.addPreference(togglePref555x);
					inlinePrefCat_Cap.addPreference(togglePref5555z);
					inlinePrefCat_Cap.addPreference(togglePref5555zz);
					inlinePrefCat_Cap.addPreference(intentPref88);
					inlinePrefCat_Cap.addPreference(listPref2);

					togglePref444.setEnabled(true);

					boolean range = app_preferences.getBoolean("range_mode", false);

					// In range mode the native-capture toggle and the other capture options are
					// hidden, matching the range listener's checked branch.
					if (range) {

						inlinePrefCat_Cap.removePreference(togglePref55);
						inlinePrefCat_Cap.removePreference(togglePref5555);
						inlinePrefCat_Cap.removePreference(togglePref555x);
						inlinePrefCat_Cap.removePreference(togglePref5555z);
						inlinePrefCat_Cap.removePreference(togglePref5555zz);
						inlinePrefCat_Cap.removePreference(intentPref88);
						inlinePrefCat_Cap.removePreference(listPref2);

					} else {
						inlinePrefCat_Cap.addPreference(togglePref55);
						inlinePrefCat_Cap.addPreference(togglePref5555);
						inlinePrefCat_Cap.addPreference(togglePref555x);
						inlinePrefCat_Cap.addPreference(togglePref5555z);
						inlinePrefCat_Cap.addPreference(togglePref5555zz);
						inlinePrefCat_Cap.addPreference(intentPref88);
						inlinePrefCat_Cap.addPreference(listPref2);
					}

				}
			}
		}

		// The app category holds the version, About, login or logout, account, backup, Facebook
		// and premium entries.
		inlinePrefCat2 = new PreferenceCategory(this);
		inlinePrefCat2.setTitle(R.string.app_name);
		root.addPreference(inlinePrefCat2);

		PreferenceScreen intentPref = this.getPreferenceManager().createPreferenceScreen(this);
		intentPref.setTitle(getString(R.string.versionNumber) + " " + pinfo.versionName);
		inlinePrefCat2.addPreference(intentPref);

		intentPref = this.getPreferenceManager().createPreferenceScreen(this);
		intentPref.setIntent((new Intent()).setAction(getPackageName() + ".About"));
		intentPref.setTitle(R.string.about);
		inlinePrefCat2.addPreference(intentPref);

		// The same logged-in and logged-out branches are rebuilt in onResume, because the login
		// and logout activities started from here change the stored strings.
		intentPref222 = this.getPreferenceManager().createPreferenceScreen(this);
		// Check if a user is logged in. If not, provide a login screen
		if (Login_String.equals("0") && Login_String2.equals("0")) {

			intentPref222.setIntent((new Intent()).setAction(getPackageName() + ".V1GALogin").putExtra("caller", "Settings"));
			intentPref222.setTitle(R.string.log_in);
			intentPref222.setSummary("");
			// Returning false lets the preference's default click handling run, which starts the
			// login intent set above.
			intentPref222.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					return false;
				}
			});
		}
		// If someone's already logged in, allow them to log back out
		else {
			intentPref222.setIntent((new Intent()).setAction(getPackageName() + ".V1GALogout"));
			intentPref222.setTitle(R.string.logout);
			String llName = app_preferences.getString("FullName", "");
			// The summary shows "name - email" when FullName is stored, and only the email
			// otherwise.
			if (llName.equals(""))
				intentPref222.setSummary(getString(R.string.loggedin) + app_preferences.getString("emailAddress", ""));
			else
				intentPref222.setSummary(getString(R.string.loggedin) + app_preferences.getString("FullName", "") + " - "
						+ app_preferences.getString("emailAddress", ""));
		}
		inlinePrefCat2.addPreference(intentPref222);

		/**
		 * Allow the user to select a Google account.
		 */

		if (nonmarketCode == 0) {

			String account = app_preferences.getString("userAccount", "");
			if (!account.contains("@") && !account.equals("anonymous"))
				account += "@gmail.com";

			intentPref3x = this.getPreferenceManager().createPreferenceScreen(this);
			intentPref3x.setTitle(R.string.select_account_setting_title);
			String snv = getString(R.string.select_account_setting_desc) + getString(R.string.select_account_setting_desc2) + account;
			intentPref3x.setSummary(snv);
			// The picker is limited to Google accounts and always shown. Returning true ends the
			// click here because the result comes back through onActivityResult with
			// ACCOUNT_REQUEST_CODE.
			intentPref3x.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = AccountPicker.newChooseAccountIntent(
							new AccountPicker.AccountChooserOptions.Builder()
									.setAllowableAccountsTypes(Arrays.asList(new String[] { "com.google" }))
									.setAlwaysShowAccountPicker(true)
									.setTitleOverrideText(getResources().getString(R.string.select_account_title)).build());
					startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
					return true;
				}
			});
			inlinePrefCat2.addPreference(intentPref3x);
		}

		intentPref = this.getPreferenceManager().createPreferenceScreen(this);
		intentPref.setTitle(R.string.set_backup);
		// The dialog hands off to BackupHelper or RestoreHelper; their results come back to
		// onActivityResult under their own request codes.
		intentPref.setOnPreferenceClickListener(pref -> {
			new AlertDialog.Builder(this)
					.setTitle(R.string.backup_restore)
					.setMessage(getString(R.string.backup_restore_message, "V1 Golf"))
					.setPositiveButton(R.string.backup,
					(dialogInterface, which) -> BackupHelper.createChooserIntent(this))
					.setNeutralButton(R.string.restore,
					(dialogInterface, which) -> RestoreHelper.createChooserIntent(this))
					.setNegativeButton(R.string.cancel,
					(dialogInterface, which) -> dialogInterface.dismiss())
					.create()
					.show();
			return true;
		});
		inlinePrefCat2.addPreference(intentPref);

		intentPref4 = this.getPreferenceManager().createPreferenceScreen(this);
		intentPref4.setIntent((new Intent()).setAction(getPackageName() + ".FacebookConnect3"));
	// The title set here is only a first value; onResume sets it again every time the screen
	// returns, for example after visiting the Facebook connect screen.
	if (application.isFacebookLoggedIn()) {
		intentPref4.setTitle(R.string.disc_facebook);
	} else {
		intentPref4.setTitle(R.string.conn_facebook);

	}
		inlinePrefCat2.addPreference(intentPref4);

		if (getPackageName().equals("com.v1.v1sports")) {
			// For sports the stored PaidFlag defaults to true, so a device with no stored flag
			// gets no unlock entry. Other packages ask runV1GolfPlusCheck instead. intentPref22
			// can stay null, which onResume tolerates.
			if (!Boolean.valueOf(app_preferences.getBoolean("PaidFlag", true))) {

				intentPref22 = this.getPreferenceManager().createPreferenceScreen(this);
				intentPref22.setIntent((new Intent()).setAction(getPackageName() + ".MyPayPal"));
				intentPref22.setTitle(R.string.unlock_premium);
				inlinePrefCat2.addPreference(intentPref22);
			}
		} else {
			if (!application.runV1GolfPlusCheck(Login_String2, "0", "", "")) {

				intentPref22 = this.getPreferenceManager().createPreferenceScreen(this);
				intentPref22.setIntent((new Intent()).setAction(getPackageName() + ".V1GP_PopUp"));
				intentPref22.setTitle(R.string.unlock_premium);
				inlinePrefCat2.addPreference(intentPref22);
			}
		}

		inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.info);
		root.addPreference(inlinePrefCat);

		// set up help and FAQ calls
		PreferenceScreen intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
		// The help screen is told it was not opened from the dashboard.
		Intent i = new Intent();
		i.setAction(getPackageName() + ".Help");
		i.putExtra("fromDash", false);
		intentPref2.setIntent(i);
		intentPref2.setTitle(R.string.help);
		inlinePrefCat.addPreference(intentPref2);

		if (!Utils.isProApp(this)) {

			intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
			Intent j = new Intent();
			j.setAction(getPackageName() + ".FAQ");
			intentPref2.setIntent(j);
			intentPref2.setTitle(R.string.title_faq);
			intentPref2.setSummary(R.string.summary_faq);
			inlinePrefCat.addPreference(intentPref2);
		}

		//Privacy policy
		intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
		Intent k = new Intent();
		k.setAction(getPackageName() + ".PrivacyPolicy");
		intentPref2.setIntent(k);
		intentPref2.setTitle("Privacy Policy");
		inlinePrefCat.addPreference(intentPref2);

		if (getPackageName().equals("com.v1.v1golf2") || Utils.isProApp(this) || getPackageName().equals("com.v1.v1sports")) {
			intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
			Intent l = new Intent();
			l.setAction(Intent.ACTION_VIEW);
			l.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (getPackageName().equals("com.v1.aline"))
				l.setData(Uri.parse("https://m.youtube.com/user/ALINESports"));
			else
				l.setData(Uri.parse("https://m.youtube.com/playlist?list=PLC8039127D97F7EFA"));
			intentPref2.setIntent(l);
			intentPref2.setTitle(R.string.youtubechannel);
			inlinePrefCat.addPreference(intentPref2);
		}
		// end youtube

		if (getPackageName().equals("com.v1.v1golf2") || Utils.isProApp(this) || getPackageName().equals("com.v1.v1sports")
				|| getPackageName().equals("com.v1.rightviewpro")) {
			intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
			Intent m = new Intent();
			m.setAction(Intent.ACTION_VIEW);
			m.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			m.setData(Uri.parse("https://touch.facebook.com/profile.php?id=" + getString(R.string.facebook_fanpage)));
			intentPref2.setIntent(m);
			intentPref2.setTitle(R.string.facebookpage);
			inlinePrefCat.addPreference(intentPref2);
		}
		// The feedback mail carries only debugInfo, which is empty below FROYO; the debug mail
		// below carries the logcat section as well.
		intentPref2 = this.getPreferenceManager().createPreferenceScreen(this);
		Intent m = new Intent();
		m.setAction(Intent.ACTION_SENDTO);
		m.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		m.setData(Uri.parse("mailto:" + getString(R.string.support_sendto)));
		m.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + pinfo.versionName);
		m.putExtra(Intent.EXTRA_TEXT, debugInfo);
		intentPref2.setIntent(m);
		intentPref2.setTitle(R.string.feedback);
		inlinePrefCat.addPreference(intentPref2);

		// The debug mail body is debugReport, with the log section first and the device details
		// after it.
		PreferenceScreen intentPref5 = getPreferenceManager().createPreferenceScreen(this);
		final Intent x = new Intent();
		x.setAction(Intent.ACTION_SENDTO);
		x.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		x.setData(Uri.parse("mailto:debug@mailhost.example;" + getString(R.string.support_sendto)));
		x.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + pinfo.versionName + " - Debug");
		x.putExtra(Intent.EXTRA_TEXT, debugReport);
		intentPref5.setIntent(x);
		intentPref5.setTitle(R.string.send_debug);
		inlinePrefCat.addPreference(intentPref5);

		intentPref5 = getPreferenceManager().createPreferenceScreen(this);
		final Intent w = new Intent();
		w.setAction(Intent.ACTION_SENDTO);
		w.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		w.setData(Uri.parse("mailto:"));
		w.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App");
       // The tell-a-friend text depends on nonmarketCode: 1 and 2 each use their own store string,
       // and any other value, including 0, uses the default one. Codes 1 and 0 append the package
       // name.
       if (nonmarketCode == 1) {
			w.putExtra(Intent.EXTRA_TEXT, getString(R.string.tellafriend1) + getString(R.string.app_name) + getString(R.string.tellafriend2_amazon) + getPackageName());
		} else if (nonmarketCode == 2) {
			w.putExtra(Intent.EXTRA_TEXT, getString(R.string.tellafriend1) + getString(R.string.app_name) + getString(R.string.tellafriend2_nook));
		} else {
			w.putExtra(Intent.EXTRA_TEXT, getString(R.string.tellafriend1) + getString(R.string.app_name) + getString(R.string.tellafriend2_google) + getPackageName());
		}
		intentPref5.setIntent(w);
		intentPref5.setTitle(R.string.tellafriend);
		inlinePrefCat.addPreference(intentPref5);

		return root;

	}

	/**
	 * The home (up) button opens Dashboard, clearing activities above an existing instance instead
	 * of stacking a new one. Every item returns true, so no selection reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, Dashboard.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
				break;

			default:
		}

		return true;
	}

    /**
     * Refreshes the entries that other screens started from here can change: the Facebook title,
     * login or logout, the premium entry and the account summary.
     */
    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        if (application.isFacebookLoggedIn()) {
            intentPref4.setTitle(R.string.disc_facebook);
        } else {
            intentPref4.setTitle(R.string.conn_facebook);
        }
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		// The Intercom launcher is shown only while someone is logged in; onPause and onDestroy
		// hide it again.
		if (!Login_String.equals("0") || !Login_String2.equals("0")) {
			Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
		}

		if (Login_String.equals("0") && Login_String2.equals("0")) {
			intentPref222.setIntent((new Intent()).setAction(getPackageName() + ".V1GALogin").putExtra("caller", "Settings"));
			intentPref222.setTitle(R.string.log_in);
			intentPref222.setSummary("");
			intentPref222.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					return false;
				}
			});
		} else {
			intentPref222.setIntent((new Intent()).setAction(getPackageName() + ".V1GALogout"));
			intentPref222.setTitle(R.string.logout);
			String llName = app_preferences.getString("FullName", "");
			if (llName.equals(""))
				intentPref222.setSummary(getString(R.string.loggedin) + app_preferences.getString("emailAddress", ""));
			else
				intentPref222.setSummary(getString(R.string.loggedin) + app_preferences.getString("FullName", "") + " - "
						+ app_preferences.getString("emailAddress", ""));
			// A logout click sets killtoDash when the user has not paid or the app is pro, so the
			// next back press returns to the dashboard. Returning false still starts the logout
			// intent.
			intentPref222.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!Boolean.valueOf(app_preferences.getBoolean("PaidFlag", false)) || Utils.isProApp(ApplicationSettings.this))
						killtoDash = true;
					return false;
				}
			});
		}
		// Once PaidFlag is set, the unlock entry is removed; any exception is ignored, including
		// when intentPref22 was never created.
		if (Boolean.valueOf(app_preferences.getBoolean("PaidFlag", false))) {
			try {
				inlinePrefCat2.removePreference(intentPref22);
			} catch (Exception e) {
			}

		}
		// intentPref3x exists only when nonmarketCode was 0; the normalisation matches the one in
		// createPreferenceHierarchy.
		if (intentPref3x != null) {
			String account = app_preferences.getString("userAccount", "");
			if (!account.contains("@") && !account.equals("anonymous"))
				account += "@gmail.com";

			String snv = getString(R.string.select_account_setting_desc) + getString(R.string.select_account_setting_desc2) + account;
			intentPref3x.setSummary(snv);
		}
	}

	/**
	 * An array is stored as name_size plus one key per element. For example, size 2 reads name_0
	 * and name_1. A missing size gives an empty array, and a missing element comes back as null.
	 */
	public String[] loadArray(String name) {
		SharedPreferences prefs = app_preferences;
		int size = prefs.getInt(name + "_size", 0);
		String array[] = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = prefs.getString(name + "_" + i, null);
		return array;
	}

	/**
	 * Starts a Flurry session on every start; onStop ends it, so the two calls stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Every result goes to the Facebook helper first. A cancelled result with request code 0 then
	 * stops any further handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_CANCELED)
			return;

		// Cancelling the picker with no stored account saves "anonymous", which suppresses the
		// "@gmail.com" suffix in the summary. An existing account is kept.
		if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == RESULT_CANCELED) {
			String goog = app_preferences.getString("userAccount", "");
			if (goog.equals("")) {
				goog = "anonymous";
				editor.putString("userAccount", goog);
				editor.apply();
			}
		}

		if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
			// Receiving a result from the AccountPicker
			String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

			String login = "";
			String googy[] = email.split("@");
			if (googy.length > 0 && googy[0] != null && googy[1].equals("gmail.com")) {
				login = googy[0];
			} else {
				login = email;
			}
			// Updates the application's current user with the chosen account, then runs a license
			// check on the thread pool with a callback that ignores its result. A failure to start
			// the task is only logged.
			User mUser = application.getCurrentUser();
			mUser.setGoogleAccount(login);
			application.setCurrentUser(mUser);
			try {
				new LicenseCheckTask((isValid, isChecked) -> {}, this, application.getCurrentUser())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.e(TAG, "Failed license check");
			}
		}

		// Backup and restore results are handed to their helpers only on RESULT_OK; cancelled
		// results are dropped.
		if (requestCode == BackupHelper.BACKUP_REQUEST_CODE && resultCode == RESULT_OK) {
			BackupHelper.onResultReceived(this, requestCode, data);
		} else if (requestCode == RestoreHelper.RESTORE_REQUEST_CODE && resultCode == RESULT_OK) {
			RestoreHelper.onResultReceived(this, requestCode, data);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
		// Hides the launcher that onResume may have shown, so it does not stay visible over other
		// screens.
		Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }


	/**
	 * Below FROYO, the notification service is synced with the settings changed on this screen. A
	 * changed frequency, or notifications turned off, stops the service. It is then started again
	 * if notifications are on and someone is logged in.
	 */
	@Override
	public void onBackPressed() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			boolean currentNotify1 = app_preferences.getBoolean("notify", true);
			String currentTime1 = app_preferences.getString("notify_frequency", "300000");

			Intent serviceIntent = new Intent(getApplicationContext(), NotifyingService.class);

			// For example, going from "300000" to another frequency with notify on stops and then
			// restarts the service. Turning notify on at the same frequency only starts it.
			if (currentNotify.booleanValue() != currentNotify1 || Integer.parseInt(currentTime1) != Integer.parseInt(currentTime)) {
				if (Integer.parseInt(currentTime1) != Integer.parseInt(currentTime) || !currentNotify1)
					stopService(serviceIntent);
				if (currentNotify1 && (!Login_String.equals("0") || !Login_String2.equals("0")))
					startService(serviceIntent);
			}
		}

		// When the dashboard is not already open, it is started, and the "kill" broadcast reaches
		// this activity's own KillReceiver along with any other receivers registered for it.
		if (killtoDash) {
			if (!Dashboard.mainActivityIsOpen()) {
				Intent intent = new Intent(this, Dashboard.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				Intent i = new Intent("kill");
				i.setType("text/plain");
				this.sendBroadcast(i);
			}
		}

		// super.onBackPressed finishes this activity in every case, so the transition below always
		// plays.
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        uiHelper.onDestroy();
		Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
		// Unregistering can throw if the receiver is no longer registered; that exception is
		// ignored.
		try {
			unregisterReceiver(mKillReceiver);
		} catch (Exception e) {

		}
		System.gc();
	}

	/**
	 * Finishes this activity on any broadcast matching the filter registered in onCreate.
	 */
	private final class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			finish();
		}
	} // end KillReceiver

	/**
	 * Returning false turns off the search UI on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
