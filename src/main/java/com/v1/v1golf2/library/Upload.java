/*
 * Runs the upload hand-off for one saved swing. It checks the Wi-Fi-only preference and
 * connectivity, then reads the swing row from the app's content provider. From that row it builds
 * an intent for UploadVideo that carries the path, description and thumbnail. It then decides
 * where the video goes: straight to a locker, through a membership check and an instructor list,
 * through an academy picker, or, in the pro app, through a student picker for a move. Background
 * tasks fill MatrixCursors and matching string lists that back list dialogs, so a tapped index
 * selects the same cursor row. Every route relies on uploadIntent having been built in onCreate
 * before any dialog button or list item is tapped.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.LegacyAPI.AssignVideoService;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Activity whose fields carry one upload decision across dialogs, background tasks and activity
 * results; the launched screens receive those choices as extras on uploadIntent.
 */
public class Upload extends BaseActivity {
	/**
	 * Taken from saved instance state first, then from the launching intent's extras.
	 */
	String SwingID;
	/**
	 * Academy key used in the swing lookup URI and in the success toast; when absent or "SKIP_ME"
	 * it falls back to a stored pro academy or the default_academy string.
	 */
	String Academy;
	String academyName;
	/**
	 * Academy chosen in onCreate, either from a pending new academy or from the swing row, and
	 * then passed to the membership check.
	 */
	String academyAssign;
	/**
	 * Last academy remembered under "AcademyID"; an empty value means none, and a change against
	 * it resets "SplashVersion".
	 */
	String currentAcademyID;
	String currentAcademyName;
	/**
	 * Instructor remembered from an earlier upload; when set, onCreate offers to send to this
	 * instructor again.
	 */
	String recent_InstructorID;
	String recent_InstructorName;
	EditText descText;
	Button back;
	Button upload, choose, voice_memo;
	int width, height;
	String hold;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	private V1GolfLib application;

	Dialog upload_assign;

	/**
	 * Holds the list dialog shown most recently, so onActivityResult and the back key can dismiss
	 * or cancel it.
	 */
	AlertDialog alert;
	Integer ViewFeeder = null;
	/**
	 * Both login strings default to "0" when the preference is missing, and every check compares
	 * them with "0" to see whether that kind of account is present.
	 */
	String Login_String = "";
	String Login_String2 = "";
	/**
	 * Set just before InstructorProfile is opened, so onActivityResult can choose the account and
	 * academy to pass to Billing.
	 */
	String Login_AcademyID = "";

	/**
	 * Each list runs in parallel with its MatrixCursor: both are appended in the same step, so
	 * position i in the dialog is row i in the cursor.
	 */
	List<String> myStudents_List = new LinkedList();
	List<String> myInstructors_List = new LinkedList();
	List<String> myAcademies_List = new LinkedList();
	int academiesCount = 0;
	int studentsCount = 0;

	MatrixCursor myStudents, myInstructors, myAcademies;

	RelativeLayout.LayoutParams myRel;
	android.util.DisplayMetrics dm;
	/**
	 * "-1" means no pending academy; a value picked elsewhere is read from preferences and reset
	 * to "-1" once it has been used.
	 */
	String new_academyID = "-1";
	String new_academyName = "";
	String myDirectory = "";
	/**
	 * Swing path with its last three characters replaced, for example "clips/a.3gp" becomes
	 * "clips/a.mp4"; its existence decides whether the upload can go ahead.
	 */
	String mp4_filename = "";
	String SwingPath;
	int SwingType;
	/**
	 * Written by MembershipCheckTask on a background thread and read afterwards in
	 * onMembershipChecked, which runs on the UI thread.
	 */
	float single = 0f;
	int swings = 0;
	/**
	 * uploadIntent is built only when the swing row is found; every path that starts the upload
	 * adds Assign* or move extras to it first.
	 */
	Intent uploadIntent, pendingIntent;
	Integer selectedLabel;
	Boolean moveCommand;
	DialogInterface dialog_handle;
	TextView tv2;

