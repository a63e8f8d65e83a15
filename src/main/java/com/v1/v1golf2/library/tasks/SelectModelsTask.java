/*
 * Downloads the model video list as XML, clears the existing models in the content provider, and
 * inserts a row for each LockerRecord whose Instructor is "NO NAME". The current swing ID and
 * status ID are kept in fields of the LibraryActivity rather than in locals. After the parse loop
 * ends, the reply hash is saved and "1" is returned. onPostExecute then starts SelectDrillsTask
 * with the same ISA ID. On any exception, an error dialog is posted via runOnUiThread, null is
 * returned, and the drills task is not started.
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
import com.v1.v1golf2.library.util.Utils;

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

public class SelectModelsTask extends AsyncTask<String, Void, String>{
	
	/**
	 * Used as the PurchaseAccount parameter for packages other than the baseball one, and passed
	 * on to SelectDrillsTask.
	 */
	private String Login_String2= "";
	
	/**
	 * Receives the models hash and the changed flag. AcademyID is read from the activity's own
	 * app_preferences instead.
	 */
	private SharedPreferences app_preferences;
	
	private LibraryActivity libraryActivity;


	public SelectModelsTask(LibraryActivity libraryActivity, String ISAParam, SharedPreferences preferences)
	{
		this.libraryActivity = libraryActivity;								
		this.app_preferences = preferences;
		this.Login_String2 = ISAParam;
	}
	
	
	protected void onPreExecute() {
		Log.d("V1", "loading models");

	}

	protected String doInBackground(final String...args)
	{
		// These activity fields are cleared before the download, so they are already empty if the
		// request fails.
		libraryActivity.currentSwingID = "";
		libraryActivity.currentStatusID = "";
		
		// storeID changes per record. deleteFlag, orientation and videoType are fixed for every
		// model row. orientation (0) is also reused as Organize, and as Downloaded_Flag when the
		// file is missing.
		String storeID = "";
	    
		Boolean deleteFlag=false;
		Integer orientation=0;
		Integer videoType=10;
		
		String academyselect = libraryActivity.app_preferences.getString("AcademyID", "");
		
			try {

				String urlString = "";
				
				urlString = 	"https://secure.swingvault.example/android/xml_locker_md_new2.asp?App=" + Utils.getAppCode(libraryActivity);
				
				URL text;
				
				// The baseball package sends the purchased account from Utils as PurchaseAccount.
				// All other packages send the ISA ID given to the constructor.
				if(libraryActivity.getPackageName().equals("com.v1sports.v1baseball")) {
					text = new URL(urlString + "&SportID=" + Utils.getSportId(libraryActivity) + 
							"&ModelsAccount=" + Utils.getModelsAccount(libraryActivity) +				
        					"&AcademyID=" + academyselect + "&PurchaseAccount=" + Utils.getPurchasedAccount(libraryActivity));
				} else {
					text = new URL(urlString + "&SportID=" + Utils.getSportId(libraryActivity) + 
							"&ModelsAccount=" + Utils.getModelsAccount(libraryActivity) +				
        					"&AcademyID=" + academyselect + "&PurchaseAccount=" + Login_String2);
				}
				
				Log.d("V1", text.toString());
				
				URLConnection connection = text.openConnection();
			    // Connect and read timeouts raise SocketTimeoutException, which is handled with
			    // the Models3 dialog.
			    connection.setConnectTimeout(3000);
			    connection.setReadTimeout(30000);
				InputStream instream = connection.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(instream, 1024);
				ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);
			    int current = 0;
			    
			    byte[] buffer = new byte[50];
			    
			    // Copies the reply in 50-byte chunks. The text is then decoded with the platform
			    // default charset.
			    while ((current = inStream.read(buffer, 0, buffer.length)) != -1) {
			    	baf.write(buffer, 0, current);
			    }
			    
			    
			    String temp = new String(baf.toByteArray());
			    
				
				
				inStream.close();
				instream.close();
				
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        
		        XmlPullParser xpp = factory.newPullParser();

		        xpp.setInput(new StringReader(temp));
		        
		    // Any failure of the delete is swallowed so that inserting still proceeds. A later
		    // parse failure leaves the models cleared and only partly refilled.
		    try{
		    	// The com.v1.v1golf2 package clears its models with a different provider path than
		    	// other packages. The clear runs only after the reply is downloaded.
		    	if(libraryActivity.getPackageName().equals("com.v1.v1golf2")) {
		    		libraryActivity.getContentResolver().delete(Uri.parse(
		    				"content://" + libraryActivity.getPackageName() + ".library.db/delete_all_model_nonv1gp/"), null, null);
		    	} else {
			    	libraryActivity.getContentResolver().delete(Uri.parse(
			    			"content://" + libraryActivity.getPackageName() + ".library.db/delete_all_model/"), null, null);
		    	}
		    	} catch(Exception e) {
		    		
		    	}
		        
		        int eventType = xpp.getEventType();
	        	String driver = "";
	        	
	        	Long newdate = null;

	        	// Stays false unless some Instructor text in the current record equals "NO NAME"
	        	// exactly. Records without that value are not stored.
	        	boolean NoNameInstructor = false;
	        	String currentPath = "";
            	String currentDescription = "";
            	String currentAcademyID = "";
		            
			            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
			            	
			            	if(!isCancelled()) {
			            	
				            	if(eventType == XmlPullParser.START_TAG) 
				                {
				            		driver = xpp.getName();
				                	
				                }
				                else if(eventType == XmlPullParser.END_TAG) 
				                {
				                	// Clearing driver at every end tag means text that follows a
				                	// closing tag is never assigned to a field.
				                	driver = "";
				                	if(xpp.getName().equals("LockerRecord")) { 
				                		String currentThumb="";
				                		
				                		// Thumbnail name is the swing ID plus "_model.jpg". For
				                		// example, swing 42 gives "42_model.jpg".
				                		currentThumb = libraryActivity.currentSwingID + "_model.jpg"; 
		            			    	
			                			if(NoNameInstructor) {
			                				// A model file already present is inserted with
			                				// Downloaded_Flag 1 and then has its Organize value
			                				// set to 10. Otherwise the row is inserted with
			                				// Downloaded_Flag 0.
			                				if(new File(StorageManager.getProperFilePath(currentPath)).exists()) { 
			                					
			    			            		ContentValues cv = new ContentValues();
			    								cv.put("SwingID", libraryActivity.currentSwingID);
			    								cv.put("Path", currentPath);
			    								cv.put("Description", currentDescription);
			    								cv.put("StatusID", "0");
			    								cv.put("InstructorName", "1");
			    								cv.put("Date", newdate);
			    								cv.put("AcademyID", currentAcademyID);
			    								cv.put("Thumb", currentThumb);
			    								cv.put("DeleteFlag", deleteFlag);
			    								cv.put("Organize", orientation);
			    								cv.put("SwingType", videoType);
			    								cv.put("AccountID", "0");
			    								cv.put("AccountID_ISA", "0");
			    								cv.put("Downloaded_Flag", 1);
			    								cv.put("Orientation", orientation);
			    								cv.put("StoreID", storeID);
			    								
			    								libraryActivity.getContentResolver().insert(Uri.parse(
			    										"content://" + libraryActivity.getPackageName() + ".library.db/create_video"), cv);
			    								

			    							    ContentValues cv4 = new ContentValues();
			    							    cv4.put("Organize", 10);
			    								libraryActivity.getContentResolver().update(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/update_swing_misc/" + libraryActivity.currentSwingID), cv4, null, null);
			    					      	
			                				} else {
			                					ContentValues cv = new ContentValues();
	    				                		cv.put("SwingID", libraryActivity.currentSwingID);
	    				                		cv.put("Path", currentPath);
	    				                		cv.put("Description", currentDescription);
	    				                		cv.put("StatusID", "0");
	    				                		cv.put("InstructorName", "1");
	    				                		cv.put("Date", newdate);
	    				                		cv.put("AcademyID", currentAcademyID);
	    				                		cv.put("Thumb", currentThumb);
	    				                		cv.put("DeleteFlag", deleteFlag);
	    				                		cv.put("Organize", orientation);
	    				                		cv.put("SwingType", videoType);
	    				                		cv.put("AccountID", "0");
	    				                		cv.put("AccountID_ISA", "0");
	    				                		cv.put("Downloaded_Flag", orientation);
	    				                		cv.put("Orientation", orientation);
	    				                		cv.put("StoreID", storeID);
	    				                		
	    				                		

	    				                		libraryActivity.getContentResolver().insert(Uri.parse(
	    										"content://" + libraryActivity.getPackageName() + ".library.db/create_video"), cv);

			                				}
			                			}
				                		// Resets every per-record value, including the activity's
				                		// fields, before the next LockerRecord.
				                		libraryActivity.currentSwingID = "";
				                		libraryActivity.currentStatusID = "";
				                		currentDescription = "";
				                		NoNameInstructor = false;
				                		currentPath = "";
				                		currentAcademyID = "";
				            			storeID = "";
				            			newdate = null;
				                	}
				                } else if(eventType == XmlPullParser.TEXT) 
				                { 
				                	// Unlike the locker sync, whitespace text is not filtered
				                	// here. Such text arrives while driver is empty or names an
				                	// unhandled tag, so it is ignored.
				                	if(driver.equals("SwingID")) {
				                		
				                		libraryActivity.currentSwingID = xpp.getText();
				                		
				                		
				                	} else if(driver.equals("Path")) {
				                		
				                		currentPath = xpp.getText();
			                		
				                	} else if(driver.equals("Description")) {
				                		
				                		currentDescription = xpp.getText();
			                		
				                	} else if(driver.equals("StatusID")) {
				                		
				                		libraryActivity.currentStatusID = xpp.getText();
				                		
			                		} else if(driver.equals("Instructor")) {
				                		
				                		// The comparison is exact and case-sensitive.
				                		if(xpp.getText().equals("NO NAME"))
				                			NoNameInstructor = true;
				                		
			                		}  else if(driver.equals("Date")) {
			                		
				                		String currentDate = xpp.getText();
				                		
			                			// The date is stored as parsed, with no offset. A
			                			// non-numeric value throws into the generic catch.
			                			long d = Long.parseLong(currentDate);
				                		
			                			newdate = d;
				                		
			                		}  else if(driver.equals("Academy")) {
			                		
				                		currentAcademyID = xpp.getText();
							            
			                		}  else if(driver.equals("StoreID")) {
			                		
				                		storeID = xpp.getText();
							            
			                		}
				                }   
				     
				                eventType = xpp.next();
			            	} else {
			            		// Reached only when cancellation lands between the loop check and
			            		// this check. Setting END_DOCUMENT ends the loop, and
			            		// onPostExecute(null) does nothing because the result is null.
			            		eventType = XmlPullParser.END_DOCUMENT;
			            		libraryActivity.runOnUiThread(new Runnable() 
					            {
					                public void run() 
					                {
					                	
					                	Toast.makeText(libraryActivity.getApplicationContext(),libraryActivity.getString(R.string.Models2),Toast.LENGTH_LONG).show();
	
					                	onPostExecute(null);
					                }
					            });
					            
			            	}
				        }
				        
				        // Runs whenever the loop ends, including after cancellation, so the hash
				        // is saved even if not every record was processed.
				        SharedPreferences.Editor drillEditor = app_preferences.edit();
						drillEditor.putInt("modelsDrillsHash", temp.hashCode());
						drillEditor.putBoolean("modelsDrillsChanged", false);
						drillEditor.commit();
		            return "1";
			}
			catch(SocketTimeoutException t) {
				libraryActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						
						Dialog Progress_Dialog = new AlertDialog.Builder(libraryActivity).setTitle(libraryActivity.getString(R.string.error))
						            .setPositiveButton(libraryActivity.getString(R.string.ok), null).setMessage(libraryActivity.getString(R.string.Models3)).create();
						try {
							Progress_Dialog.show();
						} catch (Exception e) {
							
						}
					}
				});
			}
			catch(Exception e)
			{
				// Shows the Drills4 message for parse, provider or I/O failures. Exceptions while
				// showing it are swallowed.
				libraryActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try {
							Dialog Progress_Dialog = new AlertDialog.Builder(libraryActivity).setTitle(libraryActivity.getString(R.string.error))
							            .setPositiveButton(libraryActivity.getString(R.string.ok), null).setMessage(libraryActivity.getString(R.string.Drills4)).create();
							Progress_Dialog.show();
						} catch (Exception e) {
							
						}
					}
				});
			}
		
		
		return null;
	}
	
	/**
	 * Only a non-null result, which doInBackground returns as "1" after the loop, chains into the
	 * drills download.
	 */
	protected void onPostExecute(final String result)
	{
		if(result != null) {
			SelectDrillsTask thread2 = new SelectDrillsTask(libraryActivity, Login_String2);
	    	
			try {
		        // Running on the thread pool lets the drills task start without waiting behind
		        // other tasks on the serial executor. Failures to start are logged, not rethrown.
		        thread2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						    	
			} catch (Exception e) {
		   	
				Log.e("TAG", e.getMessage());
			}
		}
		
		return;
	}

}
