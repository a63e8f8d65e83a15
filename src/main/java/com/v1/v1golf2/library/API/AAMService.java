/*
 * Sends synchronous OkHttp requests to a JSON API and returns the response body as a string, or an
 * empty string when the call fails or the server answers with status 500 or higher. Public get and
 * post go through call, which first refreshes the shared user's token if it is close to expiry and
 * then attaches that user's bearer token. The package-level _request taking an explicit token
 * skips both the refresh check and the shared user. The user, user agent and application reference
 * are static, so all instances and subclasses share them, while baseUrl belongs to each instance.
 */
package com.v1.v1golf2.library.API;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.v1.v1golf2.library.BuildConfig;
import com.v1.v1golf2.library.V1GolfLib;
import com.v1.v1golf2.library.models.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AAMService implements Callback {

    /**
     * When set, refreshToken writes the new tokens onto this application's current user and hands
     * that user back to it, instead of updating the static user.
     */
    static public V1GolfLib globalApplication;

    /**
     * Shared by every instance: call builds the Authorization header from it and refreshIfRequired
     * checks its expiry, and while it is null requests go out without authorization.
     */
    public static User user;
    public static String userAgent = "clientapp/null(Android; com.v1.v1golf2.library;)";
    /**
     * Left empty, getBaseUrl falls back to the default chosen by build type.
     */
    public String baseUrl = "";
    public static final String TAG = "V1AAM";
    /**
     * Milliseconds of token life below which a refresh runs; with expiresAt 10000 and a clock of
     * 7000, 3000 remain, which is under 4000, so refreshToken is called.
     */
    public static final int expiryThresholdMs = 4000;

    // constants for request bodies
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    /**
     * Gson returns null when "data" is absent and throws ClassCastException when it is not an
     * object.
     */
    public JsonObject unwrapData(final JsonObject jsonObject) {
        return jsonObject.getAsJsonObject("data");
    }

    public JsonArray unwrapDataArray(final JsonObject jsonObject) {
        return jsonObject.getAsJsonArray("data");
    }

    /**
     * No-op hook that _request calls on an IOException or a reply of 500 or above; subclasses may
     * override it.
     */
    @Override
    public void onFailure(Call call, IOException e) {

    }

    /**
     * No-op hook that _request calls for every other reply, including 4xx, before returning the
     * body.
     */
    @Override
    public void onResponse(Call call, Response response) {

    }

    /**
     * call does not read the token argument, so authorization always comes from the static user.
     */
    public String post(String endpoint, String jsonBody) {

        return post(endpoint, jsonBody, null);
    }

    public String post(String endpoint, String jsonBody, String accessToken) {
        return call("POST", endpoint, jsonBody, accessToken);
    }


    public String get(String endpoint) {
        return get(endpoint, null);
    }

    public String get(String endpoint, String accessToken) {
        return call("GET", endpoint, null, accessToken);
    }

    /**
     * Static setter; withUser writes the same static field, so either one changes the user for
     * every instance.
     */
    public static void setActiveUser(final User _user) {
        user = _user;
    }

    public AAMService withUser(final User _user) {
        user = _user;
        return this;
    }

    public AAMService withBaseUrl(final String _baseUrl) {
        baseUrl = _baseUrl;

        return this;
    }

    private String getBaseUrl() {

        // Uses equals, so baseUrl must not be null.
        if (!this.baseUrl.equals("")) {
            return this.baseUrl;
        }

        if (BuildConfig.DEBUG) {
            return "https://test.aam.backend.example/api201902";
        } else {
            return "https://aam.backend.example/api201902";
        }
    }

    /**
     * Returns "" without sending anything when a needed refresh fails; otherwise the header uses
     * the static user's token as it stands after any refresh.
     */
    public String call(String method, String endpoint, String jsonBody, String accessToken) {

        if (!refreshIfRequired()) {
            return "";
        }

        Request.Builder bldr = new Request.Builder();

        if (user != null) {
            String authHeader = "Bearer " + user.getAccessToken();
            bldr.addHeader("Authorization", authHeader);
        }

        return _request(method, bldr, endpoint, jsonBody);

    }

    /**
     * Returns true when there is no user, when at least expiryThresholdMs remain, or when the
     * refresh succeeds. A failed refresh calls onAuthenticationFailure and returns false.
     */
    private boolean refreshIfRequired() {


        // if token is expiring, refesh it then make the call
        if(user != null) {

            // expiresAt is compared with the wall clock in milliseconds.
            long timeLeft = user.getExpiresAt() - System.currentTimeMillis();

            // if we're about to run out, refresh
            if (timeLeft < expiryThresholdMs) {
                Log.d(TAG, "Expiring token, will refresh");
                boolean result = refreshToken();
                if (!result) {
                    onAuthenticationFailure();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds the given token, or no Authorization header when it is null, and sends without calling
     * refreshIfRequired; the login and refresh paths use this one.
     */
    String _request(String method, String endpoint, String jsonBody, String accessToken) {

        final Request.Builder bldr = new Request.Builder();

        if (accessToken != null) {
            bldr.addHeader("Authorization", "Bearer " + accessToken);
        }

        return _request(method, bldr, endpoint, jsonBody);
    }

    String _request(String method, Request.Builder bldr, String endpoint, String jsonBody){

        // A new client with fresh settings from buildClient is built for each request.
        OkHttpClient httpClient = buildClient();

        bldr.url(getBaseUrl() + endpoint);
        bldr.addHeader("User-Agent", userAgent);

        if (method.equalsIgnoreCase("POST") && jsonBody != null && jsonBody != "") {
            Log.d(TAG, "adding json post body");
            bldr.post(RequestBody.create(JSON, jsonBody));
        }

        if (method.equalsIgnoreCase("GET")) {
            bldr.get();
        }

        final Request req = bldr.build();
        final Call call = httpClient.newCall(req);

        Response resp;
        String respBody;
        try {
            resp = call.execute();
            // Runs synchronously on the calling thread; body().string() reads the whole reply into
            // memory.
            respBody = resp.body().string();
        } catch (IOException e) {
            Log.w(TAG, "IOE");
            onFailure(call, e);
            return "";
        }

        // Only 5xx replies count as failures; 4xx bodies are returned like successes, so callers
        // must check the JSON for error members.
        if (resp.code() >= 500) {
            Log.w(TAG, "500 internal server error");
            Log.w(TAG, respBody);
            onFailure(call, new IOException("Internal Server Error"));
            return "";
        }

        onResponse(call, resp);
        return respBody;
    }

    /**
     * Connect timeout is 10 s, read and whole-call timeouts are 120 s, and redirects are not
     * followed, so a 3xx reply is returned as is.
     */
    public OkHttpClient buildClient() {

        OkHttpClient.Builder bldr = new OkHttpClient().newBuilder()
                .callTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false);
        bldr = configClient(bldr);
        return bldr.build();
    }

    /**
     * Override point that lets subclasses adjust the builder before buildClient builds it.
     */
    public OkHttpClient.Builder configClient(OkHttpClient.Builder bldr) {

        return bldr;
    }

    /**
     * Posts the refresh token through _request, so this cannot trigger another refresh, then
     * stores expires_in, access_token and refresh_token on a user. Returns false on an empty
     * reply, a parse error or any other exception.
     */
    public boolean refreshToken() {

        String respBody = "";
        try {
            if (user.getRefreshToken() == "") {
                throw new RuntimeException("Cannot refresh with blank refresh token");
            }

            String body = "{\"refresh_token\":\"" + user.getRefreshToken() + "\"}";
            Log.d(TAG, "sending refresh payload");
            respBody = this._request("POST", "/session/refresh", body, user.getAccessToken());
            if (respBody == "") {
                Log.w(TAG, "got no response from session refresh");
                return false;
            }

            // parse json response, get parts, update user

            final JsonObject json = JsonParser.parseString(respBody).getAsJsonObject();

            Log.d(TAG, "got refresh response");

            // if we're on v1g, mutate the current user

            if (globalApplication != null) {

                // Shadows the static field: in this branch the application's current user is
                // updated and the static user is not written.
                User user = globalApplication.getCurrentUser();

                user.setExpiresAt(Integer.parseInt(json.get("expires_in").getAsString()));
                user.setAccessToken(json.get("access_token").getAsString());
                user.setRefreshToken(json.get("refresh_token").getAsString());

                Log.d(TAG, "signaling main app with updated user");
                globalApplication.setCurrentUser(user, true);

            } else {
                user.setExpiresAt(Integer.parseInt(json.get("expires_in").getAsString()));
                user.setAccessToken(json.get("access_token").getAsString());
                user.setRefreshToken(json.get("refresh_token").getAsString());
            }

            return true;

        } catch (JsonSyntaxException e) {
            Log.e(TAG, "failed to parse json");
            Log.e(TAG, respBody);
            return false;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();

        }
        return false;
    }

    /**
     * refreshIfRequired calls this after a failed refresh, just before call returns "".
     */
    public void onAuthenticationFailure() {
        // intended to be overriden
    }

    public String getAccessToken() {
        if (user == null) {
            return "";
        }

        return user.getAccessToken();
    }
}
