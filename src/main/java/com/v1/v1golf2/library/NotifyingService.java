/*
 * Runs a background loop that polls a remote server, syncs the user's swing locker into the app's
 * content provider and posts notifications. Each pass reads the account ids from shared
 * preferences, downloads the locker XML and, only when its hash differs from the one saved last
 * time, parses it record by record. It then inserts or updates swings and counts those that are
 * new or changed for one summary notification. Still in the same pass, it checks the first queued
 * encode job and notifies when the server reports it finished or failed, then sleeps for the
 * configured interval. onCreate builds the worker thread, onStart starts it, and onDestroy clears
 * running, nulls notifyingThread and interrupts the sleep so the loop ends.
 */
package com.v1.v1golf2.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotifyingService extends Service {
	
	/**
	 * Each kind of notification reuses one fixed id, so a newer swing or encode notification
	 * replaces the older one of the same kind.
	 */
	private static int SWING_NOTIFICATIONS = 481516;
	private static int ENCODE_NOTIFICATIONS = 2342;

	/**
	 * Assigned by the worker thread when run begins, so they stay null until the thread has
	 * started; every preference read and write below goes through these.
	 */
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	
	/**
	 * Reread from preferences on every pass, so a login change is picked up at the next poll; an
	 * absent key yields "0", not an empty string.
	 */
	private String Login_String = "";
	private String Login_String2 = "";
	
    // this thread is used for
    // the service
    private Thread notifyingThread;
    
    // notification manager
    private NotificationManager mNM;
    
    /**
     * The worker loop keeps polling while this is true; onDestroy sets it to false.
     */
    boolean running = true;

    String[] CURSOR_COLUMNS = new String[] {
    		"_id",
    		"ThumbPath", 
    		"SwingID", 
    		"StatusID",
    		"Academy",
    		
	};
	
	Object[] rowObject;
	
	MatrixCursor thumbnails = new MatrixCursor(CURSOR_COLUMNS);
    
    /**
     * Polls the swing locker and the encode queue until the service is destroyed.
     */
    private Runnable mTask = new Runnable() {

        // Locals are declared once outside the loop, so notFlash and returnedSwings carry over
        // between passes until the notification step clears them.
        public void run() {
        	
        	InputStream is;
    		BufferedInputStream bis;
    		ByteArrayBuffer baf;
            String result;
            
            String encodestatus = "";
            String downName = "";
            String elementName = "";
            
            String swingID = "";
            String description = "";
        	String status = "";
        	String Instructor = "";
        	Long date = null;
        	String path = "";
        	String thumb = "";
        	String academyID = "";
        	
        	List<String> returnedSwings = new ArrayList<String>();

        	Boolean notFlash = false;
        	Integer totals = 0;
        	Cursor fetchswing = null;
        	
        	// Preferences are fetched once per thread and the editor reused for every commit in
        	// the loop.
        	app_preferences = PreferenceManager.getDefaultSharedPreferences(NotifyingService.this);
        	editor = app_preferences.edit();
        	
            while (running) {            	
            	
            	Login_String = app_preferences.getString("LoggedInUser", "0");
	        	Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
            	
                // Hash of the last locker response that was parsed to the end; 0 when none has
                // been saved yet.
                int swingsHash = app_preferences.getInt("lockerHash", 0);
        		
        		// A stored login value containing any of these words makes the service stop
        		// itself; stopSelf leads to onDestroy, which clears running so the loop exits at
        		// its next check.
        		if (Login_String.contains("operation") 
        				|| Login_String.contains("Network")
        				|| Login_String.contains("Connection")
        				|| Login_String.contains("Host")) 
        		{
        			
        			stopSelf();
        			
        		} 
        		else 
        		{
            	
		        	// The locker is polled when either account id is non-empty; both ids go into
		        	// the query string as they are.
		        	if(!Login_String.equals("") || !Login_String2.equals("") )
		        	{
			        	
			        	try 
				    	{
				    		URL url = new URL("https://api.swingsync.example/android/xml_locker2.asp?V1GA_AccountID=" + Login_String + "&ISA_AccountID=" + Login_String2);
					    	URLConnection urlConnection = url.openConnection();
					    	// Connecting may take up to 3 seconds and reading up to 30 seconds
					    	// before an exception sends control to the empty catch.
					    	urlConnection.setConnectTimeout(3000);
					    	urlConnection.setReadTimeout(30000);
					    	is = urlConnection.getInputStream();
					    	bis = new BufferedInputStream(is);
				        	int current = 0;
				        	baf = new ByteArrayBuffer(50);
				        
				        	// Bytes are copied one at a time into a buffer that starts at 50 bytes
				        	// and grows as needed; the BufferedInputStream keeps this from costing
				        	// one stream read per byte.
				        	while ((current = bis.read()) != -1) {
				            baf.append((byte)current);
				        	}
				        
				        	// Decoded with the platform default charset.
				        	result = new String(baf.toByteArray());
							
							// An unchanged response has an equal hash, so the parse and all
							// provider writes are skipped.
							if (swingsHash != result.hashCode()) 
		        			{
		        				// Instantiate a parser factory  
								XmlPullParserFactory factory;
								
								int eventType = 0;
								
								ContentResolver x = getContentResolver();
								// Marks this account's swings before parsing; each swing written
								// below sets DeleteFlag to false, and delete_swings_mark is called
								// once the whole response has been parsed.
								x.update(Uri.parse("content://" + getPackageName() + ".library.db/update_swings_mark/" + Login_String + "/" + Login_String2 ), null, null, null);
								
								factory = XmlPullParserFactory.newInstance();
								// Set the factory to be namespace aware  
								factory.setNamespaceAware(true);
								// Create the pull parser  
								XmlPullParser xpp = factory.newPullParser();
								// Set new input for the parser  
					
									xpp.setInput(new StringReader (result));
									eventType = xpp.getEventType();
								
									// elementName keeps the name of the last start tag, and each
									// text event is stored in the field of that name.
									while (eventType != XmlPullParser.END_DOCUMENT)
				                  	{
										if (eventType == XmlPullParser.START_TAG) {
											elementName = xpp.getName();
										} else if (eventType == XmlPullParser.TEXT) {
											if (elementName.equals("SwingID")) {
												swingID = xpp.getText();
												
											} else if (elementName.equals("Description")) {
												description = xpp.getText();
												
											} else if (elementName.equals("StatusID")) {
												status = xpp.getText();
												
											} else if (elementName.equals("Instructor")) {
												Instructor = xpp.getText();
												
											} else if (elementName.equals("Date")) {
												date = Long.parseLong(xpp.getText());
												
											} else if (elementName.equals("Path")) {
												path = xpp.getText();
												
											} else if (elementName.equals("Academy")) {
												// Academy acts as the end of a record: the swing is
												// written when its Academy text arrives, so each
												// record must list Academy after its other fields.
												academyID = xpp.getText();
												
												// swings with a status of 4 or higher are skipped
												if (Integer.parseInt(status) < 4) {
												
												// Looks up the local copy of this swing by SwingID
												// and academy id.
												fetchswing = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_swingid/" + swingID + "/" + academyID), null, null, null, null);
												
												// Thumbnail name depends on status, e.g. swing 1234
												// with status "3" gets "1234_A.jpg", and with status
												// "2" gets "1234_V.jpg".
												if(status.equals("3")) {
													thumb = swingID + "_A.jpg";
												} else {
													thumb = swingID + "_V.jpg";
												}
												
												// A swing not yet stored is always counted for the
												// notification.
												if (fetchswing.getCount() == 0) {
													
							          	    		notFlash = true;
							          	    		returnedSwings.add(swingID);
							          	    		
													// Statuses 0 to 3 choose the label; any other value
													// leaves downName as it was.
													switch (Integer.parseInt(status)){
													case 0:
														downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.neww) ;
														break;
													case 1:
														downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.assigned);
														break;
													case 2:
														downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.accepted);
														break;
													case 3:
														downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.analyzed);
														break;
													}

												} else 	{
													
													// A stored swing is counted when its status changed
													// to anything but "1", or when the server
													// description differs from a stored one that
													// contains "Unbilled".
													if((!status.equals(fetchswing.getString(fetchswing.getColumnIndexOrThrow("StatusID"))) && !status.equals("1")) || (!description.equals(fetchswing.getString(fetchswing.getColumnIndexOrThrow("Description"))) && fetchswing.getString(fetchswing.getColumnIndexOrThrow("Description")).contains("Unbilled"))) { 
														
														notFlash = true;
									          	    	returnedSwings.add(swingID);
														
														switch (Integer.parseInt(status)){
														case 0:
															downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.neww) ;
															break;
														case 1:
															downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.assigned);
															break;
														case 2:
															downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.accepted);
															break;
														case 3:
															downName = getString(R.string.swing_pound) + swingID + " - " + getString(R.string.analyzed);
															break;
														}
													}
													
												}
												
												// A stored swing is updated in place; the stored
												// description is kept unless it contains "Unbilled"
												// and the server sends a different one. E.g. stored
												// "Unbilled lesson" with server "Lesson 5" keeps
												// "Lesson 5".
												if (fetchswing.getCount() > 0) {
													
													if ((description.equals(fetchswing.getString(fetchswing.getColumnIndexOrThrow("Description")))) || (!fetchswing.getString(fetchswing.getColumnIndexOrThrow("Description")).contains("Unbilled"))) {
														description = fetchswing.getString(fetchswing.getColumnIndexOrThrow("Description"));
													}
													
													ContentValues values = new ContentValues();
						          		  	      	values.put("Path", path);
						          		  	      	values.put("Description", description);
						          		  	      	values.put("StatusID", status);
						          		  	      	values.put("InstructorName", Instructor);
						          		  	      	values.put("Date", date);
						          		  	      	values.put("AcademyID", academyID);
						          		  	      	values.put("Thumb", thumb);
						          		  	      	values.put("DeleteFlag", false);
									         		x.update(Uri.parse("content://" + getPackageName() + ".library.db/update_swing_swingid/" + swingID), values, null, null);
													
												} else {
													
													// A new swing is inserted with fixed starting values
													// (SwingType 9, zero flags) and both account ids.
													ContentValues values = new ContentValues();
						          		  	      	values.put("SwingID", swingID);
						          		  	      	values.put("Path", path);
						          		  	      	values.put("Description", description);
						          		  	      	values.put("StatusID", status);
						          		  	      	values.put("InstructorName", Instructor);
						          		  	      	values.put("Date", date);
						          		  	      	values.put("AcademyID", academyID);
						          		  	      	values.put("Thumb", thumb);
					          		  	      		values.put("DeleteFlag", false);
						          		  	      	values.put("Organize", 0);
						          		  	      	values.put("SwingType", 9);
						          		  	      	values.put("AccountID", Login_String);
													values.put("AccountID_ISA", Login_String2);
					          		  	      	values.put("Downloaded_Flag", 0);
					          		  	      	values.put("Orientation", 0);
					          		  	      	values.put("StoreID", 0);
				          		  	      		x.insert(Uri.parse("content://" + getPackageName() + ".library.db/create_video"), values);
													
												}
												}
												// Closed after each record, so one cursor at most is
												// open during the parse.
												if (fetchswing != null) {
													fetchswing.close();
												}
												// Clears the per-record fields so the next record
												// does not inherit them.
												swingID = "";
												description = "";
												status = "";
												Instructor = "";
												date = null;
												path = "";
											}
										}
										eventType = xpp.next();
				                  	}
								// The hash is saved only after the whole document parsed; an
								// exception aborts before this point, so the next pass parses the
								// same response again.
								editor.putInt("lockerHash", result.hashCode());   
								x.delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_swings_mark/" ), null, null);	
						        editor.commit();
		        			} 	
				    }							
				    catch (OutOfMemoryError | Exception e) 
				    { 
				    }
				        
		        	// notifyingThread is null after onDestroy, so no swing notification is posted
		        	// once the service is being torn down.
		        	if (notifyingThread != null) { 
		        	    
		        		if (notFlash) 
		        		{
		        	
		        			// currentNotifications is a running count that adds up across passes,
		        			// e.g. a stored 2 plus 1 newly changed swing saves 3.
		        			totals = app_preferences.getInt("currentNotifications", 0);
				            editor.putInt("currentNotifications", totals + returnedSwings.size());
				            editor.commit();
		        	
			        		Boolean value = app_preferences.getBoolean("notify", true);
							if (value==true) {
		        				
								// A total above one replaces the single-swing text with a count,
								// e.g. "swings updated: 3"; a total of exactly one keeps the
								// per-swing label from the switch.
								if ((totals + returnedSwings.size()) > 1) 
								{
									downName = getString(R.string.swings_updated) + ": " + (totals + returnedSwings.size());
								}
		        	      
								showNotification(R.drawable.icon_2_notify, downName);   
		        				
		        			}
		        	      
		        			// The list and flag are cleared only here, so swings counted while
		        			// notifications are off are still cleared, but the count in
		        			// preferences still grows.
		        			returnedSwings.clear();
		        	  
		        			notFlash = false;
		        	      
				      	}
		        	}
		        	}
			    		   
			    	// The encode queue is checked on every pass, whether or not the locker was
			    	// polled; only the first row returned is handled per pass.
			    	Cursor Queued = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_recent_queued/"),
			    			new String[] {"_id", "MediaID", "Path", "SwingID", "SwingType", "AcademyID", "Description"}, null, null, null);
					
					String media_id = "";
					String queued_path = "";
					String swing_id = "";
					Integer swing_type = 0;
					String academy_id = "";
					String academy_name = "";
					
					if(Queued != null) {
						if(Queued.getCount() > 0) {
							
						Queued.moveToFirst();
						
						// Columns 1 to 6 are read by position, in the order of the projection
						// asked for above. Column 0 is not used.
						media_id = Queued.getString(1);
						// Column positions 2 to 6 follow the projection order: Path, SwingID,
						// SwingType, AcademyID, Description.
						queued_path = Queued.getString(2);
						swing_id = Queued.getString(3);
						swing_type = Queued.getInt(4);
						academy_id = Queued.getString(5);
						academy_name = Queued.getString(6);
						
						encodestatus = "";
						try
				    	{
				    		// The server answers with a first line of the form key=value and the
				    		// text after "=" becomes the status, e.g. "x=Finished" gives
				    		// "Finished".
				    		URL url = new URL("https://api.swingsync.example/android/encode.asp?MediaID=" + media_id);
				        
					    	URLConnection urlConnection = url.openConnection();
					    	urlConnection.setConnectTimeout(3000);
					    	urlConnection.setReadTimeout(30000);
					    	is = urlConnection.getInputStream();
					    	bis = new BufferedInputStream(is);
					    	
					    	InputStreamReader inputreader = new InputStreamReader(bis);
				        		          
					    	BufferedReader bufferedreader = new BufferedReader(inputreader);
					    	
				        	String line = bufferedreader.readLine();
				        	String[] tokens = line.split("=");
				        	encodestatus = tokens[1];
				        	
					    	try {
					    		bufferedreader.close();
					            bis.close();
					            is.close();
					     }
					     catch(Exception e) {               
					     }  
						}
						catch (Exception e) 
						{ 
						}
						
						// encodestatus is cleared before each request, so a failed request leaves
						// it empty.
						boolean error = false;
						// An "Error" reply is treated like completion but shown with the failure
						// text and a tap action that carries no swing data.
						if(encodestatus.equals("Error")) {
							error = true;
						}
						
						// Any other status, including the empty one left by a failed request,
						// keeps the queued row so it is polled again next pass.
						if(encodestatus.equals("Finished") || error) {
							
							Boolean value = app_preferences.getBoolean("notify", true);
							if (value==true) {
								showNotification2(R.drawable.icon_2_notify, swing_id, queued_path, swing_type, error, academy_id, academy_name);
							}
							
							// Deleting the queued row by MediaID stops the same job from being
							// reported again.
							if(!media_id.equals("") && media_id != null) {
								//Delete Values
								ContentResolver x = getContentResolver(); 
								x.delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_queued/" + media_id ), null, null);
							}
							
						}
						
					}
					// Closed inside the null check, after the row has been read and acted on.
					Queued.close();
					}
					
					
					try {
		                // Interval is read each pass as a string of milliseconds, defaulting to
		                // 300000 (five minutes); the interrupt from onDestroy ends the sleep
		                // early.
		                Thread.sleep(Integer.parseInt(app_preferences.getString("notify_frequency", "300000")));
		            }
		            catch (InterruptedException e) 
		            {}
					
		            
        		}
            }
        }

    };
    
    @Override
    public void onCreate() 
    {
    	// The thread is created here but not started; onStart starts it.
    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
    	// Runs mTask on its own thread so the network and provider work stay off the main thread.
    	notifyingThread = new Thread(null, mTask, "NotifyingService");
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
        // Starts the thread only if it is not already running, so repeated start requests share
        // one loop; as a daemon it does not keep the process alive.
        if (!notifyingThread.isAlive()) 
        {
        	notifyingThread.setDaemon(true);
            notifyingThread.start();
        }

    }
    
    @Override
    public void onDestroy() 
    {
    	
    	// running is cleared before the interrupt so the loop, woken from its sleep, sees it false
    	// and exits.
    	Login_String = "";
    	running = false;
    	
    	if (notifyingThread != null) {
			// The field is nulled before interrupting, which also stops the loop from posting
			// further swing notifications.
			Thread moribund = notifyingThread;
			notifyingThread = null;
			moribund.interrupt();
		}
           // Cancel the notifications.
              mNM.cancel(SWING_NOTIFICATIONS);
              // Removes any swing and encode notification still showing when the service stops.
              mNM.cancel(ENCODE_NOTIFICATIONS);
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
    	// Clients binding to the service get mBinder.
    	return mBinder;
    }
    
    /**
     * This is the object that receives interactions from clients.
     */
    private final IBinder mBinder = new Binder() {
        // Delegates every transaction to Binder, so no extra operations are offered to bound
        // clients.
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    
    private void showNotification(int icon, String Downloaded) {
    	
    	// The data URI carries the current elapsed time, so each PendingIntent is distinct and
    	// does not reuse the extras of an earlier one; extra 5 selects the redirect target and
    	// Refresh asks for a reload.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    			new Intent(this, NotifyingRedirect.class).putExtra("NotifyRedirect", 5)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime()))
                .putExtra("Refresh", "True"),				 
                0);
    	
    
      		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
      		
            // set the notification "small" icon
      		notifyBuilder.setSmallIcon(icon);
            // specify the text that appears as the on-screen notification
      		notifyBuilder.setTicker(Downloaded);
            // specify the time the notification event occurred
      		notifyBuilder.setWhen(System.currentTimeMillis());
            // specify the notification light color/rate.
      		notifyBuilder.setLights(Color.RED, 300, 1000); 
            // specify the notification sound and vibration
      		notifyBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // specify the PendingIntent that launches the Activity when the notification is selected
      		notifyBuilder.setContentIntent(contentIntent);
      		// Title is fixed; the text is the per-swing label or the count built in the loop.
      		notifyBuilder.setContentTitle(getText(R.string.notify_title));
      		notifyBuilder.setContentText(Downloaded);
      		notifyBuilder.setAutoCancel(true);
      	                                                                       
     // Posting under SWING_NOTIFICATIONS replaces any previous swing notification.
     mNM.notify(SWING_NOTIFICATIONS, notifyBuilder.build());
     
    }
    
    /**
     * Posts the encode result: error selects the failure wording and an empty tap action,
     * otherwise the tap opens the redirect with the swing's details.
     */
    private void showNotification2(int icon, String SwingID, String swing_path, Integer swing_type, boolean error, String academy_id, String academyname) {
    	
    	Notification notification;
    	CharSequence no = "";
    	
    	// NS1 and NS3 give the text used for the ticker and content.
    	if(error) {
        	no = getString(R.string.swing_pound) + SwingID + " " + getString(R.string.NS1);
        	 notification = new Notification(icon, getString(R.string.swing_pound) + SwingID + " " + getString(R.string.NS2), System.currentTimeMillis());
        } else {
        	no = getString(R.string.swing_pound) + SwingID + " " + getString(R.string.NS3);
        	 notification = new Notification(icon, getString(R.string.swing_pound) + SwingID + " " + getString(R.string.NS4), System.currentTimeMillis());
        }
    	
        
    	notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;  // requires VIBRATE permission     
        // specify the notification light color/rate.
        notification.ledARGB = Color.RED;        
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;       
        
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;          
        // specify the PendingIntent that launches the Activity when the notification is selected
        PendingIntent contentIntent;
        
        
        if(error) {
        	// A failed encode gets a tap action built from an empty Intent, carrying no swing
        	// data.
        	contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        } else {
        	// Extra 3 selects the redirect target; the academy name travels under the Description
        	// key along with the swing's type, id, path and academy id.
        	contentIntent = PendingIntent.getActivity(this, 0,
        			new Intent(this, NotifyingRedirect.class).putExtra("NotifyRedirect", 3)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime()))
                    .putExtra("Description", academyname)
                    .putExtra("SwingType", swing_type)
                    .putExtra("SwingID", SwingID)
                    .putExtra("Path", swing_path)
                    .putExtra("AcademyID", academy_id)
                    .putExtra("Encoded", "true"),	
                    0);
        	
        }
       
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
        
        // set the notification "small" icon
        notifyBuilder.setSmallIcon(icon);
        // specify the text that appears as the on-screen notification
        notifyBuilder.setTicker(no);
        // specify the time the notification event occurred
        notifyBuilder.setWhen(System.currentTimeMillis());
        // specify the notification light color/rate.
        notifyBuilder.setLights(Color.RED, 300, 1000); 
        // specify the notification sound and vibration
        notifyBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // specify the PendingIntent that launches the Activity when the notification is selected
        notifyBuilder.setContentIntent(contentIntent);
        // Uses its own title, distinct from the swing update notification.
        notifyBuilder.setContentTitle(getText(R.string.notify_title2));
        notifyBuilder.setContentText(no);
        notifyBuilder.setAutoCancel(true);

        // A fixed id is used so onDestroy can cancel it.
        mNM.notify(ENCODE_NOTIFICATIONS, notifyBuilder.build());
        
    }

}
