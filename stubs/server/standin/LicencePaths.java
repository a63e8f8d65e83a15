package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Licence checks. This stand-in licenses no one: every page answers "not paid", "not plus", "not
 * authorized", and /licenses lists no licence. Nothing here may ever answer otherwise.
 */
final class LicencePaths implements StandIn.Area {

    private final State state = StandIn.STATE;

    @Override
    public void register(StandIn r) {
        r.on(AccountPaths.API + "/licenses", this::licenses);
        r.on("/android/version.asp", req -> Reply.lines("PaidFlag", "False"));
        r.on("/scripts/v1_golf_plus.asp", req -> Reply.lines("V1GP", "0"));
        r.on("/android/pro_app_check.asp",
                req -> Reply.lines("Authorized", "False", "LockFlag", "True", "NotifyFlag", "True"));
    }

    /** The licences of the bearer token's user: always none. */
    private Reply licenses(Req req) {
        if (state.checkAccess(req.bearer()) == null) {
            return AccountPaths.error(401, "invalid_token", "Missing, unknown or expired access token");
        }
        JsonObject out = new JsonObject();
        out.add("data", new JsonArray());
        return Reply.json(200, out);
    }
}
