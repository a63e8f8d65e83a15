package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.LibraryPaths;

/**
 * The library (Dashboard → Library): the Plus models, models and drills tabs filled from the
 * stand-in's library (stubs/server/data/library.txt), sorting, searching, and opening an item.
 */
@RunWith(AppTestRunner.class)
public class LibraryJobsTest {

    /**
     * The "1" prefix is part of the titles as shown.
     */
    static final List<String> PLUS = Arrays.asList("1[Plus] Iron - Tour Pro", "1[Plus] Driver - Tour Pro"); // newest first
    static final List<String> MODELS = Arrays.asList("Driver - Face On", "Iron - Down the Line", "Iron - Face On");
    static final List<String> DRILLS = Arrays.asList("Alignment Stick Drill", "Gate Putting Drill", "Towel Drill");

    /** Starts the app, taps Library and waits until the load that the screen starts has ended. */
    static LibraryActivity openLibrary() {
        Activity dashboard = AppHost.start();
        AppHost.online();
        AppHost.freeSpace();
        AppHost.tap(dashboard, dashboard.getString(R.string.library));
        LibraryActivity library = (LibraryActivity) AppHost.next(dashboard);
        // All three tab fragments must exist before rows() can look into any of them.
        AppHost.waitFor(() -> library.fragments.size() == 3);
        // 100 ms covers both the second tab and the first one shown 50 ms after it.
        AppHost.idle(100);   // finishLoad shows the second tab, then the first one 50 ms later
        return library;
    }

    /** The titles of the rows that a tab's list shows, once they are the expected ones (10 s at most). */
    static void assertRows(LibraryActivity library, int tab, List<String> expected) {
        // A timeout is swallowed on purpose. The assertEquals that follows reports what was shown
        // instead.
        try {
            AppHost.waitFor(() -> rows(library, tab).equals(expected));
        } catch (AssertionError timedOut) {
            // the comparison below tells what was shown instead
        }
        assertEquals(expected, rows(library, tab));
    }

    static View rowView(LibraryActivity library, int tab, int row) {
        // getChildAt counts the visible children, not adapter positions, so this works for rows on
        // screen only.
        return ((ListView) library.fragments.get(tab).getView().findViewById(android.R.id.list)).getChildAt(row);
    }

    static List<String> rows(LibraryActivity library, int tab) {
        List<String> out = new ArrayList<>();
        View page = library.fragments.get(tab).getView();
        ListView list = page == null ? null : page.findViewById(android.R.id.list);
        // A tab that is not shown reads as empty. assertRows therefore waits until its tab is
        // displayed.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        }
        return out;
    }

    @Test
    public void libraryFillsItsThreeTabsAndPullToRefreshLoadsAgain() {
        // Only requests made after this point are checked, since earlier tests add to the same
        // log.
        int asked = LibraryPaths.requests().size();
        LibraryActivity library = openLibrary();

        assertTrue(AppHost.texts(library).containsAll(Arrays.asList("PLUS MODELS", "MODELS", "DRILLS")));
        assertRows(library, 0, PLUS);
        assertRows(library, 1, MODELS);
        AppHost.tap(library, "DRILLS");
        assertRows(library, 2, DRILLS);
        List<String> sent = LibraryPaths.requests().subList(asked, LibraryPaths.requests().size());
        // AcademyID is empty until the user has an academy.
        String params = "?App=V1Golf&SportID=1&ModelsAccount=0&AcademyID=&PurchaseAccount=0";
        assertTrue(sent.toString(), sent.contains("secure.swingvault.example/android/xml_locker_md_new2.asp" + params));
        assertTrue(sent.toString(), sent.contains("secure.swing-locker.example/android/xml_locker_md_new2.asp" + params));
        assertTrue(sent.toString(), sent.contains("secure.swing-lessons.example/android/xml_locker_md_v1gp.asp"));

        // An upload to an academy keeps it as the user's academy; a pull on the models tab loads
        // the list again and adds that academy's model.
        android.preference.PreferenceManager.getDefaultSharedPreferences(library).edit().putString("AcademyID", "2001").commit();
        String academyParams = "?App=V1Golf&SportID=1&ModelsAccount=0&AcademyID=2001&PurchaseAccount=0";
        // With the academy set, the models list is asked of another host.
        pull(library, "MODELS", 1, "secure.content.example/android/xml_locker_md_new2.asp" + academyParams);
        assertRows(library, 1, Arrays.asList("Driver - Face On", "Iron - Down the Line", "Iron - Face On", "Wedge - Academy Pro"));
        pull(library, "DRILLS", 2, "secure.drillserver.example/android/xml_locker_md_new2.asp" + academyParams);
        assertRows(library, 2, DRILLS);
        // The plus tab's request carries no parameters, before or after the academy is set.
        pull(library, "PLUS MODELS", 0, "media.example/android/xml_locker_md_v1gp.asp");
        assertRows(library, 0, PLUS);
    }

