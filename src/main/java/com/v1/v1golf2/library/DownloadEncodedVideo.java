/*
 * Fetches a swing video into local movie storage, either directly or after asking a server to
 * encode it, and then opens a viewer or analyzer screen for it. onCreate reads the intent extras
 * and the swing's database row, works out the local encoded file name, and hands off to
 * downloadVideo. downloadVideo either opens an existing file through RedirectTask, downloads it
 * through DownloadFile, or goes through encodeVideo, EncodeTask_New or EncodeTask_Queued, and
 * getVideo before DownloadFile runs. The tasks share state through the activity's fields: type,
 * swing_status, filename, encoded_filename and file, plus flags that DownloadFile sets in the
 * background and reads again in onPostExecute. Progress appears either in the dialog from
 * onCreateDialog or, when hide_flag is true, in the ongoing notification built in onCreate.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadEncodedVideo extends BaseActivity {
/**
 * Swing type code from the SwingType extra. Every branch in onCreate, downloadVideo, getVideo and
 * the tasks is keyed on it, including which screen opens at the end. A missing extra reads as 0.
 */
Integer type=null;
/**
 * Local file for encoded_filename. It is deleted on cancel, on a short download and on an empty
 * result, and its length after the download decides success in DownloadFile.onPostExecute.
 */
File file = null;
/**
 * Path extra reduced to its last path segment when it is an http URL. Otherwise it is kept as
 * given, and its last three characters are read as the extension.
 */
String filename="";
/**
 * Path extra kept whole, so an http value can be used as the download URL when the swing takes a
 * direct download.
 */
String urlpath="";
String desc="";
String swing_id="";
String student_id="0";
String academy="";
String swing_status="";
/**
 * Name of the file actually written locally. In most cases it is filename with its three-character
 * extension swapped for mp4, e.g. a.wmv becomes a.mp4.
 */
String encoded_filename="";
String date="";
String accountid="";
int orientation=0;
/**
 * Downloaded_Flag column as text. The value 2 triggers the stale-file check in onCreate, and it is
 * set to 0 when the swing has no row.
 */
String dl_flag="";
/**
 * When true, DownloadFile reports progress through the ongoing notification (tag desc, id 42)
 * instead of the dialog. Completion is then handled by the hide_flag branch of onPostExecute.
 */
Boolean hide_flag=false;
/**
 * Encoded extra, with a missing value replaced by false. downloadVideo reads it only for type 9
 * swings.
 */
String encoded_flag="false";
/**
 * Beamed extra. It decides whether Organize is set or a thumbnail is generated after a download,
 * and it is unboxed there, so it must have been read in onCreate.
 */
Boolean beamed;
ProgressBar progressBar;
private V1GolfLib application;
/**
 * Ongoing progress notification. It stays null if building it throws, because that exception is
 * swallowed.
 */
Notification notification;
private NotificationManager mNM;
/**
 * True only when the bytes written equal the reported Content-Length. It is reset at the start of
 * each download.
 */
Boolean finished_flag=false;
/**
 * Set when the download runs out of memory, so the failure toast shows R.string.DEV13 instead of
 * R.string.DEV12.
 */
Boolean memory_flag=false;
static final int PROGRESS_DIALOG = 0;
ProgressDialog mProgressBar;
/**
 * Starting position of the notification progress bar. Nothing in the shown code changes it from 0.
 */
private int progress = 0;
/**
 * Running download task. The cancel button of the progress dialog calls cancel on whichever
 * instance is stored here.
 */
DownloadFile DownloadFile;
/**
 * Set when the remote file is missing or local space is too small. Nothing resets it, and
 * onPostExecute uses it to pick the message for an empty file.
 */
private Boolean filenotfound_flag=false;
/**
 * Set only together with filenotfound_flag when free space is too small, which separates a storage
 * error from a remote file that was deleted.
 */
private Boolean storage_flag=false;

