package com.mx.garralia.event;

import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;

import java.util.List;

/**
 * The user's news channels and the recommended system channels after a change.
 */
public class NewsChannelChangedEvent {
    public List<ChannelItem> mUserChannelItems;
    public List<ChannelItem> mSysChannelItems;

    public NewsChannelChangedEvent(List<ChannelItem> userChannelItems, List<ChannelItem> sysChannelItems) {
        mUserChannelItems = userChannelItems;
        mSysChannelItems = sysChannelItems;
    }
}
