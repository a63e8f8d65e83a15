package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The swing locker: its XML listing (xml_locker2.asp; the JSON one is AccountPaths' /videolessons/,
 * from the same swings), removing a swing (_mydelete.asp, _myremove.asp), an instructor accepting
 * or rejecting an assigned swing (vaccept.asp, vreject.asp), the swing files (/SwingStore/), their
 * thumbnails (thumb_swingid3.asp, a frame taken by ffmpeg), encoding a swing to mp4 on request
 * (encode.asp, polled by MediaID; ffmpeg runs it, the encoded store serves the result) and a
 * swing's comment page (_muut_mobile.php, _muut_mobile_dark.php). Statuses: 0 new, 1 assigned,
 * 2 accepted, 3 analyzed. The public static methods let a test put swings in a locker; their
 * videos come from data/swings (swing.mp4, swing.wmv: 1 s test patterns made by ffmpeg).
 */
public final class LockerPaths implements StandIn.Area {

    private static final String ENCODED_HOST = "encoded-store.example";
    private final State state = StandIn.STATE;

    @Override
    public void register(StandIn r) {
        r.on("/android/xml_locker2.asp", this::xmlLocker);
        r.on("/android/_mydelete.asp", req -> remove(req, true));
        r.on("/android/_myremove.asp", req -> remove(req, false));
        r.on("/vaccept.asp", req -> assignment(req, true));
        r.on("/vreject.asp", req -> assignment(req, false));
        r.on("/android/thumb_swingid3.asp", this::thumbnail);
        r.on("/android/encode.asp", this::encode);
        r.onFolder(null, "/SwingStore/", req -> file(state.swingStore, req.path.substring(req.path.lastIndexOf('/') + 1)));
        r.onFolder(ENCODED_HOST, "/", req -> file(state.encodedStore, req.path.substring(1)));
        r.on("/Academy/include/_muut_mobile.php", this::comments);
        r.on("/Academy/include/_muut_mobile_dark.php", this::comments);
    }

    // ---- for tests ----

    /** Makes an account as join does and returns its ISA id (the id the JSON login gives). */
    public static String account(String email, String password) {
        return StandIn.STATE.join(email, "Sam", "Swinger", "M", "1980", password).isaId;
    }

    /**
     * Puts a swing in the locker of the account with this e-mail: title, status (0-3), upload
     * date (RFC 3339), academy and the sample video (a file in data/swings) it is stored from,
     * whose name alone (no such file) makes a swing whose file the server has lost. Returns the
     * swing id.
     */
    public static String addSwing(String email, String title, String status, String date, String academy,
                                  String sample) throws IOException {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("title", title);
        attributes.put("status_id", status);
        attributes.put("date_uploaded", date);
        attributes.put("academy_id", academy);
        Path file = dataDir().resolve("swings").resolve(sample);
        byte[] video = Files.exists(file) ? Files.readAllBytes(file) : null;
        String ext = sample.substring(sample.lastIndexOf('.') + 1);
        return StandIn.STATE.addSwing(StandIn.STATE.byEmail(email), attributes, ext, video).get("id");
    }

    /** The swing's attributes as the server holds them now, or null once it is removed. */
    public static Map<String, String> swing(String id) {
        synchronized (StandIn.STATE) {
            Map<String, String> s = StandIn.STATE.swing(id);
            return s == null ? null : new LinkedHashMap<>(s);
        }
    }

    /** Whether the server still keeps the file of a swing, or (encoded) its encoded copy. */
    public static boolean hasFile(String name, boolean encoded) {
        synchronized (StandIn.STATE) {
            return (encoded ? StandIn.STATE.encodedStore : StandIn.STATE.swingStore).containsKey(name);
        }
    }

    /** True once no encode job is pending. */
    public static boolean encodingDone() {
        synchronized (StandIn.STATE) {
            return StandIn.STATE.encodeJobs.values().stream().noneMatch(j -> j[1].equals("Pending"));
        }
    }

    static Path dataDir() { return Paths.get(System.getProperty("standin.data", "stubs/server/data")); }

    // ---- paths ----

