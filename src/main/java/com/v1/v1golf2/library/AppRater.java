/*
 * Decides at each launch whether to ask the user to rate the app, using counters kept in the
 * "apprater" preferences. The prompt appears from the seventh launch on, once three days have
 * passed since the first launch and one day since the last prompt. Choosing rate or no stops all
 * later prompts.
 */
package com.v1.v1golf2.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;
    private final static int DAYS_BETWEEN_PROMPT = 1;
    private static String APP_PNAME = "";
    private static String APP_TITLE = "";

    public static void app_launched(Context mContext) {
        APP_TITLE = mContext.getString(R.string.app_name);
        APP_PNAME = mContext.getApplicationContext().getPackageName();
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once the user has chosen rate or no, nothing is counted or shown again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so this launch becomes the
        // first.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Get date of last launch
        Long date_lastLaunch = prefs.getLong("date_lastlaunch", 0);

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                if (System.currentTimeMillis() >= date_lastLaunch +
                        (DAYS_BETWEEN_PROMPT * 24 * 60 * 60 * 1000)) {
                    showRateDialog(mContext, editor);
                    // Despite the key's name, this records the time of the last prompt; ordinary
                    // launches do not update it.
                    editor.putLong("date_lastlaunch", System.currentTimeMillis());
                }
            }
        }

        // Commits the launch count, the first-launch time and any prompt time in one write.
        editor.commit();
    }

    /**
     * Builds the rate dialog with three buttons. The remind button only dismisses it, so with the
     * launch count already at seven or more, the prompt returns on a launch a day later.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        APP_TITLE = mContext.getString(R.string.app_name);
        APP_PNAME = mContext.getApplicationContext().getPackageName();
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.apprater_dialog);
        dialog.setTitle(mContext.getString(R.string.rate_button) + " " + APP_TITLE);

        ((TextView) dialog.findViewById(R.id.description_tv)).setText(mContext.getString(R.string.apprater_description_beginning) + " " + APP_TITLE + mContext.getString(R.string.apprater_description_end));
        Button rateButton = (Button) dialog.findViewById(R.id.rate_button);
        rateButton.setText(mContext.getString(R.string.rate_button) + " " + APP_TITLE);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null editor the choice is not stored, and the prompt can appear again.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                // Opens the app's listing through the market URI, using the package name of the
                // application context.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                dialog.dismiss();
            }
        });

        Button remindButton = (Button) dialog.findViewById(R.id.remind_me_button);
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button noButton = (Button) dialog.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
