/*
 * Declares the three home page mode toggles for MxMenuImpl and, before each show, sets their
 * selected states from BrowserSettings and GhostModeState.
 */
package com.mx.garralia.menu;

import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.web.state.GhostModeState;

/**
 * Home page mode menu: night skin, keep screen on and ghost mode, each a toggle.
 */
public class MxModeSettingMenu extends MxMenuImpl {

    public MxModeSettingMenu(FrameLayout container, int width, int height) {
        super(container, width, height);
    }

    @Override
    protected void onCreateItems() {
        // Command ids are the title string ids, which the findItem calls in onRefreshStates rely
        // on.
        addItem(R.string.menu_moon, R.drawable.max_browse_menu_icon_moon, R.string.menu_moon);
        addItem(R.string.menu_bulb, R.drawable.max_browse_menu_icon_bulb, R.string.menu_bulb);
        addItem(R.string.menu_ghost, R.drawable.max_browse_menu_icon_stealth_normal, R.string.menu_ghost);
    }

    @Override
    protected void onRefreshStates() {
        // States are read again on every show, so a setting changed elsewhere appears the next
        // time the menu opens.
        findItem(R.string.menu_moon).setSelectState(BrowserSettings.getInstance().isNightSkin());
        findItem(R.string.menu_bulb).setSelectState(BrowserSettings.getInstance().defaultWakelock);
        findItem(R.string.menu_ghost).setSelectState(GhostModeState.getInstance().traceless);
    }
}
