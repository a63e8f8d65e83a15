/*
 * Syncs the logged-in account's locker from the server into the app's video content provider.
 * onPreExecute reads the two account IDs on the UI thread, and doInBackground uses them in the
 * provider URIs, the request URL and the inserted rows. If the account already has local rows,
 * they are first sent to the update_swings_mark path. Each LockerRecord in the XML reply is then
 * inserted or updated. The delete_swings_mark path is called only after an uncancelled full parse.
 * The reply's hash is saved under "lockerHash", and failures or offline state show an error dialog
 * posted to the main looper.
 */
package com.v1.v1golf2.library.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;
import com.v1.v1golf2.library.V1GolfLib;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Utils;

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
 * Background sync of the account's locker from the server into the local video database. Every UI
 * message is posted to the main looper because doInBackground runs off the main thread.
 */
public class SelectLockerTask extends AsyncTask<String, Void, String>{
	
	/**
	 * Both account IDs default to "0" when the preference is missing. They are also written into
	 * the AccountID and AccountID_ISA columns of every row this task inserts.
	 */
	private String Login_String= "";
	private String Login_String2= "";
	
	
    /**
     * Supplies the context, the content resolver, the shared preferences and the shared editor
     * used for the hash.
     */
    private V1GolfLib application;
    
    
	public SelectLockerTask(V1GolfLib application)
	{
        this.application = application;											
	}
	
	
	/**
	 * Runs on the UI thread before doInBackground. The IDs are captured once here, so preference
	 * changes made while the task runs do not affect it.
	 */
	protected void onPreExecute() {
		
		Login_String	=		application.app_preferences.getString("LoggedInUser","0");
		Login_String2	=		application.app_preferences.getString("LoggedInUser_ISA","0");
		
	}

