package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GoPro camera (a device), for tests on this machine: its own loopback address
 * 127.0.0.2 (host camera.gopro.example in stubs/server/hosts, which the tests give the app as
 * setting "gopro_host"), port 80 for the commands and 8080 for the live view and the SD card.
 * <ul>
 * <li>/camera/PV?t=password&amp;p=%02 turns the preview on (%00 off); /bacpac/SH?t=password&amp;p=%01
 * starts recording and %00 stops it. A wrong password is refused with 403, as the camera does.
 * <li>:8080/live/amba.m3u8, while the preview is on: the live playlist of its one segment, amba.ts.
 * <li>:8080/videos/DCIM/Camera/: a directory listing page of the movies on the card, and each movie.
 * </ul>
 * The test gives the camera its Wi-Fi password (which is also its command password), the live
 * segment and the movies on its card, all files it makes.
 */
public final class GoProCamera {

    private static HttpServer commands, media;
    private static String password;
    private static File live;
    private static final Map<String, File> card = new TreeMap<>();
    private static boolean previewing, recording;

    private GoProCamera() { }

    /** Turns the camera on: its servers start once per JVM; each call gives it a fresh state. */
    public static synchronized void start(String wifiPassword, File liveSegment, File... movies) throws IOException {
        password = wifiPassword;
        live = liveSegment;
        card.clear();
        for (File m : movies) card.put(m.getName(), m);
        previewing = false;
        recording = false;
        if (commands == null) {
            InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
            commands = server(address, 80, GoProCamera::command);
            media = server(address, 8080, GoProCamera::media);
        }
    }

    public static synchronized boolean recording() { return recording; }

    public static synchronized boolean previewing() { return previewing; }

    private interface Route { void serve(HttpExchange ex, String path, Map<String, String> query) throws IOException; }

    private static HttpServer server(InetAddress address, int port, Route route) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 10);
        s.createContext("/", ex -> {
            try {
                synchronized (GoProCamera.class) {
                    route.serve(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getQuery()));
                }
            } catch (RuntimeException e) {
                reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gopro-camera");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        return s;
    }

    /** The decoded query: p=%02 gives "\u0002", the byte the camera reads. */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new TreeMap<>();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return m;
    }

    /** Port 80: PV (preview) and SH (shutter); the answer is the one byte of the new state. */
    private static void command(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        boolean pv = path.equals("/camera/PV"), sh = path.equals("/bacpac/SH");
        String p = q.getOrDefault("p", "");
        if (!pv && !sh) {
            reply(ex, 404, "text/plain", new byte[0]);
        } else if (!password.equals(q.get("t"))) {
            reply(ex, 403, "text/plain", new byte[0]);
        } else if (p.length() != 1 || (sh && p.charAt(0) > 1)) {
            reply(ex, 400, "text/plain", new byte[0]);
        } else {
            if (pv) previewing = p.charAt(0) != 0; else recording = p.charAt(0) == 1;
            reply(ex, 200, "application/octet-stream", new byte[] {(byte) p.charAt(0)});
        }
    }

    /** Port 8080: the live view while the preview is on, the card's listing and its movies. */
    private static void media(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String dir = "/videos/DCIM/Camera/";
        if (path.equals("/live/amba.m3u8") && previewing) {
            String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\namba.ts\n";
            reply(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live/amba.ts") && previewing) {
            reply(ex, 200, "video/mp2t", Files.readAllBytes(live.toPath()));
        } else if (path.equals(dir)) {
            StringBuilder page = new StringBuilder("<html><head><title>Index of " + dir + "</title></head><body><pre>\n");
            for (File m : card.values()) {
                page.append("<a href=\"").append(m.getName()).append("\">").append(m.getName()).append("</a>  ")
                        .append(m.length()).append('\n');
            }
            reply(ex, 200, "text/html", page.append("</pre></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(dir) && card.containsKey(path.substring(dir.length()))) {
            reply(ex, 200, "video/mp4", Files.readAllBytes(card.get(path.substring(dir.length())).toPath()));
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
