/*
 * Decodes the ID-card photo saved in saveDir and shows it; if the file is missing or unreadable,
 * decodeFile returns null and the ImageView stays empty.
 */
package com.lanterex.live_test;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the ID-card photo just taken, for collecting a worker's data.
 */
public class WorkerCollectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_collect);
        ((ImageView) findViewById(R.id.collect_photo)).setImageBitmap(
                BitmapFactory.decodeFile(IdentityConfig.saveDir + "IMG_IDCARD_PHOTO.jpg"));
    }
}
