package com.v1.v1golf2.library;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.v1.v1golf2.library.API.AAMService;
import com.v1.v1golf2.library.API.ProAppCheckService;
import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.tasks.ProAppCheck;
import com.v1.v1golf2.library.tasks.SelectLibraryTask;
import com.v1.v1golf2.library.tasks.SelectLibraryTaskV1GP;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.PaidFeatures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The application: the storage folders, the logged-in user, the app preferences, the store the
 * app was installed from, and the licence checks the screens ask for.
 */
public class V1GolfLib extends Application {

    private static final String TAG = "V1";
    private static final String PREF_CURRENT_USER = "currentUser";

    public SharedPreferences app_preferences;
    public SharedPreferences.Editor editor;

    /** The Play product ids of the store's items, filled by buildStore. */
    public ArrayList<String> googlePlayIDs = new ArrayList<>();

    private User currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A shared editor, committed by buildStore.
        editor = app_preferences.edit();
        // Preferences must be ready first, because getCurrentUser reads the saved user from them.
        AAMService.globalApplication = this;
        AAMService.setActiveUser(getCurrentUser());

        StorageManager.initDirectories(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle Fire"));
    }

    /** 0 for Google Play, 1 for the Amazon Appstore, 2 for the Barnes and Noble NOOK store. */
    public int getNonMarketCode() {
        // Checked before the installer, so a NOOK device counts as the NOOK store whatever
        // installed the app.
        if (Build.PRODUCT.contains("NOOK") || Build.MANUFACTURER.equalsIgnoreCase("barnesandnoble")) {
            return 2;
        }
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // A null installer is fine, since the literal is the receiver. A Kindle Fire counts as the
        // Amazon Appstore whatever the installer.
        if ("com.amazon.venezia".equals(installer) || isKindleFire()) {
            return 1;
        }
        return 0;
    }

    /**
     * 0 when the shared storage is a removable card, 1 when it is built in, 2 when it is built in
     * and a removable card is there too.
     */
    public int getHasInternalCode() {
        if (Environment.isExternalStorageRemovable()) {
            return 0;
        }
        // Entry 0 is the primary storage. A second entry is a removable volume, and it is null
        // while that volume is not available.
        File[] dirs = getExternalFilesDirs(null);
        return (dirs.length > 1 && dirs[1] != null) ? 2 : 1;
    }

    public Boolean getNonRemovableFlag() {
        return !Environment.isExternalStorageRemovable();
    }

    public boolean getStorageMountedFlag() {
        // Built-in shared storage counts as mounted whatever its reported state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || getNonRemovableFlag();
    }

    /** The root of shared storage. */
    public String getExternalDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The storage root that the legacy folder /v1golf/Android/data/<package>/files/ sits under. */
    public String getStorageDirectoryLegacy() {
        return getExternalDirectory();
    }

    /** The storage root the app keeps its files under. */
    public String getStorageDirectory() {
        return getStorageDirectoryLegacy();
    }

    /** The storage root an older install kept its files under. */
    public String getOldDirectory() {
        return getStorageDirectoryLegacy();
    }

    /** Copies the video database to the storage folder, where SyncData imports it from. */
    public void backupDatabase() {
        File db = getDatabasePath("v1android");
        if (!db.exists()) {
            return;
        }
        // Rows written through the provider may still sit in the write-ahead log: fold them in first.
        DatabaseUtils.longForQuery(V1GolfDbContentProvider.mDbHelper.getWritableDatabase(), "PRAGMA wal_checkpoint(FULL)", null);
        try (FileInputStream in = new FileInputStream(db);
             FileOutputStream out = new FileOutputStream(StorageManager.getProperFilePath("v1android"))) {
            FileUtils.copyFile(in, out);
        } catch (IOException e) {
            Log.e(TAG, "database backup failed: " + e.getMessage());
        }
    }

    public boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    public boolean isFacebookLoggedIn() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    public boolean checkFacebookPublish() {
        // isFacebookLoggedIn runs first, so the active session is non-null when its permissions
        // are read.
        return isFacebookLoggedIn() && Session.getActiveSession().getPermissions().contains("publish_actions");
    }

    public void postVideoToFacebook(String path, String description) {
        try {
            // Uses whatever session is active. Only opening the file throws here, and the upload's
            // result is not awaited.
            Request request = Request.newUploadVideoRequest(Session.getActiveSession(), new File(path), null);
            request.getParameters().putString("description", description);
            request.executeAsync();
        } catch (IOException e) {
            Log.e(TAG, "video upload to Facebook failed: " + e.getMessage());
        }
    }

    public User getCurrentUser() {
        // Read once and cached; without a saved user, an empty User is used.
        if (currentUser == null) {
            String json = app_preferences.getString(PREF_CURRENT_USER, null);
            currentUser = json == null ? new User() : new Gson().fromJson(json, User.class);
        }
        return currentUser;
    }

