/*
 * Drives the app's upload flows end to end under Robolectric, one test per flow. Each test makes a
 * fresh account, writes a generated video, thumbnail and provider row with storedSwing, then walks
 * the screens through AppHost. It checks the results in three places: the server's locker listing
 * (locker), the files the server received in UPLOADS, and the app's content provider (query).
 * account must run before any other HTTP helper, because it is the one that calls StandIn.start.
 */
package com.v1.v1golf2.library;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.webkit.WebView;


import com.android.vending.billing.ReviewBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandIn;

/**
 * Upload jobs, each from the start: a stored swing is sent through Upload to an academy and an
 * instructor (UploadVideo's FTP upload to the stand-in, then its registration into the locker),
 * a locker swing is assigned, Upload opens the membership and instructor profile screens, the
 * Wi-Fi-only setting refuses on mobile data, and an upload in progress is cancelled.
 */
@RunWith(AppTestRunner.class)
public class UploadJobsTest {

    /**
     * The one password for every account: account sends it to the join page and each test passes
     * it to AppHost.logIn, so the two must match.
     */
    private static final String PASSWORD = "Swing4ever";
    /**
     * Folder, relative to the working directory, where the server writes each file it receives;
     * tests compare its files with the local videos, and settled watches it grow.
     */
    private static final File UPLOADS = new File("target/standin/ftp/upload");

    /**
     * Adds an academy through search, picks an instructor, and checks the finished upload: the
     * progress dialog, the toast, the locker record, the received file's length, and the provider
     * row's new SwingType and StatusID.
     */
    @Test
    public void uploadToAnAddedAcademyReachesTheLockerUnderTheServersName() throws Exception {
        Activity dash = AppHost.logIn(account("upload"), PASSWORD);
        storedSwing("drive", "My driver swing", 0, 2000);
        Activity upload = openUpload(dash, "My driver swing", R.string.upload);

        assertEquals(Arrays.asList("(Add an academy)", "V1 Golf Academy", "V1 Sports Academy"), choices());
        AppHost.dialogItem("(Add an academy)");
        Activity search = AppHost.next(upload);
        // Waiting first for the full list, then for a row to drop out, makes sure the assertion
        // below sees the filtered results rather than the list shown before typing.
        AppHost.waitFor(() -> AppHost.texts(search).contains("Lakeside Golf School"));
        AppHost.type(search, R.id.etSearch, "pine");
        AppHost.waitFor(() -> !AppHost.texts(search).contains("Lakeside Golf School"));
        // The screen's texts are the search field's own text followed by each matching academy's
        // name and id.
        assertEquals(Arrays.asList("pine", "Pinehurst Swing Academy", "2003", "Old Pine Club", "2004"), AppHost.texts(search));
        AppHost.tap(search, "Pinehurst Swing Academy");
        AppHost.waitFor(search::isFinishing);

        Activity again = AppHost.next(search);
        assertEquals(Arrays.asList("Unassigned", "Palmer, Arnie", "Sorensen, Annika"), choices());
        assertEquals("Instructors at Pinehurst Swing Academy (choose one)", shadowOf(AppHost.dialog()).getTitle().toString());
        AppHost.dialogItem("Palmer, Arnie");
        Activity sending = AppHost.next(again);
        ProgressDialog progress = (ProgressDialog) AppHost.dialog();
        // A value strictly between 0 and 100 shows that progress is reported during the transfer,
        // not only at the end.
        AppHost.waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100);
        assertEquals("Uploading Video", shadowOf(progress).getTitle().toString());
        AppHost.waitFor(sending::isFinishing);
        assertEquals(100, progress.getProgress());
        assertEquals("Swing sent to Pinehurst Swing Academy for review by Arnie Palmer", AppHost.toast());

