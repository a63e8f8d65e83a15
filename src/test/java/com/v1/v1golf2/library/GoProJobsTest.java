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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.GoProCamera;

/** The GoPro camera, from Capture with the capture mode set to GoPro: connect, live view and record, import. */
@RunWith(AppTestRunner.class)
public class GoProJobsTest {

    /** The camera's Wi-Fi, set up as the live view screen expects it (its SSID and key by default). */
    private static final String CAMERA = "V1goproV1", KEY = "badbadabcd", HOME = "HomeNet";

    @Test
    public void connectPicksTheCameraNetworkAndAsksAgainForAWrongKey() throws Exception {
        Activity dash = AppHost.start();
        camera();
        // The phone starts on the home network, and its id is what the app must pass on as
        // last_wifi.
        int home = wifi(HOME, CAMERA);
        Activity connect = capture(dash);
        // With two networks in sight the app first asks which to join; the items appear once the
        // scan results are read.
        AppHost.waitFor(() -> shadowOf(AppHost.dialog()).getItems() != null);
        AppHost.dialogItem(CAMERA);
        assertEquals("Enter the Wi-Fi password for " + CAMERA + " below.", AppHost.dialogMessage());

        // A key that differs from KEY: accessPoint answers it with an authentication error.
        AppHost.dialogType("badbadabce");
        AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Plays the system's answer to the network the app has just enabled.
        accessPoint();
        assertEquals("That password was not accepted. Enter the Wi-Fi password for " + CAMERA + " below.", AppHost.dialogMessage());
        assertEquals(1, wifi().getConfiguredNetworks().size());   // the refused key is forgotten

        AppHost.dialogType(KEY);
        AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
        accessPoint();
        // With the right key the connect screen finishes and starts the live view.
        assertTrue(connect.isFinishing());
        Intent view = shadowOf(connect).getNextStartedActivity();
        assertEquals(GoProViewActivityOld.class.getName(), view.getComponent().getClassName());
        // -2 differs from any id addNetwork gives, including its -1 for failure, so a missing
        // extra cannot pass.
        assertEquals(home, view.getIntExtra("last_wifi", -2));
        assertTrue(shadowOf(wifi()).wasConfigurationSaved());
        // WifiConfiguration keeps a passphrase in double quotes, so the saved key must match with
        // them.
        assertEquals("\"" + KEY + "\"", saved(CAMERA).preSharedKey);
    }

