/*
 * Lists model swing videos from the app's content provider and refreshes them from a server
 * listing. SelectLibraryTask downloads an XML listing, deletes the existing model rows, inserts
 * one row for each qualifying LockerRecord, then restarts loader 0. That loader's cursor feeds
 * EfficientAdapter, which draws each row. onResume chooses between a full refetch and a plain
 * reload, and tapping a row starts DownloadEncodedVideo. Every query URI is built from the shared
 * fields searchString and models_sort, and the SelectLibraryTask reference stays non-null from the
 * start of a fetch until its onPostExecute runs.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	
	/**
	 * Static, so every fragment and adapter shares it. Each EfficientAdapter constructor replaces
	 * it and onDestroy resets it.
	 */
	private static DrawableBackgroundDownloader d;
	private V1GolfLib application;
	/**
	 * Both logins default to "0" and are read from preferences in onCreate. Login_String2 feeds
	 * the entitlement check on click and the PurchaseAccount query parameter.
	 */
	static String Login_String = "0";
	static String Login_String2 = "0";
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	/**
	 * Index 0 to 3 of the sortMe choices, stored under "Models_Sort" and appended as the last
	 * segment of every query URI.
	 */
	private int models_sort;
	private FrameLayout viewer = null;

    /**
     * CreateThumbnail decrements this after each online run, and its onPostExecute reloads the
     * list only when it reads zero.
     */
    static int myCounter;
    /**
     * bindView overwrites this with the SwingID of whichever row it bound last.
     */
    static String _lastswingid = "";
    /**
     * Written by the XML parser while it walks one LockerRecord and cleared after the record is
     * handled.
     */
    String currentSwingID = "";
    String currentStatusID = "";
    /**
     * Built in onCreate from R.color.list_time and kept static so the static adapter can colour
     * rows that are not downloaded. It stays null if parsing that resource failed.
     */
    static ColorStateList csl;
    int visibleHolder = 1;
    EfficientAdapter mAdapter;

    Boolean paidFlag;
    FragmentManager fm;
    String mCurFilter;
    ListView theList;
    Boolean dialogFlag = true;
    /**
     * Set in onCreate so the static adapter can reach the activity for its package name when it
     * builds a store query URI.
     */
    static ModelsFragment me;
    Boolean mDualPane;
    /**
     * Non-null from the time a fetch is started until its onPostExecute clears it. onStop and the
     * pull-to-refresh listener both rely on that.
     */
    SelectLibraryTask SelectLibraryTask;
    SwipeRefreshLayout pullToRefreshView;
    /**
     * True only between onCreate and the first onResume, so the first resume just restarts the
     * loader instead of deciding whether to refetch.
     */
    private Boolean createFlag = false;


    //used for search local content
    private EditText mSearch;
    private ImageView mCancel;
    /**
     * Inserted as a path segment of the query URI. "$" is the default segment, and searchModels
     * replaces it.
     */
    public String searchString = "$"; //search string

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The downloader is shared statically, so destroying any instance resets it for all of
        // them.
        if(d!=null)
            d.Reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        me = this;
        // Makes the following onResume skip its refetch decision.
        createFlag = true;

        application = (V1GolfLib) this.getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        models_sort = app_preferences.getInt("Models_Sort",0);
        paidFlag = app_preferences.getBoolean("PaidFlag",true);

        try
        {
            // Any parse failure is only printed, which leaves csl null and leaves rows that are
            // not downloaded without a colour list.
            XmlResourceParser xrp = this.getResources().getXml(R.color.list_time);
            csl = ColorStateList.createFromXml(getActivity().getResources(), xrp);
        }
        catch (XmlPullParserException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        // Retaining the instance keeps fields such as the task reference and searchString across
        // configuration changes.
        this.setRetainInstance(true);


        // The query runs synchronously, and its count is used here only for the log line below.
        int cursorCount=0;
        Cursor cursor = null;
        // The package name selects the provider path: fetch_models_nonv1gp for this one package
        // and fetch_models otherwise. With default settings the URI ends in "/fetch_models/$/0".
        if(getActivity().getPackageName().equals("com.v1.v1golf2"))
        {
            cursor = (new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models_nonv1gp/"+searchString+"/"+models_sort), null, null, null, null)).loadInBackground();
        }
        else
            cursor = (new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models/"+searchString+"/"+models_sort), null, null, null, null)).loadInBackground();

        if(cursor!=null)
        {
            cursorCount = cursor.getCount();
            cursor.close();
        }
        Log.d("V1", "models - cursorCount=" + cursorCount);
    }

    /**
     * Starts a new fetch with dialogFlag set. Unlike the pull-to-refresh listener, it does not
     * check whether a task is already running.
     */
    public void refreshMe()
    {
        SelectLibraryTask = new SelectLibraryTask();
        try
        {
            dialogFlag = true;
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // queuing behind them on the serial executor.
            SelectLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {}
    }


	@Override
	public void onStop()
	{
	    super.onStop();
        // A non-null reference means the fetch has not reached onPostExecute. The task is
        // cancelled, and the model rows it may have half written are deleted.
        if(SelectLibraryTask!=null)
        {
            SelectLibraryTask.cancel(true);
            try
            {
                //delete existing models
                if(getActivity().getPackageName().equals("com.v1.v1golf2"))
                {
                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_model_nonv1gp/"), null, null);
                }
                else
                {
                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_model/"), null, null);
                }
            } catch (Exception e) {}
            // Clearing the reference makes the next pull-to-refresh free to start a new task.
            SelectLibraryTask = null;
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is kept in viewer because later callbacks look up the progress overlay and
        // tab layout through it.
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);
        return viewer;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);

        pullToRefreshView = (SwipeRefreshLayout) viewer.findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A fetch that is still running clears the refresh indicator when it finishes.
                if(SelectLibraryTask!=null && SelectLibraryTask.getStatus()!=AsyncTask.Status.FINISHED)
                    return;
                SelectLibraryTask = new SelectLibraryTask();
                try
                {
                    // Swipe refreshes clear dialogFlag, while refreshMe and onResume set it.
                    dialogFlag = false;
                    SelectLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {}
            }
        });

        // The adapter starts with no cursor and receives one through onLoadFinished. The observer
        // flag makes it requery when the provider notifies a change.
        mAdapter = new EfficientAdapter(getActivity(),null,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());
        // Loader id 0 is the only loader, and every refresh in this class restarts it.
        getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	    super.onListItemClick(l, v, position, id);

        // Counts downloaded models but leaves out rows whose Description contains "$". For
        // example, 5 rows with 2 such descriptions give 3.
        int downloadedVideoCount = 0;
        try
        {
            //firs determine how many video's are downloaded
            Uri name = Uri.parse("content://" + getActivity().getPackageName() + ".library.db/count_downloaded_models");
            CursorLoader loader = new CursorLoader(getActivity(), name,null, null,null, null);
            Cursor cursor = loader.loadInBackground();
            // A null cursor throws here, and the catch leaves the count at 0.
            downloadedVideoCount=cursor.getCount();

            //subtracted stored standard model video from total count
            while(!cursor.isAfterLast())
            {
                String path = cursor.getString(cursor.getColumnIndex("Description"));
                if(path.contains("$"))
                    downloadedVideoCount--;
                cursor.moveToNext();
            }

            cursor.close();
        }
        catch (Exception e) {}

        // Read again on each click because the purchase state can change while the fragment is
        // alive.
        paidFlag = app_preferences.getBoolean("PaidFlag", true);

        if(mAdapter.getCursor()!=null && !mAdapter.getCursor().isClosed())
        {
            //point the cursor at the clicked row
            mAdapter.getCursor().moveToPosition(position);

            boolean v1gpFlag = application.runV1GolfPlusCheck(Login_String2, "0", "", "");
            boolean proApp = Utils.isProApp(getActivity());
            boolean unlockerFlag = Utils.checkForUnlocker(getActivity());
            Log.d("V1", "v1gpFlag=" + v1gpFlag);
            Log.d("V1", "proApp=" + proApp);
            Log.d("V1", "unlockerFlag=" + unlockerFlag);

            // The unlocker dialog appears only when none of the three entitlement checks pass, the
            // count reaches the threshold in this condition, the row's Description has no "$", and
            // its Downloaded_Flag is "0". Any other row goes to the download path.
            if(proApp==false && v1gpFlag==false && unlockerFlag==false && downloadedVideoCount>=999999999 && mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Description")).contains("$")==false && mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Downloaded_Flag")).equals("0"))
            {
                //show adfree unlocker dialog
                try
                {
                    getActivity().showDialog(1);
                }
                catch (Exception e) {}
            }
            else
            {
                if(mAdapter.getCursor().getCount()>0)
                {
                    // The download screen is started only when online; otherwise an error dialog
                    // with the reconnect message is shown.
                    if(NetworkConnectionUtils.isOnline(getActivity()))
                    {
                        //show progress overlay
                        LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
                        RelativeLayout tabContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
                        progressContainer.setVisibility(View.VISIBLE);
                        tabContainer.setVisibility(View.GONE);

                        try
                        {
                            Intent intent = new Intent(getActivity(), DownloadEncodedVideo.class);
                            intent.putExtra("Path", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Path")));
                            intent.putExtra("SwingID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("SwingID")));
                            intent.putExtra("Description", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Description")));
                            intent.putExtra("AcademyID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")));
                            // SwingType 10 matches the value the fetch stores for every model row.
                            intent.putExtra("SwingType", 10);
                            startActivity(intent);
                        }
                        catch (Exception e) {}
                    }
                    else
                    {
                        Log.d("V1", "models fragment - has internet connection failed");

                        Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.error))
                                .setPositiveButton(getString(R.string.ok), null)
                                .setMessage(getString(R.string.network_reconnect))
                                .create();

                        try
                        {
                            dialog.show();
                        }
                        catch (Exception e2) {}
                    }
                }
            }
        }

	}

	@Override
	public void onResume()
    {
    	super.onResume();
    	// Re-read on every resume because sortMe on another instance may have saved a different
    	// order.
    	models_sort = app_preferences.getInt("Models_Sort",0);
        if(createFlag==false)
        {
            int cursorCount = 0;
            Cursor cursor;

            if (getActivity().getPackageName().equals("com.v1.v1golf2"))
            {
                cursor = (new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models_nonv1gp/" + searchString + "/" + models_sort), null, null, null, null)).loadInBackground();
            }
            else
                cursor = (new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models/" + searchString + "/" + models_sort), null, null, null, null)).loadInBackground();

            if (cursor != null)
            {
                cursorCount = cursor.getCount();
                cursor.close();
            }
            // A missing preference counts as changed, so the first run always refetches. The fetch
            // sets the flag to false only after it has parsed the whole response. An empty table
            // also forces a refetch.
            if (app_preferences.getBoolean("modelsDrillsChanged", true) || cursorCount == 0)
            {
                //models have changed so we need to refetch before update
                SelectLibraryTask = new SelectLibraryTask();
                try
                {
                    dialogFlag = true;
                    SelectLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {}
            }
            else
            {
                try
                {
                    // When nothing has changed, the existing rows are simply requeried with the
                    // current search and sort.
                    getLoaderManager().restartLoader(0, null, this);
                } catch (Exception e) {}
            }
        }
        else
        {
            try
            {
                getLoaderManager().restartLoader(0, null, this);
            } catch (Exception e) {}
        }
        // Cleared after the first resume so later resumes take the refetch-or-reload decision
        // above.
        createFlag = false;
	}

	@Override
	public void onPause()
    {
        super.onPause();
        System.gc();
	}

    public void searchModels(String mSearchString)
    {
        // onCreateLoader reads this field, so the restart below queries with the new search
        // segment.
        this.searchString = mSearchString;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Builds the URI from searchString and models_sort at the time of each restart, so changing
     * either one only takes effect after restartLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if(getActivity().getPackageName().equals("com.v1.v1golf2"))
        {
            return new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models_nonv1gp/"+searchString+"/"+models_sort), null, null, null, null);
        }
        else
            return new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_models/"+searchString+"/"+models_sort), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        try
        {
            // swapCursor hands the new cursor to the adapter and returns the previous one. The
            // previous cursor stays under the loader's control.
            mAdapter.swapCursor(data);

            //hide overly and show list
            LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
            RelativeLayout tabContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
            TextView loadingText = (TextView) viewer.findViewById(R.id.LoadingText);
            loadingText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            tabContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0)
    {
        // Drops the adapter's reference before the loader releases its cursor.
        mAdapter.swapCursor(null);
    }

	public void sortMe()
	{
		// The position in this array is the sort code. It is stored in preferences and becomes the
		// last URI segment.
		final CharSequence[] items = {getString(R.string.sort_alpha_a), getString(R.string.sort_alpha_d), getString(R.string.sort_date_a), getString(R.string.sort_date_d)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.sort));
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			    dialog.cancel();
			}
		});
		
        // The current models_sort is preselected. A tap closes the dialog and applies the new
        // order at once, without needing the negative button.
        builder.setSingleChoiceItems(items, models_sort, new DialogInterface.OnClickListener()
        {
            @Override
			public void onClick(DialogInterface dialog, int item)
            {
				dialog.dismiss();
				models_sort = item;
				
				//save prefs
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putInt("Models_Sort", item);
				// commit writes the value synchronously, so a later onResume on any instance reads
				// the new order.
				editor.commit();

                // ModelsFragment.this is needed because plain this here is the click listener.
                getLoaderManager().restartLoader(0, null, ModelsFragment.this);
			}
		});
		
		AlertDialog alert = builder.create();
		
		try
		{
			alert.show();
		}
		catch (Exception e) {}
	}

    /////////////////////////////////////////////////////////////
    //create thumbnail Async Task
    /////////////////////////////////////////////////////////////
    private class CreateThumbnail extends AsyncTask<String, Integer, String>
     {
    	 @Override
    	 protected String doInBackground(String... destination)
    	 {
    		 String urlString;
    		 URL imageUrl;
    		 Bitmap b;
    		 FileOutputStream out;
    		 
    		 // When offline, nothing is downloaded and myCounter is not decremented.
    		 if(NetworkConnectionUtils.isOnline(getActivity()))
    		 {
     			urlString = "https://secure.content.example/SwingStore/"+destination[1];
    			
    			if(urlString!=null)
        		{
                    b = null;
        			imageUrl = null;
        			
        			try
        			{
        				imageUrl = new URL(urlString);
        			}
        			catch (MalformedURLException e)
        			{
        				e.printStackTrace();
        			}
        			
        			// Image URL
        			try
        			{
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 1 decodes at full resolution. inPurgeable lets the
						// system reclaim pixel memory on older platform versions.
						options.inSampleSize = 1;
						options.inPurgeable = true;
						
						
						// If the URL failed to parse, imageUrl is null. The NullPointerException
						// is then caught by the generic catch below and no file is written.
						b = BitmapFactory.decodeStream(imageUrl.openStream(), null, options);
					}
        			catch (OutOfMemoryError e)
        			{
						e.printStackTrace();
					}
        			catch (IOException e)
        			{
        				BitmapFactory.Options options = new BitmapFactory.Options();
    					options.inSampleSize = 1;
    					options.inPurgeable = true;
    					try
    					{
							b = BitmapFactory.decodeResource(getResources(), R.drawable.icon, options);
						}
    					catch (Exception e1) {}
    					
						e.printStackTrace();
					}
        			catch (Exception e)
					{
						e.printStackTrace();
					}
        			
        			// Image File
        			if(b!=null)
        			{
	        			try
						{
							out = new FileOutputStream(new File(destination[0]));
							// Quality 100 keeps the most detail the JPEG encoder allows.
							b.compress(Bitmap.CompressFormat.JPEG, 100, out);
						}
						catch (FileNotFoundException e1)
						{
							e1.printStackTrace();
						}
						catch (NullPointerException e1)
						{
							e1.printStackTrace();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
	        			
	        			try
						{
							// b is not used after this point, so recycling frees its pixel memory
							// straight away.
							b.recycle();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
        			}
        		 }
    			
        		myCounter--;
    		 }
		 
		return destination[0];
    	 }

    	protected void onPostExecute(String result)
    	{
    		// Only the run that brings the counter to zero reloads the list. That avoids one
    		// reload per thumbnail.
    		if(myCounter==0)
    		{
    			try
    			{
    				// ModelsFragment.this is needed because plain this here is the task.
    				getLoaderManager().restartLoader(0, null, ModelsFragment.this);
    			}
    			catch (Exception e) {}
    		}
    	}
     }
    
    /////////////////////////////////////////////////////////////
    //efficient list adapter
    /////////////////////////////////////////////////////////////
    static class ViewHolder
    {
    	TextView separator;
        TextView text;
        TextView text2;
        ImageView icon;
    }
    
    /**
     * The class is static, so it reaches fragment state only through the static fields me, csl, d
     * and _lastswingid.
     */
    private static class EfficientAdapter extends CursorAdapter
    {
        private final LayoutInflater mInflater;
        private final String stored_string;

        public EfficientAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);

            // The "stored" label is resolved once here instead of on every bind.
            stored_string = context.getString(R.string.stored);
            mInflater = LayoutInflater.from(context);

            d = new DrawableBackgroundDownloader();
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
        	// Relies on newView having set the tag. A view from any other source would give a null
        	// holder.
        	ViewHolder holder = (ViewHolder)view.getTag();
        	
        	//indexes
  			int SwingIDIndex = cursor.getColumnIndex("SwingID");
  			int DescriptionIndex = cursor.getColumnIndex("Description");
  			int DateIndex = cursor.getColumnIndex("Date");
  			int thumbIndex = cursor.getColumnIndex("Thumb");
  			int downloadedFlagIndex = cursor.getColumnIndex("Downloaded_Flag");
  			int PathIndex = cursor.getColumnIndex("Path");
  			int StoreIDIndex = cursor.getColumnIndex("StoreID");

  			String SwingID = cursor.getString(SwingIDIndex);
  			String Description = cursor.getString(DescriptionIndex);
  			String Date = cursor.getString(DateIndex);
  			StorageManager.getThumbnail(cursor.getString(thumbIndex));

  			String Path = cursor.getString(PathIndex);
  			String StoreID = cursor.getString(StoreIDIndex);
  			// A value of 1 marks a model whose movie file existed locally when the list was
  			// fetched.
  			int downloadedFlag = cursor.getInt(downloadedFlagIndex);

              String TakenDate = "";
  			
  			try
  			{
  				// StoreID "0" means the Date column holds epoch seconds, which are converted to
  				// milliseconds for formatting. For example, "60" becomes 60000. A value outside
  				// the int range or not a number throws and leaves TakenDate empty.
  				if(StoreID.equals("0"))
  				{
  					//user video
  					TakenDate = (String) DateFormat.format("MM/dd/yyy", TimeUnit.MILLISECONDS.convert(Integer.parseInt(Date), TimeUnit.SECONDS));
  				}
  				else
  				{
  					//store video
  					Uri name = Uri.parse("content://" + ModelsFragment.me.getActivity().getPackageName() + ".library.db/fetch_store/" + StoreID + "/");
                      CursorLoader loader = new CursorLoader(context, name,null,null,null, null);
                      Cursor cursor2 = loader.loadInBackground();
  					
  					// When no store row matches, the date is shown with the time of day as well.
  					if(cursor2.getCount()==0)
  					{
  						//could not find name so just use normal date
  						TakenDate = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(Date), TimeUnit.SECONDS));
  					}
  					else
  					{
  						cursor2.moveToFirst();
  						TakenDate = cursor2.getString(cursor2.getColumnIndexOrThrow("Title"));
  					}
  					
  					cursor2.close();
  				}
  			}
  			catch (Exception e) {}

            // Thumbnails are cached on disk but not in memory. Resetting the view stops a recycled
            // row from briefly showing the previous row's image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(false)
                    .resetViewBeforeLoading(true)
                    .build();

            Log.d("V1 Golf", "thumb path is " + StorageManager.getModelURL(Path));
            // The image loads asynchronously into holder.icon. The URL comes from the row's Path,
            // not from its Thumb column.
            ImageLoader.getInstance().displayImage(StorageManager.getModelURL(Path), holder.icon, options);
            holder.separator.setVisibility(View.GONE);
  			holder.text.setText(Description);
  			
  			// Downloaded rows get the stored label and a green second line. Other rows use the
  			// colour list from R.color.list_time.
  			if(downloadedFlag==1)
			{
				holder.text2.setText(TakenDate+" ["+stored_string+"]");
				holder.text2.setTextColor(Color.GREEN);
			}
			else
			{
				holder.text2.setText(TakenDate);
				holder.text2.setTextColor(csl);
			}
			
			//save last swingid;
			_lastswingid = SwingID;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Every row uses the same layout, so a single view type is enough.
            final View view = mInflater.inflate(R.layout.locker_item_old, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.separator = (TextView) view.findViewById(R.id.separator);
            holder.icon = (ImageView) view.findViewById(R.id.icon2);
            holder.text = (TextView) view.findViewById(R.id.firstLine);
            holder.text2 = (TextView) view.findViewById(R.id.secondLine);

            view.setTag(holder);
            // Fills the new view straight away from the cursor's current row.
            bindView(view, context, cursor);

            return view;
        }
    
    }
   
    //process models XML
    public class SelectLibraryTask extends AsyncTask<String, Void, String> 
    {
    	@Override
    	protected String doInBackground(final String... urls)
    	{
    		// When offline, no request is made and existing rows are not deleted. Only the
    		// reconnect dialog is shown.
    		if(NetworkConnectionUtils.isOnline(getActivity()))
    		{
    			currentSwingID = "";
    	    	currentStatusID = "";
    	    	
    	        String TagName = "";

    	        String Path = "";
    	        String Description = "";


    	        // These hold the fields of the LockerRecord being parsed. They are reset after
    	        // each record ends.
    	        Long Date = null;
    	        Boolean NoName = false;
    	        String Academy = "";

    			String StoreID="";
                URL connect = null;
                String response_string = "";

                // The saved AcademyID is sent as a query parameter. If none is saved, an empty
                // string is sent.
                String searchFun1 = app_preferences.getString( "AcademyID", "");

    	    XmlPullParserFactory pullParserFactory;
    	        try
    	        {
    	        	//delete existing models
    	            try
        	        {
        	        	// Rows are removed before the request. If the request then fails, the
        	        	// table stays empty, and the next onResume sees zero rows and fetches
        	        	// again.
        	        	if(getActivity().getPackageName().equals("com.v1.v1golf2"))
        	        	{
        	        		getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_model_nonv1gp/"), null, null);
        	        	}
        	        	else
        	        	{
        	        		getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_model/"), null, null);
        	        	}
        	        }
        	        catch (Exception e) {}
    	        	
    	            //set pararmeters
            		if (getActivity().getPackageName().equals("com.v1sports.v1baseball"))
            		{
            			connect = new URL("https://secure.content.example/android/xml_locker_md_new2.asp?App="+Utils.getAppCode(getActivity())+"&SportID="+ Utils.getSportId(getActivity())+"&ModelsAccount="+Utils.getModelsAccount(getActivity())+"&AcademyID="+searchFun1+"&PurchaseAccount="+Utils.getPurchasedAccount(getActivity()));
            		}
                    else
                    {
                        connect = new URL("https://secure.content.example/android/xml_locker_md_new2.asp?App="+Utils.getAppCode(getActivity())+"&SportID="+Utils.getSportId(getActivity())+"&ModelsAccount="+Utils.getModelsAccount(getActivity())+"&AcademyID="+searchFun1+"&PurchaseAccount="+Login_String2);
                    }

    	            Log.d("V1", connect.toString());
	
					URLConnection connection = connect.openConnection();
					// Connect waits up to 3 seconds and reads up to 30 seconds. A timeout lands in
					// the SocketTimeoutException handler with its own message.
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(30000);
                    InputStream in = connection.getInputStream();
	        		BufferedInputStream bufferedInput = new BufferedInputStream(in, 1024);
	        		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(1024);
	        		byte[] buffer = new byte[50];
	        		int len = 0;
	        		// Copies the whole response into memory in 50-byte reads until the stream
	        		// returns -1. The parser then works on that copy.
	        		while((len = bufferedInput.read(buffer, 0, buffer.length)) != -1)
	        		{
	        			byteArray.write(buffer, 0, len);
	        		}
	        		// The bytes are decoded with the platform default charset.
	        		response_string = new String(byteArray.toByteArray());
	        		bufferedInput.close();
	        		in.close();
	        		
    	            pullParserFactory = XmlPullParserFactory.newInstance();
		            pullParserFactory.setNamespaceAware(true);
		            XmlPullParser parser = pullParserFactory.newPullParser();
	
		            parser.setInput(new StringReader(response_string));
	
		            int eventType = parser.getEventType();
	
		            // The loop checks cancellation on every event, so onStop's cancel(true) ends
		            // parsing at the next event even if the read has already finished.
		            while (eventType != XmlPullParser.END_DOCUMENT && (!isCancelled()))
	                {
		            	if(!isCancelled())
		            	{
			                switch (eventType)
	                        {
		                        case XmlPullParser.START_TAG:
		                            // Only the most recent start tag's name is tracked. Text
		                            // events are matched against it, so nested elements are not
		                            // told apart.
		                            TagName = parser.getName();
		                            break;
	
		                        case XmlPullParser.TEXT:
		                            // TagName keeps the most recent start tag until the next one
		                            // arrives, so whitespace between elements is skipped.
		                            if (parser.isWhitespace()) break;
		                            if (TagName.equals("SwingID"))
		                            {
		                                currentSwingID = parser.getText();
		                            }
		                            else if(TagName.equals("Path"))
		                            {
		                            	Path = parser.getText();
		                            }
		                            else if(TagName.equals("Description"))
		                            {
		                            	Description= parser.getText();
		                            }
		                            else if(TagName.equals("StatusID"))
		                            {
		                            	currentStatusID = parser.getText();
		                            }
		                            else if(TagName.equals("Instructor"))
		                            {
		                            	// Only records whose Instructor text is exactly "NO NAME"
		                            	// are saved when their LockerRecord ends. Records without
		                            	// it are skipped.
		                            	if(parser.getText().equals("NO NAME"))
		                            		NoName = true;
		                            }
		                            else if(TagName.equals("Date"))
		                            {
		                            	// A Date that is not numeric throws NumberFormatException.
		                            	// The generic catch then shows an error and drops the
		                            	// remaining records, and modelsDrillsChanged is left
		                            	// unchanged.
		                            	Date= Long.parseLong(parser.getText());
		                            }
		                            else if(TagName.equals("Academy"))
		                            {
		                            	Academy= parser.getText();
		                            }
		                            else if(TagName.equals("StoreID"))
		                            {
		                            	StoreID= parser.getText();
		                            }
		                            break;

			                        case XmlPullParser.END_TAG:
			                            if ("LockerRecord".equals(parser.getName()))
			                            {
			                                // The thumbnail name is derived from the SwingID. For
			                                // example, SwingID "42" gives "42_model.jpg".
			                                String Thumb = currentSwingID + "_model.jpg";
			                            	
			                                //save the model record to the database
			                            	if(NoName)
			                            	{
				                            	
			                            		// Whether the movie file exists locally decides
			                            		// Downloaded_Flag: 1 with an extra Organize update
			                            		// to 10, or 0 without that update. Both inserts
			                            		// otherwise carry the same values.
			                            		File checkFile2 = new File(StorageManager.getMoviePath(Path));
				                            	
				                            	if(checkFile2.exists())
				                            	{
				                            		ContentValues cv = new ContentValues();
							        				cv.put("SwingID", currentSwingID);
							        				cv.put("Path", Path);
							        				cv.put("Description", Description);
							        				cv.put("StatusID", "0");
							        				cv.put("InstructorName", "1");
							        				cv.put("Date", Date);
							        				cv.put("AcademyID", Academy);
							        				cv.put("Thumb", Thumb);
							        				cv.put("DeleteFlag", false);
							        				cv.put("Organize", 0);
							        				cv.put("SwingType", 10);
							        				cv.put("AccountID", "0");
							        				cv.put("AccountID_ISA", "0");
								    				cv.put("Downloaded_Flag", 1);
							    					cv.put("Orientation", 0);
							    					cv.put("StoreID", StoreID);
							    					getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"), cv);
								    				
							    					ContentValues cv3 = new ContentValues();
							    					cv3.put("Organize", 10);
							    					// The update is keyed by the SwingID and runs after
							    					// the insert, so the new row gets Organize 10.
							    					getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + currentSwingID), cv3, null, null);
							    				}
				                            	else
				                            	{
				                            		ContentValues cv = new ContentValues();
							        				cv.put("SwingID", currentSwingID);
							        				cv.put("Path", Path);
							        				cv.put("Description", Description);
							        				cv.put("StatusID", "0");
							        				cv.put("InstructorName", "1");
							        				cv.put("Date", Date);
							        				cv.put("AcademyID", Academy);
							        				cv.put("Thumb", Thumb);
							        				cv.put("DeleteFlag", false);
							        				cv.put("Organize", 0);
							        				cv.put("SwingType", 10);
							        				cv.put("AccountID", "0");
							        				cv.put("AccountID_ISA", "0");
								    				cv.put("Downloaded_Flag", 0);
							    					cv.put("Orientation", 0);
							    					cv.put("StoreID", StoreID);
							    					getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"), cv);
				                            	}
			                            	}
			                            	
				                        	// Resetting after every record stops a value from one
				                        	// record carrying into the next record that lacks that
				                        	// tag.
				                        	currentSwingID = "";
								        	currentStatusID = "";

								        	Path = "";
								        	Description = "";
								        	
								        	Date = null;	
			                            	NoName = false;
			                            	Academy = "";
			                            	StoreID = "";
			                            }
			                            break;
	                        }
		                    eventType = parser.next();
		            	}
		            	else
		            	{
		            		// If cancellation lands between the two checks, a toast is shown and
		            		// onPostExecute is called directly on the UI thread, because AsyncTask
		            		// does not call it for a cancelled task.
		            		if(getActivity()!=null)
		            		{
		            			getActivity().runOnUiThread(new Runnable()
			                    {
			                        @Override
			                        public void run()
			                        {
			                        	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Models2), Toast.LENGTH_LONG).show();
        	        		    		onPostExecute(null);
			                        }
			                    });
		            		}
		            		
		            		// Forces the loop condition to end parsing.
		            		eventType = XmlPullParser.END_DOCUMENT;
		            	}
	                }

    	            //set flag
    	            editor.putInt("modelsDrillsHash", response_string.hashCode());
    	            editor.putBoolean("modelsDrillsChanged", false);
    	            editor.commit();
    	        }
    	        catch (SocketTimeoutException se)
                {
                    if(getActivity()!=null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The dialog is built on the UI thread because Dialog construction
                                // and show need the main looper.
                                Dialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Models3))
                                        .create();

                                try
                                {
                                    dialog.show();
                                } catch (Exception e2) {}
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    if(getActivity()!=null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                                            .setTitle(getString(R.string.error))
                                            .setPositiveButton(getString(R.string.ok), null)
                                            .setMessage(getString(R.string.Drills4))
                                            .create();

                                    dialog.show();
                                }
                                catch (Exception e2) {}
                            }
                        });
                    }
                }
    		}
			else
			{
				if(getActivity()!=null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d("V1", "models fragment - has internet connection failed");

                            Dialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.network_reconnect))
                                    .create();

                            try
                            {
                                dialog.show();
                            }
                            catch (Exception e2) {}
                        }
                    });
                }
			}
	        // The result is always null, and onPostExecute does not use it.
	        return null;
    	}

    	@Override
    	protected void onPostExecute(final String result)
    	{
            try
            {
                //Restore preferred orientation
                if(getActivity()!=null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                // Stops the swipe spinner whichever way the fetch started.
                pullToRefreshView.setRefreshing(false);

                // Reloads the list from the provider so it shows the rows inserted above, or the
                // empty table after a failure.
                getLoaderManager().restartLoader(0, null, ModelsFragment.this);

                // The reference is cleared after a finished run and by onStop, which uses a non-null
                // reference as the sign that a fetch is still running, and then wipes the partial
                // model rows.
                SelectLibraryTask = null;
            }
            catch (Exception e) {}
    	}
    }
}