/**
 * Keeps the screen on, then builds the ongoing progress notification. Next it checks that storage
 * is mounted and extras exist, finishing with a toast otherwise, and then loads the swing row,
 * derives encoded_filename and file, and starts downloadVideo.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

this.requestWindowFeature(Window.FEATURE_NO_TITLE);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

FlurryAgent.onPageView();

mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
try {
PendingIntent contentIntent = PendingIntent.getActivity(
getApplicationContext(), 
0,
new Intent(), 
0);

// Custom notification layout with a determinate bar of maximum 100, starting at progress.
RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), 
R.layout.download_progress);

contentView.setImageViewResource(R.id.status_icon, R.drawable.icon_2);
contentView.setTextViewText(R.id.status_text, getString(R.string.dip));
contentView.setTextViewText(R.id.status_text2, getString(R.string.DEV4_2));						
contentView.setProgressBar(R.id.status_progress, 100, progress, false);

// API 11 and later use Notification.Builder. Older builds fill the legacy Notification fields
// directly, and FLAG_ONGOING_EVENT there matches setOngoing(true).
if (Build.VERSION.SDK_INT >= 11) {
final Notification.Builder mBuilder = 
new Notification.Builder(getApplicationContext());
mBuilder.setContentIntent(contentIntent);
mBuilder.setWhen(System.currentTimeMillis());
mBuilder.setContent(contentView); 
mBuilder.setSmallIcon(R.drawable.icon_2_notify);
mBuilder.setTicker(getString(R.string.dip));
mBuilder.setOngoing(true);
mBuilder.setOnlyAlertOnce(true);
notification = mBuilder.getNotification(); 
}
else
{
notification = new Notification(R.drawable.icon_2_notify,getString(R.string.dip), System.currentTimeMillis());
notification.contentView = contentView; 
notification.flags |= Notification.FLAG_ONGOING_EVENT;
notification.contentIntent = contentIntent;			
}
}
catch (Exception f) {

}


application = (V1GolfLib) getApplication();

final Bundle extras = getIntent().getExtras();

if (application.getStorageMountedFlag() == true) {
	if (extras != null) {
		filename=extras.getString("Path");
		urlpath=extras.getString("Path");
		// Path must be at least four characters long. For an http URL only the last segment is
		// kept, so a URL ending in /videos/a.wmv gives filename a.wmv.
		if (filename.substring(0,4).equals("http")) {
			filename=Uri.parse(filename).getLastPathSegment();
		}
		swing_id = extras.getString("SwingID");
		desc = extras.getString("Description");
		academy = extras.getString("AcademyID");
		type=extras.getInt("SwingType");
		orientation=extras.getInt("Orientation");
		date = extras.getString("Date");
		student_id = extras.getString("StudentID");
		encoded_flag = extras.getString("Encoded");
		beamed = extras.getBoolean("Beamed");	

		if (encoded_flag == null) {
			encoded_flag = "false";
		}
		
		// An empty AcademyID falls back to the stored V1Pro_AcademyID preference in the pro app,
		// and to the default academy string otherwise.
		if (academy.equals("")) {
			if (Utils.isProApp(this) == true) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			academy = pref.getString("V1Pro_AcademyID", getString(R.string.default_academy));
			}
			else {
				academy = getString(R.string.default_academy);
			}
		}

		// The row for this swing and academy supplies StatusID, Downloaded_Flag and AccountID_ISA.
		// loadInBackground is called directly, so the query runs synchronously on the main thread.
		CursorLoader c = new CursorLoader(
			DownloadEncodedVideo.this, 
			Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_swingid/" + swing_id + "/" + academy), 
			null, null, null, null);  
		Cursor cursor = c.loadInBackground();
			
		if (cursor.getCount()>0) {
			swing_status = cursor.getString(cursor.getColumnIndexOrThrow("StatusID"));
			dl_flag = cursor.getString(cursor.getColumnIndexOrThrow("Downloaded_Flag"));
			accountid = cursor.getString(cursor.getColumnIndexOrThrow("AccountID_ISA"));
		}
		else {
			// With no row, a beamed swing is treated as status 3 and any other as status 0.
			// dl_flag becomes 0 so the stale-file check below is skipped.
			if (beamed != null && beamed == true) {
				swing_status = "3";
			}
			else {
				swing_status = "0";
			}
			dl_flag = "0";
		}

		cursor.close();
		
		Log.d("SwingLib","DEV: desc=" + desc);
		Log.d("SwingLib","DEV: swing_id=" + swing_id);
		Log.d("SwingLib","DEV: type=" + type);
		Log.d("SwingLib","DEV: encoded=" + encoded_flag);
		
		// Types 16, 2, 7 and 10, and type 9 whose extension is neither wmv nor wvx or whose status
		// is not 3, prefer an existing local mp4 sibling and otherwise keep filename. All other
		// swings always use the mp4 name. Example: type 9, status 3, a.wmv becomes a.mp4.
		if (type == 16 || type == 2 || type == 7 || type == 10 || (type == 9 && (!(filename.substring(filename.length()-3,filename.length()).equals("wmv") || filename.substring(filename.length()-3,filename.length()).equals("wvx")) || !swing_status.equals("3")))) {
			if (new File(StorageManager.getProperFilePath(filename.substring(0,filename.length()-3) + "mp4")).exists()) {
				encoded_filename = filename.substring(0,filename.length()-3) + "mp4";
			}
			else {
				encoded_filename = filename;
			}
		}
		else {
			encoded_filename = filename.substring(0,filename.length()-3) + "mp4";
		}
		
		// An absolute path is used as given; a relative name is resolved through StorageManager.
		if (encoded_filename.startsWith("/")) {
			file = new File(encoded_filename);
		}
		else {
			file = new File(StorageManager.getProperFilePath(encoded_filename));
		}
		
		// A flag of 2 means a download may still be writing the file. The size is sampled twice
		// 100 ms apart, and growth means another writer is active, so the screen closes. A stable
		// size means the partial file is deleted, the flag is reset to 0, and the download
		// restarts.
		if (dl_flag.equals("2")) {
			Long fsize1 = file.length();
			SystemClock.sleep(100);
			if (fsize1.compareTo(file.length()) != 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.DEV11), 1).show();
				finish();
			}
			else {				
				file.delete();	

				ContentValues values = new ContentValues();
				values.put("Downloaded_Flag", 0);
				getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);										

				downloadVideo();
			}
		}
		else {
			downloadVideo();	
		}
	}
	
	else {
		// The toast uses the application context, so it still shows after finish.
		finish();
		Toast.makeText(getApplicationContext(), getString(R.string.unable_download), 1).show();
	}	
}
else {
	finish();
	Toast.makeText(getApplicationContext(), getString(R.string.unmount), 1).show();
}
}

/**
 * Logs an analytics event, then picks the first matching route. An existing local file or type 2
 * or 7 goes to RedirectTask. A target outside the movie directory is refused. Types 10, 4 and 17
 * download directly. Types 15 and 16, or an unencoded type 9 not at status 3, download from
 * urlpath or the store. Any remaining swing that is not type 9 at status 3 with an mp4 name is
 * encoded first. Example: type 9, status 3, a.wmv reaches encodeVideo.
 */