    @Test
    public void liveViewShowsTheCameraAndRecordsWithTheCountdown() throws Exception {
        Activity dash = AppHost.start();
        camera();
        // Only the camera's network is in sight, so no list is offered and the key prompt comes
        // straight up.
        wifi(CAMERA);
        Activity view = liveView(dash);
        VideoView video = view.findViewById(R.id.surfaceview_liveview);
        assertTrue(GoProCamera.previewing());
        // The host comes from the gopro_host preference set in camera().
        assertEquals("http://camera.gopro.example:8080/live/amba.m3u8", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The playlist must name the camera's segment, so the stream is served and not only
        // addressed.
        assertTrue(read(shadowOf(video).getVideoURIString()).contains("amba.ts"));

        Button capture = view.findViewById(R.id.capture_button);
        TextView time = view.findViewById(R.id.recording_time);
        capture.performClick();
        AppHost.busy(10000, time::isShown);   // the camera took the command: the countdown runs
        assertTrue(GoProCamera.recording());
        AppHost.busy(2100, () -> false);
        // 2.1 s in, two whole seconds have gone: 00:28.
        assertEquals("00:28", time.getText().toString());
        assertEquals(view.getString(R.string.stop), capture.getText().toString());
        // Import stays disabled while the camera records.
        assertFalse(view.findViewById(R.id.import_button).isEnabled());
        AppHost.busy(2500, () -> false);
        capture.performClick();
        // The stop on the camera and the re-enabled import can arrive separately, so the wait
        // covers both.
        AppHost.waitFor(() -> !GoProCamera.recording() && view.findViewById(R.id.import_button).isEnabled());
        assertFalse(time.isShown());
        assertEquals(view.getString(R.string.capture), capture.getText().toString());

        // left alone, the recording stops when the countdown reaches 00:00
        capture.performClick();
        AppHost.busy(10000, time::isShown);
        // Up to 31 s, just past the countdown, so the timer is hidden by the automatic stop and
        // not by a tap.
        AppHost.busy(31000, () -> !time.isShown());
        AppHost.waitFor(() -> !GoProCamera.recording());
        assertEquals(view.getString(R.string.capture), capture.getText().toString());
    }

    @Test
    public void importDownloadsACameraMovieIntoStoredVideos() throws Exception {
        Activity dash = AppHost.start();
        // movies[0] is swing1.mp4 and movies[1] is swing2.mp4; downloads are checked by position
        // in this array.
        File[] movies = camera();
        wifi(CAMERA);
        Activity goPro = importer(liveView(dash));
        Activity analyze = download(goPro, "swing2.mp4");
        assertTrue(analyze instanceof AnalyzeActivity);
        // Encoded_Path is relative to the movie directory.
        File first = new File(StorageManager.getMovieDirectory(dash), analyze.getIntent().getStringExtra("Encoded_Path"));
        assertArrayEquals(Files.readAllBytes(movies[1].toPath()), Files.readAllBytes(first.toPath()));
        ProgressDialog progress = (ProgressDialog) AppHost.dialog();
        // The dialog reached 100 and was then dismissed, not left open.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // again, on the camera's network already: straight to the live view, another movie
        Activity connect = capture(dash);
        AppHost.waitFor(() -> connect.isFinishing());
        Activity goPro2 = importer(AppHost.next(connect));
        Activity analyze2 = download(goPro2, "swing1.mp4");
        File second = new File(StorageManager.getMovieDirectory(dash), analyze2.getIntent().getStringExtra("Encoded_Path"));
        assertArrayEquals(Files.readAllBytes(movies[0].toPath()), Files.readAllBytes(second.toPath()));
        // The first import is intact after the second, so each download got its own file.
        assertArrayEquals(Files.readAllBytes(movies[1].toPath()), Files.readAllBytes(first.toPath()));

        // a movie no longer on the card: the failed download is neither stored nor opened
        WebView web = goPro2.findViewById(R.id.webView);
        // Resolved against the listing URL as the page's links are; the card holds only swing1 and
        // swing2, so swing3 fails.
        String gone = URI.create(shadowOf(web).getLastLoadedUrl()).resolve("swing3.mp4").toString();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gone);
        AppHost.waitFor(() -> goPro2.getString(R.string.Import5).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(goPro2).getNextStartedActivity());
        List<String> stored = SonyCameraJobsTest.storedVideos(dash);
        // Two stored entries named as imports: the two good downloads and nothing for the failed
        // one.
        assertEquals(2, stored.stream().filter(dash.getString(R.string.imported_video)::equals).count());
    }

    // ---- the camera, the phone's Wi-Fi and the user's steps ----

    /** Turns the camera on, with two movies on its card, and points the app at it. */
    private static File[] camera() throws Exception {
        File live = ffmpeg("live.ts", "testsrc2", 1);
        // Each movie differs in pattern and length, so byte compares cannot confuse them.
        File[] movies = {ffmpeg("swing1.mp4", "testsrc", 2), ffmpeg("swing2.mp4", "smptebars", 3)};
        GoProCamera.start(KEY, live, movies);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gopro_host", "camera.gopro.example").commit();
        return movies;
    }

