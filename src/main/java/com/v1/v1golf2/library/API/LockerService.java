/*
 * Fetches the shared user's video lessons with get, so the token is refreshed and attached
 * automatically, and returns the "data" array. An empty reply becomes a SocketTimeoutException and
 * a reply with "errors" gives an empty array.
 */
package com.v1.v1golf2.library.API;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class LockerService extends AAMService {

    public JsonArray getLocker(final String accountId) throws IOException {

        String result = get("/videolessons/");

        // get returns "" after an I/O failure, a 5xx reply or a failed refresh, and each of these
        // is reported as a timeout.
        if (result == "") {
            throw new SocketTimeoutException();
        }

        Log.d(AAMService.TAG, "json result of /videolessons/");
        Log.d(AAMService.TAG, result);

        final JsonObject json = JsonParser.parseString(result).getAsJsonObject();
        if (json.get("errors") != null) {
            return new JsonArray();
        }

        return json.getAsJsonArray("data");
    }

}
