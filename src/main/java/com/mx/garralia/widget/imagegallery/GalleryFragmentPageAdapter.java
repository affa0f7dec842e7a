package com.mx.garralia.widget.imagegallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One {@link SingleGalleryPage} per image; a null list gives no pages.
 */
public class GalleryFragmentPageAdapter extends FragmentStatePagerAdapter {
    private final List<ImageGalleryInfo> mImages;

    public GalleryFragmentPageAdapter(FragmentManager fm, List<ImageGalleryInfo> images) {
        super(fm);
        mImages = images;
    }

    @Override
    public Fragment getItem(int position) {
        return SingleGalleryPage.newInstance(mImages.get(position));
    }

    @Override
    public int getCount() {
        return mImages != null ? mImages.size() : 0;
    }
}