        JsonObject swing = onlySwing(locker());
        assertEquals("My driver swing", swing.get("title").getAsString());
        assertEquals("2003", swing.get("academy_id").getAsString());
        assertEquals("3002", swing.get("instructor_id").getAsString());
        // The server's file name is what follows the last slash of video_url; for example
        // "a/b/c.mp4" gives "c.mp4".
        String name = swing.get("video_url").getAsString().replaceAll(".*/", "");
        assertEquals(new File(StorageManager.getMovieDirectory(), "drive.mp4").length(), new File(UPLOADS, name).length());
        // The provider row is found by the name the server stored, so after the upload the local
        // row must be reachable under that name.
        Cursor row = query("fetch_swing_path/" + name);
        // storedSwing wrote SwingType 2; a successful upload leaves 9.
        assertEquals(9, row.getInt(row.getColumnIndexOrThrow("SwingType")));
        assertEquals("1", row.getString(row.getColumnIndexOrThrow("StatusID")));

        Activity lockerScreen = lockerGroup(dash, "Assigned");
        assertTrue(AppHost.texts(lockerScreen).contains("My driver swing"));
    }

    /**
     * Uploads unassigned, then assigns from the locker's New group. It then uploads a second
     * swing, deletes both local copies, and checks that analyze downloads each one byte for byte.
     */
    @Test
    public void assignALockerSwingToAnInstructor() throws Exception {
        Activity dash = AppHost.logIn(account("assign"), PASSWORD);
        storedSwing("iron", "Seven iron", 1, 200);
        Activity upload = openUpload(dash, "Seven iron", R.string.upload);
        AppHost.dialogItem("V1 Golf Academy");
        AppHost.dialogItem("Unassigned");
        Activity sending = AppHost.next(upload);
        AppHost.waitFor(sending::isFinishing);
        assertEquals("Swing uploaded to V1 Golf Academy", AppHost.toast());
        // An upload with no instructor leaves status_id "0" on the server.
        assertEquals("0", onlySwing(locker()).get("status_id").getAsString());
        assertEquals("Seven iron", onlySwing(locker()).get("title").getAsString());
        String name = onlySwing(locker()).get("video_url").getAsString().replaceAll(".*/", "");
        // The source is generated at 320x240; with orientation 1 the server must receive the
        // dimensions swapped.
        assertEquals("240x320", size(new File(UPLOADS, name)));   // turned upright before the upload

        Activity group = lockerGroup(dash, "New");
        AppHost.tap(group, "Seven iron");
        AppHost.press(group, group.getString(R.string.assign));
        AppHost.next(group);
        assertEquals(Arrays.asList("Nicklaus, Jack", "Vardon, Harry"), choices());
        AppHost.dialogItem("Vardon, Harry");
        // Assignment finishes in the background, so the locker is polled until status_id turns
        // "1".
        AppHost.waitFor(() -> "1".equals(onlySwing(locker()).get("status_id").getAsString()));
        assertEquals("3005", onlySwing(locker()).get("instructor_id").getAsString());
        AppHost.waitFor(() -> AppHost.toast().startsWith("Swing sent to V1GA"));
        Cursor row = query("fetch_swing_path/" + name);
        assertEquals("1", row.getString(row.getColumnIndexOrThrow("StatusID")));

        // a second upload; off the device, both come back from the locker byte for byte and open for analysis
        storedSwing("chip", "Chip shot", 0, 100);
        // Relaunching the Dashboard starts the flow from the top; the first dialog may now be a
        // message rather than the academy list.
        upload = openUpload(AppHost.launch(new android.content.Intent(dash, Dashboard.class)), "Chip shot", R.string.upload);
        // A null list view means the first dialog is a message, not a list; its negative button
        // leads to the academy list.
        if (AppHost.dialog().getListView() == null) {
            AppHost.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);   // not the last instructor: choose an academy
        }
        AppHost.dialogItem("V1 Golf Academy");
        AppHost.dialogItem("Unassigned");
        Activity second = AppHost.next(upload);
        AppHost.waitFor(second::isFinishing);
        AppHost.freeSpace();
        Activity lockerScreen = LockerJobsTest.locker(AppHost.launch(new android.content.Intent(dash, Dashboard.class)));
        // Each pair is the locker group and the title: the assigned swing lives under Assigned,
        // the unassigned one under New.
        for (String[] swing : new String[][] {{"Assigned", "Seven iron"}, {"New", "Chip shot"}}) {
            String file = "";
            // Looks up the server's file name by title; if several records share a title, the last
            // one wins.
            for (com.google.gson.JsonElement e : locker()) {
                JsonObject a = e.getAsJsonObject().getAsJsonObject("attributes");
                if (a.get("title").getAsString().equals(swing[1])) file = a.get("video_url").getAsString().replaceAll(".*/", "");
            }
            File local = new File(StorageManager.getMovieDirectory(), file);
            // Deleting the local copy forces analyze to download it; the assertion also proves the
            // file was on the device.
            assertTrue(local.delete());
            Activity rows = LockerJobsTest.rowButton(lockerScreen, swing[0], swing[1], null);
            // With the file missing, analyze downloads it and opens ViewVideo, and the downloaded
            // bytes must equal what the server received.
            assertEquals(ViewVideo.class.getName(), LockerJobsTest.download(rows, rows.getString(R.string.analyze)).getComponent().getClassName());
            assertArrayEquals(Files.readAllBytes(new File(UPLOADS, file).toPath()), Files.readAllBytes(local.toPath()));
            AppHost.returnTo(rows);
            // After the download, tapping the row and choosing analyze again starts
            // AnalyzeActivity instead.
            AppHost.tap(rows, swing[1]);
            assertEquals(AnalyzeActivity.class.getName(),
                    LockerJobsTest.download(rows, rows.getString(R.string.analyze)).getComponent().getClassName());
        }
    }

    /**
     * Covers each branch after an academy is chosen: members-only with no per-swing reviews, no
     * customer record, a per-swing price with a declined or accepted instructor profile, and
     * unpaid then paid billing.
     */
    @Test
    public void uploadOpensMembershipInstructorProfileAndBilling() throws Exception {
        String email = account("member");
        Activity dash = AppHost.logIn(email, PASSWORD);
        storedSwing("wedge", "Wedge", 0, 200);
        // The account id the server uses for this user; the requests below need it, and "" is the
        // default when it is missing.
        String isa = prefs().getString("LoggedInUser_ISA", "");

        // Members only, no single reviews sold: the choice to send anyway or visit the academy
        get("https://secure.swingcoach.example/android/add_academy.asp?AccountID=" + isa + "&AcademyID=2004");
        // The academy added just above is now offered in the list, and choosing it brings up a
        // message dialog instead of instructors.
        Activity upload = openUpload(dash, "Wedge", R.string.upload);
        AppHost.dialogItem("Old Pine Club");
        AppHost.waitFor(() -> AppHost.dialog().isShowing());
        assertEquals(upload.getString(R.string.membership_nosub_signup), AppHost.dialogMessage());
        // The neutral button opens the academy's membership page in a WebView, whose id in that
        // screen is 1.
        AppHost.dialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
        Activity visit = AppHost.next(upload);
        assertEquals("https://www.membership-host.example/academy/include/membership/?AcademyID=2004&AccountID=" + isa,
                shadowOf((WebView) visit.findViewById(1)).getLastLoadedUrl());

        // No customer record at an academy for members only: its sign-up page
        upload = openUpload(AppHost.launch(new android.content.Intent(dash, Dashboard.class)), "Wedge", R.string.upload);
        // Without a customer record, this choice goes straight to the Membership screen and never
        // shows instructors.
        AppHost.dialogItem("V1 Sports Academy");
        Activity membership = AppHost.next(upload);
        assertEquals(Membership.class, membership.getClass());
        assertEquals("https://www.membership-host.example/academy/include/membership/create_customer.asp?AcademyID=ALL&AccountID=" + isa,
                shadowOf((WebView) membership.findViewById(1)).getLastLoadedUrl());
        AppHost.tap(membership, membership.getString(R.string.close));
        assertTrue(membership.isFinishing());

        // The sign-up page's form, sent as the page sends it: now a customer who pays per swing
        post("https://www.membership-host.example/academy/include/membership/create_customer.asp?AcademyID=ALL&AccountID=" + isa,
                "FirstName=Ann&LastName=Lee");
        // The form posted above makes the account a per-swing customer, so the same academy now
        // shows its price first.
        upload = openUpload(AppHost.launch(new android.content.Intent(dash, Dashboard.class)), "Wedge", R.string.upload);
        AppHost.dialogItem("V1 Sports Academy");
        AppHost.waitFor(() -> AppHost.dialog().isShowing());
        assertEquals("This academy charges $30.00 for each swing review. Send your swing, or visit the academy to see its memberships.",
                AppHost.dialogMessage());
        // Sending anyway loads the instructors; waiting for exactly two rows ensures the list has
        // replaced the price message.
        AppHost.dialogButton(BUTTON_POSITIVE);
        AppHost.waitFor(() -> choices().size() == 2);
        // Kept because the list dialog stays open after a pick; it is used later to pick the same
        // instructor again.
        AlertDialog instructors = AppHost.dialog();
        AppHost.dialogItem("Sarazen, Gene");
        Activity profile = AppHost.next(upload);
        AppHost.waitFor(() -> AppHost.texts(profile).contains(profile.getString(R.string.yes)));
        // The profile screen loads its page as data with a base URL, so that call is where the
        // rendered text can be read.
        String page = shadowOf((WebView) profile.findViewById(1)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Sarazen, Gene") && page.contains("$30"));

        // Declining the profile returns to Upload without finishing it, so the instructor can be
        // chosen again.
        AppHost.tap(profile, profile.getString(R.string.no));
        AppHost.returnResult(upload, profile);
        assertFalse(upload.isFinishing());

        // Item 1 is the second row, the instructor chosen before.
        shadowOf(instructors).clickOnItem(1);   // the list stays: the same instructor again
        Activity again = AppHost.next(upload);
        AppHost.waitFor(() -> AppHost.texts(again).contains(again.getString(R.string.yes)));
        AppHost.tap(again, again.getString(R.string.yes));   // VCC=0: nothing paid for this instructor
        AppHost.returnResult(upload, again);
        // With nothing paid, accepting leads to Billing with the unpaid message. OK then finishes
        // Upload without starting another screen, and nothing reaches the locker.
        Activity billing = AppHost.next(upload);
        assertEquals(Billing.class, billing.getClass());
        assertEquals(billing.getString(R.string.billing_unpaid), ((android.widget.TextView) billing.findViewById(R.id.billing_message)).getText().toString());
        AppHost.tap(billing, billing.getString(R.string.ok));
        AppHost.returnResult(upload, billing);
        assertTrue(upload.isFinishing());
        assertNull(shadowOf(upload).getNextStartedActivity());
        assertEquals(0, locker().size());

        // paid at the academy (marked by the test, as a payment would): billing lets the upload go on
        ReviewBillingService.markPaid(isa, "ALL");
        // After markPaid for this account, the same path shows the paid message, and OK goes on to
        // the sending screen.
        upload = openUpload(AppHost.launch(new android.content.Intent(dash, Dashboard.class)), "Wedge", R.string.upload);
        AppHost.dialogItem("V1 Sports Academy");
        AppHost.waitFor(() -> AppHost.dialog().isShowing());
        AppHost.dialogButton(BUTTON_POSITIVE);
        AppHost.waitFor(() -> choices().size() == 2);
        AppHost.dialogItem("Sarazen, Gene");
        Activity sure = AppHost.next(upload);
        AppHost.waitFor(() -> AppHost.texts(sure).contains(sure.getString(R.string.yes)));
        AppHost.tap(sure, sure.getString(R.string.yes));
        AppHost.returnResult(upload, sure);
        Activity paid = AppHost.next(upload);
        assertEquals(paid.getString(R.string.billing_paid), ((android.widget.TextView) paid.findViewById(R.id.billing_message)).getText().toString());
        AppHost.tap(paid, paid.getString(R.string.ok));
        AppHost.returnResult(upload, paid);
        Activity sending = AppHost.next(upload);
        AppHost.waitFor(sending::isFinishing);
        // The uploaded swing carries the chosen instructor's id.
        assertEquals("3006", onlySwing(locker()).get("instructor_id").getAsString());
    }

    /**
     * Turns on Wi-Fi only in the settings screen, puts the device on mobile data, and checks that
     * Upload refuses with a message that leads to the settings.
     */
    @Test
    public void wifiOnlyRefusesOnMobileDataAndOffersTheSettings() throws Exception {
        Activity dash = AppHost.logIn(account("wifi"), PASSWORD);
        storedSwing("putt", "Putt", 0, 100);
        Activity settings = AppHost.launch(new android.content.Intent(dash, ApplicationSettings.class));
        AppHost.scrollTo(settings, settings.getString(R.string.wifionly_title));
        AppHost.tap(settings, settings.getString(R.string.wifionly_title));
        assertTrue(prefs().getBoolean("wifionly", false));

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the older NetworkInfo and the newer capabilities report a mobile connection, with
        // Wi-Fi off, so whichever one the app checks, it sees mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        Activity upload = openUpload(dash, "Putt", R.string.upload);
        // Instead of the academy list, Upload shows the Wi-Fi-only message; its positive button
        // opens settings and finishes Upload before anything is sent.
        assertEquals(upload.getString(R.string.wifionly_message), AppHost.dialogMessage());
        AppHost.dialogButton(BUTTON_POSITIVE);
        assertEquals(ApplicationSettings.class, AppHost.next(upload).getClass());
        assertTrue(upload.isFinishing());
        assertEquals(0, locker().size());
    }

    @Test
    public void cancelStopsTheUploadInProgress() throws Exception {
        // Cancels a running upload once on each of the two send paths, and checks that no toast
        // appears and nothing reaches the locker.
        Activity dash = AppHost.logIn(account("cancel"), PASSWORD);
        get("https://secure.swingcoach.example/android/add_academy.asp?AccountID="
                + prefs().getString("LoggedInUser_ISA", "") + "&AcademyID=2003");   // an academy on the account's list
        storedSwing("long", "Long drive", 0, 3000);

        // to an academy (UploadFile_ISA), then to V1 Golf Academy (UploadFile)
        for (String academy : new String[] {"Pinehurst Swing Academy", "V1 Golf Academy"}) {
            // Each pass starts again from a fresh Dashboard.
            Activity upload = openUpload(AppHost.launch(new android.content.Intent(dash, Dashboard.class)), "Long drive", R.string.upload);
            if (AppHost.dialog().getListView() == null) {
                AppHost.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);   // not the last instructor: choose an academy
                // The academy list loads after the button is pressed, so the test waits until it
                // contains the target.
                AppHost.waitFor(() -> choices().contains(academy));
            }
            AppHost.dialogItem(academy);
            AppHost.waitFor(() -> choices().contains("Unassigned"));
            AppHost.dialogItem("Unassigned");
            Activity sending = AppHost.next(upload);
            ProgressDialog progress = (ProgressDialog) AppHost.dialog();
            // Waiting for some progress makes the cancel land during the transfer rather than
            // before it starts.
            AppHost.waitFor(() -> progress.getProgress() > 0);
            // The progress dialog's positive button cancels; the sending screen must already be
            // finishing when the click returns.
            AppHost.dialogButton(BUTTON_POSITIVE);
            assertTrue(sending.isFinishing());
            settled(UPLOADS);   // what was sent before the cancel has reached the server
            assertNull(AppHost.toast());
            // The academy name is the assertion's message, so a failure shows which pass broke.
            assertEquals(academy, 0, locker().size());
        }
    }

    // ---- helpers ----

    private static String email(String job) {
        // The nanoTime suffix gives each call its own address, so the join page never meets an
        // existing account.
        return job + System.nanoTime() + "@upload.example";
    }

    /** Makes an account through the stand-in's join page and returns its e-mail. */
    private static String account(String job) throws IOException {
        // The server must be running before the join request below, or any other request a test
        // makes.
        StandIn.start();
        // Only the e-mail is URL-encoded; the password goes in as is, which works because it has
        // only letters and digits.
        String email = email(job);
        get("https://secure.v1golfacademy.com/android/new_member_app.asp?FirstName=Ann&LastName=Lee&Email="
                + URLEncoder.encode(email, "UTF-8") + "&Password=" + PASSWORD + "&ConfirmPW=" + PASSWORD);
        return email;
    }


    /**
     * A captured swing as the camera leaves it: the video (about kB kilobytes) and its thumbnail
     * in the app's folders, and its row in the provider.
     */
    private static void storedSwing(String name, String description, int orientation, int kB) throws Exception {
        File video = new File(StorageManager.getMovieDirectory(), name + ".mp4");
        File thumb = new File(StorageManager.getImageDirectory(), name + ".jpg");
        // testsrc2 gives 3 seconds of 320x240 at 25 fps, and time-varying noise keeps the encoder
        // near its target rate. A bitrate of kB*8/3 kbit/s for 3 s gives about kB kilobytes; for
        // example, 2000 gives 5333k, which is about 16000 kbit, or 2000 kB.
        ffmpeg("-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25", "-vf", "noise=alls=40:allf=t", "-t", "3", "-b:v", kB * 8 / 3 + "k",
                "-maxrate", kB * 8 / 3 + "k", "-bufsize", "200k", "-pix_fmt", "yuv420p", video.getPath());
        // The thumbnail is the video's first frame.
        ffmpeg("-i", video.getPath(), "-frames:v", "1", thumb.getPath());
        try {
            BitmapFactory.decodeFile(thumb.getPath());   // native graphics set up on the main thread, before the list decodes on its own
        } catch (RuntimeException e) {
            // the decoder's stream close needs java.io opened; the image was decoded
        }
        // Path holds only the file name, while Thumb holds the full path. StatusID "0" and
        // SwingType 2 are the values the upload tests expect to see change.
        ContentValues v = new ContentValues();
        v.put("SwingID", name);
        v.put("Path", video.getName());
        v.put("Description", description);
        v.put("StatusID", "0");
        v.put("InstructorName", "1");
        // The date is in seconds, not milliseconds.
        v.put("Date", System.currentTimeMillis() / 1000);
        v.put("AcademyID", "0");
        v.put("Thumb", thumb.getPath());
        v.put("DeleteFlag", false);
        v.put("Organize", 2);
        v.put("SwingType", 2);
        v.put("AccountID", "0");
        v.put("AccountID_ISA", "0");
        v.put("Downloaded_Flag", 1);
        v.put("Orientation", orientation);
        v.put("StoreID", 0);
        // The row goes in through the provider's create_video path, the same provider that query
        // reads.
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri("create_video"), v);
    }

    /** Dashboard → Stored → Captured → the swing → the given action; returns Upload once its first dialog shows. */
    private static Activity openUpload(Activity dash, String description, int action) {
        // Returns as soon as Upload either finishes or shows a dialog that is not the progress
        // dialog, so flows that leave Upload early or open a message still return.
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        AppHost.waitFor(() -> AppHost.texts(stored).contains("Captured"));
        AppHost.tap(stored, "Captured");
        Activity detail = AppHost.next(stored);
        AppHost.waitFor(() -> AppHost.texts(detail).contains(description));
        AppHost.tap(detail, description);
        AppHost.press(detail, detail.getString(action));
        Activity upload = AppHost.next(detail);
        AppHost.waitFor(() -> upload.isFinishing() || (AppHost.dialog() != null && AppHost.dialog().isShowing()
                && !(AppHost.dialog() instanceof ProgressDialog)));
        return upload;
    }

    /** The rows of the list dialog shown last, once it shows. */
    private static java.util.List<String> choices() {
        // A message dialog has no list view, so this keeps waiting until a list dialog shows.
        AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing() && AppHost.dialog().getListView() != null);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (CharSequence item : shadowOf(AppHost.dialog()).getItems()) rows.add(item.toString());
        return rows;
    }

    /** Dashboard → Locker → the status group; returns its list once it shows. */
    private static Activity lockerGroup(Activity dash, String group) {
        // Each call starts from a newly launched Dashboard, so it works after any earlier screen.
        Activity again = AppHost.launch(new android.content.Intent(dash, Dashboard.class));
        AppHost.tap(again, again.getString(R.string.locker));
        Activity locker = AppHost.next(again);
        AppHost.waitFor(() -> AppHost.texts(locker).contains(group));
        AppHost.tap(locker, group);
        Activity list = AppHost.next(locker);
        // Gives the group's list half a second to fill before the caller reads its rows.
        AppHost.idle(500);
        return list;
    }

    /** The logged-in user's locker as the stand-in lists it. */
    private static JsonArray locker() {
        try {
            // The request is sent as the user the app has logged in, using that user's access
            // token.
            String token = ((V1GolfLib) RuntimeEnvironment.getApplication()).getCurrentUser().getAccessToken();
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.swingsync.example/api201902/videolessons/").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (InputStream in = c.getInputStream()) {
                // The listing's records are the elements of the "data" array; each keeps its
                // fields under "attributes".
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("data");
            }
        } catch (IOException e) {
            // Rethrown unchecked so locker can be called inside the lambdas passed to
            // AppHost.waitFor.
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject onlySwing(JsonArray locker) {
        // Fails when the locker holds no swing or more than one.
        assertEquals(1, locker.size());
        return locker.get(0).getAsJsonObject().getAsJsonObject("attributes");
    }

    private static Cursor query(String path) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri(path), null, null, null, null);
        // Fails with the path as its message when no row matches; otherwise the cursor is left on
        // the first row.
        assertTrue(path, c.moveToFirst());
        return c;
    }

    private static Uri uri(String path) {
        // The authority is the app's package name plus ".library.db", and the path selects the
        // provider's operation.
        return Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".library.db/" + path);
    }

    private static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String get(String url) throws IOException {
        // Reads the whole body; most callers use only the request's effect on the server.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the reply; anything other than 200 fails
        // the test.
        assertEquals(200, c.getResponseCode());
    }

    private static void ffmpeg(String... args) throws Exception {
        // Four fixed arguments come first: -nostdin so ffmpeg never waits on input, and "-v error"
        // for quiet output. A non-zero exit fails the test.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-nostdin";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /** Runs the app until the folder's files stop growing (half a second with no change). */
    private static void settled(File folder) {
        // last[0] is the previous total and last[1] the time it last changed; an array lets the
        // lambda update them. Starting at -1 makes the first pass record a change.
        long[] last = {-1, System.currentTimeMillis()};
        AppHost.waitFor(() -> {
            long total = 0;
            // Adding each name's hash means a new empty file also changes the total, not only
            // growth in size.
            for (File f : folder.listFiles()) total += f.length() + f.getName().hashCode();
            if (total != last[0]) {
                last[0] = total;
                last[1] = System.currentTimeMillis();
            }
            // True once the total has stayed the same for more than 500 ms.
            return System.currentTimeMillis() - last[1] > 500;
        });
    }

    /** The width x height of a video, by ffprobe. */
    private static String size(File video) throws Exception {
        // Prints the first video stream's size in the form "320x240".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=s=x:p=0", video.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The output is read to the end before waiting for the process to exit.
        p.waitFor();
        return out;
    }
}
