/*
 * Drives the store screens end to end: listing and refreshing items, previews, a purchase that
 * ends unpaid, the upgrade to V1 Golf Plus, the unlocker's store page and purchases restored from
 * InAppBillingService. Each store test signs up a fresh account with a direct HTTP request, then
 * logs in through the store helper, which starts from the Dashboard. Results are checked in the
 * screen texts and also on the server, by reading an item's purchased flag out of the store XML.
 * StandIn.hits counts are read before an action and compared after it, to show whether the app
 * reported a purchase, rebuilt the list or asked for a country. freshState empties the billing
 * service's bought items before each test.
 */
package com.v1.v1golf2.library;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn;

/** The store, its preview and purchases, the V1 Golf Plus upgrade and the unlocker. */
@RunWith(AppTestRunner.class)
public class StoreJobsTest {

    /**
     * Shared by every account the tests make; account URL-encodes it, since an unencoded & would
     * split the query string.
     */
    private static final String PASSWORD = "Swing&Go!";
    private static final String SERVER = "https://secure.store-service.example";
    /**
     * Path of the purchase reports; counting its hits shows whether the app reported anything.
     */
    private static final String PURCHASES = "/android/store_purchase.asp";

    @Test
    public void storeListsItsSectionsRefreshesAndAPurchaseEndsUnpaid() throws IOException {
        String email = email("store");
        String id = account(email);
        tell(id, "2002", "");   // a purchase request made elsewhere: pending
        Activity store = store(email);
        // Each section heading is followed by its items, each item by its price or status; the
        // pending request shows as Purchase pending instead of a price, and the screen title comes
        // last.
        assertEquals(Arrays.asList("App upgrades", "V1 Golf Plus", "$4.99USD", "Model videos",
                "Tour Driver Model", "$1.99USD", "Tour Iron Model", "Purchase pending", "Tour Models Pack", "$2.99USD",
                "Drill videos", "Short Game Drills", "$0.99USD", "Equipment", "Swing Trainer Stick", "$24.99USD",
                "Store"), AppHost.texts(store));

        AppHost.tap(store, "Tour Iron Model");
        Activity pending = AppHost.next(store);
        assertEquals(StorePreviewActivity.class, pending.getClass());
        // A pending item's preview disables Buy and puts the pending text on it.
        assertFalse(buyButton(pending).isEnabled());
        assertEquals(pending.getString(R.string.purchase_pending), buyButton(pending).getText().toString());

        // Counted before Buy so that the count after it proves that no purchase report was sent.
        int reports = StandIn.hits(PURCHASES);
        AppHost.tap(store, "Tour Driver Model");
        Activity preview = AppHost.next(store);
        assertEquals(Arrays.asList("Tour Driver Model", "$1.99USD", "Buy"), AppHost.texts(preview).subList(0, 3));
        AppHost.tap(preview, "Buy");
        assertTrue(AppHost.texts(preview).contains(preview.getString(R.string.store_purchase_unpaid)));
        assertTrue(buyButton(preview).isEnabled());
        // The unpaid purchase leaves no purchase in the billing service and the server flag at 0.
        assertTrue(InAppBillingService.getPurchases().isEmpty());
        assertEquals(reports, StandIn.hits(PURCHASES));
        assertEquals("0", flag(id, "2001"));

        tell(id, "2002", "&Delete=1");   // the request was cancelled: a refresh shows the price again
        int builds = StandIn.hits("/android/xml_store.asp");
        AppHost.pullToRefresh(store.findViewById(R.id.pull_to_refresh_listview));
        // A refresh is shown by more xml_store requests and by the iron model's price back at
        // positions 6 and 7.
        AppHost.waitFor(() -> StandIn.hits("/android/xml_store.asp") > builds
                && AppHost.texts(store).subList(6, 8).equals(Arrays.asList("Tour Iron Model", "$1.99USD")));

        // logged out from the store's settings, then back in the store: an item asks for the login
        AppHost.menu(store, 1);
        Activity settings = AppHost.next(store);
        AppHost.scrollTo(settings, settings.getString(R.string.logout));
        AppHost.tap(settings, settings.getString(R.string.logout));
        assertEquals(V1GALogout.class, AppHost.next(settings).getClass());
        // Back in the same store activity, an item tap now starts V1GALogin with caller Store
        // instead of a preview.
        AppHost.comeBack(store);
        AppHost.tap(store, "Tour Driver Model");
        Intent login = shadowOf(store).getNextStartedActivity();
        assertEquals(V1GALogin.class.getName(), login.getComponent().getClassName());
        assertEquals("Store", login.getStringExtra("caller"));
    }

