/*
 * Backs a RecyclerView feed of swing entries and picks one of three row kinds for each list slot:
 * a full entry card, a retry row when an entry's desc is "RETRY", or a progress row when the entry
 * is null. A scroll listener set up in the constructor asks the load-more listener for the next
 * page when the end of the list comes near, then sets loading so it asks only once until setLoaded
 * is called. While retryFlag is set the scroll check is skipped; creating a retry row sets the
 * flag and setRetry clears it. Taps on rows are passed to the hosting FeedActivity, and
 * updateCommentSummary and updateRating edit one entry in place before redrawing every row.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is kept by reference, so getItemCount and binding see later changes to it
     * once a notify call is made; a null element stands for a progress row.
     */
    List<FeedJSON> feedItems;
    Activity mActivity;
    private FeedLoadMoreListener onLoadMoreListener;

    /**
     * Number of rows from the end at which the next page is requested: with 20 items and last
     * visible position 15, 20 <= 15 + 5 holds and a load starts.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set after a load-more request and cleared only by setLoaded, so each page is requested once
     * no matter how many scroll events arrive.
     */
    private boolean loading;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_RETRY = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * True once a retry row's holder is created; while true the scroll listener does no paging.
     */
    private boolean retryFlag = false;

    /**
     * The paging listener is attached only when the RecyclerView already has a
     * LinearLayoutManager, so the layout manager must be set before this constructor runs or
     * load-more never fires.
     */
    FeedAdapter(FeedActivity mActivity, List<FeedJSON> feedItems, RecyclerView recyclerView) {
        this.feedItems = feedItems;
        this.mActivity = mActivity;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Ask for the next page once the end of the list comes within the threshold
                            if(!retryFlag){
                                // Read again on every scroll event so the count includes rows
                                // appended since the last check.
                                totalItemCount = linearLayoutManager.getItemCount();
                                lastVisibleItem = linearLayoutManager
                                        .findLastVisibleItemPosition();
                                if (!loading
                                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                    if (onLoadMoreListener != null) {
                                        onLoadMoreListener.onLoadMore();
                                    }
                                    // Set even when no listener is registered, so no later request
                                    // happens until setLoaded clears it.
                                    loading = true;
                                }
                            }

                        }
                    });
        }

    }

    /**
     * Adds one to the entry's comment count, kept as a string (for example "3" becomes "4");
     * parseInt throws NumberFormatException if the stored count is not a whole number. It also
     * stamps the current time as the last reply date and the "FullName" preference, or an empty
     * string when unset, as the last reply name.
     */
    public void updateCommentSummary(int commentNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        int likesValue = Integer.parseInt(feedItems.get(commentNumber).comments);
        likesValue++;
        feedItems.get(commentNumber).comments = "" + likesValue;
        String format = "yyyy-MM-dd'T'hh:mm:ssZZZZ";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String d = sdf.format(new java.util.Date(System.currentTimeMillis()));
        feedItems.get(commentNumber).lastreplydate = d;
        feedItems.get(commentNumber).lastreplyname = "" + prefs.getString("FullName", "");
        // Rebinds every row, not just the changed one.
        notifyDataSetChanged();
    }

    /**
     * The rating string is later parsed with parseInt in onBindViewHolder, so it must hold a whole
     * number.
     */
    public void updateRating(int commentNumber, String rating) {
        feedItems.get(commentNumber).rating = rating;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are always treated as entry cards without looking at the list; from
        // position 2 on, a null entry gives VIEW_PROG (0), a desc of "RETRY" gives VIEW_RETRY (2),
        // and anything else gives VIEW_ITEM (1).
        return (position == 0 || position == 1) ? VIEW_ITEM : (feedItems.get(position) != null ? (feedItems.get(position).desc.equals("RETRY") ? VIEW_RETRY : VIEW_ITEM) : VIEW_PROG);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_RETRY) {
            // Pauses scroll-driven paging until setRetry is called.
            retryFlag = true;
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_retry, viewGroup, false);
            vh = new RetryViewHolder(v);
        } else if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_item, viewGroup, false);

            vh = new FeedItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_item, viewGroup, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder feedItemViewHolder, final int i) {

        if (feedItemViewHolder instanceof FeedItemViewHolder) {

            FeedItemViewHolder feedItemHolder = (FeedItemViewHolder) feedItemViewHolder;

            feedItemHolder.feedDesc.setText(feedItems.get(i).desc);
            String path = feedItems.get(i).path;
            File f = new File(path);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(false)
                    .resetViewBeforeLoading(true)
                    .build();
            // When no file exists at the entry's path, the thumbnail comes from a remote URL built
            // from academyid, swingid and statusid; otherwise the local file is shown. Resetting
            // the view before loading stops a recycled holder from briefly showing the previous
            // image.
            if (!f.exists()) {
                ImageLoader.getInstance().displayImage("https://thumbs.example/android/thumb_swingid4.asp?AcademyID=" + feedItems.get(i).academyid + "&SwingID=" + feedItems.get(i).swingid + "&Status=" + feedItems.get(i).statusid, feedItemHolder.feedThumb, options);

            } else {
                ImageLoader.getInstance().displayImage(path, feedItemHolder.feedThumb, options);

            }

            feedItemHolder.feedInstructor.setText("Instructor: " + feedItems.get(i).instructor);
            // An academyid of "SKIPME" hides the whole click area, so likes, comments, reply lines
            // and buttons are neither shown nor given listeners.
            if (feedItems.get(i).academyid.equals("SKIPME")) {
                feedItemHolder.clickLayout.setVisibility(View.GONE);
            } else {
                feedItemHolder.clickLayout.setVisibility(View.VISIBLE);
                feedItemHolder.feedLikes.setText("Likes: " + feedItems.get(i).likes);
                feedItemHolder.feedComments.setText("Comments: " + feedItems.get(i).comments);

                // Reply lines show only when the count string is not exactly "0"; the stored date
                // is parsed and shown as abbreviated month, day and year. If parsing fails the
                // exception is swallowed and both text views keep whatever text they held before.
                if (!feedItems.get(i).comments.equals("0")) {
                    feedItemHolder.feedReply.setVisibility(View.VISIBLE);
                    feedItemHolder.feedReplyDate.setVisibility(View.VISIBLE);
                    try {
                        DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        java.util.Date date = inFormat.parse(feedItems.get(i).lastreplydate);

                        DateFormat outFormat = new SimpleDateFormat("MMM dd, yyyy");
                        final String goal = outFormat.format(date);

                        ((FeedItemViewHolder) feedItemViewHolder).feedReply.setText("Last Reply By " + feedItems.get(i).lastreplyname);
                        ((FeedItemViewHolder) feedItemViewHolder).feedReplyDate.setText("Last Reply On " + goal);
                    } catch (Exception e) {
                    }

                } else {
                    // INVISIBLE rather than GONE keeps the card's layout the same height with or
                    // without replies.
                    feedItemHolder.feedReply.setVisibility(View.INVISIBLE);
                    feedItemHolder.feedReplyDate.setVisibility(View.INVISIBLE);

                }

                feedItemHolder.feedPlay.setOnClickListener(new MyClickListener(feedItems.get(i)));

                // The download button appears only when nothing exists at the path that
                // StorageManager.getProperFilePath returns for the entry.
                File f0 = new File(StorageManager.getProperFilePath(feedItems.get(i).path));
                if (!f0.exists()) {
                    feedItemHolder.feedDownload.setVisibility(View.VISIBLE);
                    feedItemHolder.feedDownload.setOnClickListener(new MyClickListener4(feedItems.get(i)));

                } else {
                    feedItemHolder.feedDownload.setVisibility(View.INVISIBLE);
                }

                // Values are captured at bind time, including the row position i; parseInt throws
                // if the rating string is not a whole number.
                feedItemHolder.clickLayout.setOnClickListener(new MyClickListener2(feedItems.get(i).swingid, feedItems.get(i).likes, i, Integer.parseInt(feedItems.get(i).rating)));
            }

        } else {
            if (feedItemViewHolder instanceof RetryViewHolder) {
                RetryViewHolder retryViewholder = (RetryViewHolder) feedItemViewHolder;
                // Tapping the retry row asks the activity to try the failed load again.
                retryViewholder.clickLayout.setOnClickListener(new MyClickListener3());
            } else {
                ((ProgressViewHolder) feedItemViewHolder).progressBar.setIndeterminate(true);
            }
        }
    }

    /**
     * Looks up every child view once when the holder is created, so binding only sets values.
     */
    public static class FeedItemViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView feedDesc, feedInstructor, feedLikes, feedComments, feedReply, feedReplyDate;
        ImageView feedThumb, feedPlay, feedDownload;
        RelativeLayout clickLayout;

        FeedItemViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            feedDesc = (TextView) itemView.findViewById(R.id.feed_desc);
            feedInstructor = (TextView) itemView.findViewById(R.id.feed_instructor);
            feedLikes = (TextView) itemView.findViewById(R.id.feed_likes);
            feedComments = (TextView) itemView.findViewById(R.id.feed_comments);
            feedReply = (TextView) itemView.findViewById(R.id.feed_reply);
            feedReplyDate = (TextView) itemView.findViewById(R.id.feed_reply2);
            feedThumb = (ImageView) itemView.findViewById(R.id.feed_thumbnail);
            feedPlay = (ImageView) itemView.findViewById(R.id.playbtn);
            feedDownload = (ImageView) itemView.findViewById(R.id.downloadbtn);
            clickLayout = (RelativeLayout) itemView.findViewById(R.id.clickLayout);
        }
    }

    public static class RetryViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout clickLayout;

        public RetryViewHolder(View v) {
            super(v);

            clickLayout = (RelativeLayout) v.findViewById(R.id.clickLayout);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);

            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    @Override
    public int getItemCount() {
        // Counts progress and retry placeholders as well as real entries.
        return feedItems.size();
    }

    /**
     * Called once a requested page has arrived so the scroll listener may request the next one.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Clears retryFlag so scroll-driven paging resumes; getRetry reports the current state.
     */
    public void setRetry() {
        retryFlag = false;
    }

    public boolean getRetry(){
        return retryFlag;
    }

    public void setOnLoadMoreListener(FeedLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Each listener casts mActivity to FeedActivity, which holds because the constructor only
     * accepts a FeedActivity.
     */
    class MyClickListener implements View.OnClickListener {
        private FeedJSON feedItem;

        public MyClickListener(FeedJSON feedItem) {
            this.feedItem = feedItem;
        }

        @Override
        public void onClick(View v) {
            ((FeedActivity) mActivity).openVideo(feedItem);
        }
    }

    /**
     * Starts a download of the entry; only attached while its file is absent.
     */
    class MyClickListener4 implements View.OnClickListener {
        private FeedJSON feedItem;

        public MyClickListener4(FeedJSON feedItem) {
            this.feedItem = feedItem;
        }

        @Override
        public void onClick(View v) {
            ((FeedActivity) mActivity).downloadVideo(feedItem);
        }
    }

    class MyClickListener3 implements View.OnClickListener {

        public MyClickListener3() {
        }

        @Override
        public void onClick(View v) {
            ((FeedActivity) mActivity).fireRetry();
        }
    }

    /**
     * Holds the values captured when the row was bound and passes them to openComments on tap.
     */
    class MyClickListener2 implements View.OnClickListener {
        private String swingid, likes;
        private int commentNumber, rating;

        public MyClickListener2(String swingid, String likes, int commentNumber, int rating) {
            this.likes = likes;
            this.swingid = swingid;
            this.commentNumber = commentNumber;
            this.rating = rating;
        }

        @Override
        public void onClick(View v) {
            ((FeedActivity) mActivity).openComments(swingid, likes, commentNumber, rating);
        }
    }

}
