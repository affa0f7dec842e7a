package com.mx.garralia.widget.imagegallery;

/**
 * Maps gallery image URLs to local files.
 */
public class ImageGalleryHelper {

    private ImageGalleryHelper() {
    }

    /**
     * The cached file of url, or null when it has not been downloaded yet.
     */
    public static String resolveImage(String url) {
        if (ImageCache.isCached(url)) {
            return ImageCache.getCachePath(url);
        }
        return null;
    }
}
