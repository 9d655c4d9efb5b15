/*
 * Turns bitmaps into JPEGs at quality 100, either as a file or as a Base64 string.
 */
package com.lanterex.live_test.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageStorage {

    /**
     * Saves the bitmap as a JPEG at path, making its folder when needed.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // path must have a parent folder, or getParentFile is null. A write failure is only logged
        // and reaches the caller as no exception.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String encodeBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP keeps the whole string on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
