/*
 * Shows swings one per page in a swipeable pager and chooses which swings to list from the values
 * passed to newInstance. Once the host activity exists, a loader queries the app's content
 * provider. Its address is built from the source ("Stored" or "Locker") and the sort and filter
 * values. When the cursor arrives, the progress bar is hidden, the adapter takes the cursor and
 * the pager jumps to the remembered position. For each page, the adapter reads the row's _id,
 * fetches that swing's full row and builds a PreviewFragment from its SwingID, AcademyID and
 * SwingType.
 */
package com.v1.v1golf2.library;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class PreviewPagerFragment extends BaseFragment  implements LoaderManager.LoaderCallbacks<Cursor>{

	 
    /**
     * Keeps one page on each side of the visible one alive.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 1;
    private PreviewViewPager previewPager;
    private PreviewFragmentAdapter mAdapter;
    ProgressBar mProgressBar;
 

 
	/**
	 * These fields are assigned directly by newInstance instead of through an argument bundle.
	 */
	String SwingID = null;
	String Academy = null;
	 
	View myContent;
	String FromWhere = null;
	Integer ViewFeeder = null;
	Integer parentSelectedPosition = null;
	String parentOrganizeKeyName = null;
	/**
	 * This field is static, so it is shared by all instances, and each newInstance call overwrites
	 * it for every one of them.
	 */
	static Integer parentOrganizedID = null;
	Integer parentStoredSort = null;
	Integer parentLockerSort = null;
	String parentKeyStatus = null;
	String parentKeyStatusName = null;
	String parentLockerQuery = null;
	public static PreviewPagerFragment newInstance(String SwingID, String Academy, String FromWhere, 
			Integer ViewFeeder, Integer selectedPosition, String organizeKeyName, Integer organizedID, Integer StoredSort,Integer LockerSort,String KeyStatus,String KeyStatusName, String LockerQuery) {
		PreviewPagerFragment fragment = new PreviewPagerFragment();
		fragment.SwingID = SwingID;
		fragment.Academy = Academy;
		fragment.FromWhere = FromWhere;
		fragment.ViewFeeder = ViewFeeder;
		fragment.parentSelectedPosition = selectedPosition;
		fragment.parentOrganizeKeyName = organizeKeyName;
		PreviewPagerFragment.parentOrganizedID = organizedID;
		fragment.parentStoredSort = StoredSort;
		fragment.parentLockerSort = LockerSort;
		fragment.parentKeyStatus = KeyStatus;
		fragment.parentKeyStatusName = KeyStatusName;
		fragment.parentLockerQuery = LockerQuery;
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	myContent = inflater.inflate(R.layout.fragment_preview_pager,null);
    	mProgressBar = (ProgressBar) myContent.findViewById(R.id.preview_frag_progressbar);
    	previewPager = (PreviewViewPager) myContent.findViewById(R.id.preview_viewpager);
    	previewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
    	mAdapter = new PreviewFragmentAdapter(getChildFragmentManager());	
    	previewPager.setAdapter(mAdapter);
    	return myContent;
    }

    /**
     * Returns null until onCreateView has built the pager.
     */
    public Integer getCurrentPosition() {
        if (previewPager != null) {
            return previewPager.getCurrentItem();
        }

        return null;
    }

    /**
     * The position is stored even when the pager does not exist yet, so onLoadFinished can apply
     * it once data arrives.
     */
    public void setCurrentPosition(int pos) {
    	parentSelectedPosition = pos;
        if (previewPager != null) {
            previewPager.setCurrentItem(pos);
        } else {
            Log.v("test", "previewPager is null");
            
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts loader id 0 on the activity's loader manager, with this fragment handling the
        // callbacks.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }
    
  

	/**
	 * Picks the provider route from the source, key and sort values. For example, FromWhere
	 * "Stored", organized id 5 and sort 1 give fetch_swings_organizedid_desc/5/1. The same values
	 * with sort 2 give fetch_swings_organizedid/5/2. When FromWhere is neither "Stored" nor
	 * "Locker", the method returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		if(FromWhere != null && FromWhere.equals("Stored"))
		{
			// Ids 0 and 1 count as "no organizing key", so the labeled-swing routes are used
			// instead.
			if(parentOrganizedID != null && parentOrganizedID != 0 && parentOrganizedID != 1)
			{
				// organizing stored swings by a key value rather than just sorting
				if(parentStoredSort == 0 || parentStoredSort == 1)
				{
					Loader<Cursor> loader;
		            loader = new CursorLoader(
		            		getActivity(),
		            		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swings_organizedid_desc/" + parentOrganizedID + "/" + parentStoredSort),
		            		null, null, null, null);
		            return loader;
				}
				else
				{
					Loader<Cursor> loader;
		            loader = new CursorLoader(
		            		getActivity(),
		            		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swings_organizedid/" + parentOrganizedID + "/" + parentStoredSort),
		            		null, null, null, null);
		            return loader;
				}
			}
			else
			{
				if(parentStoredSort == 0 || parentStoredSort == 1)
				{
					Loader<Cursor> loader;
		            loader = new CursorLoader(
		            		getActivity(),
		            		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_labeled_swings_desc/" + parentStoredSort),
		            		null, null, null, null);
		            return loader;
				}
				else
				{
					Loader<Cursor> loader;
		            loader = new CursorLoader(
		            		getActivity(),
		            		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_labeled_swings/" + parentStoredSort),
		            		null, null, null, null);
		            return loader;
				}
			}
		}
		else if(FromWhere.equals("Locker"))
		{
			// Both login values come from the host activity, which must be a BaseFragmentActivity.
			String Login_String = ((BaseFragmentActivity) getActivity()).Login_String;
			String Login_String2 = ((BaseFragmentActivity) getActivity()).Login_String2;
			// The query value "-78" selects listing by key status. Any other query value is passed
			// as a path segment to fetch_swing_desc.
			if(parentLockerQuery.equals("-78"))
			{
				// When no key status was given, the StatusID from fetch_statusids2 is used, and
				// that query runs synchronously on the calling thread. If the query returns no
				// rows, the status stays null. Example: login values a and b, status 3 and sort 2
				// give fetch_swing_statusid/a/b/3/2.
				if (parentKeyStatus == null)
				{
					// get the default key
					Cursor sketchySwingCursor = new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_statusids2/" + Login_String + "/" + Login_String2), null, null, null, null).loadInBackground();
					int intBonusCount = sketchySwingCursor.getCount();
					if(intBonusCount > 0)
					{
						parentKeyStatus = sketchySwingCursor.getString(sketchySwingCursor.getColumnIndexOrThrow("StatusID"));
					}
					sketchySwingCursor.close();
				}
				Log.d("V1", "content://" + getActivity().getPackageName() + ".library.db/fetch_swing_statusid/" + Login_String + "/" + Login_String2 + "/" + parentKeyStatus + "/" + parentLockerSort);
				 
				Loader<Cursor> loader;
	            loader = new CursorLoader(
	            		getActivity(),
	            		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_statusid/" + Login_String + "/" + Login_String2 + "/" + parentKeyStatus + "/" + parentLockerSort),
	            		null, null, null, null);
	            return loader;
			}
			else
			{ 
				Loader<Cursor> loader;
		        loader = new CursorLoader(
		         		getActivity(),
		        		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_desc/" + Login_String + "/" + Login_String2 + "/" + parentLockerQuery + "/" + parentLockerSort),
		       		null, null, null, null);
		       	return loader;
			}
			 
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// The progress bar is hidden whenever a load finishes, whether or not the adapter takes
		// the cursor.
		mProgressBar.setVisibility(View.GONE);
		if(mAdapter != null)
        {
        	// The cursor is handed over only when a selected position exists. Otherwise the
        	// adapter keeps no cursor and shows zero pages.
        	if (parentSelectedPosition != null)
        	{
	        	mAdapter.setContent(cursor);
	        	mAdapter.notifyDataSetChanged();
	        	
	        	// Guards against a position past the loaded rows. With 3 rows, position 2 is
	        	// applied but position 3 is ignored.
	        	if(mAdapter.getCount() > parentSelectedPosition )
	        	{
	        		previewPager.setCurrentItem(parentSelectedPosition );
	        	}
        	}
        }
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

    class PreviewFragmentAdapter extends FragmentPagerAdapter {
        
    	/**
    	 * Holds the cursor that the loader delivered; the adapter never closes it.
    	 */
    	private Cursor mCursor;
    	
    	 public void setContent(Cursor cursor) {
    		 mCursor = cursor;
         }
    	
        public PreviewFragmentAdapter(FragmentManager fm)  {
            // Only the page shown is resumed, so the neighbours kept alive don't set the title.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
          
        }

        @Override
        public Fragment getItem(int position) {
        	
        	// For each page, the adapter moves to the row and reads its _id. It then runs a second
        	// fetch_swing/<id> query synchronously to get the values the page needs, and passes 1
        	// as the third argument.
        	if(mCursor != null)
        	{
        		int ordinal = 0;
            	
            	mCursor.moveToPosition(position);
            	ordinal = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                Cursor myCursor = new CursorLoader(
                		getActivity(),
                		Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing/" + ordinal),
                		null, null, null, null).loadInBackground();
                
            	 PreviewFragment myPreviewFrag = new PreviewFragment();
     		
     			return  PreviewFragment.newInstance(
     					myCursor.getString(myCursor.getColumnIndexOrThrow("SwingID")), 
     					myCursor.getString(myCursor.getColumnIndexOrThrow("AcademyID")),
     					1,
     					myCursor.getInt(myCursor.getColumnIndexOrThrow("SwingType")));
    			
        	}
 
			// Without a cursor, it returns a PreviewFragment that has no arguments.
			return new PreviewFragment();
        	 
        }
        @Override
        public int getCount() {
        	 
			int myCount = 0;
			// Reports zero pages until setContent has supplied a cursor.
			if(mCursor != null) myCount = mCursor.getCount();
            return myCount;
        }
          

    }

}
