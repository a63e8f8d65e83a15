/*
 * Uploads a video and its companion files over FTP, reports the upload to a web service, and
 * records the outcome through the app's content provider. onCreate copies intent extras into
 * shared fields and starts one upload task: UploadLesson_ISA for lessons, UploadFile for academy
 * "V1GA", and UploadFile_ISA otherwise. Each upload task returns its argument array with slot 0
 * set to "-1" for an oversized video (non-lesson tasks) or "-2" for an FTP failure. Its
 * onPostExecute then chains into PostUpload or PostUpload_Lesson, which call the service, copy
 * files under the returned names, update the database and finish. The progress dialog and
 * ftpClient are shared by the tasks, the dialog buttons and the back key.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.LegacyAPI.LegacyPostUploadLessonService;
import com.v1.v1golf2.library.LegacyAPI.LegacyPostUploadService;
import com.v1.v1golf2.library.tasks.RefreshLockerHashTask;
import com.v1.v1golf2.library.util.UriHelper;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Activity that hosts the upload; the transfer itself runs in inner AsyncTasks, whose completion
 * handlers call finish() once the upload ends or fails.
 */
public class UploadVideo extends BaseActivity {
	
	String path = "";
	/**
	 * Local video name from the "Path" extra. onCreate swaps it for the .mp4 sibling when that
	 * file exists, and the upload tasks receive it as their first argument.
	 */
	String filename = "";
	/**
	 * The "Path" name with its last three characters replaced by "mp4", so "clip.3gp" becomes
	 * "clip.mp4"; this assumes a three-letter extension.
	 */
	String mp4_filename = "";
	String desc = "";
	String Login_String = "";
	String Login_String2 = "";
	/**
	 * Task references kept so the progress dialog's cancel button can cancel whichever upload is
	 * running; each stays null when that kind of upload was not started.
	 */
	UploadFile UploadFile;
	UploadFile_ISA UploadFile_ISA;
	UploadLesson_ISA UploadLesson_ISA;
	/**
	 * Follow-up tasks started from the upload tasks' onPostExecute to register the uploaded file
	 * with the service.
	 */
	PostUpload PostUpload;
	PostUpload_Lesson PostUpload_Lesson;
	/**
	 * The single progress dialog built by onCreateDialog. Every task's onProgressUpdate writes to
	 * it, and the cancel branches of the transfer loops dismiss it.
	 */
	ProgressDialog mProgressBar;
	/**
	 * Created by whichever upload task runs, on its background thread. StopFTP reads it to log out
	 * when back is pressed, so it stays null until an upload starts connecting.
	 */
	FTPClient ftpClient;
	/**
	 * Passed unchanged to the lesson upload service; read from the "fb_fanpage" extra for lessons
	 * only.
	 */
	int FBFlag = 0;
	/**
	 * Lesson swing id with any "_lesson" suffix removed. UploadLesson_ISA prefixes "-" unless it
	 * is a distance lesson, and PostUpload_Lesson strips that prefix again before updating the
	 * database.
	 */
	String SwingID = "";
	String SportID = "";
	String StudentName = "";
	String StudentEmail = "";
	String StudentPhone = "";
	Boolean isLesson = false;
	/**
	 * When true, UploadLesson_ISA leaves SwingID without the "-" prefix, both in the remote file
	 * names and in the service call.
	 */
	Boolean isDistance = false;
	/**
	 * For a move, PostUpload calls doMoveForPro with moveName and moveEmail instead of an upload
	 * call, and writes no database row.
	 */
	Boolean isMove = false;
	String moveEmail;
	String moveName;
	/**
	 * Academy and instructor chosen for the upload. AssignInstructor "-1" means the video is not
	 * assigned to an instructor, which selects the no-instructor service calls and StatusID "0".
	 */
	String AssignAcademy = "";
	String AssignName = "";
	String AssignInstructor = "";
	String AssignInstructorName = "";
	/**
	 * Orientation read from the swing's database row. A value above zero makes the non-lesson
	 * upload tasks rotate the video with FFmpeg first, and the value is stored on the new row.
	 */
	int orientation = 0;
	/**
	 * Whole seconds since the epoch, taken in onCreate. It forms the remote file names and the
	 * Date column, so all files of one upload share it.
	 */
	String timeStamp;
	RefreshLockerTask_Upload RefreshLockerTask_Upload;
	/**
	 * Default shared preferences and an editor on them. They hold the last-used instructor, the
	 * lesson academy fallback and the lockerChanged flag.
	 */
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	Date currentTime_1;
	private V1GolfLib application;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is attached, otherwise the platform rejects the window
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = (V1GolfLib)getApplication();

        // Keeps the screen on while this activity is showing, so the device does not sleep during
        // a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FlurryAgent.onPageView();

		Intent intent = getIntent();
        Bundle extras = intent.getExtras();

		// Only the exact string "true" switches to fullscreen; a missing extra leaves the window
		// as it is.
		final String FromAnalyzer = extras.getString("FromAnalyzer");
		if (FromAnalyzer != null && FromAnalyzer.equals("true")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
        
        filename = extras.getString("Path");
        // This substring requires a name of at least three characters; a shorter one throws before
        // anything is uploaded.
        mp4_filename = filename.substring(0,filename.length()-3) + "mp4";
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();
        
        currentTime_1 = new Date();
		// Milliseconds converted down to whole seconds; for example, getTime() of 1234567 gives
		// "1234".
		timeStamp = ""+TimeUnit.SECONDS.convert(currentTime_1.getTime(), TimeUnit.MILLISECONDS);
        
        // An existing .mp4 copy takes precedence over the name passed in, so the later steps look
        // up and upload the mp4.
        File checkfile = new File(StorageManager.getProperFilePath(mp4_filename));
        if (checkfile.exists()) {
        	filename = mp4_filename;
        }
        
        
        desc = extras.getString("Description");
        AssignAcademy = extras.getString("AssignAcademy");
        AssignName = extras.getString("AssignName");
        AssignInstructor = extras.getString("AssignInstructor");
        AssignInstructorName = extras.getString("AssignInstructorName");

        // Missing boolean extras read as false, so a plain upload needs neither isLesson nor
        // moveCommand.
        isLesson = extras.getBoolean("isLesson");

        // The move check comes first, so a move intent skips both the lesson fields and the
        // instructor-name rewrite. The choice of upload task further down still depends on
        // isLesson alone.
        isMove = extras.getBoolean("moveCommand");
        if (isMove) {
    		moveEmail = extras.getString("moveEmail");
    		moveName = extras.getString("moveName");
        }else if (isLesson) {
        	SwingID = extras.getString("swing_id");
    		// Drops the 7-character "_lesson" suffix, so "42_lesson" becomes "42"; other ids are
    		// kept as they are.
    		if (SwingID.contains("_lesson")) {
    			SwingID = SwingID.substring(0,SwingID.length()-7);
    		}

    		SportID = extras.getString("sport_id");
    		StudentName = extras.getString("student_name");
    		StudentEmail = extras.getString("student_email");
			// Defaults to an empty string, which PostUpload_Lesson treats as no phone number.
			StudentPhone = extras.getString("student_phone", "");
    		FBFlag = extras.getInt("fb_fanpage");
			isDistance = extras.getBoolean("distanceFlag");
		}else{

			// Reorder a "Last, First" instructor name to "First Last"
			if(!AssignInstructor.equals("-1")){
				String[] instructor;
				String delims = ",";
				String fullInstructorName;
				// Only the first two comma parts are used. "Smith, John - $50" keeps "John" from
				// before " - " because that part contains "$", and "Smith, John*" keeps the text
				// before "*"; both give "John Smith". A name without a comma is left unchanged.
				instructor = (AssignInstructorName).split(delims);

				if (instructor.length > 1) {
					fullInstructorName = "";

					String tempName;
					String tempName2;

					if(instructor[1].trim().contains("$")){
						String[] tempInstructor = instructor[1].trim().split(" - ");
						tempName = tempInstructor[0].trim();
					} else{
						tempName = instructor[1].trim();
					}

					if(tempName.contains("*")){
						String[] script = tempName.split("\\*");
						tempName2 = script[0].trim();
					} else{
						tempName2 = tempName;
					}
					fullInstructorName += tempName2 + " " + instructor[0].trim();
					
					AssignInstructorName = fullInstructorName;
				}
			}
    	}

        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Login_String goes into the remote names on the "V1GA" path and Login_String2 on the
        // other two paths; "0" is read when the key was never stored.
        Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");


		String appLibDir = "/data/data/" + Utils.getAppNsForDirs(getBaseContext())+ "/lib";

		String NDKLibPath = "";
		try {
			PackageManager manager = this.getPackageManager();
			ApplicationInfo appInfo = manager.getApplicationInfo(this.getPackageName(),
					PackageManager.GET_SHARED_LIBRARY_FILES);
			NDKLibPath = appInfo.nativeLibraryDir;

		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Lesson uploads use PROGRESS_DIALOG2 and send the ISA login as the third argument. The
		// fourth slot is overwritten with the video size by the task.
		if (isLesson) {
			showDialog(PROGRESS_DIALOG2);
			
			UploadLesson_ISA = new UploadLesson_ISA();

			Log.d("V1", "the filename = " + filename);

			try {
				UploadLesson_ISA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, desc,
						Login_String2,AssignAcademy);
			} catch (Exception e) {

			}
			
			
			
		} else {
			
		
		// Academy "V1GA" takes the UploadFile path with PROGRESS_DIALOG and the main login. Every
		// other academy uses UploadFile_ISA with PROGRESS_DIALOG2 and the ISA login. The empty
		// fourth argument is a slot the task fills with the video size.
		if (AssignAcademy.equals("V1GA")) {
			showDialog(PROGRESS_DIALOG);


			UploadFile = new UploadFile();

			try {
				UploadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, desc, Login_String, "");
			} catch (Exception e) {

			}
		} else {
			showDialog(PROGRESS_DIALOG2);

			UploadFile_ISA = new UploadFile_ISA();

			try {
				UploadFile_ISA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, desc, Login_String2, AssignAcademy);
			} catch (Exception e) {

			}

		}
		
