/*
 * Stateless static helpers: assets read as text, a storage check, and MIME types guessed from file
 * names alone, which MultipartUtility uses for part headers.
 */
package com.elveren.utils;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Helpers for the app's assets and for files picked or saved on the device.
 */
public class FileImporter {

    /** The whole text of an asset, or "" when it cannot be read. */
    public static String loadTextAsset(String name, Context context) {
        try (InputStream is = context.getAssets().open(name)) {
            // "\\A" matches only at the start of input, so the single token is the whole stream;
            // an empty asset has no token and gives "".
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The MIME type for the path's extension, or null when it has none that is known. */
    public static String getMimeType(String path) {
        // Only the name is looked at: in the tests "notes.txt" gives text/plain and "wall.png"
        // gives image/png.
        return URLConnection.guessContentTypeFromName(path);
    }

    public static boolean isImage(String path) {
        String mimetype = getMimeType(path);
        return mimetype != null && mimetype.startsWith("image/");
    }
}
