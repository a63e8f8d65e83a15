package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What NotifyingService polls: an account's locker as XML (xml_locker2.asp, from the swings that
 * the other paths keep in State) and encoding a locker swing to mp4 (encode.asp: a Path asks for
 * it and gets a MediaID; a MediaID asks how it goes: Pending, Finished ENCODE_MILLIS after the
 * request, Error for a MediaID never given). The XML has no whitespace between elements: the
 * app's parsers take any text as the value of the last element opened.
 */
public final class NotifyPaths implements StandIn.Area {

    static final long ENCODE_MILLIS = 1000;
    private final State state = StandIn.STATE;
    /** MediaID → {file name, time asked (ms)}. */
    private final Map<String, Object[]> encodes = new LinkedHashMap<>();
    private int nextMediaId = 5001;

    @Override
    public void register(StandIn r) {
        r.on("/android/xml_locker2.asp", this::locker);
        r.on("/android/encode.asp", this::encode);
    }

    /**
     * For tests: puts a swing with this title in the locker of the account with this e-mail, or
     * sets the status (0 new, 1 assigned, 2 accepted, 3 analyzed) of the one it has; its id.
     */
    public static String swing(String email, String title, String status) {
        State s = StandIn.STATE;
        synchronized (s) {
            State.Account a = s.byEmail(email);
            for (Map<String, String> swing : a.swings) {
                if (swing.get("title").equals(title)) {
                    swing.put("status_id", status);
                    return swing.get("id");
                }
            }
            Map<String, String> swing = new LinkedHashMap<>();
            swing.put("id", String.valueOf(s.nextSwingId++));
            swing.put("video_url", UploadPaths.SWING_STORE + swing.get("id") + ".mp4");
            swing.put("title", title);
            swing.put("status_id", status);
            swing.put("date_uploaded", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            swing.put("account_id", a.isaId);
            swing.put("academy_id", "V1GA");
            swing.put("instructor_id", "");
            a.swings.add(swing);
            return swing.get("id");
        }
    }

    /** V1GA_AccountID, ISA_AccountID: the account's swings as LockerRecord elements; none for an unknown account. */
    private Reply locker(Req req) {
        State.Account a = state.byId(req.param("ISA_AccountID"));
        if (a == null) a = state.byId(req.param("V1GA_AccountID"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Locker>");
        synchronized (state) {
            for (Map<String, String> s : a == null ? List.<Map<String, String>>of() : a.swings) {
                State.Account instructor = s.get("instructor_id").isEmpty() ? null : state.byId(s.get("instructor_id"));
                xml.append("<LockerRecord>").append(element("SwingID", s.get("id")))
                        .append(element("Path", file(s)))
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

    /**
     * Path: asks to encode that locker file: Encoded=True once done, else Encoded=False and the
     * MediaID to ask with; Encoded=Error for a file no locker has. MediaID: Status=Pending,
     * Finished or Error.
     */
    private synchronized Reply encode(Req req) {
        long now = System.currentTimeMillis();
        if (!req.param("MediaID").isEmpty()) {
            Object[] job = encodes.get(req.param("MediaID"));
            return Reply.lines("Status", job == null ? "Error" : now >= (long) job[1] + ENCODE_MILLIS ? "Finished" : "Pending");
        }
        String path = req.param("Path");
        for (Map.Entry<String, Object[]> e : encodes.entrySet()) {
            if (e.getValue()[0].equals(path)) {
                return now >= (long) e.getValue()[1] + ENCODE_MILLIS ? Reply.lines("Encoded", "True")
                        : Reply.lines("Encoded", "False", "MediaID", e.getKey());
            }
        }
        synchronized (state) {
            boolean known = false;
            for (State.Account a : state.accounts()) {
                known |= a.swings.stream().anyMatch(s -> file(s).equals(path));
            }
            if (!known) return Reply.lines("Encoded", "Error");
        }
        String id = String.valueOf(nextMediaId++);
        encodes.put(id, new Object[] {path, now});
        return Reply.lines("Encoded", "False", "MediaID", id);
    }

    private static String file(Map<String, String> swing) {
        String url = swing.get("video_url");
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }
}
