/*
 * Robolectric tests that drive the account screens through AppHost, much as a user would: join,
 * log in, log out, the refusal dialogs, the coach build's contact form, picking a Google account,
 * token refresh and the licence checks. Tests share state through the default SharedPreferences,
 * the app's current User and the swing content provider, so several assertions read those directly
 * rather than the screens. Helpers make accounts with a direct HTTP call and insert swing rows, so
 * a test can start from a known account and library. Request counts come from StandIn.hits, read
 * before and after a step, and the difference is asserted. coach() and BuildConfig.useJsonApi are
 * static switches, so each test that flips one sets it back in a finally block.
 */
package com.v1.v1golf2.library;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.util.PaidFeatures;
import com.v1.v1golf2.library.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.StandIn;

/** Join, log in, log out, contact me, the Google account, the token and the licence checks. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /**
     * Every account that account() makes uses this password, so logIn calls must pass it; its '&'
     * and '!' are why account() URL-encodes it.
     */
    private static final String PASSWORD = "Swing&Go!";
    /**
     * Base for the get() of /me, whose reply must contain the account's email once a valid bearer
     * token is sent.
     */
    private static final String API = "https://aam.backend.example/api201902";

    @Test
    public void joinMakesTheAccountThenLogsIn() {
        Activity login = AppHost.loginScreen();
        AppHost.tap(login, login.getString(R.string.join));
        Activity join = AppHost.next(login);
        // The join screen opens with a dialog first, and it must be dismissed before the fields
        // can be typed.
        AppHost.dialogButton(BUTTON_NEGATIVE);   // no Facebook prefill
        String email = email("join");
        fillJoin(join, "Ann", email, PASSWORD);
        AppHost.tap(join, join.getString(R.string.account_create));
        AppHost.waitFor(join::isFinishing);
        assertEquals(join.getString(R.string.account_created), AppHost.toast());

        // Hands the finished join screen's result back to the login screen; only then does login
        // go on to Dashboard.
        AppHost.returnResult(login, join);   // the login screen logs in with the new account
        AppHost.waitFor(login::isFinishing);
        Activity dash = AppHost.next(login);
        assertEquals(Dashboard.class, dash.getClass());
        // "Ann Lee" comes from fillJoin, which types "Lee" as the last name after the given first
        // name.
        assertTrue(settingsShow(dash, login.getString(R.string.loggedin) + "Ann Lee - " + email));
    }

    @Test
    public void logInKeepsTheAccountAndLinksItsSwings() throws IOException {
        String email = email("in");
        String id = account(email);
        // A swing of type 9 stored with AccountID "0"; after login, the assert on its AccountID
        // shows login writes the new id into it.
        Uri swing = swing(9, "0", id);
        Activity dash = AppHost.logIn(email, PASSWORD);

        assertEquals(Dashboard.class, dash.getClass());
        assertEquals(id, prefs().getString("LoggedInUser_ISA", ""));
        assertTrue(get(API + "/me", app().getCurrentUser().getAccessToken()).contains(email));
        assertEquals(id, column(swing, "AccountID"));
        assertTrue(settingsShow(dash, dash.getString(R.string.loggedin) + "Ann Lee - " + email));
    }

    @Test
    public void logOutClearsTheAccountAndOpensTheLogin() throws IOException {
        String email = email("out");
        String id = account(email);
        Activity dash = AppHost.logIn(email, PASSWORD);
        // Two swings owned by the account: the type 9 row must be deleted by logout (column
        // returns null), while the type 0 row keeps its AccountID.
        Uri locker = swing(9, id, id);
        Uri stored = swing(0, id, id);

        AppHost.menu(dash, 99);
        // Logging out starts one screen that starts another; only the second is the login screen
        // checked below.
        Activity shown = AppHost.next(AppHost.next(dash));
        assertEquals(V1GALogin.class, shown.getClass());
        assertEquals("", ((EditText) shown.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("", app().getCurrentUser().getAccessToken());
        assertFalse(prefs().contains("FullName"));
        assertNull(column(locker, "_id"));
        assertEquals(id, column(stored, "AccountID"));
    }

    @Test
    public void logInRefusesAWrongPasswordAndAnUnknownAccount() throws IOException {
        String email = email("wrong");
        account(email);
        Activity login = AppHost.loginScreen();
        AppHost.logIn(login, email, "not" + PASSWORD);
        waitForDialog(login.getString(R.string.Login12));
        assertFalse(login.isFinishing());
        // A refused login leaves LoggedInUser_ISA at "0", the value also seen before any login.
        assertEquals("0", prefs().getString("LoggedInUser_ISA", ""));

        // coach stores the negation of its argument, so passing !json later restores the old
        // setting: with json true, coach(false) sets useJsonApi back to true and clears
        // forceProApp.
        boolean json = coach(true);   // the JSON API answers both alike; the legacy one tells them apart
        try {
            AppHost.logIn(login, email("nobody"), PASSWORD);
            waitForDialog(login.getString(R.string.Login13));
        } finally {
            coach(!json);
        }

        // Each pair is an address typed for "forgot password" and the toast expected: the known
        // account gives Login11, an unknown one Login2.
        for (Object[] forgot : new Object[][] {{email, R.string.Login11}, {email("nobody"), R.string.Login2}}) {
            AppHost.type(login, R.id.txt_username, (String) forgot[0]);
            AppHost.tap(login, login.getString(R.string.account_forgot_password));
            AppHost.dialogButton(BUTTON_POSITIVE);
            // Copied into a local so the waitFor lambda can read it.
            String toast = login.getString((Integer) forgot[1]);
            AppHost.waitFor(() -> toast.equals(AppHost.toast()));
        }
    }

    @Test
    public void joinChecksItsFields() throws IOException {
        Activity login = AppHost.loginScreen();
        AppHost.tap(login, login.getString(R.string.join));
        Activity join = AppHost.next(login);
        AppHost.dialogButton(BUTTON_NEGATIVE);
        String taken = email("taken");
        // Made beforehand so the last case below meets an address already in use and gets Join4.
        account(taken);
        // Columns: first name, email, password, terms box state, expected dialog message. An empty
        // first name gives Join0, an unticked box Join1, both malformed addresses Join6, and a
        // taken address Join4.
        Object[][] cases = {
                {"", email("a"), PASSWORD, true, R.string.Join0},
                {"Ann", email("b"), PASSWORD, false, R.string.Join1},
                {"Ann", "ann.lee.example.org", PASSWORD, true, R.string.Join6},
                {"Ann", "ann@lee", PASSWORD, true, R.string.Join6},
                {"Ann", taken, PASSWORD, true, R.string.Join4}};
        for (Object[] c : cases) {
            fillJoin(join, (String) c[0], (String) c[1], (String) c[2]);
            ((CheckBox) join.findViewById(R.id.tac_check)).setChecked((Boolean) c[3]);
            AppHost.tap(join, join.getString(R.string.account_create));
            waitForDialog(join.getString((Integer) c[4]));
            // A refusal leaves the join screen open, so the same screen is reused for the next
            // case.
            assertFalse(join.isFinishing());
        }
        // Only the confirmation now differs from the password; the dialog is read without waiting,
        // so the mismatch must be reported before the tap returns.
        AppHost.type(join, R.id.txt_conpw, "other");
        AppHost.tap(join, join.getString(R.string.account_create));
        assertEquals(join.getString(R.string.Join2), AppHost.dialogMessage());
    }

    @Test
    public void contactMeSendsTheCoachsDetails() {
        // In the coach build the Join button opens V1GAContactMe instead of the join form.
        boolean json = coach(true);
        try {
            Activity login = AppHost.loginScreen();
            AppHost.tap(login, login.getString(R.string.join));
            Activity contact = AppHost.next(login);
            assertEquals(V1GAContactMe.class, contact.getClass());
            AppHost.tap(contact, contact.getString(R.string.account_send));
            assertEquals(contact.getString(R.string.Join0), AppHost.dialogMessage());

            // Counted before sending, so the final assert proves exactly one request was made.
            int sent = StandIn.hits("/android/contact_me.asp");
            AppHost.type(contact, R.id.fn_box, "Ann");
            AppHost.type(contact, R.id.ln_box, "Lee");
            AppHost.type(contact, R.id.txt_username, email("contact"));
            AppHost.type(contact, R.id.txt_phone, "555 0100");
            AppHost.tap(contact, contact.getString(R.string.account_send));
            AppHost.waitFor(contact::isFinishing);
            assertEquals(contact.getString(R.string.contact_me_sent), AppHost.toast());
            assertEquals(sent + 1, StandIn.hits("/android/contact_me.asp"));
        } finally {
            coach(!json);
        }
    }

    @Test
    public void googleAccountIsPickedAndItsLicenceAsked() throws IOException {
        String email = email("google");
        account(email);
        Activity dash = AppHost.logIn(email, PASSWORD);
        // Lets the licence check started by login finish, so it does not change the counters read
        // next.
        awaitLicenceCheck();
        String token = app().getCurrentUser().getAccessToken();
        int refreshes = StandIn.hits("/api201902/session/refresh");
        int checks = StandIn.hits("/android/version.asp");
        // The time of the last premium check; the later waitFor only passes once a new check
        // writes a larger value.
        long checked = prefs().getLong(PaidFeatures.CACHE_KEY_PREMIUM, 0);

        Activity settings = settings(dash);
        AppHost.scrollTo(settings, settings.getString(R.string.select_account_setting_title));
        AppHost.tap(settings, settings.getString(R.string.select_account_setting_title));
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        // Google Play services' chooser answers with the account the user picked
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann.lee@gmail.com"));
        assertEquals("ann.lee", app().getCurrentUser().getGoogleAccount());
        AppHost.waitFor(() -> prefs().getLong(PaidFeatures.CACHE_KEY_PREMIUM, 0) > checked);
        assertEquals(checks + 1, StandIn.hits("/android/version.asp"));
        assertFalse(prefs().getBoolean(PaidFeatures.VALUE_KEY_PREMIUM, true));
        assertEquals(token, app().getCurrentUser().getAccessToken());   // a live token is not refreshed
        assertEquals(refreshes, StandIn.hits("/api201902/session/refresh"));

        // UserAccount: the app's own picker of the device's Google accounts
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann.lee@gmail.com", "com.google"));
        // The app's own picker lists the device account just added; choosing it closes the picker
        // and stores the same "ann.lee" in userAccount.
        Activity picker = AppHost.launch(new Intent(app(), UserAccount.class));
        AppHost.dialogItem("ann.lee@gmail.com");
        assertTrue(picker.isFinishing());
        assertEquals("ann.lee", prefs().getString("userAccount", ""));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCall() throws IOException {
        String email = email("refresh");
        account(email);
        Activity dash = AppHost.logIn(email, PASSWORD);
        awaitLicenceCheck();
        User user = app().getCurrentUser();
        String old = user.getAccessToken();
        user.setExpiresAt(0);   // the token has run out
        // Written back so the app's licence check sees the expiry of 0 and refreshes first.
        app().setCurrentUser(user);
        int refreshes = StandIn.hits("/api201902/session/refresh");
        int licences = StandIn.hits("/api201902/licenses");

        Activity settings = settings(dash);   // asks the V1 Golf Plus licence
        // Opening settings causes exactly one refresh followed by exactly one licence request.
        assertEquals(refreshes + 1, StandIn.hits("/api201902/session/refresh"));
        assertEquals(licences + 1, StandIn.hits("/api201902/licenses"));
        assertNotEquals(old, user.getAccessToken());
        assertTrue(get(API + "/me", user.getAccessToken()).contains(email));
        AppHost.scrollTo(settings, settings.getString(R.string.unlock_premium));
        assertTrue(AppHost.texts(settings).contains(settings.getString(R.string.unlock_premium)));

        user.setRefreshToken("unknown");   // a refresh the server refuses: nothing is asked
        user.setExpiresAt(0);
        // With a refused refresh the check returns false, and the unchanged licence count below
        // shows no licence request was sent.
        assertFalse(app().runV1GolfPlusCheck(user.getLoginId(), "0", "", ""));
        assertEquals(licences + 1, StandIn.hits("/api201902/licenses"));
    }

    @Test
    public void licenceChecksAskTheServerAndAreRefused() throws IOException {
        String email = email("licence");
        String id = account(email);
        Activity dash = AppHost.logIn(email, PASSWORD);
        awaitLicenceCheck();
        assertFalse(PaidFeatures.hasPaidFeaturesCached(prefs()));
        assertTrue(settingsShow(dash, app().getString(R.string.unlock_premium)));

        // The JSON licence path, then the legacy plus and pro-app scripts, counted together in one
        // array.
        String[] paths = {"/api201902/licenses", "/scripts/v1_golf_plus.asp", "/android/pro_app_check.asp"};
        int[] before = Arrays.stream(paths).mapToInt(StandIn::hits).toArray();
        // With the JSON API both checks go to the licences path, adding two hits there and none to
        // the scripts.
        assertFalse(app().runV1GolfPlusCheck(id, "0", "", ""));
        assertArrayEquals(new String[] {"False", "False", "False"}, app().runProAppCheck("2301", id));
        boolean json = BuildConfig.useJsonApi;
        BuildConfig.useJsonApi = false;
        try {
            assertFalse(app().runV1GolfPlusCheck(id, "0", "", ""));
            // The legacy pro-app script answers "True" in the last two places; each legacy check
            // hits its own script once, giving the final counts before[0] + 2, before[1] + 1 and
            // before[2] + 1.
            assertArrayEquals(new String[] {"False", "True", "True"}, app().runProAppCheck("2301", id));
        } finally {
            // Restored in finally because the field is static and later tests read it.
            BuildConfig.useJsonApi = json;
        }
        assertArrayEquals(new int[] {before[0] + 2, before[1] + 1, before[2] + 1},
                Arrays.stream(paths).mapToInt(StandIn::hits).toArray());

        // PaidFeatures keeps an answer for 24 hours, then asks again
        User user = app().getCurrentUser();
        long now = System.currentTimeMillis();
        // A cached true from one hour ago is still inside 24 hours, so hasPlusFeatures returns it
        // without a request (the count stays at before[0] + 2).
        prefs().edit().putBoolean(PaidFeatures.VALUE_KEY_PLUS, true).putLong(PaidFeatures.CACHE_KEY_PLUS, now - 3600000).commit();
        assertTrue(PaidFeatures.hasPlusFeatures(app(), user));
        assertEquals(before[0] + 2, StandIn.hits(paths[0]));
        // Now 25 hours old, so the server is asked again (count before[0] + 3), and its false
        // answer replaces the cached true.
        prefs().edit().putLong(PaidFeatures.CACHE_KEY_PLUS, now - 25 * 3600000L).commit();
        assertFalse(PaidFeatures.hasPlusFeatures(app(), user));
        assertEquals(before[0] + 3, StandIn.hits(paths[0]));
        assertFalse(prefs().getBoolean(PaidFeatures.VALUE_KEY_PLUS, true));
    }

    // ---- helpers ----

    /** Switches the coach build's settings on (legacy services, pro app) or back; returns the old JSON setting. */
    private static boolean coach(boolean on) {
        boolean json = BuildConfig.useJsonApi;
        BuildConfig.useJsonApi = !on;
        // forceProApp(null) is used on the way back instead of FALSE.
        Utils.forceProApp(on ? Boolean.TRUE : null);
        return json;
    }

    private static V1GolfLib app() {
        return (V1GolfLib) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String email(String who) {
        // nanoTime makes each address new, so an account made in one test never collides with
        // another test's.
        return who + System.nanoTime() + "@example.org";
    }

    /** Waits for the licence check that the login started (plus, then premium). */
    private static void awaitLicenceCheck() {
        // The premium cache time stays 0 until that check has written it; premium runs after plus,
        // so this waits for both.
        AppHost.waitFor(() -> prefs().getLong(PaidFeatures.CACHE_KEY_PREMIUM, 0) > 0);
    }


    private static Activity settings(Activity dash) {
        AppHost.tap(dash, dash.getString(R.string.settings));
        return AppHost.next(dash);
    }

    private static boolean settingsShow(Activity dash, String text) {
        Activity settings = settings(dash);
        AppHost.scrollTo(settings, text);
        return AppHost.texts(settings).contains(text);
    }

    private static void fillJoin(Activity join, String firstName, String email, String password) {
        AppHost.type(join, R.id.fn_box, firstName);
        AppHost.type(join, R.id.ln_box, "Lee");
        AppHost.type(join, R.id.birthyear_box, "1990");
        AppHost.type(join, R.id.txt_username, email);
        AppHost.type(join, R.id.txt_pw, password);
        AppHost.type(join, R.id.txt_conpw, password);
        ((CheckBox) join.findViewById(R.id.tac_check)).setChecked(true);
    }

    private static void waitForDialog(String message) {
        // String.valueOf turns a null message into "null" rather than throwing, so the wait keeps
        // polling until the right dialog shows.
        AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()
                && message.equals(String.valueOf(shadowOf(AppHost.dialog()).getMessage())));
    }

    /** Makes an account (Ann Lee, PASSWORD) on the stand-in as join does; returns its ISA id. */
    private static String account(String email) throws IOException {
        // Started here because account() may be the first server call of a test.
        StandIn.start();
        // Makes the account with the same sign-up request the join screen uses; every value is
        // URL-encoded so the password's '&' cannot split the query.
        String reply = get("https://secure.v1golfacademy.com/android/new_member_app.asp?FirstName=Ann&LastName=Lee"
                + "&Email=" + URLEncoder.encode(email, "UTF-8") + "&Password=" + URLEncoder.encode(PASSWORD, "UTF-8")
                + "&ConfirmPW=" + URLEncoder.encode(PASSWORD, "UTF-8"), null);
        // Keeps only the digits after ISA_Account=; (?s) lets .* span line breaks, and a reply
        // without the marker comes back unchanged.
        return reply.replaceAll("(?s).*ISA_Account=(-?\\d+).*", "$1");
    }

    private static String get(String url, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A null token sends the request with no Authorization header, as for sign-up.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Replies of 400 or above are read from the error stream, so refusals come back as text
        // for the caller to inspect.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Adds a swing of the given type and accounts to the app's table. */
    private static Uri swing(int type, String accountId, String isaId) {
        ContentValues v = new ContentValues();
        // Text columns get values made unique by nanoTime; the number columns below are all 0.
        for (String text : new String[] {"SwingID", "Path", "Description", "StatusID", "InstructorName", "AcademyID", "Thumb"}) {
            v.put(text, text + System.nanoTime());
        }
        for (String number : new String[] {"Date", "DeleteFlag", "Organize", "Downloaded_Flag", "Orientation", "StoreID"}) {
            v.put(number, 0);
        }
        v.put("SwingType", type);
        v.put("AccountID", accountId);
        v.put("AccountID_ISA", isaId);
        // The returned Uri's last segment is the row id that column() uses to fetch the swing
        // again.
        return app().getContentResolver().insert(Uri.parse("content://" + app().getPackageName() + ".library.db/create_video"), v);
    }

    /** The column of the swing that {@link #swing} added, or null when the swing is gone. */
    private static String column(Uri swing, String name) {
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://" + app().getPackageName()
                + ".library.db/fetch_swing/" + swing.getLastPathSegment()), null, null, null, null)) {
            // Null when the provider returns no row, which is how the logout test tells that the
            // locker swing was deleted.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) : null;
        }
    }
}
