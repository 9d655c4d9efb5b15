/*
 * Listener used by fadeIn: whether the alpha animation finishes or is cancelled midway, it sets
 * the view fully opaque so the view ends in one defined state.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class FadeInListener extends AnimatorListenerAdapter {
    private View view;

    FadeInListener(AnimationHelper helper, View view) {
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
