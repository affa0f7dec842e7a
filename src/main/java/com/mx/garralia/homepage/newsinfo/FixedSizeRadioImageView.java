/*
 * Sizes an image view so that its height follows its width times a ratio, read from layout
 * attributes or set in code. onMeasure first lets the base view measure, then replaces the height
 * only when the width is exact and the ratio differs from 1.0; onLayout just logs the bounds.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

/**
 *  An ImageView whose height is derived from its width times the size radio,
 *  applied only when the width is measured exactly.
 */
public class FixedSizeRadioImageView extends ImageView {

    private static final String TAG = "FixedSizeRadioImageView";
    public static final float DEFAULT_RADIO = 1.0f;

    /**
     * Height-to-width factor; 1.0 means the base ImageView measurement is kept as is.
     */
    private float mSizeRadio = DEFAULT_RADIO;

    public FixedSizeRadioImageView(Context context) {
        this(context, null);
    }

    public FixedSizeRadioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedSizeRadioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs, defStyle);
    }

    private void parseAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedSizeImageView,
                defStyle, 0);
        // Reads the first attribute of the styleable and falls back to 1.0 when it is absent; the
        // TypedArray is recycled afterwards so it goes back to the pool.
        float radio = a.getFloat(0, DEFAULT_RADIO);
        Logger.logVerbose(TAG, "parse from xml radio = " + radio);
        setSizeRadio(radio);
        a.recycle();
    }

    public void setSizeRadio(float radio) {
        mSizeRadio = radio;
    }

    public float getSizeRadio() {
        return mSizeRadio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Under AT_MOST or UNSPECIFIED the width is not final, so the base measurement stands.
        if (widthSpecMode != View.MeasureSpec.EXACTLY || mSizeRadio == DEFAULT_RADIO) {
            return;
        }

        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        Logger.logVerbose(TAG, "widthSpecSize = " + widthSpecSize);
        Logger.logVerbose(TAG, "heightSpecSize = " + widthSpecSize * mSizeRadio);
        // The product is truncated: width 300 with ratio 0.75 gives height 225, and width 301
        // gives 225.75, which is cut to 225.
        this.setMeasuredDimension(widthSpecSize, (int) (widthSpecSize * mSizeRadio));
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.logVerbose(TAG, "onLayout: left=" + left + "; right=" + right + "; top="
                + top + "; bottom=" + bottom);
    }
}
