package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InboxFragment_In extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	private FrameLayout viewer = null;
	private V1GolfLib application;
	//Instructor information
	static String Login_String 	= "0";
	static String Login_String2 = "0";
	
	Boolean dialogFlag = false;
	//Adapters
	EfficientAdapter mAdapter;
	
	//Connection to get the inbox over the web
	static SelectDataTask SelectDataTask_2;
	
	//Image downloaders;
	private static DrawableBackgroundDownloader drawableDownloader;
	
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	
	FragmentManager fm;
	String statusID;
	Boolean paidFlag;
	
	Boolean mDualPane;
	String mCurFilter;
	
	SwipeRefreshLayout pullToRefreshView;
	
	static int myCounter;
	
	static InboxFragment_In me;
    
    private OnInboxSelectedListener inboxSelectedListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	  
    	me = this;
    	//Get the application
    	application = (V1GolfLib) getActivity().getApplication();
        
        //Open our preferences
		app_preferences 		= PreferenceManager.getDefaultSharedPreferences(getActivity());
  	    editor = app_preferences.edit();
  	    
	    //Retrieve the IDs associated to this user
  	    Login_String =  app_preferences.getString("LoggedInUser", "0");
  	    Login_String2 =  app_preferences.getString("LoggedInUser_ISA", "0");
  	    
  	    paidFlag =  app_preferences.getBoolean("PaidFlag", true);
    }
    
   public void refreshLoader() {
	   getLoaderManager().restartLoader(0, null, this);
   }
   
   public void refreshMe() {
	   
	   //Open the connection to select the inbox data
	   SelectDataTask_2 = new SelectDataTask();
	   	// The task runs on the thread pool so it does not queue behind other AsyncTasks on the
	   	// serial executor. Exceptions on start, such as executing the same task twice, are
	   	// ignored.
	   	try {
			dialogFlag = false;
	   		SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	   	} catch (Exception e) {}
   }
   
   
	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the running download so it does not keep touching the activity after
		// the fragment is hidden.
		if (SelectDataTask_2 != null) {
			SelectDataTask_2.cancel(true);
		}
	}
	  
   	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   	{
   		viewer =  (FrameLayout)inflater.inflate(R.layout.list_view3, container, false);
        return viewer;
    }
   	
   	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
		// Attach a listener that reloads the inbox on pull to refresh
		pullToRefreshView = (SwipeRefreshLayout) getActivity().findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						
						//Open the connection to select the inbox data
						SelectDataTask_2 = new SelectDataTask();
						try {
							dialogFlag = false;
							SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {}
					}
				});
	        //Enable the select function
       		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        	//Setup our adapter
        	mAdapter = new EfficientAdapter(getActivity(), null, 2);
            setListAdapter(mAdapter);
        	//Enable the context menu
        	registerForContextMenu(getListView());
	    	// Prepare the loader.  Either re-connect with an existing one,
	        // or start a new one.
			getLoaderManager().initLoader(0, null, this);
			
			//Open the connection to select the inbox data
			SelectDataTask_2 = new SelectDataTask();
			try {
			dialogFlag = true;
			SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {}
    }
   	
	// In the case the user single-clicks the item
    @Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
    		// The adapter cursor is moved to the tapped row so SwingID and AcademyID are read from
    		// that row. Folder ID 4 is passed to the listener.
    		mAdapter.getCursor().moveToPosition(position);
    		
    		inboxSelectedListener.onInboxSelected(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("SwingID")), mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")), 4);

    		getListView().setItemChecked(position, true);
	}
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	Login_String =  app_preferences.getString("LoggedInUser", "0");
  	    Login_String2 =  app_preferences.getString("LoggedInUser_ISA", "0");
    	try {
    		getLoaderManager().restartLoader(0, null, this);
    	} catch (Exception e) { e.printStackTrace(); };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) 
    {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader with no arguments, so it is simple.
       Uri baseUri;
	   // The inbox is queried by Login_String2, the ISA instructor ID. onResume re-reads it from
	   // preferences before restartLoader is called.
	   baseUri = Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_inbox_instructor/" + Login_String2);

		CursorLoader cursorLoader = new CursorLoader(getActivity(),
                baseUri, null, null, null, null);
		return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
    {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
		// The progress container stays visible until the first cursor arrives. It is then replaced
		// by the tab layout.
		LinearLayout progressLayout = (LinearLayout) viewer.findViewById(R.id.progressContainer);
		RelativeLayout tab_layout 	= (RelativeLayout) viewer.findViewById(R.id.tab_layout);
		progressLayout.setVisibility(View.GONE);
		tab_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		try 
		{
			// The hosting activity has to implement OnInboxSelectedListener, otherwise attaching
			// fails.
			inboxSelectedListener = (OnInboxSelectedListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement OnLockerSelectedListener");
		}
	}
	
    //INTERFACES
    public interface OnInboxSelectedListener 
    {
    	public void onInboxSelected(String SwingID, String Academy, Integer getFolderID);
    }
	static class ViewHolder {
		TextView text;
		TextView text2;
		TextView academy;
		TextView swingid;
		ImageView icon;
	}
	 
	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		 
		public EfficientAdapter(Context context, Cursor c, int flag) 
		{
			// Flag 2 is CursorAdapter's FLAG_REGISTER_CONTENT_OBSERVER.
			super(context, c, flag);
			mInflater = LayoutInflater.from(context);
			
	        //Set up the image downloader
	        drawableDownloader = new DrawableBackgroundDownloader();
		}
	 
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) 
		{

			ViewHolder holder = (ViewHolder) convertView.getTag();
			int firstname_column 	= cursor.getColumnIndex("FirstName");
			int lastname_column 	= cursor.getColumnIndex("LastName");
			int description_column 	= cursor.getColumnIndex("Description");
			int dateupload_column 	= cursor.getColumnIndex("DateUpload");
			int swingid_column 		= cursor.getColumnIndex("SwingID");
			int academyid_column 		= cursor.getColumnIndex("AcademyID");
			int sport_column 		= cursor.getColumnIndex("SportID");
			int thumb_column 		= cursor.getColumnIndex("Thumb");
			int unique_id 			= cursor.getColumnIndex("_id");
			
			try 
			{
				//Display the text from the database
				String firstname 		= cursor.getString(firstname_column);
				String lastname 		= cursor.getString(lastname_column);
				String description 		= cursor.getString(description_column);
				int dateupload 		= cursor.getInt(dateupload_column);
				String swingid 			= cursor.getString(swingid_column);
				String academyid 		= cursor.getString(academyid_column);
				String sport 		= cursor.getString(sport_column);
				StorageManager.getThumbnail(cursor.getString(thumb_column));
				cursor.getInt(unique_id);
				
				//Convert the date into a localized short date format
               long datesecs = TimeUnit.MILLISECONDS.convert(dateupload, TimeUnit.SECONDS);

            CustomDateFormatter displayFormat = new CustomDateFormatter(datesecs, CustomDateFormatter.timeFormatType.SHORT);
            String formattedDate = displayFormat.format();
				
				//Replace the default thumbnail with the one downloaded from the server
        	 		
 				   DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(false)
					.build();

			
		        ImageLoader imageLoader = ImageLoader.getInstance();
		        // The thumbnail comes straight from the server for each row. It is cached on disk
		        // but not in memory.
		        imageLoader.displayImage("https://api.swinglessons.example/android/thumb_swingid3.asp?AcademyID="
		        		+ academyid + "&SwingID=" + swingid + "&Status=0", holder.icon, options);
				
				//Add the string to the second line
				holder.text2.setText(description + "\n" + formattedDate);
				
				// A row with neither name shows the unassigned label. Only one null name prints as
				// "null".
				if (firstname == null && lastname == null) {
					holder.text.setText(context.getString(R.string.v1pro_unassigned));
				} else {
					holder.text.setText(firstname + " " + lastname);
				}
				
				//Show the academy and sport
				holder.academy.setText(academyid.trim() + "/" + sport);
				
			} 
			catch (Exception e) 
			{}
		}
	 
	    // When new view is created
		// add a viewholder : be careful to inflate view someway
	    @Override
	    public View newView(Context context, Cursor c, ViewGroup parent) 
	    {
	        View convertView = mInflater.inflate(R.layout.locker_item, parent, false);
	        
	        ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon2);
				holder.text = (TextView) convertView.findViewById(R.id.firstLine);
				holder.text2 = (TextView) convertView.findViewById(R.id.secondLine);
				holder.academy = (TextView) convertView.findViewById(R.id.academy);
				holder.swingid = (TextView) convertView.findViewById(R.id.swingid);
				
				convertView.setTag(holder);
				
				// Each view is bound as soon as it is created, because the holder must exist
				// before bindView reads it.
				bindView(convertView, context, c);
			return convertView;
	    }
	}
	
	//Background task to download a swing thumbnail and save it to a file
	
	private class CreateThumbnail extends AsyncTask<String, Integer, String>
	{
	    protected String doInBackground(String... urls) 
		{
	    	//Only run this if we have internet access
	        if (NetworkConnectionUtils.isOnline(getActivity()))
	        {

	    		/*
	    		 * Download the latest thumbnail (first frame of swing video)
	    		 */
		    	URL picture_url = null;
		    	BufferedInputStream picture_buffer = null;
		    	    		
	    		//Get the latest picture_url in a std String variable
		    	String picture_url_String = null;
	    		try 
	    		{
	    	        picture_url = new URL("https://api.swinglessons.example/android/thumb_swingid2.asp?AcademyID="
	    	        		+ urls[3] + "&SwingID=" + urls[1] + "&Status=" + urls[2]);    	          

	    	        //Download the page holding the picture url
	    	        URLConnection picture_connection = picture_url.openConnection();
	    	        InputStream picture_stream = picture_connection.getInputStream();
	    	        
	    	        //Set up a buffered reader so the URL stream doesn't jam
	    	        picture_buffer = new BufferedInputStream(picture_stream, 1024);
	    			
	    	        //Set up a bytearraybuffer so the data is human-readable
	    	        ByteArrayOutputStream bs = new ByteArrayOutputStream(50);
	    	        
	    	        int i;
	    	        byte[] buf = new byte[50];
	    	        while((i = picture_buffer.read(buf, 0, 50))!= -1)
	    	        {
	    	            bs.write(buf, 0, i);
	    	        }
	    	        // The response body is itself the URL of the image, which is fetched next.
	    	        picture_url_String = new String(bs.toByteArray());
	    	        
	    	        //Close the stream to conserve memory
	    			picture_stream.close();
	    			picture_buffer.close();
	    			bs.close();
	    	        
	    	        
	    	     } catch (Exception e) {
	    	        e.printStackTrace();
	    	     }

	    		//Download the picture if we got its url
	    		if (picture_url_String != null) {
	    		
		            	URL aURL;
		            	Bitmap thumbnail = null;
		            	
					try 
					{
						aURL = new URL(picture_url_String);  
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inSampleSize = 1;
						o.inPurgeable = true;
						
						thumbnail = BitmapFactory.decodeStream(aURL.openStream(),null,o);
						
					} 
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					} 
					catch (OutOfMemoryError e) 
					{
						
						e.printStackTrace();
					}					
					catch (IOException e) 
					{
						//If an error occurred, load up the default V1golf icon from the drawable resource
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inSampleSize = 1;
						o.inPurgeable = true;
						thumbnail = BitmapFactory.decodeResource(getResources(),R.drawable.icon,o);
					
						e.printStackTrace();
					} catch (Exception e) {		
						e.printStackTrace();
					}
					
					try 
					{
						//Save the thumbnail to the given path
						File tempPAth = new File(urls[0]);
						FileOutputStream out = new FileOutputStream(tempPAth);
						  
						  // When decoding failed and thumbnail is null, the NullPointerException
						  // is caught, so no file is written.
						  thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
						} 
					catch (FileNotFoundException fn) 
					{ 		//Error - Thumbnail directory does not exist.
							fn.printStackTrace(); 
					}
					catch (NullPointerException np) { np.printStackTrace(); }
					
					catch (Exception e) {
						e.printStackTrace();
					}
					
					//Release bitmap object to conserve memory;
					try
					{
						thumbnail.recycle();
						thumbnail = null;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    		
				//Decrement counter
				myCounter = myCounter - 1;
					
    	/*
    	 * END DOWNLOAD BLOCK
    	 */
	        }//End the if statement checking network availability    
    		
    		return urls[0];
	    }
	    protected void onPostExecute(String swingid) 
	    {
	    	// The list reloads only when LockerDetailFragment's counter reaches exactly zero.
	    	if (LockerDetailFragment.myCounter == 0) {
	    		try {
	    			getLoaderManager().restartLoader(0, null, InboxFragment_In.this);
	    		} catch (Exception e) {}
	    	}
	    }
	 }	
/*
* Inner Class that pulls in the data in the Background
*/
	private class SelectDataTask extends AsyncTask<String, Void, String>
	{
    	/**
    	 * The dialog is created when the task is constructed, so getActivity() must be non-null at
    	 * that point. Each task has its own dialog.
    	 */
    	private final ProgressDialog myProgressDialog = new ProgressDialog(getActivity());
	    protected void onPreExecute() 
	    {
	        Log.d("V1","select data task running - " + System.currentTimeMillis());
	    	// dialogFlag is set by the caller just before execute. Only the first load from
	    	// onActivityCreated passes true, so refreshes run without the blocking dialog.
	    	if (dialogFlag == true) {
			//Show the loading icon
	    		myProgressDialog.setMessage(getString(R.string.Inbox1));
	    		myProgressDialog.setIndeterminate(true);
	    		myProgressDialog.setCanceledOnTouchOutside(false);
	    		// Cancelling the dialog also cancels the running task through the shared static
	    		// reference.
	    		myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	    			@Override
	    			public void onCancel(DialogInterface arg0) {

	    				if (myProgressDialog != null && myProgressDialog.isShowing()) {
	    					myProgressDialog.dismiss();
						}
	    				if (SelectDataTask_2 != null) {
	    					SelectDataTask_2.cancel(true);
						}
	    			}
	    		});

	    		try {
	    			myProgressDialog.show();
	    		} catch (Exception e) {}
	    	}
	    	// The flag is cleared after each run, so a later task shows the dialog only when its
	    	// caller sets the flag again.
	    	dialogFlag = false;
	    }
	    
	    protected String doInBackground(final String... args) 
		{
	    	  //Only run this if we have internet access
	        if (NetworkConnectionUtils.isOnline(getActivity()))
	        {
    	 		final Boolean loopFlag = true;
 			
    	 		//Clear the stored inbox
    	 	   try{
    			     // The stored inbox for this ISA instructor is deleted before the download
    			     // starts. If the request or parsing then fails, the list reloads empty rather
    			     // than showing the old rows.
    			     getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox/" + Login_String2),null,null);
    	 	 	   } catch (Exception e) {
    	 	   }
    	 
   	/*
   	 * XML DOWNLOAD BLOCK
   	 * Pull information from the XML upload form
   	 */
		 	URL url = null;
		 	BufferedInputStream buffer = null;
		 	InputStream is = null;
		 	String result = null;
    		try 
    		{

 		        url = new URL("https://api.swinglessons.example/android/xml_inbox.asp?V1GA_InstructorID=" + Login_String + "&ISA_InstructorID=" + Login_String2);    	          
 		        //Download the xml page
 		        URLConnection connection = url.openConnection();
	 			//Set the timeout in milliseconds
	 			connection.setConnectTimeout(3000);
	 			connection.setReadTimeout(30000);
 		        is = connection.getInputStream();
 		        
 		        //Set up a buffered reader so the URL stream doesn't jam
 		        buffer = new BufferedInputStream(is);
 		    	//Set up a bytearraybuffer so the data is human-readable
 		        ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
 		        
 		        int i;
 		        byte[] buf = new byte[50];
 		        while((i = buffer.read(buf, 0, 50))!= -1)
 		        {
 		        	bs.write(buf, 0, i);
 		        }
 		        result = new String(bs.toByteArray());
 		        
 		       
 		       // The hash of the raw response is stored before parsing, so it changes even when
 		       // parsing later fails or the task is cancelled.
 		       editor.putInt("inboxHash", result.hashCode());
	       		editor.commit();
 		        
 		        //Close the stream to conserve memory
 			is.close();
 			buffer.close();
    		
    		/*
    		 * PROCESS AND SAVE INBOX RECORDS BLOCK
    		 */
         	XmlPullParser xpp;
         	String xml_TAG= "";
         	Long uploadDate = null;
         	Long acceptDate = null;
         	String description ="";
         	String swingid ="";
         	String myid ="";
         	String firstname="";
         	String lastname="";
         	String academy="";
         	String sport="";
         	String account="";
         	String email="";
         	String path = "";
         	String phone = "";
         	
					//Set up XML pull parser
					XmlPullParserFactory factory;

					factory = XmlPullParserFactory.newInstance();
				    factory.setNamespaceAware(true);
				    xpp = factory.newPullParser();
		            xpp.setInput( new StringReader ( result ) );
		            
		            int eventType;
					eventType = xpp.getEventType();
		
					// Cancelling the task, as onStop does, stops the loop at the next event.
					// Records already inserted stay in place.
					while (eventType != XmlPullParser.END_DOCUMENT && isCancelled() == false) 
					{		
					 if(eventType == XmlPullParser.START_TAG) 
					 {				 
						 xml_TAG = xpp.getName();
			         } 
					 else if(eventType == XmlPullParser.TEXT) 
			         {
				        // xml_TAG keeps the last start tag seen and is cleared at each end tag, so
				        // whitespace TEXT events between elements are not assigned to any field.
				        if (xml_TAG.equals("SwingID")) 
				        {
				        	swingid = xpp.getText();
				        } 
				        else if (xml_TAG.equals("StatusID"))
				        {
				        	myid = xpp.getText();
				        }
				        else if (xml_TAG.equals("FirstName"))
				        {
				        	firstname = xpp.getText();
				        }
				        else if (xml_TAG.equals("LastName"))
				        {
				        	lastname = xpp.getText();
				        }
				        else if (xml_TAG.equals("Description"))
			            {
			        		description = xpp.getText();
			            }
				        else if (xml_TAG.equals("DateUpload"))
			            {
			        		// DateUpload and DateAccept are parsed as longs. Non-numeric text
			        		// throws and stops the whole parse in the general catch below.
			        		uploadDate = Long.parseLong(xpp.getText());
			            }
				        else if (xml_TAG.equals("DateAccept"))
			            {
			        		acceptDate = Long.parseLong(xpp.getText());
			            }
				        else if (xml_TAG.equals("Path"))
			            {
			        		path = xpp.getText();
			            }
				        else if (xml_TAG.equals("Email"))
			            {
			        		email = xpp.getText();
			            }
				        else if (xml_TAG.equals("Academy"))
			            {
			        		academy = xpp.getText().trim();
			            }
				        else if (xml_TAG.equals("SportID"))
			            {
			        		sport = xpp.getText();
			            }
				        else if (xml_TAG.equals("AccountID"))
			            {
			        		account = xpp.getText();
			            }
				        else if (xml_TAG.equals("Phone"))
			            {
			        		phone = xpp.getText();
			            }
					 }
					 else if(eventType == XmlPullParser.END_TAG) 
			         {
						  xml_TAG = "";
						  // A record is written only when its closing LockerRecord tag is reached.
						  // Field values come from the TEXT events collected since the previous
						  // record was reset.
						  if("LockerRecord".equals(xpp.getName())) 
						  {
							  //Only records with a status below 3 go into the inbox
							  if (Integer.parseInt(myid) < 3) {
							  //First make sure that this item has not been downloaded to a locker yet
							  Cursor recordNum = getActivity().getContentResolver().query(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_outbox_swingid/" + swingid + "_lesson"
									  													+ "/" + academy), null, null, null, null);
							  //If the record doesn't currently exist, add it to the "inbox"
							  if (recordNum == null || recordNum.getCount() <= 0) {
								  //Match up the StudentID to our customers table to grab the RECORDS table ID
								  Cursor student_id = getActivity().getContentResolver().query(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_student_accountid/" + account), null, null, null, null);
									String studentid;
									
									// When no student matches the account ID, one is created. Its
									// new row ID comes from the last path segment of the returned
									// URI, for example ".../create_student/42" gives "42".
									if (student_id.getCount() == 0)
									{
										//Set up the parameters to create the student
										ContentValues initialValues = new ContentValues();
								    	
										initialValues.put("FirstName", firstname);
										initialValues.put("LastName", lastname);
										initialValues.put("Email", email);
										initialValues.put("PhoneNumber", phone);
										initialValues.put("AccountID_ISA", account);
										initialValues.put("SMSFlag", 0);
								    	
										Uri result2 = getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_student"), initialValues); 
								    	
										//Get the unique ID that was assigned to the newly created account
										String uri_result = result2.getLastPathSegment();
										studentid = uri_result;
									}
									else
									{
										//Move to the appropriate cursor
										student_id.moveToFirst();
										
										//Get the ID from the table by columnID
										studentid = student_id.getString(student_id.getColumnIndexOrThrow("_id"));
									}
									//Close the cursor
									student_id.close();
										  
									//Name of the thumbnail for this swing
									String thumb_temp = swingid + "_V.jpg";		
									  
									//Set up the parameters to create the inbox record
									ContentValues initialValues = new ContentValues();							
									initialValues.put("InstructorID", Login_String2);
									initialValues.put("LessonFlag", 0);
									initialValues.put("SwingID", swingid);
									initialValues.put("AcademyID", academy);
									initialValues.put("StudentID", studentid);
									initialValues.put("Description", description);
									initialValues.put("DateUpload", uploadDate);
									initialValues.put("DateAccept", acceptDate);
									initialValues.put("InstructorName", app_preferences.getString("FullName", ""));
									initialValues.put("SportID", sport);
									initialValues.put("Thumb", thumb_temp);	
									initialValues.put("Path", path);
									initialValues.put("DistanceFlag", true);
										  						
								  
									  //Add the record to the inbox
									getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_inbox"), initialValues); 
								  	
							  }
							  else
							  {
								  recordNum.close();
							  }
							  }
							  		
							  
							  //Clear out all the temp variables
							  swingid ="";
				        	  myid ="";
				        	  firstname="";
				        	  lastname="";
				        	  description ="";
				        	  uploadDate = null;
				        	  acceptDate = null;
				        	  academy = "";
				        	  sport = "";
				        	  account = "";
				        	  path = "";
				        	  phone = "";
				        	  email = "";
						  }
					 } 
					eventType = xpp.next();
			         }
				} catch (SocketTimeoutException e) {
        			if (myProgressDialog != null && myProgressDialog.isShowing())
                    {
        				try {
        					myProgressDialog.dismiss();
        				} catch (Exception e1) {}
                    }
        			if (getActivity() != null) {
	        			getActivity().runOnUiThread(new Runnable() {
	        	    	    public void run() {
					            //Show the error dialog window
					    	    final Dialog dialog = new AlertDialog.Builder(getActivity())
					        	.setTitle(getString(R.string.error))
					            .setPositiveButton(getString(R.string.ok), null)
					            .setMessage(getString(R.string.Locker3))
					            .create();
					
					            try {
					            	dialog.show();
					            } catch (Exception e) {}
	        	    	    }
	        			});
        			}
				} catch (InterruptedIOException e) {
					if (myProgressDialog != null && myProgressDialog.isShowing())
                    {
        				try {
        					myProgressDialog.dismiss();
        				} catch (Exception e1) {}
                    }
					e.printStackTrace();
				} catch (Exception e) {
        			if (myProgressDialog != null && myProgressDialog.isShowing())
                    {
        				try {
        					myProgressDialog.dismiss();
        				} catch (Exception e1) {}
                    }
					e.printStackTrace();
        			if (getActivity() != null) {
	        			getActivity().runOnUiThread(new Runnable() {
	        	    	    public void run() {
					            //Show the error dialog window
					    	    final Dialog dialog = new AlertDialog.Builder(getActivity())
					        	.setTitle(getString(R.string.error))
					            .setPositiveButton(getString(R.string.ok), null)
					            .setMessage(getString(R.string.Drills4))
					            .create();
					
					            try {
					            	dialog.show();
					            } catch (Exception e) {}
	        	    	    }
	        			});
        			}
        		}
	        }
	        else
	        {
				//Show the error dialog window asking to reconnect
			    	if (getActivity() != null)
			    	{
			    		getActivity().runOnUiThread(new Runnable() {
			    	    public void run() {
			        	    	final Dialog dialog = new AlertDialog.Builder(getActivity())
			    	        	.setTitle(getString(R.string.error))
			    	            .setPositiveButton(getString(R.string.ok), null)
			    	            .setMessage(getString(R.string.network_reconnect))
			    	            .create();
			    		
			    		            try {
			    		            	dialog.show();
			    		            } catch (Exception e) {}
			    	    }
			    		});
			    	}
	        }
		return null;
	    }
	    @Override
	    protected void onCancelled() 
	    {
	    	if (myProgressDialog != null && myProgressDialog.isShowing())
            {
				try {
					myProgressDialog.dismiss();
				} catch (Exception e1) {}
            }
	    	if (pullToRefreshView != null) {
	    		pullToRefreshView.setRefreshing(false);
	    	}
	    	if (SelectDataTask_2 == this) {
	    		SelectDataTask_2 = null;
	    	}
	    }
	    protected void onPostExecute(final String result) 
	    {
	  		//Dismiss the loading dialog
	    	if (myProgressDialog != null && myProgressDialog.isShowing())
            {
				try {
					myProgressDialog.dismiss();
				} catch (Exception e1) {}
            }
	    	
	    	// Everything here is wrapped so a detached fragment, where getLoaderManager throws,
	    	// cannot crash the post-execute.
	    	try
	    	{
		    	//Turn the position lock OFF
				if (getActivity() != null) {
	    			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				
		    	// The pull-to-refresh spinner is stopped whether or not the download succeeded.
		    	pullToRefreshView.setRefreshing(false);
				
	    		//Reload the list and set back to null so we know that the thread has terminated
		    	getLoaderManager().restartLoader(0, null, InboxFragment_In.this);
	    		SelectDataTask_2 = null;
	    	}
	    	catch (Exception e) {}
	    }
	}
}