	/**
	 * The arguments are not read. Every path returns null, so the result carries no success
	 * information.
	 */
	protected String doInBackground(final String...args)
	{

		// When offline, nothing is read or written; only the network_reconnect dialog is posted.
		if(NetworkConnectionUtils.isOnline(application.getApplicationContext()))
		{
			
		
			// Stays true when the account has no local rows, when the query returns a null cursor,
			// or when the query throws. While true, records are always inserted rather than
			// updated, and the closing delete of marked rows is skipped.
			boolean ccemail = 				true;
			
			
			Cursor cursor = null;
			try {
				// The query is keyed on both account IDs. Any exception from it is printed and the
				// sync goes on with ccemail still true.
				cursor = application.getApplicationContext().getContentResolver().query(Uri.parse(
						"content://" + application.getApplicationContext().getPackageName() + ".library.db/fetch_all_video/"
                                + Login_String + "/" + Login_String2), null, null, null, null);
				
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// Existing rows are passed through the marking path before the download.
						// Rows reported again by the server are updated or inserted afresh, and
						// the delete at the end acts on whatever remains marked.
						application.getApplicationContext().getContentResolver().update(Uri.parse(
								"content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swings_mark/"
                                        + Login_String + "/" + Login_String2), null, null, null);
						ccemail = false;
					}
					cursor.close();
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			
			try {

				String urlString = "";
				
				// Both IDs are appended to the query string as they are, without URL encoding.
				urlString = 	"https://secure.swingvault.example/android/xml_locker2.asp?V1GA_AccountID=" + Login_String+"&ISA_AccountID=" + Login_String2 ;
		
				URL text = new URL(urlString);
				
				URLConnection connection = text.openConnection();
			    // A connect that takes over 3 s, or a read stalled for 30 s, raises
			    // SocketTimeoutException, which is handled below with the Locker3 dialog.
			    connection.setConnectTimeout(3000);
			    connection.setReadTimeout(30000);
				InputStream instream = connection.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(instream);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
			    int current = 0;
			    // Reads the reply one byte at a time. The buffer starts at 50 bytes and grows as
			    // needed.
			    while((current = inStream.read()) != -1){
			       baf.append((byte)current);
			    }
			    
			    // Decodes with the platform default charset.
			    String temp = new String(baf.toByteArray());
			    
				// The hash of the whole reply is committed before parsing starts, so it is stored
				// even if the parse later fails.
				application.editor.putInt("lockerHash", temp.hashCode());
				application.editor.commit();
				
				inStream.close();
				instream.close();
				
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        
		        XmlPullParser xpp = factory.newPullParser();

		        xpp.setInput(new StringReader(temp));
		        
		        int eventType = xpp.getEventType();
	        	String driver = "";
	        	
	        	// These per-record fields are filled by TEXT events and cleared at each closing
	        	// LockerRecord tag. A tag missing from a record leaves its field empty, or null
	        	// for the date, rather than holding the previous record's value.
	        	Long newdate = null;
	        	String currentPath = "";
	        	String currentDescription = "";
	        	String currentStatusID = "";
	        	String currentInstructor = "";
	        	String currentSwingID = "";
	        	String currentAcademyID = "";
	        	
	        	
	        	
		        // Cancelling stops the parse between events. Records already written stay written,
		        // and the delete of marked rows at the end is skipped.
		        while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
		            
		        	if(eventType == XmlPullParser.START_TAG) 
		            {
		            	// Remembers the last opened element. Non-whitespace TEXT events are
		            	// assigned to it; whitespace-only text between tags is skipped.
		            	driver = xpp.getName();
		            	
		            }
		            else if(eventType == XmlPullParser.END_TAG) 
		            {
		            	// Only the closing LockerRecord tag triggers a write. Other end tags leave
		            	// driver unchanged.
		            	if(xpp.getName().equals("LockerRecord")) 
		            	{ 
		            		// Only records with a status below 4 are stored, but the fields are
		            		// still reset afterwards. An empty or non-numeric StatusID makes
		            		// parseInt throw. That ends the whole parse in the generic catch with
		            		// the Drills4 dialog and no final delete.
		            		if(Integer.parseInt(currentStatusID) < 4) {

			            		Integer swingExist = 0;
			            		
			            		// Looks up an existing local row by swing ID and academy ID. Its
			            		// count decides between update and insert when the account already
			            		// had rows.
			            		Cursor cursor2 = application.getApplicationContext().getContentResolver().query(
                                        Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/fetch_swing_swingid/"
                                                + currentSwingID + "/" + currentAcademyID), null, null, null, null);
	
                				swingExist = cursor2.getCount();
                				String temp_storedDescription = "";
                				if(swingExist > 0)  {
                					temp_storedDescription = cursor2.getString(cursor2.getColumnIndexOrThrow("Description"));
                					// The stored description is kept unless the two texts disagree
                					// on containing "[Unbilled]". For example, stored "Lesson" and
                					// server "Lesson [Unbilled]" gives the server text. This value
                					// is used only by the update branch.
                					if((currentDescription.contains("[Unbilled]") && !temp_storedDescription.contains("[Unbilled]") ) || (temp_storedDescription.contains("[Unbilled]") && !currentDescription.contains("[Unbilled]"))) {
                						temp_storedDescription = currentDescription;
                					}
                				}
                				
	                			cursor2.close();
	    
	                			String currentThumb="";
	                			// Status "3" gets an "_A.jpg" thumbnail and every other status
	                			// "_V.jpg". For example, swing 123 with status 1 gives
	                			// "123_V.jpg".
	                			if(!currentStatusID.equals("3"))
	                				currentThumb = currentSwingID + "_V.jpg";
	                			else
	                				currentThumb = currentSwingID + "_A.jpg";
			            		
	    		            	// The file counts as present if the path exists as given, or with
	    		            	// its last three characters replaced by "mp4". For example,
	    		            	// "clip.3gp" is also checked as "clip.mp4". A path shorter than
	    		            	// three characters throws and ends the parse in the generic catch.
	    		            	if(!(new File(StorageManager.getMovieDirectory() + currentPath)).exists()  && !(new File(StorageManager.getMovieDirectory() + currentPath.substring(0, currentPath.length() - 3) + "mp4")).exists())
				            	{
	    		            		// First sync for this account: the record is inserted as not
	    		            		// yet downloaded (Downloaded_Flag 0).
	    		            		if(ccemail) {
	    		    		            
	    		            			// In the pro app, the status collapses to "3" or "0". For
	    		            			// example, server status "2" is stored as "0". Otherwise
	    		            			// the server value is stored unchanged.
	    		            			if(Utils.isProApp(application.getApplicationContext())) {
	    			    		            if(currentStatusID.equals("3")) {
	    			    		            	currentStatusID="3";
	    			    		            } else {
	    			    		            	currentStatusID="0";
	    			    		            }
	    			    		        }
	    		            			
							    		ContentValues cv = new ContentValues();
										cv.put("SwingID", currentSwingID);
										cv.put("Path", currentPath);
										cv.put("Description", currentDescription);
										cv.put("StatusID", currentStatusID);
										cv.put("InstructorName", currentInstructor);
										cv.put("Date", newdate);
										cv.put("AcademyID", currentAcademyID);
										cv.put("Thumb", currentThumb);
										cv.put("DeleteFlag", false);
										cv.put("Organize", 0);
										cv.put("SwingType", 9);
										cv.put("AccountID", Login_String);
										cv.put("AccountID_ISA", Login_String2);
										cv.put("Downloaded_Flag", 0);
										cv.put("Orientation", 0);
										cv.put("StoreID", 0);
										
										application.getApplicationContext().getContentResolver().insert(Uri.parse(
												"content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), cv);
								    	
	    		            		} else {
	    		            			// An existing row is updated in place by swing ID.
	    		            			// SwingID, account, Organize and Downloaded_Flag columns
	    		            			// are not touched, and DeleteFlag is cleared.
	    		            			if(swingExist > 0) {
	    		            				if(Utils.isProApp(application.getApplicationContext())) {
	    			    		            	if(currentStatusID.equals("3")) {
	    			    		            		currentStatusID="3";
	    			    		            	} else {
	    			    		            		currentStatusID="0";
	    			    		            	}
	    			    		            }
	    		            				
	    		            				ContentValues cv = new ContentValues();
											cv.put("Path", currentPath);
											cv.put("Description", temp_storedDescription);
											cv.put("StatusID", currentStatusID);
											cv.put("InstructorName", currentInstructor);
											cv.put("Date", newdate);
											cv.put("AcademyID", currentAcademyID);
											cv.put("Thumb", currentThumb);
											cv.put("DeleteFlag", false);
											
											application.getApplicationContext().getContentResolver().update(Uri.parse(
													"content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_swingid/" + currentSwingID), cv, null, null);
									      	
	    		            			} else {
	    		            				// A record absent locally is inserted with the same
	    		            				// columns as on a first sync.
	    		            				if(Utils.isProApp(application.getApplicationContext())) {
	    			    		            	if(currentStatusID.equals("3")) {
	    			    		            		currentStatusID="3";
	    			    		            	} else {
	    			    		            		currentStatusID="0";
	    			    		            	}
	    			    		            }
	    		            				
	    		            				ContentValues cv = new ContentValues();
											cv.put("SwingID", currentSwingID);
											cv.put("Path", currentPath);
											cv.put("Description", currentDescription);
											cv.put("StatusID", currentStatusID);
											cv.put("InstructorName", currentInstructor);
											cv.put("Date", newdate);
											cv.put("AcademyID", currentAcademyID);
											cv.put("Thumb", currentThumb);
											cv.put("DeleteFlag", false);
											cv.put("Organize", 0);
											cv.put("SwingType", 9);
											cv.put("AccountID", Login_String);
											cv.put("AccountID_ISA", Login_String2);
											cv.put("Downloaded_Flag", 0);
											cv.put("Orientation", 0);
											cv.put("StoreID", 0);
											
											application.getApplicationContext().getContentResolver().insert(Uri.parse(
													"content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), cv);
									      	
	    		            			}
	    		            		}
				                } else {
				                	// The video file is already on disk, so the row is inserted
				                	// with Downloaded_Flag 1. A second update then sets its
				                	// Organize value to 9 through the update_swing_misc path.
				                	if(Utils.isProApp(application.getApplicationContext())) {
    		            				if(currentStatusID.equals("3")) {
    		            					currentStatusID="3";
    		            				} else {
    		            					currentStatusID="0";
    		            				}
    		            			}

				                	ContentValues cv = new ContentValues();
                    				cv.put("SwingID", currentSwingID);
                    				cv.put("Path", currentPath);
                    				cv.put("Description", currentDescription);
                    				cv.put("StatusID", currentStatusID);
                    				cv.put("InstructorName", currentInstructor);
                    				cv.put("Date", newdate);
                    				cv.put("AcademyID", currentAcademyID);
                    				cv.put("Thumb", currentThumb);
                    				cv.put("DeleteFlag", false);
                    				cv.put("Organize", 0);
                    				cv.put("SwingType", 9);
                    				cv.put("AccountID", Login_String);
                    				cv.put("AccountID_ISA", Login_String2);
                    				cv.put("Downloaded_Flag", 1);
                    				cv.put("Orientation", 0);
                    				cv.put("StoreID", 0);

                    				application.getApplicationContext().getContentResolver().insert(Uri.parse(
                                            "content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), cv);
                    				ContentValues cv2 = new ContentValues();
				                	cv2.put("Organize", 9);
				                	
				                	application.getApplicationContext().getContentResolver().update(Uri.parse(
											"content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + currentSwingID), cv2, null, null);
							      	
				                }
		            		}
		            		// Clearing here keeps one record's values from leaking into the next
		            		// record.
		            		currentPath = "";
		            		currentDescription = "";
		            		currentStatusID = "";
		            		currentSwingID = "";
		            		currentInstructor = "";
		            		currentAcademyID = "";
		            		newdate = null;
		            	}
		            } else if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) 
		            { 
		            	// driver is the name of the last opened element. A text event is therefore
		            	// assigned to whichever of these tags opened most recently.
		            	if(driver.equals("SwingID")) {
		            		
		            		currentSwingID = xpp.getText();
		            		
		            		
		            	} else if(driver.equals("Path")) {
		            		
		            		currentPath = xpp.getText();
	            		
		            	} else if(driver.equals("Description")) {
		            		
		            		currentDescription = xpp.getText();
	            		
		            	} else if(driver.equals("StatusID")) {
		            		
		            		currentStatusID = xpp.getText();
		            		
		            		
		            		
		            	} else if(driver.equals("Instructor")) {
		            		
		            		currentInstructor = xpp.getText();
		            		
		            		
		            		
		            	} else if(driver.equals("Date")) {
		            		
		            		String currentDate = xpp.getText();
		            		
		            		// A non-numeric Date throws NumberFormatException, which aborts the
		            		// parse in the generic catch.
		            		long d = Long.parseLong(currentDate);
		            		
		            		// stored date is the server value shifted by four hours
		            		newdate = d + 14400L;
		            		
		            		
		            		
		            	} else if(driver.equals("Academy")) {
		            		
		            		currentAcademyID = xpp.getText();
		            		
		            	}
		            }   
		     
	        		eventType = xpp.next();
		        }   
		        // The delete runs only when rows were marked at the start and the parse reached
		        // END_DOCUMENT without cancellation.
		        if(!ccemail && !isCancelled())
		        	application.getApplicationContext().getContentResolver().delete(Uri.parse(
							"content://" + application.getApplicationContext().getPackageName() + ".library.db/delete_swings_mark/"), null, null);
				return null;
			}
			catch(SocketTimeoutException t) {
				// The message is posted to the main looper.
				if(application.getApplicationContext() != null) {
					// The dialog is built on the application object. Any exception from show() is
					// swallowed, so a failure to display it does not crash the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							
							Dialog Progress_Dialog = new AlertDialog.Builder(application).setTitle(application.getString(R.string.error))
							        .setPositiveButton(application.getString(R.string.ok), null).setMessage(application.getString(R.string.Locker3)).create();
							try {
								Progress_Dialog.show();
							} catch (Exception bug) {
								
							}
						}
					});
				}
			}
			catch(Exception e)
			{
				// Covers parse errors, number format errors, provider errors and other I/O
				// failures. Records written before the failure remain in the provider.
				e.printStackTrace();
				if(application.getApplicationContext() != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							
							Dialog Progress_Dialog = new AlertDialog.Builder(application).setTitle(application.getString(R.string.error))
							        .setPositiveButton(application.getString(R.string.ok), null).setMessage(application.getString(R.string.Drills4)).create();
							try {
								Progress_Dialog.show();
							} catch (Exception bug) {
								
							}
						}
					});
				}
			}
			
		} else {
			// Offline case: the reconnect message is posted the same way as the error dialogs
			// above.
			if(application.getApplicationContext() != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
						public void run()
						{
							Dialog Progress_Dialog = new AlertDialog.Builder(application).setTitle(application.getString(R.string.error))
							        .setPositiveButton(application.getString(R.string.ok), null).setMessage(application.getString(R.string.network_reconnect)).create();
							try {
								Progress_Dialog.show();
							} catch (Exception e) {
								
							}
							return;
						}
				});		
			}
		}
		return null;
	}
	
	/**
	 * Does nothing, so completion is not signalled to any caller.
	 */
	protected void onPostExecute(final String result)
	{
		return;
	}

}
