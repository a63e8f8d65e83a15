/*
 * Stores the camera's current view angle on the attached SonyCaptureVideo when the Sony client
 * returns it; a status report only builds a "[code,message]" text.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetViewAngleCallback;

public class SonyGetViewAngleCallbacks extends AbstractGetViewAngleCallback {

    private SonyCaptureVideo myActivity;
    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
        String result = "";
        result = "[" + StatusCode + "," + ErrorMessage + "]";
    }

    @Override
    public void returnCb(int viewAngle) {
        myActivity.viewAngle = viewAngle;
    }

    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}
}
