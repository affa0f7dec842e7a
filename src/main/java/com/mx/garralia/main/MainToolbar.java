/*
 * Bottom toolbar of the home screen, holding home, user-center and notes items inside one
 * container. Selection works by deselecting every MainToolbarItem directly in that container and
 * then selecting one, both on click and through selectItem. Clicks on user center and notes go to
 * the ToolbarActionListener, while the home item gets no click listener here and is handed out
 * through getHomeView. hide and show slide the whole bar vertically.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

public class MainToolbar extends FrameLayout {
    private static final String TAG = "MainToolbar";

    public interface ToolbarActionListener {
        void onMoerkuClicked(View view);
        void onUserCenterClicked(View view);
    }

    private ViewGroup itemContainer;
    /**
     * Exposed through getHomeView, where MainFragment uses it as the float toolbar's target.
     */
    MainToolbarItem homeItem;

    private ToolbarActionListener toolbarListener;

    public MainToolbar(Context context) {
        super(context);
        initViews();
    }

    public MainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MainToolbarItem getHomeView() {
        return homeItem;
    }

    /**
     * Each constructor runs this, so the layout is inflated into this view whichever constructor
     * the inflater picks. The bar starts with home selected.
     */
    private void initViews() {
        View v = View.inflate(getContext(), R.layout.main_toolbar, this);
        itemContainer = (ViewGroup) v.findViewById(R.id.toolbar_container);

        homeItem = (MainToolbarItem) itemContainer.findViewById(R.id.max_home);
        final MainToolbarItem userCenterItem = (MainToolbarItem) itemContainer.findViewById(R.id.max_home_user_center);
        final MainToolbarItem moerkuItem = (MainToolbarItem) itemContainer.findViewById(R.id.max_home_moerku);

        deselectAll(itemContainer);
        homeItem.select();

        // The visual selection changes before the listener is told, and changes even when no
        // listener is set.
        userCenterItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAll(itemContainer);
                userCenterItem.select();
                if (toolbarListener != null) {
                    toolbarListener.onUserCenterClicked(v);
                }
            }
        });

        moerkuItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAll(itemContainer);
                moerkuItem.select();
                if (toolbarListener != null) {
                    toolbarListener.onMoerkuClicked(v);
                }
            }
        });

    }

    /**
     * Looks only at direct children of the container; nested items keep their state.
     */
    private void deselectAll(ViewGroup itemContainer) {
        for(int i = 0; i < itemContainer.getChildCount(); i++) {
            View v = itemContainer.getChildAt(i);
            if (v instanceof MainToolbarItem) {
                ((MainToolbarItem)v).deselect();
            }
        }
    }

    /**
     * resId must identify a MainToolbarItem inside this toolbar. The search covers the whole
     * toolbar, not just the container.
     */
    public void selectItem(int resId) {
        MainToolbarItem item = (MainToolbarItem) findViewById(resId);
        deselectAll(itemContainer);
        item.select();
    }

    public void setToolbarListener(ToolbarActionListener toolbarListener) {
        this.toolbarListener = toolbarListener;
    }

    /**
     * Slides down by the bar's own height over 200 ms, moving it just off its laid-out position.
     * Before layout the height is 0, so nothing moves.
     */
    public void hide() {
        int height = getHeight();
        Logger.logInfo(TAG, "height:" + height);
        slideOut(height, 200);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.logInfo(TAG, "onInterceptTouchEvent.ev=" + ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.logInfo(TAG, "dispatchTouchEvent.ev=" + ev);
        return super.dispatchTouchEvent(ev);
    }

    public void show() {
        slideIn(200);
    }

    /**
     * A ViewPropertyAnimator starts on its own without start(). Only translationY changes, so the
     * bar keeps its layout space while slid out.
     */
    private void slideOut(int height, int duration) {
        animate().setInterpolator(new AccelerateInterpolator())
            .setDuration(duration).translationY(height);

    }

    private void slideIn(int duration) {
        animate().setInterpolator(new DecelerateInterpolator())
            .setDuration(duration).translationY(0);
    }
}
