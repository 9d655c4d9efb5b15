package com.lanterex.live_test.utils;

import android.view.animation.Interpolator;

/**
 * A damped swing: 0 at 0, past 1 early on, settling at exactly 1 at the end.
 */
public class PulseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (1 - Math.exp(-6 * input) * Math.cos(4.5 * Math.PI * input));
    }
}
