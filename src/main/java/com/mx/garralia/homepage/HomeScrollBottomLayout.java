/*
 * Hosts the news info-flow panel in the home screen and routes key presses to it. The panel is
 * created at construction unless BrowserSettings.newsModuleDisabled is set; setEnableNewsModule
 * later hides it (GONE), shows it again, or creates it. setParentScrollable turns off scrolling of
 * a HomeScrollView parent. Keys go to the panel, except volume-up at the panel's top with light
 * swipe on, which calls the state-open listener instead.
 */
package com.mx.garralia.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.homepage.newsinfo.MxInfoFlowLayout;

public class HomeScrollBottomLayout extends FrameLayout {
    private final String tag = "HomeScrollBottomLayout";
    private MxInfoFlowLayout infoFlowLayout;
    private StateOpenListener stateOpenListener;

    public HomeScrollBottomLayout(Context context) {
        super(context);
        initInfoFlow();
    }

    public HomeScrollBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInfoFlow();
    }

    public HomeScrollBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInfoFlow();
    }

    public void setStateOpenListener(StateOpenListener stateOpenListener) {
        this.stateOpenListener = stateOpenListener;
    }

    private void initInfoFlow() {
        // With the news module disabled no child is added, so the layout stays empty and
        // getMxInfoFlowLayout returns null.
        if (!(BrowserSettings.getInstance().newsModuleDisabled)) {
            infoFlowLayout = new MxInfoFlowLayout(getContext());
            addView(infoFlowLayout);
        } else {
            setParentScrollable(false);
        }
    }

    public void setEnableNewsModule(boolean enable) {
        if (enable) {
            // Enabling first un-hides an existing hidden panel; a new one is built only when the
            // layout has no children, so no second panel is added beside a visible one.
            if (infoFlowLayout != null && infoFlowLayout.getVisibility() == View.GONE) {
                infoFlowLayout.setVisibility(View.VISIBLE);
            } else if (getChildCount() == 0) {
                infoFlowLayout = new MxInfoFlowLayout(getContext());
                addView(infoFlowLayout);
            }
        } else {
            // Disabling only hides the panel; it stays attached as a child.
            if (infoFlowLayout != null) {
                infoFlowLayout.setVisibility(View.GONE);
            }
        }
    }

    public MxInfoFlowLayout getMxInfoFlowLayout() {
        return infoFlowLayout;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Turns off scrolling of a HomeScrollView parent, if one is attached by this point.
        setParentScrollable(false);
    }

    private void setParentScrollable(boolean canScrol) {
        ViewParent parent = getParent();
        // Any other kind of parent is left alone.
        if (parent instanceof HomeScrollView) {
            HomeScrollView parentScrollView = (HomeScrollView) parent;
            parentScrollView.setScrollingEnabled(canScrol);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Light swipe applies only when the setting is on and the panel exists.
        boolean isLightSwipeEnable = BrowserSettings.getInstance().lightSwipeEnabled && getMxInfoFlowLayout() != null;
        boolean result;
        // Volume-up at the top of the feed is consumed and asks the listener to open;
        // setStateOpenListener must have been called before this can happen.
        if (isLightSwipeEnable && keyCode == KeyEvent.KEYCODE_VOLUME_UP && getMxInfoFlowLayout().isTop()) {
            stateOpenListener.onStateOpen(true);
            result = true;
        } else if (getMxInfoFlowLayout() != null && getMxInfoFlowLayout().onKeyDown(keyCode, event)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
