/*
 * Looks up the file path stored in the media DATA column for a content Uri. It returns that
 * string, or null whenever the lookup fails.
 */
package com.pelnobex.councilm.object;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriHelper {
    public static String getRealPathFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Projects only the DATA column, so column_index is 0 when the column exists.
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The return value is ignored. On an empty result the following getString throws, and
            // the catch turns that into null.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed on both the return path and the error path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
