/*
 * Copies the list of movie qualities the camera supports, as returned by the Sony client, onto the
 * attached SonyCaptureVideo; status reports cause no action.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetSupportedMovieQualityCallback;

public class SonyGetSupportedMovieQualityCallbacks extends AbstractGetSupportedMovieQualityCallback {

    private SonyCaptureVideo myActivity;
    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
    }

    @Override
    public void returnCb(String[] movieQualities) {
        myActivity.movieQualities = movieQualities;
    }
}