    /**
     * V1GA_AccountID, ISA_AccountID: the account's locker as LockerRecord elements, or none, with
     * no whitespace between elements (NotifyingService reads any text as its element's value).
     */
    private Reply xmlLocker(Req req) {
        State.Account a = state.byId(req.param("ISA_AccountID"));
        if (a == null) a = state.byId(req.param("V1GA_AccountID"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Locker>");
        synchronized (state) {
            for (Map<String, String> s : a == null ? List.<Map<String, String>>of() : a.swings) {
                State.Account instructor = s.containsKey("instructor_id") ? state.byId(s.get("instructor_id")) : null;
                xml.append("<LockerRecord>")
                        .append(element("SwingID", s.get("id")))
                        .append(element("Path", fileOf(s)))
                        .append(element("Description", s.get("title")))
                        .append(element("StatusID", s.get("status_id")))
                        .append(element("Instructor", instructor == null ? "" : instructor.fullName()))
                        .append(element("Date", String.valueOf(Instant.parse(s.get("date_uploaded")).getEpochSecond())))
                        .append(element("Academy", s.get("academy_id")))
                        .append("</LockerRecord>");
            }
        }
        return new Reply(200, "text/xml; charset=utf-8", xml.append("</Locker>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String element(String name, String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }

    static String fileOf(Map<String, String> swing) {
        String url = swing.get("video_url");
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The swing named by SwingID with this AcademyID, or null. */
    private Map<String, String> swingAt(Req req) {
        Map<String, String> s = state.swing(req.param("SwingID"));
        return s != null && s.get("academy_id").equals(req.param("AcademyID")) ? s : null;
    }

    /**
     * AcademyID, SwingID: takes the swing out of its owner's locker. _mydelete also deletes its
     * file; _myremove (a model swing, whose file others share) leaves the file. Success=1 or 0.
     */
    private Reply remove(Req req, boolean deleteFile) {
        synchronized (state) {
            Map<String, String> s = swingAt(req);
            if (s == null) return Reply.lines("Success", "0");
            state.removeSwing(s.get("id"));
            if (deleteFile) state.swingStore.remove(fileOf(s));
            return Reply.lines("Success", "1");
        }
    }

    /**
     * SwingID, InstructorID, SiteID: the instructor takes up (status 2, accepted, at this time) or turns down
     * (back to 0, new, with no instructor) a swing assigned (status 1) at that academy.
     */
    private Reply assignment(Req req, boolean accept) {
        synchronized (state) {
            Map<String, String> s = state.swing(req.param("SwingID"));
            State.Account instructor = state.byId(req.param("InstructorID"));
            if (s == null || instructor == null || !s.get("academy_id").equals(req.param("SiteID"))
                    || !s.get("status_id").equals("1")) {
                return Reply.lines("Success", "0");
            }
            if (accept) {
                s.put("status_id", "2");
                s.put("instructor_id", instructor.isaId);
                s.put("date_accepted", String.valueOf(Instant.now().getEpochSecond()));
            } else {
                s.put("status_id", "0");
                s.remove("instructor_id");
            }
            return Reply.lines("Success", "1");
        }
    }

    /** AcademyID, SwingID, Status: a JPEG of the swing video's first frame. */
    private Reply thumbnail(Req req) throws IOException {
        byte[] video;
        synchronized (state) {
            Map<String, String> s = swingAt(req);
            video = s == null ? null : state.swingStore.get(fileOf(s));
        }
        if (video == null) return Reply.text(404, "No such swing");
        byte[] jpeg = ffmpeg(video, ".jpg", "-frames:v", "1");
        return jpeg == null ? Reply.text(500, "No frame") : new Reply(200, "image/jpeg", jpeg);
    }

    /**
     * Path=<file>: "Encoded=True" when the encoded store has its mp4, else starts encoding it and
     * answers "Encoded=False" with the job's MediaID (a file it doesn't have fails the job).
     * MediaID=<id>: "Status=Pending", "Finished" or "Error"; nothing for an unknown id.
     */
    private Reply encode(Req req) {
        if (!req.param("MediaID").isEmpty()) {
            String[] job;
            synchronized (state) {
                job = state.encodeJobs.get(req.param("MediaID"));
            }
            return job == null ? Reply.text(200, "") : Reply.lines("Status", job[1]);
        }
        String source = req.param("Path");
        String target = source.replaceFirst("\\.[^.]*$", "") + ".mp4";
        String[] job;
        String id;
        byte[] video;
        synchronized (state) {
            if (state.encodedStore.containsKey(target)) return Reply.lines("Encoded", "True", "MediaID", "0");
            video = state.swingStore.get(source);
            id = state.newMediaId();
            job = new String[] {source, video == null ? "Error" : "Pending"};
            state.encodeJobs.put(id, job);
        }
        if (video != null) {
            Thread t = new Thread(() -> {
                byte[] mp4 = null;
                try {
                    mp4 = ffmpeg(video, ".mp4", "-c:v", "libx264", "-pix_fmt", "yuv420p");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (state) {
                    if (mp4 != null) state.encodedStore.put(target, mp4);
                    job[1] = mp4 == null ? "Error" : "Finished";
                }
            }, "stand-in encode");
            t.setDaemon(true);
            t.start();
        }
        return Reply.lines("Encoded", "False", "MediaID", id);
    }

    /** Runs Debian's ffmpeg on the video into a file of this type with the options given; its bytes, or null. */
    private static byte[] ffmpeg(byte[] video, String type, String... options) throws IOException {
        Path in = Files.createTempFile("standin", ".video");
        Path out = Files.createTempFile("standin", type);
        try {
            Files.write(in, video);
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-i", in.toString()));
            cmd.addAll(List.of(options));
            cmd.add(out.toString());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor() == 0 && Files.size(out) > 0 ? Files.readAllBytes(out) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
        }
    }

    private static Reply file(Map<String, byte[]> store, String name) {
        byte[] data;
        synchronized (StandIn.STATE) {
            data = store.get(name);
        }
        if (data == null) return Reply.text(404, "Not found: " + name);
        return new Reply(200, name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", data);
    }

    /**
     * SwingID, id, email, name: a plain page with the swing's title and its comments, and a form
     * that posts a comment (field "comment") back to this page under the name given.
     */
    private Reply comments(Req req) {
        List<String> list;
        String title;
        synchronized (state) {
            Map<String, String> s = state.swing(req.param("SwingID"));
            if (s == null) return new Reply(404, "text/html; charset=utf-8", "<html><body><p>No such swing.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            list = state.comments.computeIfAbsent(s.get("id"), k -> new ArrayList<>());
            if (req.method.equals("POST") && !req.param("comment").isEmpty()) {
                list.add(req.param("name") + ": " + req.param("comment"));
            }
            list = new ArrayList<>(list);
            title = s.get("title");
        }
        StringBuilder html = new StringBuilder("<html><head><title>Comments</title></head><body>\n<h3>")
                .append(escape(title)).append("</h3>\n<ul>\n");
        for (String c : list) html.append("<li>").append(escape(c)).append("</li>\n");
        if (list.isEmpty()) html.append("<li>No comments yet.</li>\n");
        html.append("</ul>\n<form method=\"post\"><textarea name=\"comment\"></textarea>")
                .append("<input type=\"submit\" value=\"Post\"></form>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
