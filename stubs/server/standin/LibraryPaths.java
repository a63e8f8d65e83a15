package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The models and drills library, from data/library.txt: the locker lists of model swings and
 * drills (xml_locker_md_new2.asp, by App, SportID, ModelsAccount, AcademyID, PurchaseAccount), the
 * V1 Golf Plus models (xml_locker_md_v1gp.asp), and each record's video and thumbnail, made with
 * ffmpeg on first request. Answers unindented XML: the app's parsers take any text after a start
 * tag as that tag's value.
 */
public final class LibraryPaths implements StandIn.Area {

    private static final class Item {
        final String list, swingId, app, sportId, modelsAccount, academyId, instructor, storeId, date, path, description;

        Item(String[] f) {
            list = f[0];
            swingId = f[1];
            app = f[2];
            sportId = f[3];
            modelsAccount = f[4];
            academyId = f[5];
            instructor = f[6];
            storeId = f[7];
            date = f[8];
            path = f[9];
            description = f[10];
        }

        String name() { return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')); }
    }

    /** What the app asked of these paths, "host path?query", oldest first. */
    private static final List<String> REQUESTS = new ArrayList<>();

    private final List<Item> items = new ArrayList<>();

    @Override
    public void register(StandIn r) {
        try {
            String dir = System.getProperty("standin.data", "stubs/server/data");
            for (String[] f : State.rows(Paths.get(dir, "library.txt"), 11)) items.add(new Item(f));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        r.on("/android/xml_locker_md_new2.asp", this::locker);
        r.on("/android/xml_locker_md_v1gp.asp", this::plusModels);
        for (Item item : items) {
            r.on("/" + item.path, req -> media(req, item, false));
            r.on("/SwingStore/" + item.name() + ".jpg", req -> media(req, item, true));
        }
    }

    /** The requests these paths have answered so far, for tests. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void log(Req req) {
        String query = req.exchange.getRequestURI().getRawQuery();
        synchronized (REQUESTS) {
            REQUESTS.add(req.host + req.path + (query == null ? "" : "?" + query));
        }
    }

    /**
     * The locker of the models account for a sport: its records for every academy and those of the
     * academy asked for, only the App's when one is sent. PurchaseAccount is the buyer whose store
     * items would be added; this library sells none. SportID and PurchaseAccount must be numbers.
     */
    private Reply locker(Req req) {
        log(req);
        String sport = req.param("SportID"), buyer = req.param("PurchaseAccount");
        if (!sport.matches("\\d+") || !buyer.matches("\\d+")) {
            return Reply.text(400, "SportID and PurchaseAccount must be numbers");
        }
        List<Item> out = new ArrayList<>();
        for (Item i : items) {
            if (i.list.equals("new2") && i.sportId.equals(sport)
                    && i.modelsAccount.equals(req.param("ModelsAccount"))
                    && (req.param("App").isEmpty() || i.app.equals(req.param("App")))
                    && (i.academyId.isEmpty() || i.academyId.equals(req.param("AcademyID")))
                    && i.storeId.equals("0")) {
                out.add(i);
            }
        }
        return xml(out);
    }

    /** Every V1 Golf Plus model; the page takes no parameters. */
    private Reply plusModels(Req req) {
        log(req);
        List<Item> out = new ArrayList<>();
        for (Item i : items) {
            if (i.list.equals("v1gp")) out.add(i);
        }
        return xml(out);
    }

    private static Reply xml(List<Item> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Locker>");
        for (Item i : items) {
            sb.append("<LockerRecord>");
            element(sb, "SwingID", i.swingId);
            element(sb, "Path", i.path);
            element(sb, "Description", i.description);
            element(sb, "StatusID", "3");
            element(sb, "Instructor", i.instructor);
            element(sb, "Date", i.date);
            element(sb, "Academy", i.academyId.isEmpty() ? "0" : i.academyId);
            element(sb, "StoreID", i.storeId);
            sb.append("</LockerRecord>");
        }
        return new Reply(200, "text/xml; charset=utf-8",
                sb.append("</Locker>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    /** A record's one-second video (a test pattern) or its thumbnail (a colour of its own). */
    private Reply media(Req req, Item item, boolean thumbnail) throws IOException {
        log(req);
        File dir = new File(new File(System.getProperty("standin.keystore", "target/standin/server.p12"))
                .getAbsoluteFile().getParentFile(), "library");
        File file = new File(dir, item.name() + (thumbnail ? ".jpg" : ".mp4"));
        synchronized (LibraryPaths.class) {
            if (!file.exists()) {
                dir.mkdirs();
                String source = thumbnail
                        ? String.format("color=c=0x%06X:size=120x90", item.swingId.hashCode() * 2654435761L & 0xFFFFFF)
                        : "testsrc=size=160x120:rate=10";
                List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source));
                cmd.addAll(thumbnail ? List.of("-frames:v", "1") : List.of("-t", "1", "-pix_fmt", "yuv420p", "-c:v", "mpeg4"));
                cmd.add(file.getPath());
                try {
                    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return new Reply(200, thumbnail ? "image/jpeg" : "video/mp4", Files.readAllBytes(file.toPath()));
    }
}
