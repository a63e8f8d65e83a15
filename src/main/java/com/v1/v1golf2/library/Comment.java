/*
 * Holds one comment's text, author name, time, like count and avatar address as plain strings, set
 * by the constructor and read by CommentAdapter.
 */
package com.v1.v1golf2.library;

public class Comment {
    public String body;
    public String displayname;
    public String time;
    public String likes;
    public String avatar;
    
    public Comment(String mbody, String mdisplayname, String mtime, String mlikes, String mavatar) {
    	body = mbody;
    	displayname = mdisplayname;
    	time =  mtime;
    	likes = mlikes;
    	avatar = mavatar;
    }
}
