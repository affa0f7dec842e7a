/*
 * Fragment base that builds a page from a fixed layout holding a toolbar, a body container and an
 * optional bottom toolbar stub. createContentView inflates the layout, initialises the toolbar,
 * inserts the subclass's body view and calls onToolbarReady. It then installs a per-item debounced
 * click listener that forwards to onToolbarItemClick and inflates the bottom toolbar when a layout
 * resource is given. The title, navigation and close helpers act on the toolbar found there, so
 * they need createContentView to have run first.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxToolBar;

import java.util.HashMap;
import java.util.Map;

public abstract class ToolbarBaseFragment extends MxFragment {

    /**
     * Visibility states accepted by setNavigationState; any other value is ignored there.
     */
    protected int navVisible = 1;//可见
    protected int navGone = 2;//不可见 不占位
    protected int navInvisible = 3;//不可见但是占位
    /**
     * Last applied navigation state; initToolbar sets it to navVisible, and it is used to skip
     * repeated calls.
     */
    private int navigationState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; whoever calls createContentView attaches the returned view.
        final View contentView = inflater.inflate(R.layout.base_toolbar_fragment_layout, null);
        // Assigns this class's own MxToolBar field declared below, which hides the toolbar field
        // inherited from MxFragment.
        toolbar = (MxToolBar) contentView.findViewById(R.id.toolbar_layout);
        initToolbar();
        FrameLayout containerLayout = (FrameLayout) contentView.findViewById(R.id.container_layout);
        View bodyView = createBodyView(inflater, containerLayout, savedInstanceState);
        // A null body leaves the container empty; otherwise the body fills it in both directions.
        if (bodyView != null) {
            containerLayout.addView(bodyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        onToolbarReady(getMxToolbar());

        toolbar.setOnItemClickListener(new MxToolBar.OnItemClickListener() {
            // Last dispatched time per menu id, so each item has its own debounce window.
            Map<Integer, Long> clickTimes = new HashMap<>();
            private final long debounceMillis = 1000L;

            @Override
            public void onItemClick(int menuId, View view) {
                long now = System.currentTimeMillis();
                long previousEventDispatchTimestamp = clickTimes.containsKey(menuId) ? clickTimes.get(menuId) : 0;
                // For example, a click at 5000 ms is dispatched, one at 5600 is dropped because
                // 5600 is not above 6000, and one at 6100 passes. Dropped clicks do not update the
                // stored time, so rapid tapping cannot extend the window. A first click compares
                // against 0 and passes.
                if (now > previousEventDispatchTimestamp + debounceMillis) {
                    clickTimes.put(menuId, now);
                    onToolbarItemClick(menuId, view);
                }
            }
        });

        ViewStub bottomStub = (ViewStub) contentView.findViewById(R.id.bottom_toolbar_stub);
        int bottomLayoutRes = getBottomToolbarLayoutRes();
        // The default of -1 means no bottom toolbar, so the stub stays uninflated.
        if (bottomLayoutRes > 0) {
            bottomStub.setLayoutResource(bottomLayoutRes);
            View bottomToolbarView = bottomStub.inflate();
            if (bottomToolbarView != null) {
                onBottomToolbarInflated(bottomToolbarView);
            }
        }
        return contentView;
    }

    public View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    private MxToolBar toolbar;

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setTitleRes(int resId) {
        toolbar.setTitle(resId);
    }

    public void onToolbarReady(MxToolBar toolbar) {
    }

    public void onToolbarItemClick(int menuId, View view) {
    }

    public int getBottomToolbarLayoutRes() {
        return -1;
    }

    public void onBottomToolbarInflated(View view) {
    }

    public MxToolBar getMxToolbar() {
        return toolbar;
    }

    public void setNavigationClickListener(View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        toolbar.setCloseClickListener(listener);
    }

    /**
     * Acts only when the state changes, so repeated calls with the same value leave the view
     * alone.
     */
    public void setNavigationState(int navigationState) {
        View view = toolbar.findViewById(R.id.toolbar_navigation);
        if (navigationState == navVisible) {
            if (this.navigationState != navigationState) {
                this.navigationState = navigationState;
                view.setVisibility(View.VISIBLE);
            }
        } else if (navigationState == navInvisible) {
            if (this.navigationState != navigationState) {
                this.navigationState = navigationState;
                view.setVisibility(View.INVISIBLE);
            }
        } else if (navigationState == navGone) {
            if (this.navigationState != navigationState) {
                this.navigationState = navigationState;
                view.setVisibility(View.GONE);
            }
        }
    }

    private void initToolbar() {
        toolbar.init();
        navigationState = navVisible;
        // The close button is shown only when a subclass opts in; otherwise it keeps whatever
        // visibility init() gave it.
        if (this.shouldShowCloseButton()) {
            toolbar.setCloseViewVisibility(View.VISIBLE);
        }
    }

    protected boolean shouldShowCloseButton() {
        return false;
    }

    protected void setCloseButtonVisibility(int visibility) {
        // Null-checked, unlike the other helpers, so it may be called before the view exists.
        if (toolbar != null) {
            toolbar.setCloseViewVisibility(visibility);
        }
    }

    protected void alignTitleLeft() {
        // Anchors the title to the left of the right-hand container; the title's params are cast
        // to RelativeLayout.LayoutParams, so it must sit in a RelativeLayout.
        TextView titleTextView = toolbar.getTitleView();
        RelativeLayout.LayoutParams paramsLeft = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
        paramsLeft.addRule(RelativeLayout.LEFT_OF, R.id.tool_bar_right_container_id);
        titleTextView.setLayoutParams(paramsLeft);
    }

}
