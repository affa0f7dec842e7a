/*
 * Serves a fixed list of pre-built views to a ViewPager, using each view itself as its page
 * object.
 */
package com.mx.garralia.homepage;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mx.brisarex.utils.Logger;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
    private final String tag = "HomePagerAdapter";

    private List<View> pages;

    public HomePagerAdapter(List<View> pages) {
        // The caller's list is kept as given, so later changes to it are visible here.
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // The page count is the list's size at the time of the call.
        return pages.size();
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Adds the view at index 0 of the pager and returns the same view as the page key, which
     * isViewFromObject compares by identity.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position), 0);
        Logger.debug(tag, "instaniateItem:" + position);
        return pages.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Logger.debug(tag, "destroyItem:" + position);
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Nothing is saved, so restoreState has nothing to restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
