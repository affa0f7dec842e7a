/*
 * Checkbox-like toggle: a LinearLayout holding one ImageView that shows the checked or unchecked
 * drawable from its attributes, loaded through SkinLoader. A click on the layout or the image
 * flips the state, swaps the drawable and then forwards the clicked view to the optional listener.
 * applySkin reloads the drawable for the current state. Only the constructors that take an
 * AttributeSet create the image; the one-argument constructor leaves imageView null, so setChecked
 * then only records the state.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

public class LinearLayoutImageView extends LinearLayout implements
        View.OnClickListener, SkinChangeListener {
    private ImageView imageView = null;
    private int uncheckedResId = 0;
    private int checkedResId = 0;
    private OnClickListener clickListener = null;
    //状态
    private boolean checked = false;

    public LinearLayoutImageView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 is the unchecked drawable and 1 the checked one; both default to 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.linear_checkbox, defStyleAttr, 0);
        uncheckedResId = ta.getResourceId(0, 0);
        checkedResId = ta.getResourceId(1, 0);
        ta.recycle();
        initView();
    }

    public LinearLayoutImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutImageView(Context context) {
        super(context);
    }

    private void initView() {
        imageView = new ImageView(getContext());
        // Tags the image with this layout's id as known at construction.
        imageView.setTag(getId());
        imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(uncheckedResId));
        addView(imageView);
        setOnClickListener(this);
        // Listeners go on both views because a clickable image handles its own clicks instead of
        // passing them to the parent.
        imageView.setOnClickListener(this);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // imageView is null after the one-argument constructor.
        if (null != imageView) {
            if (checked) {
                imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(checkedResId));
            } else {
                imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(uncheckedResId));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.logInfo("LinearLayoutCheckbox", v.getId() + v.getClass().getSimpleName());
        setChecked(!checked);
        // Notifies the listener only if setClickListener has been called. The listener receives
        // whichever view was clicked.
        if (null != clickListener) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void applySkin() {
        // Reloads the drawable through SkinLoader, so a skin change shows the current skin's
        // image.
        setChecked(checked);
    }
}
