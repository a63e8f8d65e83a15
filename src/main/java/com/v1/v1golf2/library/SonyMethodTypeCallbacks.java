/*
 * Handles the Sony client's method-type reports by packing the method name, parameter list, result
 * list and version into a four-element JsArray, in that order. A status report is only formatted
 * as a "[code,message]" text.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.json.JsArray;
import com.sony.mexi.json.JsString;
import com.sony.mexi.orb.client.OrbAbstractMethodTypeHandler;

public class SonyMethodTypeCallbacks extends OrbAbstractMethodTypeHandler {

    @Override
    public void handleMethodType(String MethodName, String[] ParameterList, String[] ResultList,
                                 String Version) {

        JsString jsMethodName = new JsString(MethodName);
        JsArray jsParameterList = new JsArray(ParameterList);
        JsArray jsResultList = new JsArray(ResultList);
        JsString jsVersion = new JsString(Version);

        JsArray responseList = new JsArray();
        responseList.add(jsMethodName);
        responseList.add(jsParameterList);
        responseList.add(jsResultList);
        responseList.add(jsVersion);

    }

    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
        String result = "";
        result = "[" + StatusCode + "," + ErrorMessage + "]";
    }

}
