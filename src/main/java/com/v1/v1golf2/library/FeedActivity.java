/*
 * Shows a paged feed of swing videos pulled from a remote JSON endpoint ten items at a time, in a
 * RecyclerView with pull-to-refresh, load-more on scroll and a retry screen. onCreate reads the
 * stored account ids and calls initializeData, which resets paging and posts the first request.
 * MyCallback parses each response on OkHttp's thread and hops to the UI thread to append items,
 * then builds the adapter for the first page or refreshes it for later ones. The fields first,
 * last and feedItems hold paging state shared by the load-more listener, the retry button and the
 * callback, and items open in video or comments fragments that back presses remove.
 */
package com.v1.v1golf2.library;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedActivity extends BaseFragmentActivity {
    private RecyclerView rv;
    LinearLayoutManager llm;
    private V1GolfLib application;
    private SwipeRefreshLayout pullToRefreshView;
    LinearLayout retryLayout;
    LinearLayout feedContainer, progressContainer;
    protected Handler handler;
    OkHttpClient client;
    /**
     * Inclusive item indexes of the page being requested, sent as the first and last query values:
     * 0..9 for the first page, then 10..19, 20..29 and so on.
     */
    int first, last;
    public FeedAdapter adapter;
    /**
     * The list the adapter displays; while a later page loads, a trailing null entry stands for
     * the bottom progress row.
     */
    private List<FeedJSON> feedItems;
    SharedPreferences app_preferences;
    String Login_String2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (V1GolfLib) getApplication();
        setContentView(R.layout.activity_feed);
        pullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initializeData();
            }
        });
        progressContainer = findViewById(R.id.progressContainer);
        feedContainer = findViewById(R.id.feedContainer);
        retryLayout = findViewById(R.id.retryLayout);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireRetry();
            }
        });
        this.rv = (RecyclerView) findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        this.rv.setLayoutManager(llm);
        this.rv.setHasFixedSize(true);
        handler = new Handler();
        client = new OkHttpClient();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both ids fall back to "0" when nothing is stored; Login_String2 goes into every feed
        // request, and both are saved with downloaded videos.
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        initializeData();
    }

    /**
     * Detaches the old adapter and starts a fresh list with the window at 0..9, so that when the
     * response arrives with first == 0 MyCallback builds a new adapter instead of updating one.
     */
    private void initializeData() {
        progressContainer.setVisibility(View.VISIBLE);
        rv.setAdapter(null);
        adapter = null;
        first = 0;
        last = 9;
        feedItems = new ArrayList<FeedJSON>();
        try {
            post(client, Login_String2, first, last, new MyCallback());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after the first page arrives; it binds feedItems to a new adapter whose load-more
     * listener fetches each following page.
     */
    private void initializeAdapter() {
        adapter = new FeedAdapter(FeedActivity.this, feedItems, rv);
        adapter.setOnLoadMoreListener(new FeedLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // While the adapter reports retry, reaching the end of the list sends no request.
                if (adapter.getRetry()) {
                    Log.d("V1", "on load more doesn't fire kuz of retry");
                } else {
                    Log.d("V1", "on load more fires");
                    //add null , so the adapter will check view_type and show progress bar at bottom
                    if (adapter != null) {
                        feedItems.add(null);
                        adapter.notifyItemInserted(feedItems.size() - 1);
                    }
                    // The window advances before the response comes back, e.g. last 9 gives first
                    // 10 and last 19; if that request fails, fireRetry asks again for the same
                    // advanced window.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                first = last + 1;
                                last = last + 10;
                                try {
                                    post(client, Login_String2, first, last, new MyCallback());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    }, 1000);
                }
            }
        });
        rv.setAdapter(adapter);
    }

    /**
     * Always refreshes the list and calls setLoaded; only the success path for later pages passes
     * false, which also calls setRetry on the adapter.
     */
    private void updateAdapter(boolean resume) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
            if (!resume) {
                adapter.setRetry();
            }
        }
    }

    /**
     * Inserts a video row into the app's content provider only when the file is not yet at its
     * storage path, but starts DownloadEncodedVideo in either case.
     */
    void downloadVideo(FeedJSON FeedJSON) {
        File file = new File(StorageManager.getProperFilePath(FeedJSON.path));
        if (!file.exists()) {
            ContentValues values = new ContentValues();
            values.put("SwingID", FeedJSON.swingid);
            values.put("Path", FeedJSON.path);
            values.put("Description", FeedJSON.desc);
            values.put("StatusID", FeedJSON.statusid);
            values.put("InstructorName", FeedJSON.instructor);
            values.put("Date", FeedJSON.date);
            values.put("AcademyID", FeedJSON.academyid);
            // The thumbnail name is built from the swing id, e.g. swing id 123 gives "123_A.jpg".
            values.put("Thumb", FeedJSON.swingid + "_A.jpg");
            values.put("DeleteFlag", false);
            values.put("Organize", 9);
            values.put("SwingType", 9);
            values.put("AccountID", Login_String);
            values.put("AccountID_ISA", Login_String2);
            values.put("Downloaded_Flag", 1);
            values.put("Orientation", 0);
            values.put("StoreID", 0);
            // The provider authority is built from the package name, so the URI follows whatever
            // package the app runs under.
            getContentResolver().insert(Uri.parse("content://" + this.getPackageName() + ".library.db/create_video"), values);
        }
        Intent intent = new Intent(FeedActivity.this, DownloadEncodedVideo.class);
        intent.putExtra("Path", FeedJSON.path);
        intent.putExtra("SwingID", FeedJSON.swingid);
        intent.putExtra("Description", FeedJSON.desc);
        intent.putExtra("AcademyID", FeedJSON.academyid);
        intent.putExtra("SwingType", 9);
        startActivity(intent);
    }

    /**
     * Covers rootView with a video fragment tagged "video"; onBackPressed finds it by that tag,
     * and commitAllowingStateLoss lets the commit go through even after the activity state is
     * saved.
     */
    void openVideo(FeedJSON FeedJSON) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            FeedFragment_Video videoFragment = FeedFragment_Video.newInstance(FeedJSON.path);
            ft.replace(R.id.rootView, videoFragment, "video");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openVideo, with a fragment tagged "comments" that receives the swing id and
     * its like counts.
     */
    void openComments(String swingId, String likes, int sLikes, int sDislikes) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            FeedFragment_Comments commentsFragment = FeedFragment_Comments.newInstance(swingId, likes, sLikes, sDislikes);
            ft.replace(R.id.rootView, commentsFragment, "comments");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the current window unchanged after one second: after a failed later page that is the
     * already advanced window, after a failed first load it is 0..9 again.
     */
    void fireRetry() {
        progressContainer.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    post(client, Login_String2, first, last, new MyCallback());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Back closes the video fragment first, then the comments fragment, and leaves the activity
     * only when neither is shown, refreshing the list after each removal.
     */
    @Override
    public void onBackPressed() {
        FeedFragment_Video videoFragment = (FeedFragment_Video) getSupportFragmentManager().findFragmentByTag("video");
        if (videoFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(videoFragment);
            ft.commit();
            adapter.notifyDataSetChanged();
        }  else {
            FeedFragment_Comments commentsFragment = (FeedFragment_Comments) getSupportFragmentManager().findFragmentByTag("comments");
            if (commentsFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(commentsFragment);
                ft.commit();
                adapter.notifyDataSetChanged();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The request carries the account id and window as query values and the tag "feed", which lets
     * client.cancel("feed") drop queued calls; enqueue returns at once and the callback runs on an
     * OkHttp background thread.
     */
    Call post(OkHttpClient client, String userId, int first, int last, Callback callback) throws IOException {
        Log.d("V1", "calling https://www.golf-feed.example/academy/include/json_feed2.asp, first=" + first + "&last=" + last);
        Request request = new Request.Builder()
                .url("https://www.golf-feed.example/academy/include/json_feed2.asp?ISA_AccountID=" + userId + "&first=" + first + "&last=" + last)
                .tag("feed")
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Every view or feedItems change is wrapped in runOnUiThread because OkHttp calls these
     * methods off the main thread.
     */
    class MyCallback implements Callback {
        // Ends the load and shows the retry screen.
        private final Runnable showRetry = new Runnable() {
            @Override
            public void run() {
                updateAdapter(true);
                pullToRefreshView.setRefreshing(false);
                retryLayout.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
            }
        };

        @Override
        public void onFailure(Request request, IOException e) {
            FeedActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAdapter(true);
                    pullToRefreshView.setRefreshing(false);
                }
            });
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // remove null from the end of feedItems, so it won't show progress bar
            FeedActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only later pages add the null progress row, hence first != 0; the size check
                    // keeps an empty list from being read at index -1.
                    if (first != 0 && feedItems.size() > 0 && feedItems.get(feedItems.size() - 1) == null) {
                        feedItems.remove(feedItems.size() -1);
                    }
                }
            });
            // A non-2xx status is handled like a network failure.
            if (!response.isSuccessful()) {
                FeedActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter(true);
                        pullToRefreshView.setRefreshing(false);
                    }
                });
            } else {
                // The body is read in full here on the background thread, and string() consumes
                // it, so it can be read only once.
                String res = response.body().string();
                // A body of exactly "Error" or "]" counts as no more data: queued feed calls are
                // cancelled and the retry screen is shown.
                if (res.equals("Error") || res.equals("]")) {
                    client.cancel("feed");
                    FeedActivity.this.runOnUiThread(showRetry);
                } else {
                    Gson gson = new Gson();
                    final List<FeedJSON> newItems = new ArrayList<FeedJSON>();
                    try {
                        // A body that is not a JSON array makes getAsJsonArray throw
                        // IllegalStateException, caught below; any items parsed before an error
                        // are discarded.
                        for (JsonElement jsonElement : new JsonParser().parse(res).getAsJsonArray()){
                            FeedJSON FeedJSON = gson.fromJson(jsonElement, FeedJSON.class);
                            newItems.add(FeedJSON);
                        }
                    } catch (JsonParseException | IllegalStateException e) {
                        e.printStackTrace();
                        FeedActivity.this.runOnUiThread(showRetry);
                        return;
                    }
                    // Items are merged on the UI thread so the adapter never sees feedItems change
                    // mid-layout.
                    FeedActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            feedItems.addAll(newItems);
                            // first == 0 means an initial load or a pull-to-refresh, both of which
                            // detached the adapter, so a new one must be built.
                            if (first != 0) {
                                updateAdapter(false);
                            } else {
                                initializeAdapter();
                            }
                            pullToRefreshView.setRefreshing(false);
                            retryLayout.setVisibility(View.GONE);
                            progressContainer.setVisibility(View.GONE);
                            feedContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }
}
