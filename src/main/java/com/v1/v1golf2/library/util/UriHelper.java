package com.v1.v1golf2.library.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UriHelper {

    private static String legacyDirectory;

    public static String getFilename(String url) {

        // if it's a url, we want to get just the filename part
        if (url.startsWith("http")) {
            try {
                URI uri = new URI(url);
                String path = uri.getPath();

                // For a URL with no slash in its path this returns the whole path, and on a parse
                // failure the full URL is returned.
                url = path.substring(path.lastIndexOf('/') + 1);
            } catch (URISyntaxException e) {
            }
        }

        // non-http urls are returned unchanged

        return url;
    }

    public static String getBasename(String absolute) {
        // Throws on an empty string, since substring(0,1) needs at least one character.
        return absolute.substring(0,1).equals("/") ?
                absolute.substring(absolute.lastIndexOf('/') + 1) :
                absolute;
    }

    public static String stripFileExtension(String url) {
        String filename = getFilename(url);
        // A filename with no dot has no extension and is returned whole.
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? filename : filename.substring(0, dot);
    }

    public static String getFileExtension(String url) {
        return url.substring(url.lastIndexOf('.') + 1);
    }

    public static String filenameToAbsolute(String movieFileName, String dirPath) {
        // if it's an absolute path, just use it
        // otherwise, pre-pend with the given directory
        return movieFileName.startsWith("/")
                ? movieFileName
                : dirPath + movieFileName;
    }

    public static String fileToLegacyFolder(String filename) {

        // initLegacyCaptureDirectory must have been called first

        if (legacyDirectory == null) {
            throw new RuntimeException("legacy directory path not initialized");
        }

        return filenameToAbsolute(filename, legacyDirectory);
    }

    public static void initLegacyCaptureDirectory(String path) {
        legacyDirectory = path;
    }

}
