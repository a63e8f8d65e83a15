/*
 * Stores the camera's current movie quality, as returned by the Sony client, on the attached
 * SonyCaptureVideo; status reports cause no action.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetMovieQualityCallback;

public class SonyGetMovieQualityCallbacks extends AbstractGetMovieQualityCallback {

    private SonyCaptureVideo myActivity;
    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
    }

    @Override
    public void returnCb(String movieQuality) {
        myActivity.movieQuality = movieQuality;
    }
}
