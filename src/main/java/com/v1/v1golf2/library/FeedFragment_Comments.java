/*
 * Shows the comment thread and star rating for one swing, and lets the user post a new comment.
 * newInstance packs the swing id, like count, feed position and current rating into arguments, and
 * onCreate copies them into fields. onAttach must run first so that mActivity is set before
 * onCreateView uses it. onCreateView wires up the views and starts RetrieveComments, which fetches
 * comments one page at a time. Each page is appended to theComments, the list shared with
 * CommentAdapter, and the task chains itself until the server's start_next equals its size. The
 * send button runs PostComment, which on success refetches and scrolls to the end; onPause sends a
 * changed rating through PostRating and updates the host FeedActivity's adapter.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment_Comments extends BaseFragment {
    String swingid;
    String likes;
    /**
     * Index passed to the host FeedActivity adapter's updateRating and updateCommentSummary calls.
     */
    int commentNumber;
    /**
     * Rating when the screen opened; onPause compares the bar against it to decide whether to
     * post.
     */
    int rating;
    EditText mCommentText;
    ImageButton sendButton;
    /**
     * Backing list handed to mAdapter; RetrieveComments appends to it on the UI thread and then
     * notifies the adapter.
     */
    List<Comment> theComments;
    /**
     * Blocks repeated taps on send while a PostComment is running; PostComment.onPostExecute
     * resets it.
     */
    boolean posting=false;
    SharedPreferences app_preferences;
    RecyclerView mRecyclerView;
    RatingBar mRatingBar;
    CommentAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected LayoutManagerType mCurrentLayoutManagerType;
    /**
     * Set in onAttach; used as the Context for preferences, layout managers, toasts and hiding the
     * keyboard.
     */
    Activity mActivity;

    /**
     * Only one layout type exists, so both branches of the switch in setRecyclerViewLayoutManager
     * install the same manager.
     */
    private enum LayoutManagerType {
        LINEAR_LAYOUT_MANAGER,
    }

    /**
     * Storing the values in the arguments Bundle lets them survive fragment re-creation; onCreate
     * reads them back under the same keys.
     */
    public static FeedFragment_Comments newInstance(String _swingid, String _likes, int _commentNumber, int _rating) {
        FeedFragment_Comments fragment = new FeedFragment_Comments();
        Bundle args = new Bundle();
        args.putString("swingid", _swingid);
        args.putString("likes", _likes);
        args.putInt("commentNumber", _commentNumber);
        args.putInt("rating", _rating);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.swingid = getArguments().getString("swingid");
            this.likes = getArguments().getString("likes");
            this.commentNumber=getArguments().getInt("commentNumber");
            this.rating=getArguments().getInt("rating");
        }
        // Retaining the instance keeps these fields across configuration changes instead of
        // rebuilding the fragment.
        setRetainInstance(true);
    }

    /**
     * Rounds the bar to a whole star, so 3.5 becomes 4. If that differs from the starting rating,
     * the host list is updated at once and the new value is posted in the background.
     */
    public void onPause() {
        super.onPause();
        int rating_check= Math.round(mRatingBar.getRating());
        if(rating_check!=this.rating) {
            // The host adapter may be null; the local update is then skipped, but the rating is
            // still posted.
            if(((FeedActivity)getActivity()).adapter!=null) {
                ((FeedActivity)getActivity()).adapter.updateRating(this.commentNumber,""+rating_check);
            }
            PostRating sendRating = new PostRating();
            try {
                // From API 11 on, AsyncTask.execute runs tasks one after another, so the thread
                // pool executor is chosen to let this run alongside the other tasks.
                if (Build.VERSION.SDK_INT >= 11)
                    sendRating.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.swingid, ""+rating_check);
                else
                    sendRating.execute(this.swingid,  ""+rating_check);
            } catch (Exception e) {

            }

        }
   }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_fragment_comments2, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mCommentText=rootView.findViewById(R.id.commenttext);
        mRatingBar=rootView.findViewById(R.id.ratingbar);
        // A rating of zero leaves the bar untouched.
        if(this.rating>0)
            mRatingBar.setRating(this.rating);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Recreated on each view creation, so a new view starts empty before the first fetch fills
        // it.
        this.theComments=new ArrayList();
        TextView like_box=rootView.findViewById(R.id.like_box);
        like_box.setText("Likes: "+this.likes);
        ImageButton backButton=rootView.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        sendButton=rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("V1","posting comment");
                // The flag is set before the task starts, so a second tap during the request does
                // nothing.
                if(!posting) {
                    posting=true;
                    PostComment postComment = new PostComment();
                    try {
                        if (Build.VERSION.SDK_INT >= 11) {
                            // The comment text and display name are URL-encoded as UTF-8 because
                            // PostComment places them directly into a query string; the swing id
                            // and email are passed as they are.
                            postComment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        swingid,
                                        app_preferences.getString("emailAddress",""),
                                        URLEncoder.encode(mCommentText.getText().toString(), "UTF-8"),
                                        URLEncoder.encode(app_preferences.getString("FullName",""), "UTF-8")
                                );
                        } else
                            postComment.execute(
                                    swingid,
                                    app_preferences.getString("emailAddress",""),
                                    URLEncoder.encode(mCommentText.getText().toString(), "UTF-8"),
                                    URLEncoder.encode(app_preferences.getString("FullName",""), "UTF-8")
                            );
                    } catch (Exception e) {

                    }

                }
            }
        });
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        mLayoutManager = new LinearLayoutManager(mActivity);
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
        // Set CommentAdapter as the adapter for RecyclerView.
        mAdapter = new CommentAdapter(this,mActivity,theComments);
        mRecyclerView.setAdapter(mAdapter);

        // The initial fetch starts at offset 0 and passes "false", so the list is not scrolled to
        // the end once loading finishes.
        RetrieveComments rc= new RetrieveComments();
        try {
            if (Build.VERSION.SDK_INT >= 11)
                rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.swingid,"false","0");
            else
                rc.execute(this.swingid,"false","0");
        } catch(Exception e){

        }
        return rootView;
    }

    /**
     * Keeps the first fully visible item in view when the layout manager is swapped. On the first
     * call no manager is set yet, so the list scrolls to position 0.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds because this class only ever installs a LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(mActivity);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(mActivity);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=activity;
    }

    /**
     * Sends the swing id and rounded rating as query parameters and reads the reply to its end.
     * Returns the input params, or null if any step throws.
     */
    private class PostRating extends AsyncTask<String, Integer, String[]> {
        protected String[] doInBackground(String... params) {
            try {
                URL u = new URL("http://www.ratingsite.example/Academy/include/_rating.asp?SwingID="+params[0]+"&Rating="+params[1]);
                Log.d("V1","posting here = "+u.toString());
                URLConnection ucon = u.openConnection();
                // Connecting gives up after 2 seconds, but reading the reply may take up to 30
                // seconds.
                ucon.setConnectTimeout(2000);
                ucon.setReadTimeout(30000);
                Log.d("V1","debug 1");
                InputStream is = ucon.getInputStream();
                Log.d("V1","debug 2");
                BufferedInputStream bis = new BufferedInputStream(is, 1024 * 64);
                Log.d("V1","debug 3");

                ByteArrayBuffer baf = new ByteArrayBuffer(1024 * 64);
                int current = 0;
                // Reads one byte at a time until the stream ends. The 64 KB BufferedInputStream
                // keeps each read from going to the network, and ByteArrayBuffer grows past its
                // initial size as needed.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                is.close();
                bis.close();
                String json_results = new String(baf.toByteArray());
                return params;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * The params are, in order: the swing id, the email (sent as FedID), the encoded comment and
     * the encoded display name. Returns the server reply, or null on any exception, which
     * onPostExecute turns into a reconnect toast.
     */
    private class PostComment extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... params) {
            try {
                URL u = new URL("https://secure.coachhub.example/scripts/post_comment.php?DisplayName="+params[3]+"&SwingID="+params[0]+"&FedID="+params[1]+"&Comment="+params[2]);
                Log.d("V1","posting here = "+u.toString());
                URLConnection ucon = u.openConnection();
                ucon.setConnectTimeout(2000);
                // The read timeout here is 3 seconds, shorter than the 30 seconds the other two
                // tasks allow.
                ucon.setReadTimeout(3000);
                Log.d("V1","debug 1");
                InputStream is = ucon.getInputStream();
                Log.d("V1","debug 2");
                BufferedInputStream bis = new BufferedInputStream(is, 1024 * 64);
                Log.d("V1","debug 3");
                ByteArrayBuffer baf = new ByteArrayBuffer(1024 * 64);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                is.close();
                bis.close();
                String json_results =  new String(baf.toByteArray());
                // If the reply contains ThreadCreated, the same comment is sent again without
                // DisplayName, and that second reply is returned instead. The second connection
                // uses the default timeouts.
                if(json_results.contains("ThreadCreated")) {
                    InputStream is2 = new URL("https://secure.coachhub.example/scripts/post_comment.php?SwingID="+params[0]+"&FedID="+params[1]+"&Comment="+params[2]).openConnection().getInputStream();
                    BufferedInputStream bis2 = new BufferedInputStream(is2, 1024 * 64);
                    ByteArrayBuffer baf2 = new ByteArrayBuffer(1024 * 64);
                    current = 0;
                    while ((current = bis2.read()) != -1) {
                        baf2.append((byte) current);
                    }
                    is2.close();
                    bis2.close();
                    json_results =  new String(baf2.toByteArray());
                    return json_results;
                }
                return json_results;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Runs on the UI thread; posting is cleared first so that sending is re-enabled even after
         * a failure.
         */
        protected void onPostExecute(String result) {
            try {
                posting=false;
                if(result==null) {
                    Toast.makeText(mActivity, getString(R.string.network_reconnect), Toast.LENGTH_SHORT).show();
                    return;
                }
                mCommentText.setText("");
                // Without the host adapter, the summary update and the refetch are both skipped,
                // so the list stays as it was.
                if(((FeedActivity)getActivity()).adapter==null)
                    return;
                ((FeedActivity)getActivity()).adapter.updateCommentSummary(commentNumber);
                // The shown comments are cleared before a full refetch from offset 0 with
                // scrollToEnd set to "true", so the new comment ends up visible at the bottom.
                mAdapter.clearComments();
                RetrieveComments rc= new RetrieveComments();
                try {
                    if (Build.VERSION.SDK_INT >= 11)
                        rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,swingid,"true","0");
                    else
                        rc.execute(swingid,"true","0");
                } catch(Exception e){

                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The params are the swing id, a "true" or "false" scroll flag, and the start offset. Each
     * instance fetches a single page and starts a new instance for the next one.
     */
    private class RetrieveComments extends AsyncTask<String, Integer, String> {
        private String scrollToEnd;
        @Override
        protected String doInBackground(String... params) {
            try {
                // Kept in a field because onPostExecute needs it later on the UI thread, both to
                // pass it to the next page and to decide on scrolling.
                scrollToEnd=params[1];
                URL u = new URL("https://secure.coachhub.example/scripts/retrieve_comments.php?start_next="+params[2]+"&SwingID="+params[0]);
                Log.d("V1",u.toString());
                URLConnection ucon = u.openConnection();
                ucon.setConnectTimeout(2000);
                ucon.setReadTimeout(30000);
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 1024 * 64);
                // Copies the stream in 50-byte chunks into an output buffer that grows as needed,
                // then decodes it with the platform default charset.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(50);

                byte[] buffer = new byte[50];
                int bytesRead = 0;

                while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }

                is.close();
                bis.close();
                String json_results =  new String(baos.toByteArray());
                return json_results;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }
        protected void onPostExecute(String jsonString) {
            // Download failed; nothing to show.
            if (jsonString == null)
                return;
            try {
                // Expects size, start_next and a replies array. Each reply holds body, ts, likes
                // and a user object with displayname and avatar. A missing key throws
                // JSONException, which stops the rest of this page and any further paging.
                JSONObject json = new JSONObject(jsonString);
                Log.d("V1","size = "+json.getString("size"));
                Log.d("V1","start_next = "+json.getString("start_next"));
                JSONArray replies=json.getJSONArray("replies");
                for(int i=0; i<replies.length(); i++) {
                    JSONObject reply=replies.getJSONObject(i);
                    JSONObject userid=reply.getJSONObject("user");
                    String body=reply.getString("body");
                    String ts=reply.getString("ts");
                    String likes=reply.getString("likes");
                    String displayname=userid.getString("displayname");
                    String avatar=userid.getString("avatar");
                    // ts must match the pattern, including a numeric zone offset such as +0000. A
                    // ParseException ends the loop, and the next page is not requested.
                    long createdTs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ").parse(ts).getTime();
                    String createdWhen=new CustomDateFormatter(createdTs,CustomDateFormatter.timeFormatType.SHORT).format();
                    theComments.add(new Comment(body,displayname,createdWhen,likes,avatar));
                }
                // The adapter is notified once per page, after all of that page's replies have
                // been appended.
                mAdapter.notifyDataSetChanged();
                // Paging continues while start_next differs from size; for example, size 25 with
                // start_next 10 fetches the next page from offset 10. The scroll flag is carried
                // forward so that the last page can act on it.
                if(!json.getString("size").equals(json.getString("start_next")) ) {
                    RetrieveComments rc= new RetrieveComments();
                    try {
                        if (Build.VERSION.SDK_INT >= 11)
                            rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,swingid,scrollToEnd,json.getString("start_next"));
                        else
                            rc.execute(swingid,scrollToEnd,"0");
                    } catch(Exception e){

                    }

                } else {
                    // Reached only on the last page: scroll to the newest comment if requested,
                    // then hide the soft keyboard from whichever view has focus.
                    if(scrollToEnd.equals("true"))
                        mRecyclerView.scrollToPosition(theComments.size()-1);
                    View view = mActivity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            } catch(JSONException je) {
                je.printStackTrace();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }
}
