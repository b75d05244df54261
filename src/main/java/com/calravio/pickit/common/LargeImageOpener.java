/*
 * Turns an image URI into a file path. A file URI gives its own path, and any other URI is looked
 * up through the content resolver.
 */
package com.calravio.pickit.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class LargeImageOpener {
    /** The file path behind a file URI, or behind a content URI its media _data column. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The query asks for one column, so the path is read at index 0 of the first row.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
        finally {
            // Closed in finally so the cursor is released even when reading the column throws.
            cursor.close();
        }
    }
}
