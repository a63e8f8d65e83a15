package com.v1.v1golf2.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.v1.v1golf2.library.util.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The analysis and trim jobs, each from the start: a swing in the stored videos, then Dashboard →
 * Stored → its label → its row → Analyze (or Trim).
 */
@RunWith(AppTestRunner.class)
public class AnalysisJobsTest {

    /**
     * Makes a short real video in the movie folder (kept out of git): 2 s of one of ffmpeg's test
     * pictures, 30 frames a second, a key frame every 15; an .mp4 in H.264 320x240, a .3gp in H.263.
     */
    static File makeVideo(String name, String picture) throws Exception {
        File file = new File(StorageManager.getMovieDirectory(RuntimeEnvironment.getApplication()), name);
        // The video is written with -y, so a file left from an earlier run is overwritten.
        file.getParentFile().mkdirs();
        boolean gp = name.endsWith(".3gp");
        // A key frame every 15 frames at 30 a second puts key frames at 0, 0.5, 1.0 and 1.5 s, and
        // scenecut=0 keeps the encoder from adding others; the key-frame test depends on exactly
        // these. The .3gp is 176x144 because H.263 takes only its standard picture sizes, and
        // 320x240 is not one of them.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                picture + "=duration=2:rate=30:size=" + (gp ? "176x144" : "320x240"), "-c:v", gp ? "h263" : "libx264",
                "-g", "15", "-x264-params", "keyint=15:min-keyint=15:scenecut=0", "-pix_fmt", "yuv420p",
                file.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    /** Makes a short real video in the movie folder and its row, as the importers do. */
    static void storeSwing(String name, String desc, int type, String picture) throws Exception {
        V1GolfLib app = (V1GolfLib) RuntimeEnvironment.getApplication();
        makeVideo(name, picture);
        // Drops the four-character extension, so "swing_a.mp4" becomes the id "swing_a".
        String id = name.substring(0, name.length() - 4);
        ContentValues cv = new ContentValues();
        cv.put("SwingID", id);
        cv.put("Path", name);
        cv.put("Description", desc);
        cv.put("StatusID", "0");
        cv.put("InstructorName", "1");
        // The date is stored in seconds, not milliseconds.
        cv.put("Date", System.currentTimeMillis() / 1000);
        cv.put("AcademyID", app.getString(R.string.default_academy));
        cv.put("Thumb", StorageManager.getProperFilePath(id + ".jpg"));
        cv.put("DeleteFlag", false);
        // Label 7 lists under "Imported" and label 2 under "Captured".
        cv.put("Organize", type);
        cv.put("SwingType", type);
        cv.put("AccountID", "0");
        cv.put("AccountID_ISA", "0");
        cv.put("Downloaded_Flag", 1);
        cv.put("Orientation", 0);
        cv.put("StoreID", 0);
        app.getContentResolver().insert(Uri.parse("content://" + app.getPackageName() + ".library.db/create_video"), cv);
    }

    /** Dashboard → Stored → the label: the list of its swings. */
    static Activity stored(Activity dashboard, String label) {
        AppHost.tap(dashboard, dashboard.getString(R.string.stored));
        Activity stored = AppHost.next(dashboard);
        AppHost.waitFor(() -> AppHost.texts(stored).contains(label));
        AppHost.tap(stored, label);
        return AppHost.next(stored);
    }

    /** Taps the swing's row, then the button of its action strip; returns the screen that opens. */
    static Activity rowAction(Activity detail, String desc, String button) {
        AppHost.waitFor(() -> AppHost.texts(detail).contains(desc));
        AppHost.tap(detail, desc);
        press(detail, button);
        return AppHost.next(detail);
    }

    /** DownloadEncodedVideo opens the local file from its background task. */
    static Activity afterDownload(Activity download) {
        assertEquals(DownloadEncodedVideo.class, download.getClass());
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand back the started intent.
        AppHost.waitFor(() -> (next[0] = shadowOf(download).getNextStartedActivity()) != null);
        return AppHost.launch(next[0]);
    }

    /** Clicks the view that shows the text (also inside a list row, unlike AppHost.tap). */
    static void press(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + AppHost.texts(activity), view);
        // Walks up to the first clickable ancestor, such as a list row, because the text view
        // itself often takes no clicks.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        AppHost.idle(0);
    }

