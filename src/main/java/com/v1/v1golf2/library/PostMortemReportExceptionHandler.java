/*
 * Saves a text report when a thread dies and offers it by email on a later start. initialize first
 * looks in app-private storage for a report left by an earlier crash. If any app can send mail, it
 * opens a compose screen with that report and deletes the file. It then installs this object as
 * the process-wide default handler, keeping the old one. On a crash in a thread not named
 * "AdWorker…" it builds the report (exception, activity chain, stack traces, causes, device and
 * preference values), writes it to the file, posts itself to the UI thread to send it, and passes
 * the exception on.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

// This class handles the exception reporting. If there is a saved report file, its content is put into
// an email that the user can send.

public class PostMortemReportExceptionHandler implements Thread.UncaughtExceptionHandler,Runnable{
		private static final String MSG_SENDTO = "crash-reports@vendor.example";

		private static final String MSG_BODY =
				"Please help by sending this email. No personal information is being sent (you can check by reading the rest of the email).";

		private static final String MSG_SUBJECT_TAG = "Exception Report";

		public static final String ExceptionReportFilename = "postmortem.trace";

		private Activity mAct = null;
		/**
		 * Captured when the object is built, so it holds whatever default handler was installed
		 * before this one; restoring and passing exceptions on both depend on it.
		 */
		private Thread.UncaughtExceptionHandler mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

		private V1GolfLib application;

		public PostMortemReportExceptionHandler( Activity aAct ) {
			mAct = aAct;
		}

		public void initialize() {

			// The application must be set before any report is built, since getDeviceEnvironment
			// reads it. A report left by the previous crash is offered before this handler can
			// overwrite the file.
			application = (V1GolfLib) mAct.getApplication(); 
			sendDebugReportToAuthor();

			Thread.setDefaultUncaughtExceptionHandler( this );
		}

		public void restoreOriginalHandler() {
			// Restores only while this instance is still the default, so a handler installed later
			// is not unhooked.
			if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
				Thread.setDefaultUncaughtExceptionHandler( mDefaultUEH );
			}
		}

		protected void finalize() throws Throwable {
			restoreOriginalHandler();
			super.finalize();
		}

		public void uncaughtException( Thread t, Throwable e ) {
			// Threads named "AdWorker…" are only logged; nothing is saved and the previous handler
			// never sees the exception.
			if (t.getName().startsWith("AdWorker")) {
				Log.w ("ADMOB", "AdWorker thread thrown an exception.", e);
			} else {
				// The report goes to disk before the previous handler runs, so it survives even if
				// the process ends there. The next initialize then picks it up.
				submit( e );

				bubbleUncaughtException(t, e);
			}
		}

		/**
		 * Skips over chained handlers of this class by calling their bubble method, not
		 * uncaughtException, so one crash is not saved once per link. The first handler of another
		 * type receives it; with no earlier handler the exception stops here.
		 */
		protected void bubbleUncaughtException( Thread t, Throwable e ) {
			if (mDefaultUEH != null) {
				if (mDefaultUEH instanceof PostMortemReportExceptionHandler) {
					((PostMortemReportExceptionHandler)mDefaultUEH).bubbleUncaughtException(t, e);
				} else {
					mDefaultUEH.uncaughtException(t, e);
				}
			}
		}

		public String getDeviceEnvironment() {
			PackageManager pm = mAct.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(mAct.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// Placeholder package info keeps the report building when the package lookup
				// fails.
				pi = new PackageInfo();
				pi.versionName = "unknown";
				pi.versionCode = 699999;
			}

			Date now = new Date();
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");

			String report = "-------- Environment --------\n";
			report += "Time\t= " + simpleDate.format(now) + "\n";
			report += "Device\t= " + Build.FINGERPRINT + "\n";
			try {
				// MANUFACTURER is read by reflection; if that read fails with any of the four
				// caught exceptions, the Make line is just left out.
				Field MANUFACTURER = Build.class.getField("MANUFACTURER");
				report += "Make\t=" + MANUFACTURER.get(null)+"\n";
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}   
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
			
			report += "Model\t= " + Build.MODEL + "\n";
			report += "Product\t= " + Build.PRODUCT + "\n";
			report += "CPU type plus ABI convention 1\t= " + Build.CPU_ABI + "\n";
			report += "CPU typeplus ABI convention 2\t= " + Build.CPU_ABI2 + "\n";

			// "lastVersion" prints as empty when that preference was never stored.
			report += "App\t\t= " + mAct.getPackageName() + ", version " + pi.versionName + " (build " + pi.versionCode + "), previous version " + prefs.getString("lastVersion", "") + "\n";
			report += "Locale\t= " + mAct.getResources().getConfiguration().locale.getDisplayName()+"\n";
			report += "Res\t\t= " + mAct.getResources().getDisplayMetrics().toString()+"\n";

			report += "-------------------------------\n\n";
			
			report += "--------- Firmware ---------\n\n";
			
			report += "SDK: " + Build.VERSION.SDK + "\n";
			report += "Release: " + Build.VERSION.RELEASE + "\n";
			report += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
			
			report += "-----------------------------\n\n";
			
			report += "--------- App ---------\n";
			
			report += "Teach Mode: " + prefs.getBoolean("teachmode", false) + "\n";
			report += "High Quality Mode: " + prefs.getBoolean("hiqualitymode", false) + "\n";
			// "newTrim" is stored as a string index into trimmer_preference; the default "0" picks
			// the first entry. A non-numeric or out-of-range value throws here.
			report += "Trimming Method: " + mAct.getResources().getStringArray(R.array.trimmer_preference)[Integer.parseInt(prefs.getString("newTrim", "0"))] + "\n";
			report += "Use Camcorder App: " + prefs.getBoolean("override_native_capture", false) + "\n";
			report += "Use Internal Storage: " + prefs.getBoolean("UseInternal", false) + "\n";
			report += "Use Range Mode: " + prefs.getBoolean("range_mode", false) + "\n";
			report += "Skip Trimming: " + prefs.getBoolean("skiptrim", false) + "\n";
			report += "Paid Flag: " + prefs.getBoolean("PaidFlag", false) + "\n";
			report += "Unlocker Flag: " + prefs.getBoolean("UnlockerFlag", false) + "\n";
			report += "Legacy Capture: " + prefs.getBoolean("legacy_capture", false) + "\n";
			report += "Storage Directory: " + StorageManager.getGenericDirectory() + "\n";
			report += "External Directory: " + application.getExternalDirectory() + "\n";

			report += "-----------------------------\n\n";
			
			return report;
		}

		public CharSequence getAppName() {
			return mAct.getString(R.string.app_name );
		}

		/**
		 * Adds this activity, then its caller, then recurses into an earlier handler of this
		 * class. With one such earlier handler the list reads: current activity, its caller, the
		 * earlier activity, its caller.
		 */
		public LinkedList<CharSequence> getActivityTrace( LinkedList<CharSequence> aTrace ) {
			if (aTrace == null) {
				aTrace = new LinkedList<CharSequence>();
			}

			aTrace.add( mAct.getLocalClassName() + " (" + mAct.getTitle() + ")" );
			
			// A calling activity is preferred to a calling package; with neither, no caller line
			// is added.
			if (mAct.getCallingActivity() != null) {
				aTrace.add( mAct.getCallingActivity().toString() + " (" + mAct.getIntent().toString() + ")" );
			} else if (mAct.getCallingPackage() != null) {
				aTrace.add( mAct.getCallingPackage().toString() + " (" + mAct.getIntent().toString() + ")" );
			}
			
			// The list grows into whichever caller supplied it, so all chained handlers share one
			// list.
			if (mDefaultUEH != null && mDefaultUEH instanceof PostMortemReportExceptionHandler) {
				((PostMortemReportExceptionHandler)mDefaultUEH).getActivityTrace(aTrace);
			}

			return aTrace;
		}

		public String getDebugReport( Throwable aException ) {
			// The trailing "." keeps the separator, so 1 formats as "1." and lines read
			// "1.\tframe".
			final NumberFormat nf = new DecimalFormat("#0.");

			String report = this.getAppName() + " generated the following exception:\n";

			// exception
			report += aException.toString() + "\n\n";

			// get activity stack
			List<CharSequence> aTrace = getActivityTrace( null );

			// activity stack
			if (aTrace != null && aTrace.size() > 0) {
				report += "--------- Activity Stack Trace ---------\n";
				for (int i=0; i < aTrace.size(); i++) {
					report += nf.format(i+1) + "\t" + aTrace.get(i) + "\n";
				}
				report += "----------------------------------------\n\n";
			}

			// instruction stack
			if (aException != null) {
				StackTraceElement[] trace = aException.getStackTrace();
				if (trace.length > 0) {
					report += "--------- Instruction Stack trace ---------\n";
					for (int i=0; i < trace.length; i++) {
						report += nf.format(i+1) + "\t" + trace[i].toString() + "\n";
					}
					report += "-------------------------------------------\n\n";
				}

				// cause
				for (Throwable cause = aException.getCause(); cause != null; cause = cause.getCause()) {
					if (cause != null) {
						report += "----------- Cause -----------\n";
						report += cause.toString() + "\n\n";
						trace = cause.getStackTrace();
						for (int i=0; i < trace.length; i++) {
							report += nf.format(i+1) + "\t" + trace[i].toString() + "\n";
						}
						report += "-----------------------------\n\n";
					}
				}
			}

			// environment
			report += this.getDeviceEnvironment();

			// Marks the end of the report text.
			report += "END REPORT.";

			return report;
		}

		protected void saveDebugReport( String aDebugReport ) {
			try {
				// MODE_PRIVATE overwrites any earlier file, so only the latest crash is kept. An
				// IOException leaves no report.
				FileOutputStream fileStream = mAct.openFileOutput(ExceptionReportFilename, Context.MODE_PRIVATE);
				fileStream.write(aDebugReport.getBytes());
				fileStream.close();
			} catch (IOException e) {
			}
		}

		public void sendDebugReportToAuthor() {
			try {
				// A missing file is the normal no-report case and lands in the empty
				// FileNotFoundException catch.
				FileInputStream fileIn = mAct.openFileInput(ExceptionReportFilename);
				BufferedReader in = new BufferedReader(new InputStreamReader(fileIn));

				String aDebugReport = "";
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// readLine strips line endings, so "\n" is put back after every line,
					// including the last.
					aDebugReport += inputLine + "\n";
				} 

				// The file is deleted only when a mail activity was found and started; otherwise
				// it is offered again on the next initialize.
				if (sendDebugReportToAuthor(aDebugReport)) {
					mAct.deleteFile(ExceptionReportFilename);
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		public Boolean sendDebugReportToAuthor( String aDebugReport ) {
			
			// A null report returns true without building an intent.
			Boolean send = true;
			if (aDebugReport != null) {
				Intent intent = new Intent( Intent.ACTION_SEND );

				String subject = this.getAppName() + " " + MSG_SUBJECT_TAG;
				String body = "\n" + MSG_BODY + "\n\n" + aDebugReport + "\n\n";

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{MSG_SENDTO});
				intent.putExtra(Intent.EXTRA_TEXT, body);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// "message/rfc822" narrows matching activities to mail-capable apps.
				intent.setType("message/rfc822");
				
				// Matching activities are checked first because startActivity with no match throws
				// ActivityNotFoundException.
				send = mAct.getPackageManager().queryIntentActivities( intent, 0 ).size() > 0;
				if (send) mAct.startActivity(intent);
			}
			return send;
		}

		/**
		 * Re-reads the saved file rather than keeping the report in memory, so the same path
		 * serves startup and crash time.
		 */
		public void run() {
			sendDebugReportToAuthor();			
		}

		public void submit( Throwable aException ) {
			this.saveDebugReport( this.getDebugReport( aException ) );
			// On the UI thread, runOnUiThread runs this at once, before the exception is passed
			// on. From another thread it is only queued.
			mAct.runOnUiThread(this);
		}

	}
