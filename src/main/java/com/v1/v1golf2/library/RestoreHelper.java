/*
 * Restores backed-up media files and locker records from a folder the user picks in the system
 * document-tree picker. createChooserIntent launches the picker under RESTORE_REQUEST_CODE; the
 * activity must pass the result to onResultReceived, which resolves the tree and runs restoreFiles
 * on a new thread. restoreFiles requires four media subfolders, copies each into its
 * StorageManager directory, then parses every file of an optional JSONs folder into a LockerItem
 * and saves it through the DAO. Copying skips names whose canonical path falls outside the target
 * directory.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.v1.v1golf2.library.dao.AppDatabase;
import com.v1.v1golf2.library.dao.AppDatabaseFactory;
import com.v1.v1golf2.library.dao.LockerItem;
import com.v1.v1golf2.library.dao.LockerItemDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreHelper {

    // region Restore requests
    static int RESTORE_REQUEST_CODE = 34298;

    /**
     * Starts the picker itself; the chosen tree reaches the activity's result callback rather than
     * the returned intent.
     */
    static Intent createChooserIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, RESTORE_REQUEST_CODE);
        return intent;
    }

    static void onResultReceived(Context context, int requestCode, Intent intent) {
        // Results for other request codes are ignored, and a result without a data URI leads to no
        // restore.
        if (requestCode == RESTORE_REQUEST_CODE) {
            DocumentFile directory = getFile(context, intent.getData());

            if (directory != null) {
                Log.d("V1 BackupHelper", "User requested that we restore files from " + directory.getName() + ". Does file exist? " + directory.exists() + ". Is this a directory? " + directory.isDirectory());
                // The copying and database writes block, so they run on a separate named thread
                // rather than the caller's.
                Thread restoreThread = new Thread(() -> RestoreHelper.restoreFiles(context, directory));
                restoreThread.setName("RestoreThread");
                restoreThread.start();
            }
        }
    }

    private static DocumentFile getFile(Context context, Uri treeUri) {
        if (treeUri == null)
            return null;

        return DocumentFile.fromTreeUri(context, treeUri);
    }
    // endregion Restore requests

    // region Restoring files

    public static void restoreFiles(Context context, DocumentFile directory) {
        // A folder that fails validation is skipped silently, and nothing is copied.
        if (!validateDirectory(directory))
            return;

        DocumentFile movies = directory.findFile("Movies");
        DocumentFile pictures = directory.findFile("Pictures");
        DocumentFile documents = directory.findFile("Documents");
        DocumentFile generic = directory.findFile("Generic");
        DocumentFile json = directory.findFile("JSONs");

        // Media folders are copied first, then the locker records are saved from the JSONs folder.
        restoreFolder(context, movies, StorageManager.getMovieDirectory());
        restoreFolder(context, pictures, StorageManager.getImageDirectory());
        restoreFolder(context, documents, StorageManager.getDrawingDirectory());
        restoreFolder(context, generic, StorageManager.getGenericDirectory());
        restoreJSON(context, json);

        Log.d("V1 Golf", "Done Restoring!");
    }

    private static void restoreJSON(Context context, DocumentFile json) {
        // The JSONs folder is not required by validateDirectory
        if (json == null)
            return;

        AppDatabase db = AppDatabaseFactory.getDatabase();
        ContentResolver resolver = context.getContentResolver();
        LockerItemDao lockerItemDAO = db.lockerItemDao();

        // Each file is handled on its own: a read or parse failure is logged, and the loop moves
        // on to the next file.
        for (DocumentFile documentFile : json.listFiles()) {
            JSONObject jsonObject;
            try {
                jsonObject = readJSON(resolver, documentFile);
                LockerItem item = LockerItem.fromJSON(jsonObject);
                lockerItemDAO.save(item);
            } catch (IOException e) {
                e.printStackTrace();
                Log.wtf("V1 Golf", "Failed to read file. " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.wtf("V1 Golf", "Failed to parse json. " + e.getMessage());
            }
        }
    }

    /**
     * Reads the whole stream line by line, puts back a newline after each line, and parses the
     * text as a single JSON object, throwing JSONException otherwise.
     */
    private static JSONObject readJSON(ContentResolver resolver, DocumentFile file) throws IOException, JSONException {
        InputStream inputStream = resolver.openInputStream(file.getUri());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder stringBuilder = new StringBuilder();
        String line = bufferedReader.readLine();
        while (line != null) {
            stringBuilder.append(line).append("\n");
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
        String fileContents = stringBuilder.toString();

        JSONObject jsonObject;
        jsonObject = new JSONObject(fileContents);
        return jsonObject;
    }

    private static boolean validateDirectory(DocumentFile directory) {
        if (directory == null)
            return false;

        // Each child's name is removed from this list, so the result is true only when all four
        // names are present; extra children are ignored. For example, Movies, Pictures, Documents
        // and JSONs leave "Generic" in the list, so the result is false.
        String[] allowedFolders = {"Movies", "Pictures", "Documents", "Generic"};

        ArrayList<String> folderNames = new ArrayList<>(Arrays.asList(allowedFolders));

        DocumentFile[] containedFiles = directory.listFiles();
        for (DocumentFile file : containedFiles) {
            String fileName = file.getName();

            folderNames.remove(fileName);
        }

        return folderNames.isEmpty();
    }

    private static void appendDatabase(String directory, String databaseName) {
        // TODO implement me
    }

    public static void restoreFolder(Context context, DocumentFile fromDirectory, String toDirectory) {
        // Creates the target directory, with any missing parents, before copying into it.
        File movieDirectory = new File(toDirectory);
        if (!movieDirectory.exists()) {
            movieDirectory.mkdirs();
        }
        copyFiles(context, fromDirectory, movieDirectory);
    }

    static void copyFiles(Context context, DocumentFile fromDirectory, File toDirectory) {
        ContentResolver resolver = context.getContentResolver();

        // Each child keeps its name in the target; FileOutputStream truncates, so an existing file
        // is overwritten.
        for (DocumentFile file : fromDirectory.listFiles()) {

            try (InputStream inputStream = resolver.openInputStream(file.getUri())) {
                File outputFile = new File(toDirectory, file.getName());
                // A name such as "../x" resolves outside the target and is logged and skipped.
                if (!isInsideDirectory(toDirectory, outputFile)) {
                    Log.w("V1 Golf", "Skipping file outside of restore directory: " + file.getName());
                    continue;
                }
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }

                try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte[] bfr = new byte[1024];
                    int br;
                    // Copies in 1 KB chunks until read returns no more bytes.
                    while ((br = inputStream.read(bfr)) > 0) {
                        outputStream.write(bfr, 0, br);
                    }
                }
            } catch (IOException e) {
                // An I/O failure on one file is logged, and the loop carries on with the next
                // file.
                e.printStackTrace();
            }

        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/a/Movies2" from matching the base
        // "/a/Movies".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    // endregion Restoring files
}