private void downloadVideo() {
Map<String, String> FlurryParams = new HashMap<String, String>();
FlurryParams.put("SwingID", swing_id);
FlurryParams.put("description", desc);
FlurryParams.put("type", String.valueOf(type));	
FlurryAgent.onEvent("Downloading Video", FlurryParams);
	
	// The Models subfolder must exist before FileOutputStream can create a file inside it.
	if (encoded_filename.contains("Models/")) {
		new File(StorageManager.getMovieDirectory() + "Models/").mkdirs();
	}
	
	// Types 2 and 7 go to RedirectTask even without a local file. There, type 2 is opened
	// regardless and type 7 with an empty file reports a network error.
	if (file.exists() == true || type == 2 || type == 7) {
		try {
			(new RedirectTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (final Exception e) {
			//do nothing
		}	
	}
	
	else if (!isInMovieDirectory(StorageManager.getProperFilePath(encoded_filename))) {
		finish();
		Toast.makeText(getApplicationContext(), getString(R.string.unable_download), 1).show();
	}
	
	else if (type == 10 || type == 4 || type == 17) {
		DownloadFile = new DownloadFile();
		try {
			DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://mobile-store.example/" + encoded_filename);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
		}
	}
	else if (type == 15 || type == 16 || (encoded_flag.equals("false") && type == 9 && !swing_status.equals("3"))) {
		try {
			DownloadFile = new DownloadFile();	   		

			String url;
			// An http Path is fetched as is. A relative name is appended to the swing store base.
			if (urlpath.substring(0,4).equals("http")) {
				url = urlpath;
			}
			else {
				url = "https://secure.swingschool.example/SwingStore/" + encoded_filename;	    			
			}
				
			DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
		}	   		
	}
    else if (type != 9 || !swing_status.equals("3") || !filename.substring(filename.length()-3,filename.length()).equals("mp4")) {
			// Reached by any swing that is not type 9, or not at status 3, or whose name does not
			// end in mp4. These need a server-side encode first.
			encodeVideo();    	        			
    }
    else {
		try {
		DownloadFile = new DownloadFile();
		String url;
		if (urlpath.substring(0,4).equals("http")) {
			url = urlpath;
		}
		else {
			url = "https://secure.swingschool.example/SwingStore/" + encoded_filename;
		}
			
		DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);		
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
		}	
    }	
}

/**
 * Compares canonical paths, so .. segments and links are resolved before the check. The separator
 * is appended so a sibling directory whose name only starts with the base name does not match. The
 * base directory itself and any IOException give false.
 */
private boolean isInMovieDirectory(String path) {
	try {
		String base = new File(StorageManager.getMovieDirectory()).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	catch (IOException e) {
		return false;
	}
}

/**
 * Each onStart opens an analytics session, and onStop closes it.
 */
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

/**
 * Legacy managed-dialog callback; only PROGRESS_DIALOG is built. The dialog cannot be dismissed by
 * back. Its cancel button interrupts the download, deletes the partial file and closes the screen.
 */
protected Dialog onCreateDialog(int id) {
	final Dialog dialog;
	switch(id) {
	case PROGRESS_DIALOG:
		mProgressBar = new ProgressDialog(this);
		mProgressBar.setCancelable(false);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setMessage(getString(R.string.DEV4));
		mProgressBar.setTitle(getString(R.string.DEV5));
		mProgressBar.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				DownloadFile.cancel(true);					
				file.delete();
				finish();
			}
		});
		dialog = mProgressBar;
		break;
	default:
		dialog = null;
	}
	return dialog;
}

/**
 * Requests a garbage collection before normal teardown.
 */
@Override
protected void onDestroy() {
	System.gc();
	
	super.onDestroy();
}

/**
 * A row in the queue table means an encode was already requested, so its MediaID is polled.
 * Otherwise a new encode is requested. The MediaID is read as the task argument before the cursor
 * is closed below.
 */
