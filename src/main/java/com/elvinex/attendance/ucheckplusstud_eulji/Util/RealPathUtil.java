/*
 * Turns a file or content Uri from a file picker into a filesystem path, reading the MediaStore
 * DATA column for content URIs.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathUtil {

    // 파일 선택기가 돌려준 Uri 의 실제 파일 경로를 구한다. 구할 수 없으면 null.
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources closes the cursor on every path, and a failed query, a missing
            // row or a missing column all end in null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                ULog.e("real path query failed : " + e.getMessage());
            }
        }
        return null;
    }
}
