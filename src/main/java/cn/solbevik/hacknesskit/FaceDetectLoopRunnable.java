/*
 * Worker-thread loop that handles one frame per wake-up: each pass blocks on the activity's
 * monitor until another thread calls notify, then routes the frame by configuration mode if
 * detecting is set. The loop ends only when finished is seen true after a wake-up, and then
 * releases Facetask.
 */
package cn.solbevik.hacknesskit;

import com.visi.dlnet.Facetask;

final class FaceDetectLoopRunnable implements Runnable {
    private VisiHacknessActivity activity;

    FaceDetectLoopRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        while (!this.activity.finished) {
            synchronized (this.activity) {
                try {
                    this.activity.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop keeps running; only finished ends
                    // it.
                    e.printStackTrace();
                }
            }
            if (this.activity.detecting) {
                // Mode 4609 goes to processActionFrame and 4384 to processPassiveFrame; any other
                // mode skips the frame.
                if (this.activity.configuration.getMode() == 4609) {
                    VisiHacknessActivity.processActionFrame(this.activity);
                } else if (this.activity.configuration.getMode() == 4384) {
                    VisiHacknessActivity.processPassiveFrame(this.activity);
                }
            }
        }
        Facetask.release();
    }
}
