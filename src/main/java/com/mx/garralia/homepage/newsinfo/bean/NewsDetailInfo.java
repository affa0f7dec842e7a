/*
 * Models a parsed news article as metadata plus a list of content blocks, each a text or image
 * item that shares indexId, itemType and value from BaseContentItem.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import java.util.List;

public class NewsDetailInfo {
    public String itemId;
    public String title;
    public String source;
    public String type_name;
    public int numParagraphs;
    public long publishTime;
    public List<BaseContentItem> content;

    static class TextContentItem extends BaseContentItem {
        public TextContentItem(String indexId, String value) {
            itemType = "text";
            this.indexId = indexId;
            this.value = value;
        }
    }

    static class ImageContentItem extends BaseContentItem {
        public List<NewsItem.ImageLayout> imageLayout;
        public String url;
        public int originalHeight;
        public int originalWidth;

        public ImageContentItem(String indexId, String value) {
            itemType = "image";
            this.indexId = indexId;
            this.value = value;
        }

        /**
         * Replaces the URL's last character with imageType, or just drops it when imageType is 0.
         * For example, "…/p1" with type 3 gives "…/p3", and with type 0 gives "…/p". An empty
         * string gives null.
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
    }

    static class BaseContentItem {
        public String indexId;
        public String itemType;
        public String value;
    }
}