public void encodeVideo() {
	CursorLoader c = new CursorLoader(
		DownloadEncodedVideo.this, 
		Uri.parse("content://" + getPackageName() + ".library.db/fetch_queued_swingid/" + swing_id + "/" + academy), 
		null, null, null, null);  
	Cursor cursor = c.loadInBackground();

	if (cursor.getCount() > 0) {
		// already queued on the server, poll its status
		try {
			(new EncodeTask_Queued()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cursor.getString(cursor.getColumnIndexOrThrow("MediaID")));
		}
		catch (Exception e) {
			finish();
		}
	}
	else {
		try {
			(new EncodeTask_New()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
			finish();
		}
	}

	cursor.close();
}


/**
 * Asks the server to encode filename and parses its key=value reply lines. Encoded goes into slot
 * 0 and MediaID into slot 1. Any exception leaves both slots null, which onPostExecute treats as a
 * network failure.
 */
private class EncodeTask_New extends AsyncTask<String, String, String[]> {
	EncodeTask_New ctx = this;

	@Override
	protected String[] doInBackground(String... params) {
		String[] encode_result = new String[2];
		
	    try {
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DownloadEncodedVideo.this);
	    	// When the c2dmRgistrationKey preference is non-empty, it and the package name are
	    	// added to the request.
	    	String c2dm_key = pref.getString("c2dmRgistrationKey", "");
	    	
	    	URL url;
	    	
    		if (c2dm_key.equals("")) {
    			url = new URL("https://secure.swingschool.example/android/encode.asp?Path=" + filename);
    		}
    		else {
    			url = new URL("https://secure.swingschool.example/android/encode.asp?Path=" + filename + "&C2DM=" + c2dm_key + "&Package=" + getPackageName());
    		}
	    		    	
	    	URLConnection ucon = url.openConnection();	 
	    	// Allows 3 s to connect and 30 s between reads.
	    	ucon.setConnectTimeout (3000);
	    	ucon.setReadTimeout(30000);
	    	InputStream is = ucon.getInputStream();
	    	BufferedInputStream bis = new BufferedInputStream(is);	 
	    	
		    BufferedReader in = new BufferedReader(new InputStreamReader(bis));
		    
		    String inputLine;
		    
		    while ((inputLine = in.readLine()) != null) {
		         String[] temp = inputLine.split("=");
		         if (temp[0].equals("Encoded")) {
		        	 encode_result[0] = temp[1];
		         }
		         else if (temp[0].equals("MediaID")) {
		        	 encode_result[1] = temp[1];
		         }
		    }
		    
		    in.close();
		    bis.close();
		    is.close();
		    
	    } catch (Exception e) {
	         e.printStackTrace();
	    }
	    
	    return encode_result;
	}
	
	/**
	 * Encoded equal to True means the file is ready, so getVideo downloads it. Any other value
	 * shows a waiting dialog and stores a queue row with the MediaID, so the next open polls
	 * instead of re-requesting. On API levels below 8, NotifyingService is also started when the
	 * notify preference (default true) is on.
	 */
	@Override
	protected void onPostExecute(final String[] result) {
		try {
			// A null result[0] after a network failure reports a network error and closes the
			// screen.
			if (result[0] == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.network_reconnect), 1).show();
				finish();
				return;
			}
			if (!result[0].equals("True")) {
				final Dialog dialog = new AlertDialog.Builder(DownloadEncodedVideo.this)
				.setTitle(getString(R.string.DEV1))
			    .setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    	 public void onClick(DialogInterface dialog, int item) {
			    		finish();
			    	 }
			     })
			    .setMessage(getString(R.string.DEV3))
			    .create();
				try {
					dialog.show();
				} catch (Exception e) {}

				ContentValues values = new ContentValues();
				values.put("MediaID", result[1]);
				values.put("Path", filename);
				values.put("SwingID", swing_id);
				values.put("SwingType", type);
				values.put("AcademyID", academy);
				values.put("Description", desc);
				getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".library.db/create_queued"), values);					
				
				if (Build.VERSION.SDK_INT < 8) {
		        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DownloadEncodedVideo.this);
	    			boolean notify=pref.getBoolean("notify", true);
		            if (notify == true) {
		    			Intent notificationService = new Intent(DownloadEncodedVideo.this, NotifyingService.class);
		    			startService(notificationService);
		            }
		        }
		        
			}
			else {
				getVideo();
			}
			
		} catch (Exception e) {
		}
	}
}

/**
 * Polls encode status by MediaID and returns the value after the first = of the first reply line.
 * Any failure yields an empty string.
 */
private class EncodeTask_Queued extends AsyncTask<String, String, String> {	

	@Override
	protected String doInBackground(String... params) {
		String output = "";
	
		try {
	    	URL url;

    		url = new URL("https://secure.swingschool.example/android/encode.asp?MediaID=" + params[0]);
	    		    	
	    	URLConnection ucon = url.openConnection();	 
	    	ucon.setConnectTimeout (3000);
	    	ucon.setReadTimeout(30000);
	    	InputStream is = ucon.getInputStream();
	    	BufferedInputStream bis = new BufferedInputStream(is);	 
	    		    
		    BufferedReader in = new BufferedReader(new InputStreamReader(bis));

		    String[] temp = in.readLine().split("=");
		    output = temp[1];
		    
		    in.close();
		    bis.close();
		    is.close();
		     
	    } catch (Exception e) {
	    
	    }
	    
	    return output;
	}

