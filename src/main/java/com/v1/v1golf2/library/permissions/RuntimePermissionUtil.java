/*
 * Wraps the runtime permission check and request, and builds the modal dialogs shown around them.
 * The three message methods differ only in title, text and button labels, and all of them go
 * through show(). show() hands the same listener to both buttons, so the caller tells them apart
 * by the which argument.
 */
package com.v1.v1golf2.library.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.v1.v1golf2.library.R;

/**
 * Runtime permission helpers: the check, the request, and the dialogs shown around them. Each
 * dialog answers its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class RuntimePermissionUtil {

    public static boolean checkPermission(Context context, String permission) {
        // True only when the permission is granted right now; a denied permission and one never
        // asked for both give false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void showRationaleMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
        show(activity, null, message, R.string.ok, R.string.cancel, listener);
    }

    public static void showSettingsMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
        show(activity, null, message, R.string.settings, R.string.cancel, listener);
    }

    public static void showInAppPolicyMessage(Activity activity, DialogInterface.OnClickListener listener) {
        show(activity, activity.getString(R.string.privacy_policy_title), activity.getString(R.string.privacy_policy_message),
                R.string.privacy_policy_accept, R.string.privacy_policy_decline, listener);
    }

    private static void show(Activity activity, String title, String message, int positive, int negative,
                             DialogInterface.OnClickListener listener) {
        // A finishing activity can no longer host a dialog, so nothing is shown and the listener
        // is never called.
        if (activity.isFinishing()) {
            return;
        }
        // Not cancelable, so back or an outside tap cannot close it without a button answer; the
        // null title that the first two callers pass leaves the dialog without a title.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }
}
