/*
 * Checks /licenses for any active license whose code starts with "v1_golf_plus", using the same
 * scan as ProAppCheck. All failures, including empty or malformed replies and missing fields, are
 * caught, so the result is false. None of the checkPlus parameters are used.
 */
package com.v1.v1golf2.library.API;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public class V1PlusCheck extends AAMService implements V1PlusCheckService {
    public JsonObject execute() throws IOException {
        String result = get("/licenses", this.getAccessToken());

        Log.d(AAMService.TAG, result);

        final JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();
        return jsonObject;
    }

    @Override
    public boolean checkPlus(final String accountID, final String type, final String token, final String mPackage) {

        boolean result = false;

        try {
            JsonObject apiResult = execute();
            JsonArray jsonArray = unwrapDataArray(apiResult);

            for (final JsonElement element : jsonArray) {
                final JsonObject jsonData = (JsonObject) element;

                // Entries without an id are skipped here rather than throwing.
                if (!jsonData.has("id")) {
                    continue;
                }

                if (jsonData.get("id").getAsString().equals("0")) {
                    continue;
                }

                if (!jsonData.get("type").getAsString().equals("license")) {
                    continue;
                }

                if (!jsonData.has("attributes")) continue;

                final JsonObject attributes = jsonData.get("attributes").getAsJsonObject();

                final String code = attributes.get("code").getAsString();

                // Prefix match, so a code of "v1_golf_plus" with any suffix counts when active.
                if (code.startsWith("v1_golf_plus") && attributes.get("is_active").getAsBoolean() == true) {
                    result = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception leaves result false, including one thrown after an earlier entry was
            // scanned.
            e.printStackTrace();
        }
        return result;
    }
}
