/*
 * Shows the logged-in instructor's sent items as a list, loaded by a CursorLoader from the content
 * provider path fetch_sent_instructor plus the user value taken from preferences. The user is
 * cached in static fields during onCreate and re-read in onResume before the query is restarted.
 * onActivityCreated sets an empty adapter and starts loader 2, and each finished load swaps the
 * cursor in and reveals the list. Rows show a thumbnail, generated from the video file when none
 * exists yet, along with the sent date and names. Clicking a row sends its SwingID and AcademyID
 * to the host activity through OnInboxSelectedListener.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class InboxFragment_Sent extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private FrameLayout viewer = null;
	EfficientAdapter mAdapter;
	/**
	 * Static, and overwritten by every onCreate, so it refers to the newest instance.
	 */
	static InboxFragment_Sent me;
	
    private OnInboxSelectedListener inboxSelectedListener;
    String mCurFilter;
	Boolean mDualPane;
	FragmentManager fm;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	Boolean dialogFlag = true;
	SwipeRefreshLayout pullToRefreshView;
	private V1GolfLib application; 
	String statusID;
	
	static int myCounter;
	static String Login_String = "0";
	/**
	 * Shared by all instances; onCreateLoader reads Login_String2 to build the query URI, so it
	 * has to be current before loaders start.
	 */
	static String Login_String2 = "0";
	Boolean paidFlag;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	me = this;
    	application = (V1GolfLib)getActivity().getApplication();    	
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();    	
		Login_String = app_preferences.getString("LoggedInUser", "0");
		// Read during onCreate, so the loader started later from onActivityCreated already targets
		// this user.
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
    }
	
	public void refreshLoader (){
		// Restarts loader 2, the id used in onActivityCreated, so the sent list reruns its query
		// and is rebound through onLoadFinished.
		getLoaderManager().restartLoader(2, null, this);
		
		
	}

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// viewer keeps the inflated root because onLoadFinished looks up its progress and list
    	// containers later.
    	viewer = (FrameLayout)inflater.inflate(R.layout.list_view4, container, false); 		
        return viewer;
    	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);    
        
        /**
         * set the adapter
         */
        mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Until a load finishes the adapter has no cursor and the list is empty; the observer flag
        // lets it requery when the provider signals a change.
        setListAdapter(mAdapter);
        
        registerForContextMenu(getListView());
        
        // Uses id 2; if a loader with that id already exists its data is reused, otherwise
        // onCreateLoader builds one.
        getLoaderManager().initLoader(2, null, this);
       
    }

    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Positioning the cursor first makes the column reads return the clicked row; a missing
    	// column makes getColumnIndexOrThrow throw.
    	mAdapter.getCursor().moveToPosition(position);	
    	
    	// The menu id 4 is passed unchanged to the host activity, together with the row's swing
    	// and academy ids.
    	inboxSelectedListener.onInboxSelected(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("SwingID")), mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")), 4);
    	getListView().setItemChecked(position, true);
    	
    	

    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The user is read before the restart, so its query is built for the user logged in now.
    	Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

    	try{
    		// Loader 0 is restarted with the freshly read user; failures are printed and do not
    		// stop onResume.
    		getLoaderManager().restartLoader(0, null, this);
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
		
		CursorLoader cLoader= new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_sent_instructor/" + Login_String2), null, null, null, null);
		Cursor cursor = cLoader.loadInBackground();
		
		if (cursor != null){
			// The direct loadInBackground call queries on the calling thread, getCount forces the
			// query to run, and the cursor is closed right after, so this data is not displayed.
			cursor.getCount();
			cursor.close();
		}
    }
    
    /**
     * Ignores id and args, so any loader id receives the sent query for the current Login_String2,
     * with all columns returned.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	CursorLoader cLoader= new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_sent_instructor/" + Login_String2), null, null, null, null);
    	
    	return cLoader;
       
    }
    
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// The old cursor is not closed here; its loader owns and closes it.
    	mAdapter.swapCursor(cursor);
    	
    	LinearLayout llThirdView = (LinearLayout)viewer.findViewById(R.id.progressContainer);
    	RelativeLayout rlMainView = (RelativeLayout)viewer.findViewById(R.id.tab_layout);
    	
    	// Runs even for an empty result, so the progress view is replaced by a list that may have
    	// no rows.
    	llThirdView.setVisibility(View.GONE);
    	rlMainView.setVisibility(View.VISIBLE);
    	
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter releases its cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
        try {
        	// Set before the view exists, so clicks always find a listener; a host not
        	// implementing the interface fails here with ClassCastException.
        	inboxSelectedListener = (OnInboxSelectedListener) activity;
        } 
        catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnLockerSelectedListener");
        }

	}

	public interface OnInboxSelectedListener {
	        public void onInboxSelected(String swingid, String affiliateid, Integer menuid);
	}
    
    private static class EfficientAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;
        /**
         * One static downloader serves all adapters of this class; each new adapter replaces it.
         */
        private static DrawableBackgroundDownloader d;


        public EfficientAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            
            mInflater = LayoutInflater.from(context);
            
            d = new DrawableBackgroundDownloader();
        }

        @Override
        public void bindView(View v, Context views, Cursor c) {
            ViewHolder holder = (ViewHolder) v.getTag();
            
            int First = c.getColumnIndex("FirstName");
            int Last = c.getColumnIndex("LastName");
            int Desc = c.getColumnIndex("Description");
            int Date = c.getColumnIndex("DateSent");
            int SwingID = c.getColumnIndex("SwingID");
            int AcademyID = c.getColumnIndex("AcademyID");
            int SportID = c.getColumnIndex("SportID");
            int Thumb = c.getColumnIndex("Thumb");
            int ID = c.getColumnIndex("_id");
            int Path = c.getColumnIndex("Path");

                try {
                	
    	        	String TF = c.getString(First);
    	        	String TL = c.getString(Last);
                	String TD = c.getString(Desc);
                	int TDate = c.getInt(Date);
                	String SID = c.getString(SwingID);
    	            String AID = c.getString(AcademyID);
    	            String SPID = c.getString(SportID);
    	            String TH = c.getString(Thumb);
    	            TH = StorageManager.getThumbnail(TH);
    	            int LID = c.getInt(ID);
    	            String PATH = c.getString(Path);
    	            
    	            long Date_Long = (long)TDate;
    	            // DateSent is stored in seconds; widening to long before the conversion keeps
    	            // large values correct, for example 1,700,000,000 s gives 1,700,000,000,000
    	            // ms.
    	            Date_Long = TimeUnit.MILLISECONDS.convert(Date_Long, TimeUnit.SECONDS);
    	            
                	String newDate = new CustomDateFormatter(Date_Long, CustomDateFormatter.timeFormatType.SHORT).format();
    	            
    	            File ftest = new File(TH);
    	            
    	    		// When the thumbnail file exists it is loaded into the icon directly, and an
    	    		// OutOfMemoryError only leaves the icon unchanged.
    	    		if(ftest.exists()){
    	    			try{
	    	            	d.loadDrawable(TH, holder.icon, null);
    	    			}
    	    			catch (OutOfMemoryError e) {
    	    			}
    	    		}
    	    		else{
    	    			DisplayImageOptions options = new DisplayImageOptions.Builder()
    	    	         .cacheOnDisk(true)
    	    	         .cacheInMemory(false)
    	    	         .resetViewBeforeLoading(true)
    	    	         .build();
    	    	 
    	    			// thumbnail not on disk yet: grab it from the video and save it
    	    			try{
    	    				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(StorageManager.getProperFilePath(PATH), MediaStore.Video.Thumbnails.MINI_KIND);
    	    				
    	    				// The extracted frame is saved as JPEG quality 75 at TH so later binds
    	    				// find it on disk; a null frame makes this line throw, which the
    	    				// second catch logs.
    	    				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(new File(TH)));
    	    				bitmap.recycle();
    	    			}
    	    			catch(OutOfMemoryError e ) {
    	    				Log.d("V1", "out of memory - capture thumb");
    	    				
    	    				e.printStackTrace();
    	            		}
    	            	catch (Exception e) {
    	            		Log.d("V1", "other exception - capture thumb");

    	            		e.printStackTrace();
    	            	}
    	    			
    	    			try{
	    	            		// Loading is attempted even if the thumbnail could not be written.
	    	            		d.loadDrawable(TH, holder.icon, null);
    	    			}
    	    			catch (OutOfMemoryError e ) {
    	    		
    	    			}
    	    		}
    	        		
                    
                	// The second line combines the description, a line break and the short date
                	// format.
                	holder.text2.setText(TD+"\n"+newDate);
                	
                	// With both names null the v1pro_unassigned text replaces what would otherwise
                	// read "null null".
                	if (TF == null && TL == null){
                		holder.text.setText(views.getString(R.string.v1pro_unassigned));
                	}
                	else
                		holder.text.setText(TF+" " +TL);

                	// Shows the trimmed academy id and sport id joined by a slash; a null
                	// AcademyID throws and is printed by the outer catch.
                	holder.academy.setText(AID.trim()+"/"+SPID);
	            } 
                catch (Exception e) {
                	e.printStackTrace();
                }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.locker_item, parent, false);
            // newView stores a holder in the tag so bindView reuses these lookups for every later
            // bind of this row view.
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.icon2);
            holder.text = (TextView) v.findViewById(R.id.firstLine);
            holder.text2 = (TextView) v.findViewById(R.id.secondLine);
            holder.academy = (TextView) v.findViewById(R.id.academy);
            holder.swingid = (TextView) v.findViewById(R.id.swingid);
            v.setTag(holder);
            bindView(v, context, cursor);
            return v;
        }
    }
    
    static class ViewHolder {
        TextView text;
        TextView text2;
        ImageView icon;
        TextView swingid;
        TextView academy;
        
    }
  
}
