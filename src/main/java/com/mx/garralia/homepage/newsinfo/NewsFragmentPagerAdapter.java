/*
 * Pages news channels, building a new NewsFragment for each position of mChannelList.
 * getItemPosition keeps an existing fragment only when its channel, matched by name ignoring case,
 * is found at an index equal to that channel's order field; otherwise the pager drops and rebuilds
 * it. resetDataSet only swaps the list, and the pager sees the change the next time it asks for
 * count and positions.
 */
package com.mx.garralia.homepage.newsinfo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;
import com.mx.brisarex.utils.Logger;

import java.util.List;

public class NewsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Position whose fragment is marked as the first shown page. It must be set before the pager
     * creates that fragment.
     */
    private int mCurrentItem;
    private List<ChannelItem> mChannelList;
    private FragmentManager mFragmentManager;

    public NewsFragmentPagerAdapter(FragmentManager fm, List<ChannelItem> channelList) {
        super(fm);
        mFragmentManager = fm;
        mChannelList = channelList;
    }

    @Override
    public int getCount() {
        return mChannelList.size();
    }

    @Override
    public Fragment getItem(int position) {

        NewsFragment fragment = new NewsFragment();
        fragment.setChannelItem(mChannelList.get(position));
        fragment.setFirstShowPage(mCurrentItem == position);
        Logger.logDebug("newsPager", "new fragment" + mChannelList.get(position).name);
        return fragment;
    }

    public void resetDataSet(List<ChannelItem> channelItemList) {
        mChannelList = channelItemList;
    }

    @Override
    public int getItemPosition(Object object) {
        // Any object that is not a NewsFragment is reported as POSITION_NONE.
        int position = POSITION_NONE;
        if (object instanceof NewsFragment) {
            NewsFragment item = (NewsFragment) object;
            ChannelItem channelItem = item.getChannelItem();
            int index = findChannelByName(channelItem);
            // For example, a channel with order 2 found at index 2 stays in place. Moved to index
            // 0, or removed so the index is -1, it gets POSITION_NONE and is recreated.
            if (index == channelItem.order) {
                Logger.logDebug("newsPager", "getItemPosition,  POSITION_UNCHANGED index=" + index + " item info=" + item.toString());
                position = POSITION_UNCHANGED;
            } else {
                Logger.logDebug("newsPager", "getItemPosition,  POSITION_NONE index=" + index + " item info=" + item.toString());
                position = POSITION_NONE;
            }
        }
        return position;
    }

    /**
     * Returns the first index whose name equals the given channel's name ignoring case, or -1 when
     * there is none.
     */
    private int findChannelByName(ChannelItem item) {
        for (int i = 0; i < mChannelList.size(); i++) {
            if (item.name.equalsIgnoreCase(mChannelList.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return super.instantiateItem(container, position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The update is skipped while the manager's first fragment is no longer attached to an
        // activity.
        Fragment fragment0 = mFragmentManager.getFragments().isEmpty() ? null : mFragmentManager.getFragments().get(0);
        if (fragment0 != null && fragment0.getActivity() == null)
            return;
        super.finishUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof NewsFragment) {
            Logger.logDebug("newsPager", ((NewsFragment) object).getNewsChannel() + " destroyed ------ ");
        }
    }

    /**
     * Only affects fragments created after this call; existing fragments keep their flag.
     */
    public void setCurrentItem(int item) {
        mCurrentItem = item;
    }
}
