/*
 * Callback for the Sony client's set-movie-quality call; the returned result code and any status
 * report are received without changing any state.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractSetMovieQualityCallback;

public class SonyMovieQualityCallbacks extends AbstractSetMovieQualityCallback {

    private SonyCaptureVideo myActivity;
    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}

    @Override
    public void returnCb(int result) {
    }

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
    }

}
