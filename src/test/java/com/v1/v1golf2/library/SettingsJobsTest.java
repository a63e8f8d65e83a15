/*
 * Drives the app end to end under Robolectric. Each test starts at the dashboard through AppHost
 * and taps visible texts, then checks stored preferences, started intents, dialogs, notifications
 * or provider rows. Tests that need the network first create an account with account(), which
 * starts StandIn, and then log in through the login screen. The helpers at the bottom read back
 * notification text and swing status, and queue encodings the way the app does. The pro-app test
 * clears the forced flag in finally, so later tests see the normal build.
 */
package com.v1.v1golf2.library;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.v1.v1golf2.library.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.LockerPaths;
import standin.StandIn;

/** Settings, help, about/FAQ/change log, intro, slide menu, notifications, crash report. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every account made here uses this password, and each login step types it, so account() and
     * the login calls must agree on it.
     */
    private static final String PASSWORD = "Tee-Time9";

    /**
     * Taps settings entries and checks the preference values they store and the entries that
     * dependent switches show or hide. It ends by checking that the camera picked here is the one
     * the dashboard's Capture starts.
     */
    @Test
    public void settingsPreferencesChangeWhatTheySay() {
        Activity dash = AppHost.start();
        Activity settings = settings(dash);
        // the golf build: no sport choice (com.v1.v1sports only)
        assertFalse(AppHost.texts(settings).contains(settings.getString(R.string.sportid_title)));

        // After one tap each, wifionly reads true and teachmode reads false. The trimmer tap opens
        // a list instead of flipping a value.
        AppHost.tap(settings, settings.getString(R.string.wifionly_title));
        AppHost.tap(settings, settings.getString(R.string.teachmode_title));
        AppHost.tap(settings, settings.getString(R.string.trimmer_title));
        // Picking this list label stores "2" under newTrim, which the assertion below checks.
        AppHost.dialogItem("Trim in the analyzer");
        assertTrue(prefs().getBoolean("wifionly", false));
        assertFalse(prefs().getBoolean("teachmode", true));
        assertEquals("2", prefs().getString("newTrim", ""));

        // the camcorder app: its folder and gallery entries instead of the built-in capture's, teach mode off
        AppHost.scrollTo(settings, settings.getString(R.string.native_capture_title));
        // The first tap turns the camcorder option on. This adds the save-location entry and
        // removes range mode and capture time from the list.
        AppHost.tap(settings, settings.getString(R.string.native_capture_title));
        AppHost.scrollTo(settings, settings.getString(R.string.save_gallery_title));
        List<String> texts = AppHost.texts(settings);
        assertTrue(texts.contains(settings.getString(R.string.capture_save_location_title)));
        assertFalse(texts.contains(settings.getString(R.string.rangemode_title)));
        assertFalse(texts.contains(settings.getString(R.string.capture_time_title)));
        // The second tap turns the option off again, and the gallery entry then disappears, so
        // both entries hang on the same switch.
        AppHost.tap(settings, settings.getString(R.string.native_capture_title));
        assertFalse(AppHost.texts(settings).contains(settings.getString(R.string.save_gallery_title)));
        // range mode hides the camcorder choice and the options it overrides
        AppHost.scrollTo(settings, settings.getString(R.string.rangemode_title));
        // Range mode on writes range_mode true and hides the camcorder switch. The next tap turns
        // it off so the later entries come back.
        AppHost.tap(settings, settings.getString(R.string.rangemode_title));
        assertTrue(prefs().getBoolean("range_mode", false));
        assertFalse(AppHost.texts(settings).contains(settings.getString(R.string.native_capture_title)));
        AppHost.tap(settings, settings.getString(R.string.rangemode_title));
        // a long recording warns, and is kept
        AppHost.scrollTo(settings, settings.getString(R.string.capture_time_title));
        AppHost.tap(settings, settings.getString(R.string.capture_time_title));
        // The choice is stored in milliseconds: 3 × 60 × 1000 = 180000. The warning dialog that
        // follows does not undo it.
        AppHost.dialogItem("3 minutes");
        assertEquals(settings.getString(R.string.time_warning), AppHost.dialogMessage());
        assertEquals("180000", prefs().getString("recording_time", ""));

        // the camera chosen here is the one Capture opens
        AppHost.scrollTo(settings, settings.getString(R.string.sonymode_title));
        // Picking this camera choice must make the dashboard's Capture tap start the camera
        // activity checked at the end.
        AppHost.tap(settings, settings.getString(R.string.sonymode_title));
        AppHost.dialogItem("Sony camera");
        // The camera feature and permissions are granted before tapping Capture, so the started
        // activity depends only on the stored camera choice.
        shadowOf(dash.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.tap(dash, dash.getString(R.string.capture));
        assertEquals(SonyConnectCamera_New.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens each link-style settings entry and checks the intent it starts. Built-in pages are
     * matched by action, web pages by URI, and feedback, debug and tell-a-friend as mail intents.
     * It also covers the backup and restore folder pickers and the login/logout pair.
     */
    @Test
    public void settingsEntriesOpenTheirScreensAndMessages() throws IOException {
        // The account must exist on the server before the login screen further down is filled in.
        String email = account();
        Activity dash = AppHost.start();
        Activity settings = settings(dash);

        assertEquals("com.v1.v1golf2.About", opened(settings, settings.getString(R.string.about)).getAction());
        assertEquals("com.v1.v1golf2.Help", opened(settings, settings.getString(R.string.help)).getAction());
        assertEquals("com.v1.v1golf2.FAQ", opened(settings, settings.getString(R.string.title_faq)).getAction());
        assertEquals("com.v1.v1golf2.PrivacyPolicy", opened(settings, "Privacy Policy").getAction());
        // This intent is launched, not just inspected, so the check proves it resolves to the
        // V1GP_PopUp activity.
        assertEquals(V1GP_PopUp.class, AppHost.launch(opened(settings, settings.getString(R.string.unlock_premium))).getClass());
        assertEquals(Uri.parse("https://m.youtube.com/playlist?list=PLC8039127D97F7EFA"),
                opened(settings, settings.getString(R.string.youtubechannel)).getData());
        assertEquals(Uri.parse("https://touch.facebook.com/profile.php?id=" + settings.getString(R.string.facebook_fanpage)),
                opened(settings, settings.getString(R.string.facebookpage)).getData());

        // Feedback is a SENDTO mail intent. Its subject is the app name and version, and its body
        // carries a package-and-version line.
        Intent feedback = opened(settings, settings.getString(R.string.feedback));
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:support@mailhost.example", feedback.getDataString());
        assertEquals("V1 Golf 1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("App\t\t= com.v1.v1golf2, version 1.0"));
        // Debug mail lists two addresses joined by a semicolon, and its body starts with the
        // activity stack trace header.
        Intent debug = opened(settings, settings.getString(R.string.send_debug));
        assertEquals("mailto:debug@mailhost.example;support@mailhost.example", debug.getDataString());
        assertEquals("V1 Golf 1.0 - Debug", debug.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(debug.getStringExtra(Intent.EXTRA_TEXT).startsWith("--------- Activity Stack Trace ---------"));
        // Tell-a-friend leaves the recipient blank, so nothing follows the mailto scheme.
        Intent friend = opened(settings, settings.getString(R.string.tellafriend));
        assertEquals("mailto:", friend.getDataString());
        assertEquals("Check out the V1 Golf app for Android: https://play.google.com/store/apps/details?id=com.v1.v1golf2",
                friend.getStringExtra(Intent.EXTRA_TEXT));

        // backup and restore each ask for a folder
        for (int button : new int[] { BUTTON_POSITIVE, BUTTON_NEUTRAL }) {
            // Each pass scrolls back to the backup entry before tapping, because the earlier
            // dialog may have left the list elsewhere.
            AppHost.scrollTo(settings, settings.getString(R.string.set_backup));
            AppHost.tap(settings, settings.getString(R.string.set_backup));
            // Either dialog button must start ACTION_OPEN_DOCUMENT_TREE for a result, so the
            // picked folder returns to settings.
            AppHost.dialogButton(button);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        }

        // Log in opens the login screen; once logged in, the entry logs out
        Intent logIn = opened(settings, settings.getString(R.string.log_in));
        assertEquals("Settings", logIn.getStringExtra("caller"));
        // The login intent is launched as a real activity so the full login flow runs.
        Activity login = AppHost.launch(logIn);
        // The login screen opens with a dialog, whose positive button is pressed before the fields
        // are filled.
        AppHost.dialogButton(BUTTON_POSITIVE);
        AppHost.logIn(login, email, PASSWORD);
        // Waiting for the login activity to finish before returning to settings means the resumed
        // list shows the logged-in entry.
        AppHost.waitFor(login::isFinishing);
        AppHost.comeBack(settings);
        AppHost.scrollTo(settings, settings.getString(R.string.logout));
        // The logged-in entry joins the loggedin prefix, the account's full name, a dash and the
        // e-mail.
        assertTrue(AppHost.texts(settings).contains(settings.getString(R.string.loggedin) + "Ann Lee - " + email));
        // Once logged in, the logout entry launches V1GALogout.
        assertEquals(V1GALogout.class, AppHost.launch(opened(settings, settings.getString(R.string.logout))).getClass());
    }

    /**
     * Forces the pro build, which adds tempo, HD lesson and lesson-logo switches and hides the FAQ
     * while keeping the video channel and help entries.
     */
    @Test
    public void coachAppSettingsShowItsOwnEntries() {
        // forceProApp changes process-wide state. The finally block passes null to clear it so
        // other tests run as the golf build.
        Utils.forceProApp(true);
        try {
            // commit writes synchronously, unlike apply, so the value is stored before the
            // dashboard starts and builds settings.
            prefs().edit().putString("V1Pro_AcademyMobile", "1").commit();
            Activity dash = AppHost.start();
            Activity settings = settings(dash);
            AppHost.tap(settings, settings.getString(R.string.tempo_title));
            AppHost.tap(settings, settings.getString(R.string.hd_lesson_title));
            // After one tap each, display_tempo reads false and HDLesson reads true.
            assertFalse(prefs().getBoolean("display_tempo", true));
            assertTrue(prefs().getBoolean("HDLesson", false));
            // the academy decides the logo on lessons
            AppHost.tap(settings, settings.getString(R.string.lesson_v1_logo_title));
            assertTrue(prefs().getBoolean("lesson_v1_logo", false));
            // Scrolling to tell-a-friend brings the lower entries into view before the text list
            // is read.
            AppHost.scrollTo(settings, settings.getString(R.string.tellafriend));
            List<String> texts = AppHost.texts(settings);
            assertFalse(texts.contains(settings.getString(R.string.title_faq)));
            assertTrue(texts.contains(settings.getString(R.string.youtubechannel)));
            assertTrue(texts.contains(settings.getString(R.string.help)));
        } finally {
            Utils.forceProApp(null);
        }
    }

    /**
     * Checks that the help list has one row per help_topics entry. It then checks that a topic's
     * screen shows its title first and its text second.
     */
    @Test
    public void helpListsTheTopicsAndOpensOne() {
        Activity dash = AppHost.start();
        AppHost.tap(dash, dash.getString(R.string.help));
        Activity help = AppHost.next(dash);
        String[] topics = help.getResources().getStringArray(R.array.help_topics);
        android.widget.ListView list = help.findViewById(android.R.id.list);
        assertEquals(topics.length, list.getCount());
        // The same index is read from help_topics and help_texts, so the two arrays must stay in
        // the same order.
        AppHost.tap(help, topics[6]);
        Activity item = AppHost.next(help);
        assertEquals(topics[6], AppHost.texts(item).get(0));
        assertEquals(help.getResources().getStringArray(R.array.help_texts)[6], AppHost.texts(item).get(1));
    }

    @Test
    public void aboutFaqAndChangeLogShowTheirPages() throws IOException {
        Activity dash = AppHost.start();
        // Each row holds an intent action, the asset page its WebView must load, and a phrase that
        // asset must contain. A null action means ChangeLog is launched by class.
        String[][] pages = {
            { "com.v1.v1golf2.About", "about.html", "records, analyzes, keeps and shares golf swing videos" },
            { "com.v1.v1golf2.PrivacyPolicy", "about.html", "Privacy policy" },
            { "com.v1.v1golf2.FAQ", "faq.html", "Frequently asked questions" },
            { null, "change.html", "What's new" },
        };
        for (String[] page : pages) {
            Intent intent = page[0] == null ? new Intent(dash, ChangeLog.class) : new Intent(page[0]);
            Activity screen = AppHost.launch(intent);
            // About and PrivacyPolicy both load about.html. The check is on the URL the WebView
            // was last told to load, not on what it rendered.
            assertEquals("file:///android_asset/" + page[1], shadowOf(AppHost.find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
            // The asset is read on its own and searched for the phrase, because the WebView's
            // content is not inspected.
            try (InputStream in = screen.getAssets().open(page[1])) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(page[2]));
            }
        }
    }

    /**
     * Steps through the four intro pages with Next and then Continue, and checks that Skip
     * finishes a fresh intro. It also checks that the first page survives a state save and
     * restore.
     */
    @Test
    public void introPagesThroughSkipNextAndContinue() {
        Activity dash = AppHost.start();
        Activity intro = AppHost.launch(new Intent(dash, IntroActivity.class));
        assertTrue(AppHost.texts(intro).contains("Capture. Compare. Improve."));
        for (String title : new String[] { "Learn from the pros.", "Analyze your swing.", "Make it social." }) {
            AppHost.tap(intro, intro.getString(R.string.intro_next_button));
            assertTrue(AppHost.texts(intro).contains(title));
        }
        // On the last page the skip button is INVISIBLE, which hides it but keeps its layout
        // space, unlike GONE.
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.skip_button).getVisibility());
        AppHost.tap(intro, intro.getString(R.string.intro_continue_button));
        assertTrue(intro.isFinishing());

        Activity again = AppHost.launch(new Intent(dash, IntroActivity.class));
        AppHost.tap(again, "Skip");
        assertTrue(again.isFinishing());

        // the process is killed in the background and the user comes back: the pages are restored
        Bundle saved = new Bundle();
        // setup runs create, start and resume. Pausing, saving into the bundle and then stopping
        // copies what the system keeps before killing the process.
        Robolectric.buildActivity(IntroActivity.class).setup().pause().saveInstanceState(saved).stop();
        // A new controller set up with the saved bundle plays the restored launch, which must show
        // the first page.
        Activity restored = Robolectric.buildActivity(IntroActivity.class).setup(saved).get();
        assertTrue(AppHost.texts(restored).contains("Capture. Compare. Improve."));
    }

    @Test
    public void slideMenuRowsOpenTheirScreens() {
        Activity dash = AppHost.start();
        // Each row pairs a menu label with the activity class its tap must start. The locker and
        // store rows both expect V1GALogin.
        Object[][] rows = {
            { R.string.locker, V1GALogin.class }, { R.string.stored, StoredActivity.class },
            { R.string.library, LibraryActivity.class }, { R.string.help, Help.class },
            { R.string.store, V1GALogin.class }, { R.string.settings, ApplicationSettings.class },
        };
        for (Object[] row : rows) {
            // A fresh menu is launched for each row because every tap finishes the menu.
            Activity menu = AppHost.launch(new Intent(dash, SlideMenu.class));
            // Menu row texts begin with a space, so the tapped text must include it to match.
            AppHost.tap(menu, " " + dash.getString((Integer) row[0]));
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            // idle(500) advances the clock so the menu has finished before the check.
            AppHost.idle(500);
            assertTrue(menu.isFinishing());   // the menu slides out
        }
        // capture starts here: without a camera, the choice of capture
        Activity menu = AppHost.launch(new Intent(dash, SlideMenu.class));
        AppHost.tap(menu, " " + dash.getString(R.string.capture));
        assertArrayEquals(new CharSequence[] { dash.getString(R.string.v1_import), dash.getString(R.string.sony_capture),
                dash.getString(R.string.gopro_capture) }, shadowOf(AppHost.dialog()).getItems());
    }

    /**
     * Creates a user and an instructor, adds two swings, logs in through the locker, then runs
     * NotifyingService and follows its notifications. These cover the swings-updated count, a tap
     * routed through splash and dashboard to the locker, and encode-ready or failed messages that
     * open the download.
     */
    @Test
    public void notificationsTellWhatChangedAndOpenIt() throws Exception {
        String email = account();
        // The nanoTime suffix keeps the instructor's e-mail distinct from any made in an earlier
        // run.
        String instructor = LockerPaths.account("coach" + System.nanoTime() + "@example.org", PASSWORD);
        // The two swings differ in the fourth argument, "1" against "0", which matches the
        // StatusID values asserted after the first pass.
        String swing = LockerPaths.addSwing(email, "Driver", "1", "2026-12-01T10:00:00Z", "V1GA", "swing.mp4");
        String iron = LockerPaths.addSwing(email, "Iron", "0", "2026-12-02T10:00:00Z", "V1GA", "swing.mp4");
        Activity dash = AppHost.start();
        AppHost.tap(dash, dash.getString(R.string.locker));
        Activity login = AppHost.next(dash);
        AppHost.dialogButton(BUTTON_POSITIVE);
        AppHost.logIn(login, email, PASSWORD);
        AppHost.waitFor(login::isFinishing);

        // the service finds both swings, one assigned, then that one accepted by the instructor
        prefs().edit().putString("notify_frequency", "200").commit();
        NotificationManager manager = (NotificationManager) dash.getSystemService(Context.NOTIFICATION_SERVICE);
        // startCommand passes no flags and start id 1. destroy in finally stops the service even
        // when an assertion fails.
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class,
                new Intent(dash, NotifyingService.class)).create().startCommand(0, 1);
        try {
            // Waiting until notification 481516 exists avoids racing the service's first pass.
            AppHost.waitFor(() -> text(manager, 481516) != null);
            // The count of 2 covers both new swings.
            assertEquals(dash.getString(R.string.swings_updated) + ": 2", text(manager, 481516));
            assertEquals("1", status(swing));
            assertEquals("0", status(iron));
            // lockerHash must have been written by the first pass, so it is no longer the fallback
            // 0.
            assertNotEquals(0, prefs().getInt("lockerHash", 0));
            get("https://secure.swinglocker.example/vaccept.asp?SwingID=" + swing + "&InstructorID=" + instructor + "&SiteID=V1GA");
            // Accepting on the server changes the driver swing. The next pass moves the text from
            // 2 to 3 and the stored status to "2".
            AppHost.waitFor(() -> (dash.getString(R.string.swings_updated) + ": 3").equals(text(manager, 481516)));
            assertEquals("2", status(swing));
            // tapped while the app is not running: the splash, the dashboard, then the locker
            Intent tapped = shadowOf(shadowOf(manager).getNotification(null, 481516).contentIntent).getSavedIntent();
            runningTask(dash, NotifyingRedirect.class);
            Activity splash = AppHost.next(AppHost.launch(tapped));
            // Idling for 2600 ms lets the splash move on to the dashboard, which then starts the
            // locker.
            AppHost.idle(2600);
            Activity home = AppHost.next(splash);
            assertEquals(LockerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            // an encoded copy asked for earlier is ready: its notification opens the download
            AppHost.idle(1000);
            // mediaId asks the server to encode the swing's file, and queue stores that job as
            // DownloadEncodedVideo does.
            queue(mediaId(swing + ".mp4"), swing);
            // A second notification, id 2342, appears beside the swings-updated one.
            AppHost.waitFor(() -> shadowOf(manager).size() == 2);
            Notification ready = shadowOf(manager).getNotification(null, 2342);
            assertEquals("Swing #" + swing + " " + dash.getString(R.string.NS3), text(manager, 2342));
            // With the dashboard as the front task, the redirect goes straight to
            // DownloadEncodedVideo.
            runningTask(dash, Dashboard.class);
            Activity redirect = AppHost.launch(shadowOf(ready.contentIntent).getSavedIntent());
            Intent download = shadowOf(redirect).getNextStartedActivity();
            assertEquals(DownloadEncodedVideo.class.getName(), download.getComponent().getClassName());
            // The download extras carry the file path and swing id from the queued row.
            assertEquals(swing + ".mp4", download.getStringExtra("Path"));
            assertEquals(swing, download.getStringExtra("SwingID"));

            // a file the server has lost: the notification says it failed
            queue(mediaId("lost.mp4"), swing);
            // The same id 2342 is reused, so the wait is for its text switching to the NS1
            // message.
            AppHost.waitFor(() -> ("Swing #" + swing + " " + dash.getString(R.string.NS1)).equals(text(manager, 2342)));
        } finally {
            service.destroy();
        }
    }

    /**
     * An uncaught exception on a background thread leaves a trace file. The next launcher start,
     * once an e-mail app exists, offers the trace as a mail and deletes the file.
     */
    @Test
    public void aCrashIsOfferedByEmailOnTheNextStart() throws Exception {
        // The app starts first so its exception handler is in place when the worker throws.
        AppHost.start();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("trim point out of range");
        }, "worker");
        worker.start();
        // join waits until the thread has died, so the handler has run before the file is checked.
        worker.join();
        File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), PostMortemReportExceptionHandler.ExceptionReportFilename);
        assertTrue(trace.exists());
        // idle(0) runs pending tasks. Nothing resolves a mail intent yet, so the trace file stays.
        AppHost.idle(0);   // no e-mail app yet: the report waits

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers a compose activity for ACTION_SEND with type message/rfc822, so the report's
        // mail intent can resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        // A launcher intent limited to this package starts the splash, which picks up the saved
        // trace.
        Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent email = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] { "crash-reports@vendor.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("V1 Golf Exception Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: trim point out of range"));
        // The trace is deleted once the mail intent starts, so the report is offered only once.
        assertFalse(trace.exists());
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // These are the default preferences the settings screen writes, so tests read back what it
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Taps Settings on the dashboard and returns the next started activity, which callers treat as
     * the settings screen.
     */
    private static Activity settings(Activity dash) {
        AppHost.tap(dash, dash.getString(R.string.settings));
        return AppHost.next(dash);
    }

    /** Taps the settings entry with this title and returns the intent it started. */
    private static Intent opened(Activity settings, String title) {
        // Scrolling first brings the entry into view so the tap can find it.
        AppHost.scrollTo(settings, title);
        AppHost.tap(settings, title);
        // getNextStartedActivity removes the intent it returns from the queue, so each call gives
        // only the intent from this tap.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Makes an account Ann Lee on the stand-in, as join does; its e-mail. */
    private static String account() throws IOException {
        // StandIn.start() must run before the join request below.
        StandIn.start();
        // nanoTime makes each test's e-mail distinct, so repeated account creation does not clash.
        String email = "ann" + System.nanoTime() + "@example.org";
        get("https://secure.v1golfacademy.com/android/new_member_app.asp?FirstName=Ann&LastName=Lee&Email=" + email
                + "&Password=" + PASSWORD + "&ConfirmPW=" + PASSWORD);
        return email;
    }

    private static String get(String url) throws IOException {
        // Returns the whole response body decoded as UTF-8. Any connection or read failure
        // propagates as IOException.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Asks the server to encode this locker file, as DownloadEncodedVideo does; the job's MediaID. */
    private static String mediaId(String file) throws IOException {
        // The regex keeps only the digits after MediaID=, and (?s) lets .* cross line breaks. For
        // a body "ok\nMediaID=57&x" the result is "57". A body with no MediaID comes back
        // unchanged.
        return get("https://secure.swingschool.example/android/encode.asp?Path=" + file).replaceAll("(?s).*MediaID=(\\d+).*", "$1");
    }

    /** The locker status the app keeps for a swing, or null while it has none. */
    private static String status(String swingId) {
        // Queries the app's provider by swing id and academy V1GA. try-with-resources closes the
        // cursor.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.v1.v1golf2.library.db/fetch_swing_swingid/" + swingId + "/V1GA"), null, null, null, null)) {
            // Only the first row is read, and an empty result gives null.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("StatusID")) : null;
        }
    }

    /** The text of the notification with this id, or null. */
    private static String text(NotificationManager manager, int id) {
        Notification n = shadowOf(manager).getNotification(null, id);
        // String.valueOf turns a missing text into the string "null", not null. Only a missing
        // notification returns null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Queues a swing's encoding as DownloadEncodedVideo does when the server is not done yet. */
    private static void queue(String mediaId, String swingId) {
        // The values fill a queued encode row: the job's MediaID, the swing's mp4 path and id,
        // SwingType 9, and the academy id and description.
        ContentValues values = new ContentValues();
        values.put("MediaID", mediaId);
        values.put("Path", swingId + ".mp4");
        values.put("SwingID", swingId);
        values.put("SwingType", 9);
        values.put("AcademyID", "V1GA");
        values.put("Description", "V1 Golf Academy");
        // The row is inserted through the app's create_queued provider URI.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.v1.v1golf2.library.db/create_queued"), values);
    }

    /** The task Android reports at the front: the one a tapped notification's screen started in. */
    private static void runningTask(Context context, Class<?> base) {
        // Replaces the reported running tasks with one task based on the given activity. The
        // notification-tap handling reads this task to decide its route.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, base);
        // setTasks overrides whatever task list the shadow held before.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }
}
