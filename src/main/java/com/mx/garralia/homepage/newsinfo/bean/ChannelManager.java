/*
 * Lazily created single holder of the default channel lists, plus helpers that find, set and count
 * the selected and fixed flags over any channel list passed in. The default user list starts with
 * one fixed, selected "推荐" channel of type "all", and the system-recommend list starts empty.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {

    public static ChannelManager mInstance = null;
    public List<ChannelItem> mDefaultUserChannels;
    /** 请求的频道 */
    public List<ChannelItem> mDefaultSysRecChannels;

    private ChannelManager() {
        init();
    }

    /**
     * The instance is created on the first call, and later calls return the same instance and the
     * same lists, so edits to a returned list are seen by every caller.
     */
    public static ChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelManager();
        }
        return mInstance;
    }

    public List<ChannelItem> getUserDefaultChannels() {
        return mDefaultUserChannels;
    }

    public List<ChannelItem> getDefaultSysRecommendList() {
        return mDefaultSysRecChannels;
    }

    private void init() {
        mDefaultUserChannels = new ArrayList<>();
        mDefaultSysRecChannels = new ArrayList<>();
        mDefaultUserChannels.add(new ChannelItem(1, "推荐", 0, true, true, true, "all", 1));
    }

    /**
     * Returns null for a null or empty list, but throws IllegalStateException when a non-empty
     * list has no selected item. If several items are selected, the first one is returned.
     */
    public ChannelItem findSelectedItem(List<ChannelItem> items) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ChannelItem item = items.get(i);
                if (item.isSelected) {
                    return item;
                }
            }
            throw new IllegalStateException("findSelectedItem list has no isSelected item");
        }
        return null;
    }

    /**
     * Marks each item whose name equals itemName (ignoring case) and clears all others; a null or
     * empty name selects "推荐". With no match, every item ends unselected and null is returned.
     */
    public ChannelItem setSelectedItem(List<ChannelItem> items, String itemName) {
        ChannelItem selectedItem = null;
        if (items != null && items.size() > 0) {
            if (TextUtils.isEmpty(itemName)) {
                itemName = "推荐";
            }
            for (int i = 0; i < items.size(); i++) {
                ChannelItem item = items.get(i);
                if (itemName.equalsIgnoreCase(item.name)) {
                    item.isSelected = true;
                    selectedItem = item;
                } else {
                    item.isSelected = false;
                }
            }
        }
        return selectedItem;
    }

    public int findFixedCount(List<ChannelItem> items) {
        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ChannelItem item = items.get(i);
                if (item.isFixed)
                    count++;
            }
        }
        return count;
    }
}
