/*
 * Builds the fourteen-entry main menu of a web page on MxMenuImpl. Five of the entries are
 * toggles, refreshed from the settings before each show. show and dismiss are overridden so that,
 * after the base class has changed its showing flag, the toolbar's menu button is marked selected
 * only while the menu is open.
 */
package com.mx.garralia.menu;

import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.NoPicManager;
import com.mx.garralia.web.state.GhostModeState;

/**
 * Main menu of the web page, opened from the tool bar's menu button, which shows as selected
 * while the menu is open.
 */
public class ToolbarMenu extends MxMenuImpl {
    /**
     * The toolbar's menu button; its selected state follows the menu's visibility.
     */
    private final View mAnchor;

    public ToolbarMenu(FrameLayout container, View anchor, int width, int height) {
        super(container, width, height);
        mAnchor = anchor;
    }

    @Override
    protected void onCreateItems() {
        addItem(R.string.menu_note, R.drawable.max_browse_menu_icon_note, R.string.menu_note);
        addItem(R.string.menu_share, R.drawable.max_browse_menu_icon_share, R.string.menu_share);
        addItem(R.string.menu_launcher, R.drawable.max_browse_menu_icon_launcher, R.string.menu_launcher);
        addItem(R.string.menu_find, R.drawable.max_browse_menu_icon_search, R.string.menu_find);
        // Unlike the other entries, this one's command id is a drawable id, so handlers must match
        // R.drawable.notify_icon, not the site info string.
        addItem(R.drawable.notify_icon, R.drawable.notify_icon, R.string.menu_site_info);
        addItem(R.string.menu_np, R.drawable.max_browse_menu_icon_nopic, R.string.menu_np);
        addItem(R.string.menu_moon, R.drawable.max_browse_menu_icon_moon, R.string.menu_moon);
        addItem(R.string.menu_ghost, R.drawable.max_browse_menu_icon_stealth_normal, R.string.menu_ghost);
        addItem(R.string.menu_pc_mode, R.drawable.max_browse_menu_icon_pc, R.string.menu_pc_mode);
        addItem(R.string.menu_bulb, R.drawable.max_browse_menu_icon_bulb, R.string.menu_bulb);
        addItem(R.string.account_download, R.drawable.max_browse_menu_icon_download, R.string.account_download);
        addItem(R.string.account_history, R.drawable.max_browse_menu_icon_history, R.string.account_history);
        addItem(R.string.account_setting, R.drawable.max_browse_menu_icon_set, R.string.account_setting);
        addItem(R.string.account_close, R.drawable.max_browse_menu_icon_close, R.string.account_close);
    }

    @Override
    protected void onRefreshStates() {
        // Each id looked up here is added in onCreateItems; findItem would return null for any
        // other id.
        findItem(R.string.menu_np).setSelectState(NoPicManager.getInstance().isEnabled());
        findItem(R.string.menu_moon).setSelectState(BrowserSettings.getInstance().isNightSkin());
        findItem(R.string.menu_bulb).setSelectState(BrowserSettings.getInstance().defaultWakelock);
        findItem(R.string.menu_ghost).setSelectState(GhostModeState.getInstance().traceless);
        findItem(R.string.menu_pc_mode).setSelectState(GhostModeState.getInstance().pcMode);
    }

    @Override
    public void show(boolean animate) {
        super.show(animate);
        // isShowing is read after super.show, which returns early when the menu is already open,
        // so the button then simply stays selected.
        mAnchor.setSelected(isShowing());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Backdrop taps and item clicks in MxMenuImpl call dismiss, which dispatches to this
        // override, so they clear the button too. The clear also happens when the menu was already
        // closed.
        mAnchor.setSelected(false);
    }
}
