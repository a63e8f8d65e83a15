package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * YouTube, as the downloader and the channel screen use it: www.youtube.com/get_video_info (the
 * form-encoded video info with its url_encoded_fmt_stream_map), /videoplayback (the mp4 stream,
 * made by Debian's ffmpeg from the video's length and the format's size) and m.youtube.com/playlist
 * (a plain page listing a playlist's videos). The videos are those of data/youtube.txt.
 */
final class YouTubePaths implements StandIn.Area {

    private static final String WWW = "www.youtube.com";
    /** itag, size, quality: the formats each video has, in the order the stream map lists them. */
    private static final String[][] FORMATS = { {"22", "1280x720", "hd720"}, {"18", "640x360", "medium"} };

    private Map<String, String[]> videos;
    private Path cache;

    @Override
    public void register(StandIn r) {
        r.on(WWW, "/get_video_info", this::videoInfo);
        r.on(WWW, "/videoplayback", this::stream);
        r.on("m.youtube.com", "/playlist", this::playlist);
    }

    private synchronized Map<String, String[]> videos() throws IOException {
        if (videos == null) {
            videos = new LinkedHashMap<>();
            Path file = Paths.get(System.getProperty("standin.data", "stubs/server/data"), "youtube.txt");
            for (String[] f : State.rows(file, 5)) videos.put(f[0], f);
        }
        return videos;
    }

    /** ?video_id=...: status=ok with the stream map, or status=fail for an unknown id. */
    private Reply videoInfo(Req req) throws IOException {
        String id = req.param("video_id");
        String[] v = videos().get(id);
        if (v == null) {
            return form(200, "status=fail&errorcode=100&reason=" + enc("This video does not exist."));
        }
        List<String> formats = new ArrayList<>();
        for (String[] f : FORMATS) {
            String url = "https://" + WWW + "/videoplayback?id=" + id + "&itag=" + f[0];
            formats.add("itag=" + f[0] + "&url=" + enc(url) + "&quality=" + f[2]
                    + "&type=" + enc("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\""));
        }
        return form(200, "status=ok&video_id=" + id + "&title=" + enc(v[1]) + "&length_seconds=" + v[2]
                + "&url_encoded_fmt_stream_map=" + enc(String.join(",", formats)));
    }

    /** ?id=...&itag=...: the video's mp4 in that format; the status of data/youtube.txt otherwise. */
    private Reply stream(Req req) throws IOException {
        String[] v = videos().get(req.param("id"));
        String[] format = null;
        for (String[] f : FORMATS) if (f[0].equals(req.param("itag"))) format = f;
        if (v == null || format == null) return Reply.text(404, "Not found");
        if (!v[4].equals("ok")) return Reply.text(Integer.parseInt(v[4]), "Refused");
        // The whole mp4 always comes back with status 200, since this stub does not read a Range
        // header, whereas YouTube's videoplayback serves the byte ranges a client asks for.
        return new Reply(200, "video/mp4", Files.readAllBytes(movie(v, format)));
    }

    /** The mp4 of one video in one format, made once by ffmpeg. */
    private synchronized Path movie(String[] v, String[] format) throws IOException {
        if (cache == null) cache = Files.createTempDirectory("standin-youtube");
        Path out = cache.resolve(v[0] + "_" + format[0] + ".mp4");
        if (!Files.exists(out)) {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=size=" + format[1] + ":rate=30:duration=" + v[2], "-f", "lavfi", "-i",
                    "sine=duration=" + v[2], "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-y", out.toString())
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            try {
                if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + out);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return out;
    }

    /** ?list=...: a plain page with the playlist's videos, linked to their watch pages. */
    private Reply playlist(Req req) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String[] v : videos().values()) {
            if (v[3].equals(req.param("list"))) {
                items.append("<li><a href=\"https://").append(WWW).append("/watch?v=").append(v[0]).append("\">")
                        .append(v[1].replace("&", "&amp;").replace("<", "&lt;")).append("</a> (")
                        .append(v[2]).append(" s)</li>\n");
            }
        }
        if (items.length() == 0) return Reply.text(404, "No such playlist");
        String page = "<!DOCTYPE html><html><head><title>Playlist</title></head><body><ul>\n" + items
                + "</ul></body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply form(int status, String body) {
        return new Reply(status, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
