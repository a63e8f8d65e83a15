package com.v1.v1golf2.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.FeedPaths;
import standin.StandIn;

/** The swing feed, its videos, comments and ratings. */
@RunWith(AppTestRunner.class)
public class FeedJobsTest {

    /**
     * Every account this class joins uses this password, and logIn types the same value back, so
     * the two must agree.
     */
    private static final String PASSWORD = "Swing4Fun";

    @Test
    public void feedLoadsPagesRefreshesAndRetriesAFailedPage() {
        AppHost.start();
        FeedActivity feed = openFeed();
        assertEquals("Driver, down the line", descs(feed).get(0));
        // The first page fills ten rows; the next page adds only two, which is why the list ends
        // at twelve.
        assertEquals(10, feed.adapter.getItemCount());
        assertTrue(AppHost.texts(feed).containsAll(List.of("Likes: 14", "Comments: 2", "Last Reply By Sam Swinger")));
        ImageView thumb = row(feed, "Driver, down the line").findViewById(R.id.feed_thumbnail);
        AppHost.waitFor(() -> thumb.getDrawable() != null);   // a frame of its video

        FeedPaths.failFeedPages(1);   // the next page fails: the retry row, then the page on retry
        scrollToEnd(feed);
        View retry = feed.findViewById(R.id.retryLayout);
        AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        AppHost.tap(feed, feed.getString(R.string.feed_retry));
        AppHost.idle(1000);
        // Rows are read only once both the retry row and the loading footer are gone; read
        // earlier, the list can still hold a null row.
        AppHost.waitFor(() -> retry.getVisibility() == View.GONE && feed.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        List<String> all = descs(feed);
        // Ten from the first page plus two from the retried page: 10 + 2 = 12, and the second
        // page's rows are appended in server order.
        assertEquals(12, all.size());
        assertEquals(List.of("Punch shot under the trees", "First lesson, 6 iron"), all.subList(10, 12));

        // Shared after the first load, so this swing is not in the list until a refresh.
        FeedPaths.share("800013", "Lob wedge, high finish", "Pat Green", "2001", "swing-a.mp4");
        ((RecyclerView) feed.findViewById(R.id.rv)).scrollToPosition(0);
        AppHost.idle(0);
        AppHost.pullToRefresh(feed.findViewById(R.id.pull_to_refresh_listview));
        // feed.adapter is read again after the refresh, so the wait checks that it is set as well
        // as that the spinner has stopped.
        AppHost.waitFor(() -> feed.adapter != null && !((SwipeRefreshLayout) feed.findViewById(R.id.pull_to_refresh_listview)).isRefreshing());
        assertEquals(List.of("Lob wedge, high finish", "Driver, down the line"), descs(feed).subList(0, 2));
        // A refresh reloads from the first page: the new swing leads and the count is back to ten,
        // without the second page's two rows.
        assertEquals(10, feed.adapter.getItemCount());
    }

    @Test
    public void playsASwing() throws IOException {
        AppHost.start();
        FeedActivity feed = openFeed();
        row(feed, "7 iron, face on").findViewById(R.id.playbtn).performClick();
        AppHost.idle(0);
        ShadowVideoView video = shadowOf((VideoView) feed.findViewById(R.id.feed_video));
        // The player is given the store URL named by the swing id, not a local file.
        assertEquals("https://www.coachhub.example/SwingStore/800011.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Fetches the URL the player was given and compares it with the file served for this
        // swing.
        try (InputStream in = new URL(video.getVideoURIString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/feed/swing-b.mp4")), in.readAllBytes());
        }
        feed.onBackPressed();
        AppHost.idle(0);
        // Back takes the video view out of the layout, not only out of sight.
        assertNull(feed.findViewById(R.id.feed_video));
    }

    @Test
    public void downloadsASwingIntoTheLocker() throws IOException {
        logIn("saver");
        // Half of 1,048,576 blocks, 524,288, are free and available.
        ShadowStatFs.registerStats(StorageManager.getMovieDirectory(), 1 << 20, 1 << 19, 1 << 19);   // a device with free space
        FeedActivity feed = openFeed();
        row(feed, "Driver, down the line").findViewById(R.id.downloadbtn).performClick();
        // The download button opens DownloadEncodedVideo, which finishes once the file is written
        // and hands over to ViewVideo.
        Activity download = AppHost.next(feed);
        assertEquals(DownloadEncodedVideo.class, download.getClass());
        AppHost.waitFor(download::isFinishing);
        assertEquals(ViewVideo.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        // The stored file is named by the swing id, 800012.mp4, not by the served file's name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/feed/swing-a.mp4")),
                Files.readAllBytes(Paths.get(StorageManager.getProperFilePath("800012.mp4"))));

        // the user's locker lists it, downloaded
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(feed);
        // The URI path carries the user and ISA that logIn stored in the default preferences.
        try (Cursor c = feed.getContentResolver().query(Uri.parse("content://" + feed.getPackageName() + ".library.db/fetch_all_video/"
                + prefs.getString("LoggedInUser", "") + "/" + prefs.getString("LoggedInUser_ISA", "")), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("800012", c.getString(c.getColumnIndexOrThrow("SwingID")));
            assertEquals("Driver, down the line", c.getString(c.getColumnIndexOrThrow("Description")));
            // Downloaded_Flag 1 marks the locker row as having its file on the device.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("Downloaded_Flag")));
        }
    }

    @Test
    public void commentsOnASwingAndRatesIt() throws IOException {
        logIn("commenter");
        FeedActivity feed = openFeed();
        row(feed, "Pitch shot to the flag").findViewById(R.id.clickLayout).performClick();   // no comments yet
        AppHost.idle(0);
        FeedFragment_Comments comments = (FeedFragment_Comments) feed.getSupportFragmentManager().findFragmentByTag("comments");
        // Post hits are counted over the whole run, so a baseline is taken and only the difference
        // is asserted.
        AppHost.waitFor(() -> StandIn.hits("/scripts/retrieve_comments.php") > 0);
        int posts = StandIn.hits("/scripts/post_comment.php");

        send(comments, "");   // an empty comment: the stand-in keeps nothing
        send(comments, "Great tempo on this one");
        AppHost.waitFor(() -> AppHost.texts(feed).contains("Great tempo on this one"));
        ((RatingBar) feed.findViewById(R.id.ratingbar)).setRating(2);
        // The rating is sent only when the screen is left: its hit count is read before Back and
        // waited on after.
        int ratings = StandIn.hits("/Academy/include/_rating.asp");
        feed.findViewById(R.id.back).performClick();
        AppHost.waitFor(() -> StandIn.hits("/Academy/include/_rating.asp") > ratings);
        // sent: the empty one (refused), the comment (ThreadCreated: the swing's first), the comment again
        assertEquals(posts + 3, StandIn.hits("/scripts/post_comment.php"));

        FeedActivity again = openFeed();   // the next load shows them
        View item = row(again, "Pitch shot to the flag");
        // Three posts were sent, yet the count is 1: the empty one kept nothing and the two sends
        // of the text show as one comment.
        assertEquals("Comments: 1", ((TextView) item.findViewById(R.id.feed_comments)).getText().toString());
        // Ann Lee is the name join gives every account.
        assertEquals("Last Reply By Ann Lee", ((TextView) item.findViewById(R.id.feed_reply)).getText().toString());
        item.findViewById(R.id.clickLayout).performClick();
        AppHost.waitFor(() -> AppHost.texts(again).contains("Great tempo on this one"));
        // The rating set before leaving comes back on the next load.
        assertEquals(2f, ((RatingBar) again.findViewById(R.id.ratingbar)).getRating(), 0f);
    }

    @Test
    public void commentsListEveryPageWithTheirTimes() throws IOException {
        String email = join("others");
        for (int i = 1; i <= 10; i++) {   // ten more on a swing with one: two pages of ten
            get("https://secure.coachhub.example/scripts/post_comment.php?DisplayName=Kim&SwingID=800011&FedID=" + email + "&Comment=Reply+" + i);
        }
        AppHost.start();
        FeedActivity feed = openFeed();
        // Only the fetches made by opening the comments are asserted, so the feed's own fetches
        // are taken out.
        int pages = StandIn.hits("/scripts/retrieve_comments.php");
        row(feed, "7 iron, face on").findViewById(R.id.clickLayout).performClick();
        AppHost.idle(0);
        FeedFragment_Comments comments = (FeedFragment_Comments) feed.getSupportFragmentManager().findFragmentByTag("comments");
        // All eleven must arrive before the count is read, since the second page is asked for
        // after the first arrives.
        AppHost.waitFor(() -> comments.theComments.size() == 11);
        // A pause long enough for an unwanted third fetch to show in the count.
        AppHost.idle(500);
        // Eleven comments take exactly two fetches, a page of ten and a page of one.
        assertEquals(pages + 2, StandIn.hits("/scripts/retrieve_comments.php"));
        // The swing's original comment comes first and the last reply last, at index 10.
        assertEquals("Ball position is a touch forward.", comments.theComments.get(0).body);
        assertEquals("Reply 10", comments.theComments.get(10).body);
        assertEquals("Kim", comments.theComments.get(10).displayname);
        // 12:40 UTC, in the device's zone
        assertEquals(DateTimeFormatter.ofPattern("MMMM d, yyyy h:mma", Locale.US)
                .format(Instant.parse("2024-05-11T12:40:00Z").atZone(ZoneId.systemDefault())), comments.theComments.get(0).time);
    }

    /**
     * Types and sends one comment, then waits until the fragment is no longer posting, so sends
     * never overlap and hit counts are final.
     */
    private static void send(FeedFragment_Comments comments, String text) {
        AppHost.type(comments.getActivity(), R.id.commenttext, text);
        comments.getActivity().findViewById(R.id.send).performClick();
        AppHost.waitFor(() -> !comments.posting);
    }

    /** Makes an account on the stand-in as the join page does; returns its e-mail. */
    private static String join(String who) throws IOException {
        // nanoTime makes each e-mail new, so a test never reaches an account made by another test
        // or run.
        String email = who + System.nanoTime() + "@example.org";
        StandIn.start();
        get("https://secure.v1golfacademy.com/android/new_member_app.asp?FirstName=Ann&LastName=Lee&Email="
                + email + "&Password=" + PASSWORD + "&ConfirmPW=" + PASSWORD);
        return email;
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs in from the Dashboard's Locker with a new account. */
    private static void logIn(String who) throws IOException {
        AppHost.logIn(join(who), PASSWORD);
    }

    /** The feed's row that shows this swing, scrolled into view. */
    private static View row(FeedActivity feed, String desc) {
        RecyclerView rv = feed.findViewById(R.id.rv);
        // A description not in the list gives -1, and the lookup below then fails.
        int position = descs(feed).indexOf(desc);
        // A RecyclerView holds view holders only for rows on screen; without the scroll,
        // findViewHolderForAdapterPosition can return null.
        rv.scrollToPosition(position);
        AppHost.idle(0);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static FeedActivity openFeed() {
        FeedActivity feed = (FeedActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class));
        // launch returns before the first page arrives; the adapter is set only once it has.
        AppHost.waitFor(() -> feed.adapter != null);
        return feed;
    }

    /** Scrolls the feed to its end, as a finger would, which asks for the next page. */
    private static void scrollToEnd(FeedActivity feed) {
        ((RecyclerView) feed.findViewById(R.id.rv)).scrollBy(0, 100000);
        // Leaves time for the next-page request that reaching the end starts.
        AppHost.idle(1000);
    }

    private static List<String> descs(FeedActivity feed) {
        List<String> out = new ArrayList<>();
        // Null rows are kept as null so each index still matches its adapter position, which row()
        // relies on.
        for (FeedJSON item : feed.adapter.feedItems) out.add(item == null ? null : item.desc);
        return out;
    }
}
