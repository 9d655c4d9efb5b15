/*
 * Listener on startSpinSequence's second animator that runs the closing step once:
 * pulseAlphaAndEnable on the first two views and the button, fadeOutAndHideReset on the third and
 * fadeOutAndHide on the fourth. A normal end defers that step by 300 ms through SpinChainRunnable.
 * A cancel runs it immediately and sets the flag, so the end callback that follows returns early.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.Button;

final class SpinChainListener extends AnimatorListenerAdapter {
    /**
     * Package-visible so SpinChainRunnable can read them when its delayed step runs.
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

    SpinChainListener(final AnimationHelper helper, final View first, final View second, final Button button, final View third, final View fourth) {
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
        // Posted on firstView so the step runs on its UI thread; the delay here is 300 ms against
        // 500 ms in SpinChainEndListener.
        this.firstView.postDelayed(new SpinChainRunnable(this), 300);
    }
}
