/*
 * Defines the five-entry page mode menu on top of MxMenuImpl. onCreateItems adds the toggles when
 * the menu is first built. Before each show, onRefreshStates copies the current no-picture, night
 * skin, keep-screen-on, ghost and PC mode settings into the entries' selected states.
 */
package com.mx.garralia.menu;

import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.NoPicManager;
import com.mx.garralia.web.state.GhostModeState;

/**
 * Mode menu of a web page, opened from the floating tool bar: the page display toggles.
 */
public class ContextMenu extends MxMenuImpl {

    public ContextMenu(FrameLayout container, int width, int height) {
        super(container, width, height);
    }

    @Override
    protected void onCreateItems() {
        // Each entry uses its title string id as its command id, so click handlers and the
        // findItem lookups below match on these R.string values.
        addItem(R.string.menu_np, R.drawable.max_browse_menu_icon_nopic, R.string.menu_np);
        addItem(R.string.menu_moon, R.drawable.max_browse_menu_icon_moon, R.string.menu_moon);
        addItem(R.string.menu_bulb, R.drawable.max_browse_menu_icon_bulb, R.string.menu_bulb);
        addItem(R.string.menu_ghost, R.drawable.max_browse_menu_icon_stealth_normal, R.string.menu_ghost);
        addItem(R.string.menu_pc_mode, R.drawable.max_browse_menu_icon_pc, R.string.menu_pc_mode);
    }

    @Override
    protected void onRefreshStates() {
        // findItem returns null for an id that onCreateItems never added, so each id looked up
        // here must be one of the five added above.
        findItem(R.string.menu_np).setSelectState(NoPicManager.getInstance().isEnabled());
        findItem(R.string.menu_moon).setSelectState(BrowserSettings.getInstance().isNightSkin());
        findItem(R.string.menu_bulb).setSelectState(BrowserSettings.getInstance().defaultWakelock);
        findItem(R.string.menu_ghost).setSelectState(GhostModeState.getInstance().traceless);
        findItem(R.string.menu_pc_mode).setSelectState(GhostModeState.getInstance().pcMode);
    }
}