	/**
	 * Finished and Error both proceed to getVideo. An empty result removes the queue row and
	 * closes the screen. Any other status shows R.string.DEV2 and leaves the queue row for a later
	 * poll.
	 */
	@Override
	protected void onPostExecute(final String result) {		
		try {
			Boolean errorFlag = result.equals("Error");		
			if (result.equals("Finished") || errorFlag) {
				getVideo();
			}
			else {
				if (result.equals("")) {
					getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_queued_swingid/" + swing_id + "/" + academy), null, null);	        	
					finish();	
				}
				else {
		    		new AlertDialog.Builder(DownloadEncodedVideo.this)
						.setTitle(getString(R.string.DEV1))
		    		    .setCancelable(false)
		    			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    		    	 public void onClick(DialogInterface dialog, int item) {
		    		    		finish();
		    		    	 }
		    		     })
						.setMessage(getString(R.string.DEV2))
		    		    .create().show();
				}
			}
		}
		catch (Exception e) {
		}
	}		
}

/**
 * The queue row is removed first, so later opens do not poll again. Types 2 and 7 come from the
 * swing store, and all others from the encoded-file store.
 */
private void getVideo() {
	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_queued_swingid/" + swing_id + "/" + academy), null, null);
	DownloadFile = new DownloadFile();
	if (type == 2 || type == 7) {
	 try {
		 DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://secure.swingschool.example/SwingStore/" + encoded_filename);
	 }
	 catch (Exception e) {
		 Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
	 }
	}
	else {
	 try {
		 DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://encoded-store.example/" + encoded_filename);
	 }
	 catch (Exception e) {
		 Toast.makeText(getApplicationContext(), getString(R.string.DEV10), 1).show();
	 }
	}    			
}

/**
 * Streams a URL into encoded_filename. doInBackground returns false only for the wifi-only case;
 * every other outcome returns true and is reported through the flags and the resulting file
 * length.
 */
private class DownloadFile extends AsyncTask<String, String, Boolean> {

    /**
     * Runs on the UI thread before the download, and shows the progress dialog through the
     * managed-dialog API.
     */
    @Override
    protected void onPreExecute() {        	    
        try {
        	showDialog(PROGRESS_DIALOG);
        } catch (Exception ex) {
       	}
    }

  /**
   * WifiManager.isWifiEnabled reports whether Wi-Fi is switched on, not whether it is connected.
   */
  @Override
  protected Boolean doInBackground(String... sUrl) {
	  
	  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DownloadEncodedVideo.this);
      boolean wifionly=pref.getBoolean("wifionly", false);

      WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		
      if (wifionly && !wifiManager.isWifiEnabled()) {
      	return false;
      }
      else {
          	finished_flag = false;
      		memory_flag = false;
          
              try {

            	  URL url = new URL(sUrl[0]);

                  Log.d("SwingLib", "downloading " + url.toString());
            	  
                  URLConnection connection = url.openConnection();
                  connection.connect();
                  // this will be useful so that you can show a typical 0-100% progress bar
                  int fileLength = connection.getContentLength();
                  
                  // Free space is free blocks times block size, cut to whole MiB by integer
                  // division and then scaled by 1,000,000. Example: 2,147,483,648 bytes gives
                  // 2048, then 2,048,000,000. An unknown length of -1 always passes this check.
                  StatFs stat = new StatFs(StorageManager.getMovieDirectory());
                  long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize() / 1024 / 1024 * 1000000;
        	    
                  if (fileLength < bytesAvailable) {
                      // download the file
                      InputStream input = new BufferedInputStream(url.openStream(), 32768);
                      OutputStream output = new FileOutputStream(StorageManager.getProperFilePath(encoded_filename));
      
                      byte data[] = new byte[32768];
                      long total = 0;
                      int count;
                      Long start_time = 0L;
                      
                      // With a length of 0 or less, no data is read. An empty file is created, and
                      // onPostExecute then handles it as a failure.
                      if (fileLength > 0) {	
                      	Boolean update_flag=false;

                      while ((count = input.read(data)) != -1 && !isCancelled()) {
                    	  if (!isCancelled()) {
                        if (total == 0) {
                        	// The start time is taken in whole seconds when the first chunk
                        	// arrives.
                        	start_time = System.currentTimeMillis() / 1000;
                        }
                        
                    	  total += count;  
                        // publishing the progress....
                          Long total_k = total / 1024;
                          Long file_size_k = (long) fileLength / 1024;
                          Long current_time = System.currentTimeMillis() / 1000;
        	  			
                          Long elapsed_time = current_time - start_time;
                          
                          // elapsed_time holds whole seconds, so this means at least one second
                          // has passed. Speed is kB/s rounded to one decimal place, and eta2
                          // rounds the remaining seconds up to minutes. Example: 1,048,576 of
                          // 3,145,728 bytes after 4 s gives 256.0 kB/s, an ETA of 8 s, and
                          // (8+59)/60 = 1 minute.
                          if (elapsed_time > 0.05) {
                          Double speed = total / 1024d / elapsed_time;
                          speed = (double)Math.round(speed * 10) / 10;
                          Double eta = (fileLength - total) / 1024d / speed;
                          int eta_i = eta.intValue();
                          int eta2 = (eta_i + 59) / 60;
                          
	                      if (hide_flag == true) {							
	                    	notification.contentView.setTextViewText(R.id.status_text2, Math.round((float)total_k/(float)file_size_k*100)+"%");
	                      }
	                      else {
	                    	  publishProgress(""+(total*100/fileLength), total_k.toString(), file_size_k.toString(),speed.toString(),Integer.toString(eta2));
	                      }
                          }
                        else {
      	                  if (hide_flag == true) {							
      	                    	notification.contentView.setTextViewText(R.id.status_text2, "0%");
      	                      }
      	                      else {
      	                    	  // Within the first second only the percentage is published, and
      	                    	  // the empty strings tell onProgressUpdate to keep its message.
      	                    	  publishProgress(""+(total*100/fileLength), "","","","");
      	                      }                        	
                        }
                      output.write(data, 0, count);
                      
      					// In notification mode, the bar refreshes on chunks whose whole elapsed
      					// seconds are a multiple of 3, including 0. update_flag limits this to the
      					// first chunk of such a second and is cleared on the next chunk outside
      					// it.
      					if (hide_flag == true && Math.round(elapsed_time) % 3 == 0)  {							
                      		if (update_flag == false) {
                      			notification.contentView.setProgressBar(R.id.status_progress, 100, (int) total * 100 / fileLength, false);
                      			mNM.notify(desc,42, notification);
                      			update_flag = true;
                      		}else{
                      			update_flag = true;
                      		}	
      					}else{
      					update_flag = false;
      					}	
                    	  }
                    	  else if (mProgressBar.isShowing()) {
                      		  dismissDialog(PROGRESS_DIALOG);
                          }
                      }
                      }
                      
        
                      // Only an exact byte match with a known non-zero length counts as complete.
                      if (total == fileLength && fileLength != 0) {
                    	  finished_flag = true;
                      }
        
                      // flushing output
                      output.flush();
      
                      // closing streams
                      output.close();
                      input.close();
                      
                      
                  }
                  else {
                	  // Not enough space: the two flags together make onPostExecute show a storage
                	  // error for the empty file.
                	  filenotfound_flag = true;
                	  storage_flag = true;
                  }                  

              } catch (OutOfMemoryError ex) {
            	  memory_flag = true;
              } catch (SocketTimeoutException e1) {
            	  
              } catch (FileNotFoundException e2) {
              	filenotfound_flag = true;
              } catch (Exception e) {
            	  e.printStackTrace();
              }
      }

