/*
 * Drives the locker screens end to end under Robolectric, starting from app launch with a
 * logged-in user. Each test creates an account and swings through LockerPaths, logs in with logIn,
 * opens the locker with locker, and picks a group and swing with rowButton. It then checks screen
 * texts, dialogs, toasts and files on disk. download runs the DownloadEncodedVideo screen until it
 * settles and returns the Intent it started, so tests can assert which viewer or analysis screen
 * follows. BuildConfig.useJsonApi is global static state, so the XML test restores it in a finally
 * block.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.LockerPaths;

/** The locker, downloads from it, share and delete, each from the app's start with a logged-in user. */
@RunWith(AppTestRunner.class)
public class LockerJobsTest {

    /** Makes the account, starts the app, logs in through the login screen; returns the Dashboard. */
    static Activity logIn(String email) {
        // The account has to exist on the server side before the login screen submits these
        // credentials; every test uses the same password.
        LockerPaths.account(email, "secret1");
        Activity dash = AppHost.start();
        // the device's free space, 200 MB (Robolectric's default is none)
        org.robolectric.shadows.ShadowStatFs.registerStats(StorageManager.getMovieDirectory(), 100000, 50000, 50000);
        // With no user logged in, tapping Locker opens the login screen rather than the locker, so
        // the next activity is taken as the login screen.
        AppHost.tap(dash, dash.getString(R.string.locker));
        Activity login = AppHost.next(dash);
        AppHost.logIn(login, email, "secret1");
        // The login screen finishes itself after a successful login, and only then has it started
        // the screen that next(login) returns.
        AppHost.waitFor(login::isFinishing);
        return AppHost.next(login);
    }

    /** Dashboard → Locker, once its refresh from the stand-in has shown the groups. */
    static Activity locker(Activity dash) {
        AppHost.tap(dash, dash.getString(R.string.locker));
        Activity locker = AppHost.next(dash);
        // A showing dialog is the refresh's progress indicator, so this waits for the refresh to
        // end before reading the list.
        AppHost.waitFor(() -> AppHost.dialog() == null || !AppHost.dialog().isShowing());
        // The screen title alone is one text, so more than one means the group rows are drawn.
        AppHost.waitFor(() -> AppHost.texts(locker).size() > 1);
        return locker;
    }

    /** The locker's group → its swings → a row's button; returns the group's screen. */
    static Activity rowButton(Activity locker, String group, String swing, String button) {
        AppHost.tap(locker, group);
        Activity detail = AppHost.next(locker);
        AppHost.tap(detail, swing);
        // A null button only selects the swing's row, leaving the caller to press a button itself,
        // for example through download.
        if (button != null) {
            AppHost.press(detail, button);
        }
        return detail;
    }

