/*
 * Runnable that calls finish on the given activity, so the close can be posted or delayed instead
 * of done inline.
 */
package cn.solbevik.hacknesskit;

final class ActivityFinishRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ActivityFinishRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.finish();
    }
}
