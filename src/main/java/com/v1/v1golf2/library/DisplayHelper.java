/*
 * Static UI helpers that can be called from any thread: each posts its work to the main looper
 * through a new Handler. toast shows a short message from a string resource ID, and
 * setProgressIndicator toggles the activity's indeterminate progress indicator.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class DisplayHelper
{
    private DisplayHelper()
    {
    }

    public static void toast(final Context context, final int msgId)
    {
        new Handler(context.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setProgressIndicator(final Activity activity,
        final boolean visible)
    {
        new Handler(activity.getApplicationContext().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setProgressBarIndeterminateVisibility(visible);
            }
        });
    }
}
