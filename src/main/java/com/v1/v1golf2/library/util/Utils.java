/*
 * Gathers the library's static helpers. They format playback times and filenames, store values in
 * the default shared preferences, show toasts and error dialogs, and convert cast media
 * descriptions to and from a Bundle. They also rotate and crop bitmaps and decide the app edition
 * and unlock state from build flags, package names and installed packages. The class keeps no
 * instance state; the only mutable static field that is read is the pro-edition override, which
 * isProApp checks before anything else. fromMediaInfo and toMediaInfo share the private key
 * constants, so a Bundle written by one can be read back by the other.
 */
package com.v1.v1golf2.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.images.WebImage;
import com.v1.v1golf2.library.BuildConfig;
import com.v1.v1golf2.library.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "V1";

    /**
     * These keys are written by fromMediaInfo and read by toMediaInfo; changing a value means a
     * Bundle written with the old key no longer reads back.
     */
    private static final String KEY_URL = "movie-urls";
    private static final String KEY_CONTENT_TYPE = "content-type";
    private static final String KEY_STREAM_TYPE = "stream-type";
    private static final String KEY_STREAM_DURATION = "stream-duration";
    private static final String KEY_CUSTOM_DATA = "custom-data";
    private static final String KEY_TRACKS_DATA = "track-data";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_TRACK_CUSTOM_DATA = "track-custom-data";
    private static final String KEY_TRACK_ID = "track-id";
    private static final String KEY_TRACK_CONTENT_ID = "track-custom-id";
    private static final String KEY_TRACK_NAME = "track-name";
    private static final String KEY_TRACK_LANGUAGE = "track-language";
    private static final String KEY_TRACK_TYPE = "track-type";
    private static final String KEY_TRACK_SUBTYPE = "track-subtype";

    /**
     * Splits the milliseconds into hours, minutes and seconds with integer division and
     * remainders. For example, 3725000 gives 1 hour, 125000 ms left, so 2 minutes and 5 seconds,
     * which formats as "1:02:05"; 65000 gives "01:05".
     */
    public static String formatMillis(int millisec) {
        int hours = millisec / (1000 * 60 * 60);
        int minutes = (millisec % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = ((millisec % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String time = "";

        // The hours field and its colon appear only when there is at least one full hour.
        if (hours > 0) {
            time = hours + ":";
        }

        // Minutes are always padded to two digits, so under an hour the result still reads as
        // mm:ss.
        if (minutes >= 0) {
            if (minutes > 9) {
                time += minutes + ":";
            } else {
                time += "0" + minutes + ":";
            }
        }

        if (seconds > 9) {
            time += seconds;
        } else {
            time += "0" + seconds;
        }
        return time;
    }

    /**
     * Despite its name, this overload shows a long toast of the string resource; it uses the
     * application context, so no visible window is needed.
     */
    public static final void showErrorDialog(Context context, int errorStringId) {
        showToast(context.getApplicationContext(), errorStringId);
    }

    /**
     * Builds a modal alert with a fixed title and an OK button that only cancels it, so the
     * context must be one that can host a dialog, such as an Activity.
     */
    public static final void showErrorDialog(Context context, String errorString) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(errorString)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    public static void showToast(Context ctx, int messageId) {
        Toast.makeText(ctx, ctx.getString(messageId), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the string form of the image URI, or null whenever getImageUri finds none.
     */
    public static String getImageUrl(MediaInfo info, int width) {
        Uri uri = getImageUri(info,width);
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    public static Uri getImageUri(MediaInfo info, int width) {
        MediaMetadata metadata = info.getMetadata();
        if (metadata != null) {
            // The width argument is used as a position in the metadata's image list, not as a
            // pixel size. For example, width 1 needs at least two images; otherwise the result is
            // null.
            if (metadata.getImages().size() > width) {
                return metadata.getImages().get(width).getUrl();
            }
        }
        return null;
    }

    public static void saveStringToPreference(Context context, String key, String value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A null value removes the key, so later reads fall back to the caller's default instead
        // of returning a stored null.
        if (value == null) {
            settings.edit().remove(key).apply();
        }  else {
            settings.edit().putString(key, value).apply();
        }
    }

    public static void saveFloatToPreference(Context context, String key, float value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Float.MIN_VALUE acts as a "no value" marker that removes the key. getFloatFromPreference
        // returns that same marker for a missing key, so storing it and reading it back agree.
        if (Float.MIN_VALUE == value) {
            settings.edit().remove(key).apply();
        }  else {
            settings.edit().putFloat(key,value).apply();
        }
    }

    public static void saveLongToPreference(Context context, String key, long value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Long.MIN_VALUE is the removal marker here; a later read returns whatever default the
        // caller passes to getLongFromPreference.
        if (Long.MIN_VALUE == value) {
            settings.edit().remove(key).apply();
        }  else {
            settings.edit().putLong(key,value).apply();
        }
    }

    public static String getStringFromPreference(Context context, String key) {
        return getStringFromPreference(context, key, null);
    }

    public static String getStringFromPreference(Context context, String key, String defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(key, defaultValue);
    }

    public static float getFloatFromPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key yields Float.MIN_VALUE, the smallest positive float, not a negative
        // number; callers must compare against it to detect absence.
        return settings.getFloat(key, Float.MIN_VALUE);
    }

    public static boolean getBooleanFromPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return (settings.getBoolean(key, defaultValue));
    }

    public static long getLongFromPreference(Context context, String key, long defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return (settings.getLong(key, defaultValue));
    }

    /**
     * Evaluated once when the class loads, from the running device's API level.
     */
    public final static boolean IS_KITKAT_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public static boolean checkGooglePlayServices(final Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // When Play services are missing or out of date, it shows the library's own error dialog
        // and returns false, so callers should stop their setup.
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 0;
            // Request code 0 is what the activity's result callback sees if the dialog launches a
            // resolution.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog closes the whole activity, not just the dialog.
                    activity.finish();
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }


    // Misspelled alias of checkGooglePlayServices.
    public static boolean checkGooglePlaySevices(final Activity activity) {
        return checkGooglePlayServices(activity);

    }

    /**
     * Flattens a MediaInfo into a Bundle of plain strings and numbers; a null info gives null.
     * Each Bundle key matches what toMediaInfo reads.
     */
    public static Bundle fromMediaInfo(MediaInfo info) {
        if (info == null) {
            return null;
        }
        MediaMetadata metadata = info.getMetadata();
        Bundle bundle = new Bundle();
        bundle.putString(MediaMetadata.KEY_TITLE,
                metadata.getString(MediaMetadata.KEY_TITLE));
        bundle.putString(MediaMetadata.KEY_SUBTITLE,
                metadata.getString(MediaMetadata.KEY_SUBTITLE));
        bundle.putString(KEY_URL, info.getContentId());
        bundle.putString(MediaMetadata.KEY_STUDIO,
                metadata.getString(MediaMetadata.KEY_STUDIO));
        bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
        bundle.putLong(KEY_STREAM_DURATION, info.getStreamDuration());
        // The image list is stored only when non-empty; toMediaInfo treats a missing key as no
        // images.
        if (!metadata.getImages().isEmpty()) {
            ArrayList<String> imgs = new ArrayList<String>();
            for (WebImage img : metadata.getImages()) {
                imgs.add(img.getUrl().toString());
            }
            bundle.putStringArrayList(KEY_IMAGES, imgs);
        }
        JSONObject custom = info.getCustomData();
        if (custom != null) {
            bundle.putString(KEY_CUSTOM_DATA, custom.toString());
        }

        // Tracks are stored as one JSON array string. Each element holds name, content id, id,
        // language, type, subtype and, when present, custom data as a nested JSON string.
        if (info.getMediaTracks() != null && !info.getMediaTracks().isEmpty()) {
            try {
                JSONArray tracksArray = new JSONArray();
                for (MediaTrack track : info.getMediaTracks()) {
                    JSONObject trackJson = new JSONObject();

                    trackJson.put(KEY_TRACK_NAME, track.getName());
                    trackJson.put(KEY_TRACK_CONTENT_ID, track.getContentId());
                    trackJson.put(KEY_TRACK_ID, track.getId());
                    trackJson.put(KEY_TRACK_LANGUAGE, track.getLanguage());
                    trackJson.put(KEY_TRACK_TYPE, track.getType());
                    trackJson.put(KEY_TRACK_SUBTYPE, track.getSubtype());
                    if (track.getCustomData() != null) {
                        trackJson.put(KEY_TRACK_CUSTOM_DATA, track.getCustomData().toString());
                    }

                    tracksArray.put(trackJson);
                }

                // The string is put only after the whole array is built, so a JSONException leaves
                // the tracks key absent rather than partly written.
                bundle.putString(KEY_TRACKS_DATA, tracksArray.toString());

            } catch (JSONException e) {

            }
        }
        return bundle;
    }

    /**
     * Rebuilds a MediaInfo from a Bundle made by fromMediaInfo; a null Bundle gives null.
     */
    public static MediaInfo toMediaInfo(Bundle wrapper) {

        if (wrapper == null) {
            return null;
        }

        JSONObject customData = null;
        // The metadata type is always set to movie, because fromMediaInfo does not store the
        // original type.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_SUBTITLE,
                wrapper.getString(MediaMetadata.KEY_SUBTITLE));
        metadata.putString(MediaMetadata.KEY_TITLE,
                wrapper.getString(MediaMetadata.KEY_TITLE));
        metadata.putString(MediaMetadata.KEY_STUDIO,
                wrapper.getString(MediaMetadata.KEY_STUDIO));
        ArrayList<String> images = wrapper.getStringArrayList(KEY_IMAGES);
        if (images != null && !images.isEmpty()) {
            for (String url : images) {
                Uri uri = Uri.parse(url);
                metadata.addImage(new WebImage(uri));
            }
        }

        String customDataString = wrapper.getString(KEY_CUSTOM_DATA);
        // Malformed custom data is dropped to null instead of failing the whole conversion.
        if (!TextUtils.isEmpty(customDataString)) {
            try {
                customData = new JSONObject(customDataString);
            } catch (JSONException e) {
                customData = null;
            }
        }

        List<MediaTrack> tracks = null;

        // The do-while(false) serves as a block that break can leave early. tracks stays null when
        // the key is missing or the array string does not parse.
        do {
            if (wrapper.getString(KEY_TRACKS_DATA) == null) {
                break;
            }
            JSONArray trackArray;
            try {
                trackArray = new JSONArray(wrapper.
                        getString(KEY_TRACKS_DATA));
                tracks = new ArrayList<>();
            } catch (JSONException e) {

                break;
            }

            try {
                // A JSONException on any element ends the loop without rethrowing; tracks keeps
                // the tracks built before that element.
                if (trackArray.length() > 0) {
                    for (int i = 0; i < trackArray.length(); i++) {
                        JSONObject jsonTrack = (JSONObject) trackArray.get(i);

                        // Id and type are required; a missing one throws and stops the parse,
                        // while the other fields are set only when present.
                        MediaTrack.Builder track =
                                new MediaTrack.Builder(jsonTrack.getLong(KEY_TRACK_ID),
                                        jsonTrack.getInt(KEY_TRACK_TYPE));

                        if (jsonTrack.has(KEY_TRACK_NAME)) {
                            track.setName(jsonTrack.getString(KEY_TRACK_NAME));
                        }

                        if (jsonTrack.has(KEY_TRACK_SUBTYPE)) {
                            track.setSubtype(jsonTrack.getInt(KEY_TRACK_SUBTYPE));
                        }
                        if (jsonTrack.has(KEY_TRACK_CONTENT_ID)) {
                            track.setContentId(jsonTrack.getString(KEY_TRACK_CONTENT_ID));
                        }

                        if (jsonTrack.has(KEY_TRACK_LANGUAGE)) {
                            track.setLanguage(jsonTrack.getString(KEY_TRACK_LANGUAGE));
                        }
                        if (jsonTrack.has(KEY_TRACK_CUSTOM_DATA)) {
                            track.setCustomData(new JSONObject(jsonTrack.getString(KEY_TRACK_CUSTOM_DATA)));
                        }
                        tracks.add(track.build());
                    }
                }

            } catch (JSONException e) {

            }
        } while (false);

        // Missing stream type or duration keys come back from the Bundle as 0.
        return new MediaInfo.Builder(wrapper.getString(KEY_URL))
                .setStreamType(wrapper.getInt(KEY_STREAM_TYPE))
                .setContentType(wrapper.getString(KEY_CONTENT_TYPE))
                .setMetadata(metadata)
                .setCustomData(customData)
                .setMediaTracks(tracks)
                .setStreamDuration(wrapper.getLong(KEY_STREAM_DURATION))
                .build();

    }

    /**
     * Returns the SSID of the current Wi-Fi connection as reported by WifiManager, or null when it
     * gives no connection info.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        }
        return null;
    }

    /**
     * Rotates the image file in place by reading, rotating and rewriting it as JPEG at quality
     * 100. A missing file is left untouched.
     */
    public static void rotateThumb(int orientation, String mThumbFilename){
        Bitmap mThumb;
        try{
            File tmpFile = new File(mThumbFilename);
            if (tmpFile.exists()) {
                // decodeFile returns null for an undecodable file; the next line then throws,
                // which the outer catch swallows along with OutOfMemoryError.
                mThumb = BitmapFactory.decodeFile(mThumbFilename);
                int w = mThumb.getWidth();
                int h = mThumb.getHeight();

                Matrix matrix = new Matrix();

                // Orientation 1 rotates 90 degrees, 4 rotates 180 and 2 rotates 270; any other
                // value keeps the identity matrix, so the file is only re-encoded.
                if (orientation == 1) {
                    matrix.postRotate(90);
                }
                else if (orientation == 4) {
                    matrix.postRotate(180);
                }
                else if (orientation == 2) {
                    matrix.postRotate(270);
                }

                // The filter flag smooths the rotated pixels; for 90 and 270 the output's width
                // and height swap.
                Bitmap mRotatedThumb = Bitmap.createBitmap(mThumb,0,0,w,h,matrix,true);

                try {
                    // Overwrites the same path it read from, so a failed compress can leave the
                    // original file truncated.
                    FileOutputStream fout= new FileOutputStream(mThumbFilename);
                    mRotatedThumb.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                } catch (Exception e) {
                    //error saving the thumb
                }
                // Explicitly requests garbage collection after the large bitmaps are no longer
                // needed.
                System.gc();
            }

        }catch(java.lang.OutOfMemoryError|Exception e){
            //failing to save thumbnail
        }
    }

    /**
     * Note the argument order: height comes before width. The source is scaled to cover the target
     * and centred, so the overflow is cropped evenly. For example, a 200x100 source into 100x100
     * gives xScale 0.5 and yScale 1.0, so scale is 1.0, left is -50 and top is 0; 50 pixels are
     * cut from each side.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
    /**
     * A null value means no override; any non-null value fixes isProApp's answer.
     */
    private static Boolean mForceProApp = null;

    /** for testing and Debugging**/
    public static void forceProApp(Boolean forceProApp) {
        mForceProApp = forceProApp;
    }

    /**
     * Checks in order: the test override, then a boolean PRO_APP field on BuildConfig, then two
     * hard-coded package names. A null context skips only the last step.
     */
    public static boolean isProApp(Context context) {

        if( mForceProApp != null ) return mForceProApp;

        try {
            // The field is looked up by reflection. If it is absent or inaccessible, the exception
            // is swallowed and a false flag falls through to the package-name check; getBoolean
            // takes null because the field is static.
            Field f = BuildConfig.class.getField("PRO_APP");
            boolean power = f.getBoolean(null);
            if (power) {
                return true;
            }
        } catch (IllegalAccessException |NoSuchFieldException e ){
            //captured an exception trying to get PRO_APP from BuildConfig
        }


        if (context == null) {
            return false;
        }

        return (context.getPackageName().equals("com.v1.v1pro")||context.getPackageName().equals("com.v1.aline"));

    }

    private static Boolean mForceBaseballApp = null;


    /**
     * True only for two specific package names; a null context counts as false.
     */
    public static boolean isBaseballApp(Context context) {

        if (context == null) {
            // cant be a baseball app.
            return false;
        }
        return (context.getPackageName().equals("com.v1sports.v1baseball") ||
                context.getPackageName().equals("com.v1.aline"));

    }

    /**
     * Scans installed non-system packages for an unlock companion that matches the host app's
     * package name. A companion found under the host's own signature is then confirmed by a
     * version rule or by a licence flag read from the companion's preferences, depending on the
     * host.
     */
    public static boolean checkForUnlocker(Context context){
        boolean hasUnlocker = false;

        // Packages with a null versionName are excluded here, so a companion without one is never
        // found.
        ArrayList<PInfo> apps = getInstalledApps(context, false); /* false = no system packages */
        final int max = apps.size();
        for (int i=0; i<max; i++) {


            // The host package is compared on every pass; each branch only reacts when the current
            // entry is that host's companion.
            if (context.getPackageName().equals("com.v1.v1golf2")) {
                if (apps.get(i).pname.equals("com.v1.v1golfunlock")) {
                    Log.d(TAG, "hello");
                    PackageManager packageManager = context.getPackageManager();
                    // A matching signature unlocks directly; otherwise the companion's version
                    // string decides.
                    if (packageManager.checkSignatures(context.getPackageName(), apps.get(i).pname) == PackageManager.SIGNATURE_MATCH) {
                        hasUnlocker = true;
                        Log.d(TAG, "signatures match");
                    } else {
                        Log.d(TAG, "signatures dont match");
                        try {
                            PackageInfo info = packageManager.getPackageInfo(apps.get(i).pname, 0);
                            String[] verStr = TextUtils.split(info.versionName, "\\.");
                            if (verStr.length > 3 && verStr[3].equals("1")) {
                                hasUnlocker = true;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (context.getPackageName().equals("com.v1.rightviewpro")) {
                if (apps.get(i).pname.equals("com.v1.rightviewprounlock") &&
                        context.getPackageManager().checkSignatures(context.getPackageName(), apps.get(i).pname) == PackageManager.SIGNATURE_MATCH) {

                    try {
                        Context unlocker = context.createPackageContext("com.v1.rightviewprounlock", 0);
                        // Reads the companion's own private preferences through its package
                        // context; a missing licence flag counts as licensed because the default
                        // is true.
                        SharedPreferences sharedPreferences = unlocker.getSharedPreferences("PREFS_PRIVATE", 0);

                        boolean valid = sharedPreferences.getBoolean("unlockerLicensed", true);
                        if (!valid){
                            hasUnlocker = false;
                        }else {
                            hasUnlocker = true;
                        }
                        // Returns as soon as the companion is examined, ignoring later packages.
                        return hasUnlocker;

                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }

            } else
            if (context.getPackageName().equals("com.v1.v1sports")) {
                if (apps.get(i).pname.equals("com.v1.v1sportsunlock") &&
                        context.getPackageManager().checkSignatures(context.getPackageName(), apps.get(i).pname) == PackageManager.SIGNATURE_MATCH) {
                    boolean valid = true;
                    try {
                        Context unlocker = context.createPackageContext("com.v1.v1sportsunlock",0);
                        SharedPreferences sharedPreferences = unlocker.getSharedPreferences("PREFS_PRIVATE",0);
                        valid = sharedPreferences.getBoolean("unlockerLicensed",true);
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the companion's context cannot be created, the scan moves on to the
                        // next package instead of returning.
                        continue;
                    }
                    if (!valid)
                        hasUnlocker = false;
                    else
                        hasUnlocker = true;
                    return hasUnlocker;
                }
            }

        }

        // Reached only when no early return fired; for the first host it carries whatever the last
        // matching entry set.
        return hasUnlocker;
    }

    /**
     * Collects only package names. When getSysPackages is false, packages with a null versionName
     * are skipped; any exception ends the scan and returns what was collected so far.
     */
    private static ArrayList<PInfo> getInstalledApps(Context context, boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<>();
        try {
            List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
            for(int i=0;i<packs.size();i++) {
                PackageInfo p = packs.get(i);
                if ((!getSysPackages) && (p.versionName == null)) {
                    continue ;
                }
                PInfo newInfo = new PInfo();
                newInfo.pname = p.packageName;
                res.add(newInfo);
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Holds just the package name, defaulting to empty so equals calls on it never meet null.
     */
    static class PInfo {
        private String pname="";
    }

    /**
     * Reads the beep_sound flag from the default preferences, false when unset.
     */
    public static boolean doSound(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPref!=null) {
            return sharedPref.getBoolean("beep_sound", false);
        }else
            return false;
    }


    /**
     * These getters return values from the string resources, so they vary with whichever app's
     * resources supply them.
     */
    public static String getAppCode(Context context) {
        return context.getString(R.string.app);
    }


    public static String getSportId(Context context) {
        return context.getString(R.string.sportID);
    }

    public static String getModelsAccount(Context context) {
        return context.getString(R.string.models_account);
    }

    public static String getPurchasedAccount(Context context) {
        return context.getString(R.string.purchased_account);
    }


    /**
     * Formats the time with SimpleDateFormat in the default locale and time zone. A null or empty
     * pattern falls back to one whose quoted 'VID' is kept as literal text, giving "VID_" followed
     * by date and time digits.
     */
    public static String generateVideoFilenameFromTime(long time, String format)
    {
        if( format == null || format.equals("") ) format = "'VID'_yyyyMMdd_HHmmss";

        long ts = time;
        // A time of 0 means "now", so callers cannot get a stamp for the epoch itself.
        if( ts == 0 ) ts = System.currentTimeMillis();

        Date date = new Date( ts );
        final String stamp = new SimpleDateFormat( format ).format(date);

        return stamp;
    }

    /**
     * The name is the millisecond timestamp in decimal, with 0 again meaning the current time.
     */
    public static String generateImportedVideoFilenameFromTime(long time )
    {

        long ts = time;
        if( ts == 0 ) ts = System.currentTimeMillis();

        String fileName = Long.toString(ts);

        return fileName;
    }

    public static String getAppNsForDirs(Context ctx){
        // Every occurrence of ".library" and then ".test" is removed from the package name; for
        // example, "com.example.app.test" becomes "com.example.app".
        String appNS = ctx.getPackageName().replace(".library", "");
        appNS = appNS.replace(".test", "");
        return appNS;
    }
}
