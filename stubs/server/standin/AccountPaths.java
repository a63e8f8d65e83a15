package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Accounts: join, the legacy and JSON logins, tokens, forgot password, Facebook details, the
 * academies an instructor teaches at, and "contact me".
 */
final class AccountPaths implements StandIn.Area {

    static final String API = "/api201902";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final State state = StandIn.STATE;

    @Override
    public void register(StandIn r) {
        r.on(API + "/login", this::login);
        r.on(API + "/me", this::me);
        r.on(API + "/session/refresh", this::refresh);
        r.on(API + "/videolessons/", this::videoLessons);
        r.on("/android/_slogin.asp", this::legacyLogin);
        r.on("/android/new_member_app.asp", this::join);
        r.on("/android/password.asp", this::forgotPassword);
        r.on("/android/facebook_add.asp", this::facebookAdd);
        r.on("/android/instructor_academies.asp", this::instructorAcademies);
        r.on("/android/contact_me.asp", this::contactMe);
    }

    // ---- JSON API (API/AAMService and its subclasses) ----

    /** POST {"email","password"} (?remember=1 adds a refresh token). */
    private Reply login(Req req) {
        if (!req.method.equals("POST")) return error(405, "method_not_allowed", "POST only");
        JsonObject body = req.json();
        if (body == null || !body.has("email") || !body.has("password")) {
            return error(400, "invalid_request", "email and password are required");
        }
        State.Account a = state.byEmail(body.get("email").getAsString());
        if (a == null) return error(404, "not_found", "No account with this e-mail");
        if (!a.passwordIs(body.get("password").getAsString())) {
            return error(401, "invalid_credentials", "Wrong password");
        }
        JsonObject out = tokens(state.issueAccess(a));
        if (req.param("remember").equals("1")) out.addProperty("refresh_token", state.issueRefresh(a));
        return Reply.json(200, out);
    }

    /** POST {"refresh_token"}: a new access token for the refresh token's account. */
    private Reply refresh(Req req) {
        if (!req.method.equals("POST")) return error(405, "method_not_allowed", "POST only");
        JsonObject body = req.json();
        String refresh = body != null && body.has("refresh_token") ? body.get("refresh_token").getAsString() : null;
        State.Account a = state.checkRefresh(refresh);
        if (a == null) return error(401, "invalid_grant", "Unknown refresh token");
        JsonObject out = tokens(state.issueAccess(a));
        out.addProperty("refresh_token", refresh);
        return Reply.json(200, out);
    }

    private static JsonObject tokens(State.Token t) {
        JsonObject out = new JsonObject();
        out.addProperty("access_token", t.value);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", State.TOKEN_SECONDS);
        return out;
    }

    /** The user of the bearer token, with the academies it teaches at under "included". */
    private Reply me(Req req) {
        State.Account a = state.checkAccess(req.bearer());
        if (a == null) return error(401, "invalid_token", "Missing, unknown or expired access token");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("email", a.email);
        attributes.addProperty("first_name", a.firstName);
        attributes.addProperty("last_name", a.lastName);
        JsonArray links = new JsonArray();
        JsonArray included = new JsonArray();
        for (State.Academy ac : state.academiesOf(a)) {
            JsonObject link = new JsonObject();
            link.addProperty("type", "academy");
            link.addProperty("id", ac.id);
            links.add(link);
            JsonObject acAttributes = new JsonObject();
            acAttributes.addProperty("name", ac.name);
            acAttributes.addProperty("sport", ac.sport);
            JsonObject academy = link.deepCopy();
            academy.addProperty("sport", ac.sport);   // V1GALogin reads it beside "attributes"
            academy.add("attributes", acAttributes);
            included.add(academy);
        }
        JsonObject academies = new JsonObject();
        academies.add("data", links);
        JsonObject relationships = new JsonObject();
        relationships.add("academies", academies);
        JsonObject data = new JsonObject();
        data.addProperty("id", a.isaId);
        data.addProperty("type", "user");
        data.add("attributes", attributes);
        data.add("relationships", relationships);
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.add("included", included);
        return Reply.json(200, out);
    }