    private static View find(View view, String text) {
        // Only a view that is shown can match, so hidden copies of the same text are passed over;
        // the first match in depth-first order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens Tools_PopUp from the analyzer, taps a tool (by its label) or a colour (by its cell). */
    static void tool(Activity analyze, String label, int colour) {
        analyze.findViewById(R.id.tools).performClick();
        Activity popup = AppHost.next(analyze);
        if (label != null)
            press(popup, label);
        else
            ((GridView) popup.findViewById(R.id.myGrid3)).getChildAt(colour).performClick();
        assertTrue(popup.isFinishing());
        // The shadow does not deliver the popup's result on its own, so the result code is handed
        // back to the analyzer here; the data is null because only the code is checked.
        shadowOf(analyze).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), null);
        AppHost.idle(0);
    }

    /** Picks an entry of the analyzer's menu. */
    static void menu(Activity analyze, int item) {
        analyze.findViewById(R.id.menu).performClick();
        ListAdapter items = AppHost.dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (analyze.getString(item).equals(items.getItem(i).toString())) {
                shadowOf(AppHost.dialog()).clickOnItem(i);
                AppHost.idle(0);
                return;
            }
        throw new AssertionError("no menu item " + analyze.getString(item));
    }

    /** A finger (or two) on a view: the points are x, y pairs, one pair a finger. */
    static void touch(View view, int action, float... xy) {
        // An odd count drops the last value, and each finger's pointer id equals its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time, and precision is 1 with no meta state, buttons,
        // device, edges, source or flags.
        MotionEvent ev = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
        AppHost.idle(20);
    }

    /** One finger on the first movie, down at a movie point, through the others, up at the last. */
    static void stroke(float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            float[] p = onScreen(xy[i], xy[i + 1]);
            touch(movie(0), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1]);
            if (i == xy.length - 2)
                touch(movie(0), MotionEvent.ACTION_UP, p[0], p[1]);
        }
        AppHost.idle(400);
    }

    /** A straight stroke of ten steps between two movie points. */
    static void drawLine(float x0, float y0, float x1, float y1) {
        // Ten steps give 11 points, or 22 floats; from (100, 80) to (220, 160) each step moves 12
        // across and 8 down.
        float[] xy = new float[22];
        for (int i = 0; i <= 10; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / 10;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / 10;
        }
        stroke(xy);
    }

    /** Two fingers on the first movie: down at p and q (screen points), moved to p2 and q2, lifted. */
    static void twoFingers(float[] p, float[] q, float[] p2, float[] q2) {
        // The pointer index goes into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger rather than the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(movie(0), MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(movie(0), MotionEvent.ACTION_POINTER_DOWN | second, p[0], p[1], q[0], q[1]);
        touch(movie(0), MotionEvent.ACTION_MOVE, p2[0], p2[1], q2[0], q2[1]);
        touch(movie(0), MotionEvent.ACTION_POINTER_UP | second, p2[0], p2[1], q2[0], q2[1]);
        touch(movie(0), MotionEvent.ACTION_UP, p2[0], p2[1]);
    }

    static MovieView movie(int i) {
        return AnalyzeActivity.movie[i];
    }

    /** What a movie shows: its decoded frame (R.id.viewImage) or its drawings (R.id.viewDraw). */
    static Bitmap shown(int i, int layer) {
        return ((BitmapDrawable) ((ImageView) movie(i).findViewById(layer)).getDrawable()).getBitmap();
    }

    static float position(int i) {
        return AnalyzeActivity.getPosition(movie(i).block);
    }

    /** Screen point of a point of the first movie's picture (movie pixels). */
    static float[] onScreen(float x, float y) {
        float[] p = {x, y};
        ((ImageView) movie(0).findViewById(R.id.viewDraw)).getImageMatrix().mapPoints(p);
        return p;
    }

    /** The bitmap holds the frame at that time of the stored video, as ffmpeg decodes it. */
    static void assertFrame(Bitmap shown, String name, float seconds) throws Exception {
        File file = new File(StorageManager.getMovieDirectory(), name);
        // The selector takes the first frame at or after the time; the 1 ms margin lets a float
        // such as 37/30f still match its own frame, and the comma is escaped because a bare one
        // would split the filter graph.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-i", file.getAbsolutePath(), "-vf",
                "select=gte(t\\," + (seconds - 0.001f) + ")", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgba", "-")
                .start();
        // Reading all of the output before waitFor keeps ffmpeg from blocking on a full pipe.
        byte[] rgba = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        assertEquals(shown.getWidth() * shown.getHeight() * 4, rgba.length);
        long diff = 0;
        for (int y = 0, i = 0; y < shown.getHeight(); y++)
            for (int x = 0; x < shown.getWidth(); x++, i += 4) {
                int c = shown.getPixel(x, y);
                diff += Math.abs(Color.red(c) - (rgba[i] & 255)) + Math.abs(Color.green(c) - (rgba[i + 1] & 255))
                        + Math.abs(Color.blue(c) - (rgba[i + 2] & 255));
            }
        // Passes when the mean difference per colour channel is under 4 of 255, which allows for
        // the decoders' different colour conversions; alpha is not compared.
        assertTrue("frame at " + seconds, diff / (3.0 * shown.getWidth() * shown.getHeight()) < 4);
    }

    @Test
    public void openVideo() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("swing_a.mp4", "Swing A", 7, "testsrc");
        Activity analyze = afterDownload(rowAction(stored(dash, "Imported"), "Swing A",
                dash.getString(R.string.analyze)));
        assertEquals(AnalyzeActivity.class, analyze.getClass());
        assertTrue(AppHost.texts(analyze).contains("Swing A"));

        // the first frame shows: decoded pixels, at 0.00 s
        assertEquals(0f, position(0), 0f);
        assertEquals("0.00", movie(0).viewDigits.getText().toString().trim());
        // The copy keeps the first frame fixed even if the analyzer later draws other frames into
        // the same bitmap.
        Bitmap first = shown(0, R.id.viewImage).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(320, first.getWidth());
        assertEquals(240, first.getHeight());
        assertFrame(first, "swing_a.mp4", 0);

        // play, then pause
        View play = analyze.findViewById(R.id.play);
        play.performClick();
        AppHost.waitFor(() -> position(0) > 0.3f);
        play.performClick();
        float paused = position(0);
        AppHost.idle(500);
        assertEquals(paused, position(0), 0f);
        // The digits are padded to width 6; 0.43, for example, shows as "  0.43", which is also
        // why the first check trims them.
        assertEquals(String.format("%6.02f", paused), movie(0).viewDigits.getText().toString());
        assertFrame(shown(0, R.id.viewImage), "swing_a.mp4", paused);

        // one frame forward, one back
        analyze.findViewById(R.id.stepForward).performClick();
        assertEquals(paused + 1 / 30f, position(0), 0.002f);
        analyze.findViewById(R.id.stepBack).performClick();
        // Two steps back are needed, one to undo the step forward and one more to go a frame
        // before the pause.
        analyze.findViewById(R.id.stepBack).performClick();
        assertEquals(paused - 1 / 30f, position(0), 0.002f);

        // drag the seek bar to three quarters: 1.5 s of 2
        SeekBar bar = (SeekBar) analyze.findViewById(R.id.seekBar);
        // The track excludes the padding, so three quarters of the span is progress 750, which is
        // 1.5 s of 2 if progress counts thousandths.
        float y = bar.getHeight() / 2f, left = bar.getPaddingLeft(), span = bar.getWidth() - left - bar.getPaddingRight();
        touch(bar, MotionEvent.ACTION_DOWN, left + span / 4, y);
        touch(bar, MotionEvent.ACTION_MOVE, left + span / 2, y);
        touch(bar, MotionEvent.ACTION_MOVE, left + span * 3 / 4, y);
        touch(bar, MotionEvent.ACTION_UP, left + span * 3 / 4, y);
        assertEquals(750, bar.getProgress(), 3);
        assertEquals(1.5f, position(0), 0.04f);
        AppHost.screenshot(analyze, new File("target/shots/open.png"));
    }

    /** The colour drawn at a movie pixel of the first movie (or within a pixel of it); 0 if none. */
    static int ink(float x, float y) {
        Bitmap layer = shown(0, R.id.viewDraw);
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                int c = layer.getPixel(Math.round(x) + dx, Math.round(y) + dy);
                // Alpha over 100 counts as ink; the result is made fully opaque so it compares
                // equal to Color.RED or Color.BLUE.
                if (Color.alpha(c) > 100)
                    return c | 0xff000000;
            }
        return 0;
    }

    /** The shapes in a video's drawings file: tool, point count and the points' x (movie pixels). */
    static List<float[]> savedDrawings(String video) throws Exception {
        List<float[]> shapes = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(StorageManager.getDrawingDirectory() + video + ".etc"))) {
            assertEquals(0x56323031L, in.readLong()); // V201, then ZOOM and its two views
            // The header holds a long for ZOOM and two views of 14 bytes each, so 8 + 2 * 14 = 36
            // bytes are skipped to reach the DRAW mark.
            in.skipBytes(8 + 2 * 14);
            assertEquals(0x44524157L, in.readLong()); // DRAW
            for (long n = in.readLong(); n > 0; n--) {
                float[] shape = new float[5];
                shape[0] = in.readInt();
                in.readInt();
                shape[1] = in.readInt();
                // Each point is an x short and then a y short; the loop's update reads and drops
                // the y, and shape has room for three points.
                for (int j = 0; j < shape[1]; j++, in.readShort())
                    shape[2 + j] = in.readShort() / 16384f * 320;
                shapes.add(shape);
            }
        }
        return shapes;
    }

    /** The scale and the left of the first movie's picture on the screen. */
    static float[] placed() {
        float[] v = new float[9];
        ((ImageView) movie(0).findViewById(R.id.viewImage)).getImageMatrix().getValues(v);
        // The scale turns negative after a flip, and the translation is the picture's left edge.
        return new float[] {v[Matrix.MSCALE_X], v[Matrix.MTRANS_X]};
    }

    @Test
    public void drawLinesShapesAndAngleThenFindThemAgain() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("swing_a.mp4", "Swing A", 7, "testsrc");
        Activity detail = stored(dash, "Imported");
        Activity analyze = afterDownload(rowAction(detail, "Swing A", dash.getString(R.string.analyze)));
        int red = Color.RED;

        // a straight stroke becomes a line (red at first); a second one from its end, an angle
        drawLine(100, 80, 220, 160);
        assertEquals(red, ink(160, 120));
        drawLine(220, 160, 200, 40);
        assertEquals(red, ink(210, 100));
        int label = 0;
        // This counts drawn pixels in a 35 by 17 box just below the vertex at (220, 160).
        for (int y = 163; y < 180; y++)
            for (int x = 215; x < 250; x++)
                label += Color.alpha(shown(0, R.id.viewDraw).getPixel(x, y)) > 100 ? 1 : 0;
        assertTrue("the degrees beside the vertex", label > 15);
        // a round stroke becomes a circle
        float[] round = new float[50];
        // 25 points at 15-degree steps go one full turn around (100, 170) with radius 30, starting
        // at the top, so (130, 170) and (70, 170) are its right and left edges.
        for (int k = 0; k <= 24; k++) {
            round[2 * k] = 100 + 30 * (float) Math.sin(k * Math.PI / 12);
            round[2 * k + 1] = 170 - 30 * (float) Math.cos(k * Math.PI / 12);
        }
        stroke(round);
        assertEquals(red, ink(130, 170));
        assertEquals(red, ink(70, 170));

        // blue from Tools_PopUp, then a box drawn with two fingers
        tool(analyze, null, 2);
        tool(analyze, analyze.getString(R.string.box), -1);
        float[] p = onScreen(30, 30), q = onScreen(90, 70);
        twoFingers(p, q, p, q);
        assertEquals(Color.BLUE, ink(60, 30));
        assertEquals(Color.BLUE, ink(90, 50));
        // undo takes the box away
        menu(analyze, R.string.analyze_undo);
        assertEquals(0, ink(60, 30));

        // Move: the circle's handle is its centre
        tool(analyze, analyze.getString(R.string.move), -1);
        // Dragging the centre by (20, 20) moves the left edge from (70, 170) to (90, 190).
        stroke(100, 170, 110, 180, 120, 190);
        assertEquals(0, ink(70, 170));
        assertEquals(red, ink(90, 190));
        AppHost.screenshot(analyze, new File("target/shots/draw.png"));

        // Zoom: two fingers apart (and moved, a pan), then Flip
        tool(analyze, analyze.getString(R.string.zoom), -1);
        float zoom = placed()[0];
        // The fingers go from 80 to 120 pixels apart, a factor of 1.5.
        twoFingers(new float[] {160, 300}, new float[] {240, 300}, new float[] {140, 300}, new float[] {260, 300});
        assertEquals(zoom * 1.5f, placed()[0], 0.05f);
        float left = placed()[1];
        // Both fingers move 30 to the right, so the scale is kept and the picture's left moves 30.
        twoFingers(new float[] {140, 300}, new float[] {260, 300}, new float[] {170, 300}, new float[] {290, 300});
        assertEquals(zoom * 1.5f, placed()[0], 0.05f);
        assertEquals(left + 30, placed()[1], 0.5f);
        tool(analyze, analyze.getString(R.string.flip), -1);
        assertEquals(-zoom * 1.5f, placed()[0], 0.05f);

        // leaving saves the drawings beside the video: the angle (3 points), the circle, no box
        AppHost.back(analyze);
        List<float[]> saved = savedDrawings("swing_a");
        assertEquals(2, saved.size());
        assertArrayEquals(new float[] {DrawObject.Tool.kToolLine.ordinal(), 3, 100, 220, 200}, saved.get(0), 0.1f);
        assertArrayEquals(new float[] {DrawObject.Tool.kToolCircle.ordinal(), 2, 120, 120, 0}, saved.get(1), 0.1f);

        // opened again, they are drawn again, with the zoom and the flip
        AppHost.returnTo(detail);
        analyze = afterDownload(rowAction(detail, "Swing A", dash.getString(R.string.analyze)));
        assertEquals(-zoom * 1.5f, placed()[0], 0.05f);
        // The flip mirrors x, so the circle edge at 90 appears at 320 - 90 = 230.
        assertEquals(red, ink(320 - 90, 190));
        AppHost.screenshot(analyze, new File("target/shots/draw2.png"));
    }

    @Test
    public void compareTwoSwingsSideBySideThenOverlaid() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("swing_a.mp4", "Swing A", 7, "testsrc");
        storeSwing("swing_b.mp4", "Swing B", 7, "testsrc2");
        Activity detail = stored(dash, "Imported");
        Activity analyze = afterDownload(rowAction(detail, "Swing A", dash.getString(R.string.analyze)));

        // Menu → Compare keeps this swing and goes back to the list, where the other row offers Compare
        menu(analyze, R.string.compare);
        assertEquals(analyze.getString(R.string.analyze_pick_second), AppHost.toast());
        AppHost.finished(analyze);
        AppHost.returnTo(detail);
        Activity both = afterDownload(rowAction(detail, "Swing B", dash.getString(R.string.compare)));

        // an unpaid user is offered the upgrade over the comparison
        Activity upsell = AppHost.next(both);
        assertEquals(Compare_PopUp.class, upsell.getClass());
        assertTrue(AppHost.texts(upsell).contains(upsell.getString(R.string.compare_popup_upgrade)));
        AppHost.tap(upsell, upsell.getString(R.string.cancel));
        assertTrue(upsell.isFinishing());

        // side by side: the first swing above, the second below, both stepped by the controls
        assertEquals(AnalyzeActivity.CompareMode.kCompareSxS, AnalyzeActivity.nCompareMode);
        assertTrue(movie(0).isShown() && movie(1).isShown());
        assertTrue(movie(0).getBottom() <= movie(1).getTop());
        assertFrame(shown(0, R.id.viewImage), "swing_a.mp4", 0);
        assertFrame(shown(1, R.id.viewImage), "swing_b.mp4", 0);
        both.findViewById(R.id.stepForward).performClick();
        assertEquals(1 / 30f, position(0), 0.002f);
        assertEquals(1 / 30f, position(1), 0.002f);
        AppHost.screenshot(both, new File("target/shots/side-by-side.png"));

        // overlaid: one place for both, each half seen through the other
        menu(both, R.string.analyze_overlay);
        assertEquals(AnalyzeActivity.CompareMode.kCompareOverlay, AnalyzeActivity.nCompareMode);
        AppHost.idle(100);
        assertEquals(movie(0).getTop(), movie(1).getTop());
        assertEquals(movie(0).getHeight(), movie(1).getHeight());
        // 128 is about half of 255, so both swings stay visible.
        assertEquals(128, ((ImageView) movie(1).findViewById(R.id.viewImage)).getImageAlpha());
        AppHost.screenshot(both, new File("target/shots/overlay.png"));
        menu(both, R.string.analyze_side_by_side);
        assertEquals(AnalyzeActivity.CompareMode.kCompareSxS, AnalyzeActivity.nCompareMode);
    }

    /** Types a number into the dialog that a tap on the view opens, and confirms it. */
    static void enter(Activity activity, int view, String value) {
        activity.findViewById(view).performClick();
        AppHost.idle(0);
        ((EditText) shadowOf(AppHost.dialog()).getView()).setText(value);
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The swing's Trim button, a choice of the trim screen (0 trim the original, 1 save a new
     * video), its start and end typed in seconds, then Trim; returns the analyzer the result opens in.
     */
    static Activity trim(Activity detail, String desc, int choice, String start, String end) {
        MediaPlayer[] player = new MediaPlayer[1];
        // The listener catches the player that the trim screen creates, so its prepared listener
        // can be fired below.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        Activity trimmer = rowAction(detail, desc, detail.getString(R.string.trim));
        assertEquals(TrimVideo.class, trimmer.getClass());
        shadowOf(AppHost.dialog()).clickOnItem(choice);
        AppHost.idle(0);
        // the device shows the preview surface and its player reports the clip prepared
        SurfaceView surface = (SurfaceView) trimmer.findViewById(R.id.surface);
        // The shadow surface fires no callbacks of its own, so surfaceCreated is called by hand
        // before the player is reported prepared.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        shadowOf(player[0]).invokePreparedListener();
        assertEquals("0.00", ((TextView) trimmer.findViewById(R.id.StartNumber)).getText().toString());
        enter(trimmer, R.id.StartNumber, start);
        enter(trimmer, R.id.EndNumber, end);
        trimmer.findViewById(R.id.trimButton).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor(() -> (next[0] = shadowOf(trimmer).getNextStartedActivity()) != null);
        AppHost.finished(trimmer);
        return AppHost.launch(next[0]);
    }

    /** The paths of the stored swings under a label, as the provider lists them. */
    static List<String> paths(int organize) {
        List<String> paths = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
                + RuntimeEnvironment.getApplication().getPackageName() + ".library.db/fetch_swings_organizedid/" + organize
                + "/0"), null, null, null, null)) {
            // With no rows, isAfterLast is already true and the list stays empty.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                paths.add(c.getString(c.getColumnIndexOrThrow("Path")));
        }
        return paths;
    }

    @Test
    public void trimTheOriginalOrSaveANewClip() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("swing_a.mp4", "Swing A", 7, "testsrc");
        storeSwing("swing_b.3gp", "Swing B", 2, "testsrc");
        File movies = new File(StorageManager.getMovieDirectory());
        // Each source is given a duration of 2000 ms and no preparation delay, so the shadow
        // player can prepare it when the trim screen opens it.
        for (String name : new String[] {"swing_a.mp4", "swing_b.3gp"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(movies, name).getPath()),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));

        // the captured .3gp, trimmed in place: it becomes swing_b.mp4, 0.5 to 1.5 s of it
        Activity detail = stored(dash, "Captured");
        Activity analyze = trim(detail, "Swing B", 0, "0.5", "1.5");
        assertEquals(AnalyzeActivity.class, analyze.getClass());
        assertEquals(new File(movies, "swing_b.mp4").getPath(), movie(0).moviePath);
        assertEquals(1.0f, movie(0).duration, 0.05f);
        assertEquals(Arrays.asList("swing_b.mp4"), paths(2));
        assertFalse(new File(movies, "swing_b.3gp").exists());
        AppHost.screenshot(analyze, new File("target/shots/trimmed.png"));
        AppHost.back(analyze);

        // the .mp4 kept, its 1.2 to 1.7 s saved as a new clip with a row of its own
        detail = stored(dash, "Imported");
        analyze = trim(detail, "Swing A", 1, "1.2", "1.7");
        assertEquals(0.5f, movie(0).duration, 0.05f);
        List<String> imported = paths(7);
        assertEquals(2, imported.size());
        assertTrue(imported.contains("swing_a.mp4"));
        assertTrue(imported.contains(new File(movie(0).moviePath).getName()));
        assertTrue(new File(movies, "swing_a.mp4").exists());
    }

    /** The frame that a movie handle holds, as the analyzer copies it into a bitmap. */
    static Bitmap decoded(long m, int rows) {
        // The line size is in bytes, and 4 bytes make one ARGB pixel, so the bitmap width is the
        // line size / 4.
        int linesize = AnalyzeActivity.getOutputLinesize(m);
        ByteBuffer buffer = ByteBuffer.allocateDirect(linesize * rows);
        assertEquals(0, AnalyzeActivity.getBitmapBuffer(m, buffer.asIntBuffer(), (byte) 0));
        Bitmap b = Bitmap.createBitmap(linesize / 4, rows, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(buffer);
        return b;
    }

    @Test
    public void decodingCallsSeekStepAndFindKeyFrames() throws Exception {
        String path = makeVideo("rules.mp4", "testsrc").getAbsolutePath();
        SharedObjects.loadAnalysisSo();
        // A file that cannot be opened gives a handle of 0.
        assertEquals(0, AnalyzeActivity.openMovie(path + ".missing", 0, 0f));
        long m = AnalyzeActivity.openMovie(path, 0, 0f);
        assertTrue(m != 0);
        assertEquals(2f, AnalyzeActivity.getDuration(m), 0.001f);
        assertEquals(320, AnalyzeActivity.getMovieWidth(m));
        assertEquals(240, AnalyzeActivity.getMovieHeight(m));
        assertEquals(320 * 4, AnalyzeActivity.getOutputLinesize(m));
        assertEquals(0f, AnalyzeActivity.getPosition(m), 0f);
        assertFrame(decoded(m, 240), "rules.mp4", 0);

        // offsets are thousandths of the duration; key frames are at 0, 0.5, 1.0 and 1.5 s
        assertEquals(500, AnalyzeActivity.detectKeyFrame(m, 600));
        assertEquals(250, AnalyzeActivity.detectKeyFrame(m, 499));
        // With its last argument 1 the seek lands on the key frame, 1.0 s; with 0 it lands on the
        // exact time, 1.2 s.
        assertEquals(0, AnalyzeActivity.seekMovie(m, 600, 1));
        assertEquals(1.0f, AnalyzeActivity.getPosition(m), 0.001f);
        assertEquals(0, AnalyzeActivity.seekMovie(m, 600, 0));
        assertEquals(1.2f, AnalyzeActivity.getPosition(m), 0.001f);
        assertFrame(decoded(m, 240), "rules.mp4", 1.2f);

        // a step forward is one frame; a step back over a key frame decodes from the one before
        assertEquals(0, AnalyzeActivity.stepMovie(m));
        // 1.2 s is frame 36, so one step forward reaches frame 37.
        assertEquals(37 / 30f, AnalyzeActivity.getPosition(m), 0.001f);
        // 500 is 1.0 s, which is a key frame, so the step back to 29/30 s has to decode forward
        // from the key frame at 0.5 s.
        AnalyzeActivity.seekMovie(m, 500, 0);
        assertEquals(0, AnalyzeActivity.stepRMovie(m));
        assertEquals(29 / 30f, AnalyzeActivity.getPosition(m), 0.001f);
        assertFrame(decoded(m, 240), "rules.mp4", 29 / 30f);
        // Teach steps back the given number of frames, here 5, from 29 to 24.
        assertEquals(0, AnalyzeActivity.stepRMovieTeach(m, 5));
        assertEquals(24 / 30f, AnalyzeActivity.getPosition(m), 0.001f);

        // the ends: the last frame stays on a step forward, the first on a step back (both say 1)
        AnalyzeActivity.seekMovie(m, 1000, 0);
        assertEquals(59 / 30f, AnalyzeActivity.getPosition(m), 0.001f);
        assertEquals(1, AnalyzeActivity.stepMovie(m));
        assertEquals(59 / 30f, AnalyzeActivity.getPosition(m), 0.001f);
        AnalyzeActivity.seekMovie(m, 0, 0);
        assertEquals(1, AnalyzeActivity.stepRMovie(m));
        assertEquals(0f, AnalyzeActivity.getPosition(m), 0f);
        Bitmap upright = decoded(m, 240);
        AnalyzeActivity.closeMovie(m);

        // orientation 1 turns the picture a quarter clockwise: rows of 240 pixels, 320 of them
        m = AnalyzeActivity.openMovie(path, 1, 0f);
        // Turned, a row holds 240 pixels, so the line size is 240 * 4 = 960.
        assertEquals(240 * 4, AnalyzeActivity.getOutputLinesize(m));
        Bitmap turned = decoded(m, 320);
        for (int[] p : new int[][] {{10, 20}, {200, 100}, {300, 230}})
            assertEquals(upright.getPixel(p[0], p[1]), turned.getPixel(239 - p[1], p[0]));
        AnalyzeActivity.closeMovie(m);
    }
}