  return true;
  }

  /**
   * progress[0] is the percentage. progress[1] to progress[4] are received kB, total kB, speed and
   * minutes left. The reference comparison skips the message only for the empty literal, which is
   * one interned instance.
   */
  @Override
  public void onProgressUpdate(String... progress) {
	  try{  
		  mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
	  			
		  if(progress[1]!="") {
			  mProgressBar.setMessage(progress[1] + "/" + progress[2] + " kB\n(" + progress[3] + " kB/s, <" + progress[4] + " min)");
		  }
	  }catch(Exception e){}			        
	  }

  /**
   * A false result shows the wifi-only dialog. Otherwise the path depends on the dialog: while it
   * shows, file length and finished_flag choose success, partial failure or empty failure. With
   * hide_flag true, the background path marks the swing and posts a completion notification.
   */
  @Override
  protected void onPostExecute(final Boolean filyn) {
	 
	  if (filyn == true) {		  
	      try {    
	   		if (mProgressBar.isShowing()) {
	   			dismissDialog(PROGRESS_DIALOG);
	   			
	   			if (file.length()>0) {
	   				if (finished_flag == true) {
	   	    			// Downloaded_Flag becomes 1 only for types 4, 10, 9 and 17.
	   	    			if (type==4 || type==10 || type==9 || type==17) {	
	   		    	    	ContentValues values = new ContentValues();
	   						values.put("Downloaded_Flag", 1);
	   			        	getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);					
	   	    			}

	   					// A non-beamed swing records its type in Organize. A beamed one instead
	   					// gets a MINI_KIND thumbnail taken from filename, not encoded_filename,
	   					// saved as JPEG at quality 100 on API 8 and later.
	   					if (!beamed) {
	   						ContentValues values = new ContentValues();
	   						values.put("Organize", type);
	   				        getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);     
	   					}    
	   					else {
	   					      Bitmap thumb = null;
	   					      if (Build.VERSION.SDK_INT >= 8) {
	   					          try {
	   					        	  thumb = ThumbnailUtils.createVideoThumbnail(StorageManager.getProperFilePath(filename),MediaStore.Images.Thumbnails.MINI_KIND);
	   					          } catch (OutOfMemoryError ome) {
	   					        	  ome.printStackTrace();
	   					          }
	   					      }
	   					      
	   					      if (thumb != null) {
	   					          try {
	   					        	  File JPEG_file = new File(StorageManager.getThumbnail(filename));
	   					        	  FileOutputStream fos = new FileOutputStream(JPEG_file); 
	   					        	  thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	   					        	  thumb.recycle();
	   					          }
	   					          catch (java.io.FileNotFoundException e) {
	   					        	  e.printStackTrace();
	   					          }
	   					      }
	   					}

	   	    			// finish only schedules the close, so the next screen still starts below.
	   	    			finish();
	   	                if (getCallingActivity() != null) {
	   	                	setResult(RESULT_OK);
	   	                }	    			
	   	                
						Intent intent;

			    		// Types 16 and 10 open AnalyzeActivity, and every other type opens
			    		// ViewVideo.
			    		if (type == 16 || type == 10) {
			    			intent = new Intent(DownloadEncodedVideo.this,AnalyzeActivity.class);
		    			}
			    		else {
			    			intent = new Intent(DownloadEncodedVideo.this,ViewVideo.class);
			    		}
									    		
						intent.putExtra("swing_type", type);
						intent.putExtra("desc", desc);
						intent.putExtra("account_id", accountid);
						intent.putExtra("swing_id", swing_id);
						if (Utils.isProApp(DownloadEncodedVideo.this) == true) {			
					        CursorLoader c = new CursorLoader(
					        		DownloadEncodedVideo.this, 
					        		Uri.parse("content://" + getPackageName() + ".library.db/fetch_inbox_swingid/" + swing_id + "/" + academy), 
					        		null, null, null, null);  
					        Cursor cursor = c.loadInBackground();
					        
					        if (cursor != null) {
					    		if (cursor.getCount() > 0) {
					    			intent.putExtra("swing_id", swing_id);
					    			
					    			cursor.close();
					    		}
					        }
						}
						
						intent.putExtra("Encoded_Path",encoded_filename);
						intent.putExtra("academy", academy);
						intent.putExtra("TrimOrientation", orientation);
						intent.putExtra("date", date);
						intent.putExtra("Path", filename);
						intent.putExtra("student_id", student_id);
						
						// TranscodeMe is set for type 9 not at status 3 whose extension is neither
						// wmv nor mp4, e.g. a.mov.
						if (type == 9 && !swing_status.equals("3") && !filename.substring(filename.length()-3,filename.length()).equals("wmv") && !filename.substring(filename.length()-3,filename.length()).equals("mp4")) {
							intent.putExtra("TranscodeMe", 1);
						}
						
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	   	    		}
	   	    		else {
	   	    			// A non-empty but incomplete file is discarded, and the toast depends on
	   	    			// whether memory ran out.
	   	    			file.delete();
	   	    			if (memory_flag == true) {
	   	    				Toast.makeText(getApplicationContext(), getString(R.string.DEV13), 1).show();
	   	    			}
	   	    			else {
	   	    				Toast.makeText(getApplicationContext(), getString(R.string.DEV12), 1).show();
	   	    			}
	   	    			finish();
	   	                if (getCallingActivity() != null) {
	   	                	setResult(RESULT_OK);
	   	                }
	   	    		}
	   			}

	   			else {
	   				// An empty file is deleted. A space shortage shows a storage error, with an
	   				// internal-storage variant when getHasInternalCode is above 0. A missing
	   				// remote file removes the swing's row. Anything else is reported as a network
	   				// problem.
	   				file.delete();
	   				
	   				if (filenotfound_flag == true) {
	   					if (storage_flag == true) {
	   						if (application.getHasInternalCode() > 0) {
	   							Toast.makeText(getApplicationContext(), getString(R.string.storage_error_internal), 1).show();
	   						}
	   						else {
	   							Toast.makeText(getApplicationContext(), getString(R.string.storage_error), 1).show();
	   						}
	   					}
	   					else {
		    	        	Toast.makeText(getApplicationContext(), getString(R.string.file_deleted), 1).show();					        	
		    	        	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_swing_swingid/" + swing_id),null, null);	
	   					}
	    	        }
	   				else {
	    				Toast.makeText(getApplicationContext(), getString(R.string.network_reconnect), 1).show();
	    			}
	    			
					finish();
					
	                if (getCallingActivity() != null) {
	                	setResult(RESULT_OK);
	                }
	   			}
	   		
	   		}
	   		else if (hide_flag == true) {
	   			
	   			// Removes the progress notification (tag desc, id 42) before posting the
	   			// completion one.
	   			mNM.cancel(desc,42);
	   			
	   			if (type==4 || type==10 || type==9 || type==17) {	
	    	    	ContentValues values = new ContentValues();
					values.put("Downloaded_Flag", 1);
		        	getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);					
	    		}
	    		
				if (!beamed) {								
					ContentValues values = new ContentValues();
					values.put("Organize", type);
			        getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);                             
				}
				
				showNotification2(desc,swing_id,filename,type,academy);
	   		}
	   		
	   	    } catch (Exception e1) {
	   	    	e1.printStackTrace();
	   	    }			

	  }
	  else {
			// Offers the settings screen or a plain close, and shows nothing if the activity is
			// already finishing.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(DownloadEncodedVideo.this);
			alertbox.setTitle(getString(R.string.wifionly_title));                           
	        alertbox.setMessage(getString(R.string.wifionly_message));                        
	        alertbox.setCancelable(false);
	        alertbox.setPositiveButton(R.string.wifionly_settings, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent in = new Intent(DownloadEncodedVideo.this,ApplicationSettings.class);
	        	startActivity(in);
	        	finish();
	        }
	        });
	        alertbox.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	finish();
	        }
	        });
			
			AlertDialog alert = alertbox.create(); 
			try {
				if (!isFinishing()) {
					alert.show();
				}
			} catch (Exception e) {}
	  }
  }
}