		// for flurry tracking
        Map<String, String> mapp = new HashMap<String, String>();
        // This block sits inside the non-lesson branch, so lesson uploads log no analytics event
        // and leave the stored instructor untouched.
        mapp.put("Academy", AssignAcademy);
        mapp.put("InstructorID", AssignInstructor);
        mapp.put("InstructorName", AssignInstructorName);
        FlurryAgent.onEvent("Uploading Video", mapp);
        
		
		// last used academy and instructor
		editor.putString("InstructorName", AssignInstructorName);
		editor.putString("InstructorID", AssignInstructor);
		// commit writes the preferences synchronously before onCreate returns.
		editor.commit();
			
	   }
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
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
   	 * Joins baseDir and name by plain concatenation, so baseDir must end in a separator, then
   	 * rejects any name whose canonical path leaves baseDir. For example, base "/m/img/" with
   	 * "../x.jpg" resolves to "/m/x.jpg", which does not start with "/m/img/", so an IOException is
   	 * thrown. Appending the separator stops "/m/img2/x" from matching "/m/img".
   	 */
   	private static File fileInDirectory(String baseDir, String name) throws IOException {
   		File target = new File(baseDir + name);
   		String basePath = new File(baseDir).getCanonicalPath();
   		if (!basePath.endsWith(File.separator)) {
   			basePath += File.separator;
   		}
   		if (!target.getCanonicalPath().startsWith(basePath)) {
   			throw new IOException("Invalid file name: " + name);
   		}
   		return target;
   	}

   	/**
   	 * Dialog ids passed to showDialog; onCreateDialog returns null for any id it has no case for,
   	 * such as PROGRESS_DIALOG4.
   	 */
   	static final int PROGRESS_DIALOG = 0;
   	static final int PROGRESS_DIALOG2 = 1;
   	static final int PROGRESS_DIALOG3 = 2;
   	static final int PROGRESS_DIALOG4 = 3;

   	/**
   	 * Called by the activity the first time showDialog uses an id. Each case rebuilds mProgressBar
   	 * as a horizontal dialog that back and outside taps cannot close. Its only exit is the cancel
   	 * button, which cancels the matching task with interruption and finishes the activity.
   	 */
   	@Override
   	protected Dialog onCreateDialog(int id) {
   		switch (id) {

   		case PROGRESS_DIALOG:
   			mProgressBar = new ProgressDialog(this);
   			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   			mProgressBar.setTitle(getString(R.string.Upload9));
   			mProgressBar.setMessage(getString(R.string.DEV4));
   			mProgressBar.setCancelable(false);
   			mProgressBar.setButton(getString(R.string.cancel),
   					new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialog, int item) {
   							// The task is assigned just after showDialog, so the reference is
   							// checked before it is cancelled.
   							if (UploadFile != null)
   								UploadFile.cancel(true);
   							finish();
   						}
   					});
   			break;		
   		case PROGRESS_DIALOG2:
   			mProgressBar = new ProgressDialog(this);
   			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   			mProgressBar.setTitle(getString(R.string.Upload9));
   			mProgressBar.setCancelable(false);
   			mProgressBar.setMessage(getString(R.string.DEV4));
   			mProgressBar.setButton(getString(R.string.cancel),
   					new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialog, int item) {
   							// PROGRESS_DIALOG2 serves both the lesson upload and the ISA upload,
   							// so it cancels whichever of the two exists.
   							if (UploadFile_ISA != null)
   								UploadFile_ISA.cancel(true);
   							if (UploadLesson_ISA != null)
   								UploadLesson_ISA.cancel(true);
   							finish();
   						}
   					});
   			break;
   		case PROGRESS_DIALOG3:
   			mProgressBar = new ProgressDialog(this);
   			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   			mProgressBar.setTitle(getString(R.string.Upload9));
   			mProgressBar.setCancelable(false);
   			mProgressBar.setMessage(getString(R.string.DEV4));
   			mProgressBar.setButton(getString(R.string.cancel),
   					new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialog, int item) {
   							if (UploadFile_ISA != null)
   								UploadFile_ISA.cancel(true);
   							finish();
   						}
   					});
   			break;
   		default:
   			return null;
   		}
   		// Cases that break out of the switch return the newly built dialog, which the activity
   		// keeps for that id.
   		return mProgressBar;

   	}
   	
   	/**
   	 * Back logs the FTP session out on a background task, since network calls cannot run on the
   	 * main thread, then finishes. Any other key returns false without calling the superclass, so
   	 * it is reported as unhandled.
   	 */
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			
			// ftpClient is null until an upload task has begun connecting; in that case there is
			// no session to close.
			if (ftpClient != null) {
				StopFTP StopFTP_task = new StopFTP();

				try {
					StopFTP_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) { }
				
			}
			finish();
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}
    
    /**
     * Sends a lesson's video, screenshot and optional .wvx wrap-up over one FTP session, naming
     * each remote file after SwingID. Arguments are file name, description, ISA login and academy.
     * Slot 3 is replaced with the video size, and slot 0 with "-2" on any failure. This task
     * applies no size limit.
     */
    private class UploadLesson_ISA extends AsyncTask<String, String, String[]> {
    	
		@Override
		protected String[] doInBackground(String... arg0) {
			Log.d("V1", "running upload lesson");
			try {
    			
    		File video_file = new File(StorageManager.getProperFilePath(arg0[0]));

    		// Changes the shared field: a non-distance lesson "42" is sent as "-42", and that
    		// prefixed id is also passed to the lesson service.
    		if (!isDistance)
    			SwingID = "-"+SwingID;
    		
			long video_size = video_file.length();
    		// The video size in bytes travels on in slot 3 and becomes the file-size argument of
    		// the service call.
    		arg0[3] = ""+video_size;

			ftpClient = new FTPClient();
			// Commons Net sequence: connect, log in, switch to /upload/, and set binary mode so
			// video bytes are sent unaltered. Passive mode then has the device open the data
			// connection.
			ftpClient.connect(InetAddress.getByName("ftp.uploads.example"));
			ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
            ftpClient.changeWorkingDirectory("/upload/");
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			ftpClient.enterLocalPassiveMode();
                
            // These are set after connecting. The connect and default timeouts affect only sockets
            // opened later, while the socket and data timeouts (30 s each) bound reads on this
            // session and its transfers.
            ftpClient.setConnectTimeout(30000);
            ftpClient.setDefaultTimeout(30000);
            ftpClient.setSoTimeout(30000);
            ftpClient.setDataTimeout(30000);

			FileInputStream fis = new FileInputStream(StorageManager.getProperFilePath(arg0[0]));
    		// Screenshot and voice-memo sizes only feed total_size for the progress percentage;
    		// File.length() gives 0 for a missing file.
    		File file2 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
    		File file3 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".caf"));
    		long file2_size = file2.length();
    		long file3_size = file3.length();

            BufferedInputStream bis = new BufferedInputStream(fis);
			OutputStream ftpos = null;
			byte[] buffer = new byte[65536];
			int readCount;
			long totalReadBytes = 0;
			long percentCompleted = 0;
			long start_time = 0;
		
			// The remote name is SwingID plus the local file's last three characters, so "-42"
			// with "clip.mp4" gives "-42.mp4". storeFileStream returns null when the server
			// refuses the transfer, which leads to the reply logging and "-2" further down.
			ftpos = ftpClient.storeFileStream(SwingID + "."+ arg0[0].substring(arg0[0].length()-3, arg0[0].length()));
            
            if(ftpos!=null) {
            Log.d("V1", "ftping this file: " +SwingID + "."+ arg0[0].substring(arg0[0].length()-3, arg0[0].length()));

			// Each 64 KiB chunk is counted and reported before it is written; a cancel breaks out
			// before that chunk is sent.
			while ((readCount = bis.read(buffer)) != -1) {
			
				if (isCancelled()){
					break;
				}else{
					// The clock starts at the first chunk, so time spent connecting is not counted
					// in the speed.
					if (totalReadBytes == 0) {
						start_time = System.currentTimeMillis()/1000;
					}
				}
				totalReadBytes += readCount;
				long total_size = video_size+file2_size+file3_size;
				
				int fileSizeinKB = (int) (total_size / 1024);
				int readkB = (int) totalReadBytes / 1024;
				// Whole seconds, because of the integer division. During the first second the
				// value is 0, so only the percentage is published.
				double seconds_passed = System.currentTimeMillis()/1000 - start_time;
				
				// Percentage of all companion files together; for example, 2,621,440 of 10,485,760
				// bytes gives 25.
				percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																//%of
																//the
																//total
																//file
																//uploaded
				if (seconds_passed > 0.05) {
    				// Worked example: 2,560 kB after 5 s gives 512.0 kB/s. With 10,240 kB in
    				// total, (10240 - 2560) / 512 = 15 s remain, and (15 + 59) / 60 rounds that up
    				// to 1 minute. Despite its name, file_size_MB holds kilobytes.
    				double speed = (double) totalReadBytes / 1024 / seconds_passed;
    				// Rounds to one decimal place, so 512.34 becomes 512.3.
    				speed = (double) (Math.round(speed*10))/10;
    				double file_size_MB = (double) total_size/1024;
	    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
	    			int remaining_time_min = ((int) remaining_time + 59) / 60;
	    			
    				// Six strings in order: percent, read kB, total kB, speed, minutes left, and
    				// the stage label shown in the title.
    				publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Video");
				}else{
					// The empty fields tell onProgressUpdate to leave the message text as it is.
					publishProgress(""+percentCompleted, "", "", "", "", "Video");
				}
				// A write failure is logged and rethrown, reaching the outer catch that reports
				// "-2".
				try {
				ftpos.write(buffer, 0, readCount);
				} catch (Exception e) { Log.e("V1", "ftp error1. ", e); throw e; }
			}
                    
			// The data stream must be closed before the server sends its transfer-complete reply.
			// getReply then reads that reply, so it is not mistaken for the answer to the next
			// command.
			ftpos.flush();
			ftpos.close();
			bis.close();
			fis.close();
			ftpClient.getReply();

            // Each file is a separate STOR, so the directory, file type and passive mode are set
            // again before the screenshot.
            ftpClient.changeWorkingDirectory("/upload/");
            ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

			ftpClient.enterLocalPassiveMode();

			// The screenshot must exist beside the video with a .jpg extension; a missing one
			// throws and the task reports "-2".
			fis = new FileInputStream(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
            bis = new BufferedInputStream(fis);
            ftpos = ftpClient.storeFileStream(SwingID + ".jpg");
            
            Log.d("V1", "stored as " + SwingID + ".jpg");
            // A read happens before the loop and after each write, so the loop test sees
            // end-of-file or a cancel.
            readCount = bis.read(buffer);
            while(readCount != -1 && !isCancelled()){
            	
            	// Cancel can be set between the loop test and this check. The else branch then
            	// dismisses the dialog, and the next loop test ends the loop.
            	if (!isCancelled()){
        
					totalReadBytes += readCount;
					long total_size = video_size+file2_size+file3_size;
					
					int fileSizeinKB = (int) (total_size / 1024);
					int readkB = (int) totalReadBytes / 1024;
	
					// Seconds counted from the video's first chunk, so the speed covers the whole
					// transfer so far.
					int seconds_passed = (int) (System.currentTimeMillis()/1000 - start_time);
					double speed = (double) totalReadBytes / 1024 / seconds_passed;
					speed = (double) (Math.round(speed*10))/10;
					double file_size_MB = (double) total_size/1024;
	    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
	    			int remaining_time_min = ((int) remaining_time + 59) / 60;
					percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																			// %
																			// of
																			// the
																			// total
																			// file
																			// uploaded
					publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Screenshot");
                    ftpos.write(buffer, 0, readCount);
                	readCount = bis.read(buffer);
                }else{
                    if (mProgressBar.isShowing()) {
                        dismissDialog(PROGRESS_DIALOG2);
                    }
                }

            }

            ftpos.flush();
            ftpos.close();
            bis.close();
            fis.close();
            
            // Finishes the screenshot STOR by reading the server's completion reply.
            ftpClient.completePendingCommand();

            // UPLOADING WVX
			String WVX_filename = StorageManager.getGenericDirectory() + arg0[0].substring(0, (arg0[0].length()-3)) +"wvx";

			File checkfile_wvx = new File(WVX_filename);
			if (checkfile_wvx.exists()) {
				
				ftpClient.changeWorkingDirectory("/upload/");
	            ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);
				
	            ftpClient.enterLocalPassiveMode();
		
				// A failure here only sets slot 0 to "-2"; the session is still logged out
				// afterwards.
				try {
						FileInputStream fis2 = new FileInputStream(StorageManager.getGenericDirectory() + arg0[0].substring(0, (arg0[0].length()-3)) +"wvx");
                        BufferedInputStream bis2 = new BufferedInputStream(fis2);
                        OutputStream ftpos2 = ftpClient.storeFileStream(SwingID + ".wvx");
		                while ((readCount = bis2.read(buffer)) != -1 && !isCancelled()) {
							
		                    if (!isCancelled()){
							totalReadBytes += readCount;
							long total_size = video_size+file2_size+file3_size;
							
							int fileSizeinKB = (int) (total_size / 1024);
							int readkB = (int) totalReadBytes / 1024;

							int seconds_passed = (int) (System.currentTimeMillis()/1000 - start_time);
							double speed = (double) totalReadBytes / 1024 / seconds_passed;
							speed = (double) (Math.round(speed*10))/10;
							double file_size_MB = (double) total_size/1024;
			    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
			    			int remaining_time_min = ((int) remaining_time + 59) / 60;
							percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
							publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Lesson Wrap-up");
                        	ftpos2.write(buffer, 0, readCount);

	                    }else{
                            if (mProgressBar.isShowing()) {
                                dismissDialog(PROGRESS_DIALOG2);
                            }
                        }
		                }

                     ftpos2.flush();
                     ftpos2.close();
                     bis2.close();
                     fis2.close();
		           } catch (Exception e) { Log.e("V1", "ftp error3. ", e); arg0[0] = "-2"; }
		      }
          }else{
        	  // Reached when the server would not open the video transfer; the reply code and text
        	  // are logged for diagnosis.
        	  Log.d("V1", "cannot connect to ftp server");
        	  Log.d("V1", "ftpClient.getReplyCode()=" + ftpClient.getReplyCode());
        	  Log.d("V1", "ftpClient.getReplyString()=" + ftpClient.getReplyString());
        	  arg0[0] = "-2";
          }
			// Runs both after a full upload and after a refused video transfer.
			ftpClient.logout();
			ftpClient.disconnect();
			
			} catch (Exception e) { arg0[0] = "-2";  Log.e("V1", "ftp error2. ", e); }
			
			// Returns the caller's array itself, now carrying the size in slot 3. Any exception,
			// including a connect or login failure, has set slot 0 to "-2".
			return arg0;
		}
    	
		/**
		 * Runs on the main thread with the six strings from publishProgress. A typical message is
		 * "2560/10240 kB" followed by "(512.0 kB/s, <1 min)" on a second line.
		 */
		@Override
		public void onProgressUpdate (final String... progress) {
			
			// The percent arrives as text and is parsed back to a number for the bar.
			mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
			mProgressBar.setTitle(getString(R.string.Upload10) + " " + progress[5] );
			// Updates from the first second carry "" in this slot, so the previous message stays.
			if (progress[1]!= "") {
				mProgressBar.setMessage(progress[1] + "/" + progress[2] + " kB\n("+progress[3]+" kB/s, <"+progress[4]+" min)");
			}
			

	    } 
		
		/**
		 * Slot 0 still holding the file name means success, and the lesson is then registered with
		 * the service. The dialog stays open under a new title until PostUpload_Lesson dismisses
		 * it.
		 */
		@Override
		protected void onPostExecute(final String[] result) {
			
				if (result[0].equals("-2")) {
					    Toast toast = Toast.makeText(getApplicationContext(),  getString(R.string.ftp_error),
				                Toast.LENGTH_LONG);
				        toast.show();
				        finish();
				}else if (result[0].equals("-1")) {
					    Toast toast = Toast.makeText(getApplicationContext(),  getString(R.string.filesize),
				                Toast.LENGTH_LONG);
				        toast.show();
				        finish();
				}else {
		           mProgressBar.setTitle(getString(R.string.Upload15));
		           
					
					String input_desc = result[1];
			        String AccountID = result[2];
					String output_desc = input_desc;   // PostUpload_Lesson URL-encodes it
	
					PostUpload_Lesson = new PostUpload_Lesson();
					try {
						// Arguments: description, ISA login, file name, description again, flag
						// "1", and the video size from slot 3.
						PostUpload_Lesson.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, output_desc, AccountID, result[0], input_desc, "1", result[3]);
					} catch (Exception e) { }
				}
		}
			
    }
    
    /**
     * Upload path for academy "V1GA": rotates the video if needed, enforces the 50 MB limit, then
     * sends the video, screenshot and optional voice memo under names built from "AD", timeStamp
     * and the login. Arguments are file name, description, main login, and an empty slot that
     * receives the video size.
     */
    private class UploadFile extends AsyncTask<String, String, String[]> {
    	
		@Override
		protected String[] doInBackground(String... arg0) {
    		String NEW_fileName_mp4;
    		NEW_fileName_mp4 = StorageManager.getProperFilePath(arg0[0]);

			Log.d("V1", "filename = " +filename);
    		// Looks up the swing row by file name to read its Orientation. Without a row or
    		// column, orientation stays 0 and no rotation happens.
    		Cursor myCursor = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_path/"+filename), null, null, null, null);
        	if(myCursor.getCount()>0){
            	if (myCursor.getColumnIndex("Orientation")>=0) {
            		orientation = myCursor.getInt(myCursor.getColumnIndex("Orientation"));
            		Log.d("V1", "orientation is " + orientation);
            		myCursor.close();
            	}
        	}
			if (orientation > 0) {
				// The rotated copy goes to the movie directory as "rotated_" plus the file name,
				// overwritten because of -y. transpose receives the stored orientation as its
				// argument.
				String rotatedPath = StorageManager.getMovieDirectory() + "rotated_" + arg0[0];
				try {
					FFmpeg.execute(new String[]{"-i", NEW_fileName_mp4, "-y", "-qscale", "0.1", "-vf", "transpose=" + orientation, rotatedPath});

				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
				// From here on, the rotated copy is measured and sent in place of the original.
				NEW_fileName_mp4 = rotatedPath;
				} catch (Exception e) {
					e.printStackTrace();
					return arg0;
				}
			}
    		File video_file;
    		try {
    			video_file = new File(NEW_fileName_mp4);
    			long video_size = video_file.length();
    			arg0[3] = ""+video_size;
    		// 52428800 is 50 × 1,048,576 bytes; a larger video skips FTP entirely and returns
    		// "-1".
    		if (video_size <= 52428800) {// Cannot upload files larger than
    													// 50MB online
    			ftpClient = new FTPClient();
    			ftpClient.connect(InetAddress.getByName("ftp.uploads.example"));
    			ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
                ftpClient.changeWorkingDirectory("/upload/");
    			ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

    			ftpClient.enterLocalPassiveMode();

                ftpClient.setConnectTimeout(30000);
	            ftpClient.setDefaultTimeout(30000);
	            ftpClient.setSoTimeout(30000);
	            ftpClient.setDataTimeout(30000);
    			FileInputStream fis = new FileInputStream(NEW_fileName_mp4);
        		// The screenshot and memo sizes are added to total_size, so one bar covers all
        		// files.
        		File file2 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
        		File file3 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".caf"));
        		long file2_size = file2.length();
        		long file3_size = file3.length();

                BufferedInputStream bis = new BufferedInputStream(fis);
    			OutputStream ftpos = null;
    			byte[] buffer = new byte[65536];
    			int readCount;
    			long totalReadBytes = 0;
    			long percentCompleted = 0;
    			long start_time = 0;
    		
    			// Example remote name: timeStamp "1234", login "77" and "clip.mp4" give
    			// "AD123477.mp4". PostUpload later gives the service the same name without "AD".
    			ftpos = ftpClient.storeFileStream("AD" +timeStamp+arg0[2]+"."+ arg0[0].substring(arg0[0].length()-3, arg0[0].length()));
    			
			while ((readCount = bis.read(buffer)) != -1) {
			
				if (isCancelled()){
					break;
				}else{
					
					if (totalReadBytes == 0) {
						start_time = System.currentTimeMillis()/1000;
					}
				}
				totalReadBytes += readCount;
				long total_size = video_size+file2_size+file3_size;
				
				int fileSizeinKB = (int) (total_size / 1024);
				int readkB = (int) totalReadBytes / 1024;
				double seconds_passed = System.currentTimeMillis()/1000 - start_time;
				
				percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																	// %
																	// of
																	// the
																	// total
																	// file
																	// uploaded
				if (seconds_passed > 0.05) {
    				double speed = (double) totalReadBytes / 1024 / seconds_passed;
    				speed = (double) (Math.round(speed*10))/10;
    				double file_size_MB = (double) total_size/1024;
	    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
	    			int remaining_time_min = ((int) remaining_time + 59) / 60;
	    			
    				publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Video");
				}else{
					publishProgress(""+percentCompleted, "", "", "", "","Video");
				}
				
				ftpos.write(buffer, 0, readCount);
			}

			ftpos.flush();
			ftpos.close();
			bis.close();
			fis.close();

    		// Reads the completion reply of the video STOR before the next command is sent.
    		ftpClient.completePendingCommand();
    		
    		//UPLOADING JPG
    		ftpClient.changeWorkingDirectory("/upload/");
            ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);
           
            ftpClient.enterLocalPassiveMode();
		
			
            // The screenshot is opened unconditionally, so a missing .jpg throws and the upload
            // reports "-2".
            fis = new FileInputStream(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
            bis = new BufferedInputStream(fis);
            ftpos = ftpClient.storeFileStream("AD" + timeStamp+arg0[2]+".jpg");
			
            readCount = bis.read(buffer);
            while(readCount != -1 && !isCancelled()){
            if (!isCancelled()){
            	
				totalReadBytes += readCount;
				long total_size = video_size+file2_size+file3_size;
				
				int fileSizeinKB = (int) (total_size / 1024);
				int readkB = (int) totalReadBytes / 1024;

				int seconds_passed = (int) (System.currentTimeMillis()/1000 - start_time);
				double speed = (double) totalReadBytes / 1024 / seconds_passed;
				speed = (double) (Math.round(speed*10))/10;
				double file_size_MB = (double) total_size/1024;
    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
    			int remaining_time_min = ((int) remaining_time + 59) / 60;
				percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																		// %
																		// of
																		// the
																		// total
																		// file
																		// uploaded
				publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Screenshot");
				ftpos.write(buffer, 0, readCount);
				
				readCount = bis.read(buffer);
            } else {
                if (mProgressBar.isShowing()) {
                        dismissDialog(PROGRESS_DIALOG);
                    }
                }
            }

            ftpos.flush();
            ftpos.close();
            bis.close();
            fis.close();


    		ftpClient.completePendingCommand();

			 // UPLOADING CAF voice memo
			if (file3.exists()) {
				// The voice memo is optional and is sent only when a .caf exists beside the video.
				ftpClient.changeWorkingDirectory("/upload/");
	            ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);
					
				ftpClient.enterLocalPassiveMode();
					FileInputStream fis2 = new FileInputStream(
							StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".caf"));
					BufferedInputStream bis2 = new BufferedInputStream(fis2);
					OutputStream ftpos2 = ftpClient.storeFileStream("AD" + timeStamp+arg0[2] + ".caf");
					while ((readCount = bis2.read(buffer)) != -1 && !isCancelled()) {

						if (!isCancelled()) {
							long total_size = video_size + file2_size
									+ file3_size;
							int fileSizeinKB = (int) (total_size / 1024);
							totalReadBytes += readCount;
							int readkB = (int) totalReadBytes / 1024;
							int seconds_passed = (int) (System
									.currentTimeMillis() / 1000 - start_time);
							double speed = (double) totalReadBytes / 1024
									/ seconds_passed;
							speed = (double) (Math.round(speed * 10)) / 10;
							double file_size_MB = (double) total_size / 1024;
							double remaining_time = (file_size_MB - (double) totalReadBytes / 1024)
					    			/ speed;
							int remaining_time_min = ((int) remaining_time + 59) / 60;
							percentCompleted = (totalReadBytes * 100)
									/ total_size;
							publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Voice Memo");
							
							// A failed memo write is ignored and reading continues.
							try {
							ftpos2.write(buffer, 0, readCount);
							} catch (Exception e) { }
						} else {
							if (mProgressBar.isShowing()) {
								
								dismissDialog(PROGRESS_DIALOG);
							}
						}
					}

					ftpos2.flush();
					ftpos2.close();
					bis2.close();
					fis2.close();
			}
			
		
			// Ends the session on the normal path; exceptions leave through the catch below
			// instead.
			ftpClient.logout();
			ftpClient.disconnect();
    		
    		} else {
    			arg0[0] = "-1";
    		}
    		// Deletes the temporary rotated copy; any path containing "rotated" is treated as one.
    		if (NEW_fileName_mp4.contains("rotated")) {
				new File(NEW_fileName_mp4).delete();
			}
    		
			} catch (Exception e) { e.printStackTrace();
				arg0[0] = "-2";
			}
			return arg0;
		}
    	
		/**
		 * Same six-string progress format as the lesson task.
		 */
		@Override
		public void onProgressUpdate (final String... progress) {
			
			mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
			mProgressBar.setTitle(getString(R.string.Upload10) + " " + progress[5] );
			if (progress[1]!= "") {
				mProgressBar.setMessage(progress[1] + "/" + progress[2] + " kB\n("+progress[3]+" kB/s, <"+progress[4]+" min)");
			}
			

	    } 
		
		/**
		 * Dismisses the dialog first. It then either shows the size or FTP error and finishes, or
		 * passes the result to PostUpload with flag "0", which selects the V1GA service calls.
		 */
		@Override
		protected void onPostExecute(final String[] result) {
			
			if (mProgressBar.isShowing()) {
				dismissDialog(PROGRESS_DIALOG);
			}
				if (result[0].equals("-2")) {
					Toast toast = Toast.makeText(getApplicationContext(),  getString(R.string.ftp_error),
			                Toast.LENGTH_LONG);
			        toast.show();
			        finish();
				}else if (result[0].equals("-1")) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.filesize),
			                Toast.LENGTH_LONG);
			        toast.show();
			        finish();
				}else {
					String input_desc = result[1];
			        String AccountID = result[2];
					String output_desc = input_desc;   // PostUpload URL-encodes it

								PostUpload = new PostUpload();
							try {
								// Arguments: description, main login, file name, description
								// again, "0", and the video size.
								PostUpload.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, output_desc, AccountID, result[0], input_desc, "0", result[3]);
							} catch (Exception e) { }
				}
		
				}
			
    }
    
    /**
     * Registers an uploaded video with the legacy service and mirrors the returned names locally.
     * Arguments: description, the login used in the remote name, local file name, description, "1"
     * for V1Sports or "0" for V1GA, and the video size. Result slots: new swing id, new file name,
     * local file name, description, thumbnail path and status.
     */
    private class PostUpload extends AsyncTask<String, Integer, String[]> {
    	
		@Override
		protected String[] doInBackground(String... arg0) {
			String[] result = new String[6];
			
			Log.d("V1", "file size = "+arg0[5]);

			
			
			LegacyPostUploadService service = new LegacyPostUploadService();

			try {
				
				String ResponseText;
				// A move calls doMoveForPro with the ISA login twice and the recipient's name and
				// trimmed email. Otherwise AssignInstructor and the flag pick one of four upload
				// calls.
				if (isMove) {
					ResponseText = service.doMoveForPro(
							arg0[5], timeStamp, Login_String2,
							Login_String2, AssignAcademy, SportID,
							URLEncoder.encode(arg0[0], "UTF-8"), URLEncoder.encode(moveName,"UTF-8"), moveEmail.trim());
				}else{
					// assigned to an instructor
					if (!AssignInstructor.equals("-1")) {
						
						// assign loaded one from V1Sports
						if (arg0[4].equals("1")) {
	        			
							// The name given to the service is timeStamp + login + extension, for
							// example "123477.mp4", matching the FTP name without its "AD" prefix.
							ResponseText = service.doUploadVideoV1Sports(arg0[5],
									AssignAcademy, AssignInstructor,
									URLEncoder.encode(arg0[0], "UTF-8"), 
									timeStamp+arg0[1]+"."+ arg0[2].substring(arg0[2].length()-3,arg0[2].length()), arg0[1]);
	        			// assign loaded one from V1GA
						}else{
							
							ResponseText = service.doUploadVideoV1GA(arg0[5],
									AssignInstructor,
									URLEncoder.encode(arg0[0], "UTF-8"), 
									timeStamp+arg0[1]+"."+ arg0[2].substring(arg0[2].length()-3,arg0[2].length()), arg0[1]);
						}
						
						
					}else{// loaded myself
						// loaded myself V1Sports
						if (arg0[4].equals("1")) {
							
							ResponseText = service.doUploadVideoV1Sports(arg0[5],
									AssignAcademy,
									URLEncoder.encode(arg0[0], "UTF-8"), 
									timeStamp+arg0[1]+"."+ arg0[2].substring(arg0[2].length()-3,arg0[2].length()), arg0[1]);
						// loaded myself V1GA
						}else{
							
							ResponseText = service.doUploadVideoV1GA(arg0[5],
									URLEncoder.encode(arg0[0], "UTF-8"), 
									timeStamp+arg0[1]+"."+ arg0[2].substring(arg0[2].length()-3,arg0[2].length()), arg0[1]);
						}
					}
				}
				// The reply is read as lines of key=value; splitting on any run of CR or LF also
				// drops blank lines.
				String[] resultArray = ResponseText.split("[\\r\\n]+");
				
				String strLine="";
				String newname="";
				String swingid = "";
				String status="";
				
				// Only SwingID, NewName and Status are kept; "SwingID=981" sets swingid to "981".
				// A later line with the same key overwrites an earlier one.
				for (String line : resultArray) {
		        	if (line != null) {
		        		String str = line;
		        		strLine = str;
		        		Log.d("V1", "strLine=" + strLine);
		        		String delims = "[=]";
		        		String[] tokens = strLine.split(delims);
		        		
		        		if (tokens[0].equals("SwingID")) {
		        			swingid = tokens[1];
		        		}else if (tokens[0].equals("NewName")) {
		        			newname = tokens[1];
		        		}else if (tokens[0].equals("Status")) {
		        			status = tokens[1];
		        		}
		        	}
		        }
				
				result[0]= swingid;
				result[1]= newname;
				result[2]= arg0[2];
				result[3]= arg0[3];
				// Move commands skip the local copies, so slots 4 and 5 stay null.
				if (!isMove) {// not for move command
					// Thumbnail of the uploaded file: the image directory, then the base name
					// without its extension, then ".jpg".
					String my_file = StorageManager.getImageDirectory() + UriHelper.stripFileExtension(UriHelper.getBasename(arg0[2])) +".jpg";

					File imgFile = new  File(my_file);

					// Both target names come from the server, so fileInDirectory keeps them inside
					// their directories.
					File secondFile = fileInDirectory(StorageManager.getImageDirectory(), swingid + "_V.jpg");

					FileInputStream inStream = new FileInputStream(imgFile);
					OutputStream os = new FileOutputStream(secondFile);

					byte[] buffer = new byte[65536];
					int bytesRead;

					// A plain copy loop; the original thumbnail and video stay where they are.
					while ((bytesRead = inStream.read(buffer)) != -1){
						os.write(buffer, 0, bytesRead);
					}

					os.flush();
					os.close();
					inStream.close();

					// The video copy reads the local base name and writes under the server's
					// NewName.
					File video_edited = new File(StorageManager.getMovieDirectory() + UriHelper.getBasename(arg0[2]));

					File video_edited2 = fileInDirectory(StorageManager.getMovieDirectory(), newname);

					FileInputStream inStream2 = new FileInputStream(video_edited);
					OutputStream fileos = new FileOutputStream(video_edited2);

					byte[] buffer2 = new byte[65536];
					int bytesRead2;

					while ((bytesRead2 = inStream2.read(buffer2)) != -1){
						fileos.write(buffer2, 0, bytesRead2);
					}

					fileos.flush();
					fileos.close();
					inStream2.close();
					
					
					
					result[4]= secondFile.toString();
					// Status is set only here, so an exception before this point leaves it null,
					// which onPostExecute treats as a failed upload.
					result[5]= status;
				}
				
			} catch (Exception e) {
				// Exceptions are logged, and whatever slots were already filled are still
				// returned.
				Log.e("V1", "upload error1. ", e);
			}
			return result;
		}
			
		/**
		 * Runs on the main thread; the finish() after the try runs on every branch, including the
		 * error branch.
		 */
		@Override
		protected void onPostExecute(final String[] result2) {
			
			try {
				// A move only shows a confirmation with the recipient's name; no database row is
				// written.
				if (isMove) {
					
					
					Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.move1) + " " + moveName + " " + getString(R.string.move2),
		                    Toast.LENGTH_LONG);
		            toast.show();
					
				}else{
					
					// upload succeeded
					if (result2[5] != null && result2[5].equals("0")) {
						
						// Reached only when the service returned status "0"; any other status,
						// including null, goes to the Upload13 toast below.
						Log.d("V1", "uploaded");
						
						if(!AssignInstructor.equals("-1")){
							Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.Upload5) + " "+ AssignName +" " + getString(R.string.Upload6) + " " + AssignInstructorName,
			                    Toast.LENGTH_LONG);
			            toast.show();
						}else{
							Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.Upload5_2) + " "+ AssignName,
				                    Toast.LENGTH_LONG);
				            toast.show();

						}
						
						// The two inserts differ only in StatusID: "1" when assigned to an
						// instructor, "0" otherwise.
						if(!AssignInstructor.equals("-1")){

						   ContentValues values = new ContentValues();
						   values.put("SwingID", result2[0]);
						   values.put("Path", result2[1]);
						   values.put("Description", result2[3]);
						   values.put("StatusID", "1");
						   // Stored without its sign, so "-1" becomes "1" and "-12" becomes "12";
						   // a non-numeric id throws and lands in the catch below.
						   values.put("InstructorName", ""+Math.abs(Integer.parseInt(AssignInstructor)));
						   // Date is the upload's timeStamp in seconds, the same value used in the
						   // remote file names.
						   values.put("Date", timeStamp);
						   values.put("AcademyID", AssignAcademy);
						   // Thumb points at the swingid_V.jpg copy made in doInBackground.
						   values.put("Thumb", result2[4]);
						   values.put("DeleteFlag", false);
						   values.put("Organize", 9);
						   values.put("SwingType", 9);
						   values.put("Downloaded_Flag", 1);
						   values.put("Orientation", orientation);
						   values.put("AccountID", Login_String);
						   values.put("AccountID_ISA", Login_String2);
						   values.put("StoreID", 0);
						   
						   getContentResolver().insert( Uri.parse("content://" + getPackageName() + ".library.db/create_video"), values);
						}else{
						
						   ContentValues values = new ContentValues();
						   values.put("SwingID", result2[0]);
						   values.put("Path", result2[1]);
						   values.put("Description", result2[3]);
						   values.put("StatusID", "0");
						   values.put("InstructorName", ""+Math.abs(Integer.parseInt(AssignInstructor)));
						   values.put("Date", timeStamp);
						   values.put("AcademyID", AssignAcademy);
						   values.put("Thumb", result2[4]);
						   values.put("DeleteFlag", false);
						   values.put("Organize", 9);
						   values.put("SwingType", 9);
						   values.put("Downloaded_Flag", 1);
						   values.put("Orientation", orientation);
						   values.put("AccountID", Login_String);
						   values.put("AccountID_ISA", Login_String2);
						   values.put("StoreID", 0);
						   
						   getContentResolver().insert( Uri.parse("content://" + getPackageName() + ".library.db/create_video"), values);
						}
					}else{
						Log.d("V1", "upload error");
						Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.Upload13),
			                    Toast.LENGTH_LONG);
			            toast.show();
		
					}
				}
			} catch (Exception e) {
				// Any failure while building the toast or the row gets the same Upload13 message.
				Log.e("V1", "upload error2. ", e);
				Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.Upload13),
	                    Toast.LENGTH_LONG);
	            toast.show();
			}
			
			finish();
		
		}
			
    }
    
    /**
     * Locker refresh task that closes this activity once the base task's own completion handling
     * has run.
     */
    public class RefreshLockerTask_Upload extends RefreshLockerHashTask {

		public RefreshLockerTask_Upload(Activity theContext) {
			super(theContext);
		}

		@Override
		protected void onPostExecute(final String result) {
			// The base handling runs first, so its work is done before the activity goes away.
			super.onPostExecute(result);
			finish();
		}
    }
    
    /**
     * Upload path for every academy other than "V1GA". It follows UploadFile but sends up to four
     * files, in the order video, JSON, screenshot, voice memo; the last three are sent only when
     * present. All four sizes are totalled for the progress bar.
     */
    private class UploadFile_ISA extends AsyncTask<String, String, String[]> {
    	
		@Override
		protected String[] doInBackground(String... arg0) {
    		String NEW_fileName_mp4;
    		NEW_fileName_mp4 = StorageManager.getProperFilePath(arg0[0]);

			Log.d("V1", "filename = " +filename);
			Log.d("V1", "urls[0] = " +arg0[0]);

    		// Looks up the row by base name only, whereas UploadFile passes the full file name.
    		Cursor myCursor = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_path/"+UriHelper.getBasename(filename)), null, null, null, null);
    		Log.d("V1", "myCursor.getCount() = " +myCursor.getCount());
        	if(myCursor.getCount()>0){
            	if (myCursor.getColumnIndex("Orientation")>=0) {
            		orientation = myCursor.getInt(myCursor.getColumnIndex("Orientation"));
            		Log.d("V1", "orientation is " + orientation);
            		myCursor.close();
            	}
        	}


			if (orientation > 0) {
				// The rotated copy is placed through getProperFilePath, with "rotated_" in front
				// of the file name.
				String rotatedPath = StorageManager.getProperFilePath("rotated_" + arg0[0]);
				try {

					FFmpeg.execute(new String[]{"-i", NEW_fileName_mp4, "-y", "-qscale", "0.1", "-vf", "transpose=" + orientation, rotatedPath});

				} catch (Exception e) {
					e.printStackTrace();
				}

				// From here on, the rotated copy is measured and uploaded in place of the
				// original.
				NEW_fileName_mp4 = rotatedPath;
			}

    		File video_file;
    		try {
    			video_file = new File(NEW_fileName_mp4);
    			long video_size = video_file.length();
    			arg0[3] = ""+video_size;
    		if (video_size <= 52428800) {// Cannot upload files larger than
    													// 50MB online
    			ftpClient = new FTPClient();
    			ftpClient.connect(InetAddress.getByName("ftp.uploads.example"));
    			ftpClient.login("FTP_USERNAME", "FTP_PASSWORD");
                ftpClient.changeWorkingDirectory("/upload/");
    			ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

    			ftpClient.enterLocalPassiveMode();
			
    			ftpClient.setConnectTimeout(30000);
	            ftpClient.setDefaultTimeout(30000);
	            ftpClient.setSoTimeout(30000);
	            ftpClient.setDataTimeout(30000);
    			FileInputStream fis = new FileInputStream(NEW_fileName_mp4);
        		File file2 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
        		File file3 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".caf"));
				// The JSON file sits beside the video with a .json extension and counts in
				// total_size as 0 when absent.
				File file4 = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".json"));
        		long file2_size = file2.length();
        		long file3_size = file3.length();
				long file4_size = file4.length();
                BufferedInputStream bis = new BufferedInputStream(fis);
    			OutputStream ftpos = null;
    			byte[] buffer = new byte[65536];
    			int readCount;
    			long totalReadBytes = 0;
    			long percentCompleted = 0;
    			long start_time = 0;
    		
    			Log.d("V1", "ftping this file: AD" +timeStamp+arg0[2]+"."+ arg0[0].substring(arg0[0].length()-3));
			// Remote names here combine "AD", timeStamp and the ISA login, so "1234", "55" and
			// "clip.mp4" give "AD123455.mp4".
			ftpos = ftpClient.storeFileStream("AD" +timeStamp+arg0[2]+"."+ arg0[0].substring(arg0[0].length()-3, arg0[0].length()));
    			
			while ((readCount = bis.read(buffer)) != -1) {
			
				if (isCancelled()){
					break;
				}else{
					
					if (totalReadBytes == 0) {
						start_time = System.currentTimeMillis()/1000;
					}
				}
				totalReadBytes += readCount;
				long total_size = video_size+file2_size+file3_size+file4_size;
				
				int fileSizeinKB = (int) (total_size / 1024);
				int readkB = (int) totalReadBytes / 1024;
				double seconds_passed = System.currentTimeMillis()/1000 - start_time;
				
				percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																	// %
																	// of
																	// the
																	// total
																	// file
																	// uploaded
				if (seconds_passed > 0.05) {
    				double speed = (double) totalReadBytes / 1024 / seconds_passed;
    				speed = (double) (Math.round(speed*10))/10;
    				double file_size_MB = (double) total_size/1024;
	    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
	    			int remaining_time_min = ((int) remaining_time + 59) / 60;
	    			
    				publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Video");
				}else{
					publishProgress(""+percentCompleted, "", "", "", "","Video");
				}
				// Write errors are rethrown, so the outer catch reports "-2".
				try {
				ftpos.write(buffer, 0, readCount);
				} catch (Exception e) { throw e; }

			}

			ftpos.flush();
			ftpos.close();
			bis.close();
			fis.close();

    		ftpClient.completePendingCommand();

					// UPLOADING json
					if (file4.exists()) {
						// The optional JSON goes before the screenshot. Its errors are swallowed,
						// and a failed write ends only its own loop, so the remaining files are
						// still sent.
						ftpClient.changeWorkingDirectory("/upload/");
						ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

						ftpClient.enterLocalPassiveMode();
						try {
							FileInputStream fis2 = new FileInputStream(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".json"));
							BufferedInputStream bis2 = new BufferedInputStream(fis2);
							OutputStream ftpos2 = ftpClient.storeFileStream("AD" + timeStamp+arg0[2] + ".json");
							while ((readCount = bis2.read(buffer)) != -1 && !isCancelled()) {

								if (!isCancelled()) {
									long total_size = video_size + file2_size
											+ file3_size+file4_size;
									int fileSizeinKB = (int) (total_size / 1024);
									totalReadBytes += readCount;
									int readkB = (int) totalReadBytes / 1024;
									int seconds_passed = (int) (System
											.currentTimeMillis() / 1000 - start_time);
									double speed = (double) totalReadBytes / 1024
											/ seconds_passed;
									speed = (double) (Math.round(speed * 10)) / 10;
									double file_size_MB = (double) total_size / 1024;
									double remaining_time = (file_size_MB - (double) totalReadBytes / 1024)
											/ speed;
									int remaining_time_min = ((int) remaining_time + 59) / 60;
									percentCompleted = (totalReadBytes * 100)
											/ total_size;
									publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"JSON Data");

									try {
										ftpos2.write(buffer, 0, readCount);
									} catch (Exception e) {
										break;
									}
								} else {
									if (mProgressBar.isShowing()) {

										dismissDialog(PROGRESS_DIALOG2);
									}
								}
							}

							ftpos2.flush();
							ftpos2.close();
							bis2.close();
							fis2.close();
						} catch (Exception e) {
						}
						// Reads the JSON STOR completion reply, even when that transfer stopped
						// early.
						ftpClient.completePendingCommand();
					}
					// UPLOADING JPG
					if (file2.exists()) {

    		// Here the screenshot is optional and is sent only when the .jpg exists.
    		ftpClient.changeWorkingDirectory("/upload/");
    		ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

			ftpClient.enterLocalPassiveMode();

            fis = new FileInputStream(StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".jpg"));
            bis = new BufferedInputStream(fis);
            ftpos = ftpClient.storeFileStream("AD" + timeStamp+arg0[2]+".jpg");
			
            readCount = bis.read(buffer);
            while(readCount != -1 && !isCancelled()){
            if (!isCancelled()){
            	
				totalReadBytes += readCount;
				long total_size = video_size+file2_size+file3_size+file4_size;
				
				int fileSizeinKB = (int) (total_size / 1024);
				int readkB = (int) totalReadBytes / 1024;

				int seconds_passed = (int) (System.currentTimeMillis()/1000 - start_time);
				double speed = (double) totalReadBytes / 1024 / seconds_passed;
				speed = (double) (Math.round(speed*10))/10;
				double file_size_MB = (double) total_size/1024;
    			double remaining_time = (file_size_MB-(double) totalReadBytes/1024)/speed;
    			int remaining_time_min = ((int) remaining_time + 59) / 60;
				percentCompleted = (totalReadBytes * 100) / total_size;// Calculate
																		// %
																		// of
																		// the
																		// total
																		// file
																		// uploaded
				publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Screenshot");
				// Logs when the server refused the screenshot transfer; the write that follows
				// then throws and the task reports "-2".
				if (ftpos == null) { Log.d("V1", "os is null"); }
				ftpos.write(buffer, 0, readCount);
				
				
				readCount = bis.read(buffer);
            } else {
                if (mProgressBar.isShowing()) {
                        dismissDialog(PROGRESS_DIALOG2);
                    }
                }
            }

            ftpos.flush();
            ftpos.close();
            bis.close();
            fis.close();


    		ftpClient.completePendingCommand();
					}

			
			
			 // UPLOADING CAF voice memo
			if (file3.exists()) {

				// The voice memo, if present, is sent with its failures ignored, as with the JSON.
				ftpClient.changeWorkingDirectory("/upload/");
                ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);
				
				ftpClient.enterLocalPassiveMode();
			
				try {
					FileInputStream fis2 = new FileInputStream(
							StorageManager.getProperFilePath(UriHelper.stripFileExtension(arg0[0])+".caf"));
					BufferedInputStream bis2 = new BufferedInputStream(fis2);
					OutputStream ftpos2 = ftpClient.storeFileStream("AD" + timeStamp+arg0[2] + ".caf");
					while ((readCount = bis2.read(buffer)) != -1 && !isCancelled()) {

						if (!isCancelled()) {
							long total_size = video_size + file2_size
									+ file3_size+file4_size;
							int fileSizeinKB = (int) (total_size / 1024);
							totalReadBytes += readCount;
							int readkB = (int) totalReadBytes / 1024;
							int seconds_passed = (int) (System
									.currentTimeMillis() / 1000 - start_time);
							double speed = (double) totalReadBytes / 1024
									/ seconds_passed;
							speed = (double) (Math.round(speed * 10)) / 10;
							double file_size_MB = (double) total_size / 1024;
							double remaining_time = (file_size_MB - (double) totalReadBytes / 1024)
					    			/ speed;
							int remaining_time_min = ((int) remaining_time + 59) / 60;
							percentCompleted = (totalReadBytes * 100)
									/ total_size;
							publishProgress(""+percentCompleted, ""+readkB, ""+fileSizeinKB, ""+speed, ""+(int) remaining_time_min,"Voice Memo");
							
							ftpos2.write(buffer, 0, readCount);
						} else {
							if (mProgressBar.isShowing()) {
								
								dismissDialog(PROGRESS_DIALOG2);
							}
						}
					}

					ftpos2.flush();
					ftpos2.close();
					bis2.close();
					fis2.close();
				} catch (Exception e) {
				}
			}
		
			ftpClient.logout();
			ftpClient.disconnect();
    		
    		} else {
    			arg0[0] = "-1";
    		}
    		if (NEW_fileName_mp4.contains("rotated")) {
				new File(NEW_fileName_mp4).delete();
			}
    		
			} catch (Exception e) { 
				Log.e("V1", "ftp error2. ", e);
				arg0[0] = "-2";
			}
			return arg0;
		}
    	
		@Override
		public void onProgressUpdate (final String... progress) {
			
			mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
			mProgressBar.setTitle(getString(R.string.Upload10) + " " + progress[5] );
			if (progress[1]!= "") {
				mProgressBar.setMessage(progress[1] + "/" + progress[2] + " kB\n("+progress[3]+" kB/s, <"+progress[4]+" min)");
			}
			

	    } 
		
		/**
		 * Checks "-1" before "-2" and dismisses PROGRESS_DIALOG2. On success it hands the file to
		 * PostUpload with flag "1", which selects the V1Sports calls.
		 */
		@Override
		protected void onPostExecute(final String[] result) {
			
			if (mProgressBar.isShowing()) {
				dismissDialog(PROGRESS_DIALOG2);
			}
				if (result[0].equals("-1")) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.filesize),
			                Toast.LENGTH_LONG);
			        toast.show();
			        finish();
				}else if (result[0].equals("-2")) {
					    Toast toast = Toast.makeText(getApplicationContext(),  getString(R.string.ftp_error),
				                Toast.LENGTH_LONG);
				        toast.show();
				        finish();
				}else {
					String input_desc = result[1];
			        String AccountID = result[2];
					String output_desc = input_desc;   // PostUpload URL-encodes it

								PostUpload = new PostUpload();
							try {
								Log.d("V1", "desc_out="+output_desc);
								Log.d("V1", "AccountID="+AccountID);
								Log.d("V1", "result[0]="+result[0]);
								Log.d("V1", "desc_in="+input_desc);
								PostUpload.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, output_desc, AccountID, result[0], input_desc, "1", result[3]);
							} catch (Exception e) { }
				}
		}
			
    }
    
    /**
     * Registers an uploaded lesson with the lesson service and copies its thumbnail and video
     * under the returned names when the lesson is for someone else. onPostExecute then updates the
     * inbox row. Arguments match PostUpload's, but slot 4 is not read. A null result means the
     * call failed.
     */
    private class PostUpload_Lesson extends AsyncTask<String, Integer, String[]> {
    	

		@Override
		protected String[] doInBackground(String... arg0) {
			String[] result = new String[6];
			
			
			try {
			
				if (AssignAcademy.equals("V1GA")) {
					// For "V1GA", the shared academy field is replaced by the stored
					// V1Pro_AcademyID, or by "ALL" when none is stored.
					AssignAcademy = app_preferences.getString("V1Pro_AcademyID", "ALL");
				}
				Log.d("V1", "file size = "+arg0[5]);
				
				LegacyPostUploadLessonService service = new LegacyPostUploadLessonService();
                HashMap<String,String> returnmap = new HashMap<String,String>();
				
				// An empty phone number picks the call without it. Names and phone are
				// URL-encoded, while the email is only trimmed.
				if (!StudentPhone.equals("")) {
                    returnmap = service.doUploadVideoWithPhoneNumber(
                            arg0[5],
                            URLEncoder.encode(StudentPhone, "UTF-8"),
                            SwingID,//swingid
                            AssignInstructor,
                            AssignAcademy,
                            SportID,
                            URLEncoder.encode(arg0[0], "UTF-8"), //desc
                            URLEncoder.encode(StudentName, "UTF-8"),//student name
                            StudentEmail.trim(),//student email
                            FBFlag);

				}else{
					
					returnmap = service.doUploadVideoWithoutPhoneNumber(
                            arg0[5],
                            SwingID,
                            AssignInstructor,
                            AssignAcademy,
                            SportID,
                            URLEncoder.encode(arg0[0], "UTF-8"),
                            URLEncoder.encode(StudentName, "UTF-8"),
                            StudentEmail.trim(),
                            FBFlag);
				}

                // The service hands back a map; a missing key gives null here.
                String swingid = returnmap.get("SwingID");
                String newname = returnmap.get("NewName");
                String status = returnmap.get("Status");
				
				
				result[0]= swingid;
				result[1]= newname;
				result[2]= arg0[2];
				result[3]= arg0[3];
				// if this lesson is not created for myself, create image and video copy
				if (!Utils.isProApp(getApplicationContext()) || !StudentEmail.equals(app_preferences.getString("emailAddress", ""))) {
					// Copies are made unless this is the pro app and the student email equals the
					// stored emailAddress, that is, a lesson to oneself. The thumbnail source
					// replaces the last three characters, so "clip.mp4" maps to the image
					// directory followed by "clip.jpg".
					String my_file = StorageManager.getImageDirectory() + arg0[2].substring(0, (arg0[2].length()-3)) +"jpg";

					File imgFile2 = new  File(my_file);

					File secondFile2 = fileInDirectory(StorageManager.getImageDirectory(), swingid + "_V.jpg");

					FileInputStream inStream3 = new FileInputStream(imgFile2);
					OutputStream os2 = new FileOutputStream(secondFile2);

					byte[] buffer3 = new byte[65536];
					int bytesRead3;

					while ((bytesRead3 = inStream3.read(buffer3)) != -1){
						os2.write(buffer3, 0, bytesRead3);
					}

					os2.flush();
					os2.close();
					inStream3.close();

					// The source video path uses the file name as given, whereas PostUpload takes
					// its base name first.
					File video_edited4 = new File(StorageManager.getMovieDirectory() + arg0[2] );

					File video_edited4_2 = fileInDirectory(StorageManager.getMovieDirectory(), newname);

					FileInputStream inStream4 = new FileInputStream(video_edited4);
					OutputStream fileos2 = new FileOutputStream(video_edited4_2);

					byte[] buffer4 = new byte[65536];
					int bytesRead4;

					while ((bytesRead4 = inStream4.read(buffer4)) != -1){
						fileos2.write(buffer4, 0, bytesRead4);
					}

					fileos2.flush();
					fileos2.close();
					inStream4.close();
					result[4]= secondFile2.toString();
					result[5]= status;
				}
				
				
			} catch (SocketTimeoutException e) {
				// A timeout and any other exception both return null, which onPostExecute reports
				// as a failed upload.
				return null;
			} catch (Exception e) {
				Log.e("V1", "upload error1. ", e);
				return null;
			}
			return result;
		}
			
		/**
		 * Dismisses the dialog that has stayed open since the FTP stage, then either reports
		 * failure or updates the database and finishes.
		 */
		@Override
		protected void onPostExecute(final String[] result2) {
			
			if (mProgressBar.isShowing()) {
                dismissDialog(PROGRESS_DIALOG2);
            }
			
			try {
                if (result2 == null) {

                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Upload13),
                            Toast.LENGTH_LONG);
                    toast.show();
                    finish();

                }else{
                    // Removes the "-" added for non-distance lessons, so "-42" becomes "42" and
                    // the rows keyed "42_lesson" are found.
                    if (SwingID.startsWith("-"))
                        SwingID = SwingID.substring(1);

                    Log.d("V1", "old SwingID="+SwingID);
                    Log.d("V1", "new SwingID="+result2[0]);
                    Date onlineDate = new Date();
                    long date = onlineDate.getTime();


                    ContentValues values = new ContentValues();
                    values.put("LessonFlag", 2);
                    // DateSent is the current time in whole seconds, not the upload's timeStamp.
                    values.put("DateSent", TimeUnit.SECONDS.convert(date, TimeUnit.MILLISECONDS));
                    values.put("SwingID", result2[0]);


                    // Marks the inbox row as sent (LessonFlag 2) and gives it the server's swing
                    // id; the URI still uses the old id to find the row.
                    getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_inbox_swingid/"+ SwingID + "_lesson"), values, null, null);

                    // Same condition as the copies in doInBackground, so the misc row gets the new
                    // id only when local copies were made.
                    if (!Utils.isProApp(getApplicationContext()) || !StudentEmail.equals(app_preferences.getString("emailAddress", ""))) {

                        ContentValues values2 = new ContentValues();
                        values2.put("SwingID", result2[0]);

                        getContentResolver().update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_misc/"+SwingID+"_lesson"), values2, null, null);
                    }

                    Log.d("V1", "uploaded lesson");

                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.uploaded_lesson)
                                    + StudentName,
                            Toast.LENGTH_LONG
                    );
                    toast.show();

                    // For a lesson to oneself in the pro app, sets lockerChanged in the
                    // preferences instead of updating the misc row.
                    if (Utils.isProApp(getApplicationContext()) && StudentEmail.equals(app_preferences.getString("emailAddress", ""))) {

                        editor.putBoolean("lockerChanged", true);
                        editor.commit();
                    }

                    finish();
                }

			} catch (Exception e) {
				// A failed update or toast is reported with Upload13, and the activity still
				// closes.
				Log.e("V1", "upload error2. ", e);
				Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.Upload13),
	                    Toast.LENGTH_LONG);
	            toast.show();
				
				// return to previous class
				finish();
			}
			
			
		
		}
			
    }
    
 /**
  * Ends the shared FTP session off the main thread when back is pressed; any exception from logout
  * or disconnect is only printed.
  */
 private class StopFTP extends AsyncTask<String,String,String> {
    	
		@Override
		protected String doInBackground(String... params) {
			try {

				ftpClient.logout();
				ftpClient.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

    }

}
