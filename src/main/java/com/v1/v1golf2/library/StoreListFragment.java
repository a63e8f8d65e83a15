/*
 * Shows the in-app store as a sectioned list loaded from the app's content provider, and keeps
 * each row's price, title and purchased state in step with Google Play. Each resume or pull to
 * refresh starts a SelectDataTask, which rebuilds the store rows on a worker thread, then sets up
 * the billing helper and queries the user's inventory. The inventory listener writes purchase
 * flags and product details back through the provider and reports owned items to the store server
 * with StorePurchase. It then restarts loader 0 so the list redraws. Row taps go to the host
 * activity through OnStoreItemSelectedListener, and the static me reference lets the static
 * adapter read header strings.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.IabHelper;
import com.v1.v1golf2.library.util.IabResult;
import com.v1.v1golf2.library.util.Inventory;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Purchase;
import com.v1.v1golf2.library.util.SkuDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Owns loader 0 over fetch_all_store. The static fields SelectDataTask and me are shared by every
 * instance, so a newer instance replaces the task that onStop cancels.
 */
public class StoreListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * Set in onAttach. onListItemClick calls it directly, so the host activity must implement the
     * interface before any tap arrives.
     */
    private OnStoreItemSelectedListener itemSelectedListener;
    
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    Boolean storeChanged;
    private FrameLayout viewer = null;
    /**
     * When true, the next SelectDataTask shows the blocking progress dialog, and onPreExecute then
     * clears it so only that run shows one. Resume and refreshMe set it; pull to refresh clears it
     * because the swipe spinner already shows progress.
     */
    Boolean dialogFlag = true;
    /**
     * Found in the activity's view tree in onActivityCreated; the inventory listener stops its
     * spinner when a run ends.
     */
    SwipeRefreshLayout pullToRefreshView;
    private V1GolfLib application;
    
    /**
     * Counts CreateThumbnail downloads still pending. Each online run decrements it, and the run
     * that brings it to zero restarts the loader, so whoever starts the tasks must first set it to
     * the number started.
     */
    static int myCounter;
    
    private Boolean createFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Publishes this instance to the static me, which the static adapter uses to fetch header
        // strings.
        me = this;
        createFlag = true;
        application = (V1GolfLib) getActivity().getApplication();
        
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        
        storeChanged = app_preferences.getBoolean("storeChanged", true);
        
        // loadInBackground is called directly, so this query runs on the calling thread; getCount
        // forces the cursor to actually run the query before it is closed.
        Cursor myCursor = null;
        myCursor = new CursorLoader(getActivity(),
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_store"), null, null, null, null).loadInBackground();
        if (myCursor != null) {
            myCursor.getCount();
            myCursor.close();
        }
        
        // Sets up the older Market billing service with its observer; SelectDataTask.onPostExecute
        // later asks it to restore transactions.
        mPurchaseObserver = new PaidPurchaseObserver(getActivity(), new Handler(), this, this);
        mBillingService = new BillingService(mPurchaseObserver);

        // Retained across configuration changes, so the helper, adapter and fields survive
        // rotation while the views are recreated.
        setRetainInstance(true);
    }
    
    // Defines the listener interface tied to the activity
    public interface OnStoreItemSelectedListener {
        /**
         * isOurs is true only when the row's PurchasedFlag is 1; itemType is the row's ItemType
         * string as stored.
         */
        public void onStoreItemSelected(String storeID, boolean isOurs, String itemType);
    }
    
    // iap - start
    IabHelper mHelper;
    // The older Market billing: its observer marks restored purchases, and a pack's items, bought
    PaidPurchaseObserver mPurchaseObserver;
    BillingService mBillingService;
    /**
     * Runs after queryInventoryAsync. For each configured product ID the user owns, it marks the
     * row purchased, reports it to the server when a row with that product ID exists, and copies
     * price, title and description from Google Play into the row. A failed query returns before
     * any row is touched.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("V1", "StoreList - Query inventory finished.");
            if (result.isFailure()) {
                return;
            }
            
            String googlePlayID;
            
            // Product IDs the user does not own are skipped entirely, so their rows keep whatever
            // details were stored by the rebuild.
            for (String myGoogleID : application.googlePlayIDs) {
                final Purchase purchaseX = inventory.getPurchase(myGoogleID);
                if (purchaseX != null) {
                    googlePlayID = myGoogleID;
                    SkuDetails skuDetailsX = inventory.getSkuDetails(myGoogleID);
                    ContentValues values = new ContentValues();
                    if (inventory.getPurchase(myGoogleID) != null) {
                        values.put("PurchasedFlag", 1);
                        //Check to see if it's not been written yet
                        Cursor myCursor = null;
                        // Looks up the store row for this product ID synchronously on the calling
                        // thread, to find the StoreID to report.
                        myCursor = new CursorLoader(getActivity(),
                                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_store_productid/" + myGoogleID), null, null, null, null).loadInBackground();
                        if (myCursor != null && myCursor.getCount() > 0) {
                            String storeIDX = myCursor.getString(myCursor
                                    .getColumnIndexOrThrow("StoreID"));
                            // LoggedInUser_ISA falls back to "0" when no account is stored.
                            String accountIDX = app_preferences.getString("LoggedInUser_ISA", "0");
                            // Report the purchase to the store server
                            try {
                                // Action "1" is routed by StorePurchase on the SKU: a non-empty
                                // SKU sends the paid request with account and store ID, while SKU
                                // and token travel as params 3 and 4.
                                new StorePurchase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1", // 0 = delete
                                                                                                           // 1 = paid
                                                                                                           // 2 = null
                                        accountIDX, // logged in user ISA
                                        storeIDX, // store ID
                                        purchaseX.getSku(), // Product ID of purchase
                                        purchaseX.getToken()); // Token of purchase
                            } catch (Exception e) {
                            }
                        }
                        if (myCursor != null) {
                            myCursor.close();
                        }
                    }
                    // The SKU details go in the same update as PurchasedFlag 1, keyed by the
                    // product ID in the URI.
                    values.put("Description", skuDetailsX.getDescription());
                    values.put("Price", skuDetailsX.getPrice());
                    values.put("Title", skuDetailsX.getTitle());
                    // The callback can arrive after the fragment is detached, when getActivity
                    // returns null; the update is then skipped.
                    if (getActivity() != null) {
                        getActivity().getContentResolver().update(
                                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_store_productid/" + googlePlayID),
                                values, null, null);
                    }
                }
            }
            
            // Must dismiss dialog, otherwise error
            // No need to if the dialog flag is off, we haven't put one up
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // Hands orientation back to the user's setting once the load is done.
            try {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                // Stops the swipe spinner and re-queries loader 0 so the list shows the updated
                // rows; exceptions, for example from a detached fragment, are swallowed.
                pullToRefreshView.setRefreshing(false);
                getLoaderManager().restartLoader(0, null, StoreListFragment.this);
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Re-runs the fetch_all_store query without rebuilding the store or querying billing.
     */
    public void refreshLoader() {
        getLoaderManager().restartLoader(0, null, StoreListFragment.this);
    }

    /**
     * Public entry for a full rebuild with the progress dialog, the same as onResume; the new task
     * replaces the static reference.
     */
    public void refreshMe() {
        Log.d("V1", "in store refresh me");
        SelectDataTask = new SelectDataTask();
        try {
            dialogFlag = true;
            SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }
    
    /**
     * Shared by SelectDataTask and the inventory listener; it stays null until a run starts with
     * dialogFlag set.
     */
    private ProgressDialog myProgressDialog;
    
    static StoreListFragment me;
    
    /**
     * Static, so it always names the most recently started task; onStop and the dialog's cancel
     * listener cancel that one.
     */
    static SelectDataTask SelectDataTask;
    
    @Override
    public void onStop() {
        super.onStop();
        // Always cancel the execution
        if (SelectDataTask != null) {
            // cancel(true) interrupts the rebuild, and a cancelled AsyncTask skips onPostExecute,
            // so no billing setup or inventory query follows.
            SelectDataTask.cancel(true);
        }
    }

    
    // Rebuilds the store in the background, then queries the user's in-app purchases
    private class SelectDataTask extends AsyncTask<String, Void, String> {
        // Before starting background thread Show Progress Bar Dialog
        @Override
        protected void onPreExecute() {
            if (dialogFlag) {
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage(getString(R.string.Store1));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                // A back press cancels the dialog; this listener dismisses it and cancels the
                // current task so the rebuild stops.
                myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                        }
                        SelectDataTask.cancel(true);
                    }
                });
                // show can throw when the activity window is already gone; the run then continues
                // without a dialog.
                try {
                    myProgressDialog.show();
                } catch (Exception e) {
                }
            }
            dialogFlag = false;
        }

        @Override
        protected String doInBackground(final String... params) {
            
            // reset the stored hash so the store gets rebuilt
            editor.putInt("storeHash", 0);
            // commit writes synchronously, which suits this worker thread and makes the zeroed
            // hash stored before buildStore runs.
            editor.commit();
            application.buildStore(true);
            
            return "";
        }
        
        @Override
        protected void onPostExecute(final String params) {
            // Restore the purchases once, when the store rows are there to be marked
            if (!getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("store_initialized", false)) {
                // The restore runs on every rebuild until store_initialized is true in the
                // activity's private preferences.
                mBillingService.restoreTransactions();
            }
            // Launch our connection to getting user's purchase list
            String base64EncodedPublicKey = getString(R.string.inappkey);
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
            mHelper.enableDebugLogging(false);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // On setup failure, or if the helper was disposed of meanwhile, the dialog is
                    // dismissed and no inventory query runs, so the list keeps its current rows.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        myProgressDialog.dismiss();
                        return;
                    }
                    // Have we been disposed of in the meantime? If so quit.
                    if (mHelper == null) {
                        myProgressDialog.dismiss();
                        return;
                    }
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        // If another async billing operation is in progress this throws; it is
                        // ignored and this run's inventory listener does not fire.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                    }
                }
            });
        }
    }
    
    FragmentManager fm;
    Boolean mDualPane;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // list_view3 holds the progress container and the list container that onLoadFinished swaps
        // between.
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3,
                container, false);
        
        return viewer;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Looked up through the activity rather than the fragment view, which works here because
        // the views are attached by now.
        pullToRefreshView = (SwipeRefreshLayout) getActivity().findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs the same rebuild without the dialog; the inventory listener stops
                // the spinner when the run completes.
                SelectDataTask = new SelectDataTask();
                try {
                    dialogFlag = false;
                    SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                }
            }
        });

        // Find fragment for two-pane
        Fragment vp = getFragmentManager().findFragmentById(R.id.store_preview_fragment);

        // Check to see if we have a frame in which to place our fragments
        mDualPane = vp != null && vp.isInLayout();
        
        // Single choice mode keeps the tapped row highlighted beside the preview pane.
        if (mDualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; the cursor arrives later from
        // loader 0.
        mAdapter = new EfficientAdapter(getActivity(), null, 2);

        setListAdapter(mAdapter);
        getListView().setItemChecked(1, true);
        
        registerForContextMenu(getListView());
        
        // initLoader reuses an existing loader 0 after a configuration change instead of querying
        // again.
        getLoaderManager().initLoader(0, null, this);
    }
    
    // This is the Adapter being used to display the list's data.
    EfficientAdapter mAdapter;
    String mCurFilter;
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        
        // Taps on an empty cursor are ignored; otherwise the adapter's cursor is moved to the
        // tapped row before reading it.
        if(mAdapter.getCursor().getCount() > 0) {
            mAdapter.getCursor().moveToPosition(position);
        
            int purchasedFlagColumn = mAdapter.getCursor().getColumnIndexOrThrow("PurchasedFlag");
            int storeIDColumn = mAdapter.getCursor().getColumnIndexOrThrow("StoreID");
            
            String storeID = mAdapter.getCursor().getString(storeIDColumn);
            int purchasedFlag = mAdapter.getCursor().getInt(purchasedFlagColumn);
            
            // The row with StoreID 1000001, when not purchased, opens V1GP_PopUp instead of going
            // to the listener.
            if (storeID.equals("1000001") && purchasedFlag != 1) {
                startActivity(new Intent(getActivity(), V1GP_PopUp.class));
            } else {
                // Unbought rows are reported with isOurs false and stay checked; bought rows with
                // isOurs true. A pending row, flag 2, counts as unbought here.
                if (purchasedFlag != 1) {
                    itemSelectedListener.onStoreItemSelected(
                            mAdapter.getCursor().getString(
                                    mAdapter.getCursor().getColumnIndexOrThrow("StoreID")),
                            false,
                            mAdapter.getCursor().getString(
                                    mAdapter.getCursor().getColumnIndexOrThrow("ItemType")));
                    getListView().setItemChecked(position, true);
                } else {
                    itemSelectedListener.onStoreItemSelected(
                            mAdapter.getCursor().getString(
                                    mAdapter.getCursor().getColumnIndexOrThrow("StoreID")),
                            true,
                            mAdapter.getCursor().getString(
                                    mAdapter.getCursor().getColumnIndexOrThrow("ItemType")));
                }
            }
        }
    }
    
    // If there is no thumbnail, we'll create one and save it
    private class CreateThumbnail extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            
            // An offline run does nothing and leaves myCounter unchanged, so its onPostExecute
            // restarts the loader only if the counter is already zero.
            if (NetworkConnectionUtils.isOnline(getActivity())) {
                
                String storeImageFile = "https://s3.amazonaws.com/example-store/" + params[1] + ".jpg";
                
                if (storeImageFile != null) {
                    Bitmap image = null;
                    URL url = null;
                    try {
                        url = new URL(storeImageFile);
                    } catch (MalformedURLException e2) {
                        e2.printStackTrace();
                    }
                    
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 1 decodes the image at full size.
                        options.inSampleSize = 1;
                        options.inPurgeable = true;
                        image = BitmapFactory.decodeStream(url.openStream(), null, options);
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    try {
                        // JPEG quality 100; if the download failed, image is null and the
                        // resulting NullPointerException is caught and logged.
                        image.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(
                                params[0])));
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    
                    try {
                        image.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The decrement happens whether or not the download and write succeeded, so the
                // counter still reaches zero.
                myCounter--;
            }
            return params[0];
        }
        
        @Override
        protected void onPostExecute(String param) {
            // Runs on the main thread; the task that brings the counter to zero re-runs loader 0
            // so the new images show.
            if (myCounter == 0) {
                try {
                    getLoaderManager().restartLoader(0, null, StoreListFragment.this);
                } catch (Exception e) {
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        
        // Every resume starts a full rebuild with the progress dialog, so purchase state is
        // re-queried each time the screen returns.
        SelectDataTask = new SelectDataTask();
        try {
            dialogFlag = true;
            SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
        
        super.onResume();
    }
    
    /**
     * The loader ID and bundle are ignored; this always queries fetch_all_store.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int player, Bundle data) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        
        return new CursorLoader(getActivity(),
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_store/"), null, null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        Log.d("V1", "store load is finished");
        // swapCursor leaves closing the old cursor to the loader and resizes the adapter's section
        // cache to the new row count.
        mAdapter.swapCursor(arg1);
        
        LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
        RelativeLayout listContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
        
        // The first finished load replaces the progress container with the list.
        progressContainer.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the cursor before the loader closes it, so the list never reads a closed cursor.
        mAdapter.swapCursor(null);
    }
    
    /**
     * Binds store rows and shows a section header before the first row of each ItemType run,
     * caching each position's header decision in mCellStates.
     */
    private static class EfficientAdapter extends CursorAdapter {
        /**
         * One entry per cursor row holding one of the STATE constants; the array is rebuilt
         * whenever the cursor changes so decisions for an old cursor do not carry over.
         */
        private int[] mCellStates;
        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;
        private final LayoutInflater mInflater;

        public EfficientAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            mInflater = LayoutInflater.from(context);
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Resized before handing over, so bindView calls triggered by the swap see an array
            // matching the new cursor.
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
            return super.swapCursor(cursor);
        }

        private String buffer;
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Sized lazily from the cursor being bound when no array exists yet.
            if(mCellStates == null) {
                mCellStates = cursor == null ? null : new int[cursor.getCount()];
            }
            
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder = (ViewHolder) view.getTag();
            
            int titleColumn = cursor.getColumnIndex("Title");
            // The Price column is read into description and shown on the second line.
            int descriptionColumn = cursor.getColumnIndex("Price");
            int purchasedFlagColumn = cursor.getColumnIndex("PurchasedFlag");
            int storeIDColumn = cursor.getColumnIndex("StoreID");
            int itemTypeColumn = cursor.getColumnIndex("ItemType");
            
            String title = cursor.getString(titleColumn);
            String description = cursor.getString(descriptionColumn);
            int purchasedFlag = cursor.getInt(purchasedFlagColumn);
            // StoreID is read as an int to build the image file name and URL.
            int storeID = cursor.getInt(storeIDColumn);
            String itemType = cursor.getString(itemTypeColumn);
            
            StorageManager.getProperFilePath(storeID + "_store.jpg");
            
            // Images are cached on disk only, so bitmaps are not held in the memory cache between
            // scrolls.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).build();
            
            //kick off the image download from the server
            ImageLoader.getInstance().displayImage("https://s3.amazonaws.com/example-store/" + storeID + ".jpg", holder.icon, options);
            
            boolean showSeparator = false;
                  try{
                      //if cached state is set
                      int position = cursor.getPosition();
                      // If the array is shorter than the cursor this throws, and the catch hides
                      // the header for the row.
                      final int cellState = mCellStates[position];
                      
                      //if section separator is shown
                      if (cellState == STATE_SECTIONED_CELL) { 
                          showSeparator = true;                    
                      } else if (cellState == STATE_REGULAR_CELL) {  
                          showSeparator = false;
                      } else if (position == 0) { //if its the first item in the list
                          showSeparator = true;
                          buffer = itemType;
                          mCellStates[position] = STATE_SECTIONED_CELL;
                          buffer = itemType;
                      } else {

                          // Compares with the previous row's ItemType; for example ItemType values
                          // 0, 0, 1 give headers at positions 0 and 2. The cursor is moved back
                          // afterwards because the rest of binding reads the current row.
                          cursor.moveToPosition(position - 1);

                          showSeparator = !itemType.equals(cursor.getString(itemTypeColumn));

                          //reset cursor's position
                          cursor.moveToPosition(position);
                          //set the cell state according to separator
                          mCellStates[position] = showSeparator ? STATE_SECTIONED_CELL
                                  : STATE_REGULAR_CELL;
                          buffer = itemType;
                      }
    
                  } catch(Exception ex){
                      // Any failure, for example a null ItemType, drops the header for this row.
                      showSeparator = false;
                  }
           // An ItemType outside -1 to 2 gets no header even at a section start.
           if (showSeparator) {
                //ItemType is the database item type (-1 app upgrades, 0 model, 1 drill, 2 hard goods)
                if (itemType.equals("-1")) {
                    String label = me.getString(R.string.header_app_upgrades);
                    holder.separator.setText(label);
                    holder.separator.setVisibility(View.VISIBLE);
                } else if (itemType.equals("0")) {
                    String label = me.getString(R.string.header_model_content);
                    holder.separator.setText(label);
                    holder.separator.setVisibility(View.VISIBLE);
                } else if (itemType.equals("1")) {
                    String label = me.getString(R.string.header_drill_content);
                    holder.separator.setText(label);
                    holder.separator.setVisibility(View.VISIBLE);
                } else if (itemType.equals("2")) {
                    String label = me.getString(R.string.header_hard_goods);
                    holder.separator.setText(label);
                    holder.separator.setVisibility(View.VISIBLE);
                    
                } else { //hide it
                    holder.separator.setVisibility(View.GONE);
                }
            } else { //hide it
                holder.separator.setVisibility(View.GONE);
            }
            
            holder.text.setText(title);
            // Flag 1 shows purchased and 2 pending; otherwise the price gets USD appended, adding
            // $ only when it lacks one, so 4.99 and $4.99 both show $4.99USD.
            if (purchasedFlag == 1) {
                holder.text2.setText(context.getString(R.string.purchased));
            } else if (purchasedFlag == 2) {
                holder.text2.setText(context.getString(R.string.purchase_pending));
            } else {
                if (description.contains("$")) {
                    holder.text2.setText(description + "USD");
                } else {
                    holder.text2.setText("$" + description + "USD");
                }
            }
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // When the view is not recycled, we inflate it and get the views,
            // per the ViewHolder pattern
            View convertView = mInflater.inflate(R.layout.locker_item_old, parent, false);
            // The holder must be tagged before bindView runs, since bindView reads it from the
            // view's tag.
            ViewHolder holder = new ViewHolder();
            holder.separator = (TextView) convertView.findViewById(R.id.separator);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon2);
            holder.text = (TextView) convertView.findViewById(R.id.firstLine);
            holder.text2 = (TextView) convertView.findViewById(R.id.secondLine);
            convertView.setTag(holder);
            bindView(convertView, context, cursor);
            return convertView;
        }
    }
    
    /**
     * Reports a purchase action to the store server with a plain GET; an action other than 0, 1 or
     * 2 leaves request null and sends nothing.
     */
    private class StorePurchase extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            // Save the accountID, StoreID, and productID(google transaction)
            
            try {
                
                URL request = null;
                if (params[0].equals("0")) { // delete
                    String query = "https://secure.store-service.example/android/store_purchase.asp" + "?Delete=1&PurchaseAccount="
                            + params[1] + "&StoreID=" + params[2];
                    request = new URL(query);
                } else if (params[0].equals("1")) { // paid version
                    // An empty SKU goes to upgrade_code.asp with SKU, token and account; any other
                    // SKU goes to store_purchase.asp with Paid=1, account and store ID only.
                    if (params[3].equals("")) {
                        String query = "https://secure.store-service.example/scripts/upgrade_code.asp" + "?p=" + params[3] + "&t="
                                + params[4] + "&AccountID=" + params[1]
                                + "&a=1&OS=Android";
                        request = new URL(query);
                    } else {
                        String query = "https://secure.store-service.example/android/store_purchase.asp" + "?Paid=1&PurchaseAccount="
                                + params[1] + "&StoreID=" + params[2];
                        request = new URL(query);
                    }
                }
                
                else if (params[0].equals("2")) { // null version
                    String query = "https://secure.store-service.example/android/store_purchase.asp" + "?PurchaseAccount=" + params[1]
                            + "&StoreID=" + params[2];
                    request = new URL(query);
                }
                
                if (request != null) {
                    URLConnection sconnection;
                    sconnection = request.openConnection();
                    // Three-second connect and read timeouts; opening and closing the input stream
                    // is enough to send the request, and the body is never read.
                    sconnection.setConnectTimeout(3 * 1000);
                    sconnection.setReadTimeout(3 * 1000);
                    sconnection.getInputStream().close();
                }
            } catch (Exception ex) {
                // Errors are only logged; the task always returns null and onPostExecute does
                // nothing, so callers get no result.
                ex.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Long result) {
        }
    }
    
    /*
     * Here we are just saving a reference to our views so that we don't need to look them up again
     * later
     */
    static class ViewHolder {
        TextView separator;
        ImageView icon;
        TextView text;
        TextView text2;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Check that the activity is using our interface:
        try {
            // Fails at attach time when the host activity does not implement the listener, rather
            // than later on a tap.
            itemSelectedListener = (OnStoreItemSelectedListener) activity;
        } catch (ClassCastException e) {
            // If it doesn't, throw an exception:
            throw new ClassCastException(activity.toString()
                    + " must implement OnStoreItemSelectedListener");
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // iap - start
        if (mHelper != null) {
            try {
                // dispose can throw while an async operation runs; mHelper is nulled either way,
                // so a pending setup callback sees null and stops.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
        // iap - end
    }
    
}