    @Test
    public void plusUpsellAndUpgradeStartAndEndUnpaid() throws IOException {
        String email = email("plus");
        String id = account(email);
        Activity store = store(email);
        AppHost.tap(store, "V1 Golf Plus");
        Activity popup = AppHost.next(store);
        assertEquals(V1GP_PopUp.class, popup.getClass());
        // Cancel only closes the popup; the second visit takes the upgrade path.
        AppHost.tap(popup, popup.getString(R.string.cancel));
        assertTrue(popup.isFinishing());

        AppHost.tap(store, "V1 Golf Plus");
        popup = AppHost.next(store);
        AppHost.tap(popup, popup.getString(R.string.v1gp_popup_upgrade));
        Activity upgrade = AppHost.next(popup);
        assertEquals(UpgradeActivity.class, upgrade.getClass());
        // The price shown before and after the failed buy is the in_app_price resource, so nothing
        // on screen changes.
        assertEquals(upgrade.getString(R.string.in_app_price), text(upgrade, R.id.textViewPrice));
        AppHost.tap(upgrade, upgrade.getString(R.string.store_upgrade_buy));
        // the Play Billing library finds no Play Store here: no product, no billing screen, no purchase
        AppHost.waitFor(() -> "Purchase Item not Found".equals(AppHost.toast()));
        assertFalse(UpgradeActivity.billingClient.isReady());
        assertEquals(null, shadowOf(upgrade).getNextStartedActivity());
        assertEquals(upgrade.getString(R.string.in_app_price), text(upgrade, R.id.textViewPrice));
        // Neither the app's Plus check nor the server flag shows the upgrade as bought.
        assertFalse(((V1GolfLib) upgrade.getApplication()).runV1GolfPlusCheck(id, "0", "", ""));
        assertEquals("0", flag(id, "1000001"));
    }

    @Test
    public void unlockerOpensTheStorePageOfTheStoreTheAppCameFrom() {
        Activity dash = AppHost.start();
        String app = dash.getPackageName();
        int asked = StandIn.hits("/android/paypal_country.asp");
        // The installer package decides which store page opens; this installer also costs one
        // country request.
        dash.getPackageManager().setInstallerPackageName(app, "com.android.vending");
        Intent play = unlock(app);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://market.android.com/details?id=com.v1.v1golfunlock", play.getDataString());
        assertEquals(asked + 1, StandIn.hits("/android/paypal_country.asp"));

        dash.getPackageManager().setInstallerPackageName(app, "com.amazon.venezia");
        // A second installer gives a different store link.
        Intent amazon = unlock(app);
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.v1.v1golfunlock", amazon.getDataString());

        ShadowBuild.setManufacturer("barnesandnoble");
        // With this manufacturer the unlocker uses a shop action with an EAN extra in place of a
        // web link.
        Intent nook = unlock(app);
        assertEquals("com.bn.sdk.shop.details", nook.getAction());
        assertEquals("2940043353498", nook.getStringExtra("product_details_ean"));
        assertEquals(asked + 1, StandIn.hits("/android/paypal_country.asp"));   // their stores need no country
    }

    @Test
    public void boughtItemsAreMarkedReportedAndOpenInTheLibrary() throws IOException {
        String email = email("bought");
        String id = account(email);
        // bought before, with the same store account: the first store visit restores them
        InAppBillingService.markBought("pack_tour_models", "Tour Models Pack", "Both tour models at a lower price.", "$2.99");
        InAppBillingService.markBought("drills_short_game", "Short Game Drills", "Chipping and pitching drills.", "$0.99");
        int reports = StandIn.hits(PURCHASES);
        Activity store = store(email);
        // PaidPurchaseObserver marks each and the items of the pack; the list marks each; both report them
        AppHost.waitFor(() -> StandIn.hits(PURCHASES) == reports + 4
                && AppHost.texts(store).subList(4, 13).equals(Arrays.asList("Tour Driver Model", "Purchased",
                        "Tour Iron Model", "Purchased", "Tour Models Pack", "Purchased", "Drill videos",
                        "Short Game Drills", "Purchased")));
        // Two of the server's items now hold flag 1, while the third one checked stays at 0.
        assertEquals(Arrays.asList("1", "1", "0"), Arrays.asList(flag(id, "2003"), flag(id, "3001"), flag(id, "2001")));

        int builds = StandIn.hits("/android/xml_store.asp");
        AppHost.pullToRefresh(store.findViewById(R.id.pull_to_refresh_listview));
        AppHost.waitFor(() -> StandIn.hits("/android/xml_store.asp") > builds);
        List<String> texts = AppHost.texts(store);
        // A refresh keeps both bought items marked.
        assertEquals("Purchased", texts.get(texts.indexOf("Tour Models Pack") + 1));
        assertEquals("Purchased", texts.get(texts.indexOf("Short Game Drills") + 1));

        AppHost.tap(store, "Short Game Drills");
        Activity library = AppHost.next(store);
        assertEquals(LibraryActivity.class, library.getClass());
        assertEquals("3001", library.getIntent().getStringExtra("StoreFeeder"));
        assertTrue(library.getIntent().getBooleanExtra("showDrills", false));
        // Tapping a bought item opens the library with StoreFeeder and showDrills set, and the
        // store finishes.
        assertTrue(store.isFinishing());
    }

