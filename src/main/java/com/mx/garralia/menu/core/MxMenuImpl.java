/*
 * Implements a bottom menu that is added to and removed from a caller's FrameLayout. On the first
 * show, build calls onCreateItems and lays the entries out in rows of four over a dimmed backdrop.
 * Later shows reuse those views, call onRefreshStates and attach the root again. The showing flag
 * makes repeated show or dismiss calls do nothing, and the listener is told of each show, dismiss
 * and item click. destroy drops the views and entries, so the next show rebuilds everything.
 */
package com.mx.garralia.menu.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid menu that slides up from the bottom of a container, over a dimmed backdrop that closes it
 * when tapped. Subclasses declare their entries in {@link #onCreateItems()} and may update toggle
 * states in {@link #onRefreshStates()} before each show. The menu is built on first show.
 */
public abstract class MxMenuImpl {
    /**
     * Entries per grid row; build pads the last row up to this count.
     */
    private static final int COLUMNS = 4;
    private static final long ANIMATION_TIME = 200L;

    protected final FrameLayout mContainer;
    protected final Context mContext;
    private final int mWidth;
    private final int mHeight;
    /**
     * Filled only by addItem while build runs, and cleared by destroy so that a rebuild does not
     * duplicate entries.
     */
    private final List<MenuBuilder> mItems = new ArrayList<>();
    private FrameLayout mRootView;
    private LinearLayout mPanel;
    private MxMenuListener mListener;
    /**
     * Set after the root is attached and cleared before it is removed. The early returns in show
     * and dismiss use it, so the root is never added to the container twice, which a view that
     * already has a parent does not allow.
     */
    private boolean mShowing = false;

    /**
     * width and height are the layout size of the menu inside container (-1 fills it).
     */
    public MxMenuImpl(FrameLayout container, int width, int height) {
        mContainer = container;
        mContext = container.getContext();
        mWidth = width;
        mHeight = height;
    }

    /** Adds the entries with {@link #addItem}. */
    protected abstract void onCreateItems();

    /** Sets the toggle entries from the current settings; called before each show. */
    protected void onRefreshStates() {
    }

    /**
     * The title is looked up once, when the entry is made. Command ids are not checked for
     * uniqueness; findItem returns the first match.
     */
    protected MenuBuilder addItem(int commandId, int iconRes, int titleRes) {
        MenuBuilder item = new MenuBuilder(commandId, mContext.getString(titleRes), iconRes);
        mItems.add(item);
        return item;
    }

    /** The entry with this command id, or null. */
    protected MenuBuilder findItem(int commandId) {
        // Linear scan in insertion order; the first entry with the id is returned, otherwise null.
        for (MenuBuilder item : mItems) {
            if (item.getCommandId() == commandId) {
                return item;
            }
        }
        return null;
    }

    public void setListener(MxMenuListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return mShowing;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    private void build() {
        onCreateItems();
        mRootView = new FrameLayout(mContext);
        View backdrop = new View(mContext);
        backdrop.setBackgroundColor(0x66000000);
        backdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRootView.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mPanel = new LinearLayout(mContext);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        mPanel.setPadding(0, dp(8), 0, dp(8));
        // Clickable so that taps on the panel's empty space stop here and do not reach the
        // backdrop, which would close the menu.
        mPanel.setClickable(true);
        LinearLayout row = null;
        for (int i = 0; i < mItems.size(); i++) {
            // A new row starts at indexes 0, 4, 8 and so on; with 14 entries the rows hold 4, 4, 4
            // and 2.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                mPanel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1 splits each row's width equally among its cells.
            row.addView(createItemView(mItems.get(i)), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The last row keeps the column width.
        if (row != null) {
            // Adds COLUMNS minus the remainder as empty weighted cells. For example, 14 entries
            // leave remainder 2, so 2 spacers make the last row four cells wide. A remainder of 0
            // adds none.
            for (int i = mItems.size() % COLUMNS; i != 0 && i < COLUMNS; i++) {
                row.addView(new View(mContext), new LinearLayout.LayoutParams(0, 1, 1f));
            }
        }
        mRootView.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private View createItemView(final MenuBuilder item) {
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(0, dp(10), 0, dp(10));
        ImageView icon = new ImageView(mContext);
        // The icon and title take on their cell's pressed and selected states, so their state-list
        // resources can show the toggle state set through MenuBuilder.
        icon.setDuplicateParentStateEnabled(true);
        if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
        }
        view.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = new TextView(mContext);
        title.setDuplicateParentStateEnabled(true);
        title.setText(item.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setTextColor(mContext.getResources().getColor(R.color.common_text_black_dark));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(4);
        view.addView(title, titleParams);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the listener runs, so a handler that opens a menu
                // again finds this one already dismissed.
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(item.getCommandId(), item);
                }
            }
        });
        // Binding the view applies any selected state that was set before the view existed.
        item.setView(view);
        return view;
    }

    /**
     * Opens the menu, sliding it in when animate is true.
     */
    public void show(boolean animate) {
        if (mShowing) {
            return;
        }
        // The views are built lazily: on the first show, or on the first show after destroy.
        if (mRootView == null) {
            build();
        }
        // Runs after build, so findItem can find the entries, and before attaching, so the menu
        // first appears with the current states.
        onRefreshStates();
        // Sized with the constructor's width and height, where -1 equals MATCH_PARENT.
        mContainer.addView(mRootView, new FrameLayout.LayoutParams(mWidth, mHeight));
        mShowing = true;
        if (animate) {
            // Slides the panel up from one panel height below its place to its final position.
            TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            slide.setDuration(ANIMATION_TIME);
            mPanel.startAnimation(slide);
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(ANIMATION_TIME);
            // Child 0 is the backdrop, added first in build; it fades in while the panel slides.
            mRootView.getChildAt(0).startAnimation(fade);
        }
        if (mListener != null) {
            mListener.onMenuShow();
        }
    }

    public void dismiss() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        // Removed at once, with no exit animation.
        mContainer.removeView(mRootView);
        if (mListener != null) {
            mListener.onMenuDismiss();
        }
    }

    /**
     * Closes the menu and drops its views; a later show builds them again.
     */
    public void destroy() {
        dismiss();
        // Dropping the root makes the next show call build, and so onCreateItems, again; clearing
        // the entries below keeps that rebuild from adding duplicates.
        mRootView = null;
        mPanel = null;
        for (MenuBuilder item : mItems) {
            item.setView(null);
        }
        mItems.clear();
    }

    public interface MxMenuListener {
        void onMenuDismiss();

        void onItemClick(int itemId, MenuBuilder item);

        void onMenuShow();
    }
}
