package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's state, in memory: accounts (made by join), their tokens and swings, and what is
 * seeded from the data files. Callers lock on the instance.
 */
final class State {

    static final long TOKEN_SECONDS = 3600;

    static final class Account {
        final String v1gaId, isaId, email, firstName, lastName;
        final String gender, birthYear;
        private final byte[] salt = new byte[16];
        private final byte[] passwordHash;
        /**
         * The user's locker, one map a swing: "id" and the attributes that /videolessons/ lists
         * (video_url, title, status_id, date_uploaded, account_id...).
         */
        final List<Map<String, String>> swings = new ArrayList<>();

        Account(String v1gaId, String isaId, String email, String firstName, String lastName,
                String gender, String birthYear, String password) {
            this.v1gaId = v1gaId;
            this.isaId = isaId;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.birthYear = birthYear;
            RANDOM.nextBytes(salt);
            passwordHash = hash(salt, password);
        }

        boolean passwordIs(String password) {
            return MessageDigest.isEqual(passwordHash, hash(salt, password));
        }

        String fullName() { return firstName + " " + lastName; }
    }

    static final class Academy {
        final String id, name, sport;
        final boolean youtube, facebook, twitter, lite;
        final List<String> instructorEmails;

        Academy(String[] f) {
            id = f[0];
            name = f[1];
            sport = f[2];
            youtube = f[3].equals("1");
            facebook = f[4].equals("1");
            twitter = f[5].equals("1");
            lite = f[6].equals("1");
            instructorEmails = Arrays.asList(f[7].toLowerCase(Locale.ROOT).split(","));
        }
    }

    static final class Token {
        final String value;
        final Account account;
        final long expiresAt;

        Token(String value, Account account, long expiresAt) {
            this.value = value;
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    final List<Academy> academies = new ArrayList<>();
    /** Facebook details sent by facebook_add.asp, by the "aid" (Google account) they came with. */
    final Map<String, Map<String, String>> facebookInfo = new HashMap<>();
    /** Requests sent by "contact me", newest last. */
    final List<Map<String, String>> contactRequests = new ArrayList<>();
    private int nextV1ga = 100001, nextIsa = 500001;

    /** Reads the seed files of the data folder. */
    synchronized void load(String dir) throws IOException {
        for (String[] f : rows(Paths.get(dir, "academies.txt"), 8)) academies.add(new Academy(f));
    }

    /** The tab-separated rows of a data file, without blank and '#' lines. */
    static List<String[]> rows(Path file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length != fields) throw new IOException(file + ": expected " + fields + " fields: " + line);
            out.add(f);
        }
        return out;
    }

