package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Uploading a swing to an academy and instructor: the academy lists and "add academy", the
 * instructors of an academy and their profiles, the membership test and pages, the FTP upload
 * server (Apache FtpServer on 127.0.0.1:21, files kept under target/standin/ftp/upload), the
 * registration of an uploaded file into its owner's locker (newupload.asp, vvideoup.asp,
 * vanalysis2.asp) and the assignment of a locker swing to an instructor. Instructors and academy
 * memberships come from data/instructors.txt and data/memberships.txt. The stand-in sells nothing:
 * no account has a subscription or a paid swing review.
 */
final class UploadPaths implements StandIn.Area {

    static final String FTP_USER = "FTP_USERNAME", FTP_PASSWORD = "FTP_PASSWORD";
    /** Upload speed the FTP server allows a session, bytes a second: a real link's pace, so an upload takes time. */
    static final int FTP_RATE = 1 << 20;
    /** The number the app sends as SportID (R.string.sportID), as the sport code of academies.txt. */
    private static final Map<String, String> SPORT_IDS = Map.of("1", "GOLF");
    private static final String MEMBERSHIP = "/academy/include/membership";
    /** Where the locker's files are fetched from (RefreshLockerJsonTask reads video_url as a URL, its file name as the swing's Path). */
    static final String SWING_STORE = "https://secure.swingschool.example/SwingStore/";

    private final State state = StandIn.STATE;
    /** academy id, instructor id, "Last, First", fee for a swing review. */
    private final List<String[]> instructors = new ArrayList<>();
    /** academy id → members only (1/0), fee for a single swing review. */
    private final Map<String, String[]> memberships = new LinkedHashMap<>();
    private final Path uploads = Paths.get(System.getProperty("standin.ftp", "target/standin/ftp"), "upload");

    @Override
    public void register(StandIn r) {
        try {
            String data = System.getProperty("standin.data", "stubs/server/data");
            instructors.addAll(State.rows(Paths.get(data, "instructors.txt"), 4));
            for (String[] f : State.rows(Paths.get(data, "memberships.txt"), 3)) memberships.put(f[0], f);
            startFtp();
        } catch (IOException | FtpException e) {
            throw new IllegalStateException("upload stand-in did not start", e);
        }
        r.on("/android/academies.asp", this::academies);
        r.on("/android/add_academy.asp", this::addAcademy);
        r.on("/android/academies_pros_new.asp", this::instructorList);
        r.on("/android/instructor_getinfo.asp", this::instructorProfile);
        r.on(MEMBERSHIP + "/test.asp", this::membershipTest);
        r.on(MEMBERSHIP + "/create_customer.asp", this::membershipPage);
        r.on(MEMBERSHIP + "/update.asp", this::membershipPage);
        r.on(MEMBERSHIP + "/", this::membershipPage);
        r.on("/newupload.asp", this::newUpload);
        r.on("/pro/2009/vvideoup.asp", this::moveForPro);
        r.on("/vanalysis2.asp", this::lessonUpload);
        r.on("/_assign2.asp", req -> assign(req, "V1GA"));
        r.on("/_myassign2.asp", req -> assign(req, req.param("AcademyID")));
    }

