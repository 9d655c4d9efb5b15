/*
 * Crops the portrait from the saved ID-card photo, writes it to the photo folder, and shows the
 * card, the portrait and the face photo. Decoding, cropping and saving run on a new thread. Only
 * showPhotos, posted back with runOnUiThread, touches views.
 */
package com.lanterex.live_test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanterex.live_test.utils.ImageStorage;

import butterknife.ButterKnife;

/**
 * Cuts the portrait out of the ID-card photo for the face comparison and lists the photos taken.
 */
public class ResultActivity extends Activity {

    TextView tvTitle;
    LinearLayout llVertical;
    ProgressBar neting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Binding must follow setContentView, since it looks the views up in the inflated layout.
        ButterKnife.bind(this);
        neting.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap card = BitmapFactory.decodeFile(IdentityConfig.saveDir + "IMG_IDCARD_PHOTO.jpg");
                Bitmap portrait = null;
                if (card != null) {
                    // The portrait sits in the right-hand part of the 700x400 card photo.
                    portrait = Bitmap.createBitmap(card, 440, 50, 210, 260);
                    ImageStorage.saveBitmap(portrait, IdentityConfig.photoDir + "IMG_IDCARD_FACE_PHOTO.jpg");
                }
                // A final copy, so that the UI runnable can capture it.
                final Bitmap cardFace = portrait;
                final Bitmap face = BitmapFactory.decodeFile(IdentityConfig.photoDir + "IMG_FACE_PHOTO.jpg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPhotos(card, cardFace, face);
                    }
                });
            }
        }).start();
    }

    private void showPhotos(Bitmap... photos) {
        int shown = 0;
        for (Bitmap photo : photos) {
            if (photo != null) {
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(photo);
                llVertical.addView(imageView);
                shown++;
            }
        }
        // Missing photos are skipped. With 3 shown, the title names all three; with 0 it reports
        // no card photo; with 1 or 2 it names the card photo and the portrait.
        tvTitle.setText(shown == 0 ? "没有找到身份证照片" : shown == 3 ? "身份证照片、人像及人脸照片" : "身份证照片及人像");
        neting.setVisibility(View.GONE);
    }

    public void onViewClicked() {
        finish();
    }
}
