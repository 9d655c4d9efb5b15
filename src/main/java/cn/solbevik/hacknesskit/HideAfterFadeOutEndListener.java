/*
 * Listener for fadeOutAndHideReset: when the fade completes or is cancelled, it leaves the view at
 * alpha 0 and INVISIBLE, keeping its place in the layout. The spin-chain closing step applies it
 * to the third view.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideAfterFadeOutEndListener extends AnimatorListenerAdapter {
    private View view;

    HideAfterFadeOutEndListener(AnimationHelper helper, View view) {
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