    /** Shows a tab, pulls its list down and waits until the list has been asked for again and the spinner stops. */
    static void pull(LibraryActivity library, String tab, int page, String request) {
        AppHost.tap(library, tab);
        SwipeRefreshLayout layout = library.fragments.get(page).getView().findViewById(R.id.pull_to_refresh_listview);
        // The same request may already be in the log, so its count grows rather than appears.
        int before = Collections.frequency(LibraryPaths.requests(), request);
        AppHost.pullToRefresh(layout);
        // This waits for both conditions: the new request, and the spinner stopped, so the list
        // has been refilled.
        AppHost.waitFor(() -> Collections.frequency(LibraryPaths.requests(), request) > before && !layout.isRefreshing());
    }

    @Test
    public void modelsSortInFourOrdersAndSearchByWord() {
        LibraryActivity library = openLibrary();
        AppHost.tap(library, "MODELS");
        assertRows(library, 1, MODELS);

        // Name orders group by the first five letters; date orders put the date first.
        List<List<String>> orders = Arrays.asList(MODELS,
                Arrays.asList("Driver - Face On", "Iron - Face On", "Iron - Down the Line"),
                Arrays.asList("Iron - Down the Line", "Driver - Face On", "Iron - Face On"),
                Arrays.asList("Iron - Face On", "Driver - Face On", "Iron - Down the Line"));
        // The item clicked is the index into orders. Ending on 0 leaves the default order, which
        // is checked again below.
        for (int order : new int[] {1, 2, 3, 0}) {
            AppHost.menu(library, 1);
            assertEquals(library.getString(R.string.sort), shadowOf(AppHost.dialog()).getTitle().toString());
            shadowOf(AppHost.dialog()).clickOnItem(order);
            assertRows(library, 1, orders.get(order));
        }

        AppHost.type(library, R.id.etSearch, "Iron");
        assertRows(library, 1, Arrays.asList("Iron - Down the Line", "Iron - Face On"));
        AppHost.type(library, R.id.etSearch, "Putter");
        // A word that matches nothing leaves an empty list, not the full one.
        assertRows(library, 1, new ArrayList<>());
        library.findViewById(R.id.closeButton).performClick();
        // Closing the search brings back every model in the default order.
        assertRows(library, 1, MODELS);
    }

    /** Launches the download screen that the library started, and returns what it opened once the file is in. */
    static Intent download(LibraryActivity library, String path, String swingId, int swingType) {
        // getNextStartedActivity consumes the intent, so it is read once here.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(DownloadEncodedVideo.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("Path"));
        assertEquals(swingId, intent.getStringExtra("SwingID"));
        assertEquals(swingType, intent.getIntExtra("SwingType", 0));
        Activity downloader = AppHost.launch(intent);
        AppHost.waitFor(() -> shadowOf(downloader).peekNextStartedActivity() != null);
        assertTrue(LibraryPaths.requests().contains("mobile-store.example/" + path));
        // More than 1000 bytes, so an empty or short reply counts as a failed download.
        assertTrue(new File(StorageManager.getProperFilePath(path)).length() > 1000);
        return shadowOf(downloader).getNextStartedActivity();
    }

