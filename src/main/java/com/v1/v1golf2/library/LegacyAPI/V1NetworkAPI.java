package com.v1.v1golf2.library.LegacyAPI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class V1NetworkAPI {

    public Map<String, String> doNetworkCall(URL fileReqURL) throws IOException {

        URLConnection conn = fileReqURL.openConnection();
        // Only the connect phase is limited, to 15 seconds; no read timeout is set here.
        conn.setConnectTimeout(15000);

        InputStream is = conn.getInputStream();
        BufferedInputStream buffered = new BufferedInputStream(is);
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(buffered));
        Map<String, String> response = parseServerResponse(reader);
        buffered.close();
        is.close();
        return response;
    }

    public Map<String, String> parseServerResponse(BufferedReader reader) throws IOException {

        Boolean authorized = false;

        Map<String, String> serverResponse = new HashMap<String, String>();

        String line;

        while ((line = reader.readLine()) != null) {
            // Only the text between the first and second '=' becomes the value, and unlike
            // responseAsHashMap nothing is trimmed or stripped.
            String[] parts = line.split("=");
            if (parts.length < 2) {
                continue;
            }
            serverResponse.put(parts[0], parts[1]);

            if (    serverResponse.containsKey("Authorized")
                    &&  serverResponse.get("Authorized").equals("True")
            ) {
                authorized = true;
            }
        }
        reader.close();

        return serverResponse;
    }
}
