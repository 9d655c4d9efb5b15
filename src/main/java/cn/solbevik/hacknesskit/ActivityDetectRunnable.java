/*
 * Runnable wrapper that calls startDetection on the given activity, so detection can be started
 * from a posted task.
 */
package cn.solbevik.hacknesskit;

final class ActivityDetectRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ActivityDetectRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.startDetection();
    }
}
