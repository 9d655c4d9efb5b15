/*
 * Body for a background thread: it gives the thread a Looper, stores a new CaptureHandler in the
 * activity's workerHandler, then blocks in the message loop until the looper quits.
 */
package cn.solbevik.hacknesskit;

import android.os.Looper;

final class HandlerThreadRunnable implements Runnable {
    private VisiHacknessActivity activity;

    HandlerThreadRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        Looper.prepare();
        this.activity.workerHandler = new VisiHacknessActivity.CaptureHandler(this.activity);
        Looper.loop();
    }
}
