package com.mx.garralia.widget.imagegallery;

import android.view.ViewGroup;

/**
 * The gallery page as GalleryPresenter drives it.
 */
public interface PageView {
    void showLoading();

    void hideLoading();

    void showFailure();

    void hideFailure();

    /** Hides the loading indicator once the image is in place. */
    void hideImage();

    /** Tells the gallery whether this page's image can be saved. */
    void postEvent(boolean enabled);

    /** Where the image view is added. */
    ViewGroup getContainer();
}
