package com.mx.garralia.web.core;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The tabs of a browser screen. Each tab (WindowItem) has a group id and a stack of client views,
 * of which one is shown; the current tab's shown view sits in the container of the
 * ClientViewConfig. The change listener hears when the shown view changes and when tabs are added
 * or removed.
 */
public class ClientViewManager<T extends MxBrowserClientView> {

    public interface ClientViewChangeListener {
        void onClientViewChanged(MxBrowserClientView clientView);

        void onClientViewGroupChange();
    }

    /**
     * One tab: its group id and its stack of client views with the shown position.
     */
    public static class WindowItem {
        private final String mGroupId;
        private final List<MxBrowserClientView> mViews = new ArrayList<>();
        private int mPosition = -1;

        WindowItem(String groupId) {
            mGroupId = groupId;
        }

        public String getGroupId() {
            return mGroupId;
        }

        /**
         * The shown view of the tab.
         */
        public MxBrowserClientView getView() {
            return mPosition >= 0 && mPosition < mViews.size() ? mViews.get(mPosition) : null;
        }

        public String getTitle() {
            MxBrowserClientView view = getView();
            return view == null ? null : view.getTitle();
        }

        public String getUrl() {
            MxBrowserClientView view = getView();
            return view == null ? null : view.getUrl();
        }

        boolean hasPrevious() {
            return mPosition > 0;
        }

        boolean hasNext() {
            return mPosition < mViews.size() - 1;
        }

        boolean contains(MxBrowserClientView view) {
            return mViews.contains(view);
        }

        /**
         * Puts the view on top of the shown one; views that were ahead of it are returned, to be
         * destroyed.
         */
        List<MxBrowserClientView> push(MxBrowserClientView view) {
            List<MxBrowserClientView> dropped = new ArrayList<>();
            while (mViews.size() > mPosition + 1) {
                dropped.add(mViews.remove(mViews.size() - 1));
            }
            mViews.add(view);
            mPosition = mViews.size() - 1;
            return dropped;
        }

        List<MxBrowserClientView> views() {
            return mViews;
        }
    }

    private final Activity mActivity;
    private final ClientViewConfig mConfig;
    private ClientViewChangeListener mListener;
    private final List<WindowItem> mItems = new ArrayList<>();
    private int mCurrentIndex = -1;

    public ClientViewManager(Activity activity, ClientViewConfig config, ClientViewChangeListener listener) {
        mActivity = activity;
        mConfig = config;
        mListener = listener;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getCount() {
        return mItems.size();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public WindowItem getItem(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    public WindowItem getCurrentItem() {
        return getItem(mCurrentIndex);
    }

    @SuppressWarnings("unchecked")
    public T getCurrentView() {
        WindowItem item = getCurrentItem();
        return item == null ? null : (T) item.getView();
    }

    public int indexOf(WindowItem item) {
        return mItems.indexOf(item);
    }

    /**
     * The index of the tab that holds the view, or -1.
     */
    public int indexOf(MxBrowserClientView view) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).contains(view)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a tab at index (clamped) holding the view; a null group id gets a new one. The tab is
     * shown when active is set or when it is the only one.
     */
    public WindowItem insertView(T view, boolean active, int index, String groupId) {
        if (view == null) {
            return null;
        }
        WindowItem item = new WindowItem(groupId != null ? groupId : UUID.randomUUID().toString());
        item.push(view);
        attach(view, item);
        int at = Math.max(0, Math.min(index, mItems.size()));
        mItems.add(at, item);
        if (mCurrentIndex >= at) {
            mCurrentIndex++;
        }
        if (active || mCurrentIndex < 0) {
            setCurrentIndex(at);
        }
        notifyGroupChange();
        return item;
    }

    /**
     * Shows the view in the current tab, on top of the page shown there; without a tab a new one
     * is made.
     */
    public void addView(T view) {
        WindowItem item = getCurrentItem();
        if (item == null) {
            insertView(view, true, mItems.size(), null);
            return;
        }
        MxBrowserClientView old = item.getView();
        for (MxBrowserClientView dropped : item.push(view)) {
            dropped.destory();
        }
        attach(view, item);
        if (old != null) {
            old.onDeActive();
        }
        show(view);
    }

    /**
     * Shows the tab at index.
     */
    public void setCurrentIndex(int index) {
        if (index < 0 || index >= mItems.size()) {
            return;
        }
        MxBrowserClientView old = getCurrentView();
        mCurrentIndex = index;
        MxBrowserClientView view = getCurrentView();
        if (old != null && old != view) {
            old.onDeActive();
        }
        show(view);
    }

    /**
     * Removes the tab at index and destroys its views. When it was the shown tab and activeNext is
     * set, the tab that takes its place (or the one before, for the last) is shown.
     */
    public void removeTab(int index, boolean activeNext) {
        if (index < 0 || index >= mItems.size()) {
            return;
        }
        boolean wasCurrent = index == mCurrentIndex;
        WindowItem item = mItems.remove(index);
        MxBrowserClientView shown = item.getView();
        if (wasCurrent && shown != null) {
            detach(shown);
            shown.onDeActive();
        }
        for (MxBrowserClientView view : item.views()) {
            view.destory();
        }
        ClientViewCache.getInstance().removeSnapshot(item.getGroupId());
        if (index < mCurrentIndex) {
            mCurrentIndex--;
        } else if (wasCurrent) {
            mCurrentIndex = -1;
            if (activeNext && !mItems.isEmpty()) {
                setCurrentIndex(Math.min(index, mItems.size() - 1));
            }
        }
        notifyGroupChange();
    }

    /**
     * Closes every tab.
     */
    public void removeAll() {
        MxBrowserClientView shown = getCurrentView();
        if (shown != null) {
            detach(shown);
            shown.onDeActive();
        }
        for (WindowItem item : mItems) {
            for (MxBrowserClientView view : item.views()) {
                view.destory();
            }
            ClientViewCache.getInstance().removeSnapshot(item.getGroupId());
        }
        mItems.clear();
        mCurrentIndex = -1;
        notifyGroupChange();
    }

    /**
     * The screen goes away: the pages are paused and let go, the saved tabs stay recorded for the
     * next start.
     */
    public void destroy() {
        for (WindowItem item : mItems) {
            for (MxBrowserClientView view : item.views()) {
                view.onPause();
                view.mManager = null;
            }
        }
        mConfig.getView().removeAllViews();
        mItems.clear();
        mCurrentIndex = -1;
        mListener = null;
    }

    /**
     * Moves the shown position of the tab by step (-1 back, 1 forward).
     */
    void moveInItem(WindowItem item, int step) {
        int target = item.mPosition + step;
        if (target < 0 || target >= item.mViews.size()) {
            return;
        }
        MxBrowserClientView old = item.getView();
        item.mPosition = target;
        if (item == getCurrentItem()) {
            if (old != null) {
                old.onDeActive();
            }
            show(item.getView());
        }
    }

    private void attach(MxBrowserClientView view, WindowItem item) {
        view.mManager = this;
        view.mWindowItem = item;
        view.setGroupId(item.getGroupId());
    }

    private void show(MxBrowserClientView view) {
        if (view == null) {
            return;
        }
        ViewGroup container = mConfig.getView();
        container.removeAllViews();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.onActive();
        if (mListener != null) {
            mListener.onClientViewChanged(view);
        }
    }

    private void detach(MxBrowserClientView view) {
        if (view.getParent() == mConfig.getView()) {
            mConfig.getView().removeView(view);
        }
    }

    private void notifyGroupChange() {
        if (mListener != null) {
            mListener.onClientViewGroupChange();
        }
    }
}
