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

    synchronized void addContactRequest(Map<String, String> request) {
        contactRequests.add(new LinkedHashMap<>(request));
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
}
