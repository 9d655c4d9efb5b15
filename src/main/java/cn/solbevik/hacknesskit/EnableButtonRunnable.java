/*
 * Runnable that re-enables one button; pulseAlphaAndEnable posts it 700 ms after starting its
 * fades.
 */
package cn.solbevik.hacknesskit;

import android.widget.Button;

final class EnableButtonRunnable implements Runnable {
    private Button button;

    EnableButtonRunnable(AnimationHelper helper, Button button) {
        this.button = button;
    }

    public final void run() {
        this.button.setEnabled(true);
    }
}
