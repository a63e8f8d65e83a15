package com.v1.v1golf2.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.SonyCamera;

/** The Sony Wi-Fi camera: connect, remote capture with live view, import its movies, errors. */
@RunWith(AppTestRunner.class)
public class SonyCameraJobsTest {

    @Test
    public void connectJoinsTheCameraNetworkAndFindsTheCamera() throws Exception {
        SonyCamera camera = camera();
        Activity dash = AppHost.start();
        WifiManager wifi = wifi(true);
        int home = onHomeNetwork(wifi);
        // Settings → Camera → Sony camera
        AppHost.tap(dash, dash.getString(R.string.settings));
        Activity settings = AppHost.next(dash);
        AppHost.scrollTo(settings, settings.getString(R.string.sonymode_title));
        AppHost.tap(settings, settings.getString(R.string.sonymode_title));
        AppHost.dialogItem(settings.getString(R.string.sony_capture));
        settings.finish();

        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity connect = AppHost.next(dash);
        AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialogMessage().contains(SonyCamera.SSID));
        AppHost.returnTo(connect);   // the screen goes off and on again
        key("not the key");
        systemJoins(wifi);
        AppHost.waitFor(() -> AppHost.dialogMessage().startsWith(connect.getString(R.string.sony_connect_key_error)));
        key(SonyCamera.KEY);
        systemJoins(wifi);
        Intent capture = found(connect);
        assertEquals(SonyCaptureVideo_New.class.getName(), capture.getComponent().getClassName());
        assertEquals(home, capture.getIntExtra("last_wifi", -2));
        assertEquals("\"" + SonyCamera.SSID + "\"", wifi.getConnectionInfo().getSSID());
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }

    @Test
    public void captureShowsLiveViewRecordsAndChangesTheCameraSettings() throws Exception {
        SonyCamera camera = camera();
        Activity dash = AppHost.start();
        Activity capture = openCapture(dash);
        SimpleStreamSurfaceView liveview = capture.findViewById(R.id.surfaceview_liveview);
        long before = camera.framesSent();
        AppHost.waitFor(() -> liveview.isStarted() && camera.framesSent() > before + 5
                && capture.findViewById(R.id.capture_button).isEnabled());
        assertTrue(camera.liveview());

        // record: the 30 s countdown runs until Stop; the camera saves the movie
        AppHost.tap(capture, capture.getString(R.string.capture));
        AppHost.waitFor(() -> AppHost.texts(capture).contains(capture.getString(R.string.stop)));
        assertEquals("MovieRecording", camera.status());
        AppHost.idle(2000);
        TextView time = capture.findViewById(R.id.recording_time);
        assertEquals("00:28", time.getText().toString());
        AppHost.tap(capture, capture.getString(R.string.stop));
        AppHost.waitFor(() -> AppHost.texts(capture).contains(capture.getString(R.string.capture)));
        assertEquals(Arrays.asList("MAH00001.MP4"), camera.movies());
        assertFalse(time.isShown());

        // movie quality and view angle: the dialogs show the camera's choices and set them
        AppHost.tap(capture, capture.getString(R.string.sony_capture_quality));
        AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing());
        assertEquals(Arrays.asList("HQ", "STD", "VGA"), Arrays.asList(shadowOf(AppHost.dialog()).getItems()));
        AppHost.dialogItem("STD");
        AppHost.waitFor(() -> camera.quality().equals("STD"));
        AppHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        AppHost.tap(capture, capture.getString(R.string.sony_capture_angle));
        AppHost.waitFor(() -> AppHost.dialog().isShowing());
        AppHost.dialogItem("170");
        AppHost.waitFor(() -> camera.angle() == 170);
        AppHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog angleDialog = AppHost.dialog();
        AppHost.tap(capture, capture.getString(R.string.sony_capture_quality));   // shows the camera's quality now
        AppHost.waitFor(() -> AppHost.dialog() != angleDialog && AppHost.dialog().isShowing());
        assertEquals(1, AppHost.dialog().getListView().getCheckedItemPosition());
        AppHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);

        // leaving the screen stops the live view and puts the phone back on its home network
        covered(capture);
        AppHost.waitFor(() -> !camera.liveview());
        assertEquals(home(), (int) shadowOf(wifi(true)).getLastEnabledNetwork().first);
    }

    @Test
    public void importDownloadsACameraMovieIntoStoredVideosAndAnalysis() throws Exception {
        SonyCamera camera = camera();
        camera.store(movie("first.mp4"));
        String newest = camera.store(movie("second.mp4"));
        Activity dash = AppHost.start();
        Activity capture = openCapture(dash);
        AppHost.waitFor(() -> capture.findViewById(R.id.import_button).isEnabled());
        AppHost.tap(capture, capture.getString(R.string.sony_capture_import));
        AppHost.waitFor(() -> shadowOf(capture).peekNextStartedActivity() != null);
        assertEquals("ContentsTransfer", camera.status());
        Activity content = AppHost.next(capture);
        covered(capture);

        // the camera's movies, newest first, each with its thumbnail
        ViewPager pager = ((PagerContainer) content.findViewById(R.id.pager_container)).getViewPager();
        AppHost.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 2);
        String download = content.getString(R.string.download), analyze = content.getString(R.string.analyze);
        assertEquals(Arrays.asList(newest, download, analyze, "MAH00001.MP4", download, analyze), AppHost.texts(content).subList(0, 6));
        for (int i = 0; i < 2; i++) {
            ImageView thumb = (ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            AppHost.waitFor(() -> thumb.getDrawable() != null);
            assertEquals(160, thumb.getDrawable().getIntrinsicWidth());
        }

        // the older movie, deleted on the camera meanwhile: its download fails and nothing is stored
        camera.delete("MAH00001.MP4");
        ((ViewGroup) ((ViewGroup) pager.getChildAt(1)).getChildAt(2)).getChildAt(0).performClick();
        AppHost.waitFor(() -> AppHost.toast() != null);
        assertEquals(dash.getString(R.string.Import5), AppHost.toast());
        assertFalse(new File(StorageManager.getProperFilePath("MAH00001.MP4")).exists());

        // Analyze downloads the movie into the app and opens it
        AppHost.tap(content, content.getString(R.string.analyze));
        AppHost.waitFor(() -> shadowOf(content).peekNextStartedActivity() != null);
        Intent analysis = shadowOf(content).peekNextStartedActivity();
        assertEquals(AnalyzeActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(newest, analysis.getStringExtra("Encoded_Path"));
        assertArrayEquals(Files.readAllBytes(movie("second.mp4").toPath()), Files.readAllBytes(new File(StorageManager.getProperFilePath(newest)).toPath()));
        AppHost.waitFor(() -> new File(StorageManager.getProperFilePath("MAH00002.jpg")).length() > 0);   // its thumbnail
        assertTrue(AppHost.next(content) instanceof AnalyzeActivity);
        covered(content);
        AppHost.waitFor(() -> camera.status().equals("IDLE"));
        assertEquals(home(), (int) shadowOf(wifi(true)).getLastEnabledNetwork().first);
        List<String> stored = storedVideos(dash);
        assertEquals(1, stored.stream().filter(dash.getString(R.string.imported_video)::equals).count());
    }

    @Test
    public void errorsWifiOffAndNoCameraShowSonyErrorWithItsButtons() throws Exception {
        SonyCamera camera = camera();
        Activity dash = AppHost.start();
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putString("sonymode", "2").commit();
        WifiManager wifi = wifi(false);

        // Wi-Fi off: "Turn on Wi-Fi" turns it on and searches again; Cancel closes; the phone camera
        Activity error = sonyError(dash);
        assertEquals(dash.getString(R.string.sony_connect_error3), AppHost.dialogMessage());
        AppHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitSeconds(12, () -> shadowOf(error).peekNextStartedActivity() != null);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(SonyConnectCamera_New.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());
        wifi(false);
        Activity error2 = sonyError(dash);
        AppHost.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(error2.isFinishing());
        assertEquals(null, shadowOf(error2).getNextStartedActivity());
        Activity error3 = sonyError(dash);
        AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CaptureVideo4.class.getName(), shadowOf(error3).getNextStartedActivity().getComponent().getClassName());

        // on the camera's network, but the camera answers no search: back to the home network
        int home = onHomeNetwork(wifi(true));
        camera.searchable(false);
        Activity connect = openConnect(dash, wifi);
        waitSeconds(15, () -> shadowOf(connect).peekNextStartedActivity() != null);
        Activity error4 = AppHost.next(connect);
        assertTrue(error4 instanceof SonyError);
        assertEquals(dash.getString(R.string.sony_connect_error2), AppHost.dialogMessage());
        assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        AppHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(error4.isFinishing());
        assertEquals(null, ((V1GolfLib) dash.getApplication()).getTargetServerDevice());
    }

    // ---- the camera, the phone's Wi-Fi and the user's steps ----

    /** The camera, switched on; the app's SSDP search is sent to it. */
    private static SonyCamera camera() throws Exception {
        SonyCamera camera = SonyCamera.start();
        System.setProperty("ssdp.address", "localhost");
        System.setProperty("ssdp.port", String.valueOf(camera.ssdpPort()));
        // a phone with a camera, whose capture permissions were given before
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return camera;
    }

    private static WifiManager wifi(boolean on) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        return wifi;
    }

    /** The phone is on its home network; a scan finds that and the camera's network. */
    private static int onHomeNetwork(WifiManager wifi) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"HomeNet\"";
        int id = wifi.addNetwork(config);
        connected("HomeNet", id);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance(SonyCamera.SSID, "02:11:22:33:44:66", "[WPA2-PSK-CCMP]", -40, 2437)));
        return id;
    }

    private static int home() {
        return wifi(true).getConfiguredNetworks().stream().filter(c -> c.SSID.equals("\"HomeNet\"")).findFirst().get().networkId;
    }

    private static void connected(String ssid, int networkId) {
        WifiManager wifi = wifi(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Capture with the Sony camera chosen, the camera's network known from an earlier join: the
     * capture screen, once the phone is on that network and the camera is found.
     */
    private static Activity openCapture(Activity dash) {
        WifiManager wifi = wifi(true);
        onHomeNetwork(wifi);
        Activity connect = openConnect(dash, wifi);
        found(connect);
        return AppHost.next(connect);
    }

    /** Capture, the camera's network known: the connect screen, once the phone is on that network. */
    private static Activity openConnect(Activity dash, WifiManager wifi) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + SonyCamera.SSID + "\"";
        config.preSharedKey = "\"" + SonyCamera.KEY + "\"";
        wifi.addNetwork(config);
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putString("sonymode", "2").commit();
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity connect = AppHost.next(dash);
        AppHost.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        systemJoins(wifi);
        return connect;
    }

    /** Capture with Wi-Fi off: the Sony error screen. */
    private static Activity sonyError(Activity dash) {
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity connect = AppHost.next(dash);
        AppHost.waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertTrue(connect.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(connect);   // as Android does with a finished screen
        return AppHost.next(connect);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    private static void waitSeconds(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppHost.idle(0);
        }
    }

    /** Stored videos → Imported: the videos listed there. */
    static List<String> storedVideos(Activity dash) throws InterruptedException {
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        AppHost.waitFor(() -> AppHost.texts(stored).contains("Imported"));
        AppHost.tap(stored, "Imported");
        Activity videos = AppHost.next(stored);
        AppHost.idle(500);
        // the rows' thumbnails load on background threads, which must end before the test does
        Thread.sleep(1000);
        AppHost.idle(0);
        return AppHost.texts(videos);
    }

    /** A short movie made with ffmpeg, once per test run. */
    private static File movie(String name) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "sony-camera-test/" + name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15",
                    "-t", name.startsWith("first") ? "2" : "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", file.getPath())
                    .inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        return file;
    }

    /** Types the key into the key dialog and taps OK. */
    private static void key(String key) {
        EditText field = AppHost.find(AppHost.dialog().getWindow().getDecorView(), EditText.class);
        field.setText(key);
        AppHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * What the system does with the network the app enabled: with the camera's key it joins it
     * and tells so; with another, it tells that authentication failed.
     */
    private static void systemJoins(WifiManager wifi) {
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
        Context app = RuntimeEnvironment.getApplication();
        if (("\"" + SonyCamera.KEY + "\"").equals(config.preSharedKey)) {
            connected(config.SSID.replace("\"", ""), config.networkId);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        } else {
            app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        }
        AppHost.idle(0);
    }

    /** Waits while the camera is searched for; the capture screen it opens 3 s after. */
    private static Intent found(Activity connect) {
        AppHost.waitFor(() -> ((V1GolfLib) connect.getApplication()).getTargetServerDevice() != null);
        AppHost.waitFor(() -> {
            AppHost.idle(100);
            return shadowOf(connect).peekNextStartedActivity() != null;
        });
        return shadowOf(connect).peekNextStartedActivity();
    }

    /** Another screen covers this one: Android pauses it. */
    private static void covered(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        AppHost.idle(0);
    }
}
