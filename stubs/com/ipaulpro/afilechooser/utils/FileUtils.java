/*
 * Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser), which no registry here serves:
 * only getPath, which turns a picked file's URI into a path on the device.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    /** A file: URI's path; a content: URI's file path from its provider's _data column; else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        // Only file and content URIs are handled here; aFileChooser also resolves
        // DocumentsContract documents from external storage, downloads and media.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.MediaColumns.DATA };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }
}
