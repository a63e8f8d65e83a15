package standin;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The coach app's pages: a coach's students at an academy (instructor_students.asp) and the
 * swings students sent to the coach (xml_inbox.asp), from data/students.txt and data/inbox.txt.
 * The coach is the account with the ISA id asked for; an unknown id, or an academy the coach does
 * not teach at, gets an empty list. Answers unindented XML: the app's parsers take any text after
 * a start tag as that tag's value.
 */
final class CoachPaths implements StandIn.Area {

    private final State state = StandIn.STATE;
    private final List<String[]> students = new ArrayList<>();
    private final List<String[]> inbox = new ArrayList<>();

    @Override
    public void register(StandIn r) {
        try {
            String dir = System.getProperty("standin.data", "stubs/server/data");
            students.addAll(State.rows(Paths.get(dir, "students.txt"), 7));
            inbox.addAll(State.rows(Paths.get(dir, "inbox.txt"), 10));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        r.on("/android/instructor_students.asp", this::students);
        r.on("/android/xml_inbox.asp", this::inbox);
    }

    /** The coach's e-mail, or null for an unknown ISA id. */
    private String coach(String isaId) {
        State.Account a = state.byId(isaId);
        return a == null || !a.isaId.equals(isaId) ? null : a.email;
    }

    /** AcademyID, InstructorID (ISA): the coach's students at that academy. */
    private Reply students(Req req) {
        String coach = coach(req.param("InstructorID"));
        boolean teaches = false;
        if (coach != null) {
            for (State.Academy ac : state.academiesOf(state.byEmail(coach))) {
                teaches |= ac.id.equals(req.param("AcademyID"));
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Students>");
        for (String[] s : students) {
            if (teaches && s[0].equals(req.param("AcademyID")) && s[1].equalsIgnoreCase(coach)) {
                sb.append("<StudentRecord>");
                element(sb, "AccountID", s[2]);
                element(sb, "FirstName", s[3]);
                element(sb, "LastName", s[4]);
                element(sb, "Email", s[5]);
                element(sb, "Phone", s[6]);
                sb.append("</StudentRecord>");
            }
        }
        return xml(sb.append("</Students>"));
    }

    /**
     * V1GA_InstructorID, ISA_InstructorID: the swings sent to this coach, with each student's
     * details: those of data/inbox.txt, then the students' locker swings assigned at an academy
     * where the coach teaches (locker status 1: new here) and those the coach accepted (status 2:
     * accepted here). Rejected, a swing goes back to status 0 and out of the inbox.
     */
    private Reply inbox(Req req) {
        String coach = coach(req.param("ISA_InstructorID"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Locker>");
        for (String[] i : inbox) {
            if (coach == null || !i[2].equalsIgnoreCase(coach)) continue;
            String[] student = new String[7];   // no details for an unknown student
            for (String[] s : students) {
                if (s[0].equals(i[1]) && s[2].equals(i[3])) student = s;
            }
            record(sb, i[0], i[4], i[5], i[6], i[7], i[8], i[1], i[9], i[3], student[3], student[4], student[5], student[6]);
        }
        State.Account me = coach == null ? null : state.byEmail(coach);
        List<String> academies = new ArrayList<>();
        if (me != null) {
            for (State.Academy ac : state.academiesOf(me)) academies.add(ac.id);
        }
        synchronized (state) {
            for (State.Account student : state.accounts()) {
                for (Map<String, String> s : student.swings) {
                    boolean assigned = "1".equals(s.get("status_id")) && academies.contains(s.get("academy_id"));
                    boolean accepted = "2".equals(s.get("status_id")) && me != null && me.isaId.equals(s.get("instructor_id"));
                    if (!assigned && !accepted) continue;
                    String url = s.get("video_url");
                    record(sb, s.get("id"), assigned ? "0" : "1", s.get("title"),
                            String.valueOf(Instant.parse(s.get("date_uploaded")).getEpochSecond()), s.getOrDefault("date_accepted", "0"),
                            url.substring(url.lastIndexOf('/') + 1), s.get("academy_id"), s.getOrDefault("sport_id", "GOLF"),
                            student.isaId, student.firstName, student.lastName, student.email, "");
                }
            }
        }
        return xml(sb.append("</Locker>"));
    }

    private static void record(StringBuilder sb, String... f) {
        String[] tags = { "SwingID", "StatusID", "Description", "DateUpload", "DateAccept", "Path", "Academy", "SportID",
                "AccountID", "FirstName", "LastName", "Email", "Phone" };
        sb.append("<LockerRecord>");
        for (int t = 0; t < tags.length; t++) {
            if (f[t] != null) element(sb, tags[t], f[t]);
        }
        sb.append("</LockerRecord>");
    }

    private static void element(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(tag).append('>');
    }

    private static Reply xml(StringBuilder sb) {
        return new Reply(200, "text/xml; charset=utf-8", sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
