/*
 * Runnable that re-enables the activity's startButton, doing nothing if that field is still null
 * when it runs.
 */
package cn.solbevik.hacknesskit;

final class ButtonEnableRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ButtonEnableRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.startButton != null) {
            this.activity.startButton.setEnabled(true);
        }
    }
}
