/*
 * Runnable that makes the activity's startButton visible and enabled, skipping both steps when the
 * field is still null at run time.
 */
package cn.solbevik.hacknesskit;

import android.view.View;

final class ButtonShowRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ButtonShowRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.startButton != null) {
            this.activity.startButton.setVisibility(View.VISIBLE);
            this.activity.startButton.setEnabled(true);
        }
    }
}
