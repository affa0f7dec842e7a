/*
 * Feeds a ViewPager from a fixed list of prebuilt page views. A page is added to the container
 * when the pager asks for it and removed when it is destroyed, and the view itself is the page
 * object, so isViewFromObject compares them directly. No pager state is saved or restored.
 */
package com.mx.garralia.homepage.homemainview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mx.brisarex.utils.Logger;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
	// 界面列表
	private List<View> pageViews;
	private final String logTag = "HomePagerAdapter";

	public HomePagerAdapter(List<View> pageViews) {
		super();
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		Logger.logDebug(logTag,"destroyItem:"+position);
		((ViewPager) container).removeView(pageViews.get(position));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pageViews.get(position), 0);
		Logger.logDebug(logTag,"instaniateItem:"+position);
		return pageViews.get(position);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
