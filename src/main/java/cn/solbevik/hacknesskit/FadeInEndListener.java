/*
 * Listener for fadeInAndReset that pins the view's alpha at 1 when the fade ends or is cancelled,
 * so an interrupted fade-in does not leave the view partly transparent.
 */
package cn.solbevik.hacknesskit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class FadeInEndListener extends AnimatorListenerAdapter {
    private View view;

    FadeInEndListener(AnimationHelper helper, View view) {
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