/**
 * Opens a file that is already stored locally. A non-empty file, or any type 2 swing, starts the
 * viewer and returns 0. Otherwise the empty file is deleted and 1 is returned.
 */
private class RedirectTask extends AsyncTask<String,Integer,Integer> {
	
	@Override
	protected void onPreExecute() {
				
	}		

	@Override
	protected Integer doInBackground(String... params) {
		Integer error = 1;
		if (file.length()>0 || (type == 2)) {
			error = 0;
			Intent intent;

    		// Types 16, 10, 2 and 7, and type 9 not at status 3, open AnalyzeActivity; everything
    		// else opens ViewVideo.
    		if (type == 16 || type == 10 || type == 2 || type == 7 || (type == 9 && !swing_status.equals("3"))) {
    			intent = new Intent(DownloadEncodedVideo.this,AnalyzeActivity.class);
			}
    		else {
    			intent = new Intent(DownloadEncodedVideo.this,ViewVideo.class);
    		}			

			intent.putExtra("swing_type", type);
			intent.putExtra("Path", filename);
			intent.putExtra("Encoded_Path", encoded_filename);
			intent.putExtra("desc", desc);
			if (Utils.isProApp(DownloadEncodedVideo.this) == true) {			
		        Cursor cursor = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_inbox_swingid/" + swing_id + "/" + academy), null, null, null, null); 				    			
	    		if (cursor != null) {
	    			if (cursor.getCount() > 0) {
	    				intent.putExtra("swing_id", swing_id);
	    				cursor.close();
	    			}
					        	    		
		    	}
			}
			intent.putExtra("academy", academy);
			intent.putExtra("TrimOrientation", orientation);
			intent.putExtra("date", date);
			intent.putExtra("student_id", student_id);
			intent.putExtra("account_id", accountid);
			intent.putExtra("swing_id", swing_id);
			
			// Only types 4, 10, 9 and 17 update the row here, and Organize is set only inside this
			// branch.
			if (type==4 || type==10 || type==9 || type==17) {	
		    	ContentValues values = new ContentValues();
				values.put("Downloaded_Flag", 1);
			    getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values, null, null);	
			    
				if (!beamed) {
					ContentValues values2 = new ContentValues();
					values2.put("Organize", type);
				    getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/" + swing_id), values2, null, null);                             
				}						    
			}

			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			file.delete();								
		}
		return error;
	}
	
	/**
	 * Shows a network toast on error, reports RESULT_OK when started for a result, and always
	 * closes this screen.
	 */
	@Override
	protected void onPostExecute(Integer error) {
		try {
			if (error == 1) {
				Toast.makeText(getApplicationContext(), getString(R.string.network_reconnect), 1).show();
			}
			if (getCallingActivity() != null) {
				setResult(RESULT_OK);
			}
		
			finish();
		}
		catch (Exception e) {
		}
	}
}

