/*
 * Rebuilds the app's model list from a server-side XML catalogue on a background thread. It first
 * deletes the existing model rows, then downloads the catalogue with a URL built from app
 * resources or preferences. It walks the XML record by record and inserts one video row per
 * LockerRecord through the app's content provider. Last, it stores a hash of the downloaded XML in
 * preferences. Failures and the offline case are reported by posting an error dialog to the main
 * looper; the task result is always null.
 */
package com.v1.v1golf2.library.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;
import com.v1.v1golf2.library.V1GolfLib;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.UriHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

	/**
	 * An AsyncTask with String params, no progress type and a String result; the params passed to
	 * execute are never read.
	 */
	public class SelectLibraryTask extends AsyncTask<String, Void, String> {
		
		/**
		 * The application object; it supplies the preferences, the editor, string resources and
		 * the context for the content resolver and the dialogs.
		 */
		private V1GolfLib application;
		
		public SelectLibraryTask(V1GolfLib app)
		{
			super();
			this.application = app;
		}
		
		/**
		 * Filled on the UI thread in onPreExecute and read later in doInBackground as the
		 * PurchaseAccount query value.
		 */
		private String Login_String2="";
		
		@Override
		protected void onPreExecute() {
			// Defaults to "0" when no user is stored, so the URL always carries a PurchaseAccount
			// value.
			Login_String2 = application.app_preferences.getString("LoggedInUser_ISA", "0");
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			// The offline case skips the delete and the download and only posts the
			// network_reconnect dialog.
			if (NetworkConnectionUtils.isOnline(application.getApplicationContext()))
			{
				// These flags and record fields carry state across parser events, from a record's
				// child elements to its closing LockerRecord tag, where they are reset.
				Boolean Instructor_NO_NAME = false;
				Boolean Instructor_iPhoneModels = false;
				String StoreID = "";
				String AcademyID = "";
				Long created = null;
				
				SharedPreferences app_preferences = application.app_preferences;
				// An empty AcademyID preference gives an empty AcademyID value in the query
				// string.
				String academy = app_preferences.getString("AcademyID", "");
				
				// Clean out the Model List first:
				try {
					// The base package deletes through delete_all_model_nonv1gp and every other
					// package through delete_all_model. The delete runs before the download, so a
					// failed or timed-out fetch leaves the model list empty. Exceptions from the
					// delete are ignored and the download still goes ahead.
					if (application.getPackageName().equals("com.v1.v1golf2"))
					{
						application.getApplicationContext().getContentResolver().delete(
								Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/delete_all_model_nonv1gp/"),
								null,
								null);
					}
					else {
						application.getApplicationContext().getContentResolver().delete(
								Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/delete_all_model/"),
								null,
								null);
					}
				}
				catch (Exception ex)
				{
					
				}
				
				URL url;
				
				try {
					
					// Only the package named here takes SportID and ModelsAccount from
					// preferences; all other packages take them from string resources.
					if (application.getApplicationContext().getPackageName().equals("com.v1.v1sports")) {
						
						/*
						 * 
						 * this is for v1sports app...
						 * 
						 */
					
						url = 
								new URL("https://secure.models-library.example/android/xml_locker_md_new2.asp?SportID=" + application.app_preferences.getString("v1sports_SportID", "")+"&ModelsAccount=" + application.app_preferences.getString("v1sports_SportID_AccountID", "") +"&AcademyID="+ academy + "&PurchaseAccount=" + Login_String2);
					}
					else {
					
						url = 
							new URL("https://secure.models-library.example/android/xml_locker_md_new2.asp?SportID=" + application.getString(R.string.sportID) +"&ModelsAccount=" + application.getString(R.string.models_account) +"&AcademyID="+ academy + "&PurchaseAccount=" + Login_String2);
					}
					
					Log.d("V1", url.toString());
					
		        	URLConnection ucon = url.openConnection();
	                
		        	// A connect taking over 3 seconds, or a read stalling for 30 seconds, raises
		        	// SocketTimeoutException, which is handled apart from other failures below.
		        	ucon.setConnectTimeout(3000);
	                ucon.setReadTimeout(30000);
	                
		        	InputStream is = ucon.getInputStream();
		        	BufferedInputStream bis = new BufferedInputStream(is, 1024);
		        	
		        	ByteArrayBuffer baf = new ByteArrayBuffer(1024);
	                
		        	int current = 0;
	    	        // Reads one byte at a time from the 1024-byte buffered stream into a buffer
	    	        // that grows as needed, until end of stream.
	    	        while((current = bis.read()) != -1){
	    	        	baf.append((byte) current);
	    	        }
	    	        
	    	        // The whole response is held as one string, so the parse and the hash below
	    	        // both use the same complete text.
	    	        String xml = new String(baf.toByteArray());
	    	                
	    	        bis.close();
					is.close();
					

					XmlPullParserFactory parserFactory;
		   	        
		   	         parserFactory = XmlPullParserFactory.newInstance();
		   	         // Namespace awareness makes getName return local element names, so the tag
		   	         // comparisons below match plain names such as SwingID.
		   	         parserFactory.setNamespaceAware(true);
					XmlPullParser parser = parserFactory.newPullParser();
					parser.setInput(new StringReader (xml));
					int eventType;
					eventType = parser.getEventType();
					
					String SwingID="";
					String Path="";
					String Description = "";
					String currentTag = "";
					String media_thumb_loc="";
					
					// The loop runs to the end of the document unless the task is cancelled;
					// either way control then reaches the preference writes after the loop.
					while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
						if (isCancelled()) {
							// Display Toast to notify that we are done (or cancelled)
							if (application.getApplicationContext() != null)
									new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										
						    	        Toast.makeText(application.getApplicationContext().getApplicationContext(), application.getString(R.string.Models2), Toast.LENGTH_LONG).show();
								    	        	
								    	        	onPostExecute(null);
						            			}
									});
			        						
			        		eventType = XmlPullParser.END_DOCUMENT;
			        		continue;
						}
						
						if (eventType == XmlPullParser.START_TAG) {
							// currentTag keeps the name of the last opened element until another
							// one opens; whitespace text after a closing tag is skipped.
							currentTag = parser.getName();
				               
						} else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {

							// Each known tag overwrites its field, so if a tag repeats within one
							// record, its last text wins.
							if (currentTag.equals("SwingID")) {		
								SwingID = parser.getText();
							}
							else if (currentTag.equals("Path")) {		
								Path = parser.getText();
							}
							else if (currentTag.equals("Description")) {		
								Description = parser.getText();
							}
							else if (currentTag.equals("StatusID")) {		
								parser.getText();
							}
							else if (currentTag.equals("Instructor")) {		
								// Any Instructor value other than these two leaves both flags
								// false, so that record is passed over at its closing tag and no
								// row is inserted.
								if (parser.getText().equals("NO NAME"))
								{
									Instructor_NO_NAME=true;
								}
								else if (parser.getText().equals("iPhone Models"))
								{
									Instructor_iPhoneModels=true;
								}
								
							}
							else if ( currentTag.equals("Date")) {
								// A Date text that is not a whole number throws
								// NumberFormatException. That is caught by the generic handler
								// below, which stops the parse, leaves later records unread and
								// skips the hash write.
								created = Long.parseLong(parser.getText());
							}
							else if ( currentTag.equals("StoreID")) {
								StoreID = parser.getText();
							}
							else if ( currentTag.equals("Academy")) {
								AcademyID = parser.getText();
							}
				        		
						}
				        else if ( eventType == XmlPullParser.END_TAG) {
				        	// Only the close of a LockerRecord element writes a row; closing tags
				        	// of its child elements fall through to parser.next.
				        	if ("LockerRecord".equals(parser.getName())) {
				        		if (Instructor_NO_NAME)
								{
									// The thumbnail name depends only on the flag. For example,
									// SwingID "123" gives "123_model.jpg" for a NO NAME record and
									// "123_drill.jpg" otherwise, each resolved by
									// StorageManager.getProperFilePath.
									media_thumb_loc = StorageManager.getProperFilePath(SwingID + "_model.jpg");
								}
								else
								{
									media_thumb_loc = StorageManager.getProperFilePath(SwingID + "_drill.jpg");
								}
								Log.d("V1", media_thumb_loc);
								
								//
								// If the video is already there let's not download it again.
								//
								if (Instructor_NO_NAME) {
									
									// A NO NAME record counts as downloaded when the file named by
									// Path already exists under the storage path. Such a record
									// gets Downloaded_Flag 1 and SwingType 10.
									File tempFile = new File(StorageManager.getProperFilePath(Path));
									boolean exists = tempFile.exists();
									
									if (exists) {
										final ContentValues cv = new ContentValues();
										cv.put("SwingID", SwingID);
										cv.put("Path", Path);
										cv.put("Description", Description);
										cv.put("StatusID", "0");
										cv.put("InstructorName", "1");
										cv.put("Date", created);
										cv.put("AcademyID", AcademyID);
										cv.put("Thumb", media_thumb_loc);
										cv.put("DeleteFlag", false);
										cv.put("Organize", 0);
										cv.put("SwingType", 10);
										cv.put("AccountID", "0");
										cv.put("AccountID_ISA", "0");
										cv.put("Downloaded_Flag", 1);
										cv.put("Orientation", 0);
										cv.put("StoreID", StoreID);
										
										application.getApplicationContext().getContentResolver().insert(
												Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"),
												cv);
										
										//
										// Organize it to Golf - NO NAME
										//
										cv.clear();
										// The Organize value 10 is applied by a separate update
										// after the insert, and only when the file already exists.
										// Rows for missing files keep Organize 0.
										cv.put("Organize", 10);
										application.getApplicationContext()
											.getContentResolver()
												.update(
													Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + SwingID),
													cv,
													null,
													null
												);
									}
									else
									{
										final ContentValues cv = new ContentValues();
										cv.put("SwingID", SwingID);
										cv.put("Path", Path);
										cv.put("Description", Description);
										cv.put("StatusID", "0");
										cv.put("InstructorName", "1");
										cv.put("Date", created);
										cv.put("AcademyID", AcademyID);
										cv.put("Thumb", media_thumb_loc);
										cv.put("DeleteFlag", false);
										cv.put("Organize", 0);
										cv.put("SwingType", 10);
										cv.put("AccountID", "0");
										cv.put("AccountID_ISA", "0");
										// Downloaded_Flag 0 marks the video as absent locally; no
										// Organize update follows for this branch.
										cv.put("Downloaded_Flag", 0);
										cv.put("Orientation", 0);
										cv.put("StoreID", StoreID);
										
										application.getApplicationContext().getContentResolver().insert(
												Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"),
												cv);
									}
								}
								else if (Instructor_iPhoneModels) {
									// An iPhone Models record is checked against the name
									// UriHelper.stripFileExtension returns for Path, with ".mp4"
									// appended, not against Path itself. Its rows get SwingType 4.
									File tempFile = new File(StorageManager.getProperFilePath(UriHelper.stripFileExtension(Path)+".mp4"));
									boolean exists = tempFile.exists();
									
									if (exists) {
										final ContentValues cv = new ContentValues();
										cv.put("SwingID", SwingID);
										cv.put("Path", Path);
										cv.put("Description", Description);
										cv.put("StatusID", "0");
										cv.put("InstructorName", "1");
										cv.put("Date", created);
										cv.put("AcademyID", AcademyID);
										cv.put("Thumb", media_thumb_loc);
										cv.put("DeleteFlag", false);
										cv.put("Organize", 0);
										cv.put("SwingType", 4);
										cv.put("AccountID", "0");
										cv.put("AccountID_ISA", "0");
										cv.put("Downloaded_Flag", 1);
										cv.put("Orientation", 0);
										cv.put("StoreID", StoreID);
										
										application.getApplicationContext().getContentResolver().insert(
												Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"),
												cv);
										
										cv.clear();
										// An existing file for an iPhone Models record is also
										// organized through a separate update, here with the value
										// 4.
										cv.put("Organize", 4);
										application.getApplicationContext()
											.getContentResolver()
												.update(
													Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + SwingID),
													cv,
													null,
													null
												);
									}
									else
									{
										final ContentValues cv = new ContentValues();
										cv.put("SwingID", SwingID);
										cv.put("Path", Path);
										cv.put("Description", Description);
										cv.put("StatusID", "0");
										cv.put("InstructorName", "1");
										cv.put("Date", created);
										cv.put("AcademyID", AcademyID);
										cv.put("Thumb", media_thumb_loc);
										cv.put("DeleteFlag", false);
										cv.put("Organize", 0);
										cv.put("SwingType", 4);
										cv.put("AccountID", "0");
										cv.put("AccountID_ISA", "0");
										cv.put("Downloaded_Flag", 0);
										cv.put("Orientation", 0);
										cv.put("StoreID", StoreID);
										
										application.getApplicationContext().getContentResolver().insert(
												Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"),
												cv);
									}
								}
								
                                // Reset
                                Instructor_NO_NAME = false;
                                // The reset stops the flags, the date and the ids of one record
                                // from carrying into the next LockerRecord.
                                Instructor_iPhoneModels = false;
				        		SwingID="";
				        		Path="";
				          		Description = "";		
				          		created = null;
				          		AcademyID = "";
				          		StoreID = "";
				        	}
				        }
				        
				        // Advances to the next parser event; without it the loop would handle the
				        // same event again.
				        eventType = parser.next();
					        
					}

					// These writes run after a full parse or a cancelled one, but not after any
					// exception, since the catch blocks skip them.
					application.editor.putInt("modelsDrillsHash", xml.hashCode());
					application.editor.putBoolean("modelsDrillsChanged", false);
					application.editor.commit();
	            	
		        
				}
				catch (SocketTimeoutException ex)
				{
					// The Runnable is posted to the main thread through a Handler.
					// d.show() is wrapped because the window may no longer be valid by the time
					// the Runnable runs.
					if (application.getApplicationContext() != null)
					new Handler(Looper.getMainLooper()).post(new java.lang.Runnable() {
          			public void run() {
       				
          					Dialog d = new AlertDialog.Builder(application)
          		                       		.setTitle(application.getString(R.string.error))
          		                       		.setPositiveButton(application.getString(R.string.ok), null)
          		                       		.setMessage(application.getString(R.string.Models3)).create();
          		               
          					try {
          						d.show();
          					}
          					catch (Exception ex)
          					{
          						
          					}
          
          				
          						}
          				});				
				}
				catch (Exception ex)
				{
					// Any failure other than a socket timeout, including parse errors and bad Date
					// values, ends here and shows the Drills4 message. The dialog is built on the
					// main looper because doInBackground runs off the UI thread.
					if (application.getApplicationContext() != null)
					new Handler(Looper.getMainLooper()).post(new java.lang.Runnable() {
          			public void run() {
       				
          					Dialog d = new AlertDialog.Builder(application)
          		                       		.setTitle(application.getString(R.string.error))
          		                       		.setPositiveButton(application.getString(R.string.ok), null)
          		                       		.setMessage(application.getString(R.string.Drills4)).create();
          		               
          					try {
          						d.show();
          					}
          					catch (Exception ex2)
          					{
          						
          					}
          
          				
          						}
          				});
				}
			}
			else
			{
				
				// Shown only when NetworkConnectionUtils.isOnline reports no connection; nothing
				// in the database or preferences is touched in this case.
				if (application.getApplicationContext() != null)
				new Handler(Looper.getMainLooper()).post(new java.lang.Runnable() {
			public void run() {
				
					Dialog d = new AlertDialog.Builder(application)
		                       		.setTitle(application.getString(R.string.error))
		                       		.setPositiveButton(application.getString(R.string.ok), null)
		                       		.setMessage(application.getString(R.string.network_reconnect)).create();
		               
					try {
						d.show();
					}
					catch (Exception ex)
					{
						
					}
					
				}
				});
				
			}
			
			// Every path returns null, so the result does not tell success from failure; outcomes
			// are reported only through the dialogs, the database rows and the preferences.
			return null;
			
		}
	
		/**
		 * onPostExecute does nothing with the result, so callers learn nothing from the task's
		 * completion itself.
		 */
		@Override
		protected void onPostExecute(final String results) {
			
		}
		
		
	}