    /** The FTP server: one user, the name and password the app sends, writing into the upload folder. */
    private void startFtp() throws IOException, FtpException {
        if (Files.isDirectory(uploads)) {
            try (Stream<Path> old = Files.walk(uploads)) {
                for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(uploads);
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(uploads.getParent().toAbsolutePath().toString());
        List<Authority> rights = List.of(new WritePermission(), new TransferRatePermission(0, FTP_RATE));
        user.setAuthorities(rights);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts("0");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        server.setUserManager(users);
        server.createServer().start();
    }

    // ---- academies ----

    private boolean sportIs(State.Academy ac, String sportId) {
        return ac.sport.equalsIgnoreCase(sportId) || ac.sport.equals(SPORT_IDS.get(sportId));
    }

    /** SportID[, AccountID]: "AcademyID=AcademyName" lines of the sport (the account's own only, with AccountID), or "0". */
    private Reply academies(Req req) {
        State.Account a = req.param("AccountID").isEmpty() ? null : state.byId(req.param("AccountID"));
        if (!req.param("AccountID").isEmpty() && a == null) return Reply.text(200, "0");
        StringBuilder sb = new StringBuilder();
        synchronized (state) {
            for (State.Academy ac : state.academies) {
                if (sportIs(ac, req.param("SportID")) && (a == null || state.academiesAdded(a).contains(ac.id))) {
                    sb.append(ac.id).append('=').append(ac.name).append("\r\n");
                }
            }
        }
        return Reply.text(200, sb.length() == 0 ? "0" : sb.toString());
    }

    /** AccountID, AcademyID: "1" once the account has the academy, "0" for an unknown account or academy. */
    private Reply addAcademy(Req req) {
        State.Account a = state.byId(req.param("AccountID"));
        State.Academy ac = academy(req.param("AcademyID"));
        if (a == null || ac == null) return Reply.text(200, "0");
        synchronized (state) {
            state.academiesAdded(a).add(ac.id);
        }
        return Reply.text(200, "1");
    }

    private State.Academy academy(String id) {
        synchronized (state) {
            for (State.Academy ac : state.academies) if (ac.id.equals(id)) return ac;
        }
        return null;
    }

    /** The academy's name, for the app's own academies too. */
    private String academyName(String id) {
        if (id.equals("V1GA")) return "V1 Golf Academy";
        if (id.equals("ALL")) return "V1 Sports Academy";
        State.Academy ac = academy(id);
        return ac == null ? null : ac.name;
    }

    // ---- instructors ----

    private String[] instructor(String id) {
        for (String[] f : instructors) if (f[1].equals(id)) return f;
        return null;
    }

    /**
     * An instructor of instructors.txt at that academy, or a coach: the account with that ISA id,
     * teaching there by academies.txt (the id that vaccept.asp records for the coach too).
     */
    private boolean teaches(String instructorId, String academyId) {
        String[] f = instructor(instructorId);
        if (f != null) return f[0].equals(academyId);
        State.Account coach = state.byId(instructorId);
        return coach != null && coach.isaId.equals(instructorId)
                && state.academiesOf(coach).stream().anyMatch(ac -> ac.id.equals(academyId));
    }

    /**
     * AccountID, AcademyID: one line an instructor. For V1GA and ALL "id=Name=fee", for an academy
     * "id=Name=AcademyName"; nothing for an unknown account or academy.
     */
    private Reply instructorList(Req req) {
        String academyId = req.param("AcademyID");
        String academyName = academyName(academyId);
        if (state.byId(req.param("AccountID")) == null || academyName == null) return Reply.text(200, "");
        boolean own = academyId.equals("V1GA") || academyId.equals("ALL");
        StringBuilder sb = new StringBuilder();
        for (String[] f : instructors) {
            if (f[0].equals(academyId)) {
                sb.append(f[1]).append('=').append(f[2]).append('=')
                        .append(own ? f[3] : academyName).append("\r\n");
            }
        }
        return Reply.text(200, sb.toString());
    }

    /**
     * ProID, AccountID: "VCC=n", the number of reviews the account may send this instructor
     * without paying (1 for one who charges nothing, else 0: nothing is ever paid here), then
     * the profile as HTML. 404 for an unknown instructor or account.
     */
    private Reply instructorProfile(Req req) {
        String[] f = instructor(req.param("ProID"));
        if (f == null || state.byId(req.param("AccountID")) == null) return Reply.text(404, "Not found");
        boolean free = Double.parseDouble(f[3]) == 0;
        return Reply.text(200, "VCC=" + (free ? 1 : 0) + "\r\n<html><body><h2>" + f[2] + "</h2>\r\n<p>"
                + academyName(f[0]) + "</p>\r\n<p>" + (free ? "Reviews swings free of charge." : "Swing review: $" + f[3])
                + "</p></body></html>");
    }

    // ---- memberships ----

    /**
     * AccountID, AcademyID: Membership (the academy reviews for members only), Subscription,
     * Trial, Swings (none here), Single (its fee for one review) and CustomerID (the account has
     * a customer record there, made on the create_customer page).
     */
    private Reply membershipTest(Req req) {
        State.Account a = state.byId(req.param("AccountID"));
        String[] m = memberships.get(req.param("AcademyID"));
        boolean customer;
        synchronized (state) {
            customer = a != null && state.customers.contains(a.isaId + "/" + req.param("AcademyID"));
        }
        return Reply.lines("Membership", m != null && m[1].equals("1") ? "True" : "False",
                "Subscription", "False", "Trial", "False", "Swings", "0",
                "Single", m == null ? "0" : m[2], "CustomerID", customer ? "True" : "False");
    }

    /**
     * The membership pages (AcademyID, AccountID): the account's standing at the academy; the
     * create_customer page, when posted (FirstName, LastName), makes the customer record.
     */
    private Reply membershipPage(Req req) {
        State.Account a = state.byId(req.param("AccountID"));
        String name = academyName(req.param("AcademyID"));
        if (a == null || name == null) return Reply.text(404, "Not found");
        String key = a.isaId + "/" + req.param("AcademyID");
        boolean customer;
        synchronized (state) {
            if (req.method.equals("POST") && req.path.endsWith("create_customer.asp")
                    && !req.param("FirstName").isEmpty() && !req.param("LastName").isEmpty()) {
                state.customers.add(key);
            }
            customer = state.customers.contains(key);
        }
        String[] m = memberships.get(req.param("AcademyID"));
        String body = "<h2>" + name + "</h2><p>" + a.fullName() + ": "
                + (customer ? "customer record on file" : "no customer record") + ", no subscription.</p>"
                + (m != null && m[1].equals("1") ? "<p>Swing reviews for members only; single review $" + m[2] + "</p>" : "")
                + (customer ? "" : "<form method=\"post\" action=\"create_customer.asp?AcademyID=" + req.param("AcademyID")
                        + "&AccountID=" + req.param("AccountID") + "\"><input name=\"FirstName\"><input name=\"LastName\">"
                        + "<input type=\"submit\" value=\"Create\"></form>");
        return new Reply(200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ---- registering an upload ----

    /**
     * Moves an uploaded file (and its .jpg, .caf, .json) to the server's name and puts the swing
     * into the owner's locker; null if the file is not there with that size.
     */
    private Map<String, String> register(State.Account owner, String file, String size, String desc,
                                         String academyId, String instructorId, String status) throws IOException {
        Path video = file.contains("/") ? null : uploads.resolve(file);
        if (video == null || !Files.isRegularFile(video) || !String.valueOf(Files.size(video)).equals(size)) return null;
        String base = file.substring(0, file.lastIndexOf('.'));
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        State.Academy ac = academy(academyId);
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("title", desc);
        attributes.put("status_id", status);
        attributes.put("date_uploaded", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        attributes.put("academy_id", academyId);
        attributes.put("instructor_id", instructorId);
        attributes.put("sport_id", ac == null ? "GOLF" : ac.sport);
        Map<String, String> swing = state.addSwing(owner, attributes, ext, Files.readAllBytes(video));
        Files.move(video, uploads.resolve(swing.get("id") + "." + ext), StandardCopyOption.REPLACE_EXISTING);
        for (String sidecar : new String[] {".jpg", ".caf", ".json", ".wvx"}) {
            if (Files.isRegularFile(uploads.resolve(base + sidecar))) {
                Files.move(uploads.resolve(base + sidecar), uploads.resolve(swing.get("id") + sidecar), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path thumb = uploads.resolve(swing.get("id") + ".jpg");
        if (Files.isRegularFile(thumb)) {
            byte[] jpeg = Files.readAllBytes(thumb);
            synchronized (state) {
                swing.put("thumb_url", SWING_STORE + thumb.getFileName());
                state.swingStore.put(thumb.getFileName().toString(), jpeg);
            }
        }
        return swing;
    }

    private static Reply registered(Map<String, String> swing) {
        if (swing == null) return Reply.lines("Status", "2");
        String url = swing.get("video_url");
        return Reply.lines("SwingID", swing.get("id"), "NewName", url.substring(url.lastIndexOf('/') + 1), "Status", "0");
    }

    /**
     * filesize, desc, file, account, [siteid] (an academy, or V1GA without it), [Assign=1,
     * AssignTo]: the account's upload. Status=0 with SwingID and NewName; 1 for an unknown account,
     * academy, or an instructor not of that academy; 2 when the file is not on the FTP server.
     */
    private Reply newUpload(Req req) throws IOException {
        State.Account a = state.byId(req.param("account"));
        String academyId = req.param("siteid").isEmpty() ? "V1GA" : req.param("siteid");
        boolean assign = req.param("Assign").equals("1");
        if (a == null || academyName(academyId) == null || (assign && !teaches(req.param("AssignTo"), academyId))) {
            return Reply.lines("Status", "1");
        }
        return registered(register(a, req.param("file"), req.param("filesize"), req.param("desc"), academyId,
                assign ? req.param("AssignTo") : "", assign ? "1" : "0"));
    }

    /** The coach app's move: the file into the locker of the account with StudentEmail. */
    private Reply moveForPro(Req req) throws IOException {
        State.Account student = state.byEmail(req.param("StudentEmail"));
        if (student == null || academyName(req.param("SiteID")) == null) return Reply.lines("Status", "1");
        return registered(register(student, req.param("file"), req.param("filesize"), req.param("desc"),
                req.param("SiteID"), "", "0"));
    }

    /** The coach app's lesson: the file SwingID.mp4 into the student's locker, analyzed by InstructorID. */
    private Reply lessonUpload(Req req) throws IOException {
        State.Account student = state.byEmail(req.param("StudentEmail"));
        if (student == null || !teaches(req.param("InstructorID"), req.param("SiteID"))) return Reply.lines("Status", "1");
        return registered(register(student, req.param("SwingID") + ".mp4", req.param("filesize"), req.param("desc"),
                req.param("SiteID"), req.param("InstructorID"), "3"));
    }

    /**
     * SwingID, InstructorID, AccountID: assigns the account's swing to an instructor of the
     * academy: "1", or "0" for an unknown swing or an instructor of another academy.
     */
    private Reply assign(Req req, String academyId) {
        State.Account a = state.byId(req.param("AccountID"));
        if (a == null || !teaches(req.param("InstructorID"), academyId)) return Reply.text(200, "0");
        synchronized (state) {
            for (Map<String, String> swing : a.swings) {
                if (swing.get("id").equals(req.param("SwingID"))) {
                    swing.put("status_id", "1");
                    swing.put("instructor_id", req.param("InstructorID"));
                    swing.put("academy_id", academyId);
                    return Reply.text(200, "1");
                }
            }
        }
        return Reply.text(200, "0");
    }
}
