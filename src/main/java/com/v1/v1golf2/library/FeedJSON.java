/*
 * Plain holder of string fields for one feed entry, with no behaviour of its own.
 */
package com.v1.v1golf2.library;

class FeedJSON {
    String date;
    String path;
    String statusid;
    String swingid;
    String comments;
    String likes;
    String lastreplydate;
    String desc;
    String instructor;
    String lastreplyname;
    String rating;
    String academyid;
    String sportid;
}