    public void setCurrentUser(User user) {
        setCurrentUser(user, true);
    }

    /** Makes the user current for the API calls and, when save is true, keeps it. */
    public void setCurrentUser(User user, boolean save) {
        currentUser = user;
        AAMService.setActiveUser(user);
        // With save false the user is current only for this process; the next start reads the last
        // saved one.
        if (save) {
            app_preferences.edit().putString(PREF_CURRENT_USER, new Gson().toJson(user)).apply();
        }
    }

    public void clearCurrentUser() {
        // The saved copy is removed too, so the next start also begins with an empty user.
        app_preferences.edit().remove(PREF_CURRENT_USER).apply();
        currentUser = new User();
        AAMService.setActiveUser(currentUser);
    }

    public void registerIntercomUser() {
        Intercom.client().updateUser(new UserAttributes.Builder()
                .withCustomAttribute("LoggedInUser", app_preferences.getString("LoggedInUser", "0"))
                .withCustomAttribute("LoggedInUser_ISA", app_preferences.getString("LoggedInUser_ISA", "0"))
                .build());
    }

    /** Asks the V1 Golf Plus service; blocks until it answers. */
    public boolean runV1GolfPlusCheck(String accountId, String type, String token, String packageName) {
        return PaidFeatures.doPlusCheck(accountId, type, token, packageName);
    }

