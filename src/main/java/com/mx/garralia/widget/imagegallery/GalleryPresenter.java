/*
 * Loads one gallery image into a page and shows it either as an animated GIF or as a zoomable
 * photo. GalleryPresenter drives the PageView it is given. load() resets the page to a loading
 * state, then picks a source: the cache file for the URL, the item's own local file, or a download
 * through ImageCache. Once a file path exists, showLocalImage() adds a new image view to the
 * page's container. Results go back through PageView: a failure shows the failure text and stops
 * the spinner, and a successful decode marks the info as loaded and posts an enabled download
 * event.
 */
package com.mx.garralia.widget.imagegallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

class GalleryPresenter {

    private static final String LOGTAG = "GalleryPresenter";
    private PageView pageView;

    GalleryPresenter(PageView pageView) {
        this.pageView = pageView;
    }

    /**
     * Starts with postEvent(false) to clear any enabled download state left from an earlier load.
     * Remote items prefer the cached copy of their URL, and local items prefer their own file.
     * Either kind falls back to a download when a URL is present, and to the failure state
     * otherwise. A null info gets only this reset.
     */
    void load(ImageGalleryInfo info) {
        pageView.showLoading();
        pageView.hideFailure();
        pageView.postEvent(false);

        if (info != null) {
            if (info.remote) {
                if (ImageCache.isCached(info.url)) {
                    // The cache path is written into info so later steps, such as saving, copy
                    // from the cached file.
                    info.localPath = ImageCache.getCachePath(info.url);
                    showLocalImage(info);
                    // hideImage makes the rotating loading icon invisible; on this success path
                    // hideLoading is not called.
                    pageView.hideImage();
                } else {
                    if (!TextUtils.isEmpty(info.url)) {
                        loadFromNetwork(info);
                    } else {
                        pageView.showFailure();
                        pageView.hideLoading();
                    }
                }

            } else {
                // A local item whose file no longer exists is still shown when it has a URL, by
                // downloading it.
                if (!TextUtils.isEmpty(info.localPath) && FileUtils.fileExists(info.localPath)) {
                    showLocalImage(info);
                    pageView.hideImage();
                } else {
                    if (!TextUtils.isEmpty(info.url)) {
                        loadFromNetwork(info);
                    } else {
                        pageView.showFailure();
                        pageView.hideLoading();
                    }
                }
            }
        }
    }

    private void loadFromNetwork(ImageGalleryInfo info) {
        // Without a network, no download is attempted and the page goes straight to the failure
        // state.
        if (!NetworkUtils.isNetworkAvailable()) {
            pageView.showFailure();
            pageView.hideLoading();
        } else {
            // ImageCache fills info.localPath with the cache path before onLoaded runs, so
            // showLocalImage finds the downloaded file.
            ImageCache.getInstance().loadImage(info, new ImageCache.LoadCallback() {
                @Override
                public void onLoaded(ImageGalleryInfo info) {
                    showLocalImage(info);
                    pageView.hideImage();
                }

                @Override
                public void onLoadFailed(ImageGalleryInfo info) {
                    pageView.showFailure();
                    pageView.hideLoading();
                }
            });
        }
    }

    /**
     * Does nothing when the path is empty or the page has no container yet. The detected type is
     * stored on info because saveImage uses it as the saved file's extension.
     */
    private void showLocalImage(ImageGalleryInfo info) {
        if (info != null && !TextUtils.isEmpty(info.localPath) && pageView != null && pageView.getContainer() != null) {
            info.fileType = ImageUtils.getImageType(info.localPath);
            if ("gif".equals(info.fileType)) {
                showGif(pageView.getContainer(), info);
            } else {
                showPhoto(pageView.getContainer(), info);
            }
        }
    }


    private void showGif(ViewGroup container, ImageGalleryInfo info) {
        // GIFs are displayed without downscaling
        GifImageView image = new GifImageView(container.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The view is added to the container before the file is decoded.
        container.addView(image, params);

        GifDrawable drawable = null;
        try {
            drawable = new GifDrawable(info.localPath);
        } catch (Exception e) {
            e.printStackTrace();
            // On a decode failure this returns before info.loaded is set and before any enabled
            // event, so the download button stays hidden for this page.
            return;
        }
        image.setImageDrawable(drawable);
        info.loaded = true;
        pageView.postEvent(true);
    }


    private void showPhoto(final ViewGroup container, ImageGalleryInfo info) {
        PhotoView image = new PhotoView(container.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });
        // Pinch zoom can reach 20 times the fitted size.
        image.setMaximumScale(20);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        container.addView(image, params);
        Bitmap resizedBitmap = null;
        try {
            int maxWidth = BitmapUtils.getScreenWidth(AppContext.getAppContext());
            int maxHeight = BitmapUtils.getScreenHeight(AppContext.getAppContext());
            // The bitmap is decoded with sampling, bounded by the screen width and height in
            // pixels, so a large photo is not held at full resolution.
            resizedBitmap = ImageUtils.decodeSampledFile(info.localPath, maxWidth, maxHeight);
            if (resizedBitmap == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Success is handled in the finally block. A null bitmap, from the early return or
            // from an exception, leaves the page without a picture and without the enabled event.
            if (resizedBitmap != null) {
                image.setImageBitmap(resizedBitmap);
                info.loaded = true;
                pageView.postEvent(true);
            }
        }
    }

}