    @Test
    public void lockerGroupsRefreshTapAndSearch() throws Exception {
        String email = "locker@example.com";
        Activity dash = logIn(email);
        // The second argument decides the group: "0" lists under New, "1" under Assigned and "3"
        // under Analyzed. Two "0" swings give New with count 2, and one "3" swing gives Analyzed
        // with 1.
        LockerPaths.addSwing(email, "Driver day one", "0", "2024-03-01T10:00:00Z", "ALL", "swing.mp4");
        LockerPaths.addSwing(email, "Iron lesson", "3", "2024-03-02T10:00:00Z", "ALL", "swing.wmv");
        LockerPaths.addSwing(email, "Wedge day", "0", "2024-03-03T10:00:00Z", "ALL", "swing.mp4");
        Activity locker = locker(dash);
        // Texts come in screen order: each group's label, then its count, then the screen title
        // last.
        assertEquals(List.of("New", "2", "Analyzed", "1", "Locker"), AppHost.texts(locker));

        // Added after the locker opened, so it only appears after the refresh below.
        LockerPaths.addSwing(email, "Putter [Unbilled]", "1", "2024-03-04T10:00:00Z", "ALL", "swing.mp4");
        AppHost.pullToRefresh(locker.findViewById(R.id.pull_to_refresh_listview));
        AppHost.waitFor(() -> AppHost.texts(locker).contains("Assigned"));
        assertEquals(List.of("New", "2", "Assigned", "1", "Analyzed", "1", "Locker"), AppHost.texts(locker));

        AppHost.tap(locker, "New");
        Activity group = AppHost.next(locker);
        // Each row gives the title, the formatted time and the academy; the title names the group
        // after the "Locker - " prefix.
        assertEquals(List.of("Driver day one", "March 1, 2024 10:00AM", "ALL", "Wedge day", "March 3, 2024 10:00AM",
                "ALL", "Locker - New"), AppHost.texts(group));

        assertTrue(locker.onSearchRequested());
        // "day" matches two titles, and "putt" matches "Putter", so the search matches substrings
        // regardless of case.
        Activity found = AppHost.search(locker, "day");
        // Lets the result list populate before its texts are read.
        AppHost.idle(100);
        assertEquals(List.of("Driver day one", "March 1, 2024 10:00AM", "ALL", "Wedge day", "March 3, 2024 10:00AM",
                "ALL", "Locker - Search"), AppHost.texts(found));
        Activity putter = AppHost.search(locker, "putt");
        assertTrue(AppHost.texts(putter).contains("Putter [Unbilled]"));

        // an unbilled lesson is not previewed: the billing screen is offered, which answers unpaid
        AppHost.tap(putter, "Putter [Unbilled]");
        AppHost.press(putter, locker.getString(R.string.preview));
        assertEquals(locker.getString(R.string.Locker4), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity billing = AppHost.next(putter);
        assertTrue(billing instanceof Billing);
        assertTrue(AppHost.texts(billing).contains(locker.getString(R.string.billing_unpaid)));
        // A result code of 0 is RESULT_CANCELED; the billing screen sets no successful result for
        // an unpaid lesson.
        assertEquals(0, shadowOf(billing).getResultCode());
    }

    @Test
    public void xmlLockerAndErrorPaths() throws Exception {
        // Kept so the finally block can restore it for the other tests sharing this static flag.
        boolean json = BuildConfig.useJsonApi;
        BuildConfig.useJsonApi = false;   // as the coach build has it: the legacy login and XML locker
        try {
            String email = "legacy@example.com";
            Activity dash = logIn(email);
            LockerPaths.addSwing(email, "Kept", "0", "2024-03-01T10:00:00Z", "ALL", "swing.mp4");
            LockerPaths.addSwing(email, "Lost file", "3", "2024-03-02T10:00:00Z", "2001", "lost.wmv");
            // addSwing returns the swing's id, which the server-side removal below needs.
            String removed = LockerPaths.addSwing(email, "Removed", "0", "2024-03-03T10:00:00Z", "ALL", "swing.mp4");
            Activity locker = locker(dash);
            assertEquals(List.of("New", "2", "Analyzed", "1", "Locker"), AppHost.texts(locker));

            // taken out of the locker elsewhere: gone here after a refresh
            new URL("https://secure.swinglocker.example/android/_myremove.asp?AcademyID=ALL&SwingID=" + removed)
                    .openStream().close();
            AppHost.pullToRefresh(locker.findViewById(R.id.pull_to_refresh_listview));
            AppHost.waitFor(() -> AppHost.texts(locker).equals(List.of("New", "1", "Analyzed", "1", "Locker")));
            // A search with no matches shows the no_videos text in place of rows.
            assertEquals(List.of(locker.getString(R.string.no_videos), "Locker - Search"),
                    AppHost.texts(AppHost.search(locker, "range")));

            // the server has lost the lesson's file: encoding fails, then the swing is dropped with a message
            Activity analyzed = rowButton(locker, "Analyzed", "Lost file", null);
            // The first attempt starts no screen (null) while encoding on the server fails.
            assertEquals(null, download(analyzed, locker.getString(R.string.play)));
            AppHost.returnTo(analyzed);
            AppHost.tap(analyzed, "Lost file");
            // The second attempt fails again; this time the swing is removed and a toast says so.
            assertEquals(null, download(analyzed, locker.getString(R.string.play)));
            assertEquals(locker.getString(R.string.file_deleted), AppHost.toast());
            AppHost.returnTo(analyzed);
            assertEquals(List.of(locker.getString(R.string.no_videos), "Locker - Analyzed"), AppHost.texts(analyzed));
        } finally {
            BuildConfig.useJsonApi = json;
        }
    }

    /**
     * Taps the button and lets DownloadEncodedVideo work until it closes, or asks something (the
     * answer OK closes it); returns the screen it opened, or null.
     */
    static Intent download(Activity from, String button) {
        AppHost.press(from, button);
        Activity download = AppHost.next(from);
        // The ProgressDialog shown during the fetch is excluded, or the wait would end before the
        // download finished or asked its question.
        AppHost.waitFor(() -> download.isFinishing() || AppHost.dialog() != null && AppHost.dialog().isShowing()
                && !(AppHost.dialog() instanceof ProgressDialog));
        if (!download.isFinishing()) {
            // Still open means a question dialog is showing; OK answers it, and the screen may
            // then start another activity.
            AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // getNextStartedActivity consumes the recorded Intent and gives null when nothing was
        // started.
        return shadowOf(download).getNextStartedActivity();
    }

    @Test
    public void downloadPlayAnalyseCompare() throws Exception {
        String email = "download@example.com";
        Activity dash = logIn(email);
        LockerPaths.addSwing(email, "Driver", "0", "2024-03-01T10:00:00Z", "ALL", "swing.mp4");
        String lesson = LockerPaths.addSwing(email, "Iron lesson", "3", "2024-03-02T10:00:00Z", "2001", "swing.wmv");
        Activity locker = locker(dash);
        Activity group = rowButton(locker, "New", "Driver", null);
        // A swing not yet on the device opens in ViewVideo after download, even from Analyze.
        Intent viewer = download(group, locker.getString(R.string.analyze));
        assertEquals(ViewVideo.class.getName(), viewer.getComponent().getClassName());
        // Encoded_Path holds a file name relative to the movie directory, not a full path.
        File file = new File(StorageManager.getMovieDirectory(), viewer.getStringExtra("Encoded_Path"));
        assertEquals(new File("stubs/server/data/swings/swing.mp4").length(), file.length());
        AppHost.launch(viewer);
        AppHost.returnTo(group);
        // Once the file is on the device, the row's time gets a "[Stored]" suffix.
        assertTrue(AppHost.texts(group).contains("March 1, 2024 10:00AM [Stored]"));
        // on the device now: opened for analysis straight away, as the second swing of a compare too
        AppHost.tap(group, "Driver");
        assertEquals(AnalyzeActivity.class.getName(), download(group, locker.getString(R.string.analyze)).getComponent().getClassName());
        AppHost.returnTo(group);
        // A stored first swing makes Compare treat this swing as the second one, which opens
        // analysis directly.
        PreferenceManager.getDefaultSharedPreferences(group).edit().putString("Compare_FirstSwing", "x.mp4").commit();
        AppHost.tap(group, "Driver");
        assertEquals(AnalyzeActivity.class.getName(), download(group, locker.getString(R.string.compare)).getComponent().getClassName());

        // an analyzed lesson (.wmv) is first encoded by the server, then fetched from the encoded store
        Activity analyzed = rowButton(locker, "Analyzed", "Iron lesson", null);
        assertEquals(null, download(analyzed, locker.getString(R.string.play)));
        // The DEV3 message shows while the server encodes the .wmv, so nothing is started yet.
        assertEquals(locker.getString(R.string.DEV3), AppHost.dialogMessage());
        AppHost.waitFor(LockerPaths::encodingDone);
        AppHost.returnTo(analyzed);
        AppHost.tap(analyzed, "Iron lesson");
        Intent played = download(analyzed, locker.getString(R.string.play));
        assertEquals(ViewVideo.class.getName(), played.getComponent().getClassName());
        // The encoded download is stored as the swing id plus ".mp4".
        assertEquals(lesson + ".mp4", played.getStringExtra("Encoded_Path"));
        assertTrue(new File(StorageManager.getMovieDirectory(), lesson + ".mp4").length() > 0);

        // Wi-Fi only, with Wi-Fi off: nothing is fetched
        String laterId = LockerPaths.addSwing(email, "Later", "0", "2024-03-05T10:00:00Z", "ALL", "swing.mp4");
        PreferenceManager.getDefaultSharedPreferences(group).edit().putBoolean("wifionly", true).commit();
        ((WifiManager) group.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        AppHost.returnTo(locker);
        AppHost.pullToRefresh(locker.findViewById(R.id.pull_to_refresh_listview));
        // New counts Driver and Later (2); Iron lesson stays the one Analyzed swing.
        AppHost.waitFor(() -> AppHost.texts(locker).equals(List.of("New", "2", "Analyzed", "1", "Locker")));
        Activity later = rowButton(locker, "New", "Later", null);
        assertTrue(AppHost.texts(later).contains("March 1, 2024 10:00AM [Stored]"));   // kept through the refresh
        // The download screen asks a question here, and download answers OK, which opens settings.
        assertEquals(ApplicationSettings.class.getName(),   // the dialog's Settings button
                download(later, locker.getString(R.string.compare)).getComponent().getClassName());
        assertEquals(locker.getString(R.string.wifionly_message), AppHost.dialogMessage());

        // an imported .3gp that was trimmed to an .mp4: analysed from its row in the stored videos, the .mp4 opens
        StoredJobsTest.storeSwing("imp1.3gp", "Imported range", 7, 7, 1700000000L);
        // The trimmed .mp4 sits beside the imported .3gp under the same base name.
        Files.copy(Paths.get("stubs/server/data/swings/swing.mp4"), Paths.get(StorageManager.getProperFilePath("imp1.mp4")));
        Activity imported = StoredJobsTest.open(StoredJobsTest.open(dash, dash.getString(R.string.stored), "Imported"),
                "Imported", "Imported range");
        AppHost.tap(imported, "Imported range");
        Intent analysis = download(imported, locker.getString(R.string.compare));
        assertEquals(AnalyzeActivity.class.getName(), analysis.getComponent().getClassName());
        // Analysis receives the .mp4, not the .3gp stored for the row.
        assertEquals("imp1.mp4", analysis.getStringExtra("Encoded_Path"));
        // Later's file never appeared, so the Wi-Fi-only refusal fetched nothing.
        assertFalse(new File(StorageManager.getMovieDirectory(), laterId + ".mp4").exists());
    }

    @Test
    public void shareAndDelete() throws Exception {
        String email = "share@example.com";
        Activity dash = logIn(email);
        String driver = LockerPaths.addSwing(email, "Driver", "0", "2024-03-01T10:00:00Z", "ALL", "swing.mp4");
        String wedge = LockerPaths.addSwing(email, "Wedge", "0", "2024-03-02T10:00:00Z", "ALL", "swing.mp4");
        Activity locker = locker(dash);
        Activity group = rowButton(locker, "New", "Driver", locker.getString(R.string.share));
        // Share starts a chooser, and the actual ACTION_SEND Intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared link is built from the swing id plus ".mp4".
        assertEquals("https://secure.swinglocker.example/SwingStore/" + driver + ".mp4", send.getStringExtra(Intent.EXTRA_TEXT));

        // from the row: off the device and out of the locker on the server, file and all
        AppHost.press(group, locker.getString(R.string.delete));
        // Confirms the delete; the row then disappears once the server call returns.
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> !AppHost.texts(group).contains("Driver"));
        assertEquals(null, LockerPaths.swing(driver));
        // The server's stored file goes along with the locker entry.
        assertFalse(LockerPaths.hasFile(driver + ".mp4", false));

        // from the preview of a downloaded swing: its file goes, then the server is asked too
        AppHost.tap(group, "Wedge");
        // Downloaded first, so the preview below deletes a local file as well.
        assertEquals(ViewVideo.class.getName(), download(group, locker.getString(R.string.analyze)).getComponent().getClassName());
        AppHost.returnTo(group);
        AppHost.tap(group, "Wedge");
        AppHost.press(group, locker.getString(R.string.preview));
        Activity preview = AppHost.next(group);
        AppHost.press(preview, locker.getString(R.string.delete));
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The local file is gone before the second dialog asks about the server.
        assertFalse(new File(StorageManager.getMovieDirectory(), wedge + ".mp4").exists());
        assertEquals(locker.getString(R.string.delete_video_summary), AppHost.dialogMessage());
        // Confirms removal from the server, after which the preview closes.
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(preview::isFinishing);
        assertEquals(null, LockerPaths.swing(wedge));
        AppHost.returnTo(group);
        // With both swings deleted, the New group shows only the no_videos text and its title.
        assertEquals(List.of(locker.getString(R.string.no_videos), "Locker - New"), AppHost.texts(group));
    }
}
