/*
 * Keeps the lesson's wrap-up list of videos, which the user can drag to reorder, trim and extend,
 * and can store in preferences as JSON. When the fragment is created and again when its view is
 * built, the list is seeded from the host ReviewLessonActivity. The swipe copy is taken first, and
 * the dual-pane copy only while the list is still empty. Drops and removals are mirrored by
 * position into the activity's other adapter, so both lists must hold the same items in the same
 * order. The add button either refreshes the video locker first or opens the add-video screen
 * directly; after a refresh, the task opens that screen when it finishes.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.tasks.RefreshLockerTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReviewLessonFragment_Wrapup extends BaseListFragment {
    private FrameLayout viewer = null;
    MyCustomBaseAdapter adapter;
    /**
     * Static, so it is shared by all instances; each new MyCustomBaseAdapter replaces it.
     */
    private static DrawableBackgroundDownloader d;
    /**
     * Set in onAttach from the host activity, which must implement OnAddedListener.
     */
    private OnAddedListener addedListener;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    /**
     * User ids read from preferences in onCreate, "0" when absent; both become path segments of
     * the video-count query behind the add button.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";
    private V1GolfLib application;
    private DragSortListView mDslv;
    static int myCounter;
    private DragSortController mController;
    /**
     * Drag and remove settings are read once by buildController when onCreateView runs; changing
     * them later does not reach the existing controller.
     */
    public int dragStartMode = 0;
    public boolean removeEnabled = true;
    public int removeMode = 0;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    /**
     * Storage directory prepended to local lesson thumbnail paths in getView; static, so it holds
     * whatever the last onCreate set.
     */
    static String myDirectory = "";
    /**
     * Backing list of the wrap-up; the adapter holds this same list object, so adapter edits and
     * direct adds change it together.
     */
    ArrayList<SearchResults> listTitles;
    private int selectedVideo;
    static ColorStateList csl;
    Boolean paidFlag;
    CheckBox remember;
    /**
     * True when a non-empty wrap-up was saved; onResume falls back to it when the activity has no
     * other checkbox to copy.
     */
    public boolean initialCheckState;

    String mCurFilter;
    Boolean mDualPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((V1GolfLib) getActivity().getApplication());
        myDirectory = application.getStorageDirectory();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        paidFlag = app_preferences.getBoolean("PaidFlag",true);

        listTitles = new ArrayList<>();


        // saveWrapup(false) writes an empty string, so any other value means a list was kept and
        // the box should start checked.
        String initState = app_preferences.getString("savedWrapup","");
        if(!initState.equals("")){
            initialCheckState = true;
        }else{
            initialCheckState = false;
        }


        // The swipe copy wins; the dual-pane copy is used only if the list is still empty. Copying
        // into a new ArrayList means rows added or removed here do not change the activity's list,
        // though the SearchResults items themselves are shared.
        ArrayList<SearchResults> mArrayListTemp = ((ReviewLessonActivity)getActivity()).retrieveSwipeWrapup();
        if (mArrayListTemp != null) {
            if(listTitles.size() == 0) {
                if (mArrayListTemp.size() > 0) {
                    listTitles = new ArrayList<>(mArrayListTemp);
                }
            }
        }

        ArrayList<SearchResults> mArrayListTemp2 = ((ReviewLessonActivity)getActivity()).retrieveDualPaneWrapup();
        if (mArrayListTemp2 != null) {
            if(listTitles.size() == 0) {
                if (mArrayListTemp2.size() > 0) {
                    listTitles = new ArrayList<>(mArrayListTemp2);
                }
            }
        }

        // Built once; the adapter keeps a reference to listTitles as it stands at this point.
        adapter = new MyCustomBaseAdapter(getActivity(), R.layout.custom_row_view, listTitles);

        // The instance, its list and its adapter survive configuration changes, so onCreate does
        // not run again when the activity is recreated.
        setRetainInstance(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ReviewLessonActivity)getActivity()).tryToAdd();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedVideo = position;
        super.onListItemClick(l, v, position, id);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Same seeding as in onCreate, repeated each time the view is built; it only takes effect
        // while listTitles is empty.
        ArrayList<SearchResults> mArrayListTemp = ((ReviewLessonActivity)getActivity()).retrieveSwipeWrapup();
        if (mArrayListTemp != null) {
            if(listTitles.size() == 0) {
                if (mArrayListTemp.size() > 0) {
                    listTitles = new ArrayList<>(mArrayListTemp);
                }
            }
        }

        ArrayList<SearchResults> mArrayListTemp2 = ((ReviewLessonActivity)getActivity()).retrieveDualPaneWrapup();
        if (mArrayListTemp2 != null) {
            if(listTitles.size() == 0) {
                if (mArrayListTemp2.size() > 0) {
                    listTitles = new ArrayList<>(mArrayListTemp2);
                }
            }
        }

        // Attaches the adapter only when none is set, so a retained instance keeps its existing
        // one.
        if (getListAdapter() == null) {
            setListAdapter(adapter);
        }

        ListView listView = getListView();
        // Single choice mode lets only one row at a time show as checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Add new item
     *
     * @param name
     *               name of video
     */

    public void addItem(String name, String date, String url, String thumb) {
        // Appends one row at the end and redraws the list.
        SearchResults sr = new SearchResults();
        sr.setName(name);
        sr.setDate(date);
        sr.setURL(url);
        sr.setThumb(thumb);
        listTitles.add(sr);
        adapter.notifyDataSetChanged();
    }

    public void addMultiple(ArrayList<String> name_list, ArrayList<String> date_list, ArrayList<String> url_list, ArrayList<String> thumb_list){
        // The four lists are read by the same index and name_list sets the count, so each other
        // list needs at least as many entries or get throws IndexOutOfBoundsException; the list is
        // redrawn once, after the loop.
        for(int i =0; i<name_list.size();i++) {

            SearchResults sr = new SearchResults();
            sr.setName(name_list.get(i));
            sr.setDate(date_list.get(i));
            sr.setURL(url_list.get(i));
            sr.setThumb(thumb_list.get(i));
            listTitles.add(sr);

        }
        adapter.notifyDataSetChanged();
    }

    public ArrayList<SearchResults> getWrapup(){
        // Returns the live list, not a copy, so callers see the adapter's data and can change it.
        return listTitles;
    }


    public void saveWrapup(boolean shouldSave){
        Gson gson = new Gson();
        // The whole list is serialised as a JSON array on every call; when shouldSave is false the
        // key is set to an empty string instead, which onCreate reads as nothing saved. commit
        // writes synchronously.
        String json = gson.toJson(listTitles);
        if(shouldSave){
            editor.putString("savedWrapup",json);
        }else{
            editor.putString("savedWrapup","");
        }

        editor.commit();
    }

    public void loadWrapup(){
        try {
            Gson gson = new Gson();
            String json = app_preferences.getString("savedWrapup", "");
            Type type = new TypeToken<ArrayList<SearchResults>>() {
            }.getType();
            ArrayList<SearchResults> listTitles2 = new ArrayList<SearchResults>();
            listTitles2 = gson.fromJson(json, type);
            for (int i = 0; i < listTitles2.size(); i++) {
                SearchResults s = listTitles2.get(i);
            }
        }catch(Exception e){

        }
    }
    /**
     *
     * Listener type for adding a video
     *
     */
    public interface OnAddedListener {
        /**
         * Single-video and batch forms of the add callback; onAttach rejects any host activity
         * that does not implement them.
         */
        void onAdded(String name, String date, String url, String thumb);
        void onAdded(ArrayList<String> name_list, ArrayList<String> date_list, ArrayList<String> url_list, ArrayList<String> thumb_list);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // detach the previously created view from its old parent

        if (viewer != null) {
            ViewGroup parent = (ViewGroup) viewer.getParent();
            if (parent != null)
                parent       .removeView(viewer);
        }

        viewer = (FrameLayout) inflater.inflate(R.layout.reviewlesson_wrapup_fragment, container, false);

        // The top menu stays hidden except on API levels below 11.
        RelativeLayout ll = (RelativeLayout)viewer.findViewById(R.id.top_menu);
        ll.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT < 11) {
            ll.setVisibility(View.VISIBLE);

        }

        // =================================================================
        // setup the drag and sort list
        // =================================================================

        mDslv = (DragSortListView) viewer.findViewById(android.R.id.list);
        // One controller acts as both float view manager and touch listener, binding the drag
        // handle and remove button ids to the list.
        mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(dragEnabled);
        // onDrop and onRemove also mirror each change into the activity's other adapter.
        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);




        // set on add the tap listener
        // =================================================================
        Button add = (Button) viewer.findViewById(R.id.add);
        add.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                int numberofVideos = 0;

                // Counts the user's videos through the app's content provider, with a URI built
                // from the package name and both login strings; a null cursor leaves the count at
                // zero.
                Cursor managedCursor2 = (new CursorLoader(getActivity(),(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_video/" + Login_String + "/" + Login_String2)), null, null, null, null)).loadInBackground();
                if(managedCursor2 != null) {
                    numberofVideos = managedCursor2.getCount();

                    managedCursor2.close();
                }
                // With no videos, or with the lockerChanged flag set, the locker is refreshed
                // first and RefreshLockerTask_Locker opens the add screen when it finishes;
                // otherwise the add screen opens at once.
                if (numberofVideos == 0 || (app_preferences.getBoolean("lockerChanged",false))) { //HAS TO REFRESH LOCKER!
                    new RefreshLockerTask_Locker(getActivity());
                    RefreshLockerTask refreshLockerTask = new RefreshLockerTask_Locker(getActivity());
                    String[] params = {};
                    try {
                        // Runs on the thread pool; if starting the task throws, the error is
                        // dropped and the add screen does not open.
                        refreshLockerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }catch(Exception e){

                    }

                }else{
                    // Same extras, request code and transition as in
                    // RefreshLockerTask_Locker.onPostExecute; keep the two in step.
                    Intent ii = new Intent(getActivity(), ReviewLessonActivity_AddVideo.class);
                    ii.putExtra("StatusID", "3");
                    ii.putExtra("StatusIDName", "My Lessons & Drills");
                    startActivityForResult(ii, 0);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);


                }

            }

        });
        // Kept for getCheckbox and onResume.
        remember = (CheckBox)viewer.findViewById(R.id.remember_wrapup);

        return viewer;
    }


    public CheckBox getCheckbox(){
        return remember;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Null until onCreateView has run. When the activity exposes another checkbox, its state
        // is copied so the two agree; otherwise the default read from preferences in onCreate
        // applies.
        if(remember != null) {
            CheckBox mOtherCheckbox = ((ReviewLessonActivity) getActivity()).getOtherCheckbox();
            if(mOtherCheckbox != null) {
                remember.setChecked(mOtherCheckbox.isChecked());
            }else{
                remember.setChecked(initialCheckState);
            }
        }
    }
    /**
     * Providing a DragSortController…
     */
    public DragSortController buildController(DragSortListView dslv) {
        // Drags start from the drag_handle view and click removal from click_remove, the same view
        // that getView hides for the protected row.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }





    /**
     * ArrayAdapter over the fragment's list; searchArrayList is the same object passed to super,
     * so ArrayAdapter's remove and insert change what getCount and getItem report.
     */
    public class MyCustomBaseAdapter extends ArrayAdapter<SearchResults> {

        private ArrayList<SearchResults> searchArrayList;

        private LayoutInflater mInflater;

        public MyCustomBaseAdapter(Context context, int resource, ArrayList<SearchResults> results) {
            super(context, resource, results);

            searchArrayList = results;

            mInflater = LayoutInflater.from(context);
            // Replaces the shared static downloader each time an adapter is built.
            d = new DrawableBackgroundDownloader();
        }


        public int getCount() {
            return searchArrayList.size();
        }

        @Override
        public SearchResults getItem(int position) {
            return searchArrayList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are inflated once and their child views cached in a ViewHolder tag; recycled
            // rows reuse that tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.custom_row_view, null);

                holder = new ViewHolder();
                holder.txtName = (TextView) convertView.findViewById(R.id.name);
                holder.txtDate = (TextView) convertView.findViewById(R.id.date);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon2);
                holder.removeButton = (ImageView) convertView.findViewById(R.id.click_remove);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtName.setText(searchArrayList.get(position).getName());
            holder.txtDate.setText(searchArrayList.get(position).getDate());


            String url = searchArrayList.get(position).getURL();

            // The thumbnail path is the video path with its last three characters replaced, so
            // "clip.mp4" becomes "clip.jpg"; a path shorter than three characters throws.
            url = url.substring(0, url.length() - 3) + "jpg";

            String urlHolder = url;
            if(urlHolder.contains("_lesson")) {
                if(urlHolder.substring(0,7).equals("/v1golf")){
                    urlHolder = myDirectory + urlHolder;
                }else {
                    urlHolder = myDirectory + urlHolder;
                }

            }

            // An OutOfMemoryError raised while starting the image load is swallowed, so the row
            // still shows its text without a thumbnail.
            try {

                // Thumbnails are cached on disk but not in memory.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .cacheInMemory(false)
                        .build();
                if(!urlHolder.contains("_lesson")) {
                    ImageLoader.getInstance().displayImage("https://www.media.example/SwingStore/" +urlHolder, holder.icon, options);
                }else{
                    ImageLoader.getInstance().displayImage("file://" + urlHolder, holder.icon, options);
                }

            }catch(java.lang.OutOfMemoryError e) {

            }

            // The row whose name equals the activity's desc hides its remove button, and onRemove
            // checks the same name, so that row cannot be removed.
            ReviewLessonActivity rl = (ReviewLessonActivity)getActivity();
            String desc = rl.desc;
            if (searchArrayList.get(position).getName().equals(desc)) {
                holder.removeButton.setVisibility(View.GONE);
            }else{
                holder.removeButton.setVisibility(View.VISIBLE);
            }




            return convertView;
        }

        /**
         * Cached child views of one row.
         */
        class ViewHolder {
            TextView txtName;
            TextView txtDate;
            ImageView icon;
            ImageView removeButton;

        }

    }

    /**
     * Locker refresh that, once finished, clears lockerChanged and opens the add-video screen.
     */
    public class RefreshLockerTask_Locker extends RefreshLockerTask {

        public RefreshLockerTask_Locker(Activity theContext) {
            super(theContext);
        }

        @Override
        protected void onPostExecute(final String success) {
            super.onPostExecute(success);

            // The flag is cleared before the activity check, so it resets even when the screen was
            // left.
            editor.putBoolean("lockerChanged", false);
            editor.commit();
            // The screen may have been left while the refresh ran.
            if (getActivity() == null) {
                return;
            }

            Intent ii = new Intent(getActivity(), ReviewLessonActivity_AddVideo.class);
            ii.putExtra("StatusID", "3");
            ii.putExtra("StatusIDName", "My Lessons & Drills");
            startActivityForResult(ii, 0);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);




        }



    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop onto the same position changes nothing.
                    if (from != to) {
                        SearchResults item = adapter.getItem(from);

                        // Remove then insert moves the item: moving from 0 to 2 in [A,B,C] gives
                        // [B,C,A].
                        adapter.remove(item);
                        adapter.insert(item, to);
                        ReviewLessonActivity rl = (ReviewLessonActivity)getActivity();
                        // The other adapter is moved by the same indices, which relies on both
                        // lists holding the same items in the same order.
                        MyCustomBaseAdapter otherWrapup = rl.getOtherAdapter();
                        if(otherWrapup!= null) {
                            SearchResults item2 = otherWrapup.getItem(from);


                            otherWrapup.remove(item2);
                            otherWrapup.insert(item2, to);

                        }

                    }
                }
            };

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                
                @Override
                public void remove(int which) {
                    ReviewLessonActivity rl = (ReviewLessonActivity)getActivity();

                    // The row named as the activity's desc is ignored, matching its hidden remove
                    // button.
                    SearchResults sr = adapter.getItem(which);
                    if(!sr.getName().equals(rl.desc)) {

                        adapter.remove(adapter.getItem(which));
                        // The same position is removed from the other adapter to keep the two
                        // lists aligned.
                        MyCustomBaseAdapter otherAdapter = rl.getOtherAdapter();
                        if (otherAdapter != null) {
                            otherAdapter.remove(otherAdapter.getItem(which));
                        }

                        adapter.notifyDataSetChanged();

                    }

                }
            };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time, naming the activity in the message, if it does not implement
            // OnAddedListener.
            addedListener = (OnAddedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddedListener");
        }
    }

}