    /**
     * Asks the pro-app licence service; blocks until it answers. Returns Authorized, LockFlag and
     * NotifyFlag as "True" or "False", or nulls when the service could not be asked.
     */
    public String[] runProAppCheck(String academyId, String accountId) {
        ProAppCheckService service = BuildConfig.useJsonApi
                ? new com.v1.v1golf2.library.API.ProAppCheck()
                : new com.v1.v1golf2.library.LegacyAPI.ProAppCheck();
        try {
            // get() blocks the caller. The thread pool lets the check run even while other
            // AsyncTasks hold the serial executor.
            return new ProAppCheck(service).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, academyId, accountId).get();
        } catch (Exception e) {
            // Any failure, interruption included, gives three nulls; callers must treat null as
            // not known.
            return new String[3];
        }
    }

    /** Reloads the model and drill library from the server into the provider. */
    public void buildLibrary() {
        // Both tasks run in parallel on the thread pool; the V1 Golf Plus library loads only in
        // the com.v1.v1golf2 package.
        new SelectLibraryTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (getPackageName().equals("com.v1.v1golf2")) {
            new SelectLibraryTaskV1GP(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reloads the store's items from the store server into the provider's store table, then fills
     * googlePlayIDs from that table. Blocks on the network, so it runs off the main thread.
     *
     * Request: GET https://secure.store-service.example/android/xml_store.asp
     *     ?App=<package name>&SportID=<sport>&AcademyID=<AcademyID pref>&PurchaseAccount=<LoggedInUser_ISA pref, "0" when none>
     *   (values URL-encoded; the sport is the v1sports_SportID pref for com.v1.v1sports, else R.string.sportID).
     * Response: XML in UTF-8, one StoreRecord per item; every element but StoreID may be left out:
     *   <Store>
     *     <StoreRecord>
     *       <StoreID>1000001</StoreID>                 integer; 1000001 is the V1 Golf Plus upgrade
     *       <Title>V1 Golf Plus</Title>
     *       <Description>...</Description>
     *       <SportID>1</SportID>
     *       <AcademyID>0</AcademyID>
     *       <ItemType>-1</ItemType>                    -1 app upgrade, 0 models, 1 drills, 2 hard goods
     *       <Date>2024-01-31</Date>
     *       <Price>4.99</Price>                        the list shows it as $4.99USD
     *       <PurchasedFlag>0</PurchasedFlag>           what store_purchase.asp was told for this
     *                                                  PurchaseAccount and StoreID: 1 Paid=1, 2 a
     *                                                  request without Paid, 0 none or Delete=1
     *       <AndroidProductID>sku</AndroidProductID>   the Play product id, may be empty
     *       <ProductURL></ProductURL>
     *       <PackStoreIDs>12,13</PackStoreIDs>         the StoreIDs a pack unlocks, comma separated
     *     </StoreRecord>
     *   </Store>
     * The table is replaced only by a complete answer, and only when refresh is true or the answer
     * differs from the last one (whose hash is kept as "storeHash").
     */
    public void buildStore(boolean refresh) {
        String base = "content://" + getPackageName() + ".library.db/";
        // "0" when no one is logged in. The value goes both into the request and into every stored
        // row.
        String account = app_preferences.getString("LoggedInUser_ISA", "0");
        String sport = getPackageName().equals("com.v1.v1sports")
                ? app_preferences.getString("v1sports_SportID", "") : getString(R.string.sportID);

        if (NetworkConnectionUtils.isOnline(this)) {
            try {
                URL url = new URL("https://secure.store-service.example/android/xml_store.asp"
                        + "?App=" + URLEncoder.encode(getPackageName(), "UTF-8")
                        + "&SportID=" + URLEncoder.encode(sport, "UTF-8")
                        + "&AcademyID=" + URLEncoder.encode(app_preferences.getString("AcademyID", ""), "UTF-8")
                        + "&PurchaseAccount=" + URLEncoder.encode(account, "UTF-8"));
                URLConnection ucon = url.openConnection();
                // Up to 3 s to connect and 30 s between reads.
                ucon.setConnectTimeout(3000);
                ucon.setReadTimeout(30000);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream is = ucon.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // The whole answer is kept as text so its hash can be compared before parsing.
                String xml = bytes.toString("UTF-8");

                // refresh forces a rebuild. Otherwise an unchanged answer leaves the table and the
                // hash as they are.
                if (refresh || xml.hashCode() != app_preferences.getInt("storeHash", 0)) {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(xml));
                    ArrayList<ContentValues> rows = new ArrayList<>();
                    ContentValues row = null;
                    StringBuilder text = new StringBuilder();
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            if ("StoreRecord".equals(parser.getName())) {
                                // Every column the table takes gets a default here. Only elements
                                // whose name is already a key are stored, so a new column needs a
                                // default before it is read at all.
                                row = new ContentValues();
                                row.put("AccountID_ISA", account);
                                row.put("Title", "");
                                row.put("Description", "");
                                row.put("SportID", sport);
                                row.put("AcademyID", "");
                                row.put("ItemType", "0");
                                row.put("Date", "");
                                row.put("PurchasedFlag", 0);
                                row.put("Price", "");
                                row.put("AndroidProductID", "");
                                row.put("ProductURL", "");
                                row.put("PackStoreIDs", "");
                            }
                            // Text is collected only since the last tag, so whitespace between
                            // elements never reaches a value.
                            text.setLength(0);
                        } else if (event == XmlPullParser.TEXT) {
                            text.append(parser.getText());
                        } else if (event == XmlPullParser.END_TAG && row != null) {
                            String name = parser.getName();
                            String value = text.toString().trim();
                            if ("StoreRecord".equals(name)) {
                                // A record without StoreID is dropped.
                                if (row.containsKey("StoreID")) {
                                    rows.add(row);
                                }
                                row = null;
                            } else if (name.equals("StoreID") || name.equals("PurchasedFlag")) {
                                // A non-number throws and ends the whole download before the table
                                // is touched.
                                row.put(name, Integer.parseInt(value));
                            } else if (row.containsKey(name)) {
                                row.put(name, value);
                            }
                            text.setLength(0);
                        }
                    }

                    // All rows are parsed before the delete, so a failed download leaves the old
                    // table whole.
                    getContentResolver().delete(Uri.parse(base + "delete_all_store/"), null, null);
                    for (ContentValues storeRow : rows) {
                        getContentResolver().insert(Uri.parse(base + "create_store"), storeRow);
                    }
                    // Stored only after the table is replaced, so a failed run is tried again on
                    // the next call.
                    editor.putInt("storeHash", xml.hashCode());
                    editor.commit();
                }
            } catch (Exception e) {
                Log.e(TAG, "store download failed: " + e.getMessage());
            }
        }

        // Runs offline too, and the ids then come from the last stored store.
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = getContentResolver().query(Uri.parse(base + "fetch_all_store"), null, null, null, null);
        if (cursor != null) {
            // Throws if the table has no AndroidProductID column.
            int column = cursor.getColumnIndexOrThrow("AndroidProductID");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String id = cursor.getString(column);
                // Empty and repeated ids are skipped, in order of first appearance: ids a, a, b
                // give [a, b].
                if (id != null && !id.equals("") && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            cursor.close();
        }
        // A new list is assigned rather than the old one changed, so readers holding the old list
        // keep it unchanged.
        googlePlayIDs = ids;
    }

    // The Sony camera found by SonyConnectCamera_New and its Remote API client, handed from one
    // Sony screen to the next.
    private ServerDevice targetServerDevice;
    private SimpleRemoteApi remoteApi;
    private Set<String> supportedApiList;

    public ServerDevice getTargetServerDevice() {
        return targetServerDevice;
    }

    public void setTargetServerDevice(ServerDevice device) {
        targetServerDevice = device;
    }

    public SimpleRemoteApi getRemoteApi() {
        return remoteApi;
    }

    public void setRemoteApi(SimpleRemoteApi api) {
        remoteApi = api;
    }

    public void setSupportedApiList(Set<String> apiList) {
        supportedApiList = apiList;
    }
}
