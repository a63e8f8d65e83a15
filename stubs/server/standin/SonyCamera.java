package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for a Sony Wi-Fi camera (a DSC-RX100M3 in movie mode, its remote-control app running),
 * for the Sony camera screens' tests on this machine. It answers SSDP searches for the Camera
 * Remote API on a loopback UDP port (the app's SSDP client sends there when the system properties
 * ssdp.address and ssdp.port are set) and serves, on a loopback HTTP port, its UPnP device
 * description, the JSON-RPC calls of its "camera" and "avContent" services, the liveview (JPEG
 * frames in Sony's packet format) and the movies on its memory card with their thumbnails. Its
 * state (camera function, rec mode, liveview, recording, movie quality, view angle, the card)
 * changes with the calls; a recording is saved to the card as a new movie made by ffmpeg.
 */
public final class SonyCamera {

    /** The camera's Wi-Fi network and its key, as the camera's screen shows them. */
    public static final String SSID = "DIRECT-kQ3b:DSC-RX100M3";
    public static final String KEY = "Rx100m3key";

    private static final String ST = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final String SOURCE = "storage:memoryCard1";
    private static final List<String> QUALITIES = Arrays.asList("HQ", "STD", "VGA");
    private static final List<Integer> ANGLES = Arrays.asList(120, 170);
    /**
     * Far fewer methods than the real camera offers. There is no still shooting, zoom or exposure
     * setting, so any call outside this list gets error 12 here.
     */
    private static final List<String> CAMERA_API = Arrays.asList("getMethodTypes", "getApplicationInfo",
            "getAvailableApiList", "getEvent", "setCameraFunction", "startRecMode", "stopRecMode", "startLiveview",
            "stopLiveview", "startMovieRec", "stopMovieRec", "setMovieQuality", "getAvailableMovieQuality",
            "setViewAngle", "getAvailableViewAngle");
    private static final List<String> AVCONTENT_API = Arrays.asList("getMethodTypes", "getSchemeList",
            "getSourceList", "getContentList");

    private static SonyCamera camera;

    private final DatagramSocket ssdp;
    private final String base;
    private final List<byte[]> frames = new ArrayList<>();

    private Path card;
    private final List<String> movies = new ArrayList<>();
    private boolean searchable, recMode, liveview;
    private String function, status, quality;
    private int angle, nextFile, version, reported;
    private long recordingSince, framesSent;

    /** Starts the camera once per JVM and gives it a fresh state: switched on, an empty card. */
    public static synchronized SonyCamera start() throws IOException {
        if (camera == null) camera = new SonyCamera();
        camera.reset();
        return camera;
    }

    private SonyCamera() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // The socket sits on a free loopback port and gets searches sent straight to it. The real
        // camera instead answers searches sent to the SSDP multicast group.
        ssdp = new DatagramSocket(new InetSocketAddress(lo, 0));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 20);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sony-camera");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://localhost:" + http.getAddress().getPort();
        for (int i = 0; i < 8; i++) frames.add(frame(i));
        Thread t = new Thread(this::answerSearches, "sony-camera-ssdp");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void reset() throws IOException {
        card = Files.createTempDirectory("sony-camera-card");
        movies.clear();
        searchable = true;
        recMode = liveview = false;
        function = "Remote Shooting";
        status = "IDLE";
        quality = "HQ";
        angle = 120;
        nextFile = 1;
        framesSent = 0;
        changed();
    }

    public int ssdpPort() { return ssdp.getLocalPort(); }

    /** Off: the camera's remote-control app is not running, so it answers no search. */
    public synchronized void searchable(boolean on) { searchable = on; }

    /** Puts a movie on the card, as the camera names it (MAH00001.MP4, ...); returns that name. */
    public synchronized String store(File movie) throws IOException {
        String name = String.format("MAH%05d.MP4", nextFile++);
        Files.copy(movie.toPath(), card.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        ffmpeg("-i", card.resolve(name).toString(), "-frames:v", "1", "-s", "160x120", card.resolve(thumb(name)).toString());
        movies.add(name);
        return name;
    }

    /** Deletes a movie on the camera, as its own menu does. */
    public synchronized void delete(String name) { movies.remove(name); }

    public synchronized List<String> movies() { return new ArrayList<>(movies); }
    public synchronized String status() { return status; }
    public synchronized String quality() { return quality; }
    public synchronized int angle() { return angle; }
    public synchronized boolean liveview() { return liveview; }
    public synchronized long framesSent() { return framesSent; }

    // ---- SSDP ----

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(p);
                String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                String st = header(m, "ST");
                boolean wanted = st != null && (st.equals(ST) || st.equals("ssdp:all"));
                if (!m.startsWith("M-SEARCH") || !wanted || !isSearchable()) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + base + "/dd.xml\r\nSERVER: UPnP/1.0 SonyImagingDevice/1.0\r\n"
                        + "ST: " + ST + "\r\nUSN: uuid:00000000-0005-0010-8000-rx100m3::" + ST + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized boolean isSearchable() { return searchable; }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/dd.xml")) {
                send(ex, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sony/camera") || path.equals("/sony/avContent")) {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply = call(path.substring(6), req.get("method").getAsString(), req.getAsJsonArray("params"));
                reply.add("id", req.get("id"));
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/liveview/liveviewstream")) {
                stream(ex);
            } else if (path.startsWith("/contents/") && hasMovie(path.substring(10))) {
                send(ex, 200, "video/mp4", Files.readAllBytes(card.resolve(path.substring(10))));
            } else if (path.startsWith("/thumb/") && hasMovie(path.substring(7).replace(".JPG", ".MP4"))) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(card.resolve(path.substring(7))));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private synchronized boolean hasMovie(String name) { return movies.contains(name); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        for (String s : new String[] {"guide", "camera", "avContent"}) {
            services.append("<av:X_ScalarWebAPI_Service><av:X_ScalarWebAPI_ServiceType>").append(s)
                    .append("</av:X_ScalarWebAPI_ServiceType><av:X_ScalarWebAPI_ActionList_URL>").append(base)
                    .append("/sony</av:X_ScalarWebAPI_ActionList_URL></av:X_ScalarWebAPI_Service>");
        }
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>DSC-RX100M3</friendlyName>"
                + "<manufacturer>Sony Corporation</manufacturer><modelName>SonyImagingDevice</modelName>"
                + "<UDN>uuid:00000000-0005-0010-8000-rx100m3</UDN><serviceList><service><serviceType>" + ST
                + "</serviceType><serviceId>urn:schemas-sony-com:serviceId:ScalarWebAPI</serviceId>"
                + "<SCPDURL/><controlURL/><eventSubURL/></service></serviceList>"
                + "<av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\"><av:X_ScalarWebAPI_Version>1.0"
                + "</av:X_ScalarWebAPI_Version><av:X_ScalarWebAPI_ServiceList>" + services
                + "</av:X_ScalarWebAPI_ServiceList></av:X_ScalarWebAPI_DeviceInfo></device></root>";
    }

    // ---- JSON-RPC ----

    /** The APIs that the camera takes now, in its current function and status. */
    private List<String> available() {
        List<String> names = new ArrayList<>(Arrays.asList("getMethodTypes", "getApplicationInfo",
                "getAvailableApiList", "getEvent", "setCameraFunction"));
        if (function.equals("Remote Shooting")) {
            names.add(recMode ? "stopRecMode" : "startRecMode");
            if (recMode) {
                names.addAll(Arrays.asList(liveview ? "stopLiveview" : "startLiveview",
                        status.equals("MovieRecording") ? "stopMovieRec" : "startMovieRec",
                        "setMovieQuality", "getAvailableMovieQuality", "setViewAngle", "getAvailableViewAngle"));
            }
        }
        return names;
    }

    private synchronized JsonObject call(String service, String method, JsonArray params) throws IOException, InterruptedException {
        List<String> api = service.equals("camera") ? CAMERA_API : AVCONTENT_API;
        if (!api.contains(method)) return error(12, "No Such Method");
        if (method.equals("getMethodTypes")) {
            JsonArray types = new JsonArray();
            // Each method is listed with empty parameter and result type lists. The real camera
            // gives each method's actual signatures.
            for (String m : api) types.add(json(m, new JsonArray(), new JsonArray(), "1.0"));
            JsonObject r = new JsonObject();
            r.add("results", types);
            return r;
        }
        if (service.equals("avContent")) {
            if (!function.equals("Contents Transfer")) return error(1, "Not Available Now");
            switch (method) {
                case "getSchemeList": return result(json(object("scheme", "storage")));
                case "getSourceList": return result(json(object("source", SOURCE)));
                default: return contentList(params.get(0).getAsJsonObject());
            }
        }
        if (!available().contains(method)) return error(1, "Not Available Now");
        switch (method) {
            case "getEvent": return event(params.get(0).getAsBoolean());
            case "getAvailableApiList": return result(json(available().toArray()));
            case "getApplicationInfo": return result("Smart Remote Control", "2.1.4");
            case "setCameraFunction": {
                String f = params.get(0).getAsString();
                if (!f.equals("Remote Shooting") && !f.equals("Contents Transfer")) return error(3, "Illegal Argument");
                if (status.equals("MovieRecording")) return error(7, "Illegal State");
                function = f;
                status = f.equals("Remote Shooting") ? "IDLE" : "ContentsTransfer";
                recMode = liveview = false;
                return changed(result(0));
            }
            case "startRecMode": recMode = true; return changed(result(0));
            case "stopRecMode": recMode = liveview = false; return changed(result(0));
            case "startLiveview": liveview = true; return changed(result(base + "/liveview/liveviewstream"));
            case "stopLiveview": liveview = false; return changed(result(0));
            case "startMovieRec":
                status = "MovieRecording";
                recordingSince = System.currentTimeMillis();
                return changed(result(0));
            case "stopMovieRec": {
                // The clip holds no camera footage. ffmpeg makes a test pattern as long as the
                // time since startMovieRec, rounded to the nearest second and at least one. For
                // example, 2600 ms gives (2600 + 500) / 1000 = 3 s, and 200 ms gives 0, raised to
                // 1 s.
                long seconds = Math.max(1, (System.currentTimeMillis() - recordingSince + 500) / 1000);
                Path clip = Files.createTempFile(card, "rec", ".mp4");
                ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=30:duration=" + seconds,
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", clip.toString());
                store(clip.toFile());
                Files.delete(clip);
                status = "IDLE";
                return changed(result(""));
            }
            case "getAvailableMovieQuality": return result(quality, json(QUALITIES.toArray()));
            case "setMovieQuality": {
                String q = params.get(0).getAsString();
                if (!QUALITIES.contains(q)) return error(3, "Illegal Argument");
                quality = q;
                return changed(result(0));
            }
            case "getAvailableViewAngle": return result(angle, json(ANGLES.toArray()));
            default: {   // setViewAngle
                JsonElement a = params.get(0);
                if (!a.isJsonPrimitive() || !a.getAsJsonPrimitive().isNumber() || !ANGLES.contains(a.getAsInt())) {
                    return error(3, "Illegal Argument");
                }
                angle = a.getAsInt();
                return changed(result(0));
            }
        }
    }

    /** getEvent: at once, or (long polling) once something changed since the last event sent. */
    private JsonObject event(boolean longPolling) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (longPolling && version == reported && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        reported = version;
        JsonArray r = new JsonArray();
        // Only the slots set below are filled; every other slot stays null. The real camera also
        // reports further settings in those slots.
        for (int i = 0; i < 22; i++) r.add(JsonNull.INSTANCE);
        r.set(0, object("type", "availableApiList", "names", json(available().toArray())));
        r.set(1, object("type", "cameraStatus", "cameraStatus", status));
        r.set(3, object("type", "liveviewStatus", "liveviewStatus", liveview));
        r.set(10, json(object("type", "storageInformation", "storageID", "Memory Card 1", "recordTarget", true,
                "storageDescription", "Storage Media")));
        r.set(12, object("type", "cameraFunction", "currentCameraFunction", function));
        r.set(13, object("type", "movieQuality", "currentMovieQuality", quality, "movieQualityCandidates", json(QUALITIES.toArray())));
        r.set(17, object("type", "viewAngle", "currentViewAngle", angle, "viewAngleCandidates", json(ANGLES.toArray())));
        r.set(21, object("type", "shootMode", "currentShootMode", "movie"));
        JsonObject reply = new JsonObject();
        reply.add("result", r);
        return reply;
    }

    /** getContentList of the card's movies, newest first, from stIdx, cnt at most. */
    private JsonObject contentList(JsonObject p) {
        if (!SOURCE.equals(p.get("uri").getAsString())) return error(3, "Illegal Argument");
        JsonArray list = new JsonArray();
        int from = p.get("stIdx").getAsInt(), count = p.get("cnt").getAsInt();
        for (int i = movies.size() - 1 - from; i >= 0 && list.size() < count; i--) {
            String name = movies.get(i);
            // createdTime is made up from the movie's list index, not taken from the file. Movies
            // whose indexes differ by 60 therefore show the same time.
            list.add(object("uri", "video:content?contentId=" + name, "title", "",
                    "content", object("original", json(object("fileName", name, "stillObject", "", "url", base + "/contents/" + name)),
                            "smallUrl", "", "thumbnailUrl", base + "/thumb/" + thumb(name)),
                    "createdTime", String.format("2014-07-03T10:%02d:00+09:00", i % 60), "contentKind", "movie_mp4",
                    "folderNo", "100", "fileNo", name.substring(3, 8), "isBrowsable", "false",
                    "isPlayable", "true", "isProtected", "false"));
        }
        return result(list);
    }

    private static String thumb(String movie) { return movie.replace(".MP4", ".JPG"); }

    private JsonObject changed(JsonObject reply) {
        changed();
        return reply;
    }

    private synchronized void changed() {
        version++;
        notifyAll();
    }

    private static JsonObject result(Object... values) {
        JsonObject r = new JsonObject();
        r.add("result", json(values));
        return r;
    }

    private static JsonObject error(int code, String message) {
        JsonObject r = new JsonObject();
        r.add("error", json(code, message));
        return r;
    }

    private static JsonArray json(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(element(v));
        return a;
    }

    private static JsonObject object(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], element(keyValues[i + 1]));
        return o;
    }

    private static JsonElement element(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        JsonArray a = new JsonArray();
        if (v instanceof Number) a.add((Number) v);
        else if (v instanceof Boolean) a.add((Boolean) v);
        else a.add((String) v);
        return a.get(0);
    }

    // ---- liveview ----

    /** The liveview: one packet a frame, ten frames a second, while the liveview is on. */
    private void stream(HttpExchange ex) throws IOException, InterruptedException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int seq = 0; liveview(); seq++) {
            byte[] jpeg = frames.get(seq % frames.size());
            byte[] header = new byte[8 + 128];
            header[0] = (byte) 0xFF;
            header[1] = 0x01;
            header[2] = (byte) (seq >> 8);
            header[3] = (byte) seq;
            header[8] = 0x24;
            header[9] = 0x35;
            header[10] = 0x68;
            header[11] = 0x79;
            header[12] = (byte) (jpeg.length >> 16);
            header[13] = (byte) (jpeg.length >> 8);
            header[14] = (byte) jpeg.length;
            out.write(header);
            out.write(jpeg);
            out.flush();
            synchronized (this) {
                framesSent++;
            }
            Thread.sleep(100);
        }
    }

    /** A 320x240 frame: a grey scene with a bar at a place that moves from frame to frame. */
    private static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, x / 40 == n ? 0x30A050 : 0x808080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void ffmpeg(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        try {
            if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + command);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
