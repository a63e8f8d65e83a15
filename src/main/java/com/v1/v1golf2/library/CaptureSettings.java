/*
 * Shows the capture settings as a preference list with a Done button under it. The list holds a
 * capture-notifier checkbox, an entry that starts the <package>.Bluetooth action, an
 * internal-storage checkbox that appears only when the application reports a positive internal
 * code, and the recording length list. Values persist to the default shared preferences under
 * capturenotify, UseInternal and recording_time; CaptureVideo4 reads capturenotify and
 * recording_time in onResume. onCreate builds the hierarchy, then lays out a vertical column: a
 * ListView bound to a second hierarchy, with the button bar below it, wrapped in a scroll view on
 * short screens. Done, or a touch released outside the window, finishes the activity.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;

public class CaptureSettings extends PreferenceActivity implements GestureDetector.OnGestureListener
{
	/**
	 * Cast from getApplication(). createPreferenceHierarchy asks it whether to add the
	 * internal-storage checkbox, so it must be set before the first hierarchy is built.
	 */
	private V1GolfLib		application;

	private LinearLayout	buttonView, gradientView;
	private LinearLayout	rootView;
	private ScrollView		scrollRoot;
	private ListView		preferenceView;
	private Button			buttonDone;

	SharedPreferences.Editor	editor;

	String						Login_String			= "";
	String						Login_String2			= "";
	Boolean						currentNotify			= true;
	Boolean						currentLiveFolder		= false;
	String						currentTime				= "";
	SharedPreferences			app_preferences			= null;

	PreferenceScreen			intentPref88;

	/**
	 * These fields point to the preferences from the latest createPreferenceHierarchy call. Each
	 * call replaces them, so after onCreate they refer to the set shown in the list.
	 */
	ListPreference				listPref;
	CheckBoxPreference			togglePref55, togglePref555, togglePref5552;
	CheckBoxPreference			parentCheckBoxPref;
	PreferenceCategory			inlinePrefCat_Cap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The Holo theme is set before super.onCreate so that it applies to the window on API 11
		// and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		
		application = (V1GolfLib) getApplication();

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		currentNotify = app_preferences.getBoolean("notify", true);
		currentTime = app_preferences.getString("notify_frequency", "300000");

		// startPreferenceScreen //
		setPreferenceScreen(createPreferenceHierarchy());

		// Raw display size in pixels. A height of 240 or less marks a small screen, which gets a
		// slightly narrower button and a scrolling layout.
		final WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowMgr.getDefaultDisplay();

		int winHeight = display.getHeight();
		int winWidth = display.getWidth();

		int width = winWidth;
		// Example: a 320 x 240 display gives width 316, so the Done button is 158 px wide. A 480 x
		// 800 display keeps 480 and gets a 240 px button.
		if (winHeight <= 240)
		{
			width -= 4;
		}

		scrollRoot = new ScrollView(this);
		scrollRoot.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		rootView = new LinearLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);

		buttonView = new LinearLayout(this);
		buttonView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		buttonView.setOrientation(LinearLayout.HORIZONTAL);
		// The bar fills the rest of the column and keeps the button centred at its bottom.
		buttonView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		gradientView = new LinearLayout(this);
		gradientView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gradientView.setOrientation(LinearLayout.HORIZONTAL);
		gradientView.setPadding(0, 5, 0, 0);
		gradientView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		buttonDone = new Button(this);
				
		buttonDone.setText(R.string.done);
		buttonDone.setLayoutParams(new ViewGroup.LayoutParams(width / 2,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gradientView.addView(buttonDone);

		buttonDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Done only finishes the activity; each persistent preference has already saved
				// its value as it changed.
				finish();
			}
		});

		buttonView.addView(gradientView);

		preferenceView = new ListView(this);
		preferenceView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// PreferenceActivity looks up its list by android.R.id.list in the content view, so this
		// ListView becomes the activity's list once setContentView runs.
		preferenceView.setId(android.R.id.list);
		// A second hierarchy is built for this list. It uses the same keys, so both sets show the
		// stored values.
		PreferenceScreen prefScreen = createPreferenceHierarchy();
		prefScreen.bind(preferenceView);
		preferenceView.setAdapter(prefScreen.getRootAdapter());
		rootView.addView(preferenceView);

		rootView.addView(buttonView);

		try
		{
			// Tall screens use the column directly. Short ones put it inside the ScrollView so the
			// Done button can be scrolled to.
			if (winHeight > 240)
			{
				setContentView(rootView);
			}
			else
			{
				scrollRoot.addView(rootView);
				setContentView(scrollRoot);
			}
			// Set after setContentView so the activity attaches this screen to the list declared
			// above.
			setPreferenceScreen(prefScreen);
		}
		catch (Exception e)
		{
		}
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Inline preferences
		inlinePrefCat_Cap = new PreferenceCategory(this);
		inlinePrefCat_Cap.setTitle(R.string.cap_pref);
		root.addPreference(inlinePrefCat_Cap);

		// Togglepref (Notifier)
		togglePref555 = new CheckBoxPreference(this);
		// Defaults to true, the same default CaptureVideo4 uses when it reads capturenotify.
		togglePref555.setKey("capturenotify");
		togglePref555.setTitle(R.string.capture_notifier);
		togglePref555.setSummary(R.string.capture_notifier_text);
		togglePref555.setDefaultValue(true);
		togglePref555.setPersistent(true);
		inlinePrefCat_Cap.addPreference(togglePref555);
		
		// Transfers setup
		
		intentPref88 = getPreferenceManager().createPreferenceScreen(this);
		// Tapping this entry starts an activity by the action <package name>.Bluetooth instead of
		// opening a nested screen.
		intentPref88.setIntent(new Intent().setAction(getPackageName()+".Bluetooth"));
		intentPref88.setTitle(R.string.bluetooth);
		intentPref88.setSummary(R.string.bluetooth_text);
		inlinePrefCat_Cap.addPreference(intentPref88);
		
		
		// Added only for a positive internal code. Otherwise togglePref5552 keeps its earlier
		// value, which is null on the first build.
		if (application.getHasInternalCode() > 0)
		{
			togglePref5552 = new CheckBoxPreference(this);
			togglePref5552.setKey("UseInternal");
			togglePref5552.setTitle(R.string.use_internal);
			togglePref5552.setSummary(R.string.use_internal_text);
			togglePref5552.setDefaultValue(false);
			togglePref5552.setPersistent(true);
			togglePref5552.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object newValue)
				{
					// Any change, on or off, opens ClearData with UseInternal true, and ClearData
					// asks before clearing. Returning true lets the checkbox store its new value
					// at once.
					Intent intent = new Intent(CaptureSettings.this, ClearData.class);
					intent.putExtra("UseInternal", true);
					startActivityForResult(intent, 0);
					return true;
				}
			});
			inlinePrefCat_Cap.addPreference(togglePref5552);
		}
		// List (video length)
		listPref = new ListPreference(this);
		listPref.setEntries(R.array.capture_time_preference);
		// The default "30000" matches the default CaptureVideo4 parses in onResume, a 30 s limit.
		// The entry at each index stores the value at the same index of the values array.
		listPref.setDefaultValue("30000");
		listPref.setPersistent(true);
		listPref.setEntryValues(R.array.entryvalues_capture_time_preference);
		listPref.setDialogTitle(R.string.dialog_title_list_preference);
		listPref.setKey("recording_time");
		listPref.setTitle(R.string.capture_time_title);
		listPref.setSummary(R.string.capture_time_summary);
		inlinePrefCat_Cap.addPreference(listPref);

		return root;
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

	// touch is outside view - kills it
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the release of a touch counts. getHitRect fills the rectangle with the decor view's
		// bounds, and a release point outside it closes the screen, as a touch outside a dialog
		// would.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			Rect dialogBounds = new Rect(0, 0, 0, 0);
			getWindow().getDecorView().getHitRect(dialogBounds);
			int TOUCH_X = (int) event.getX();
			int TOUCH_Y = (int) event.getY();
			if (!dialogBounds.contains(TOUCH_X, TOUCH_Y))
			{
				finish();
				return true;
			}
		}
		// Every other event keeps the default handling.
		return super.onTouchEvent(event);
	}
	/**
	 * The gesture callbacks all return false or do nothing, so no gesture is consumed here.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	/**
	 * Returning false keeps the search key from opening a search.
	 */
	@Override
	public boolean onSearchRequested()
	{
		return false;
	}
}
