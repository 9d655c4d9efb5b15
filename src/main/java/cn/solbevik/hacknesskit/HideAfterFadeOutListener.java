/*
 * Listener for fadeOutAndHide, which the spin-chain closing step and ShakeHeadButtonHideRunnable
 * use. On end or cancel it sets alpha 0 and INVISIBLE, so a fade that is cut short still hides the
 * view.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideAfterFadeOutListener extends AnimatorListenerAdapter {
    private View view;

    HideAfterFadeOutListener(AnimationHelper helper, View view) {
        this.view = view;
    }

    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        view.setAlpha(0.0f);
        view.setVisibility(View.INVISIBLE);
    }

    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        view.setAlpha(0.0f);
        view.setVisibility(View.INVISIBLE);
    }
}