    synchronized Account byEmail(String email) {
        return byEmail.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The account with this V1GA or ISA id. */
    synchronized Account byId(String id) {
        return byId.get(id.trim());
    }

    /** Every account once (byId holds each under both of its ids). */
    synchronized List<Account> accounts() {
        return new ArrayList<>(byEmail.values());
    }

    /** Makes an account and issues its two ids; null if the e-mail already has one. */
    synchronized Account join(String email, String firstName, String lastName, String gender,
                              String birthYear, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (byEmail.containsKey(key)) return null;
        Account a = new Account(String.valueOf(nextV1ga++), String.valueOf(nextIsa++), email.trim(),
                firstName, lastName, gender, birthYear, password);
        byEmail.put(key, a);
        byId.put(a.v1gaId, a);
        byId.put(a.isaId, a);
        return a;
    }

    synchronized Token issueAccess(Account a) {
        Token t = new Token(newToken(), a, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        accessTokens.put(t.value, t);
        return t;
    }

    synchronized String issueRefresh(Account a) {
        String r = newToken();
        refreshTokens.put(r, a);
        return r;
    }

    /** The account of a live access token, or null for an unknown or expired one. */
    synchronized Account checkAccess(String token) {
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null) return null;
        if (t.expiresAt < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return t.account;
    }

    synchronized Account checkRefresh(String token) {
        return token == null ? null : refreshTokens.get(token);
    }

    /** Academies whose instructors (in academies.txt) include this account's e-mail. */
    synchronized List<Academy> academiesOf(Account a) {
        List<Academy> out = new ArrayList<>();
        for (Academy ac : academies) {
            if (ac.instructorEmails.contains(a.email.toLowerCase(Locale.ROOT))) out.add(ac);
        }
        return out;
    }

    synchronized void addFacebookInfo(String aid, Map<String, String> info) {
        facebookInfo.put(aid, new LinkedHashMap<>(info));
    }

    /** Keeps a "contact me" request; returns its number, from 1. */
    synchronized int addContactRequest(Map<String, String> request) {
        contactRequests.add(new LinkedHashMap<>(request));
        return contactRequests.size();
    }

    // ---- the locker (LockerPaths): swing ids, files, encode jobs, comments ----

    /** Swing videos by file name, as /SwingStore/ serves them. */
    final Map<String, byte[]> swingStore = new HashMap<>();
    /** The server's encoded (mp4) copies by file name, as the encoded store serves them. */
    final Map<String, byte[]> encodedStore = new HashMap<>();
    /** Encode jobs by MediaID: the source file name and "Pending", "Finished" or "Error". */
    final Map<String, String[]> encodeJobs = new LinkedHashMap<>();
    /** Comments on a swing by its id, each "name: text", oldest first. */
    final Map<String, List<String>> comments = new HashMap<>();
    private int nextSwing = 700001, nextMedia = 1;

    /** Puts a swing in the account's locker, its video (if any) stored as "<id>.<ext>"; returns the swing. */
    synchronized Map<String, String> addSwing(Account a, Map<String, String> attributes, String ext, byte[] video) {
        Map<String, String> swing = new LinkedHashMap<>();
        String id = String.valueOf(nextSwing++);
        swing.put("id", id);
        swing.put("video_url", "https://secure.swingschool.example/SwingStore/" + id + "." + ext);
        swing.put("account_id", a.isaId);
        swing.putAll(attributes);
        a.swings.add(swing);
        if (video != null) swingStore.put(id + "." + ext, video);
        return swing;
    }

    /** The swing with this id in any account's locker, or null. */
    synchronized Map<String, String> swing(String id) {
        for (Account a : byId.values()) {
            for (Map<String, String> s : a.swings) if (s.get("id").equals(id)) return s;
        }
        return null;
    }

    /** Takes the swing out of its owner's locker; false if there was none. */
    synchronized boolean removeSwing(String id) {
        for (Account a : byId.values()) {
            if (a.swings.removeIf(s -> s.get("id").equals(id))) return true;
        }
        return false;
    }

    synchronized String newMediaId() { return String.valueOf(nextMedia++); }

    private static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What store_purchase.asp was told: account id to StoreID to PurchasedFlag (1 paid, 2 requested). */
    private final Map<String, Map<String, Integer>> storePurchases = new HashMap<>();
    /** Upgrades reported by upgrade_code.asp, newest last: {account, product, token, OS}. */
    final List<String[]> upgradeCodes = new ArrayList<>();

    synchronized int purchaseFlag(String account, String storeId) {
        return storePurchases.getOrDefault(account, Map.of()).getOrDefault(storeId, 0);
    }

    /** Keeps the flag of an account's store item; 0 forgets it. */
    synchronized void setPurchaseFlag(String account, String storeId, int flag) {
        Map<String, Integer> items = storePurchases.computeIfAbsent(account, k -> new HashMap<>());
        if (flag == 0) items.remove(storeId); else items.put(storeId, flag);
    }

    synchronized void addUpgradeCode(String account, String product, String token, String os) {
        upgradeCodes.add(new String[] {account, product, token, os});
    }

    // ---- uploads (UploadPaths) ----

    /** Academies each account added to its list (add_academy.asp), by ISA id. */
    private final Map<String, java.util.Set<String>> academiesAdded = new HashMap<>();
    /** "isaId/academyId" of the accounts with a customer record at an academy (membership pages). */
    final java.util.Set<String> customers = new java.util.HashSet<>();

    synchronized java.util.Set<String> academiesAdded(Account a) {
        return academiesAdded.computeIfAbsent(a.isaId, k -> new java.util.LinkedHashSet<>());
    }

    // ---- the swing feed (FeedPaths): its swings, their comments and ratings ----

    static final class FeedSwing {
        final String id, desc, instructor, academyId, statusId, sportId, likes, video;
        final java.time.Instant date;
        /** 0 (none) or 1-5: the rating given last (_rating.asp). */
        int rating;
        /** Whether its comment thread exists; post_comment.php makes it when the first comment comes. */
        boolean thread;
        final List<FeedComment> comments = new ArrayList<>();

        FeedSwing(String[] f) {
            id = f[0];
            date = java.time.Instant.parse(f[1]);
            desc = f[2];
            instructor = f[3];
            academyId = f[4];
            statusId = f[5];
            sportId = f[6];
            likes = f[7];
            rating = Integer.parseInt(f[8]);
            video = f[9];
        }
    }

    static final class FeedComment {
        final java.time.Instant time;
        final String name, email, body;

        FeedComment(java.time.Instant time, String name, String email, String body) {
            this.time = time;
            this.name = name;
            this.email = email;
            this.body = body;
        }
    }

    /** The feed's swings, newest first. */
    final List<FeedSwing> feed = new ArrayList<>();
    /** The name each commenter (by e-mail) gave when a comment thread was made. */
    final Map<String, String> commenters = new HashMap<>();
    /** The folder of the feed's videos. */
    Path feedVideos;
    /** Feed pages still to answer "Error", as json_feed2.asp does when it cannot read the feed; set by tests. */
    int feedFailures;

    /** Reads the feed's swings and comments from the data folder. */
    synchronized void loadFeed(String dir) throws IOException {
        feedVideos = Paths.get(dir, "feed");
        for (String[] f : rows(Paths.get(dir, "feed.txt"), 10)) feed.add(new FeedSwing(f));
        for (String[] f : rows(Paths.get(dir, "feed_comments.txt"), 5)) {
            FeedSwing s = feedSwing(f[0]);
            s.thread = true;
            s.comments.add(new FeedComment(java.time.Instant.parse(f[1]), f[2], f[3], f[4]));
        }
    }

    synchronized FeedSwing feedSwing(String id) {
        for (FeedSwing s : feed) if (s.id.equals(id)) return s;
        return null;
    }
}
