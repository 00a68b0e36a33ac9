/*
 * Eases animations along the smoothstep curve 3t² − 2t³, flat at both ends: 0.25 maps to 0.15625.
 */
package com.talvovex.bxlauncher;

import android.view.animation.Interpolator;

class SmoothStepInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return input * input * (3.0f - input * 2.0f);
    }

    double factor = 0.9;
}
