/*
 * Keeps one process-wide ChannelManager that holds the default and custom channel lists. It also
 * offers helpers that find, select or count channels in any list passed in. getInstance creates
 * the instance on first use. The constructor and reset() both call init, which builds a one-entry
 * default list chosen by RegionHelper.isInland() and an empty custom list.
 */
package com.mx.garralia.homepage.news.channel;

import android.text.TextUtils;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.base.RegionHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {

    private final static int OVERSEAS_DEFAULT_CHANNEL_ID = 0;

    private final static int INLAND_DEFAULT_CHANNEL_ID = 1021;

    public final static String INLAND_DEFAULT_CHANNEL = "时政";

    public final static String OVERSEAS_DEFAULT_CHANNEL = "For You";

    public static ChannelManager instance;

    public List<ChannelItemModel> defaultChannels;

    public List<ChannelItemModel> customChannels;

    private ChannelManager() {
        super();
        init();
    }

    public List<ChannelItemModel> getCustomChannels() {
        return customChannels;
    }

    private void init() {
        defaultChannels = new ArrayList<ChannelItemModel>();
        // The region is checked on every init, so reset() rebuilds the default entry for the
        // current region.
        if (RegionHelper.isInland()) {
            defaultChannels.add(new ChannelItemModel(INLAND_DEFAULT_CHANNEL_ID,
                    INLAND_DEFAULT_CHANNEL, 0, true, true, true,
                    "all", 1, true));
        } else {
            defaultChannels
                    .add(new ChannelItemModel(OVERSEAS_DEFAULT_CHANNEL_ID,
                            OVERSEAS_DEFAULT_CHANNEL, 0, true,
                            true,
                            true, "all", 1, false));
        }
        customChannels = new ArrayList<ChannelItemModel>();
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    /**
     * Replaces both lists with new objects; lists returned earlier by the getters keep their old
     * contents.
     */
    public void reset() {
        init();
    }

    public List<ChannelItemModel> getDefaultChannels() {
        return defaultChannels;
    }

    /**
     * Returns the first channel whose selected flag is set. It returns null for a null or empty
     * list, or when none is selected.
     */
    public ChannelItemModel findSelected(List<ChannelItemModel> channels) {
        if (channels != null && channels.size() > 0) {
            for (int i = 0; i < channels.size(); i++) {
                ChannelItemModel channel = channels.get(i);
                if (channel.selected) {
                    return channel;
                }
            }
        }
        return null;
    }

    public ChannelItemModel selectByName(List<ChannelItemModel> channels, String name) {
        ChannelItemModel channel = null;
        if (channels != null && channels.size() > 0) {
            // The fallback name depends only on the first channel's inland flag. An empty name in
            // an inland list selects INLAND_DEFAULT_CHANNEL, otherwise OVERSEAS_DEFAULT_CHANNEL.
            String defaultSelect = channels.get(0).inland ? INLAND_DEFAULT_CHANNEL
                    : OVERSEAS_DEFAULT_CHANNEL;
            if (TextUtils.isEmpty(name)) {
                name = defaultSelect;
            }
            // Every channel is updated: matches are marked selected and all others cleared. With
            // no match, every channel ends unselected and null is returned. With several
            // case-insensitive matches, all stay selected and the last one is returned.
            for (int i = 0; i < channels.size(); i++) {
                ChannelItemModel candidate = channels.get(i);
                if (name.equalsIgnoreCase(candidate.name)) {
                    candidate.selected = true;
                    channel = candidate;
                } else {
                    candidate.selected = false;
                }
            }
        }
        return channel;
    }

    /**
     * Returns 0 for a null list.
     */
    public int countFixed(List<ChannelItemModel> channels) {
        int count = 0;
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).fixed) {
                    count++;
                }
            }
        }
        return count;
    }
}
