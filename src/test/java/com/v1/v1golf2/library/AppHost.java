package com.v1.v1golf2.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Runs the app under Robolectric as Android would: the launcher intent starts SplashScreen, the
 * main looper's clock runs its timers, and each activity the app starts is created and shown.
 */
public final class AppHost {

    private AppHost() { }

    /**
     * Starts the back end's stand-in, points the app's fixed addresses at this machine, then
     * starts the app from its launcher intent and returns the screen shown after the splash.
     */
    public static Activity start() {
        StandIn.start();
        // Written before the launch, so it is in place when the app first reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("probe_host", "localhost").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(launcher);
        // Advances the main looper's clock 2.6 s; this must be at least the splash's delay, or
        // next() will wait on a screen that never starts.
        idle(2600);
        return next(splash);
    }

    /** Lets the main looper's clock run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates and shows the activity the given intent names, as the system would. */
    public static Activity launch(Intent intent) {
        // Resolving through the package manager lets both launcher intents and explicit intents
        // pick the activity, as the system does.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and becoming visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // The controller is kept for back, finished and returnTo, which drive the later
            // lifecycle.
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity that {@code from} started next, once background work has started one. */
    public static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so each started screen is launched once;
        // peek first so the wait only runs when nothing has been started yet.
        if (shadowOf(from).peekNextStartedActivity() == null) {
            waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        }
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The 10 s is real time, not the looper's clock, because background threads run on real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the messages that are due without moving the clock, so the condition sees
            // results just posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms sleep gives background threads time to post their work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the shown view whose text is the given text, or the list row that holds it. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(activity));
        }
        // A list row is clicked through its list, because the row's item listener, not a click
        // listener, handles it.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(0);
                return;
            }
        }
        // The text view itself is often not clickable, so the click goes to the nearest clickable
        // parent, or to the root if there is none.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    private static View find(View view, String text) {
        // Hidden views and their children are skipped, so text on a screen behind does not match.
        // The first match in child order wins.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree under the view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts, and unlike the text search, hidden views are included.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text into the field with the given id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the menu item with the given id. */
    public static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle(0);
    }

    /** The alert dialog shown last, or null. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the alert dialog shown last. */
    public static String dialogMessage() {
        // A dialog with a message must have been shown, or this throws.
        return shadowOf(dialog()).getMessage().toString();
    }

    /** From the start, the Dashboard's Locker opens the login screen; its privacy notice is accepted. */
    public static Activity loginScreen() {
        Activity dash = start();
        tap(dash, dash.getString(R.string.locker));
        Activity login = next(dash);
        // The login screen opens with its privacy notice; accepting it leaves the form usable.
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        return login;
    }

    /** Types the e-mail and password into the login screen and taps Log in. */
    public static void logIn(Activity login, String email, String password) {
        type(login, R.id.txt_username, email);
        type(login, R.id.txt_password, password);
        tap(login, login.getString(R.string.login));
    }

    /** Logs in from the start through the login screen; returns the screen shown after it. */
    public static Activity logIn(String email, String password) {
        Activity login = loginScreen();
        logIn(login, email, password);
        // Login finishes only after the server answers.
        waitFor(login::isFinishing);
        return next(login);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public static void dialogButton(int which) {
        // The dialog shown last must have this button.
        dialog().getButton(which).performClick();
        idle(0);
    }

    /** The text of the toast shown last, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts that the screen shows, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen at 480x800 and writes it as a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // EXACTLY forces 480x800 whatever size the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file must have a parent directory in its path, or getParentFile() returns null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Hands the result that {@code child} finished with to {@code parent}, which started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        // The child's intent is the one the parent started, which is how the result finds its
        // request code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(0);
    }

    /** Taps the row that shows the given text in the list of the alert dialog shown last. */
    public static void dialogItem(String text) {
        // A list dialog may appear after background work; the index is looked up again once it
        // shows.
        waitFor(() -> itemIndex(text) >= 0);
        shadowOf(dialog()).clickOnItem(itemIndex(text));
        idle(0);
    }

    /** The row of the list dialog shown last that shows the text; -1 while no such row shows. */
    private static int itemIndex(String text) {
        AlertDialog dialog = dialog();
        // A dialog without a list view is not a list dialog.
        if (dialog == null || !dialog.isShowing() || dialog.getListView() == null) {
            return -1;
        }
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the screen's lists, as a user would, until a row shows the given text. */
    public static void scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        List<AbsListView> lists = new ArrayList<>();
        lists(root, lists);
        for (AbsListView list : lists) {
            // Each list is walked row by row until the text shows anywhere; idle(50) lets the new
            // rows lay out.
            for (int i = 0; i < list.getCount() && find(root, text) == null; i++) {
                list.setSelection(i);
                idle(50);
            }
        }
    }

    private static void lists(View view, List<AbsListView> lists) {
        // Lists inside a list are not searched.
        if (view instanceof AbsListView && view.isShown()) {
            lists.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The titles of the screen's options menu, built as Android builds it when the menu opens. */
    public static List<String> menuTitles(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Fills a fresh menu through the activity's own menu callback, so every call sees the
        // titles the activity builds now.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are trimmed, so padding in the resources does not affect comparisons.
            titles.add(menu.getItem(i).getTitle().toString().trim());
        }
        return titles;
    }

    /** Pauses and resumes the screen, as when the user comes back to it from the one above. */
    public static void comeBack(Activity activity) {
        // Activity's own instrumentation runs the pause and resume callbacks.
        android.app.Instrumentation instrumentation = org.robolectric.util.ReflectionHelpers.getField(activity, "mInstrumentation");
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        awaitReloads();
    }

    /** Clicks the nearest clickable view that holds the given text, also inside a list row (a row's own button). */
    public static void press(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(activity));
        }
        // Unlike tap(), there is no item click on a list row, so a button inside a row gets its
        // own click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /**
     * Pulls a SwipeRefreshLayout down with a finger from its top, as for pull to refresh.
     * Robolectric plays the spinner's view animation but never reports its end to the view, which
     * is when the layout calls its refresh listener; that call is made here instead.
     */
    public static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        // Five events 20 ms apart: down at y 10, moves to 30, 200 and 400, then up at 400
        // (Math.min reuses the last y).
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float[] ys = { 10, 30, 200, 400 };
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == ys.length ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, action, x, ys[Math.min(i, ys.length - 1)], 0));
        }
        idle(300);
        // The listener is called only if the pull went far enough to start refreshing.
        if (layout.isRefreshing()) {
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                    org.robolectric.util.ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        }
        idle(0);
    }

    /** Gives the device a Wi-Fi connection, which the app's online checks look for. */
    public static void online() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the currently active network as Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** Gives the device's storage 1 GB free (Robolectric's file systems report none). */
    public static void freeSpace() {
        // 262144 blocks of 4096 bytes each make 1,073,741,824 bytes total, free and available.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 262144, 262144, 262144);
    }

    /** Presses Back; an activity that finishes is then paused, stopped and destroyed, as the system would. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        idle(0);
        finished(activity);
    }

    /** An activity that has finished is paused, stopped and destroyed, as the system would. */
    public static void finished(Activity activity) {
        if (activity.isFinishing()) {
            // The activity must have come from launch(), or it has no controller here.
            CONTROLLERS.get(activity).pause().stop().destroy();
            idle(0);
        }
    }

    /** Comes back to an activity that the screens it started covered: stopped then, it restarts now. */
    public static void returnTo(Activity activity) {
        // A covered activity was stopped, so it goes through stop, restart and resume, as on
        // return.
        CONTROLLERS.get(activity).pause().stop().restart().resume();
        awaitReloads();
    }

    /** Lets the loaders of a screen that comes back reload in the background (300 ms of real time). */
    private static void awaitReloads() {
        // Ten rounds of a 30 ms sleep and then the looper, so results the loaders post get
        // handled.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(0);
        }
    }

    /** The controllers of the activities launched, to take them through their lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    /*
     * Robolectric's native graphics fill their JNI class cache (JniConstants) on first use, through
     * one JNIEnv pointer shared by all threads: two threads at once (the main thread drawing, a
     * thumbnail loader decoding) can then crash ("Class not found: java/nio/FloatBuffer") or hang
     * the JVM. One use here, on the main thread before the app starts any thread, fills it once.
     */
    static {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /**
     * Searches from the activity as the search dialog does once the user has typed the query:
     * sends ACTION_SEARCH to the activity its manifest names as searchable
     * (android.app.default_searchable, else itself), and returns that screen.
     */
    public static Activity search(Activity activity, String query) throws Exception {
        android.content.pm.ActivityInfo info = activity.getPackageManager().getActivityInfo(
                activity.getComponentName(), android.content.pm.PackageManager.GET_META_DATA);
        // metaData is null when the activity declares none.
        String target = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, query)
                .setClassName(activity, target != null ? target : info.name);
        return launch(intent);
    }

    /** A finger's quick swipe from right to left across the upper part of the view (the next page of a pager). */
    public static void swipeLeft(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // A quarter of the way down, in the upper part of the view.
        float y = view.getHeight() / 4f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            // x runs from 0.82 to 0.10 of the width; on a 480-wide view, from 432 at the down
            // event to 48 at the up event, all within 110 ms.
            float x = view.getWidth() * (0.9f - 0.08f * i);
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        for (int i = 0; i < 20; i++) {   // the frames that settle the page (not drawn here)
            idle(50);
            view.computeScroll();
        }
    }

    /** Types the text into the field of the alert dialog shown last. */
    public static void dialogType(String text) {
        List<View> fields = new ArrayList<>();
        // Takes the first field in the dialog; a dialog without one makes get(0) throw.
        views(dialog().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(text);
    }

    private static void views(View view, Class<?> type, List<View> found) {
        // Does not look inside a view that matched.
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Like idle(millis), for a screen that posts its next message at once, again and again, where
     * idle() never returns: runs the main looper one message at a time, each taking 10 ms of the
     * clock, while background work goes on; stops early once the condition holds.
     */
    public static void busy(long millis, BooleanSupplier until) {
        // The end is on the looper's clock, so busy(500, ...) runs at most 50 steps of 10 ms each.
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end && !until.getAsBoolean()) {
            // Runs a task only if one is waiting; the clock moves either way, so delayed messages
            // come due.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            try {
                // The 1 ms sleep lets background threads make progress between steps.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
