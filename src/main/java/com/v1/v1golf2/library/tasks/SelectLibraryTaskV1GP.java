/*
 * Downloads an XML list of model and drill swing records on a background thread and rebuilds the
 * matching local rows through the app's content provider. doInBackground reads the whole response
 * into a string, deletes all existing model and drill entries, then pull-parses it, collecting
 * field text into local variables and acting at the end of each LockerRecord element. The
 * Instructor text picks the record kind: "NO NAME" gives a drill model (SwingType 10), "iPhone
 * Models" a video model (SwingType 4), and any other value inserts nothing. After parsing, the
 * response's hash is saved to preferences; offline, timeout and other failures are reported by
 * dialogs posted to the main looper.
 */
package com.v1.v1golf2.library.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
 * Background task whose only shared state is the application object, which supplies the context,
 * the preferences and their editor, and string resources.
 */
public class SelectLibraryTaskV1GP extends AsyncTask<String, Void, String>{

	private V1GolfLib application;	
	/**
	 * Filled on the UI thread in onPreExecute before doInBackground starts; holds "0" when the
	 * preference is absent.
	 */
	private String Login_String2 = "";
	
	public SelectLibraryTaskV1GP(V1GolfLib application) {
		this.application = application;
	}

	@Override
	protected void onPreExecute() {
		// Store the user's login ID
		Login_String2 = application.app_preferences.getString("LoggedInUser_ISA", "0");	
	}

