/*
 * Lists the MP4 movies on a camera reached through a remote API, shows them as swipeable cards,
 * downloads a chosen movie to local storage, records it in the app's content provider and opens a
 * trim or analyze screen. onCreate starts ParseContent, which fetches the content list, filters it
 * into videoList through updateDateAdapter and builds the pager adapter. Each card's buttons
 * either start DownloadFile or import the existing file and start LoadingContent, and both routes
 * end in movingOn. Several tasks share the one dialog field, and mRemoteApi is only assigned
 * inside ParseContent before onPause uses it.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonyContentActivity_New extends Activity {
	/**
	 * Filled on ParseContent's worker thread and then handed to MyPagerAdapter as the same list
	 * object.
	 */
	private List<SonyItem> videoList = new ArrayList<SonyItem>();
	private static String TAG = "V1";
	private ViewPager pager;
	private PagerContainer mContainer;
	private PagerAdapter adapter;
	private String DLNA_URL;
	private String WebAPI_URL;
	private ServerDevice myServer;
	private WebView webView;
	private SimpleRemoteApi mRemoteApi;
	private V1GolfLib application;
	private ProgressDialog dialog;
	/**
	 * The field has the same name as its type, so inside this class the name ParseContent means
	 * the field in expressions and the type after new.
	 */
	private ParseContent ParseContent;
	SharedPreferences app_preferences;
	Button importButton;
	ProgressDialog mProgressBar;
	/**
	 * Dialog id handled by onCreateDialog and used by DownloadFile through showDialog and
	 * dismissDialog.
	 */
	static final int PROGRESS_DIALOG = 0;
	/**
	 * Network id to re-enable on pause, where -1 means none was supplied.
	 */
	private int last_wifi = -1;
	private static final int SHOW_IMPORT = 6;
	
	@Override
    protected void onPause() {
        super.onPause();
        // The remote API call does network I/O, so it runs on its own thread, and onPause returns
        // without waiting for it.
        Thread thread = new Thread(){
            @Override
            public void run(){
                try{
                    mRemoteApi.setCameraFunction("Remote Shooting");
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
          
        if(last_wifi!=-1){
        	Log.d("V1","reconnecting wifi from capture pause");
        	WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			wifiManager.enableNetwork(last_wifi, true);
	        wifiManager.reconnect();
        }
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (V1GolfLib) getApplication();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.content_sony);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key gives -1, so no network is reconnected.
			last_wifi = extras.getInt("last_wifi", -1);
		}
		
		webView = (WebView) findViewById(R.id.webview_compontent);
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        
        importButton = (Button) findViewById(R.id.import_button);
        // The field dialog is shared, so any dialog still showing is dismissed before this
        // cancelable capture-switch message replaces it; the handler does nothing else.
        importButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		try { if (dialog != null && dialog.isShowing()) {
				dialog.dismiss(); } } catch (Exception e) { e.printStackTrace(); }
    	        dialog = new ProgressDialog(SonyContentActivity_New.this);
    		    dialog.setMessage(getString(R.string.sony_connect_switch_capture));
    		    dialog.setCancelable(true);
    		    try { dialog.show(); } catch(Exception e) { e.printStackTrace(); } 
        }});
        
        pager = mContainer.getViewPager();
        // A 15 px margin with child clipping off lets neighbouring pages draw beside the current
        // one.
        pager.setPageMargin(15);  
        pager.setClipChildren(false);  
        
        try {
			ParseContent = new ParseContent();
			// Running on the thread pool executor lets this task run alongside the download and
			// loading tasks instead of waiting in the serial default queue.
			ParseContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "0" });
        } catch(Exception e) { }
    }
	
	private class ParseContent extends AsyncTask <String, Integer, String>
	{
	  @Override
	  protected void onPreExecute() {
		  dialog = new ProgressDialog(SonyContentActivity_New.this);
		  dialog.setMessage(getString(R.string.sony_connect_loading));
		  dialog.setCancelable(true);
		  // Cancelling the loading dialog closes the whole activity instead of leaving an empty
		  // pager.
		  dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		  });
		  try { dialog.show(); } catch(Exception e) { e.printStackTrace(); }
	  }
	  
	  /**
	   * An error reply or an IO or JSON failure only logs, so the adapter is still built, possibly
	   * over an empty list, and onPostExecute always finds one.
	   */
	  protected String doInBackground(final String... args) {
		  try {
			  V1GolfLib application = (V1GolfLib) getApplication();
			  mRemoteApi = application.getRemoteApi();
			  JSONObject replyJson;
			  replyJson = SimpleRemoteApiHelper.getContentDateList(mRemoteApi);
			  if (!SimpleRemoteApi.isErrorReply(replyJson)) {
			    JSONArray resultsObj = replyJson.getJSONArray("result");
			    // The items sit in the first element of the "result" array.
			    JSONArray albumListJson = resultsObj.getJSONArray(0);
			    Log.d(TAG, albumListJson.toString());
			    
			    updateDateAdapter(albumListJson);	// collect movie items
			  }
		  } catch (IOException e) {
		    Log.w(TAG, "updateDateList: IOException: " + e.getMessage());
		  } catch (JSONException e) {
		    Log.w(TAG, "updateDateList: JSON format error:" + e.getMessage());
		  }

		  adapter = new MyPagerAdapter(videoList);
		  return null;
	  }
	  
	  @Override
	  protected void onPostExecute(String result) { 
		  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  // Width and height are each the display's size divided by 1.5, since the params take
		  // (hh, ww); a 1080x1920 display gives a 720x1280 pager.
		  int ww = (int)(display.getHeight()/1.5);
		  int hh = (int)(display.getWidth()/1.5);
		  FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams(hh,ww);
		  vl.gravity=Gravity.CENTER;
		  pager.setLayoutParams(vl);
		  
		  // With four or more items, four pages on each side stay alive; with fewer, the pager
		  // keeps its default limit.
		  if(adapter.getCount()>=4){
			  pager.setOffscreenPageLimit(4);
		  }		  
		  pager.setAdapter(adapter);
		  try { if (dialog != null && dialog.isShowing()) {
			  dialog.dismiss(); } } catch (Exception e) { }
	  } 
	}
	
	/**
	 * Keeps only non-browsable "movie_mp4" entries whose base file name is not empty, "." or "..",
	 * because the name later becomes a local file path. A JSONException on any entry ends the
	 * loop, and the items already added are kept.
	 */
	private void updateDateAdapter(JSONArray albumListJson) {
		try {
			for (int j = 0; j < albumListJson.length(); j++) {
				JSONObject contentObj = albumListJson.getJSONObject(j);
				JSONObject temp = contentObj.getJSONObject("content");
				// Only the first "original" entry is used, for both the name and the download URL.
				String originalTitle = new File(temp.getJSONArray("original").getJSONObject(0).getString("fileName")).getName();
				String originalURL = temp.getJSONArray("original").getJSONObject(0).getString("url");
				Log.d(TAG, originalTitle);
				Log.d(TAG, originalURL);
				Log.d(TAG, temp.getString("thumbnailUrl"));
				Log.d(TAG, contentObj.getString("createdTime"));
				if ("false".equals(contentObj.getString("isBrowsable")) && "movie_mp4".equals(contentObj.getString("contentKind"))
						&& originalTitle.length() > 0 && !".".equals(originalTitle) && !"..".equals(originalTitle)) {
					// The list index j becomes the item id, and the thumbnail URL is stored so
					// that getAlbum returns it later for drawing and for saving the thumbnail.
					SonyItem y = new SonyItem("" + j, originalTitle, "0", temp.getString("thumbnailUrl"), "v2");
					y.setRes(originalURL);
					// This value is later passed to movingOn as the resolution, and because it
					// never equals "1920x1080", these items go to the analyze screen unless the
					// trim flag is "True".
					y.setDuration("720x480");
					videoList.add(y);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case PROGRESS_DIALOG:
	    	mProgressBar = new ProgressDialog(SonyContentActivity_New.this);
	        mProgressBar.setCancelable(false);
	        mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        return mProgressBar;
	    default:
	        return null;
	    }
	}
	
	/**
	 * Does no background work and only shows the loading dialog before handing its arguments
	 * (title, duration, thumbnail URL, trim flag) to movingOn on the UI thread. movingOn finishes
	 * the activity in both of its branches.
	 */
	private class LoadingContent extends AsyncTask <String, Integer, String[]>
	{
	  @Override
	  protected void onPreExecute() {
		  try {
			  dialog = new ProgressDialog(SonyContentActivity_New.this);
			  dialog.setMessage(getString(R.string.sony_connect_loading));
			  dialog.setCancelable(true);
			  dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			  });
			  dialog.show();
		  } catch(Exception e) { e.printStackTrace(); }
	  }
	  
	  protected String[] doInBackground(final String... args) {
		  return args;
	  }
	  
	  @Override
	  protected void onPostExecute(String[] results) { 
		  // Index 2, the thumbnail URL, is not passed on.
		  movingOn(results[0],results[1],results[3]); 
	  } 
	}
	
	/**
	 * Arguments are: download URL, local path, title, duration, thumbnail URL, "yes" or "no" to
	 * move on afterwards, and the trim flag.
	 */
	private class DownloadFile extends AsyncTask <String, String, String[]>
	{ 
	  @Override
	  protected void onPreExecute() {
		  Map<String, String> parameters = new HashMap<String, String>();
	      FlurryAgent.onEvent("Sony - Transfer Video", parameters);
		  try { showDialog(PROGRESS_DIALOG); } catch(Exception e) { }
	  }
	  
	  @Override
	  protected String[] doInBackground(String... aurl) {
		  int count;
		  boolean done = false;
	      try {
	    	  Log.d(TAG,aurl[0]);
	    	  URL url = new URL(aurl[0]);
	    	  HttpURLConnection c = (HttpURLConnection) url.openConnection();
	    	  c.setRequestMethod("GET");
	    	  // The percentage is bytes read times 100 divided by this length; 8192 of 16384 bytes
	    	  // gives "50".
	    	  int lenghtOfFile = c.getContentLength();    
	    	  Log.d(TAG,""+lenghtOfFile);
	    	  
	    	  InputStream input = c.getInputStream();
	    	  
	    	  Log.d(TAG,aurl[1]);
	    	  OutputStream output = new FileOutputStream(aurl[1]);
	
	    	  long total = 0;
	    	  byte data[] = new byte[1024*16];
        
	    	  // read returns -1 at end of stream, which ends the loop; each pass copies up to 16
	    	  // KB.
	    	  while ((count = input.read(data)) > 0) { 
	    		  total += count;
	    		  publishProgress(""+(total*100)/lenghtOfFile); 
	    		  output.write(data, 0, count); 
	    	  }
	    	  output.flush();
	    	  output.close();
	    	  input.close();
	    	  done = true;

	      } catch (OutOfMemoryError e) { e.printStackTrace();
	      } catch (SocketTimeoutException e) { e.printStackTrace(); 
	      } catch (FileNotFoundException e) { e.printStackTrace();
	      } catch (Exception e) { e.printStackTrace(); }

	      // A failed download leaves no partial file and returns null; otherwise the argument
	      // array is returned unchanged so onPostExecute can import the file and decide whether
	      // to move on.
	      if (!done) {
	    	  new File(aurl[1]).delete();
	    	  return null;
	      }
	      return aurl;
	  }
	  
	  @Override
	  public void onProgressUpdate(String... progress) {
		  // The percentage arrives as text and is parsed back to a number for the bar.
		  mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
	  }
	  
	  @Override
	  protected void onPostExecute(final String[] result) { 
		  if (mProgressBar.isShowing()) {
			  dismissDialog(PROGRESS_DIALOG);  }
		  if (result == null) {
			  Toast.makeText(getApplicationContext(), getString(R.string.Import5), Toast.LENGTH_SHORT).show();
			  return;
		  }
		  
		  // The record is inserted whether or not the activity moves on, so the Download button
		  // ("no") imports the movie and stays on the pager.
		  importMovie(result[2],result[3],result[4]);
		  
          if(result[5].equals("yes"))
        	  movingOn(result[2],result[3],result[6]);
	  }
	}
	
	/**
	 * A 1920x1080 resolution or a trim flag of "True" opens TrimVideo as swing type 7. Any other
	 * case opens AnalyzeActivity with the full 0 to 1000 trim range as swing type 2. Both paths
	 * finish this activity.
	 */
	private void movingOn(final String filename, String resolution, String trimFlag){
		if((resolution.equals("1920x1080")) || trimFlag.equals("True")){

			Intent i;
			i = new Intent(SonyContentActivity_New.this, TrimVideo.class);
			i.putExtra("swing_type", 7);
			i.putExtra("Encoded_Path", filename);
			i.putExtra("desc", getString(R.string.imported_video));
			i.putExtra("fromCapture", false);
			i.putExtra("fromImport", true);
			i.putExtra("fromSony", true);
			startActivity(i);
			finish();
		}else{
			Intent analyze = new Intent(SonyContentActivity_New.this, AnalyzeActivity.class); 
			analyze.putExtra("Encoded_Path", filename);
			analyze.putExtra("Trim_Start", (float)0);
			analyze.putExtra("Trim_Finish", (float)1000);
			analyze.putExtra("TrimFlag", 0);    
			analyze.putExtra("TrimOrientation", 0);    
			analyze.putExtra("swing_type", 2);
			analyze.putExtra("desc", getString(R.string.captured_video));
						            
			startActivity(analyze);
			finish();
		}
	}
	
	private void importMovie(final String fileName, final String duration, final String thumb){
		//look up the "Imported" label in English, then restore the platform language
		String lang = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
		Configuration conf = getResources().getConfiguration();
		conf.locale = new Locale("en");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Resources res = new Resources(getAssets(), dm, conf);
		// Reading the labels through English resources lets the match on "Imported" work whatever
		// the device language.
		String[] labels = res.getStringArray(R.array.labels); 
		
		int o = 0;
		for(int j=0;j<=labels.length-1;j++){
			if(labels[j].equals("Imported")){
				// The stored group number is one-based; "Imported" at index 2 gives 3, and no
				// match leaves 0.
				o = j+1;
				break;
			}
		}

		conf = getResources().getConfiguration();
		conf.locale = new Locale(lang);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		res = new Resources(getAssets(), dm, conf);
		
		try {
			Date dateNow = new Date();
			ContentValues myValues = new ContentValues();
			   // Dropping the last four characters removes the extension, so "C0001.MP4" gives
			   // "C0001". A name shorter than four characters throws, and the catch below shows
			   // the error toast and finishes.
			   myValues.put("SwingID", fileName.substring(0, fileName.length()-4));
			   myValues.put("Path", fileName);
			   myValues.put("Description", getString(R.string.imported_video));
			   myValues.put("StatusID", "0");
			   myValues.put("InstructorName", "1");
			   // The creation time is stored in whole seconds, not milliseconds.
			   myValues.put("Date", TimeUnit.SECONDS.convert(dateNow.getTime(), TimeUnit.MILLISECONDS));
			   // Only the pro app reads a saved academy id, falling back to the default academy
			   // resource.
			   if(Utils.isProApp(this)) {
				   myValues.put("AcademyID", PreferenceManager.getDefaultSharedPreferences(this).getString("V1Pro_AcademyID", getString(R.string.default_academy)));
			   } else {
				   myValues.put("AcademyID", getString(R.string.default_academy));
			   }
			   // This path matches the file the thread below writes the thumbnail to.
			   myValues.put("Thumb", StorageManager.getProperFilePath(fileName.substring(0, fileName.length()-4)+".jpg"));
			   myValues.put("DeleteFlag", false);
			   myValues.put("Organize", o);
			   myValues.put("SwingType", 7);
			   myValues.put("AccountID", "0");
			   myValues.put("AccountID_ISA", "0");
			   myValues.put("Downloaded_Flag", 1);
			   myValues.put("Orientation", 0);
			   myValues.put("StoreID", 0);
			   this.getContentResolver().insert(Uri.parse("content://" + this.getPackageName() + ".library.db/create_video"), myValues);
			   
			   //Save the thumbnails
			   new Thread(new Runnable() {
					public void run() {
						File videosJPEGFile = new File(StorageManager.getProperFilePath(fileName.substring(0, fileName.length()-4)+".jpg"));
						
						Bitmap x = SonyTools.getBitmap(thumb);
						if(x!=null){
							try {
								x.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(videosJPEGFile));
							} catch (Exception e) { }
						}
            }}).start();
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.Import5), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Each page's RelativeLayout is also its key object, so isViewFromObject compares by identity
	 * and destroyItem just removes that view.
	 */
	private class MyPagerAdapter extends PagerAdapter {  
		private List<SonyItem> x;  
  
	    public MyPagerAdapter(List<SonyItem> ssITY) {x = ssITY;}  
	  
	    @Override  
	    public int getCount() {return x.size();}  
	  
	    @Override  
	    public boolean isViewFromObject(View view, Object object) {return view == object;}  
	  
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {container.removeView((View) object);} 
	    
		@Override  
	    public Object instantiateItem(ViewGroup container, final int position) {
			RelativeLayout rl = new RelativeLayout(SonyContentActivity_New.this);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			
		         final ImageView thumb = new ImageView(SonyContentActivity_New.this);
		         thumb.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		         // The thumbnail loads on a worker thread, and only the setImageDrawable call is
		         // posted back, since views may only be changed on the UI thread.
		         new Thread(new Runnable() {
		        	 public void run() {
		        		 try {
		        			 final Drawable draw = SonyTools.drawableFromUrl(x.get(position).getAlbum());
		        			 if(draw != null){
		        				 runOnUiThread(new Runnable() {
		        					 public void run() {
		        						 thumb.setImageDrawable(draw);
		        					 }
		        				 });
		        			 }
		        		 } catch (UnsupportedEncodingException e) { e.printStackTrace();
		        		 } catch (IOException e) { e.printStackTrace(); } 
		        	 }
		         }).start();
		         
		         final TextView titleView = new TextView(SonyContentActivity_New.this);
		         titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		         titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		         titleView.setText(x.get(position).getTitle());
		         
		         LinearLayout llInner = new LinearLayout(SonyContentActivity_New.this);
		         RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		         rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	 llInner.setLayoutParams(rParams);
		    	 llInner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		    	 
		         String filex = StorageManager.getProperFilePath(x.get(position).getTitle());
		         // The Download button appears only when no local file exists for this title; the
		         // Analyze button is always added.
		         if(!new File(filex).exists()) {
		        	 Button button1 = new Button(SonyContentActivity_New.this);
				     button1.setText(R.string.download);
				     button1.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	// The item is looked up again by position when clicked instead of
				        	// being captured when the page was built.
				        	SonyItem x = MyPagerAdapter.this.x.get(position);
				        	String filex = StorageManager.getProperFilePath(x.getTitle());
			                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { x.getRes(), filex,x.getTitle(),x.getDuration(),x.getAlbum(),"no","False" });						  
			    }});
		    	 llInner.addView(button1);
		         }
		         
		         Button button = new Button(SonyContentActivity_New.this);
			     button.setText(R.string.analyze);
			     button.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	SonyItem x = MyPagerAdapter.this.x.get(position);
			        	String filex = StorageManager.getProperFilePath(x.getTitle());
			        	// An existing file is imported at once and LoadingContent moves on;
			        	// otherwise DownloadFile with "yes" imports and moves on after the
			        	// transfer.
			        	if(new File(filex).exists()){
					        importMovie(x.getTitle(),x.getDuration(),x.getAlbum());
					        new LoadingContent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { x.getTitle(), x.getDuration(),x.getAlbum(),"False" });
		        		} else {
		                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { x.getRes(), filex,x.getTitle(),x.getDuration(),x.getAlbum(),"yes","False" });
		        		} 
			    }});
		    	 llInner.addView(button);
		     
		    	 
		         rl.addView(thumb);     
		         rl.addView(titleView);
		         rl.addView(llInner);

		         // The page must be added to the container here, because the pager only keeps the
		         // returned key.
		         container.addView(rl);  
		         return rl;
	  		}
	}
}
