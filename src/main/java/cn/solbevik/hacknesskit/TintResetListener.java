/*
 * Listener on pulseAlphaAndEnable's fade set. When the set ends or is cancelled, it resets both
 * views' drawable tint to the helper's highlightColor and re-enables the button. This undoes the
 * baseColor left by spinAndFadeSequence's tint fades, so the next sequence starts from the
 * highlight colour. Both views must be ImageViews.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

final class TintResetListener extends AnimatorListenerAdapter {

    /**
     * highlightColor is read from the helper when the callback runs, not when the listener is
     * built.
     */
    private AnimationHelper helper;
    private View firstView;
    private View secondView;
    private Button button;

    TintResetListener(AnimationHelper helper, View first, View second, Button button) {
        this.helper = helper;
        this.firstView = first;
        this.secondView = second;
        this.button = button;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        // Below API 21 the tint is left unchanged and only the button is re-enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setTint 方法需要 API21
            ((ImageView) firstView).getDrawable().setTint(this.helper.highlightColor);
            ((ImageView) secondView).getDrawable().setTint(this.helper.highlightColor);
        }
        // The button is also enabled by the task pulseAlphaAndEnable posts at 700 ms, so whichever
        // runs first enables it.
        button.setEnabled(true);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ImageView) firstView).getDrawable().setTint(this.helper.highlightColor);
            ((ImageView) secondView).getDrawable().setTint(this.helper.highlightColor);
        }
        button.setEnabled(true);
    }
}
