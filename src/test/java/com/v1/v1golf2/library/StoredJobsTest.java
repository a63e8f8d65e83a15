/*
 * Robolectric tests that seed swings the way a capture keeps them and then walk the Stored
 * screens, the preview, the voice memo recorder and an NFC beam. storeSwing copies a fixture movie
 * into the movie folder, writes a thumbnail and inserts the swing's row through the app's content
 * provider. The screens are then reached by taps: open taps a text and waits for the next screen
 * to show an expected text, preview chains these down to a swing's Preview, and page waits for the
 * pager's resumed fragment. titles trims a screen's texts down to swing descriptions, so lists can
 * be compared after sorting, deleting or editing.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.LockerPaths;

/** Stored videos, the preview, the voice memo and Beam, each from the app's start. */
@RunWith(AppTestRunner.class)
public class StoredJobsTest {

    /** A swing kept on the device as a capture keeps it: the video in the movie folder and its row. */
    static void storeSwing(String name, String desc, int type, int label, long date) throws Exception {
        // Files.copy without a replace option throws if the target exists, so each swing name must
        // be unique within a test.
        Files.copy(Paths.get("stubs/server/data/swings/swing.mp4"), Paths.get(StorageManager.getProperFilePath(name)));
        ContentValues cv = new ContentValues();
        // SwingID is the name without its extension, e.g. "cap2.mp4" gives "cap2", which the
        // preview later shows as "[cap2]".
        cv.put("SwingID", name.substring(0, name.lastIndexOf('.')));
        cv.put("Path", name);
        cv.put("Description", desc);
        cv.put("StatusID", "0");
        cv.put("InstructorName", "1");
        cv.put("Date", date);
        cv.put("AcademyID", "0");
        // Thumb holds the thumbnail path; the next lines write a 64x48 green JPEG there so the
        // list and preview have an image to load.
        cv.put("Thumb", StorageManager.getThumbnail(name));
        Bitmap thumb = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(StorageManager.getThumbnail(name))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        cv.put("DeleteFlag", false);
        cv.put("Organize", label);
        cv.put("SwingType", type);
        cv.put("AccountID", "0");
        cv.put("AccountID_ISA", "0");
        cv.put("Downloaded_Flag", 1);
        cv.put("Orientation", 0);
        cv.put("StoreID", 0);
        // The row goes in through the provider's create_video URI, whose authority is the package
        // name plus ".library.db".
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".library.db/create_video"), cv);
    }

    /** Taps the text and returns the screen it opens, once that shows the other text. */
    static Activity open(Activity from, String text, String shows) {
        // Waiting for the expected text lets later taps find rows that the screen loads
        // asynchronously.
        AppHost.tap(from, text);
        Activity screen = AppHost.next(from);
        AppHost.waitFor(() -> AppHost.texts(screen).contains(shows));
        return screen;
    }

    /** Dashboard → Stored → Captured → the swing's row → Preview. */
    static Activity preview(Activity dash, String swing) {
        // The inner open reaches Stored once "Captured" shows; the outer one opens Captured once
        // the swing's row is listed.
        Activity captured = open(open(dash, dash.getString(R.string.stored), "Captured"), "Captured", swing);
        AppHost.tap(captured, swing);
        AppHost.press(captured, dash.getString(R.string.preview));
        return AppHost.next(captured);
    }

    /** The dialog's single-choice item, as a tap on it. */
    static void choose(int item) {
        // Idling the main looper after the click lets the choice take effect before the caller
        // asserts.
        shadowOf(AppHost.dialog()).clickOnItem(item);
        AppHost.idle(0);
    }

    static List<String> titles(Activity screen) {
        List<String> t = new ArrayList<>(AppHost.texts(screen));
        // Keeps texts of a capitalised word, a space, then lowercase words, commas or spaces:
        // "Bravo range, windy" stays, while "Captured", "All" and counts like "3" are dropped.
        t.removeIf(s -> !s.matches("[A-Z][a-z]+ [a-z][a-z, ]*"));
        return t;
    }

    @Test
    public void storedLabelsSortAndDelete() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("cap1.mp4", "Bravo range", 2, 2, 1700000000L);
        storeSwing("cap2.mp4", "Alpha tee", 2, 2, 1700100000L);
        storeSwing("cap3.mp4", "Charlie drill", 2, 2, 1700050000L);
        storeSwing("imp1.mp4", "Imported one", 7, 7, 1700200000L);
        Activity stored = open(dash, dash.getString(R.string.stored), "Captured");
        // Each label is followed by its count; three captured swings plus one imported give All 4.
        assertEquals(List.of("All", "4", "Captured", "3", "Imported", "1", "Stored"), AppHost.texts(stored));
        Activity captured = open(stored, "Captured", "Charlie drill");
        assertEquals(List.of("Alpha tee", "Bravo range", "Charlie drill"), titles(captured));
        // The asserted orders are description ascending by default, then descending, then Date
        // oldest first (1700000000, 1700050000, 1700100000) and finally newest first.
        AppHost.menu(captured, 0);
        choose(1);
        AppHost.waitFor(() -> titles(captured).equals(List.of("Charlie drill", "Bravo range", "Alpha tee")));
        AppHost.menu(captured, 0);
        choose(2);
        AppHost.waitFor(() -> titles(captured).equals(List.of("Bravo range", "Charlie drill", "Alpha tee")));
        AppHost.menu(captured, 0);
        choose(3);
        AppHost.waitFor(() -> titles(captured).equals(List.of("Alpha tee", "Charlie drill", "Bravo range")));

        // long press one, tap another, Delete from the action bar, Yes
        ListView list = captured.findViewById(android.R.id.list);
        // After the last sort, row 0 is Alpha tee (cap2); checking it starts the list's choice
        // action mode.
        list.setItemChecked(0, true);
        // Tapping Charlie drill adds it to the selection; the next line invokes Delete on the
        // action mode held in the ListView's mChoiceActionMode field, and Yes confirms it.
        AppHost.tap(captured, "Charlie drill");
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> titles(captured).equals(List.of("Bravo range")));
        // The deleted swing's movie file goes too, while the kept swing's file stays.
        assertFalse(new File(StorageManager.getProperFilePath("cap2.mp4")).exists());
        assertTrue(new File(StorageManager.getProperFilePath("cap1.mp4")).exists());
        AppHost.returnTo(stored);
        // Counts drop with the deletion: All 2, Captured 1, Imported still 1.
        assertEquals(List.of("All", "2", "Captured", "1", "Imported", "1", "Stored"), AppHost.texts(stored));
    }

    @Test
    public void previewEditLabelSwipeAndComments() throws Exception {
        String email = "preview@example.com";
        Activity dash = LockerJobsTest.logIn(email);
        storeSwing("cap1.mp4", "Bravo range", 2, 2, 1700000000L);
        storeSwing("cap2.mp4", "Alpha tee", 2, 2, 1700100000L);
        Activity preview = preview(dash, "Alpha tee");
        assertEquals("Alpha tee", preview.getActionBar().getTitle());
        assertTrue(((ImageView) page(preview).findViewById(R.id.image1)).getDrawable() != null);
        // The date line shows the stored Date formatted, then the SwingID in brackets.
        assertEquals("November 16, 2023 2:00AM\n[cap2]", text(page(preview), R.id.swing_date));
        assertEquals("Captured", text(page(preview), R.id.swing_label));

        // Swiping left moves to the other stored swing, and the action bar title follows it.
        AppHost.swipeLeft(preview.findViewById(R.id.preview_viewpager));
        assertEquals("Bravo range", preview.getActionBar().getTitle());
        ((EditText) page(preview).findViewById(R.id.desc_box)).setText("Bravo range, windy");
        page(preview).findViewById(R.id.spinner1).performClick();
        // Item 5 of the label dialog is Favorites, as the next assertion checks.
        choose(5);
        assertEquals("Favorites", text(page(preview), R.id.swing_label));
        AppHost.back(preview);
        // After Back, the edited description and the new label appear in Stored: Favorites 1,
        // Captured down to 1.
        Activity stored = open(dash, dash.getString(R.string.stored), "Favorites");
        assertEquals(List.of("All", "2", "Captured", "1", "Favorites", "1", "Stored"), AppHost.texts(stored));
        assertEquals(List.of("Bravo range, windy"), titles(open(stored, "Favorites", "Bravo range, windy")));

        // the comment page of an analyzed lesson in the locker
        String lesson = LockerPaths.addSwing(email, "Iron lesson", "3", "2024-03-02T10:00:00Z", "2001", "swing.wmv");
        Activity locker = LockerJobsTest.locker(dash);
        Activity analyzed = LockerJobsTest.rowButton(locker, "Analyzed", "Iron lesson", dash.getString(R.string.preview));
        Activity lessonPreview = AppHost.next(analyzed);
        // The comment WebView's URL is built from the lesson's SwingID and the account email;
        // fetching it must return a page with the lesson title.
        WebView comments = page(lessonPreview).findViewById(R.id.commentView);
        String url = shadowOf(comments).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.forum-host.example/Academy/include/_muut_mobile_dark.php?SwingID="
                + lesson + "&") && url.contains("&email=" + email + "&"));
        page(lessonPreview).findViewById(R.id.comment).performClick();
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h3>Iron lesson</h3>"));
    }

    @Test
    public void voiceMemo() throws Exception {
        Activity dash = AppHost.start();
        storeSwing("cap1.mp4", "Bravo range", 2, 2, 1700000000L);
        shadowOf(dash.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone hands over 16-bit mono samples at 44.1 kHz as they come, as a device's does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as a real microphone takes to fill the buffer at 2 bytes per
                    // sample, e.g. 4410 bytes at 44100 Hz take 4410*1000/88200 = 50 ms.
                    Thread.sleep(size * 1000L / (2 * CaptureAudioFragment.SAMPLE_RATE));
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes.
                    return 0;
                }
                // Fills a repeating byte ramp, so the memo is not silence.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i * 7);
                return size;
            }
        });
        Activity preview = preview(dash, "Bravo range");
        page(preview).findViewById(R.id.record_audio).performClick();
        AppHost.idle(0);
        AppHost.press(preview, dash.getString(R.string.audio_record));
        // The real sleep lets the recording thread run about a second before the looper is idled
        // and Stop pressed.
        Thread.sleep(1000);
        AppHost.idle(1000);
        AppHost.press(preview, dash.getString(R.string.audio_stop));
        File memo = new File(StorageManager.getGenericDirectory(), "cap1.pcm");
        long bytes = memo.length();
        // One second of 16-bit mono at 44.1 kHz is 88200 bytes; the bounds allow roughly half a
        // second to two seconds.
        assertTrue(bytes + " bytes", bytes > 44100 && bytes < 4 * 44100);   // about a second
        assertTrue(AppHost.texts(preview).contains(dash.getString(R.string.audio_saved) + " (1 s)"));

        // the memo file can't be made (a folder holds its name): the screen says so and offers Record again
        assertTrue(memo.delete() && memo.mkdir());
        AppHost.press(preview, dash.getString(R.string.audio_record));
        AppHost.waitFor(() -> AppHost.texts(preview).contains(dash.getString(R.string.audio_failed)));
        assertTrue(AppHost.texts(preview).contains(dash.getString(R.string.audio_record)));
    }

    @Test
    public void beamedSwingIsDownloaded() throws Exception {
        String friend = LockerPaths.account("friend@example.com", "secret1");
        String swing = LockerPaths.addSwing("friend@example.com", "Friend's drive", "0", "2024-03-01T10:00:00Z", "ALL", "swing.mp4");
        Activity dash = AppHost.start();
        // Registers file-system stats for the movie folder, so StatFs queries about it report free
        // space.
        org.robolectric.shadows.ShadowStatFs.registerStats(StorageManager.getMovieDirectory(), 100000, 50000, 50000);
        // another phone beams its swing: "swingID/accountID/desc/type/path"
        byte[] payload = (swing + "/" + friend + "/Friend's drive/9/" + swing + ".mp4").getBytes(StandardCharsets.UTF_8);
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/com.v1.v1golf2", payload));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.v1.v1golf2")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
        // The NDEF_DISCOVERED intent with the app's MIME type starts the Beam screen, which then
        // starts the download screen.
        Activity beam = AppHost.launch(nfc);
        assertTrue(beam instanceof Beam);
        Activity download = AppHost.next(beam);
        // The download screen finishes once the file is in, having started ViewVideo for it.
        AppHost.waitFor(download::isFinishing);
        Intent viewer = shadowOf(download).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), viewer.getComponent().getClassName());
        // The downloaded movie has the length of the server's fixture swing.
        assertEquals(new File("stubs/server/data/swings/swing.mp4").length(),
                new File(StorageManager.getProperFilePath(swing + ".mp4")).length());

        Activity stored = open(dash, dash.getString(R.string.stored), dash.getString(R.string.beamed));
        // The beamed swing gets its own label with count 1 alongside All.
        assertEquals(List.of("All", "1", dash.getString(R.string.beamed), "1", "Stored"), AppHost.texts(stored));
        open(stored, dash.getString(R.string.beamed), dash.getString(R.string.beamed_video));
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The page the preview's pager shows (the one resumed), once it shows one. */
    static View page(Activity preview) {
        // The pager fragment is found by its tag; its child fragment manager holds the page
        // fragments.
        Fragment pager = ((FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag("pagerFragment");
        View[] page = new View[1];
        // Neighbouring pages can be created but not resumed, so only a resumed fragment counts; if
        // several were resumed, the last one in the list would win.
        AppHost.waitFor(() -> {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                if (f.isResumed()) page[0] = f.getView();
            }
            return page[0] != null;
        });
        // A one-element array carries the view out of the lambda, which can only capture
        // effectively final locals.
        return page[0];
    }
}
