/*
 * Small static helpers for the device id, time stamps and the photo album.
 */
package com.lanterex.live_test.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static String getPhoneID(Context context) {
        // This ANDROID_ID is the value WorkerActivity sends to the server as phoneid.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getStampTime() {
        // Milliseconds since the epoch, as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getTimeStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static void addPictureToAlbum(Context context, Bitmap bitmap, String title) {
        // The title serves as both the title and the description of the album entry.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, title);
    }
}
