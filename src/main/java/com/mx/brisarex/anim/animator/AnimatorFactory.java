package com.mx.brisarex.anim.animator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Makes the property animators used for view effects.
 */
public class AnimatorFactory {

    private static final AnimatorFactory sInstance = new AnimatorFactory();

    private AnimatorFactory() {
    }

    public static AnimatorFactory getInstance() {
        return sInstance;
    }

    /**
     * Fades the view's alpha from one value to another.
     */
    public Animator createAlphaAnimator(View target, float from, float to, long duration,
            TimeInterpolator interpolator) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.ALPHA, from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Scales the view evenly in x and y from one factor to another.
     */
    public Animator createScaleAnimator(View target, float from, float to, long duration,
            TimeInterpolator interpolator) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }
}
