/*
 * Turns a picked file's Uri into a file system path. A file Uri gives its own path, and a content
 * Uri is looked up in its provider's DATA column. Any other scheme, a null cursor or an empty
 * result gives null.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file system path of a picked file.
 */
public class FilePath {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    // Closing in finally releases the cursor even when the column lookup throws.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
