package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * The swing feed (FeedActivity), from data/feed.txt, data/feed_comments.txt and the videos in
 * data/feed: its pages (json_feed2.asp, by first and last position), each swing's thumbnail
 * (thumb_swingid4.asp, a frame taken by ffmpeg) and video (/SwingStore/<swing id>.mp4, on the
 * feed's video host and on the swing store that DownloadEncodedVideo fetches from), its comments
 * (retrieve_comments.php, ten a page; post_comment.php, which makes the swing's thread on the first
 * comment and answers ThreadCreated, so that the app sends the comment again) and its rating
 * (_rating.asp, 1 to 5). The public static methods let a test change the feed.
 */
public final class FeedPaths implements StandIn.Area {

    private static final int COMMENT_PAGE = 10;
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.ROOT).withZone(ZoneOffset.UTC);

    private final State state = StandIn.STATE;

    @Override
    public void register(StandIn r) {
        try {
            state.loadFeed(System.getProperty("standin.data", "stubs/server/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        r.on("/academy/include/json_feed2.asp", this::feed);
        r.on("/android/thumb_swingid4.asp", this::thumbnail);
        for (String host : new String[] {"www.coachhub.example", "secure.swingschool.example"}) {
            r.onFolder(host, "/SwingStore/", req -> video(r, req));
        }
        r.on("/scripts/retrieve_comments.php", this::comments);
        r.on("/scripts/post_comment.php", this::postComment);
        r.on("/Academy/include/_rating.asp", this::rating);
    }

    // ---- for tests ----

    /** Makes the next n feed pages fail, as when the feed cannot be read. */
    public static void failFeedPages(int n) {
        synchronized (StandIn.STATE) {
            StandIn.STATE.feedFailures = n;
        }
    }

    /** Puts a swing at the top of the feed, shared now, with the video of the given data file. */
    public static void share(String id, String desc, String instructor, String academyId, String video) {
        String[] f = {id, Instant.now().toString(), desc, instructor, academyId, "3", "1", "0", "0", video};
        synchronized (StandIn.STATE) {
            StandIn.STATE.feed.add(0, new State.FeedSwing(f));
        }
    }

    // ---- paths ----

    /**
     * The swings at positions first to last (from 0, both included) as a JSON array. A page past the
     * end answers "]" and a wrong request "Error", as the old page does.
     */
    private Reply feed(Req req) {
        String first = req.param("first"), last = req.param("last");
        synchronized (state) {
            if (state.feedFailures > 0) {
                state.feedFailures--;
                return Reply.text(200, "Error");
            }
            if (!first.matches("\\d{1,9}") || !last.matches("\\d{1,9}") || !req.param("ISA_AccountID").matches("-?\\d+")
                    || Integer.parseInt(first) > Integer.parseInt(last)) {
                return Reply.text(200, "Error");
            }
            JsonArray page = new JsonArray();
            for (int i = Integer.parseInt(first); i <= Integer.parseInt(last) && i < state.feed.size(); i++) {
                page.add(item(state.feed.get(i)));
            }
            return page.size() == 0 ? Reply.text(200, "]") : Reply.json(200, page);
        }
    }

    private static JsonObject item(State.FeedSwing s) {
        State.FeedComment lastReply = s.comments.isEmpty() ? null : s.comments.get(s.comments.size() - 1);
        JsonObject o = new JsonObject();
        o.addProperty("swingid", s.id);
        o.addProperty("path", s.id + ".mp4");
        o.addProperty("date", String.valueOf(s.date.getEpochSecond()));
        o.addProperty("desc", s.desc);
        o.addProperty("instructor", s.instructor);
        o.addProperty("academyid", s.academyId);
        o.addProperty("statusid", s.statusId);
        o.addProperty("sportid", s.sportId);
        o.addProperty("likes", s.likes);
        o.addProperty("rating", String.valueOf(s.rating));
        o.addProperty("comments", String.valueOf(s.comments.size()));
        o.addProperty("lastreplydate", lastReply == null ? "" : TIME.format(lastReply.time));
        o.addProperty("lastreplyname", lastReply == null ? "" : lastReply.name);
        return o;
    }

    /** A frame of the swing's video, for its SwingID and AcademyID. */
    private Reply thumbnail(Req req) throws IOException {
        State.FeedSwing s = state.feedSwing(req.param("SwingID"));
        if (s == null || !s.academyId.equals(req.param("AcademyID"))) return Reply.text(404, "No such swing");
        File dir = new File(new File(System.getProperty("standin.keystore", "target/standin/server.p12"))
                .getAbsoluteFile().getParentFile(), "feed");
        File jpg = new File(dir, s.video + ".jpg");
        synchronized (FeedPaths.class) {
            if (!jpg.exists()) {
                dir.mkdirs();
                List<String> cmd = List.of("ffmpeg", "-v", "error", "-y", "-i",
                        state.feedVideos.resolve(s.video).toString(), "-frames:v", "1", jpg.getPath());
                try {
                    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return new Reply(200, "image/jpeg", Files.readAllBytes(jpg.toPath()));
    }

    /** /SwingStore/<swing id>.mp4 of a feed swing; any other file is left to the store of every host. */
    private Reply video(StandIn routes, Req req) throws IOException {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        State.FeedSwing s = name.endsWith(".mp4") ? state.feedSwing(name.substring(0, name.length() - 4)) : null;
        if (s != null) return new Reply(200, "video/mp4", Files.readAllBytes(state.feedVideos.resolve(s.video)));
        StandIn.Handler store = routes.find(null, req.path);
        return store == null ? Reply.text(404, "Not found: " + req.path) : store.handle(req);
    }

    /** The swing's comments from start_next on, oldest first; "size" counts them all. */
    private Reply comments(Req req) {
        String start = req.param("start_next");
        synchronized (state) {
            State.FeedSwing s = state.feedSwing(req.param("SwingID"));
            if (s == null || !start.matches("\\d{1,9}")) return Reply.text(404, "No such swing");
            int from = Math.min(Integer.parseInt(start), s.comments.size());
            int to = Math.min(from + COMMENT_PAGE, s.comments.size());
            JsonArray replies = new JsonArray();
            for (State.FeedComment c : s.comments.subList(from, to)) {
                JsonObject user = new JsonObject();
                user.addProperty("displayname", c.name);
                user.addProperty("avatar", "");
                JsonObject reply = new JsonObject();
                reply.addProperty("body", c.body);
                reply.addProperty("ts", TIME.format(c.time));
                reply.addProperty("likes", "0");
                reply.add("user", user);
                replies.add(reply);
            }
            JsonObject out = new JsonObject();
            out.addProperty("size", s.comments.size());
            out.addProperty("start_next", to);
            out.add("replies", replies);
            return Reply.json(200, out);
        }
    }

    /**
     * A member's comment (FedID is the member's e-mail). The swing's first comment makes its thread
     * and keeps the commenter's DisplayName; the app then sends the comment again, without the name.
     */
    private Reply postComment(Req req) {
        String email = req.param("FedID").toLowerCase(Locale.ROOT), body = req.param("Comment");
        synchronized (state) {
            State.FeedSwing s = state.feedSwing(req.param("SwingID"));
            if (s == null || state.byEmail(email) == null || body.isEmpty()) return Reply.text(200, "Error");
            if (!req.param("DisplayName").isEmpty()) state.commenters.put(email, req.param("DisplayName"));
            if (!s.thread) {
                s.thread = true;
                return Reply.text(200, "ThreadCreated");
            }
            String name = state.commenters.get(email);
            if (name == null) return Reply.text(200, "Error");
            s.comments.add(new State.FeedComment(Instant.now(), name, email, body));
            return Reply.text(200, "CommentPosted");
        }
    }

    /** Sets the swing's rating, 1 to 5. */
    private Reply rating(Req req) {
        String rating = req.param("Rating");
        synchronized (state) {
            State.FeedSwing s = state.feedSwing(req.param("SwingID"));
            if (s == null || !rating.matches("[1-5]")) return Reply.text(200, "Error");
            s.rating = Integer.parseInt(rating);
            return Reply.text(200, "OK");
        }
    }
}
