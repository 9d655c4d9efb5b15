/*
 * Posted task that passes the activity's shakeHeadButton to uiHelper.fadeOutAndHide, leaving it at
 * alpha 0 and INVISIBLE once the fade ends.
 */
package cn.solbevik.hacknesskit;

/**
 * 淡出并隐藏摇头提示按钮
 */
final class ShakeHeadButtonHideRunnable implements Runnable {
    private VisiHacknessActivity activity;

    ShakeHeadButtonHideRunnable(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.uiHelper.fadeOutAndHide(activity.shakeHeadButton);
    }
}
