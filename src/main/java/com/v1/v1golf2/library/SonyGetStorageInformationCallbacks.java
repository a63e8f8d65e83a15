/*
 * Receives the camera's storage information entries and writes each one to the debug log under the
 * "V1" tag; no activity state changes and status reports cause no action.
 */
package com.v1.v1golf2.library;

import android.util.Log;

import com.sony.mexi.json.JsArray;
import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetStorageInformationCallback;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.StorageInformationParams;

public class SonyGetStorageInformationCallbacks extends AbstractGetStorageInformationCallback {

    private SonyCaptureVideo myActivity;
    public void setActivity(SonyCaptureVideo activity) {this.myActivity = activity;}

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
    }

    @Override
    public void returnCb(StorageInformationParams[] storageInformation) {
        JsArray jsArray = new JsArray(storageInformation);
        // One log line per entry; an empty array logs nothing.
        for (int i = 0; i < jsArray.length(); i++) {
            Log.d("V1", jsArray.get(i) + "");
        }
    }

}
