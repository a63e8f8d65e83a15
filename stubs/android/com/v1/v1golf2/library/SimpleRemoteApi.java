package com.v1.v1golf2.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Sony Camera Remote API sample's SimpleRemoteApi, which is not published in any
 * registry: JSON-RPC calls over HTTP to the camera. Each call posts
 * {"method", "params", "id", "version"} to the service's action list URL plus "/camera" (or
 * "/avContent") as named in the camera's device description, and returns the reply as it came.
 * An unreachable camera, a service the camera lacks or a reply that is not JSON throws
 * IOException.
 */
public class SimpleRemoteApi {

    private static final String TAG = SimpleRemoteApi.class.getSimpleName();
    /**
     * The Sony sample waits 8000 ms for a reply, or 20000 ms for a long poll; this stub waits
     * 10000 and 40000.
     */
    private static final int TIMEOUT = 10000;
    // A long-polling getEvent is held by the camera until something changes.
    private static final int LONG_POLLING_TIMEOUT = 40000;

    private final ServerDevice mTargetServer;
    private int mRequestId = 1;

    public SimpleRemoteApi(ServerDevice target) {
        mTargetServer = target;
    }

    /** True when the reply is missing or carries an "error" member. */
    public static boolean isErrorReply(JSONObject replyJson) {
        return replyJson == null || replyJson.has("error");
    }

    public JSONObject getCameraMethodTypes() throws IOException {
        return call("camera", "getMethodTypes", new JSONArray().put(""), "1.0", TIMEOUT);
    }

    public JSONObject getAvcontentMethodTypes() throws IOException {
        return call("avContent", "getMethodTypes", new JSONArray().put(""), "1.0", TIMEOUT);
    }

    public JSONObject getAvailableApiList() throws IOException {
        return call("camera", "getAvailableApiList", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject getApplicationInfo() throws IOException {
        return call("camera", "getApplicationInfo", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject getEvent(boolean longPollingFlag) throws IOException {
        return call("camera", "getEvent", new JSONArray().put(longPollingFlag), "1.0",
                longPollingFlag ? LONG_POLLING_TIMEOUT : TIMEOUT);
    }

    public JSONObject setCameraFunction(String cameraFunction) throws IOException {
        return call("camera", "setCameraFunction", new JSONArray().put(cameraFunction), "1.0", TIMEOUT);
    }

    public JSONObject startRecMode() throws IOException {
        return call("camera", "startRecMode", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject stopRecMode() throws IOException {
        return call("camera", "stopRecMode", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject startLiveview() throws IOException {
        return call("camera", "startLiveview", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject stopLiveview() throws IOException {
        return call("camera", "stopLiveview", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject startMovieRec() throws IOException {
        return call("camera", "startMovieRec", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject stopMovieRec() throws IOException {
        return call("camera", "stopMovieRec", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject getAvailableMovieQuality() throws IOException {
        return call("camera", "getAvailableMovieQuality", new JSONArray(), "1.0", TIMEOUT);
    }

    public JSONObject setMovieQuality(String movieQuality) throws IOException {
        return call("camera", "setMovieQuality", new JSONArray().put(movieQuality), "1.0", TIMEOUT);
    }

    public JSONObject getAvailableViewAngle() throws IOException {
        return call("camera", "getAvailableViewAngle", new JSONArray(), "1.0", TIMEOUT);
    }

    /** The camera takes the angle as a number; the dialog hands it over as text. */
    public JSONObject setViewAngle(String viewAngle) throws IOException {
        JSONArray params = new JSONArray();
        try {
            params.put(Integer.parseInt(viewAngle.trim()));
        } catch (NumberFormatException e) {
            params.put(viewAngle);
        }
        return call("camera", "setViewAngle", params, "1.0", TIMEOUT);
    }

    /** One JSON-RPC call to the named service of the camera. */
    JSONObject call(String service, String method, JSONArray params, String version, int timeout)
            throws IOException {
        ServerDevice.ApiService apiService = mTargetServer == null ? null : mTargetServer.getApiService(service);
        if (apiService == null) {
            throw new IOException("the camera has no " + service + " service");
        }
        String body;
        try {
            body = new JSONObject().put("method", method).put("params", params)
                    .put("id", nextId()).put("version", version).toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        Log.d(TAG, "request " + service + ": " + body);
        HttpURLConnection connection = (HttpURLConnection) new URL(apiService.getEndpointUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                reply.write(buffer, 0, count);
            }
            in.close();
            String replyText = reply.toString("UTF-8");
            Log.d(TAG, "reply " + method + ": " + replyText);
            return new JSONObject(replyText);
        } catch (JSONException e) {
            throw new IOException("reply to " + method + " is not JSON");
        } finally {
            connection.disconnect();
        }
    }

    private synchronized int nextId() {
        return mRequestId++;
    }
}
