/*
 * Represents one news feed entry with its images, using newsId alone for equality and hashing, so
 * lists and sets treat entries with the same id as one. Helpers derive a list image URL from the
 * first image and a local cache path from imageUrl.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewsItem {
    public String newsId = "";
    public String channelName  = "";
    public int  playCount = 0;

    public int  commentsNum = 0;

    public String content = "";
    public int  favoriteNum = 0;
    public int hotTag = 0;
    public String iType = "";

    public String orderUrl = "";
    public String url = "";
    public String price = "";
    public String recoId = "";
    public int recoTag = 0;
    public String relatedQurey = "";

    public int  shareNum = 0;
    public String summary = "";
    public String sourceMining = "";
    public String src = "";
    public String imagePath = "";
    public String imageUrl = "";
    public String subType = "";
    public String title = "";
    public String time = "";
    public long insertTime = 0;
    public String type = "";


    public List<Image> images;
    public List<Video> videos;
    public boolean isNew = true;

    public static class Image {
        public String type;
        public String format;
        public String url;
        public int originalHeight;
        public int originalWidth;
        public List<ImageLayout> imageLayouts;

    }

    public static class Video {

    }

    public static class ImageLayout {
        public int layoutWidth;
        public String layoutId;
        public int layoutHeight;
    }

    /**
     * For another NewsItem only newsId is compared; any other type falls back to identity
     * equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof NewsItem) {
            NewsItem item = NewsItem.class.cast(object);
            return newsId.equals(item.newsId);
        } else {
            return super.equals(object);
        }
    }

    @Override
    public int hashCode() {
        return newsId != null ? newsId.hashCode() : 0;
    }

    /**
     * Returns a new list of each image's url in order, or an empty list when images is null.
     */
    public List<String> getStringListImages() {
        List<String> imagesPath = new ArrayList<>();
        if ( images != null) {
            for (Image image:images) {
                imagesPath.add(image.url);
            }
        }
        return imagesPath;
    }

    /**
     * Uses the first image with variant 1, so a url ending "…/p0" becomes "…/p1". Returns null
     * when there are no images or the first one is null.
     */
    public String getListImageUrl() {
        if (images != null && images.size() >0) {
            Image image = images.get(0);
            if (image != null) {
                return getRealImageUrl(image.url,1);
            }
        }
        return null;
    }

    /**
     * Drops the last character and then appends imageType unless it is 0: "a1" with type 2 gives
     * "a2", and with type 0 gives "a".
     */
    public String getRealImageUrl(String picUrl, int imageType) {
        int len = picUrl.length();
        if (len >= 1) {
            if (imageType == 0) {
                return picUrl.substring(0, len-1);
            } else {
                return picUrl.substring(0, len-1) + imageType;
            }
        }
        return null;
    }


    /**
     * The file name is the MD5 hex of imageUrl under AppConfig.newsImageDir, so the same URL
     * always maps to the same file. Returns null when imageUrl is null or empty.
     */
    public String getCachePath() {
        String imageCachePath = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            String fileName = CryptoUtils.md5Hex(imageUrl);
            imageCachePath = AppConfig.newsImageDir + File.separator + fileName;
        }
        return imageCachePath;
    }
}
