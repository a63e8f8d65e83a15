/*
 * Logs each version string the Sony library reports, one log line per entry under tag "V1", and
 * logs status callbacks in "[code,message]" form.
 */
package com.v1.v1golf2.library;

import android.util.Log;

import com.sony.mexi.orb.client.OrbAbstractVersionHandler;

public class SonyVersionsCallbacks extends OrbAbstractVersionHandler{

    @Override
    public void handleVersions(String[] versions) {
        for(int i =0 ;i < versions.length ;i++){
          Log.d("V1",versions[i]);
        }
    }

    @Override
    public void handleStatus(int code, String message) {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(code);
        sb.append(",");
        sb.append(message);
        sb.append("]");        
        Log.d("V1",sb.toString());
    }

}
