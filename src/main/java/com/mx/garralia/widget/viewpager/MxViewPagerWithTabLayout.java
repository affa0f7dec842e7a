package com.mx.garralia.widget.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MxViewPagerWithTabLayout {

  private List<String> titles = new ArrayList<>();
  private List<Fragment> fragments = new ArrayList<>();

  public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Items and titles come from this field, which defaults to the enclosing instance. titles must be at
     * least as long as fragments, since the count comes from fragments alone.
     */
    MxViewPagerWithTabLayout tabLayout;

    protected ViewPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
      tabLayout = MxViewPagerWithTabLayout.this;
    }

    @Override
    public Fragment getItem(int position) {
      Logger.logInfo("MxViewPagerWithTabLayout", "getItem position=" + position);
      return tabLayout.fragments.get(position);
    }

    @Override
    public int getCount() {
      Logger.logInfo("MxViewPagerWithTabLayout", "getCount");
      return tabLayout.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabLayout.titles.get(position);
    }
  }
}
