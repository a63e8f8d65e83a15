package com.v1.v1golf2.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the Sony Camera Remote API sample's SimpleRemoteApiHelper, which is not published
 * in any registry: the chain of AvContent calls that lists the movies and photos on the camera's
 * storage while it is in "Contents Transfer".
 */
public final class SimpleRemoteApiHelper {

    private static final int MAX_CONTENTS = 100;

    private SimpleRemoteApiHelper() {
    }

    /**
     * getSchemeList, then getSourceList of the first scheme, then getContentList of the first
     * source, newest first. Returns the getContentList reply ({"result":[[content, ...]]}), or the
     * first error reply met on the way.
     */
    public static JSONObject getContentDateList(SimpleRemoteApi api) throws IOException {
        try {
            JSONObject schemes = api.call("avContent", "getSchemeList", new JSONArray(), "1.0", 10000);
            if (SimpleRemoteApi.isErrorReply(schemes)) {
                return schemes;
            }
            String scheme = schemes.getJSONArray("result").getJSONArray(0).getJSONObject(0).getString("scheme");

            JSONObject sources = api.call("avContent", "getSourceList",
                    new JSONArray().put(new JSONObject().put("scheme", scheme)), "1.0", 10000);
            if (SimpleRemoteApi.isErrorReply(sources)) {
                return sources;
            }
            String source = sources.getJSONArray("result").getJSONArray(0).getJSONObject(0).getString("source");

            JSONObject params = new JSONObject().put("uri", source).put("stIdx", 0).put("cnt", MAX_CONTENTS)
                    .put("view", "flat").put("sort", "descending");
            return api.call("avContent", "getContentList", new JSONArray().put(params), "1.3", 10000);
        } catch (JSONException e) {
            throw new IOException("content list: " + e.getMessage());
        }
    }
}
