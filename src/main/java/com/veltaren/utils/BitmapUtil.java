/*
 * Offers image helpers: reading a picture's file path and rotation from its content provider, and
 * shrinking a bitmap to fit a box. Both lookups go through `queryColumn`, which reads one column
 * of the first row the URI gives.
 */
package com.veltaren.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class BitmapUtil {

    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = queryColumn(context, uri, MediaStore.Images.Media.DATA);
        return path != null ? path : uri.getPath();
    }

    public static int getOrientation(Context context, Uri uri) {
        String orientation = queryColumn(context, uri, MediaStore.Images.ImageColumns.ORIENTATION);
        return orientation != null ? Integer.parseInt(orientation) : 0;
    }

    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        // Takes the tighter of the two ratios so the whole image fits: for 1800x1200 into 900x900
        // the ratios are 0.5 and 0.75, giving 0.5 and 900x600.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Images already inside the box come back as the same instance; this method never
        // enlarges.
        if (scale >= 1) {
            return bitmap;
        }
        // Rounding can reach 0 on very thin images, so each side is kept at least 1 pixel.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns null when the resolver gives no cursor or no rows. `getColumnIndexOrThrow` throws if
     * the column is absent, and the cursor is closed on every path.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            cursor.close();
        }
    }
}
