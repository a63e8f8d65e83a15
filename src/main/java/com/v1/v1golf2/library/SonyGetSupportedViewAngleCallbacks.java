/*
 * Receives the camera's supported view-angle codes and stores them as strings on the attached
 * SonyCaptureVideo; status reports cause no action.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetSupportedViewAngleCallback;

import java.util.ArrayList;
import java.util.List;

public class SonyGetSupportedViewAngleCallbacks extends AbstractGetSupportedViewAngleCallback {

    private SonyCaptureVideo myActivity;
    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
    }

    @Override
    public void returnCb(int[] viewAngleCodes) {
        List<String> list = new ArrayList<String>();

        // Each int becomes its decimal text, so {1, 2} gives {"1", "2"}; an empty input yields an
        // empty array rather than null.
        for (int i = 0; i < viewAngleCodes.length; i++) {
            list.add(viewAngleCodes[i]+"");
        }
        myActivity.viewAngles = list.toArray(new String[list.size()]);
    }
}