    @Test
    public void tappedModelOrDrillIsDownloadedAndOpened() {
        LibraryActivity library = openLibrary();
        AppHost.tap(library, "MODELS");
        assertRows(library, 1, MODELS);
        android.net.ConnectivityManager network = library.getSystemService(android.net.ConnectivityManager.class);
        // Null capabilities make the active network count as offline.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), null);
        AppHost.tap(library, "Iron - Face On");
        assertEquals(library.getString(R.string.network_reconnect), AppHost.dialogMessage());
        // While offline, nothing is started.
        assertEquals(null, shadowOf(library).getNextStartedActivity());
        AppHost.online();
        AppHost.tap(library, "Iron - Face On");
        Intent analyze = download(library, "Models/iron_face_on.mp4", "1101", 10);
        assertEquals(AnalyzeActivity.class.getName(), analyze.getComponent().getClassName());
        assertEquals(10, analyze.getIntExtra("swing_type", 0));
        assertEquals("Models/iron_face_on.mp4", analyze.getStringExtra("Encoded_Path"));
        assertEquals("1101", analyze.getStringExtra("swing_id"));
        assertEquals("Iron - Face On", analyze.getStringExtra("desc"));

        // The tapped drill row, not the row bound last.
        AppHost.tap(library, "DRILLS");
        assertRows(library, 2, DRILLS);
        AppHost.tap(library, "Gate Putting Drill");
        // A drill opens ViewVideo, while a model opens AnalyzeActivity.
        Intent view = download(library, "Models/drill_gate.mp4", "1202", 4);
        assertEquals(ViewVideo.class.getName(), view.getComponent().getClassName());
        assertEquals("Gate Putting Drill", view.getStringExtra("desc"));
    }

    @Test
    public void plusModelOpensUpgradeForAnAccountWithoutPlus() {
        LibraryActivity library = openLibrary();
        assertRows(library, 0, PLUS);
        // Row 0 is the newest Plus model, whose thumbnail is plus_iron.jpg.
        android.widget.ImageView thumbnail = rowView(library, 0, 0).findViewById(R.id.icon2);
        AppHost.waitFor(() -> thumbnail.getDrawable() != null);
        assertTrue(LibraryPaths.requests().contains("media.example/SwingStore/plus_iron.jpg"));
        AppHost.tap(library, "1[Plus] Driver - Tour Pro");
        assertEquals(UpgradeActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notPaidDialogsAsTheCodeHasThem() {
        LibraryActivity library = openLibrary();
        AppHost.tap(library, "MODELS");
        assertRows(library, 1, MODELS);
        // Without Plus, unlocker or pro app the models tab would ask for the dialog only past
        // 999999999 stored models, so the tap downloads.
        AppHost.tap(library, "Driver - Face On");
        assertEquals(DownloadEncodedVideo.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        // The last dialog is still the one from the load, and it is closed.
        assertEquals(library.getString(R.string.Library1), AppHost.dialogMessage()); // the load's, closed
        assertTrue(!AppHost.dialog().isShowing());

        // The dialog that the models tab asks its screen for: Cancel closes it, Upgrade opens the upgrade.
        library.showDialog(1);
        assertEquals(library.getString(R.string.not_paid), AppHost.dialogMessage());
        AppHost.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!AppHost.dialog().isShowing() && shadowOf(library).getNextStartedActivity() == null);
        library.showDialog(1);
        AppHost.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        // ModelsActivity (no screen starts it) shows the models and has the same dialog.
        Activity models = AppHost.launch(new Intent(library, ModelsActivity.class));
        AppHost.waitFor(() -> AppHost.texts(models).containsAll(MODELS));
        models.showDialog(1);
        assertEquals(library.getString(R.string.not_paid), AppHost.dialogMessage());
        AppHost.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(models).getNextStartedActivity().getComponent().getClassName());
    }
}
