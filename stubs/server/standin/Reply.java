package standin;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

/** A reply of the stand-in: status, content type and body. */
public final class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** key=value lines, as the old .asp pages answer: lines("V1GA_Account", "12", ...). */
    public static Reply lines(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(keyValues[i]).append('=').append(keyValues[i + 1]).append("\r\n");
        }
        return text(200, sb.toString());
    }

    public static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
