/*
 * First page of the quick-dial pager: a drag layer holding the home scroll view and a full-size
 * folder overlay. After inflation it looks up the HomeScrollView and registers itself with that
 * view's quick-dial drag layer. It adopts the same layer as folder drag controller and adds the
 * folder view wired to both. Lifecycle, key and back events are forwarded to the scroll view and
 * the folder. Long presses on drag items start a drag through QuickDialManager.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.MxQuickDialDragFolder;
import com.mx.garralia.quickdial.QuickDialManager;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.utils.Logger;

public class QuickDialFirstLayout extends DragLayerLayout implements IViewGroupState {

    private static final String TAG = "QuickDialFirstLayout";
    private HomeScrollView homeScrollView;
    private MxQuickDialDragFolder dragFolder = null;

    public QuickDialFirstLayout(Context context) {
        super(context);
    }

    public QuickDialFirstLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickDialFirstLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only DragItemView children start a drag, passing this layer and the scroll view inside the
     * quick-dial drag layer. Long clicks on any other view are still reported as consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v instanceof DragItemView)
            return QuickDialManager.getInstance().beginDragOnView(v, this, homeScrollView.getQuickDialDragLayer().getScrollView());

        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public boolean isScrollAtTop() {
        return homeScrollView.isScrollAtTop();
    }

    /**
     * Runs from onFinishInflate because findViewById needs the inflated children. Until then
     * homeScrollView is null, and the forwarding methods here would throw a NullPointerException.
     */
    private void initViews() {
        setWorkspaceNum(0);
        homeScrollView = (HomeScrollView) findViewById(R.id.home_scroll_view);
        homeScrollView.getQuickDialDragLayer().setDragLayerLayout(this);
        folderDragController = homeScrollView.getQuickDialDragLayer();
        initFolder();
    }

    private void initFolder() {

        // Inflated without a parent, then added as the last child at MATCH_PARENT so it covers the
        // page. It starts GONE and fully transparent, so it neither draws nor takes touches until
        // something makes it visible.
        dragFolder = (MxQuickDialDragFolder) LayoutInflater.from(getContext()).inflate(R.layout.qd_dial_folder, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(dragFolder, lp);
        dragFolder.setVisibility(View.GONE);
        dragFolder.setAlpha(0.0f);
        homeScrollView.getQuickDialDragLayer().setFolderLayer(dragFolder);
        // The link runs both ways: the drag layer knows the folder as its folder layer, and the
        // folder knows this view as its drag layer and the quick-dial layer.
        dragFolder.setDragLayer(this);
        dragFolder.setQuickDialLayer(homeScrollView.getQuickDialDragLayer());
    }

    @Override
    public void onResume() {
        Logger.logInfo(TAG, "onResume");
        homeScrollView.onResume();
    }

    @Override
    public void onPause() {
        Logger.logInfo(TAG, "onPause");
        homeScrollView.onPause();
        // Pause reaches the folder, but onResume does not forward to it.
        dragFolder.onPause();
    }

    public void onDestroy() {
        homeScrollView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // With the volume quick-scroll setting on, volume-down at the top of the scroll only
        // unlocks home scrolling and consumes the key. Elsewhere, and for every other key, the
        // scroll view decides.
        if (BrowserSettings.getInstance().quickScrollByVolume && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isScrollAtTop()) {
                setHomeScrollLocked(false);
                isHandled = true;
            } else {
                isHandled = homeScrollView.onKeyDown(keyCode, event);
            }
        } else {
            isHandled = homeScrollView.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * Returns whether a back press was handled, not only whether a panel is open. A displayed
     * folder gets the press first, otherwise the scroll view does. The result is false when
     * neither view exists.
     */
    public boolean isAnyPanelOpen() {
        if (dragFolder != null && dragFolder.getIsFolderLayoutDisplay()) {
            return dragFolder.handleBackPress();
        } else if (homeScrollView != null) {
            return homeScrollView.handleBackPress();
        } else {
            return false;
        }
    }

    public void setHomeScrollLocked(boolean locked) {
        if (homeScrollView != null) {
            homeScrollView.setScrollLocked(locked);
        }
    }

    public void showHomeScroll() {
        homeScrollView.showHomeScroll();
    }

    public void hideHomeScroll() {
        homeScrollView.hideHomeScroll();
    }

    public View getTopLayout() {
        return homeScrollView.getTopLayout();
    }

    /**
     * Any folder state other than idle counts as open.
     */
    public boolean isFolderOpen() {
        return !dragFolder.isIdle();
    }

    public void setFolderLocked(boolean locked) {
        dragFolder.setLocked(locked);
    }
}
