package com.v1.v1golf2.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // Native graphics looks up its Java classes on first use: on the main thread, not on a
        // background decoder's thread, where that lookup fails and aborts the JVM.
        BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.icon);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("probe_host", "localhost").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(launcher);
        idle(2600);
        return next(splash);
    }

    /** Lets the main looper's clock run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates and shows the activity the given intent names, as the system would. */
    public static Activity launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity that {@code from} started last; null if it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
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
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(0);
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    private static View find(View view, String text) {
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
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public static void dialogButton(int which) {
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
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Hands the result that {@code child} finished with to {@code parent}, which started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(0);
    }

    /** Taps the row that shows the given text in the list of the alert dialog shown last. */
    public static void dialogItem(String text) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                shadowOf(dialog()).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no dialog row shows \"" + text + "\"");
    }

    /** Scrolls the screen's lists, as a user would, until a row shows the given text. */
    public static void scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        List<AbsListView> lists = new ArrayList<>();
        lists(root, lists);
        for (AbsListView list : lists) {
            for (int i = 0; i < list.getCount() && find(root, text) == null; i++) {
                list.setSelection(i);
                idle(50);
            }
        }
    }

    private static void lists(View view, List<AbsListView> lists) {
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
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString().trim());
        }
        return titles;
    }

    /** Brings back a screen that another covered and that has closed: Android pauses it, then resumes it. */
    public static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle(0);
    }

    /** Drags the screen's first list down from its top and lets go, as a user pulls to refresh. */
    public static void pullDown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<AbsListView> found = new ArrayList<>();
        lists(root, found);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + 5;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        // The layout calls its listener when the spinner's animation ends, which it hears through
        // View.onAnimationEnd; Robolectric runs view animations without calling that, so call it here.
        for (View v = found.get(0); v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
                ViewGroup layout = (ViewGroup) v.getParent();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (layout.getChildAt(i) != v) {   // the spinner
                        org.robolectric.util.ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
                    }
                }
            }
        }
        idle(0);
    }

    /** Pauses and resumes the screen, as when the user comes back to it from the one above. */
    public static void comeBack(Activity activity) {
        android.app.Instrumentation instrumentation = org.robolectric.util.ReflectionHelpers.getField(activity, "mInstrumentation");
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idle(0);
    }

    /** Clicks the nearest clickable view that holds the given text, also inside a list row (a row's own button). */
    public static void press(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /** Types the text into the field of the alert dialog shown last. */
    public static void dialogType(String text) {
        List<View> fields = new ArrayList<>();
        views(dialog().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(text);
    }

    private static void views(View view, Class<?> type, List<View> found) {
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
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end && !until.getAsBoolean()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
