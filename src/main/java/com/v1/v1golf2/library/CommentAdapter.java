/*
 * Feeds a list of Comment objects into RecyclerView rows inflated from feed_comment, one row per
 * list entry. The list is the caller's own instance, so changes to it, including clearComments,
 * appear after the caller notifies the adapter; clearComments itself sends no notification.
 * Avatars load through the shared Universal Image Loader instance with rounded corners and disk
 * caching.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private static final String TAG = "GameAdapter";

    private Fragment mFragment;
    private Activity mActivity;
 
    /**
     * The caller's list, not a copy; getItemCount and binding read it live.
     */
    private List<Comment> comments;
    
    private DisplayImageOptions options;
    
    public void clearComments() {
    	comments.clear();
    }

    /**
     * Initialize the dataset of the Adapter.
     */
    public CommentAdapter(final Fragment theFragment, final Activity theActivity, final List<Comment> mComments) {
        
    	this.mFragment = theFragment;
    	this.mActivity = theActivity;
    	this.comments = mComments;
    	
    	// A corner radius of 500 px turns typical avatars into circles. Caching is on disk only,
    	// and resetViewBeforeLoading clears a recycled row's old avatar while the new one loads.
    	options = new DisplayImageOptions.Builder()
    	.displayer(new RoundedBitmapDisplayer(500))
    	.cacheOnDisk(true)
    	.cacheInMemory(false)
    	.resetViewBeforeLoading(true)
    	.build();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        final View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.feed_comment, viewGroup, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
       
    	// Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.getName().setText(comments.get(position).displayname);
        viewHolder.getText().setText(comments.get(position).body);
        viewHolder.getLikes().setText(comments.get(position).likes);
        viewHolder.getDate().setText(comments.get(position).time);
        
        // A protocol-relative address such as //host/a.png gets http: in front; anything else goes
        // to the loader unchanged. avatar must not be null, because startsWith is called on it.
        if(comments.get(position).avatar.startsWith("//")) {
        	ImageLoader.getInstance().displayImage("http:"+comments.get(position).avatar, viewHolder.getAvatar(), options);
        } else {
        	ImageLoader.getInstance().displayImage(comments.get(position).avatar, viewHolder.getAvatar(), options);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it reflects changes made by the
        // caller.
        return comments.size();
    }

    /**
     * Looks up the five views once per inflated row so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView commentNameView;
        private final TextView commentTextView;
        private final TextView commentDateView;
        private final TextView commentLikesView;
        private final ImageView commentAvatarView;
        
        private final View myView;

        public ViewHolder(View v) {
            super(v);
            
            commentNameView = (TextView) v.findViewById(R.id.commentName);
            commentTextView = (TextView) v.findViewById(R.id.commentText);
            commentDateView = (TextView) v.findViewById(R.id.commentDate);
            commentLikesView = (TextView) v.findViewById(R.id.likes);
            commentAvatarView = (ImageView) v.findViewById(R.id.avatar);
            myView = v;
        }

        public TextView getName() {
            return commentNameView;
        }
        public TextView getText() {
            return commentTextView;
        }
        public TextView getDate() {
            return commentDateView;
        }
        public TextView getLikes() {
            return commentLikesView;
        }
        public ImageView getAvatar() {
            return commentAvatarView;
        }
        public View getView() {
        	return myView;
        }
    }
}
