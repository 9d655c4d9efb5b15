/*
 * Listener for fadeInAndShow that sets alpha to 1 when the fade-in finishes or is cancelled, so
 * the view is fully opaque afterwards even if another animation cut it short.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class ShowAlphaListener extends AnimatorListenerAdapter {
    private View view;

    ShowAlphaListener(AnimationHelper helper, View view) {
        this.view = view;
    }

    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        view.setAlpha(1.0f);
    }

    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        view.setAlpha(1.0f);
    }
}
