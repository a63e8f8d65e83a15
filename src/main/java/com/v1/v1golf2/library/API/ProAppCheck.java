/*
 * Decides whether the shared user holds an active license with code "v1_pro_app" by fetching
 * /licenses and scanning the "data" array. execute fetches and parses, checkProApp scans, and
 * isProAppAuthorized returns only the boolean. The account and academy ids are not used in the
 * request.
 */
package com.v1.v1golf2.library.API;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.v1.v1golf2.library.models.ProAppCheckResult;

import java.io.IOException;

public class ProAppCheck extends AAMService implements ProAppCheckService {

    public JsonObject execute(final String accountId, final String academyId) throws IOException {
        // An empty reply after a failed request makes getAsJsonObject throw IllegalStateException.
        String result = get("/licenses", this.getAccessToken());

        Log.d(AAMService.TAG, result);

        final JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();
        return jsonObject;
    }

    @Override
    public ProAppCheckResult checkProApp(final String accountId, final String academyId) throws IOException, AuthenticationException {

        ProAppCheckResult result = new ProAppCheckResult();

        JsonObject apiResult = execute(accountId, academyId);

        // A reply without a "data" array makes unwrapDataArray return null, and the loop then
        // throws NullPointerException.
        if (apiResult.has("error"))
            throw new AuthenticationException();

        JsonArray jsonArray = unwrapDataArray(apiResult);

        Boolean authorized = false;

        // With entries {id "0"} and {id "7", type "license", attributes {code "v1_pro_app",
        // is_active true}}, the first is skipped and the second ends the scan as authorized.
        for (final JsonElement element : jsonArray) {
            final JsonObject jsonData = (JsonObject) element;

            // An entry missing "id" or "type" throws NullPointerException here.
            if (jsonData.get("id").getAsString().equals("0")) {
                continue;
            }

            if (!jsonData.get("type").getAsString().equals("license")) {
                continue;
            }

            if (!jsonData.has("attributes")) continue;

            final JsonObject attributes = jsonData.get("attributes").getAsJsonObject();

            final String code = attributes.get("code").getAsString();

            if (code.equals("v1_pro_app") && attributes.get("is_active").getAsBoolean() == true) {
                authorized = true;
                break;
            }
        }

        // When no license matches, setAuthorized is never called and the result keeps its default.
        if (authorized == true)
            result.setAuthorized(true);

        return result;
    }

    @Override
    public boolean isProAppAuthorized(final String accountId, final String academyId) throws IOException, AuthenticationException {
        return checkProApp(accountId, academyId).getAuthorized();
    }
}
