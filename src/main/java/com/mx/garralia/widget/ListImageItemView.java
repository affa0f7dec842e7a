/*
 * RippleView item that shows a title and an icon. The AttributeSet constructors read title, icon
 * and item layout from ImageItem attributes. When inflation from XML finishes, onFinishInflate
 * inflates that layout (by default list_image_item_view), adds it as a child and binds title and
 * icon in setupUI. applySkin reloads the icon from SkinLoader after a skin change. The
 * one-argument constructor reads no attributes and leaves layoutResId at 0.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

/**
 * Item view containing an icon and a title.
 */
public class ListImageItemView extends RippleView implements SkinChangeListener {
    private final String tag = "ListImageItemView";
    TextView titleView = null;
    ImageView iconView = null;
    String title = "";
    int iconResId = 0;
    int layoutResId = 0;

    public ListImageItemView(Context context) {
        super(context);
    }

    public ListImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ListImageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        // Index 0 is the title (null when absent), 1 the icon (default 0) and 2 the item layout.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageItem);
        this.title = ta.getString(0);
        this.iconResId = ta.getResourceId(1, 0);
        this.layoutResId = ta.getResourceId(2, R.layout.list_image_item_view);
        ta.recycle();
        // This class reads its own attributes before handing the same set to RippleView.
        super.initAttributes(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated with no root, so the layout_* attributes on the XML root are ignored and
        // addView applies default parameters.
        View viewLayout = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        addView(viewLayout);
        setupUI();
    }

    public void setupUI() {
        // Searches the whole subtree; the item layout must contain both R.id.title and R.id.icon.
        titleView = (TextView) findViewById(R.id.title);
        iconView = (ImageView) findViewById(R.id.icon);

        // A null title shows as empty text.
        titleView.setText(title);
        iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconResId));
        invalidate();
        Logger.logInfo(tag, "mTitle:" + title);
    }

    @Override
    public void applySkin() {
        Logger.logInfo("IViewSkin", "ListImageItemView");
        if (null != iconView) {
            iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconResId));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.logInfo(tag, "onLayout");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.logInfo(tag, "onSizeChanged");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.logInfo(tag, "onSizeChanged");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
