/*
 * Resolves and caches the folders where the app keeps movies, images, drawings and other files,
 * and turns file names into paths inside them. Each folder is computed on the first call that
 * passes a Context. It comes from either the legacy external path or the app-specific scoped
 * folders, depending on a build flag. Later calls, including the no-argument getters, just read
 * the static cache. A file's extension picks its folder, and the same routing drives the migration
 * that moves files out of an old folder. Relative names in the open and exists helpers resolve
 * against the movie folder.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class StorageManager {

    /**
     * Together with SAVE_PATH_2 this spells the same legacy subpath that the directory getters and
     * getLegacyDirectories write out literally.
     */
    public static final String SAVE_PATH_1 = "/v1golf/Android/data/";

    public static final String SAVE_PATH_2 = "/files/";
    /**
     * Cached folder paths; an empty string means not yet resolved, and the no-argument getters
     * return it as is until a Context-based getter has run.
     */
    private static String drawingDirectory = "";
    public static String genericDirectory = "";

    private static String movieDirectory = "";
    private static String imageDirectory = "";

    public static String getMovieDirectory(Context context) {
        // Only one of the two branches can fire, since usingScopedStorage reads a build constant.
        // In legacy mode all four getters resolve to the same folder, root +
        // /v1golf/Android/data/<package>/files/, while scoped storage gives each its own
        // app-specific folder. Once set, the value is never recomputed.
        if (!StorageManager.usingScopedStorage() && (movieDirectory == null || movieDirectory.isEmpty())) {
            movieDirectory = ((V1GolfLib) context.getApplicationContext()).getStorageDirectoryLegacy() + "/v1golf/Android/data/" + context.getPackageName() + "/files/";
        }

        if ((movieDirectory == null || movieDirectory.isEmpty()) && StorageManager.usingScopedStorage()) {
            movieDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
        }

        return movieDirectory;
    }

    public static String getImageDirectory(Context context) {
        if (!StorageManager.usingScopedStorage() && (imageDirectory == null || imageDirectory.isEmpty())) {
            imageDirectory = ((V1GolfLib) context.getApplicationContext()).getStorageDirectoryLegacy() + "/v1golf/Android/data/" + context.getPackageName() + "/files/";
        }

        if ((imageDirectory == null || imageDirectory.isEmpty()) && StorageManager.usingScopedStorage()) {
            imageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
        }

        return imageDirectory;
    }

    public static String getGenericDirectory(Context context) {
        if (!StorageManager.usingScopedStorage() && (genericDirectory == null || genericDirectory.isEmpty())) {
            genericDirectory = ((V1GolfLib) context.getApplicationContext()).getStorageDirectoryLegacy() + "/v1golf/Android/data/" + context.getPackageName() + "/files/";
        }

        if ((genericDirectory == null || genericDirectory.isEmpty()) && StorageManager.usingScopedStorage()) {
            // getExternalFilesDir with an empty type gives the app's base files folder, so generic
            // files land in its Generic subfolder.
            genericDirectory = context.getExternalFilesDir("").getAbsolutePath() + "/Generic/";
        }

        return genericDirectory;
    }

    public static String getDrawingDirectory(Context context) {
        if (!StorageManager.usingScopedStorage() && (drawingDirectory == null || drawingDirectory.isEmpty())) {
            drawingDirectory = ((V1GolfLib) context.getApplicationContext()).getStorageDirectoryLegacy() + "/v1golf/Android/data/" + context.getPackageName() + "/files/";
        }

        if ((drawingDirectory == null || drawingDirectory.isEmpty()) && StorageManager.usingScopedStorage()) {
            drawingDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
        }

        return drawingDirectory;
    }


    /**
     * Returns the cached value only; empty until getMovieDirectory(Context) or
     * setLegacyStoragePath has run.
     */
    public static String getMovieDirectory() {
        return movieDirectory;
    }

    public static String getImageDirectory() {
        return imageDirectory;
    }

    /*
        Create the folder structure if it doesn't exist.
     */
    public static void initDirectories(Context context) {
        // Each getter is called with the Context, so this also fills all four caches; mkdirs
        // creates missing parent folders too.
        File movieDirectory = new File(StorageManager.getMovieDirectory(context));

        if (!movieDirectory.exists()) {
            movieDirectory.mkdirs();
        }

        File drawingDirectory = new File(StorageManager.getDrawingDirectory(context));

        if (!drawingDirectory.exists()) {
            drawingDirectory.mkdirs();
        }

        File imageDirectory = new File(StorageManager.getImageDirectory(context));

        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        File genericDirectory = new File(StorageManager.getGenericDirectory(context));

        if (!genericDirectory.exists()) {
            genericDirectory.mkdirs();
        }
    }

    public static String getDrawingDirectory() {
        return drawingDirectory;
    }

    public static String getGenericDirectory() {
        return genericDirectory;
    }

    public static boolean fileExists(String name)
    {
        String path = name;

        // Names not starting with '/' are relative to the movie folder, e.g. swing.mp4 becomes
        // movieDirectory + swing.mp4; an empty name throws StringIndexOutOfBoundsException from
        // charAt(0).
        if (name.charAt(0) != '/')
        {
            path = movieDirectory + name;
        }

        File file = new File(path);

        return file.exists();
    }

    // Might return null
    public static File[] listFiles()
    {
        return new File(movieDirectory).listFiles();
    }

    public static FileInputStream openInputStream(String name) throws IOException
    {
        String path = name;

        if (name.charAt(0) != '/')
        {
            path = movieDirectory + name;
        }

        return new FileInputStream(path);
    }

    public static String getExtension(String name)
    {
        String ext = "";

        // Keeps the dot: swing.mp4 gives .mp4, archive.tar.gz gives .gz. A name with no dot, or
        // whose last dot is its first character as in .nomedia, gives an empty string.
        if (name.contains(".") && name.lastIndexOf('.') != 0)
        {
            ext = name.substring(name.lastIndexOf('.'));
        }

        return ext;
    }

    public static File open(String name)
    {
        String path = name;

        if (name.charAt(0) != '/')
        {
            path = movieDirectory + name;
        }

        return new File(path);
    }

    public static void migrateScopedStorage(Context context, String path, String basePath) {
        File file = new File(path);

        // Each plain file whose extension routes it to a folder other than path is copied there
        // and then deleted; a failed copy is logged and leaves the source in place. Subfolders are
        // never copied, though their target folder is still created.
        if (!file.exists()) {
            return;
        }

        Log.d("V1 Golf", "Checking to migrate from " + path);

        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (int i=0;i<files.length;i++) {
            String baseOutPath = getDirectoryForFile(context, files[i].getName());
            // Plain string comparison, so path must be written exactly as the getter returns it,
            // trailing slash included, for files already in place to be skipped.
            if (!baseOutPath.equals(path)) {
                File baseOutDir = new File(baseOutPath);

                if (!baseOutDir.exists()) {
                    Log.d("V1", "creating new Directory: " + baseOutDir.mkdirs());
                }

                File outFile = new File(baseOutPath + files[i].getName());

                if (!files[i].isDirectory()) {
                    Log.d("V1", "transferring " + files[i].getAbsolutePath() + " to " + outFile.getAbsolutePath());
                    try {
                        copy(files[i], outFile);
                        files[i].delete();
                    } catch (IOException e) {
                        Log.e("V1", "failed to copy file: " + e.getMessage());
                    }
                }
            }
        }

        // File.delete removes a directory only when it is empty, so basePath stays if anything was
        // left behind.
        new File(basePath).delete();
    }

    public static String getProperFilePath(String filePath)
    {
        // The null Context works only if the target folder is already cached; otherwise the getter
        // calls getApplicationContext on null and throws NullPointerException. Example:
        // 12_splash.png routes to the image folder and becomes imageDirectory + 12_splash.png.
        String directory = getDirectoryForFile(null, filePath);

        return directory + filePath;
    }

    private static String getDirectoryForFile(Context context, String filePath) {
        String baseOutPath;

        String extension = StorageManager.getExtension(filePath);

        Log.d("V1", "found extension " + extension + ", finding the folder to route to.");

        // Route the base path for each different format.
        switch(extension) {
            case ".3gp":
            case ".avi":
            case ".mp4":
            case ".mov":
            case ".wmv":
                baseOutPath = StorageManager.getMovieDirectory(context);
                break;
            case ".etc":
                baseOutPath = StorageManager.getDrawingDirectory(context);
                break;
            case ".png":
            case ".jpg":
                baseOutPath = StorageManager.getImageDirectory(context);
                break;
            case ".html":
            case "":
            default:
                baseOutPath = StorageManager.getGenericDirectory(context);
                break;
        }

        return baseOutPath;
    }

    public static void setLegacyStoragePath(String path) {
        // Only the movie cache is overwritten; the other folders are resolved on their own.
        StorageManager.movieDirectory = path;
    }

    public static boolean canWriteToStorage(Context context) {
        // Under scoped storage only write access to the movie folder is checked; in legacy mode
        // the runtime WRITE_EXTERNAL_STORAGE permission decides.
        if (StorageManager.usingScopedStorage()) {
            return new File(movieDirectory).canWrite();
        } else {
            return RuntimePermissionUtil.checkPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        // Try-with-resources closes both streams even when a read or write fails; dst is created
        // or truncated first. read returns -1 at end of file, which ends the loop.
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static String getDrawFile(Context context, String file) {
        // Swaps the extension for .etc and places the name in the drawing folder, e.g.
        // /x/swing.mp4 becomes drawingDirectory + swing.etc. String.replace changes every
        // occurrence of the extension text, and with an empty extension it inserts .etc between
        // every character.
        String baseFile = file.substring(file.lastIndexOf('/') + 1).
                replace(StorageManager.getExtension(file), ".etc");

        return StorageManager.getDrawingDirectory(context) + baseFile;
    }

    public static boolean usingScopedStorage() {
        return BuildConfig.useScopedStorage;
    }

    public static String getThumbnail(String movieOrDrawingFile) {
        String baseFile = movieOrDrawingFile.substring(movieOrDrawingFile.lastIndexOf('/') + 1).replace(StorageManager.getExtension(movieOrDrawingFile),".jpg");

        // Uses the cached image folder without a Context, so it yields just the bare name until
        // that folder has been resolved.
        return StorageManager.getImageDirectory() + baseFile;
    }

    public static String getMoviePath(String thumbnailOrOldName) {
        String baseFile = thumbnailOrOldName.substring(thumbnailOrOldName.lastIndexOf('/') + 1).replace(StorageManager.getExtension(thumbnailOrOldName),".mp4");

        // Same pattern with .mp4 and the cached movie folder, e.g. thumbs/swing.jpg becomes
        // movieDirectory + swing.mp4.
        return StorageManager.getMovieDirectory() + baseFile;
    }

    public static String getRawName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Gives the same result as getRawName.
     */
    public static String getFileName(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    public static String getModelURL(String path) {
        String extension = StorageManager.getExtension(path);

        // Example: /x/swing.mp4 becomes the fixed remote base followed by swing.jpg.
        return "https://secure.company.example/SwingStore/" + StorageManager.getRawName(path).replace(extension, ".jpg");
    }

    public static ArrayList<File> getLegacyDirectories(Context context) {
        File freeSpaceDirectory = new File(((V1GolfLib) context.getApplicationContext()).getStorageDirectoryLegacy());

        File publicDirectory = android.os.Environment.getExternalStorageDirectory();

        // Entries can be null for storage volumes that are not available, hence the null check
        // below.
        File[] externalStorageDirs = context.getExternalFilesDirs(null);

        // Candidates are checked in this order: shared external storage, each app-specific volume,
        // then the legacy storage root. Duplicates are not removed, so one folder can appear twice
        // if two roots coincide.
        ArrayList<File> filesList = new ArrayList<>();
        filesList.add(publicDirectory);
        filesList.addAll(Arrays.asList(externalStorageDirs));
        filesList.add(freeSpaceDirectory);

        ArrayList<File> orgList = new ArrayList<>();

        for (int i = 0;i<filesList.size();i++) {
            File rootDirectory = filesList.get(i);

            if (rootDirectory == null) {
                continue;
            }

            Log.d("V1 Golf", "Found root " + rootDirectory.getAbsolutePath());

            File file = new File(rootDirectory, "/v1golf/Android/data/" + context.getPackageName() + "/files/");

            if (file.exists()) {
                orgList.add(file);

                Log.d("V1 Golf", "Found legacy directory! Path is " + file.getAbsolutePath());

                // The listing is only logged; callers get just the existing legacy folders.
                File[] files = file.listFiles();
                if (files != null){
                    for (File file1 : files) {
                        Log.d("V1 Golf", "Found file " + file1.getAbsolutePath());
                    }
                }
            }
        }

        return orgList;
    }

    public static String stripExtension(File file) {
        // Cuts at the last dot, e.g. swing.mp4 gives swing; with no dot, lastIndexOf returns -1
        // and substring throws StringIndexOutOfBoundsException.
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }
}
