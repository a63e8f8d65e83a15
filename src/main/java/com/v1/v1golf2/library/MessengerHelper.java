/*
 * Forwards a named analytics event, with or without an attribute map, to both AppsFlyer and
 * Intercom; sendMessage calls the AppsFlyer sender first and then the Intercom one.
 */
package com.v1.v1golf2.library;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import io.intercom.android.sdk.Intercom;

import java.util.Map;

public class MessengerHelper {


    static void sendMessageAF(Context context, String eventString, Map<String, Object> eventMap) {

        AppsFlyerLib.getInstance().logEvent(context, eventString, eventMap);
    }

    static void sendMessageIntercom(Context context, String eventString, Map<String, Object> eventMap) {

        Intercom.client().logEvent(eventString, eventMap);
    }

    static void sendMessage(Context context, String eventString, Map<String, Object> eventMap) {

        sendMessageAF(context, eventString, eventMap);
        sendMessageIntercom(context, eventString, eventMap);
    }

    /**
     * The overloads without a map log the event with a null attribute map.
     */
    static void sendMessageAF(Context context, String eventString) {

        AppsFlyerLib.getInstance().logEvent(context, eventString, null);
    }

    static void sendMessageIntercom(Context context, String eventString) {

        Intercom.client().logEvent(eventString, null);
    }

    static void sendMessage(Context context, String eventString) {

        sendMessageAF(context, eventString, null);
        sendMessageIntercom(context, eventString, null);
    }
}
