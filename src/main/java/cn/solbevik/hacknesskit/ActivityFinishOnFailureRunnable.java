/*
 * Runnable that finishes the given activity when run, so closing can be scheduled as a posted or
 * delayed task.
 */
package cn.solbevik.hacknesskit;

final class ActivityFinishOnFailureRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ActivityFinishOnFailureRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.finish();
    }
}