	/**
	 * Chooses a single route: a Wi-Fi dialog, an offline dialog, an error for a missing file, or
	 * one of several assignment routes, each ending in a dialog, a background task or a launch of
	 * uploadIntent.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Boolean whereToGo = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.editor = app_preferences.edit();

		application = (V1GolfLib) getApplication();

		FlurryAgent.onPageView();
		// isWifiEnabled reports whether the Wi-Fi radio is on, not whether a connection exists;
		// when the gate fails, nothing else in onCreate runs.
		boolean wifiOnly = app_preferences.getBoolean("wifionly", false);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiOnly && !wifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.wifionly_title));
			builder.setMessage(getString(R.string.wifionly_message));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.wifionly_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Upload.this, ApplicationSettings.class);
					startActivity(intent);
					finish();
				}
			});

			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			// Showing a dialog while the activity is finishing can throw, so the show call is
			// guarded and any exception is only logged.
			final AlertDialog dialog = builder.create();
			try {
				if (!isFinishing()) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			// Two separate logins: "LoggedInUser" is used for V1GA requests and "LoggedInUser_ISA"
			// for all others.
			Login_String = app_preferences.getString("LoggedInUser", "0");
			Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

			Bundle extras2 = getIntent().getExtras();
			String from_analyzer = extras2.getString("FromAnalyzer");
			if (from_analyzer != null && from_analyzer.equals("true"))
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			new_academyID = app_preferences.getString("new_academyid", "-1");
			new_academyName = app_preferences.getString("new_academyname", "");

			currentAcademyID = app_preferences.getString("AcademyID", "");
			currentAcademyName = app_preferences.getString("AcademyName", "");

			recent_InstructorID = app_preferences.getString("InstructorID", "");
			recent_InstructorName = app_preferences.getString("InstructorName", "");

			// A "CADI" academy clears the stored academy choices in preferences; the fields
			// already read keep their values for the rest of this call.
			if (currentAcademyID.equals("CADI") || new_academyID.equals("CADI")) {
				this.editor.putString("new_academyid", "-1");
				this.editor.putString("new_academyname", "");
				this.editor.putString("AcademyID", "");
				this.editor.putString("AcademyName", "");
				this.editor.commit();
			}

			SwingID = (savedInstanceState == null) ? null
					: (String) savedInstanceState.getSerializable("SwingID");
			if (SwingID == null)
			  SwingID = (extras2 != null) ? extras2.getString("SwingID") : null;

			Academy = (savedInstanceState == null) ? null
					: (String) savedInstanceState.getSerializable("AcademyID");
			if (Academy == null)
			  Academy = (extras2 != null) ? extras2.getString("AcademyID") : null;
			
			// The field is always null at this point in a new instance, so this always reads the
			// extra; getBoolean reports false when the extra is absent.
			if  (moveCommand == null)
			  moveCommand =  (extras2 != null) ? extras2.getBoolean("moveCommand") : null;
			
			// An absent academy falls back to the stored pro academy in the pro app, or to
			// default_academy otherwise.
			if (Academy == null) {
				if (Utils.isProApp(this)) {
					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
					Academy = app_preferences.getString("V1Pro_AcademyID", getString(R.string.default_academy));
				} else
					Academy = getString(R.string.default_academy);
			} else if (Academy.equals("SKIP_ME")) {
				// "SKIP_ME" takes the same fallback and also clears currentAcademyID; in the
				// non-pro route this sends the user to the academy picker.
				if (Utils.isProApp(this)) {
					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
					Academy = app_preferences.getString("V1Pro_AcademyID", getString(R.string.default_academy));
				} else
					Academy = getString(R.string.default_academy);

				currentAcademyID = "";
			}

			myDirectory = StorageManager.getMovieDirectory();

			// With no connection, the offline dialog below is the only outcome, because each later
			// route needs the server or an upload.
			if (NetworkConnectionUtils.isOnline(this)) {
				// The swing is looked up by SwingID and Academy through the provider URI;
				// loadInBackground is called directly, so the query runs synchronously on this
				// thread.
				CursorLoader cursorLoader_swings = new CursorLoader(this,
						Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_swingid/" + SwingID + "/"
								+ Academy),
						null, null, null, null);
	
				Cursor cursor = cursorLoader_swings.loadInBackground();
				// When no row matches, nothing else is shown and only the cursor is closed.
				if (cursor.getCount() > 0) {
	
					SwingPath = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
					mp4_filename = SwingPath.substring(0, SwingPath.length() - 3) + "mp4";
	
					SwingType = cursor.getInt(cursor.getColumnIndexOrThrow("SwingType"));
	
					uploadIntent = new Intent(this, com.v1.v1golf2.library.UploadVideo.class);
					uploadIntent.putExtra("Path", SwingPath);
					uploadIntent.putExtra("Description",
							cursor.getString(cursor.getColumnIndexOrThrow("Description")));
					uploadIntent.putExtra("Thumb",
							cursor.getString(cursor.getColumnIndexOrThrow("Thumb")));

					if (from_analyzer != null && from_analyzer.equals("true"))
						uploadIntent.putExtra("FromAnalyzer", "true");
	
					// When the mp4 copy does not exist, the error dialog finishes the activity;
					// SwingType 9 rows skip this file check.
					if (!new File(StorageManager.getProperFilePath(mp4_filename)).exists() && cursor.getInt(
							cursor.getColumnIndexOrThrow("SwingType")) != 9) {
						final AlertDialog dialog = new AlertDialog.Builder(Upload.this)
								.setTitle(getString(R.string.error)).setPositiveButton(getString(R.string.ok),
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												finish();
											}
										})
								.setMessage(getString(R.string.Upload11)).create();								
						
						try {
							if (!isFinishing()) {
								dialog.show();
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					} else {
	
						// Assignment goes on only for a logged-in user (either login not "0") and
						// for SwingType 7 or 2, or for SwingType 9 with StatusID "0"; any other
						// row leaves the activity without a dialog.
						if ((!Login_String.equals("0") || !Login_String2.equals("0"))
								&& (
										(cursor.getInt(cursor.getColumnIndexOrThrow("SwingType")) == 7) || 
										(cursor.getInt(cursor.getColumnIndexOrThrow("SwingType")) == 2) || 
										(cursor.getInt(cursor.getColumnIndexOrThrow("SwingType")) == 9 &&
									cursor.getString(cursor.getColumnIndexOrThrow("StatusID")).equals("0")))) {
	
							// A pending academy from preferences takes priority; resetting it to
							// "-1" first makes sure it is used only once.
							if (!new_academyID.equals("-1")) {
								this.editor.putString("new_academyid", "-1");
								this.editor.commit();
	
								academyAssign = new_academyID;
								academyName = new_academyName;
	
								// Moving to a different academy deletes every stored model drill
								// and resets "SplashVersion" before the membership check.
								if (!currentAcademyID.equals(academyAssign)) {
									this.getContentResolver().delete(
											Uri.parse("content://" + getPackageName() + ".library.db/delete_all_modeldrill/"),
											null, null);

									this.editor.putString("SplashVersion", "0");
								}
	
								this.editor.commit();
								// An empty pending academy cannot be checked, so the user gets a
								// toast and the activity closes.
								if (academyAssign.equals("")) {
									Toast.makeText(getApplicationContext(), getString(R.string.Upload12), Toast.LENGTH_LONG)
											.show();
									finish();
								} else {
									try {
										// Command true sends a passing check on to the instructor
										// list; Assign "0" makes a tap there start the upload
										// instead of assigning directly.
										doMembershipCheck(whereToGo, academyAssign, "0", academyName);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else if (SwingType == 9) {
	
								// Type 9 rows use the academy saved on the swing; Assign "1" makes
								// an instructor tap call AssignVideo rather than launch
								// uploadIntent.
								academyAssign = cursor.getString(cursor.getColumnIndexOrThrow("AcademyID"));

								if (!currentAcademyID.equals(academyAssign)) {
									this.editor.putString("SplashVersion", "0");
								}
	
								this.editor.commit();

								try {
									doMembershipCheck(whereToGo, academyAssign, "1", academyName);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							else if (Utils.isProApp(getApplicationContext())) {
								try {
									// The pro app skips academy and instructor selection and lists
									// students to move the video to.
									new BuildMoveCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// With no remembered academy, or only the default or "ALL", the
								// user must first pick an academy.
								if (currentAcademyID.equals("")
										|| currentAcademyID.equals(getString(R.string.default_academy))
										|| currentAcademyID.equals("ALL")) {
									// Assign to Academy
									try {
										new BuildAcademyCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// A remembered instructor produces a shortcut dialog; without
									// one, the membership check leads straight to the instructor
									// list.
									if (!recent_InstructorID.equals("")) {
										String Title = "";
										String Message = "";
	
										if (recent_InstructorName.equals(getString(R.string.unassigned))
												|| recent_InstructorName.equals("Leave Unassigned")) {
											Title = getString(R.string.upload);
	
											Message = getString(R.string.upload_last_instructor2) + "\n\n";
											Message = Message + getString(R.string.upload_last_instructor_academy)
													+ currentAcademyName;
										} else {
											// Item 7 of the help_topics array serves as the title
											// when a named instructor is offered.
											Title = getResources().getStringArray(R.array.help_topics)[7];
	
											Message = getString(R.string.upload_last_instructor) + "\n\n";
											Message += getString(R.string.upload_last_instructor_name)
													+ recent_InstructorName + "\n";
											Message += getString(R.string.upload_last_instructor_academy)
													+ currentAcademyName;
										}
	
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
										builder.setTitle(Title);
	
										if (recent_InstructorName.equals(getString(R.string.unassigned))
												|| recent_InstructorName.equals("Leave Unassigned")) {
											// No instructor button when unassigned
										} else {
											LayoutInflater inflater = getLayoutInflater();
											View layout = inflater.inflate(R.layout.button_layout, null);
											builder.setView(layout);
	
											// Command false means a passing membership check
											// launches uploadIntent directly with the remembered
											// instructor's extras set here.
											Button button = (Button) layout.findViewById(R.id.button1);
											button.setText(R.string.select_academy);
											button.setText(R.string.upload_toinstructor);
											button.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													uploadIntent.putExtra("AssignInstructor", recent_InstructorID);
													uploadIntent.putExtra("AssignAcademy", currentAcademyID);
													uploadIntent.putExtra("AssignName", currentAcademyName);
													uploadIntent.putExtra("AssignInstructorName", recent_InstructorName);
													doMembershipCheck(false, currentAcademyID, "1", currentAcademyName);
												}
											});
										}
	
										// Sending to the locker uses instructor "-1" and skips the
										// membership check entirely.
										builder.setPositiveButton(R.string.upload_tolocker,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														uploadIntent.putExtra("AssignInstructor", "-1");
														uploadIntent.putExtra("AssignAcademy", currentAcademyID);
														uploadIntent.putExtra("AssignName", currentAcademyName);
														uploadIntent.putExtra("AssignInstructorName", getString(R.string.unassigned));
														startActivity(uploadIntent);
														finish();
													}
												});
										// Re-runs the membership check for the remembered academy,
										// then shows its instructor list.
										builder.setNeutralButton(R.string.upload_chooseinstructor,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														try {
															doMembershipCheck(true, currentAcademyID, "0", currentAcademyName);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
										builder.setNegativeButton(R.string.select_academy,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														try {
															new BuildAcademyCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
												finish();
											}
										});
	
										builder.setMessage(Message);
										// Kept in a field so onDestroy can dismiss it if it is
										// still showing.
										upload_assign = builder.create();
										try {
											upload_assign.show();
										} catch (Exception e) {
										}
									} else {
										try {
											// No remembered instructor, so the check for the
											// remembered academy leads directly to its instructor
											// list.
											doMembershipCheck(whereToGo, currentAcademyID, "0", currentAcademyName);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
				cursor.close();
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(Upload.this).setTitle(getString(R.string.error)).setPositiveButton(getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).setMessage(getString(R.string.network_reconnect)).create();
				
				try {
					if (!isFinishing()) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Dismissing the shortcut dialog here stops it outliving its window when the activity is
	 * destroyed.
	 */
	protected void onDestroy() {
		if ((upload_assign != null) && (upload_assign.isShowing())) {
			upload_assign.dismiss();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Each analytics session started here is ended in onStop, so starts and ends stay paired with
	 * the visible lifetime.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * ArrayAdapter that provides fast-scroll sections from the first letter of each item,
	 * upper-cased and sorted.
	 */
	class MyListAdaptor extends ArrayAdapter<String> implements SectionIndexer {
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public MyListAdaptor(Context context, LinkedList<String> myArrayList) {
			super(context, R.layout.list_item, myArrayList);

			alphaIndexer = new HashMap<String, Integer>();

			int size = myArrayList.size();

			for (int i = 0; i < size; i++) {
				String ch = myArrayList.get(i).substring(0, 1);
				ch = ch.toUpperCase();

				// Later items overwrite earlier ones, so each letter maps to its last position;
				// for example "Adam", "alice", "Bob" gives A→1 and B→2.
				alphaIndexer.put(ch, i);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the stored position of the section's letter; a section index outside the
			// sorted array throws.
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

	}

	/**
	 * Runs MembershipCheckTask with the academy and the Login_String2 account; the anonymous
	 * subclass keeps the caller's arguments so the result can be handled on the UI thread.
	 */
	public void doMembershipCheck(final Boolean Command, final String AcademyID, final String Assign,
			final String Name) {
		new MembershipCheckTask() {
			@Override
			protected void onPostExecute(Integer membershipCheck) {
				onMembershipChecked(Command, AcademyID, Assign, Name, membershipCheck);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AcademyID, Login_String2);
	}

	/**
	 * Maps the numeric result of MembershipCheckTask to one action: continue, open Membership, or
	 * show a subscription dialog whose buttons depend on the code.
	 */
	private void onMembershipChecked(final Boolean Command, final String AcademyID, final String Assign,
			final String Name, int membershipCheck) {
		final Boolean whereToGo = Command;

		try {

			// Codes 0, 3 and 4 continue; 3 and 4 first show the remaining swing count, for example
			// swings 5 gives "5" followed by the message text.
			if ((membershipCheck == 0) || (membershipCheck == 3) || (membershipCheck == 4)) {
				if (membershipCheck == 3) {
					Toast.makeText(getApplicationContext(), +swings + getString(R.string.membership_sub_trialswings), Toast.LENGTH_LONG).show();
				} else if (membershipCheck == 4) {
					Toast.makeText(getApplicationContext(), +swings + getString(R.string.membership_sub_swings), Toast.LENGTH_LONG).show();
				}

				// Go on to instructor list
				if (Command) { // Instructor
					try {
						new BuildInstructorCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AcademyID, Assign, Name, "True");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else { // Send directly to instructors locker
					startActivity(uploadIntent);
					finish();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.subscription_title));
				builder.setCancelable(false);

				// Code 7 opens Membership with WTD 0 and closes this screen; no dialog is built.
				if (membershipCheck == 7) {
					Intent intent = new Intent(this, Membership.class);
					intent.putExtra("WTD", 0);
					intent.putExtra("AcademyID", AcademyID);
					intent.putExtra("AccountID", Login_String2);
					startActivity(intent);
					finish();
				} else {
					// Codes 1 and 5 pass "True", so the instructor list is fetched from the
					// server; codes 2 and 6 pass "False", so that list holds only the unassigned
					// row, or nothing when Assign is "1", which closes the screen with a toast.
					if ((membershipCheck == 1) || (membershipCheck == 5)) {
						builder.setPositiveButton(R.string.subscription_send, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (whereToGo) {
									try {
										new BuildInstructorCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AcademyID, Assign, Name, "True");
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									startActivity(uploadIntent);
									finish();
								}
							}
						});
					} else {
						builder.setPositiveButton(R.string.subscription_send, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (whereToGo) {
									try {
										new BuildInstructorCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AcademyID, Assign, Name, "False");
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									startActivity(uploadIntent);
									finish();
								}
							}
						});
					}

					// Codes 1 and 2 open Membership with WTD 1; codes 5 and 6 use WTD 2.
					if ((membershipCheck == 1) || (membershipCheck == 2)) {
						builder.setNeutralButton(R.string.subscription_visit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Upload.this, Membership.class);
								intent.putExtra("WTD", 1);
								intent.putExtra("AcademyID", AcademyID);
								intent.putExtra("AccountID", Login_String2);
								startActivity(intent);
								finish();
							}
						});
					} else {
						builder.setNeutralButton(R.string.subscription_visit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Upload.this, Membership.class);
								intent.putExtra("WTD", 2);
								intent.putExtra("AcademyID", AcademyID);
								intent.putExtra("AccountID", Login_String2);
								startActivity(intent);
								finish();
							}
						});
					}

					builder.setNegativeButton(R.string.subscription_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});

					// The single-swing price is formatted as currency in the device locale; in a
					// US locale, for example, 4.99 becomes "$4.99" and is placed between the two
					// fee strings.
					NumberFormat n = NumberFormat.getCurrencyInstance();
					String pricetxt = n.format(single);
					String pricetxt2 = getString(R.string.membership_nosub_fee);

					// Only codes 1, 2, 5 and 6 reach this point, and each sets its own message.
					if (membershipCheck == 1) {
						pricetxt2 += pricetxt + getString(R.string.membership_nosub_fee2);
						builder.setMessage(pricetxt2);
					} else if (membershipCheck == 2) {
						builder.setMessage(getString(R.string.membership_nosub_signup));
					} else if (membershipCheck == 5) {
						builder.setMessage(getString(R.string.membership_sub_noswings_fee) + pricetxt
								+ getString(R.string.membership_sub_noswings_fee2));
					} else if (membershipCheck == 6) {
						builder.setMessage(getString(R.string.membership_sub_noswings_update));
					}
					final AlertDialog dialog = builder.create();

					try {
						if (!isFinishing()) {
							dialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request 0 returns from InstructorProfile and request 1 from Billing; both expect alert to be
	 * the instructor list created by BuildInstructorCursor.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 0) { // Instructor's Profile
			Log.d("V1", "profile result=" + resultCode);

			// A result above 1 starts the upload, and 0 opens Billing; any other value, including
			// 1 and RESULT_OK (-1), leaves the list showing.
			if (resultCode > 1) { // Yes, go on...
				alert.dismiss();
				startActivity(uploadIntent);
				finish();
			} else if (resultCode == 0) {
				// Start Billing activity...

				Intent intent = new Intent(Upload.this, Billing.class);

				// The account passed to Billing follows the academy: Login_String for V1GA and
				// Login_String2 for every other academy.
				if (Login_AcademyID.equals("V1GA")) {
					intent.putExtra("AccountID", Login_String);
				} else {
					intent.putExtra("AccountID", Login_String2);
				}

				intent.putExtra("AcademyID", Login_AcademyID);

				startActivityForResult(intent, 1);
			}
		}// 0
		else if (requestCode == 1) // Returning from Billing
		{
			// The upload starts only when Billing returns 1; the list is dismissed and the screen
			// closed in every case.
			if (resultCode == 1) // Purchase successful, go on
			{
				startActivity(uploadIntent);
			}

			alert.dismiss();
			finish();

		} // 1

	} // On activity result

	@Override
	public boolean onKeyDown(int keyvalue, KeyEvent event) {

		// Back closes the screen and cancels any open list dialog; false is returned for every
		// key, so each key event is reported as unhandled.
		if (keyvalue == KeyEvent.KEYCODE_BACK) {
			finish();

			if (alert != null) {
				if (alert.isShowing()) {
					alert.cancel();
				}
			} // !=null

		}

		return false;
	}

	/**
	 * Assigns the swing to an instructor on the server, then marks it assigned in the local
	 * provider.
	 */
	private class AssignVideo extends AsyncTask<Void, Void, String[]> {

		protected String swingID;
		protected String accountID;
		protected String academyID;
		protected String instructorID;
		protected String instructorName;

		public AssignVideo(String SwingID, String InstructorID, String AccountID, String AcademyID,
				String InstructorName) {
			swingID = SwingID;
			accountID = AccountID;
			academyID = AcademyID;
			instructorID = InstructorID;
			instructorName = InstructorName;
		}

		/**
		 * V1GA uses the service call that takes no academy; any exception returns null, which
		 * onPostExecute treats as a network failure.
		 */
		protected String[] doInBackground(Void... v) {
			try {
				AssignVideoService svc = new AssignVideoService();

				if (academyID.equals("V1GA")) {
					svc.assignVideoV1GA(swingID, instructorID, accountID);
				} else {
					svc.assignVideo(swingID, instructorID, accountID, academyID);
				}
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// A non-null array is the only success signal that onPostExecute checks.
			String[] ret = {
					"done"
			};
			return ret;
		}// DOINBACK

		protected void onPostExecute(final String[] result) {
			super.onPostExecute(result);

			if (result != null) {
				// Set status to 1 (assigned)
				ContentValues values = new ContentValues();
				// StatusID becomes 1, so onCreate will no longer offer assignment for this type 9
				// swing.
				values.put("StatusID", Integer.valueOf(1));

				getContentResolver().update(Uri.parse(
								"content://" + getPackageName() + ".library.db/update_swing_misc/" + swingID),
						values, null, null);

				// The toast names the activity's Academy field, not the academyID passed to this
				// task.
				Toast.makeText(getApplicationContext(), getString(R.string.Upload5) + " " + Academy + " "
						+ getString(R.string.Upload6) + " " + instructorName, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.network_reconnect), Toast.LENGTH_LONG).show();
			}
		}
	}// AssignVideo

	/**
	 * Parameters: [0] academy ID, [1] assign flag ("1" assigns directly), [2] academy name or
	 * null, [3] "True" to fetch instructors from the server.
	 */
	public class BuildInstructorCursor extends AsyncTask<String, String, String[]> {
		ProgressDialog instdialog;
		String tempAcademyName;

		@Override
		protected void onPreExecute() {
			// Cancelling the progress dialog cancels the task and closes the activity.
			instdialog = new ProgressDialog(Upload.this);
			instdialog.setMessage(getString(R.string.Upload3));
			instdialog.setCanceledOnTouchOutside(false);
			instdialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Toast.makeText(getApplicationContext(), getString(R.string.load_cancel), Toast.LENGTH_SHORT)
							.show();
					instdialog.dismiss();
					removeDialog(0);
					cancel(true);
					finish();
				}
			});

			try {
				instdialog.show();
			} catch (Exception e) {
			}
		} // PRE-EXECUTE

		protected String[] doInBackground(String... params) {

			String controlPanel = "https://secure.swingcoach.example/";

			String[] columns = new String[] {
					"_id", "InstructorID", "InstructorName"
			};
			// The cursor and list are rebuilt from empty on every run, so repeated runs do not add
			// duplicate rows.
			myInstructors = new MatrixCursor(columns);
			myInstructors_List.clear();

			int u_cnt = 0;

			String temp1 = "";

			// Without direct assignment, the first row is the unassigned choice with _id -1 and
			// instructor ID "-1".
			if (!params[1].equals("1")) { // Allow User to assign to '(Unassigned)' list
				Object[] myUnassignedResults = new Object[] {
						-1, "-1", getString(R.string.unassigned)
				};

				myInstructors.addRow(myUnassignedResults);
				myInstructors_List.add(getString(R.string.unassigned));
			}
			if (params[3].equals("True")) { // True = They excercised their annual membership or had an active
											// subscription
				try {
					URL url;
	
					// V1GA requests use the Login_String account; other academies use
					// Login_String2 together with the sport ID.
					if (params[0].equals("V1GA")) {
						url = new URL(controlPanel + "android/academies_pros_new.asp?AccountID="
								+ Login_String + "&AcademyID=" + params[0]);
					} else {
						url = new URL(controlPanel + "android/academies_pros_new.asp?SportID="
								+ getString(R.string.sportID) + "&AccountID=" + Login_String2
								+ "&AcademyID=" + params[0]);
					}
	
					Log.d("V1", url.toString());
	
					URLConnection ucon = url.openConnection();
					// Connect times out after 3 s and reads after 15 s; either timeout ends in the
					// toast below.
					ucon.setConnectTimeout(3000);
					ucon.setReadTimeout(15000);
	
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					BufferedReader in = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8 * 1024);
	
					u_cnt = 0;
					while ((temp1 = in.readLine()) != null) {
						// Each line is "id=name=third"; for example "12=Jo+Smith=Pine" adds row
						// (n, "12", "Jo Smith") and sets tempAcademyName to "Pine", while the list
						// gets "Jo+Smith" unchanged.
						String[] tempstr = temp1.split("=");
						Object[] rowdata;
	
						if (params[0].equals("V1GA") || params[0].equals("ALL")) {
							// For V1GA and "ALL", the third field is appended as a price, so
							// "12=Jo=50" is shown as "Jo - $50".
							rowdata = new Object[] { u_cnt, tempstr[0], tempstr[1] + " - $" + tempstr[2] };
						} else {
							tempAcademyName = tempstr[2];
	
							rowdata = new Object[] { u_cnt, tempstr[0], tempstr[1].replace("+", " ") };
						}
	
						u_cnt++;
	
						myInstructors_List.add(tempstr[1]);
						myInstructors.addRow(rowdata);
					}
	
					in.close();
					bis.close();
					is.close();
				}
				catch (SocketTimeoutException ste) {
					// doInBackground runs off the UI thread, so the toast is posted to it; rows
					// read before the failure stay in the list.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.Upload7), Toast.LENGTH_LONG)
									.show();
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.Upload7), Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}

			// Returns the inputs unchanged so onPostExecute and the item handler see the same
			// academy and flags.
			return params;
		}// DO-IN BACKGROUND

		protected void onPostExecute(final String[] result) {
			if ((instdialog != null) && (instdialog.isShowing())) {
				try {
					instdialog.dismiss();
				} catch (Exception e) {
				}
			}

			AlertDialog.Builder builder; // Allow user to locate instructor complete list

			builder = new AlertDialog.Builder(Upload.this);

			String academyName = "";

			// The title uses a fixed name for "ALL"; when no name was passed, it uses the third
			// field of the last server line.
			if (result[0].equals("ALL"))
				academyName = "V1 Sports Academy";
			else if (result[2] == null)
				academyName = tempAcademyName;
			else
				academyName = result[2];

			builder.setTitle(getString(R.string.Upload4a) + " " + academyName + " " + getString(R.string.Upload4b));

			// Type 9 swings keep their academy, so they get no button to switch academies.
			if (SwingType != 9) {
				builder.setPositiveButton(getString(R.string.select_academy),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								try {
									new BuildAcademyCursor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} catch (Exception e) {
								}
							}
						});
			}

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});

			builder.setCancelable(false);
			builder.setItems(
					myInstructors_List
							.toArray(new CharSequence[myInstructors_List.size()]),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// With direct assignment, AssignVideo runs with the tapped instructor
							// while the activity finishes immediately.
							if (result[1].equals("1")) { // Assign the video to the chosen instructor
								dialog.dismiss();

								myInstructors.moveToPosition(item);

								try {
									new AssignVideo(SwingID, myInstructors.getString(1),
											Login_String, result[0], myInstructors.getString(2))
													.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} catch (Exception e) {
									e.printStackTrace();
								}

								finish();
							} else {
								myInstructors.moveToPosition(item);

								// Empty or null IDs, names or intent stop the upload with an error
								// toast instead of sending incomplete extras.
								if (result[0].equals("") || myInstructors.getString(1).equals("")
										|| myInstructors.getString(2).equals("")) {
									dialog.dismiss();

									Toast.makeText(getApplicationContext(), getString(R.string.Upload7), Toast.LENGTH_LONG)
											.show();
									finish();
								} else {
									if (uploadIntent == null || result[0] == null
											|| myInstructors.getString(1) == null
											|| myInstructors.getString(2) == null) {
										dialog.dismiss();

										Toast.makeText(getApplicationContext(), getString(R.string.Upload7),
												Toast.LENGTH_LONG).show();
										finish();
									} else {
										uploadIntent.putExtra("AssignInstructor", myInstructors.getString(1));
										uploadIntent.putExtra("AssignAcademy", result[0]);
										uploadIntent.putExtra("AssignName", result[2]);
										uploadIntent.putExtra("AssignInstructorName", myInstructors.getString(2));

										// Remember the chosen academy
										if (!result[0].equals(getString(R.string.default_academy)) && !result[0].equals("ALL")
												) {
											editor.putString("AcademyID", result[0]);
											editor.putString("AcademyName", result[2]);
										}

										editor.commit();

										// For V1GA and "ALL", a real instructor opens their
										// profile for a result handled in onActivityResult; the
										// unassigned row starts the upload directly.
										if (result[0].equals("V1GA")
												|| result[0].equals("ALL")) {
											if (myInstructors.getString(1).equals("-1")) {
												dialog.dismiss();
												startActivity(uploadIntent);
												finish();
											} else {
												Login_AcademyID = result[0];

												Intent intent = new Intent(Upload.this,
														InstructorProfile.class);
												intent.putExtra("InstructorID",
														myInstructors.getString(1));

												if (result[0].equals("V1GA")) {
													intent.putExtra("AccountID", Login_String);
												} else {
													intent.putExtra("AccountID", Login_String2);
												}

												intent.putExtra("AcademyID", Login_AcademyID);

												startActivityForResult(intent, 0);
											}
										} else {
											dialog.dismiss();

											startActivity(uploadIntent);
											finish();
										}
									}
								}
							}
						}
					});

			// An empty list closes the screen with a toast; otherwise the dialog is shown with
			// fast scroll on API 11 and later.
			if (myInstructors.getCount() > 0) {
				alert = builder.create();

				try {
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						alert.getListView().setFastScrollEnabled(true);
						alert.getListView().setFastScrollAlwaysVisible(false);
					}

					if (!isFinishing()) {
						alert.show();
					} // IS FINISHING
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else // No instructors found
			{
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.Upload8), Toast.LENGTH_LONG)
						.show();
			}

		}// POST-EXECUTE
	}

	/**
	 * Parameters: [0] academy ID, [1] account. V1GA returns 0 without a request; otherwise the
	 * server's "key=value" lines are turned into a code from 0 to 7.
	 */
	private class MembershipCheckTask extends AsyncTask<String, Integer, Integer> {

		protected Integer doInBackground(String... params) {
			int result = 0;

			// Skip the membership check for V1GA
			if (!params[0].equals("V1GA")) {
				Boolean membership = false;
				Boolean subscription = false;
				Boolean trial = false;
				Boolean customerid = false;

				try {
					URL url = new URL(
							"https://members.coachportal.example/academy/include/membership/test.asp?AccountID=" + params[1] + "&AcademyID="
									+ params[0]);
					Log.d("V1", "https://members.coachportal.example/academy/include/membership/test.asp?AccountID=" + params[1]
							+ "&AcademyID=" + params[0]);
					URLConnection ucon = url.openConnection();
					// Connect times out after 2 s and reads after 30 s.
					ucon.setConnectTimeout(2000);
					ucon.setReadTimeout(30000);

					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					BufferedReader in = new BufferedReader(new InputStreamReader(bis));

					String temp;

					while ((temp = in.readLine()) != null) {
						String[] tempstr = temp.split("=");

						// Boolean.valueOf is true only for "true", in any case, so any other value
						// leaves the flag false.
						if (tempstr[0].equals("Membership")) {
							membership = Boolean.valueOf(tempstr[1]);
						} else if (tempstr[0].equals("Subscription")) {
							subscription = Boolean.valueOf(tempstr[1]);
						} else if (tempstr[0].equals("Trial")) {
							trial = Boolean.valueOf(tempstr[1]);
						} else if (tempstr[0].equals("Single")) {
							single = Float.valueOf(tempstr[1]);
						} else if (tempstr[0].equals("Swings")) {
							swings = Integer.valueOf(tempstr[1]);
						} else if (tempstr[0].equals("CustomerID")) {
							customerid = Boolean.valueOf(tempstr[1]);
						}
					}

					in.close();
					bis.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Log.d("V1", "membership=" + membership);
				Log.d("V1", "subscription=" + subscription);
				Log.d("V1", "trial=" + trial);
				Log.d("V1", "swings=" + swings);
				Log.d("V1", "single=" + single);
				Log.d("V1", "customer=" + customerid);

				// Example: membership true, subscription false, single 4.99, customerid false
				// gives 7, which opens the purchase screen.
				if (membership) { // Academy Membership
					if (subscription) { // Account with Subscription
						if (trial) {
							result = 3; // Regular Account with Subscription (trial)
						} else if (swings > 0) {
							result = 4; // Regular Account with Subscription (swings)
						} else if (single > 0) {
							result = 5; // Regular Account with Subscription (no swings) (purchase)
						} else {
							result = 6; // Regular Account with Subscription (no swings) (no purchase)
						}
					} else { // Account without Subscription
						if (single > 0) { // Account without Subscription, but has single swing purchase option
							if (customerid) { // Existing customer record
								result = 1; // Regular Account without Subscription, but has swings to use (take the
											// user there)
							} else {
								result = 7; // Regular Account without Subscription, has single swing purchase option
											// (send them to the purchase page)
							}
						} else { // Account without Subscription or Single Swing Purchase option
							result = 2; // Regular Account, no option to assign
						}
					}
				} else { // No Academy Membership
					result = 0; // No membership required
				}
			}
			return result;
		}
	}

	/**
	 * Builds the academy list: an add-academy row first, fixed rows chosen by package and login,
	 * then academies from the server.
	 */
	public class BuildAcademyCursor extends AsyncTask<URL, Integer, Long> {
		ProgressDialog instdialog2;

		@Override
		protected void onPreExecute() {
			instdialog2 = new ProgressDialog(Upload.this);
			instdialog2.setMessage(getString(R.string.Upload1));
			instdialog2.setCanceledOnTouchOutside(false);
			instdialog2.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Toast.makeText(getApplicationContext(), getString(R.string.load_cancel), Toast.LENGTH_SHORT)
							.show();
					instdialog2.dismiss();
					removeDialog(0);
					cancel(true);
					finish();
				}
			});

			try {
				instdialog2.show();
			} catch (Exception e) {
			}
		} // PRE-EXECUTE

		protected Long doInBackground(URL... urls) {
			String controlPanel = "https://secure.swingcoach.example/";

			String[] columns = new String[] {
					"_id", "AcademyID", "AcademyName"
			};

			int u_cnt = 0;

			String temp1 = "";

			myAcademies_List.clear();

			myAcademies = new MatrixCursor(columns);
			// The "XXX" row with _id -3 is always first and opens academy search instead of an
			// instructor list.
			myAcademies.addRow(new Object[] { -3, "XXX", "(" + getString(R.string.add_academy) + ")" });
			myAcademies_List.add("(" + getString(R.string.add_academy) + ")");

			// Outside the rightviewpro package, V1GA is offered when Login_String is set and "ALL"
			// when Login_String2 is set; that package offers only RVPA.
			if (!getPackageName().equals("com.v1.rightviewpro")) {
				if (!Login_String.equals("0")) { // V1GA
					myAcademies.addRow(new Object[] { -2, "V1GA", "V1 Golf Academy" });
					myAcademies_List.add(getString(R.string.academy));
				}

				if (!Login_String2.equals("0")) {
					myAcademies.addRow(new Object[] { -1, "ALL", "V1 Sports Academy" });
					myAcademies_List.add(getString(R.string.sports_academy));
				}
			} else { //  RVPA
				if (!Login_String2.equals("0")) {
					myAcademies.addRow(new Object[] { -1, "RVPA", "RightViewPro Academy" });
					myAcademies_List.add("RightViewPro Academy");
				}

			}

			URL url;

			try {
				// The v1sports package reads its sport ID from preferences and falls back to the
				// sportID resource.
				if (getPackageName().equals("com.v1.v1sports")) {
					SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(Upload.this);
					url = new URL(controlPanel + "android/academies.asp?SportID=" + app_prefs.getString("v1sports_SportID",getString(R.string.sportID)) + "&AccountID=" + Login_String2);
				} else
					url = new URL(controlPanel + "android/academies.asp?SportID=" + getString(R.string.sportID) + "&AccountID=" + Login_String2);
				Log.d("V1", url.toString());

				URLConnection ucon = url.openConnection();
				ucon.setConnectTimeout(3000);
				ucon.setReadTimeout(15000);

				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				BufferedReader in = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8 * 1024);

				while ((temp1 = in.readLine()) != null) {
					// A line of "0" adds nothing, and server RVPA lines are skipped because RVPA
					// appears only as a fixed row.
					if (!temp1.equals("0")) {
						String[] tempstr = temp1.split("=");

						if (!tempstr[0].equals("RVPA")) {
							Object[] rowdata = { u_cnt, tempstr[0], tempstr[1] };

							u_cnt++;

							myAcademies.addRow(rowdata);
							myAcademies_List.add(tempstr[1]);
						}
					}
				}

				in.close();
				bis.close();
				is.close();

			}
			catch (SocketTimeoutException ste) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.Upload14), Toast.LENGTH_LONG)
								.show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.Upload14), Toast.LENGTH_LONG)
								.show();
					}
				});
			}

			return null;
		}// DO-IN BACKGROUND

		protected void onPostExecute(final Long result) {
			// The list is built only while the progress dialog still shows; after a cancel, the
			// activity is already finishing.
			if ((instdialog2 != null) && (instdialog2.isShowing())) {
				try {
					instdialog2.dismiss();
				} catch (Exception e) {
				}

				academiesCount = myAcademies.getCount();

				AlertDialog.Builder builder; // Allow user to choose an academy

				builder = new AlertDialog.Builder(Upload.this);

				String Title = getString(R.string.Upload2);
				builder.setTitle(Title);

				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

				builder.setCancelable(false);
				builder.setItems(
						myAcademies_List
								.toArray(new CharSequence[myAcademies_List.size()]),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								myAcademies.moveToPosition(item);

								dialog.dismiss();

								// Adding an academy hands the swing and academy to AcademySearch
								// and closes this screen.
								if (myAcademies.getString(1).equals("XXX")) {
									// Add new academy
									Intent intent = new Intent(Upload.this, AcademySearch.class);

									intent.putExtra("swing_id", SwingID);
									intent.putExtra("academy", Academy);

									startActivity(intent);
									finish();
								} else {
									// Go on to instructor list

									if (!currentAcademyID.equals(myAcademies.getString(1))) {
										editor.putString("SplashVersion", "0");
									}

									try {
										// Command true: a passing check shows the instructor list
										// for the tapped academy, with Assign "0".
										doMembershipCheck(true, myAcademies.getString(1), "0",
												myAcademies.getString(2));
									} catch (Exception e) {
									}
								}
							}
						});

				alert = builder.create();

				try {
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						alert.getListView().setFastScrollEnabled(true);
						alert.getListView().setFastScrollAlwaysVisible(false);
					}

					if (!isFinishing()) {
						alert.show();
					} // IS FINISHING
				} catch (Exception e) {
				}
			}
		}// POST-EXECUTE
	}

	/**
	 * Lists the user's own locker followed by students from the local provider, and moves the
	 * upload to the selected one.
	 */
	public class BuildMoveCursor extends AsyncTask<URL, Integer, Long> {
		ProgressDialog instdialog2;

		@Override
		protected void onPreExecute() {
			instdialog2 = new ProgressDialog(Upload.this);
			instdialog2.setMessage(getString(R.string.Upload1));
			instdialog2.setCanceledOnTouchOutside(false);
			instdialog2.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Toast.makeText(getApplicationContext(), getString(R.string.load_cancel), Toast.LENGTH_SHORT)
							.show();
					instdialog2.dismiss();
					removeDialog(0);
					cancel(true);
					finish();
				}
			});

			try {
				instdialog2.show();
			} catch (Exception e) {
			}
		} // PRE-EXECUTE

		protected Long doInBackground(URL... urls) {
			String[] columns = new String[] {
					"_id", "StudentID", "StudentName", "StudentEmail"
			};

			myStudents_List.clear();

			myStudents = new MatrixCursor(columns);

			// -3 marks the user's own locker
			Object[] lockerRow = { -3, Login_String2, getString(R.string.my_locker),
					app_preferences.getString("emailAddress", "") };
			// Row -3 is the user's own locker, with Login_String2 and the stored email; the click
			// handler uses -3 to pick the stored full name.
			myStudents.addRow(lockerRow);
			myStudents_List.add(getString(R.string.my_locker));

			try {
				Cursor cursor = getContentResolver().query(
						Uri.parse("content://" + getPackageName() + ".library.db/fetch_students/"),
						null, null, null, null);

				if (cursor != null) {
					// Each student row gets its loop index as _id, with the ISA account ID, the
					// full name and the email, and the same name is added to the list.
					for (int i = 0; i < cursor.getCount(); i++) {
						Object[] rowdata = { i,
								cursor.getInt(cursor.getColumnIndexOrThrow("AccountID_ISA")),
								cursor.getString(cursor.getColumnIndexOrThrow("FirstName")) + " "
										+ cursor.getString(cursor.getColumnIndexOrThrow("LastName")),
								cursor.getString(cursor.getColumnIndexOrThrow("Email")) };

						myStudents.addRow(rowdata);
						myStudents_List
								.add(cursor.getString(cursor.getColumnIndexOrThrow("FirstName")) + " "
										+ cursor.getString(
												cursor.getColumnIndexOrThrow("LastName")));
						cursor.moveToNext();
					}

					// Query errors produce a toast but keep the locker row, so the dialog always
					// has at least one item.
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.Upload14), Toast.LENGTH_LONG)
								.show();
					}
				});
			}

			return null;
		}// DO-IN BACKGROUND

		protected void onPostExecute(final Long result) {
			if ((instdialog2 != null) && (instdialog2.isShowing())) {
				try {
					instdialog2.dismiss();
				} catch (Exception e) {
				}

				// Dialog rows show student names; a tap reads the same cursor row for the move
				// extras.
				studentsCount = myStudents.getCount();

				AlertDialog.Builder builder; // Allow user to choose a student

				builder = new AlertDialog.Builder(Upload.this);

				String Title = getString(R.string.choose_student_move);
				builder.setTitle(Title);

				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

				builder.setCancelable(false);
				builder.setItems(
						myStudents_List
								.toArray(new CharSequence[myStudents_List.size()]),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								myStudents.moveToPosition(item);

								// The move extras carry the destination's email and name together
								// with the current academy; then uploadIntent is started and this
								// screen closes.
								uploadIntent.putExtra("moveCommand", true);
								uploadIntent.putExtra("moveEmail", myStudents.getString(3));

								if (myStudents.getInt(0) == -3)
									uploadIntent.putExtra("moveName", app_preferences.getString("FullName", ""));
								else
									uploadIntent.putExtra("moveName", myStudents.getString(2));

								uploadIntent.putExtra("AssignAcademy", currentAcademyID);
								uploadIntent.putExtra("AssignName", currentAcademyName);

								dialog.dismiss();
								startActivity(uploadIntent);
								finish();
							}
						});

				alert = builder.create();

				try {
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						alert.getListView().setFastScrollEnabled(true);
						alert.getListView().setFastScrollAlwaysVisible(false);
					}

					if (!isFinishing()) {
						alert.show();
					} // IS FINISHING
				} catch (Exception e) {
				}
			}
		}// POST-EXECUTE
	}
}
