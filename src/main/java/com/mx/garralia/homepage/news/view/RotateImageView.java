package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * An ImageView that spins its image around its centre while a load is running, used as the
 * loading indicator of the image pages.
 */
public class RotateImageView extends ImageView {

    /** Time for one full turn, in milliseconds. */
    private static final long ROUND_DURATION = 1000;

    private boolean mRotating = false;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts (true) or stops (false) the spinning. Stopping puts the image back upright.
     */
    public void setRotating(boolean rotating) {
        if (rotating == mRotating) {
            return;
        }
        mRotating = rotating;
        if (rotating) {
            RotateAnimation animation = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(ROUND_DURATION);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            startAnimation(animation);
        } else {
            clearAnimation();
        }
    }

    public boolean isRotating() {
        return mRotating;
    }
}
