/*
 * Listener on spinAndFadeSequence's second animator set that runs the closing step once:
 * pulse-fade the first two views and re-enable the button, then fade out the third and fourth
 * views. A normal end schedules that step 500 ms later through SpinChainEndRunnable. A cancel runs
 * it at once and marks the listener, so the end callback that follows does nothing.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.Button;

final class SpinChainEndListener extends AnimatorListenerAdapter {
    /**
     * Package-visible so SpinChainEndRunnable can read them when the delayed step runs.
     */
    final View firstView;
    final View secondView;
    final Button button;
    final View thirdView;
    final View fourthView;
    final AnimationHelper owner;
    /**
     * Set by a cancel, after which the platform still calls onAnimationEnd; the closing step has
     * then already run.
     */
    private boolean cancelled = false;

    SpinChainEndListener(AnimationHelper helper, View first, View second, Button button, View third, View fourth) {
        this.owner = helper;
        this.firstView = first;
        this.secondView = second;
        this.button = button;
        this.thirdView = third;
        this.fourthView = fourth;
    }

    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        cancelled = true;

        // 动画被取消时立即执行收尾动画
        this.owner.pulseAlphaAndEnable(this.firstView, this.secondView, this.button);
        this.owner.fadeOutAndHideReset(this.thirdView);
        this.owner.fadeOutAndHide(this.fourthView);
    }

    public final void onAnimationEnd(Animator animator) {
        if (cancelled) {
            return;
        }
        // Posted on firstView, so the step runs on that view's UI thread after a 500 ms pause.
        this.firstView.postDelayed(new SpinChainEndRunnable(this), 500);
    }
}
