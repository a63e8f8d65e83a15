/*
 * Rebuilds the local table of model swing records from a server XML feed on a background thread,
 * then hands control back to the owning activity. doInBackground first deletes every existing
 * model row through the content provider, then downloads the whole response into memory and walks
 * it with a pull parser. Text from each child tag is collected into local variables and into the
 * activity's currentSwingID and currentStatusID fields. When a LockerRecord element closes, a
 * record whose Instructor text is "NO NAME" is inserted as a video row, and all per-record values
 * are reset. After a run with no exception, a hash of the response is saved in preferences;
 * network and parse failures are shown in dialogs on the UI thread.
 */
package com.v1.v1golf2.library.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.LibraryActivity;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelectV1GPModelsTask  extends
        AsyncTask<String, Void, String> {
	/**
	 * Supplies the content resolver, strings and UI thread, and its currentSwingID and
	 * currentStatusID fields are overwritten during parsing, so they hold the values of the record
	 * currently being built.
	 */
	private LibraryActivity libraryActivity;
	private SharedPreferences app_preferences;
	
	public SelectV1GPModelsTask(LibraryActivity theLibraryActivity, SharedPreferences theAppPreferences) {
		this.libraryActivity = theLibraryActivity;
		this.app_preferences = theAppPreferences;
	}
	
	@Override
	protected String doInBackground(String... params) {
        Log.d("V1", "loading v1gp models");
        // Clearing these first keeps values left over from an earlier run out of the first parsed
        // record.
        libraryActivity.currentSwingID = "";
        libraryActivity.currentStatusID = "";
        Boolean noInstructor = false;
        String path = "";
        String description = "";
        // Every inserted row gets Organize 0 from this value, which nothing in the loop changes.
        Integer organizeInteger = 0;
        Long dateLong = null;
        String academy = "";
        String academyIdString = app_preferences.getString("AcademyID", "");
        String storeID = ""; 
        
        // Clear all V1GP model records
        try {
        	// Existing model rows are removed before the download, so if the request then fails
        	// the table stays empty; any exception from the delete is swallowed and the download
        	// still runs.
        	libraryActivity.getContentResolver().delete(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/delete_all_model_v1gp/"), null, null);
        } catch(Exception e) {
        	
        }

        try {
        	
	        URL url = new URL ("https://secure.swing-lessons.example/android/xml_locker_md_v1gp.asp");
		     URLConnection connection = url.openConnection();
		     // Connecting may take at most 3 seconds and each read up to 30 seconds; either expiry
		     // raises SocketTimeoutException, which gets its own message below.
		     connection.setConnectTimeout(3000);
		     connection.setReadTimeout(30000);
		     InputStream in = connection.getInputStream();
		     BufferedInputStream buffIn = new BufferedInputStream(in, 1024);
		     ByteArrayOutputStream whole = new ByteArrayOutputStream(1024);
		     byte[] tmp = new byte[50];
		     int len;
		
		     // The response is copied 50 bytes at a time into a growing buffer, so the whole
		     // document is in memory before parsing and can be hashed afterwards.
		     while ((len = buffIn.read(tmp, 0, 50)) != -1) {
		          whole.write(tmp, 0, len);
		     }
		
		     String respo = new String(whole.toByteArray());
		     
		    buffIn.close();
		    in.close();
		
		    //check XML
		    XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
		    XmlPullParser parser = pullParserFactory.newPullParser();

		    parser.setInput(new StringReader(respo));
		    int eventType = -1;
		    String currentTagName = "";
			eventType = parser.getEventType();
	
			// Cancellation is tested by the loop condition and again inside it; the else branch
			// below runs only if cancellation lands between those two tests.
			while (eventType != XmlPullParser.END_DOCUMENT && !this.isCancelled()) {
	            if(!this.isCancelled()) {
		        	if (eventType == XmlPullParser.START_TAG) {
		            	// Only the latest start tag name is kept, and non-whitespace text is
		            	// routed to the field named by it; text under any tag not listed is
		            	// ignored.
		            	currentTagName = parser.getName();
		        	} else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
		            	if(currentTagName.equals("SwingID")) {
		            		libraryActivity.currentSwingID = parser.getText();
		            	} else if (currentTagName.equals("Path")) {
		            		path = parser.getText();
		            	} else if (currentTagName.equals("Description")) {
		            		description = parser.getText();
		            	} else if (currentTagName.equals("StatusID")) {
		            		libraryActivity.currentStatusID = parser.getText();
		            	} else if (currentTagName.equals("Instructor")) {
		            		// Only the exact text NO NAME sets the flag; any other instructor
		            		// value leaves the record out of the insert step.
		            		if(parser.getText().equals("NO NAME")) {
		            			noInstructor = true;
		            		}
		            	} else if (currentTagName.equals("Date")) {
		            		// Non-numeric date text makes parseLong throw, which the general
		            		// handler catches, ending parsing with the error dialog and skipping
		            		// the hash update.
		            		dateLong = Long.parseLong(parser.getText());
		            	} else if (currentTagName.equals("Academy")) {
		            		academy = parser.getText();
		            	} else if (currentTagName.equals("StoreID")) {
		            		storeID = parser.getText();
		            	}
		        	} else if (eventType == XmlPullParser.END_TAG && "LockerRecord".equals(parser.getName())) {
		        		// The thumbnail name comes from the swing id; for example, swing id 42
		        		// gives 42_model.jpg.
		        		String thumb = libraryActivity.currentSwingID + "_model.jpg";
		        		// Records without the NO NAME marker are dropped, but their fields are
		        		// still reset below.
		        		if (noInstructor) {
							String properFilePath = StorageManager.getProperFilePath(path);
							File file = new File(properFilePath);

							// Both branches insert the same columns; an existing local file sets
							// Downloaded_Flag to 1 and also gets the Organize update, while a
							// missing file gets Downloaded_Flag 0.
							if (file.exists()) {
								// Insert video
								ContentValues newVideo = new ContentValues();
								newVideo.put("SwingID", libraryActivity.currentSwingID);
								newVideo.put("Path", path);
								newVideo.put("Description", description);
								newVideo.put("StatusID", "0");
								newVideo.put("InstructorName", "1");
								newVideo.put("Date", dateLong);
								newVideo.put("AcademyID", academy);
								newVideo.put("Thumb", thumb);
								newVideo.put("DeleteFlag", false);
								newVideo.put("Organize", organizeInteger);
								newVideo.put("SwingType", 10);
								newVideo.put("AccountID", "0");
								newVideo.put("AccountID_ISA", "0");
								newVideo.put("Downloaded_Flag", 1);
								newVideo.put("Orientation", 0);
								newVideo.put("StoreID", storeID);

								libraryActivity.getContentResolver().insert(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/create_video"), newVideo);

								ContentValues organizeValues = new ContentValues();
								organizeValues.put("Organize", 10);

								// Sets Organize to 10 through update_swing_misc for the row
								// addressed by this swing id, after the insert above wrote 0.
								libraryActivity.getContentResolver().update(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/update_swing_misc/" + libraryActivity.currentSwingID), organizeValues, null, null);
							} else {
								// Insert video
								ContentValues newVideo = new ContentValues();
								newVideo.put("SwingID", libraryActivity.currentSwingID);
								newVideo.put("Path", path);
								newVideo.put("Description", description);
								newVideo.put("StatusID", "0");
								newVideo.put("InstructorName", "1");
								newVideo.put("Date", dateLong);
								newVideo.put("AcademyID", academy);
								newVideo.put("Thumb", thumb);
								newVideo.put("DeleteFlag", false);
								newVideo.put("Organize", organizeInteger);
								newVideo.put("SwingType", 10);
								newVideo.put("AccountID", "0");
								newVideo.put("AccountID_ISA", "0");
								newVideo.put("Downloaded_Flag", 0);
								newVideo.put("Orientation", 0);
								newVideo.put("StoreID", storeID);

								libraryActivity.getContentResolver().insert(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/create_video"), newVideo);
							}
						}
		            	
		            	// Resetting after every LockerRecord keeps a tag missing from the next
		            	// record from inheriting this record's value.
		            	libraryActivity.currentSwingID = "";
		            	libraryActivity.currentStatusID = "";
		            	noInstructor = false;
		            	path = "";
		            	description = "";
		            	dateLong = null;
		            	academy = "";
		            	storeID = "";
					}
					
		        	
		            // The parser advances only in the non-cancelled branch; the else branch ends
		            // the loop by forcing END_DOCUMENT instead.
		            eventType = parser.next();
	            } else {
	            	// AsyncTask does not deliver onPostExecute for a cancelled task, so it is
	            	// called here directly on the UI thread after the toast.
	            	libraryActivity.runOnUiThread(new Runnable(){
	            		
	                    public void run() {
	                    	Toast.makeText(libraryActivity.getApplicationContext(), libraryActivity.getString(R.string.Models2), Toast.LENGTH_LONG).show();
	                    	onPostExecute(null);
	                    }
	                   
	              });
	            	
	            	eventType = XmlPullParser.END_DOCUMENT;
	            }
	        }

			// Update hash
			SharedPreferences.Editor editor = app_preferences.edit();
			// Stores the String hashCode of the whole response and clears modelsDrillsChanged;
			// this runs only when download and parsing raised no exception, including after
			// cancellation.
			editor.putInt("modelsDrillsHash", respo.hashCode());
			editor.putBoolean("modelsDrillsChanged", false);
			editor.commit();
        
        } catch (SocketTimeoutException ste) {
        	libraryActivity.runOnUiThread(new Runnable(){
        		
                public void run() {
                	Dialog alertDialog = new AlertDialog.Builder(
                			 libraryActivity)
                			 .setTitle(libraryActivity.getString(R.string.error))
                			 .setPositiveButton(libraryActivity.getString(R.string.ok), null)
                			 .setMessage(libraryActivity.getString(R.string.Models3))
                			 .create();
                	
                	// A failure to show the dialog, for example when the activity window is gone,
                	// is swallowed.
                	try {
                		alertDialog.show();
                	}
                	catch(Exception e) {
                	}
                }
                
          });
        } catch (Exception e) {
        	// Any other failure, including XML or number parse errors, shows the Drills4 message.
        	libraryActivity.runOnUiThread(new Runnable(){
        		
                public void run() {
                	Dialog alertDialog = null;
                	
                	try {
                		alertDialog = new AlertDialog.Builder(
                				 libraryActivity)
                				 .setTitle(libraryActivity.getString(R.string.error))
                				 .setPositiveButton(libraryActivity.getString(R.string.ok), null)
                				 .setMessage(libraryActivity.getString(R.string.Drills4))
                				 .create();
                		alertDialog.show();
                	}
                	catch(Exception exception) {
                	}
                }
                
           });
        } 
		// The result is always null; exceptions are handled above, so onPostExecute still runs
		// after a failure.
		return null;
	}
	
	// This is in the UI thread, so we can mess with the UI
	@Override
	protected void onPostExecute(final String result) {  
		{
			Log.d("V1", "library load finished");
			// Completion is reported to the activity through finishLoad on the UI thread.
			libraryActivity.finishLoad();
		}
	}
	
	
}
