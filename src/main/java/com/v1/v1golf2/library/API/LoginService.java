/*
 * Logs in with email and password, then fetches /me with the returned access token and flattens
 * the account into a map of string keys. Both requests go through _request with an explicit token,
 * bypassing the static user and the refresh check. userdetails keeps the /me reply, so
 * relationships and included only work after doLogin succeeds. parseJwt reads one claim from a
 * token.
 */
package com.v1.v1golf2.library.API;

import android.util.Log;

import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;

public class LoginService extends AAMService {

    public static String TAG = "V1AAM";
    protected JsonObject userdetails;

    /**
     * The account id is stored under both account keys. FullName joins first_name and last_name
     * with one space, and refresh_token stays "" when the login reply lacks it.
     */
    public HashMap<String, String> doLogin(String userName, String password) throws IOException, AuthenticationException {

        // A failed request yields "", which Gson parses to JsonNull, so getAsJsonObject throws
        // IllegalStateException here rather than an IOException.
        JsonObject loginResult = execute(userName, password);

        if (loginResult.has("error"))
            throw new AuthenticationException();

        Log.d(AAMService.TAG, "access_token received");
        Log.d(AAMService.TAG, "expires_in = " + loginResult.get("expires_in").getAsString());

        userdetails = userDetails(loginResult.get("access_token").getAsString());
        JsonObject userData = unwrapData(userdetails);

        JsonObject attributes = userData.get("attributes").getAsJsonObject();

        final HashMap<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("V1GA_Account", userData.get("id").getAsString());
        resultMap.put("ISA_Account", userData.get("id").getAsString());
        resultMap.put("FullName", attributes.get("first_name").getAsString() + " " + attributes.get("last_name").getAsString());
        resultMap.put("V1GA_Exists", "");
        resultMap.put("ISA_Exists", "True");
        resultMap.put("MA", "");
        resultMap.put("access_token", loginResult.get("access_token").getAsString());
        resultMap.put("expires_in", loginResult.get("expires_in").getAsString());
        resultMap.put("refresh_token", "");

        if (loginResult.get("refresh_token") != null)
            resultMap.put("refresh_token", loginResult.get("refresh_token").getAsString());

        return resultMap;
    }

    /**
     * Throws NullPointerException if doLogin has not set userdetails.
     */
    public JsonObject relationships() {
        return unwrapData(userdetails).get("relationships").getAsJsonObject();
    }

    /** The resources included with the user details, or null when the reply has none. */
    public JsonArray included() {
        return userdetails.has("included") ? userdetails.get("included").getAsJsonArray() : null;
    }

    public JsonObject userDetails(String accessToken) throws IOException {

        Log.d(TAG, "getting user details with access token");
        // The empty body is ignored because _request only attaches bodies to POST.
        final String jsonResult = this._request("GET", "/me", "", accessToken);

        Log.d(TAG, jsonResult);

        final JsonObject jsonObject = JsonParser.parseString(jsonResult).getAsJsonObject();

        return jsonObject;
    }

    public JsonObject execute(final String username, final String password) throws IOException {

        final JsonObject credentials = new JsonObject();
        // Building the body with JsonObject escapes the email and password.
        credentials.addProperty("email", username);
        credentials.addProperty("password", password);

        final String jsonResult = this._request("POST", "/login?remember=1", credentials.toString(), null);

        final JsonObject jsonObject = JsonParser.parseString(jsonResult).getAsJsonObject();

        return jsonObject;
    }

    /**
     * Returns the claim as a string, or "" when the token cannot be decoded; a claim the token
     * lacks gives null.
     */
    public String parseJwt(String token, String claim) {
        try {

            JWT parsedJWT = new JWT(token);

            parsedJWT.getId();
            parsedJWT.getIssuer();
            parsedJWT.getSubject();
            // The values read here are discarded, but a token without an issued-at claim makes
            // this line throw NullPointerException, which is not caught.
            parsedJWT.getIssuedAt().toString();
            parsedJWT.getExpiresAt();
            parsedJWT.getClaims();
            String specific = parsedJWT.getClaim(claim).asString();

            return specific;
        } catch (DecodeException e) {
            Log.e("V1", "failed to decode jwt: " + e.getMessage());
            return "";
        }
    }
}