    /** A short movie made with ffmpeg, once per test run. */
    private static File ffmpeg(String name, String pattern, int seconds) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "gopro-jobs-test/" + name);
        // Made once per temp folder and reused across tests and runs.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", pattern + "=size=320x240:rate=15",
                    "-t", "" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", file.getPath()).inheritIO().start();
            // A non-zero exit fails here; an ffmpeg not on the path makes start() throw instead.
            assertEquals(0, p.waitFor());
        }
        return file;
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone is on its home network; a scan finds these networks. Returns the home network's id. */
    private static int wifi(String... visible) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs and keys in quotes; saved() and accessPoint() compare with
        // them.
        conf.SSID = "\"" + HOME + "\"";
        conf.preSharedKey = "\"home-key-2024\"";
        int home = wifi().addNetwork(conf);
        // Marks the phone as connected to the home network, so the app reads it as the current
        // one.
        joined(HOME, home);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : visible) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // The last digit is the position, so BSSIDs stay distinct only for up to ten networks.
            r.BSSID = "02:00:00:00:00:0" + results.size();
            results.add(r);
        }
        shadowOf(wifi()).setScanResults(results);
        return home;
    }

    private static void joined(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(id);
        // COMPLETED makes the connection read as associated.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    private static WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            // The comparison includes the quotes; null when no network matches.
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        }
        return null;
    }

    /**
     * What Android does once the app enables a network: the camera takes the key or refuses it,
     * and the system broadcasts the outcome.
     */
    private static void accessPoint() {
        // The id the app last enabled; this must run after the app's enableNetwork call.
        int id = shadowOf(wifi()).getLastEnabledNetwork().first;
        WifiConfiguration conf = shadowOf(wifi()).getWifiConfiguration(id);
        Intent news;
        if (conf.preSharedKey.equals("\"" + KEY + "\"")) {
            // The connection reports the SSID without quotes.
            joined(conf.SSID.replace("\"", ""), id);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            news = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        } else {
            // A wrong key is reported as the system does: supplicant disconnected with
            // ERROR_AUTHENTICATING.
            news = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(news);
        // Lets the app's receiver run before the test reads the outcome.
        AppHost.idle(0);
    }

    /** Capture, with the capture mode set to GoPro (as the settings store it), on a phone with a camera. */
    private static Activity capture(Activity dash) {
        // Committed before the tap, so Capture reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putString("sonymode", "3").commit();
        // Capture needs a camera feature and both permissions to open the chosen camera; without a
        // camera it offers a choice instead.
        shadowOf(dash.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost.tap(dash, dash.getString(R.string.capture));
        return AppHost.next(dash);
    }

    /** Capture → the camera's network, the only one in sight, joined with its key → the live view. */
    private static Activity liveView(Activity dash) {
        Activity connect = capture(dash);
        // Waits for the key prompt that names the camera.
        AppHost.waitFor(() -> AppHost.dialog() != null && String.valueOf(shadowOf(AppHost.dialog()).getMessage()).contains(CAMERA));
        AppHost.dialogType(KEY);
        AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
        accessPoint();
        Activity view = AppHost.next(connect);
        VideoView video = view.findViewById(R.id.surfaceview_liveview);
        // The live view sets its video URI only once it reaches the camera.
        AppHost.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        return view;
    }

    private static Activity importer(Activity view) {
        AppHost.tap(view, view.getString(R.string.importer));
        return AppHost.next(view);
    }

    /**
     * Taps a movie in the camera's list, the page the screen's WebView shows (fetched here as the
     * WebView would), which hands the link to the app; waits for the download; the screen it opens.
     */
    private static Activity download(Activity goPro, String movie) throws Exception {
        WebView web = goPro.findViewById(R.id.webView);
        // The WebView's last loaded URL is the camera's file listing.
        String listing = shadowOf(web).getLastLoadedUrl();
        // The href may be relative, so it is resolved against the listing URL below.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(movie) + "</a>").matcher(read(listing));
        assertTrue(link.find());
        // Handing the URL to the client is what a tap on the link does.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URI.create(listing).resolve(link.group(1)).toString());
        // peek rather than get, so next() can still take the started intent.
        AppHost.waitFor(() -> shadowOf(goPro).peekNextStartedActivity() != null);
        return AppHost.next(goPro);
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
