/*
 * Backs up the app's stored files into a folder the user picks with the system document-tree
 * picker. createChooserIntent starts the picker, and the activity must pass its result to
 * onResultReceived. On a background thread, a "V1 pro" folder is then created with subfolders for
 * JSONs, Movies, Pictures, Documents and Generic. One JSON is written per movie from its locker
 * database record, and the files are copied from the matching storage directories.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.v1.v1golf2.library.dao.AppDatabaseFactory;
import com.v1.v1golf2.library.dao.LockerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupHelper {
    /**
     * Tags the picker request so onResultReceived can ignore results meant for other requests.
     */
    static int BACKUP_REQUEST_CODE = 21861;

    static Intent createChooserIntent(Activity activity) {
        // The intent is already started here; the returned object is the same intent that was
        // launched.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, BACKUP_REQUEST_CODE);

        return intent;
    }

    static void onResultReceived(Context context, int requestCode, Intent resultData) {
        if (requestCode != BACKUP_REQUEST_CODE) {
            return;
        }

        // resultData must be non-null. A missing Uri makes getFile return null, and no backup
        // runs.
        DocumentFile dirFile = getFile(context, resultData.getData());
        if (dirFile != null) {
            Log.d("V1 BackupHelper", "User requested that we store files in " + dirFile.getName() + ". Does file exist? " + dirFile.exists() + ". Is this a directory? " + dirFile.isDirectory());

            // The database reads and file copies run off the main thread. Nothing reports back
            // when the thread finishes except the log line.
            Thread t = new Thread(() -> backupFiles(context, dirFile));
            t.setName("BackupThread");
            t.start();
        }
    }

    private static DocumentFile getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);

        return documentFile;
    }

    static void backupFiles(Context context, DocumentFile dirFile) {
        // Root
        DocumentFile rootDirFile = dirFile.createDirectory("V1 pro");

        // JSONs
        DocumentFile jsonDirFile = rootDirFile.createDirectory("JSONs");

        // JSONs are keyed by the movie files, one per movie, named after the movie without its
        // extension.
        File movieInputDirectory = new File(StorageManager.getMovieDirectory());
        createJSON(context, movieInputDirectory, jsonDirFile);

        // Movies
        DocumentFile movieDirFile = rootDirFile.createDirectory("Movies");

        movieInputDirectory = new File(StorageManager.getMovieDirectory());
        copyFiles(context, movieInputDirectory, movieDirFile);

        // Pictures
        DocumentFile pictureDirFile = rootDirFile.createDirectory("Pictures");

        File pictureInputDirectory = new File(StorageManager.getImageDirectory());
        copyFiles(context, pictureInputDirectory, pictureDirFile);

        // Documents
        DocumentFile documentDirFile = rootDirFile.createDirectory("Documents");

        File documentInputDirectory = new File(StorageManager.getDrawingDirectory());
        copyFiles(context, documentInputDirectory, documentDirFile);

        // Generic
        DocumentFile genericDirFile = rootDirFile.createDirectory("Generic");

        File genericInputDirectory = new File(StorageManager.getGenericDirectory());
        copyFiles(context, genericInputDirectory, genericDirFile);

        Log.d("V1 Golf", "Done backing up!");
    }

    private static void createJSON(Context context, File inputDirectory, DocumentFile outputDirectory) {
        ContentResolver resolver = context.getContentResolver();

        File[] listFile = inputDirectory.listFiles();
        // listFiles returns null for a missing or unreadable directory (Clear data removes them).
        if (listFile == null) {
            return;
        }
        for (File file : listFile) {
            try {
                JSONObject jsonObject = getLockerJSON(StorageManager.stripExtension(file));

                // The output file is created only after the record is found, so a movie with no
                // record leaves no empty JSON behind.
                DocumentFile outputFile = outputDirectory.createFile("application/json", StorageManager.stripExtension(file) + ".json");

                PrintWriter out = new PrintWriter(resolver.openOutputStream(outputFile.getUri()));
                out.print(jsonObject.toString());
                out.close();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.wtf("V1 Golf", "JSON object failed to read. " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.wtf("V1 Golf", "JSON object failed to write. " + e.getMessage());
            }
        }
    }

    private static JSONObject getLockerJSON(String inputFile) throws JSONException {
        // Matches the locker record whose path contains the file name anywhere; a name inside
        // another name can match several records. A movie with no record gets no JSON.
        LockerItem item = AppDatabaseFactory.getDatabase().lockerItemDao().loadLikePath("%" + StorageManager.getFileName(inputFile) + "%");
        if (item == null) {
            throw new JSONException("no locker record for " + inputFile);
        }
        return item.toJSON();
    }

    static void copyFiles(Context context, File inputDirectory, DocumentFile outputDirectory) {
        ContentResolver resolver = context.getContentResolver();

        File[] listFile = inputDirectory.listFiles();
        // Only one level is copied; a subdirectory cannot be opened as a file and its copy fails
        // with an IOException. A missing directory has nothing to copy.
        if (listFile == null) {
            return;
        }
        for (File file : listFile) {
            DocumentFile outputFile = outputDirectory.createFile(getMimeType(file), file.getName());

            copyFile(file, outputFile, resolver);
        }
    }

    private static void copyFile(File input, DocumentFile outputFile, ContentResolver resolver) {
        // Both streams are closed by try-with-resources. A failure is printed and skips only this
        // file; copyFiles goes on with the rest.
        try (InputStream in = new FileInputStream(input)) {
            try (OutputStream out = resolver.openOutputStream(outputFile.getUri())) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the name has no extension known to StorageManager, or when the platform
     * map has no type for it.
     */
    private static String getMimeType(File file) {
        String ext = StorageManager.getExtension(file.getName());
        if (ext != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return null;
    }
}
