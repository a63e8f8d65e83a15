/*
 * Asks PaidFeatures whether the given user has plus and premium features, off the UI thread, then
 * hands both flags to a listener on the UI thread. Both flags start false, the two checks run one
 * after the other in doInBackground, and onPostExecute calls the listener's single method once.
 */
package com.v1.v1golf2.library.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.util.PaidFeatures;

public class LicenseCheckTask extends AsyncTask<Void, Void, Void>
{
    protected Context ctx;
    protected LicenseCheckListener callack;

    protected boolean hasPlus = false;
    protected boolean hasPrem = false;
    protected User currentUser;

    public LicenseCheckTask(LicenseCheckListener cb, Context ctx, User currentUser)
    {
        this.callack = cb;
        this.currentUser = currentUser;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        hasPlus = PaidFeatures.hasPlusFeatures(this.ctx, this.currentUser, true);
        hasPrem = PaidFeatures.hasPremiumFeatures(this.ctx, this.currentUser, true);

        return null;
    }

    @Override
    protected void onPostExecute(final Void result)
    {
        // The listener given to the constructor must be non-null; it gets both results together.
        this.callack.onSuccess(this.hasPlus, this.hasPrem);
    }

    public interface LicenseCheckListener
    {
        public void onSuccess(boolean hasPlus, boolean hasPrem);
    }
}
