/*
 * Drives the app through capture and import the way a user would, under Robolectric, and checks
 * where it goes: which screen each step starts, which file it saves and what the Stored videos
 * screen then lists. Each test starts the app from its dashboard and goes step by step through
 * AppHost. Screens the app opens are read from Robolectric's queue of started intents. Results
 * from other apps (permissions, document picker, camcorder) are handed back with receiveResult.
 * The helpers below supply what the device would: a camera, a recorded clip, a picker and free
 * space. Every test video is a copy of one clip that ffmpeg makes in the temp folder, so saved
 * files can be compared byte for byte.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageButton;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Capture and import: the phone camera, its settings, the importer, YouTube and the watch. */
@RunWith(AppTestRunner.class)
public class CaptureJobsTest {

    /** Each test is a new run of the app: no database or storage folders cached by the test before. */
    @Test
    public void phoneCameraRecordsAClipThatStoredVideosLists() throws Exception {
        Activity dash = AppHost.start();
        // The camera feature must be registered before Capture is tapped: without it, Capture
        // opens the importer instead (see openImporter).
        cameraDevice();
        AppHost.tap(dash, dash.getString(R.string.capture));
        // Android asks for the camera and the microphone: refused, the app points to its settings
        String[] asked = shadowOf(dash).getLastRequestedPermission().requestedPermissions;
        // The same array, in this order, is passed back in both results below, so the grant
        // results line up with the names.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        // Requesting permissions starts the system's permission screen; taking that intent off the
        // queue leaves AppHost.next to find the app's own screen.
        shadowOf(dash).getNextStartedActivity();
        // Robolectric never answers a permission request, so the refusal is delivered directly,
        // with the request code and array of this request.
        dash.onRequestPermissionsResult(103, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(dash.getString(R.string.permission_rationale_settings_message), AppHost.dialogMessage());
        // asked again, the user accepts
        AppHost.tap(dash, dash.getString(R.string.capture));
        shadowOf(dash).getNextStartedActivity();
        // The permissions are granted for real before the granted result arrives, so a later
        // permission check by the app agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        dash.onRequestPermissionsResult(103, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Activity camera = AppHost.next(dash);
        assertTrue(AppHost.texts(camera).contains(camera.getString(R.string.capture_note)));

        camera.findViewById(R.id.record_button).performClick();
        // Called only after the record click, once the activity's recorder has been given its
        // output path.
        File clip = recorded(camera, 2500);
        // Worked example: 2.5 s into a 30 s limit the countdown reads 00:28, not 00:27.
        assertTrue(AppHost.texts(camera).contains("00:28"));   // 30 s by default: the time left
        camera.findViewById(R.id.record_button).performClick();
        Intent trim = moveOn(camera);
        assertEquals(TrimVideo.class.getName(), trim.getComponent().getClassName());
        // The extra holds only the clip's file name; the import test joins it to the movie
        // directory.
        assertEquals(clip.getName(), trim.getStringExtra("Encoded_Path"));
        assertTrue(AppHost.next(camera) instanceof TrimVideo);
        // The stored file keeps the exact bytes the recorder wrote.
        assertArrayEquals(Files.readAllBytes(video("clip.mp4").toPath()), Files.readAllBytes(clip.toPath()));

        // with "Skip trimming" on (the settings screen's), the next clip opens in analysis
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putBoolean("skiptrim", true).commit();
        // Without the pause both clips could get the same name, the second replacing the first,
        // and the count of two at the end would fail.
        Thread.sleep(1000); // a clip is named after the second it starts in
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity camera2 = AppHost.next(dash);
        camera2.findViewById(R.id.record_button).performClick();
        File clip2 = recorded(camera2, 1000);
        camera2.findViewById(R.id.record_button).performClick();
        Intent analyze = moveOn(camera2);
        assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
        assertEquals(clip2.getName(), analyze.getStringExtra("Encoded_Path"));
        assertTrue(AppHost.next(camera2) instanceof AnalyzeActivity);

        List<String> stored = storedVideos(dash, "Captured");
        // One row per clip, each labelled captured_video under the Captured label.
        assertEquals(2, stored.stream().filter(camera.getString(R.string.captured_video)::equals).count());
    }

    @Test
    public void captureSettingsChangeWhatCaptureDoes() throws Exception {
        Activity dash = AppHost.start();
        cameraDevice();
        // Granted up front, so Capture skips the permission steps of the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity camera = AppHost.next(dash);

        AppHost.tap(camera, camera.getString(R.string.settings));
        Activity settings = AppHost.next(camera);
        AppHost.tap(settings, settings.getString(R.string.capture_notifier));
        AppHost.tap(settings, settings.getString(R.string.capture_time_title));
        AppHost.dialogItem("15 seconds");
        // Bluetooth opens the system's pairing screen; a paired remote's button only shows a toast
        AppHost.tap(settings, settings.getString(R.string.bluetooth));
        Activity bluetooth = AppHost.next(settings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(bluetooth).getNextStartedActivity().getAction());
        // The media-button broadcast is what a paired remote sends; idle(0) runs the queued
        // receiver so its toast is up for the check.
        dash.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
        AppHost.idle(0);
        assertEquals("BUTTON PRESSED!", AppHost.toast());
        // internal storage first asks to clear the data kept so far
        AppHost.tap(settings, settings.getString(R.string.use_internal));
        // Only the started intent is checked; ClearData itself is never run.
        assertEquals(ClearData.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AppHost.tap(settings, settings.getString(R.string.done));
        assertTrue(settings.isFinishing());
        AppHost.comeBack(camera);

        // no notice now; a 3 s self-timer, then 15 s of recording that stop by themselves
        assertFalse(AppHost.texts(camera).contains(camera.getString(R.string.capture_note)));
        // Tapping the "timer off" label switches the self-timer to 3 s.
        AppHost.tap(camera, camera.getString(R.string.capture_timer_off));
        assertTrue(AppHost.texts(camera).contains(camera.getString(R.string.capture_timer_seconds, 3)));
        camera.findViewById(R.id.record_button).performClick();
        // Right after the click the countdown shows its first value, 3.
        assertTrue(AppHost.texts(camera).contains("3"));
        // 3500 ms is the 3 s timer plus 0.5 s of recording; the countdown from 15 s still reads
        // 00:15.
        File clip = recorded(camera, 3500);
        assertTrue(AppHost.texts(camera).contains("00:15"));
        // Idling past the 15 s limit stops the recording with no second click, and the clip moves
        // on by itself.
        AppHost.idle(15000);
        assertEquals(clip.getName(), moveOn(camera).getStringExtra("Encoded_Path"));

        // "No limit": the time recorded is shown and goes on
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity camera2 = AppHost.next(dash);
        AppHost.tap(camera2, camera2.getString(R.string.settings));
        Activity settings2 = AppHost.next(camera2);
        AppHost.tap(settings2, settings2.getString(R.string.capture_time_title));
        AppHost.dialogItem("No limit");
        AppHost.tap(settings2, settings2.getString(R.string.done));
        AppHost.comeBack(camera2);
        camera2.findViewById(R.id.record_button).performClick();
        // 200500 ms is 200.5 s, shown as 03:20 counting up: whole minutes and seconds of the time
        // recorded.
        recorded(camera2, 200500);
        assertTrue(AppHost.texts(camera2).contains("03:20"));
        camera2.findViewById(R.id.record_button).performClick();
        // Skip trimming is not set in this test, so the clip goes to TrimVideo.
        assertEquals(TrimVideo.class.getName(), moveOn(camera2).getComponent().getClassName());
    }

    @Test
    public void camcorderAppRecordsWhenChosenInTheSettings() throws Exception {
        Activity dash = AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity settings = AppHost.launch(new Intent(dash, ApplicationSettings.class));
        AppHost.scrollTo(settings, settings.getString(R.string.native_capture_title));
        AppHost.tap(settings, settings.getString(R.string.native_capture_title));
        // The camcorder's folder sits beside the ffmpeg clips in the temp folder.
        File folder = new File(video("clip.mp4").getParentFile(), "DCIM/Camera");
        folder.mkdirs();

        // Stored → Capture / Import → Capture: the camcorder app records, its clip is moved into the app
        File made = new File(folder, "VID_camcorder.mp4");
        // The file a camcorder app would have written, made by hand before its result is returned.
        Files.copy(video("clip.mp4").toPath(), made.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        shadowOf(dash.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Menu item 3 opens a choice dialog where Capture is picked; the camera feature is set
        // just before, after the screen has opened.
        AppHost.menu(stored, 3);
        AppHost.dialogItem(dash.getString(R.string.capture));
        Activity camcorder = AppHost.next(stored);
        Intent asked = shadowOf(camcorder).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, asked.getAction());
        // The camcorder answers with the clip's file Uri.
        shadowOf(camcorder).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(made)));
        Intent trim = moveOn(camcorder);
        assertEquals(TrimVideo.class.getName(), trim.getComponent().getClassName());
        assertEquals("VID_camcorder.mp4", trim.getStringExtra("Encoded_Path"));
        assertArrayEquals(Files.readAllBytes(video("clip.mp4").toPath()),
                Files.readAllBytes(new File(StorageManager.getMovieDirectory(dash), "VID_camcorder.mp4").toPath()));
        assertFalse(made.exists());   // not kept in the Gallery
        assertTrue(AppHost.next(camcorder) instanceof TrimVideo);

        // Keep in Gallery, skip trimming, and a camcorder that returns no clip: the newest in its folder
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putBoolean("savegallery", true).putBoolean("skiptrim", true)
                .putString("capture_save_location", folder.getPath() + "/").commit();
        // VID_camcorder.mp4 was moved out above, so this is the only and newest file in the
        // folder.
        File kept = new File(folder, "VID_kept.mp4");
        Files.copy(video("clip.mp4").toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Activity camcorder2 = AppHost.launch(new Intent(dash, CaptureVideo2.class));
        // A null result intent: the camcorder returns no Uri, so the clip must be found in the
        // folder.
        shadowOf(camcorder2).receiveResult(shadowOf(camcorder2).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent analyze = moveOn(camcorder2);
        assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
        assertEquals("VID_kept.mp4", analyze.getStringExtra("Encoded_Path"));
        assertTrue(kept.exists());
        // The first camcorder clip and this one, both labelled as captured.
        assertEquals(2, storedVideos(dash, "Captured").stream().filter(dash.getString(R.string.captured_video)::equals).count());
    }

    @Test
    public void importCopiesAPickedVideoIntoStoredVideos() throws Exception {
        Activity dash = AppHost.start();
        // No camera feature is set in this test, so Capture leads to the importer.
        Activity importer = openImporter(dash);
        File picked = video("picked.mp4");
        pick(importer, Uri.fromFile(picked));
        // The copy runs off the main thread; peek leaves the intent queued for AppHost.next below.
        AppHost.waitFor(() -> shadowOf(importer).peekNextStartedActivity() != null);

        Intent trim = shadowOf(importer).peekNextStartedActivity();
        assertEquals(TrimVideo.class.getName(), trim.getComponent().getClassName());
        assertTrue(trim.getBooleanExtra("fromImport", false));
        // The name is joined to the movie directory string with no separator added here.
        File copy = new File(StorageManager.getMovieDirectory(dash) + trim.getStringExtra("Encoded_Path"));
        assertTrue(copy.getName().endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(AppHost.next(importer) instanceof TrimVideo);
        assertTrue(storedVideos(dash, "Imported").contains(dash.getString(R.string.imported_video)));
    }

    @Test
    public void importRefusesWhatItCannotRead() throws Exception {
        Activity dash = AppHost.start();
        // A text file under a .mp4 name: the extension alone must not make it importable.
        File notes = new File(video("clip.mp4").getParentFile(), "notes.mp4");
        Files.write(notes.toPath(), "driver: slice, tempo fine, grip weak".getBytes());
        // Counted before both failures; neither may leave a file behind.
        int movies = new File(StorageManager.getMovieDirectory(dash)).list().length;
        // Two failures: content that is not video, and a file that does not exist.
        for (Uri uri : new Uri[] {Uri.fromFile(notes), Uri.fromFile(new File(notes.getParent(), "gone.mp4"))}) {
            Activity importer = openImporter(dash);
            pick(importer, uri);
            // On failure the importer closes itself with the Import5 toast and starts no other
            // screen.
            AppHost.waitFor(importer::isFinishing);
            assertEquals(dash.getString(R.string.Import5), AppHost.toast());
            assertEquals(null, shadowOf(importer).peekNextStartedActivity());
        }
        assertEquals(movies, new File(StorageManager.getMovieDirectory(dash)).list().length);
        // With no label the Stored screen's labels are returned: no Imported label may show.
        assertFalse(storedVideos(dash, null).contains("Imported"));
    }

    @Test
    public void youTubeLinkDownloadsIntoStoredVideos() throws Exception {
        // French qualifiers, checked again once the download is done, so the locale must survive
        // the download.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        Activity dash = AppHost.start();
        Activity youTube = openYouTube(dash);
        download(youTube, "https://www.youtube.com/watch?v=dQw8SwingA1&t=3");
        AppHost.waitFor(youTube::isFinishing);

        // the 640x360 mp4, the first medium-quality one of the stream map
        byte[] served;
        // The same URL fetched directly gives the bytes the app should have saved.
        try (InputStream in = new URL("https://www.youtube.com/videoplayback?id=dQw8SwingA1&itag=18").openStream()) {
            served = in.readAllBytes();
        }
        // Saved under the video id plus .mp4 in the movie directory.
        assertArrayEquals(served, Files.readAllBytes(new File(StorageManager.getMovieDirectory(dash), "dQw8SwingA1.mp4").toPath()));
        assertEquals("fr", dash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(storedVideos(dash, "Imported").contains(dash.getString(R.string.youtube_title)));
    }

    @Test
    public void youTubeShowsItsErrorForBadLinksAndFailedDownloads() throws Exception {
        Activity dash = AppHost.start();
        Activity youTube = openYouTube(dash);
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putBoolean("wifionly", true).commit();
        // not a link, no id, an id YouTube doesn't know, a stream it refuses, no Wi-Fi with "Wi-Fi only"
        String[] links = {"golf swing drills", "https://www.youtube.com/", "https://youtu.be/NoSuchVid00",
                "https://www.youtube.com/watch?v=Zr9BlockVd3", "https://m.youtube.com/watch?v=kL3PuttDrl2"};
        for (String link : links) {
            ((WifiManager) dash.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(!link.contains("kL3"));
            // The dialog in place before the tap is kept, so the wait ends only on a new dialog
            // that is not the download's progress dialog.
            AlertDialog before = AppHost.dialog();
            download(youTube, link);
            AppHost.waitFor(() -> AppHost.dialog() != before && !(AppHost.dialog() instanceof ProgressDialog));
            // The link is the assertion message, naming the one that failed.
            assertEquals(link, dash.getString(R.string.youtube_error_text), AppHost.dialogMessage());
            // OK closes the error before the next link is tried.
            AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        assertFalse(youTube.isFinishing());
        // The refused stream leaves no partial file.
        assertFalse(new File(StorageManager.getMovieDirectory(dash), "Zr9BlockVd3.mp4").exists());
        assertFalse(storedVideos(dash, null).contains("Imported"));
    }

    @Test
    public void watchRecordButtonSendsNothingWithoutAConnectedPhone() {
        // Launched on its own, without the phone app's dashboard.
        WatchActivity watch = (WatchActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class));
        ImageButton button = watch.findViewById(R.id.text);
        assertTrue(shows(button, R.drawable.btn_ic_video_record));
        button.performClick();
        AppHost.idle(1000);
        // no Play services and no phone: the client never connects, so the tap sends no "/start"
        assertFalse(watch.mGoogleApiClient.isConnected());
        // Log lines under tag V1 are searched for any starting with "send start".
        assertTrue(ShadowLog.getLogsForTag("V1").stream().noneMatch(l -> l.msg.startsWith("send start")));
        // what the phone would answer: recording, stopped, closed
        watch.onMessageReceived(message("/START_ME"));
        assertTrue(shows(button, R.drawable.btn_ic_video_record_stop));
        watch.onMessageReceived(message("/STOP_ME"));
        assertTrue(shows(button, R.drawable.btn_ic_video_record));
        watch.onMessageReceived(message("/DELETE_ME"));
        assertTrue(watch.isFinishing());
    }

    // ---- the device and the user's steps ----

    /** The phone has a back camera, as Robolectric's camera shadow stands in for it. */
    private static void cameraDevice() {
        // Any-camera feature plus camera 0 with default info, whose facing is the back camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /**
     * Lets the recording run (self-timer included), with the clip the camera writes at the
     * recorder's output path; Robolectric's recorder writes nothing itself.
     */
    private static File recorded(Activity camera, long millis) throws Exception {
        // Advances the main looper's clock by millis, which also runs the self-timer.
        AppHost.idle(millis);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        // The app set this output path on the recorder; the ffmpeg clip is copied there so the
        // saving step and byte checks have a real file.
        File clip = new File(shadowOf(recorder).getOutputPath());
        Files.copy(video("clip.mp4").toPath(), clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return clip;
    }

    /** Waits while the clip is saved; the screen it opens next. */
    private static Intent moveOn(Activity camera) {
        // Peek, not get: the intent stays queued so the caller can still open the screen with
        // AppHost.next.
        AppHost.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        return shadowOf(camera).peekNextStartedActivity();
    }

    /** Capture on a phone without a camera, with its permissions given: the importer. */
    private static Activity openImporter(Activity dash) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the system's document picker
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(dash.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("video/*");
        shadowOf(dash.getPackageManager()).addIntentFilterForActivity(picker, filter);
        AppHost.tap(dash, dash.getString(R.string.capture));
        return AppHost.next(dash);
    }

    /** The user picks a file in the picker the importer opened. */
    private static void pick(Activity importer, Uri uri) {
        // A start for result goes into both queues, so it is taken from both before the result is
        // returned.
        Intent asked = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(importer).getNextStartedActivity();
        shadowOf(importer).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Stored videos → "Add new content" → "Download from YouTube", with 1 GB free on the phone. */
    private static Activity openYouTube(Activity dash) {
        // 262144 blocks of Robolectric's 4096-byte block size is 1 GiB in all, free and available.
        ShadowStatFs.registerStats(StorageManager.getMovieDirectory(dash), 262144, 262144, 262144);
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        assertTrue(AppHost.menuTitles(stored).contains(dash.getString(R.string.add_new_content)));
        // Menu item 10 is checked by title first, then opened; Download from YouTube is picked in
        // its dialog.
        AppHost.menu(stored, 10);
        AppHost.dialogItem(dash.getString(R.string.download_youtube));
        return AppHost.next(stored);
    }

    private static void download(Activity youTube, String link) {
        AppHost.type(youTube, R.id.shareURL, link);
        // The link field is given focus, as it has after typing.
        shadowOf(youTube).setCurrentFocus(youTube.findViewById(R.id.shareURL));
        AppHost.tap(youTube, youTube.getString(R.string.download));
    }

    /** Stored videos: its labels, or with a label the videos under it. */
    private static List<String> storedVideos(Activity dash, String label) throws InterruptedException {
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        // Lets the Stored screen fill its list before its texts are read.
        AppHost.idle(500);
        if (label == null) {
            return AppHost.texts(stored);
        }
        AppHost.tap(stored, label);
        Activity videos = AppHost.next(stored);
        AppHost.idle(500);
        // the rows' thumbnails load on background threads, which must end before the test does
        Thread.sleep(1000);
        // Runs what the thumbnail threads posted back to the main thread.
        AppHost.idle(0);
        return AppHost.texts(videos);
    }

    /** A short video made with ffmpeg, once per test run. */
    private static File video(String name) throws Exception {
        // Kept in the temp folder and reused while it exists; notes.mp4 and DCIM/Camera are made
        // beside it.
        File file = new File(System.getProperty("java.io.tmpdir"), "capture-jobs-test/" + name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // A 2 s, 320x240, 15 fps test pattern with a 440 Hz tone, H.264 and AAC; -shortest
            // cuts the endless tone to the video, -y overwrites.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15",
                    "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-shortest", "-y", file.getPath()).inheritIO().start();
            // Needs ffmpeg on the PATH; a non-zero exit fails the test.
            assertEquals(0, p.waitFor());
        }
        return file;
    }

    private static boolean shows(ImageButton button, int drawable) {
        // Drawables from one resource share a ConstantState, so identity tells which icon the
        // button shows.
        return button.getDrawable().getConstantState() == button.getResources().getDrawable(drawable, null).getConstantState();
    }

    private static MessageEvent message(String path) {
        // Only the path varies; request id 1, no data and source "phone" are fixed.
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return null; }
            @Override public String getSourceNodeId() { return "phone"; }
        };
    }
}
