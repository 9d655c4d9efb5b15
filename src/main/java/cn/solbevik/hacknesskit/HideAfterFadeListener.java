/*
 * Listener for fadeOut that forces alpha to 0 and sets the view INVISIBLE on end or cancel, so the
 * view stops showing but keeps its layout space; fadeIn sets it VISIBLE again.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideAfterFadeListener extends AnimatorListenerAdapter {
    private View view;

    HideAfterFadeListener(AnimationHelper helper, View view) {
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
