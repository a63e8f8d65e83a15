package com.v1.v1golf2.library.LegacyAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LegacyAPIService {

    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    public static final MediaType TEXT
            = MediaType.get("text/plain; charset=utf-8");
    /**
     * Created lazily by getClient and shared by every instance and subclass through this static
     * field.
     */
    public static OkHttpClient httpClient = null;
    /**
     * Prefixed to every uri passed to get, post and getAsStream, so each uri must begin with its
     * own slash.
     */
    public String baseUrl = "https://secure.lesson-portal.example";

    public String get(String uri) throws IOException {
        OkHttpClient client = this.getClient();
        String url = this.baseUrl + uri;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // OkHttp returns the response whatever its HTTP status, so error pages come back as
        // ordinary strings.
        return client.newCall(request).execute().body().string();
    }

    public String post(String uri, String postData) throws IOException {
        OkHttpClient client = this.getClient();
        String url = this.baseUrl + uri;
        // postData is sent as text/plain in UTF-8.
        RequestBody body = RequestBody.create(TEXT, postData);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return client.newCall(request).execute().body().string();
    }

    // Parses "key=value" lines, stripping the "!eot" marker from values
    public HashMap<String, String> responseAsHashMap(String response) throws IOException {
        HashMap<String, String> values = new HashMap<String, String>();

        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        String line;

        if (response != "") {
            while ((line = bufferedReader.readLine()) != null) {
                // Splitting on every '=' keeps only the first two pieces; for example 'Msg=a=b'
                // stores Msg -> a. A line with no '=' or nothing after it gives fewer than two
                // pieces and is skipped.
                String[] pairs = line.split("=");
                if (pairs.length < 2) {
                    continue;
                }
                pairs[1] = pairs[1].replace("!eot", "");
                pairs[1] = pairs[1].trim();
                // A repeated key keeps the value from its last line.
                values.put(pairs[0], pairs[1]);
            }
        }
        bufferedReader.close();

        return values;
    }

    public InputStream getAsStream(String uri) throws IOException {
        OkHttpClient client = this.getClient();
        String url = this.baseUrl + uri;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // The caller receives the open body stream and is responsible for reading and closing it.
        return client.newCall(request).execute().body().byteStream();
    }

    public OkHttpClient getClient() {
        if (httpClient == null) {
            // The call timeout caps the whole request at 120 seconds; connecting may take at most
            // 10 and each read up to 120.
            httpClient = new OkHttpClient(new OkHttpClient.Builder()
                    .callTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
            );
        }

        return httpClient;
    }
}
