/*
 * Drives the app's storage jobs through its own screens: backup and restore through a folder
 * picker, clearing data from the capture settings, SyncData and CopyData imports, the merge
 * screens, the deep-link Inject screen and the content provider's query paths. Tests build state
 * with the static helpers at the end, which write files and insert rows through the provider.
 * Results are read back from the Stored screen's label counts, from files on disk or from provider
 * cursors. pickFolder, clearData and storedCounts each walk from the Dashboard, so they need the
 * activity that AppHost.start returned. Background jobs are awaited by polling, either for their
 * closing toast or until no thread with the job's name is alive.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StorageJobsTest {

    /**
     * Base of every provider URI here; row appends create_video and column appends a query path,
     * so the trailing slash is needed.
     */
    private static final String DB = "content://com.v1.v1golf2.library.db/";

    @Test
    public void backUpClearAndRestoreBringBothSwingsBack() throws Exception {
        Activity dash = AppHost.start();
        makeSwing(dash, "swing1");
        makeSwing(dash, "swing2");
        // Written outside the app's folders and read back after clearData, to show that clearing
        // leaves unrelated external files in place.
        File outside = write(new File(Environment.getExternalStorageDirectory(), "Download/keep.txt"), "mine");
        // Stored lists each label followed by its count, so two made swings give All 2 and
        // Captured 2.
        assertEquals(Arrays.asList("All", "2", "Captured", "2"), storedCounts(dash));

        // The picker answers with a tree over this cache folder; backup creates V1 pro inside it,
        // and that V1 pro folder is then picked for the restore.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        chosen.mkdirs();
        // In the backup dialog the positive button leads to backup and the neutral one to restore;
        // the thread name is what pickFolder waits on.
        pickFolder(dash, DialogInterface.BUTTON_POSITIVE, chosen, "BackupThread");
        File saved = new File(chosen, "V1 pro");
        assertTrue(new File(saved, "Movies/swing2.mp4").exists());
        // Each provider row is saved as a JSON file named after its swing, holding its Path value.
        assertTrue(read(new File(saved, "JSONs/swing1.json")).contains("\"Path\":\"swing1.mp4\""));

        clearData(dash);
        assertFalse(new File(StorageManager.getMovieDirectory(), "swing1.mp4").exists());
        assertEquals("mine", read(outside));
        // With no rows left, Stored shows only the All label with zero.
        assertEquals(Arrays.asList("All", "0"), storedCounts(dash));

        pickFolder(dash, DialogInterface.BUTTON_NEUTRAL, saved, "RestoreThread");
        assertEquals(Arrays.asList("All", "2", "Captured", "2"), storedCounts(dash));
        assertTrue(new File(StorageManager.getMovieDirectory(), "swing1.mp4").exists());
    }

    @Test
    public void backUpSkipsAMovieWithoutARowAndFoldersThatClearingRemoved() throws Exception {
        Activity dash = AppHost.start();
        makeSwing(dash, "swing1");
        // A movie with no provider row: backup still copies the file but writes no JSON for it, so
        // the JSONs folder holds swing1.json alone.
        write(new File(StorageManager.getMovieDirectory(), "orphan.mp4"), "no row");
        File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first");
        first.mkdirs();
        pickFolder(dash, DialogInterface.BUTTON_POSITIVE, first, "BackupThread");
        assertEquals(Arrays.asList("swing1.json"), Arrays.asList(new File(first, "V1 pro/JSONs").list()));
        assertTrue(new File(first, "V1 pro/Movies/orphan.mp4").exists());
        assertTrue(new File(first, "V1 pro/Generic").isDirectory());

        clearData(dash);
        File second = new File(RuntimeEnvironment.getApplication().getCacheDir(), "second");
        second.mkdirs();
        pickFolder(dash, DialogInterface.BUTTON_POSITIVE, second, "BackupThread");
        // After clearData the backed-up Movies folder is empty while Generic still has content.
        assertEquals(0, new File(second, "V1 pro/Movies").list().length);
        assertTrue(new File(second, "V1 pro/Generic").list().length > 0);
    }

    @Test
    public void restoreNeedsAllFourFoldersAndACancelledPickerChangesNothing() throws Exception {
        Activity dash = AppHost.start();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        // This picked folder holds only Movies and JSONs, and the restore from it imports nothing,
        // as the zero count at the end shows.
        write(new File(picked, "Movies/swing9.mp4"), "movie");
        write(new File(picked, "JSONs/swing9.json"), "{\"SwingID\":\"swing9\"}");
        pickFolder(dash, DialogInterface.BUTTON_NEUTRAL, picked, "RestoreThread");

        AppHost.tap(dash, dash.getString(R.string.settings));
        Activity settings = AppHost.next(dash);
        AppHost.scrollTo(settings, settings.getString(R.string.set_backup));
        AppHost.tap(settings, settings.getString(R.string.set_backup));
        AppHost.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // A cancelled picker result with no data intent; afterwards swing9 is absent and Stored
        // stays at All 0.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(new File(StorageManager.getMovieDirectory(), "swing9.mp4").exists());
        assertEquals(Arrays.asList("All", "0"), storedCounts(dash));
    }

    @Test
    public void syncDataImportsTheSavedDatabaseAndTheGenericFolders3gpFiles() throws Exception {
        Activity dash = AppHost.start();
        makeSwing(dash, "swing1");
        // Dashboard menu entry 2 puts v1android into the generic folder while only swing1 exists;
        // swing2 and the two 3gp files are added after it.
        AppHost.menu(dash, 2);
        File generic = new File(StorageManager.getGenericDirectory());
        assertTrue(new File(generic, "v1android").exists());
        write(new File(generic, "range1.3gp"), "one");
        write(new File(generic, "range2.3gp"), "two");
        makeSwing(dash, "swing2");

        Activity sync = AppHost.launch(new Intent(dash, SyncData.class));
        assertEquals(dash.getString(R.string.syncdata1), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The import is awaited by polling for the syncdata4 toast, after which SyncData must be
        // finishing.
        AppHost.waitFor(() -> dash.getString(R.string.syncdata4).equals(AppHost.toast()));
        assertTrue(sync.isFinishing());
        // After the sync there are three rows: one under Captured and two under Synced.
        assertEquals(Arrays.asList("All", "3", "Captured", "1", "Synced", "2"), storedCounts(dash));
    }

    @Test
    public void copyDataCopiesTheOldFolderThenOpensTheMerge() throws Exception {
        Activity dash = AppHost.start();
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old");
        write(new File(old, "old1.mp4"), "old movie");
        // The old folder is passed in the oldDirectory extra; its file ends up at the top of
        // external storage, and MergeData is started next.
        Activity copy = AppHost.launch(new Intent(dash, CopyData.class).putExtra("oldDirectory", old.getPath()));
        assertEquals(dash.getString(R.string.syncdata5), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> dash.getString(R.string.syncdata8).equals(AppHost.toast()));
        assertEquals("old movie", read(new File(Environment.getExternalStorageDirectory(), "old1.mp4")));
        assertEquals(MergeData.class.getName(), shadowOf(copy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mergeScreensAreDisabledAsTheCodeLeavesThem() throws Exception {
        Activity dash = AppHost.start();
        makeSwing(dash, "swing1");
        // MergeData2 finishes at once, and launching MergeData throws a RuntimeException with a
        // fixed message; the catch checks that message, and the later count shows swing1
        // untouched.
        assertTrue(AppHost.launch(new Intent(dash, MergeData2.class)).isFinishing());
        try {
            AppHost.launch(new Intent(dash, MergeData.class));
            throw new AssertionError("MergeData ran");
        } catch (RuntimeException e) {
            assertEquals("do not execute MergeData", e.getMessage());
        }
        assertEquals(Arrays.asList("All", "1", "Captured", "1"), storedCounts(dash));
    }

    @Test
    public void injectStoresTheDeepLinksAffiliateAndAcademyThenShowsTheSplash() {
        Activity dash = AppHost.start();
        // The link's first two path segments become AffiliateID and AcademyID, then SplashScreen
        // is started with methodName Inject and Inject finishes.
        Activity inject = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://v1golf.example/77/ACAD7/GOLF"))
                .setClass(dash, Inject.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dash);
        assertEquals("77", prefs.getString("AffiliateID", ""));
        assertEquals("ACAD7", prefs.getString("AcademyID", ""));
        Intent splash = shadowOf(inject).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertEquals("Inject", splash.getStringExtra("methodName"));
        assertTrue(inject.isFinishing());

        inject = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://v1golf.example/-2/ACAD2/GOLF"))
                .setClass(dash, Inject.class));
        assertEquals("77", prefs.getString("AffiliateID", ""));
        assertEquals("ACAD7", prefs.getString("AcademyID", ""));   // "-2" commits nothing
        // No activity is started for the rejected link either.
        assertEquals(null, shadowOf(inject).getNextStartedActivity());
    }

    @Test
    public void providerQueriesFilterSortAndCountAsTheScreensRead() {
        Activity dash = AppHost.start();
        ContentResolver resolver = dash.getContentResolver();
        // Seven rows over SwingType 10, 4, 9 and 2, Organize 10, 4, 9 and 17, StatusID 0 or 3 and
        // ISA 0 or 7; each query below selects a subset of them.
        row(resolver, "A[ iron model", 10, "0", "0", 300, 10);
        row(resolver, "Driver model", 10, "0", "0", 100, 10);
        row(resolver, "Iron drill", 4, "0", "0", 200, 4);
        row(resolver, "Lesson one", 9, "0", "7", 100, 9);
        row(resolver, "Lesson two", 9, "0", "7", 200, 9);
        row(resolver, "Analyzed three", 9, "3", "7", 300, 9);
        row(resolver, "Beamed swing", 2, "0", "0", 100, 17);

        // With filter $ both SwingType 10 rows come back; sort code 0 gives A[ iron model first,
        // and code 2 gives the pair in the other order.
        assertEquals(Arrays.asList("A[ iron model", "Driver model"), column(resolver, "fetch_models/$/0", "Description"));
        assertEquals(Arrays.asList("Driver model", "A[ iron model"), column(resolver, "fetch_models/$/2", "Description"));
        // A filter word keeps only descriptions containing it: iron matches A[ iron model, and the
        // bracket in the name does not stop the match.
        assertEquals(Arrays.asList("A[ iron model"), column(resolver, "fetch_models/iron/0", "Description"));
        assertEquals(Arrays.asList("A[ iron model"), column(resolver, "fetch_models_v1gp/$/1", "Description"));
        assertEquals(Arrays.asList("Driver model"), column(resolver, "fetch_models_nonv1gp/$/3", "Description"));
        assertEquals(Arrays.asList("Iron drill"), column(resolver, "fetch_drills/dri/0", "Description"));
        // Only the two Lesson rows of account 0 and ISA 7 match, returned as two then one;
        // Analyzed three, also ISA 7, lacks the word.
        assertEquals(Arrays.asList("Lesson two", "Lesson one"), column(resolver, "fetch_swing_desc/0/7/Lesson/1", "Description"));
        // The ISA 7 rows grouped by StatusID into counted headers: two rows of status 0 give New
        // (2) and the one of status 3 gives Analyzed (1).
        assertEquals(Arrays.asList("New (2)", "Analyzed (1)"), column(resolver, "fetch_statusids2/0/7", "StatusIDHeader"));
        assertEquals(Arrays.asList("Analyzed three"), column(resolver, "fetch_swing_statusid/0/7/3/0", "Description"));
        // Counts over all seven rows by Organize: 10 twice gives Models (2), 9 three times gives
        // Locker (3), and 4 and 17 once each give the two single counts.
        assertEquals(Arrays.asList("All (7)", "Drills (1)", "Locker (3)", "Models (2)", "Beamed (1)"),
                column(resolver, "fetch_used_labels2", "OrganizeHeader"));

        // With no logged-in user the locker path answers one placeholder row.
        assertEquals("Locker not available", column(resolver, "locker", "name").get(0));
        PreferenceManager.getDefaultSharedPreferences(dash).edit().putString("LoggedInUser", "0")
                .putString("LoggedInUser_ISA", "7").commit();
        // Once LoggedInUser is 0 and LoggedInUser_ISA is 7, the locker lists that account's three
        // ISA 7 rows, in the order of their dates 300, 200 and 100.
        assertEquals(Arrays.asList("Analyzed three", "Lesson two", "Lesson one"), column(resolver, "locker", "name"));
    }

    /** A captured swing as the camera leaves it: the movie and its thumbnail, and a row through the provider. */
    static void makeSwing(Context context, String name) throws IOException {
        write(new File(StorageManager.getMovieDirectory(context), name + ".mp4"), "movie " + name);
        write(new File(StorageManager.getImageDirectory(context), name + ".jpg"), "thumb " + name);
        // The row's id, path and description are the movie file name; Organize 2 is what Stored
        // counts under Captured.
        row(context.getContentResolver(), name + ".mp4", 2, "0", "0", 1700000000L, 2);
    }

    /** Dashboard, Stored: the labels with their counts, as the list shows them. */
    static List<String> storedCounts(Activity dash) {
        // Each call opens a new Stored activity from the Dashboard.
        AppHost.tap(dash, dash.getString(R.string.stored));
        Activity stored = AppHost.next(dash);
        ListView list = stored.findViewById(android.R.id.list);
        // The list fills in the background, so this waits for a first row and then idles 100 ms
        // for the rest.
        AppHost.waitFor(() -> list.getCount() > 0);
        AppHost.idle(100);
        List<String> texts = AppHost.texts(stored);
        // Everything from the last Stored text on is dropped, leaving the label and count pairs.
        return texts.subList(0, texts.lastIndexOf(dash.getString(R.string.stored)));
    }

    /** Settings, Backup and restore, then the given button; the picker answers with the folder. */
    static void pickFolder(Activity dash, int button, File folder, String thread) {
        AppHost.tap(dash, dash.getString(R.string.settings));
        Activity settings = AppHost.next(dash);
        AppHost.scrollTo(settings, settings.getString(R.string.set_backup));
        AppHost.tap(settings, settings.getString(R.string.set_backup));
        AppHost.dialogButton(button);
        // Settings must have asked for a document-tree picker for result; the test answers with a
        // tree URI over the folder from FolderTreeProvider.treeOf.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderTreeProvider.treeOf(folder)));
        // The job counts as done once no live thread carries the given name.
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)));
    }

    /** Capture, its settings, "Use internal storage": ClearData asks, and the user says yes. */
    static void clearData(Activity dash) {
        // Capture is reached with the camera feature reported and camera, audio and storage
        // permissions granted.
        shadowOf(dash.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.tap(dash, dash.getString(R.string.capture));
        Activity capture = AppHost.next(dash);
        capture.findViewById(R.id.settings_button).performClick();
        Activity captureSettings = AppHost.next(capture);
        AppHost.tap(captureSettings, captureSettings.getString(R.string.use_internal));
        // Choosing internal storage opens ClearData, whose confirm message is checked and
        // accepted; the job ends with the cleardata4 toast.
        AppHost.next(captureSettings);
        assertEquals(dash.getString(R.string.cleardata1), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> dash.getString(R.string.cleardata4).equals(AppHost.toast()));
    }

    /** Inserts a locker row of account "0" through the provider, its description also its id and path. */
    static void row(ContentResolver resolver, String description, int swingType, String status, String isa,
            long date, int organize) {
        ContentValues cv = new ContentValues();
        // SwingID, Path and Thumb all take the description, so the description names the row
        // everywhere.
        for (String column : new String[] { "SwingID", "Path", "Thumb" }) {
            cv.put(column, description);
        }
        cv.put("Description", description);
        cv.put("StatusID", status);
        cv.put("InstructorName", "");
        cv.put("Date", date);
        cv.put("AcademyID", "0");
        cv.put("DeleteFlag", false);
        cv.put("Organize", organize);
        cv.put("SwingType", swingType);
        // AccountID is always 0 here; only AccountID_ISA varies between rows, which the account
        // filters in the queries rely on.
        cv.put("AccountID", "0");
        cv.put("AccountID_ISA", isa);
        cv.put("Downloaded_Flag", 1);
        cv.put("Orientation", 0);
        cv.put("StoreID", 0);
        resolver.insert(Uri.parse(DB + "create_video"), cv);
    }

    /** One column of what the provider answers for the path, row by row. */
    static List<String> column(ContentResolver resolver, String path, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(DB + path), null, null, null, null)) {
            // An empty cursor is after the last row at once, giving an empty list;
            // getColumnIndexOrThrow fails the test if the answer lacks the column.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are created first; Files.write then creates the file or
        // overwrites it with the UTF-8 bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