    @Before
    public void freshState() {
        // Empties the billing service's bought items so that markBought in one test adds no
        // purchases to another.
        InAppBillingService.clear();
    }

    // ---- helpers ----

    /** From the start: the Store asks for the login, which goes back to the Dashboard; its Store then lists the items. */
    private static Activity store(String email) {
        Activity dash = AppHost.start();
        AppHost.tap(dash, dash.getString(R.string.store));
        Activity login = AppHost.next(dash);
        assertEquals(V1GALogin.class, login.getClass());
        assertEquals("Store", login.getIntent().getStringExtra("caller"));
        AppHost.dialogButton(BUTTON_POSITIVE);   // the privacy notice
        AppHost.logIn(login, email, PASSWORD);
        // The login finishes and returns to a new Dashboard, whose Store entry now opens the list.
        AppHost.waitFor(login::isFinishing);
        dash = AppHost.next(login);
        AppHost.tap(dash, dash.getString(R.string.store));
        Activity store = AppHost.next(dash);
        assertEquals(StoreListActivity.class, store.getClass());
        // The list loads in the background; the first model item appearing marks it as ready.
        AppHost.waitFor(() -> AppHost.texts(store).contains("Tour Driver Model"));
        return store;
    }

    /** Opens the unlocker purchase as the settings entry does and returns the store page it opened. */
    private static Intent unlock(String app) {
        // Launched by an action made of the package name and a suffix; it is expected to finish by
        // itself after starting the store page.
        Activity unlocker = AppHost.launch(new Intent(app + ".MyPayPal"));
        AppHost.waitFor(unlocker::isFinishing);
        return shadowOf(unlocker).getNextStartedActivity();
    }

    private static Button buyButton(Activity preview) {
        return preview.findViewById(R.id.store_preview_buy);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String email(String who) {
        // The nanoTime suffix gives a new address on each call, so each test signs up its own
        // account.
        return who + System.nanoTime() + "@example.org";
    }

    /** Makes an account (Ann Lee, PASSWORD) on the stand-in as join does; returns its ISA id. */
    private static String account(String email) throws IOException {
        StandIn.start();
        String reply = get("https://secure.v1golfacademy.com/android/new_member_app.asp?FirstName=Ann&LastName=Lee"
                + "&Email=" + URLEncoder.encode(email, "UTF-8") + "&Password=" + URLEncoder.encode(PASSWORD, "UTF-8")
                + "&ConfirmPW=" + URLEncoder.encode(PASSWORD, "UTF-8"));
        // With (?s) the dot spans lines; the id may carry a minus sign, and with no match
        // replaceAll returns the whole reply unchanged.
        return reply.replaceAll("(?s).*ISA_Account=(-?\\d+).*", "$1");
    }

    /** Tells the store server about the account's item, as the app does from another device. */
    private static void tell(String account, String storeId, String more) throws IOException {
        get(SERVER + PURCHASES + "?PurchaseAccount=" + account + "&StoreID=" + storeId + more);
    }

    /** The PurchasedFlag that the store server lists for the account's item. */
    private static String flag(String account, String storeId) throws IOException {
        String xml = get(SERVER + "/android/xml_store.asp?App=" + RuntimeEnvironment.getApplication().getPackageName()
                + "&SportID=1&AcademyID=&PurchaseAccount=" + account);
        // The lazy .*? takes the first PurchasedFlag after the item's StoreID; without DOTALL both
        // tags must sit on one line, and null means no match.
        Matcher m = Pattern.compile("<StoreID>" + storeId + "</StoreID>.*?<PurchasedFlag>(\\d)</PurchasedFlag>").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A status of 400 or more reads the error stream, since getInputStream would throw; failed
        // requests then return their body as text.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
