package com.mx.garralia.menu.core;

import android.view.ContextMenu;
import android.view.View;

/**
 * One menu entry. Its command id is the resource id it was declared with (a string, drawable or
 * id resource), which is what click handlers switch on. Toggle entries keep a selected state
 * that their view shows.
 */
public class MenuBuilder {
    private final int mCommandId;
    private final CharSequence mTitle;
    private final int mIconRes;
    private boolean mSelected = false;
    private View mView;

    public MenuBuilder(int commandId, CharSequence title, int iconRes) {
        mCommandId = commandId;
        mTitle = title;
        mIconRes = iconRes;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }

    /**
     * Marks a toggle entry on or off; its view, if shown, follows at once.
     */
    public void setSelectState(boolean selected) {
        mSelected = selected;
        if (mView != null) {
            mView.setSelected(selected);
        }
    }

    /**
     * The view that shows this entry; it takes over the selected state.
     */
    public void setView(View view) {
        mView = view;
        if (view != null) {
            view.setSelected(mSelected);
        }
    }

    /**
     * Told when an entry of a context menu is chosen, with the info of what was long-pressed.
     */
    public interface OnItemClickListener {
        void onMxMenuItemClick(MenuBuilder item, ContextMenu.ContextMenuInfo menuInfo);
    }
}