/**
 * Returning false keeps the search UI from opening over the download.
 */
@Override
public boolean onSearchRequested() {
return false;
}

/**
 * Posts a completion notification with sound, vibration, a red LED blinking 300 ms on and 1000 ms
 * off, and auto-cancel. Tapping it opens NotifyingRedirect with the swing's extras, and dismissing
 * it sends QuickFinish.
 */
private void showNotification2(String desc, String swing_id, String path, Integer swingtype, String academyID) {	
	RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), 
	R.layout.notification);
	contentView.setImageViewResource(R.id.status_icon, R.drawable.icon_2);
	contentView.setTextViewText(R.id.status_text, getString(R.string.DEV8));
	contentView.setTextViewText(R.id.status_text2, desc);	
	
    Notification notification = new Notification(R.drawable.icon_2_notify,getString(R.string.DEV8),System.currentTimeMillis());
	notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
	notification.ledARGB = Color.RED;
	notification.ledOnMS = 300; //Set led blink
	notification.ledOffMS = 1000; //Set led blink
	notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
	
	// The unique data URI makes each PendingIntent distinct, so extras from an earlier
	// notification are not reused. The delete intent uses its own request code so it never
	// matches the content intent.
	Intent intent = new Intent(this, NotifyingRedirect.class).putExtra("NotifyRedirect",1).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));		
	intent.putExtra("Description", desc);
	intent.putExtra("SwingType", swingtype);
	intent.putExtra("SwingID", swing_id);
	intent.putExtra("Path", path);	
	intent.putExtra("AcademyID", academyID);
	
	Intent deleteintent = new Intent(this, NotifyingRedirect.class).putExtra("QuickFinish", 1).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
	
	PendingIntent contentIntent = PendingIntent.getActivity(
	this, 
	0,
	intent, 
	0);
	
	PendingIntent deletecontentIntent = PendingIntent.getActivity(this, 1, deleteintent, 0);	
	
	notification.contentView = contentView;
	notification.contentIntent = contentIntent;	
	notification.deleteIntent = deletecontentIntent;
	
	// Tag desc with id 0 keeps this separate from the id 42 progress notification. A later
	// completion with the same description replaces it.
	mNM.notify(desc, 0, notification);
}


}