	/**
	 * The String arguments are not read, and the result is always null, so callers get all
	 * feedback through the posted dialogs and toasts.
	 */
	@Override
	protected String doInBackground(String... args) {
        // When offline, no request is made and no local rows are touched; only the reconnect
        // dialog at the end is shown.
        boolean connected = NetworkConnectionUtils.isOnline(application.getApplicationContext());
        if (connected) {

			// Per-record accumulators, filled by TEXT events and cleared after each LockerRecord
			// end tag.
			String SwingID = "";
			String Path = "";
			String Description = "";
			String AccountType = "";
			// Stays null until a Date element is seen, so a record without one stores a null Date.
			Long Added = null;
			// Set only when Instructor is "NO NAME"; together with NoNameFlag it decides which
			// branch builds the row.
			Boolean HasARig = false;
			String Instructor = "";
			String StoreID = "";

			application.app_preferences.getString("AcademyID", "");
			String A_ID = "";

			final String urlUserSwings = "https://secure.v1golfacademy.com/android/xml_locker_md_v1gp.asp";

			try {

	            URL url = new URL(urlUserSwings);

				URLConnection ucon = url.openConnection();
				// Three seconds to connect and thirty seconds per read; either limit raises
				// SocketTimeoutException, which is caught below to show the Models3 message.
				ucon.setConnectTimeout(3000);
				ucon.setReadTimeout(30000);
				InputStream is;
				is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 1024);

				ByteArrayBuffer baf = new ByteArrayBuffer(1024);
				int current = 0;
				// Reads byte by byte from the buffered stream into a growable buffer until end of
				// stream, so the whole body is in memory before any row is deleted or parsed.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

            	/* Convert the Bytes read to a String. */
				String suu = new String(baf.toByteArray());
				bis.close();
				is.close();

				// Clear the existing Models and Drills before reloading them
				try {
					// Delete all of the Models and Drill Quick Access
					application.getApplicationContext().getContentResolver().delete(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/delete_all_model_v1gp/"), null, null);

				} catch (Exception e) {
				}

		        // Namespace awareness makes getName return local element names, which the tag
		        // comparisons below rely on.
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	             factory.setNamespaceAware(true);
	             XmlPullParser xpp = factory.newPullParser();
					 
				 xpp.setInput( new StringReader ( suu ) );
			     int eventType = xpp.getEventType();
	       
			     // Names the most recent start tag; it is cleared on every end tag so whitespace
			     // text between elements matches no field.
			     String currentTag = "";
			     Boolean NoNameFlag = false;
			     
		     // Stops at end of document or once the task is cancelled.
		     while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
		         // The loop condition also tests isCancelled, so the else branch below is reached
		         // only when cancellation lands between that test and this one.
		         if(!isCancelled()){
			         if(eventType == XmlPullParser.START_TAG) {
			        	currentTag = xpp.getName();
			         } 
			         // Get Data Values					
			         else if(eventType == XmlPullParser.TEXT) {
			             // Each TEXT event is routed by the enclosing tag name; tags not listed
			             // here are ignored.
			             if(currentTag.equals("SwingID")) {
							SwingID = xpp.getText();
						}
			             else if(currentTag.equals("Path")) {
							Path = xpp.getText();
						}
						else if(currentTag.equals("Description")) {
							Description = xpp.getText();
						}
						else if(currentTag.equals("StatusID")) {
							AccountType = xpp.getText();
						}
						else if(currentTag.equals("Instructor")) {
							Instructor = xpp.getText();
							// "NO NAME" marks a drill model and "iPhone Models" a video model; a
							// record with neither sets no flag and is skipped at its end tag.
							if(Instructor.equals("NO NAME")){
								// Drill Model
								HasARig = true;
							}
							else if(Instructor.equals("iPhone Models")){
								// Video Model
								NoNameFlag = true;
							}
						}
						else if(currentTag.equals("Date")) {
							// Non-numeric Date text throws NumberFormatException, which lands in
							// the general catch below: parsing stops, rows already inserted stay,
							// and the hash is not saved.
							Added = Long.parseLong(xpp.getText());
						}
		                else if(currentTag.equals("Academy")) {
		                	A_ID = xpp.getText();
	                	}
			            else if(currentTag.equals("StoreID")) {
							StoreID = xpp.getText();
						}        
			         }
			         else if(eventType == XmlPullParser.END_TAG ) {
			        	 // End tags of the field elements only clear the tag; a row is written
			        	 // only when the closing element is LockerRecord.
			        	 currentTag = "";
			        	  
			        	 /*
			        	  * 	Organize:
							4 = Video Model
							10 = Drill model
						*/     	  
			  			 			        	   
						if("LockerRecord".equals(xpp.getName())) {
							// Thumbnail path comes from SwingID: for example SwingID "123" gives
							// "123_model.jpg" for a drill model and "123_drill.jpg" otherwise,
							// each resolved through StorageManager.
							String getProperFilePath = "";
							
							if(HasARig == true){
								getProperFilePath = StorageManager.getProperFilePath(SwingID + "_model.jpg");  // Model Image
							}
							else{
								getProperFilePath = StorageManager.getProperFilePath(SwingID + "_drill.jpg");  // Drill Image
							}	

							Log.d("V1", getProperFilePath);
							
			  				// Drill Models
			  				if(HasARig == true){

								// The drill model counts as present when the file named by Path
								// exists under the StorageManager location.
								File DrillFile = new File(StorageManager.getProperFilePath(Path));
			  					Boolean exists = DrillFile.exists();
								// A present file gives a row marked downloaded plus an Organize
								// update on the swing; a missing one goes to the else branch,
								// which inserts a row with Downloaded_Flag 0 and leaves the swing
								// table alone.
								if(exists){
									ContentValues values = new ContentValues();
						  			values.put("SwingID", SwingID);
						  			values.put("Path", Path);
						  			values.put("Description", Description);
						  			values.put("StatusID", "0");// AccountType
						  			values.put("InstructorName",  "1");
						  			values.put("Date", Added);		
						  			values.put("AcademyID", A_ID);									  			

						  			values.put("Thumb", getProperFilePath);	
						  			values.put("DeleteFlag",  false);	  			

						  			// Organize on the video row stays 0; SwingType 10 is what
						  			// marks the drill model there.
						  			values.put("Organize", 0);
						  			values.put("SwingType", 10);			  				  				
									
									if(exists){
						  				values.put("AccountID", "0");	
						  				values.put("AccountID_ISA", "0");						  				
										values.put("Downloaded_Flag", 1);	
									}
									else{
						  				values.put("AccountID", "0");	
						  				values.put("AccountID_ISA", "0");										
										values.put("Downloaded_Flag", 0);	
									}

									values.put("Orientation", 0);
									values.put("StoreID", StoreID);
									
									// The provider URI is built from the package name, so the same
									// insert works under any package that bundles this library.
									application.getApplicationContext().getContentResolver().insert(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), values);
					                
					                // Mark the swing as a Drill Model in the swing table
					                ContentValues values1 = new ContentValues();
					       			values1.put("Organize", 10);// Drill Model			  					
					       			ContentResolver c_update_3k_table = application.getApplicationContext().getContentResolver();
					       			// Sets Organize to 10 on the swing row whose id ends the URI
					       			// path.
					       			c_update_3k_table.update(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + SwingID), values1, null, null);	
								}
			  					
				  				else{
									// File not on the device: same row as above but not marked
									// downloaded, and no swing table update.
									ContentValues values = new ContentValues();
						  			values.put("SwingID", SwingID);
						  			values.put("Path", Path);
						  			values.put("Description", Description);
						  			values.put("StatusID", "0");// AccountType
						  			values.put("InstructorName",  "1");
						  			values.put("Date", Added);		
						  			values.put("AcademyID", A_ID);									  			

						  			values.put("Thumb", getProperFilePath);	
						  			values.put("DeleteFlag",  false);	  			

						  			values.put("Organize", 0);
						  			values.put("SwingType", 10);			  				  				
									
									if(exists){
						  				values.put("AccountID", "0");	
						  				values.put("AccountID_ISA", "0");						  				
										values.put("Downloaded_Flag", 1);	
									}
									else{
						  				values.put("AccountID", "0");	
						  				values.put("AccountID_ISA", "0");										
										values.put("Downloaded_Flag", 0);	
									}

									values.put("Orientation", 0);
									values.put("StoreID", StoreID);
									
									application.getApplicationContext().getContentResolver().insert(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), values);
								
				  				}
				  			
			  				}
			  				
							else if(NoNameFlag == true){
								
  								// Existence is checked on the stripped form of Path with "mp4"
  								// appended, not on Path itself, while the row still stores Path as
  								// received.
  								String FullPath = StorageManager.getProperFilePath(UriHelper.stripFileExtension(Path) + "mp4");
  								
			  					File Vid = new File(FullPath);
			  					Boolean Video_exists = Vid.exists();

								// Found video: row marked downloaded plus an Organize update to 4;
								// missing video: row with Downloaded_Flag 0 and no update.
								if(Video_exists == true){

									
									ContentValues values = new ContentValues();
						  			values.put("SwingID", SwingID);
						  			values.put("Path", Path);
						  			
						  			values.put("Description", Description);
						  			values.put("StatusID", "0");// AccountType
						  			values.put("InstructorName",  "1");
						  			values.put("Date", Added);		
						  			values.put("AcademyID", A_ID);									  			

						  			// HasARig is false on this branch, so the thumbnail is the
						  			// "_drill.jpg" path built above.
						  			values.put("Thumb", getProperFilePath);	
						  			values.put("DeleteFlag",  false);	  			

						  			values.put("Organize", 0);		
						  			values.put("SwingType", 4); // Video Model
						  			
					  				values.put("AccountID", "0");
					  				values.put("AccountID_ISA", "0");
		  							
									if(Video_exists){
										values.put("Downloaded_Flag", 1);	
									}
									else{
										values.put("Downloaded_Flag", 0);									
									}
									values.put("Orientation", 0);
									values.put("StoreID", StoreID);
									
									application.getApplicationContext().getContentResolver().insert(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), values);
					                
					                // Mark the swing as a Video Model in the swing table
					                ContentValues values1 = new ContentValues();
					       			values1.put("Organize", 4);// 4 = Video Model			  					
					       			ContentResolver c_update_3k_table = application.getApplicationContext().getContentResolver();
					       			// Marks the swing row as a Video Model by SwingID, as the
					       			// drill branch does with 10.
					       			c_update_3k_table.update(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + SwingID), values1, null, null);	
								}
								else {
									// Video not on the device: the row is still inserted so the
									// model is listed, with Downloaded_Flag 0.
									ContentValues values = new ContentValues();
						  			values.put("SwingID", SwingID);
						  			values.put("Path", Path);
						  			
						  			values.put("Description", Description);
						  			values.put("StatusID", "0");// AccountType
						  			values.put("InstructorName",  "1");
						  			values.put("Date", Added);		
						  			values.put("AcademyID", A_ID);									  			

						  			values.put("Thumb", getProperFilePath);	
						  			values.put("DeleteFlag",  false);	  			

						  			values.put("Organize", 0);		
						  			values.put("SwingType", 4); // Video Model
						  			
					  				values.put("AccountID", "0");
					  				values.put("AccountID_ISA", "0");
								
									if(Video_exists){
										values.put("Downloaded_Flag", 1);	
									}
									else{
										values.put("Downloaded_Flag", 0);									
									}
									values.put("Orientation", 0);
									values.put("StoreID", StoreID);
									
									application.getApplicationContext().getContentResolver().insert(Uri.parse("content://" + application.getApplicationContext().getPackageName() + ".library.db/create_video"), values);
								}
								
							}
							
			        	   // Reset so a field missing from the next LockerRecord does not inherit
			        	   // the previous record's value.
			        	   SwingID = "";
			        	   Path = "";
			        	   Description = "";
			        	   Instructor = "";
			        	   HasARig = false;
			        	   NoNameFlag = false;
			        	   StoreID = "";
			        	   A_ID = "";
			        	   
			        	   Added = null;
				         }

			         }
			         
		         	// Advances only on this branch; the cancel branch ends the loop by forcing
		         	// END_DOCUMENT instead.
		         	eventType = xpp.next();
		         	
		         } else {
		        	// Cancellation path: the Models2 toast is posted to the main thread, and the
		        	// loop ends without throwing, so the hash below is still saved.
		        	if (application.getApplicationContext() != null) {
		        		new Handler(Looper.getMainLooper()).post(new Runnable() { 
		        			 
		   				 
		                    @Override 
		                    public void run() {                    
		                         Toast.makeText(application.getApplicationContext(),application.getString(R.string.Models2),Toast.LENGTH_LONG).show();  
		                    	 onPostExecute(null);
		                    }     	               
		               });
		        	}
		        	 	
					 eventType = XmlPullParser.END_DOCUMENT;
	
				 }
		         
		         }
		         

		         // Saves String.hashCode of the whole response text and clears the changed flag;
		         // commit writes synchronously and runs on every exit from the loop without an
		         // exception, cancellation included.
		         application.editor.putInt("modelsDrillsHash", suu.hashCode());	         
				 application.editor.putBoolean("modelsDrillsChanged", false);
				 application.editor.commit();
		         
				} catch(SocketTimeoutException e) {
					// Timeout path: the dialog is built on the main looper with the application as
					// its context; any exception from show() is swallowed, so this failure can end
					// with no message.
					if (application.getApplicationContext() != null) {
		        		 new Handler(Looper.getMainLooper()).post(new Runnable() { 		    				 
		    				 
		                     @Override 
		                     public void run() {                    
		                        	 AlertDialog dg = new AlertDialog.Builder(application)
		                             .setTitle(application.getString(R.string.error))
		                             .setPositiveButton(application.getString(R.string.ok), null)
		                             .setMessage(application.getString(R.string.Models3))
		                             .create();
		                     try {
		                       dg.show();
		                     } catch (Exception e) {
		                    	 }
		                     }     	               
		                });
		        	}
					
		        }catch(Exception e) {
	
					// Any other failure, such as I/O, XML parsing, a bad Date or a provider error,
					// shows Drills4; if it came after the delete, the table holds only the records
					// inserted so far and the hash is left unchanged.
					if (application.getApplicationContext() != null) {
		        		new Handler(Looper.getMainLooper()).post(new Runnable() { 		    				 
		    				 
		                    @Override 
		                    public void run() {                    
		                   	 AlertDialog dg = new AlertDialog.Builder(application)
		                             .setTitle(application.getString(R.string.error))
		                             .setPositiveButton(application.getString(R.string.ok), null)
		                             .setMessage(application.getString(R.string.Drills4))
		                             .create();
		                    try {
		                      dg.show();
		                    } catch (Exception e) {
		                   	 }
		                    }     	               
		               });
		        	}

		         }	        
			        
		}
        else {
        	// Offline path: the reconnect message is posted to the main thread, again with any
        	// exception from show() swallowed.
        	if (application.getApplicationContext() != null) {
        		new Handler(Looper.getMainLooper()).post(new Runnable() { 		    				 
        			 	   		    				 
                     @Override 
                     public void run() {                    
                    	 AlertDialog dg = new AlertDialog.Builder(application)
                             .setTitle(application.getString(R.string.error))
                             .setPositiveButton(application.getString(R.string.ok), null)
                             .setMessage(application.getString(R.string.network_reconnect))
                             .create();
                     try {
                       dg.show();
                     } catch (Exception e) {
                    }
                     }     	               
                });
        	}      
		}
        
		// Reached on every path, including after failures, since all errors are caught above.
		return null;
	}
	
	
	/**
	 * Returns at once; the result is always null and all user feedback has already been posted
	 * from doInBackground.
	 */
	@Override
	protected void onPostExecute(final String result) {
		return;
	}

}