    /** The locker of the bearer token's user. */
    private Reply videoLessons(Req req) {
        State.Account a = state.checkAccess(req.bearer());
        if (a == null) return error(401, "invalid_token", "Missing, unknown or expired access token");
        JsonArray data = new JsonArray();
        synchronized (state) {
            for (Map<String, String> swing : a.swings) {
                JsonObject attributes = new JsonObject();
                swing.forEach((k, v) -> { if (!k.equals("id")) attributes.addProperty(k, v); });
                JsonObject item = new JsonObject();
                item.addProperty("id", swing.get("id"));
                item.addProperty("type", "videolesson");
                item.add("attributes", attributes);
                data.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Reply.json(200, out);
    }

    /** {"error": code, "errors": [...]}: LoginService and ProAppCheck look for the first, LockerService for the second. */
    static Reply error(int status, String code, String title) {
        JsonObject e = new JsonObject();
        e.addProperty("status", String.valueOf(status));
        e.addProperty("title", title);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject out = new JsonObject();
        out.addProperty("error", code);
        out.add("errors", errors);
        return Reply.json(status, out);
    }

    // ---- legacy .asp pages: key=value lines ----

    /**
     * Login, Password. Ids 0 with Exists=True: wrong password; with Exists=False: no such account.
     */
    private Reply legacyLogin(Req req) {
        State.Account a = state.byEmail(req.param("Login"));
        if (a == null) {
            return Reply.lines("V1GA_Account", "0", "ISA_Account", "0", "FullName", "",
                    "V1GA_Exists", "False", "ISA_Exists", "False", "MA", "0");
        }
        if (!a.passwordIs(req.param("Password"))) {
            return Reply.lines("V1GA_Account", "0", "ISA_Account", "0", "FullName", "",
                    "V1GA_Exists", "True", "ISA_Exists", "True", "MA", "0");
        }
        return Reply.lines("V1GA_Account", a.v1gaId, "ISA_Account", a.isaId, "FullName", a.fullName(),
                "V1GA_Exists", "True", "ISA_Exists", "True", "MA", "0");
    }

    /**
     * Email, FirstName, LastName, Gender, BirthYear, Password, ConfirmPW. Answers the new ids; -1
     * for both when the e-mail already has an account, -2 for a form it cannot take.
     */
    private Reply join(Req req) {
        String email = req.param("Email"), password = req.param("Password");
        if (!EMAIL.matcher(email).matches() || req.param("FirstName").isEmpty()
                || req.param("LastName").isEmpty() || password.isEmpty()
                || !password.equals(req.param("ConfirmPW"))) {
            return Reply.lines("V1GA_Account", "-2", "ISA_Account", "-2");
        }
        State.Account a = state.join(email, req.param("FirstName"), req.param("LastName"),
                req.param("Gender"), req.param("BirthYear"), password);
        if (a == null) return Reply.lines("V1GA_Account", "-1", "ISA_Account", "-1");
        return Reply.lines("V1GA_Account", a.v1gaId, "ISA_Account", a.isaId);
    }

    /** ForgotEmail: "Sent" for an account's e-mail (no mail leaves this machine), else "NotSent". */
    private Reply forgotPassword(Req req) {
        return Reply.text(200, state.byEmail(req.param("ForgotEmail")) != null ? "Sent" : "NotSent");
    }

    /** aid (the Google account), fb_id, fb_gender, fb_timezone, fb_locale: kept by aid. */
    private Reply facebookAdd(Req req) {
        if (req.param("aid").isEmpty() || req.param("fb_id").isEmpty()) return Reply.text(200, "0");
        Map<String, String> info = new LinkedHashMap<>();
        for (String k : new String[] {"fb_id", "fb_gender", "fb_timezone", "fb_locale"}) info.put(k, req.param(k));
        state.addFacebookInfo(req.param("aid"), info);
        return Reply.text(200, "1");
    }

    /** AccountID (V1GA or ISA): "id=name=sport=youtube=facebook=twitter=lite" lines, or "0". */
    private Reply instructorAcademies(Req req) {
        State.Account a = state.byId(req.param("AccountID"));
        List<State.Academy> list = a == null ? List.of() : state.academiesOf(a);
        if (list.isEmpty()) return Reply.text(200, "0");
        StringBuilder sb = new StringBuilder();
        for (State.Academy ac : list) {
            sb.append(String.join("=", ac.id, ac.name, ac.sport, flag(ac.youtube), flag(ac.facebook),
                    flag(ac.twitter), flag(ac.lite))).append("\r\n");
        }
        return Reply.text(200, sb.toString());
    }

    private static String flag(boolean b) { return b ? "1" : "0"; }

    /**
     * "Contact me" (tasks.ContactMe): FirstName, LastName, Email, Phone. Keeps the request and
     * answers "ContactID=<n>", n > 0 its number; "ContactID=-2" when the e-mail or a name is missing.
     */
    private Reply contactMe(Req req) {
        if (!EMAIL.matcher(req.param("Email")).matches() || req.param("FirstName").isEmpty()
                || req.param("LastName").isEmpty()) {
            return Reply.lines("ContactID", "-2");
        }
        Map<String, String> request = new LinkedHashMap<>();
        for (String k : new String[] {"FirstName", "LastName", "Email", "Phone"}) request.put(k, req.param(k));
        return Reply.lines("ContactID", String.valueOf(state.addContactRequest(request)));
    }
}
