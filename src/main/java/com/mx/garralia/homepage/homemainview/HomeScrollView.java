package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.homepage.HomeScrollUpLayout;
import com.mx.garralia.homepage.PullScrollListener;
import com.mx.garralia.homepage.hometop.QuickHomeMiddle;
import com.mx.garralia.homepage.hometop.QuickHomeTop;
import com.mx.garralia.homepage.newsinfo.MxInfoFlowLayout;
import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialPullScrollView;
import com.mx.garralia.quickdial.QuickDialScrollView;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The first home page: the quick dial on top (HomeScrollUpLayout) and the news feed below
 * (HomeScrollBottomLayout) in one vertical scroll. Pulling up closes the top and brings the news
 * in front; every PullScrollListener inside follows the pull, and a released pull settles at the
 * top or at the news.
 */
public class HomeScrollView extends ScrollView implements QuickDialScrollView, StateOpenListener {

    private static final String LOG_TAG = "HomeScrollView";

    private HomeScrollUpLayout upLayout;
    private HomeScrollBottomLayout bottomLayout;
    private QuickHomeMiddle homeMiddle;
    private QuickHomeTop homeTop;
    private final List<PullScrollListener> pullListeners = new ArrayList<PullScrollListener>();
    private PullScrollListener.PullStatus status = PullScrollListener.PullStatus.Open;
    private boolean scrollingEnabled = true;

    public HomeScrollView(Context context) {
        super(context);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setVerticalScrollBarEnabled(false);
        scrollingEnabled = !BrowserSettings.getInstance().hideNews;
        // One pass over the tree finds the parts and every view that follows the pull.
        LinkedList<View> views = new LinkedList<View>();
        views.add(getChildAt(0));
        while (!views.isEmpty()) {
            View view = views.removeFirst();
            if (view instanceof PullScrollListener) {
                pullListeners.add((PullScrollListener) view);
            }
            if (view instanceof HomeScrollUpLayout) {
                upLayout = (HomeScrollUpLayout) view;
            } else if (view instanceof HomeScrollBottomLayout) {
                bottomLayout = (HomeScrollBottomLayout) view;
            } else if (view instanceof QuickHomeMiddle) {
                homeMiddle = (QuickHomeMiddle) view;
            } else if (view instanceof QuickHomeTop) {
                homeTop = (QuickHomeTop) view;
            }
            if (view instanceof ViewGroup && !(view instanceof QuickHomeMiddle)) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    views.add(group.getChildAt(i));
                }
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setStateOpenListener(this);
            MxInfoFlowLayout news = bottomLayout.getMxInfoFlowLayout();
            if (news != null && !pullListeners.contains(news)) {
                pullListeners.add(news);
            }
        }
        MxQuickDialDragLayer layer = getQuickDialDragLayer();
        if (layer != null) {
            layer.setIPullScrollView(this);
            layer.setQdWorkspaceNum(0);
            layer.reload();
        }
    }

    /** The news below fills the page once the top is pulled away. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bottomLayout != null && h > 0 && !BrowserSettings.getInstance().hideNews
                && bottomLayout.getLayoutParams().height != h) {
            bottomLayout.getLayoutParams().height = h;
            post(new Runnable() {
                @Override
                public void run() {
                    bottomLayout.requestLayout();
                }
            });
        }
    }

    public MxQuickDialDragLayer getQuickDialDragLayer() {
        QuickDialPullScrollView pull = getPullScrollView();
        return pull == null ? null : pull.getQuickDialLayer();
    }

    private QuickDialPullScrollView getPullScrollView() {
        return homeMiddle == null ? null : homeMiddle.getQuickDialPullScrollView();
    }

    /** The part above the grid: the search bar and logo. */
    public View getTopLayout() {
        return homeTop;
    }

    @Override
    public int getTopHeight() {
        return homeTop == null ? 0 : homeTop.getHeight();
    }

    @Override
    public ScrollView getScrollView() {
        return this;
    }

    /** The pull that closes the top: the height of the quick-dial part. */
    private int getPullRange() {
        return upLayout == null ? 0 : upLayout.getHeight();
    }

    public boolean isScrollAtTop() {
        return getScrollY() <= 0;
    }

    /** Locked: back to the quick dial at the top; unlocked: into the news feed. */
    public void setScrollLocked(boolean locked) {
        if (locked) {
            smoothScrollTo(0, 0);
        } else if (scrollingEnabled) {
            smoothScrollTo(0, getPullRange());
        }
    }

    /** With news off there is nothing below the quick dial, so the page does not scroll. */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
        if (!enabled) {
            scrollTo(0, 0);
        }
    }

    /** While the pager pages, a snapshot stands in for the search bar, so the real one hides. */
    public void showHomeScroll() {
        if (homeTop != null) {
            homeTop.setVisibility(View.INVISIBLE);
        }
    }

    public void hideHomeScroll() {
        if (homeTop != null) {
            homeTop.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOpenStateChanged(boolean open) {
        setScrollLocked(open);
    }

    /** Volume keys scroll the news while it is in front. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (status != PullScrollListener.PullStatus.Open && bottomLayout != null) {
            return bottomLayout.onKeyDown(keyCode, event);
        }
        return false;
    }

    /** Back from the news returns to the quick dial; at the top it is not consumed. */
    public boolean handleBackPress() {
        if (!isScrollAtTop()) {
            smoothScrollTo(0, 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled) {
            return false;
        }
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A released pull settles: past half of the top it closes, otherwise it opens.
            int range = getPullRange();
            int y = getScrollY();
            if (y > 0 && y < range) {
                smoothScrollTo(0, y > range / 2 ? range : 0);
            }
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = getPullRange();
        if (range <= 0) {
            return;
        }
        int offset = Math.min(t, range);
        for (PullScrollListener listener : pullListeners) {
            listener.onPull(offset, range);
        }
        PullScrollListener.PullStatus newStatus;
        if (t <= 0) {
            newStatus = PullScrollListener.PullStatus.Open;
        } else if (t >= range) {
            newStatus = PullScrollListener.PullStatus.Close;
        } else {
            newStatus = PullScrollListener.PullStatus.Scrolling;
        }
        if (newStatus != status) {
            status = newStatus;
            Logger.logDebug(LOG_TAG, "pull status " + newStatus);
            for (PullScrollListener listener : pullListeners) {
                listener.onStatusChanged(newStatus);
            }
            if (newStatus == PullScrollListener.PullStatus.Open) {
                MxBusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Open));
            } else if (newStatus == PullScrollListener.PullStatus.Close) {
                MxBusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Close));
            }
        }
    }

    public void onResume() {
        if (getPullScrollView() != null) {
            getPullScrollView().onResume();
        }
        if (homeMiddle != null) {
            homeMiddle.onResume();
        }
    }

    public void onPause() {
        if (getPullScrollView() != null) {
            getPullScrollView().onPause();
        }
        if (homeMiddle != null) {
            homeMiddle.onPause();
        }
    }

    public void onDestroy() {
        if (getPullScrollView() != null) {
            getPullScrollView().onDestroy();
        }
        if (bottomLayout != null && bottomLayout.getMxInfoFlowLayout() != null) {
            bottomLayout.getMxInfoFlowLayout().onDestroy();
        }
    }
}
