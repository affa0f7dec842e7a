/*
 * Fetches one inland news article for a DetailNewsItem and turns it into an HTML fragment plus a
 * list of image URLs. fetchDetail drives the chain postDetailRequest, convertDetail,
 * parseDetailItem and toHtmlContent, and any step can return null to end the chain with a null
 * result. IOException and JSONException are not caught here, so they reach the caller of
 * fetchDetail. Parsing also writes the article's share URL back onto the DetailNewsItem that was
 * passed in.
 */
package com.mx.garralia.homepage.news.details;

import android.text.TextUtils;

import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.homepage.news.inlandnews.InlandRequestParams;
import com.mx.garralia.homepage.news.inlandnews.NewsDetail;
import com.mx.garralia.statistics.news.api.NewsApiStatistics;
import com.mx.brisarex.net.HttpHelper;
import com.mx.brisarex.net.NetworkUtils;
import com.mx.brisarex.util.Logger;
import com.squareup.b.z;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InlandDetailsHelper {

    private static final String LOG_CAT = "InlandDetailsInterfaceHelper";

    /**
     * Result of fetchDetail: html joins one <p> per text block and one <img> per image block in
     * content order, and imageUrls holds the image URLs in the same order as the img tags.
     */
    public static class DetailContent {
        public String html;
        public LinkedList<String> imageUrls;
    }

    /**
     * Returns null when item is null, when no reply is parsed, or when the reply is rejected by
     * parseDetailItem; network and JSON errors are thrown instead.
     */
    public static DetailContent fetchDetail(DetailNewsItem item) throws IOException, JSONException {
        if (item != null) {
            JSONObject responseObj = postDetailRequest(item.itemId);
            if (responseObj != null) {
                return convertDetail(responseObj, item);
            }
        }
        return null;
    }

    private static JSONObject postDetailRequest(String itemid) throws IOException, JSONException {
        JSONObject responseObj = null;
        // Without a network no request is sent and null is returned, so the caller gets null
        // rather than an exception.
        if (NetworkUtils.isNetworkAvailable()) {
            JSONObject jsonObj = InlandRequestParams.buildCommonParams();
            byte[] data = null;
            jsonObj.put("item_id", itemid);
            data = jsonObj.toString().getBytes();
            z response = HttpHelper.post("http://api.newsfeed.example/news/detail", "application/json", data);
            // The request is counted once post has returned, whether or not the reply was usable;
            // if post throws IOException it is not counted.
            NewsApiStatistics.recordRequest("detail");
            if (response != null && response.d()) {
                String newsDetailString = response.h().f();
                // An empty body gives null, but a non-empty body that is not valid JSON throws
                // JSONException.
                if (!TextUtils.isEmpty(newsDetailString)) {
                    responseObj = new JSONObject(newsDetailString);
                }
            } else {
                Logger.log(LOG_CAT, "postFetchDetails, post response not successful");
            }
        }
        return responseObj;
    }

    private static DetailContent convertDetail(JSONObject dataObj, DetailNewsItem newsItem) throws JSONException {
        if (dataObj != null) {
            NewsDetail parsedItem = parseDetailItem(dataObj, newsItem);
            if (parsedItem != null) {
                return toHtmlContent(parsedItem);
            }
        }
        return null;
    }

    /**
     * Accepts a reply only when code and type are both 0 and a data object exists; optInt gives 0
     * for a missing key, so a reply without code or type fields still passes.
     */
    private static NewsDetail parseDetailItem(JSONObject jsonObject, DetailNewsItem newsItem) throws JSONException {
        if (jsonObject != null) {
            int code = jsonObject.optInt("code");
            NewsDetail newsDetailItem = new NewsDetail();
            if (code == 0) {
                int type = jsonObject.optInt("type");
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (type == 0 && dataObj != null) {
                    newsDetailItem.id = dataObj.optString("item_id");
                    newsDetailItem.typeName = dataObj.optString("type_name");
                    newsDetailItem.time = dataObj.optLong("time");
                    newsDetailItem.source = dataObj.optString("source");
                    newsDetailItem.title = dataObj.optString("title");
                    // Set before the content loop, so the caller's item keeps the share URL even
                    // if a later content element throws.
                    newsItem.shareUrl = dataObj.optString("share_url");
                    newsDetailItem.contents = new ArrayList<>();
                    JSONArray contentJsa = dataObj.optJSONArray("content");
                    for (int index = 0; contentJsa != null && index < contentJsa.length(); index++) {
                        // getJSONObject throws when an element is not an object, which aborts the
                        // whole parse instead of skipping that element.
                        JSONObject detailObj = contentJsa.getJSONObject(index);
                        String id = index + "";
                        String detailType = detailObj.optString("type");
                        String text = detailObj.optString("text");
                        NewsDetail.ContentItem item = null;
                        if ("text".equals(detailType)) {
                            item = new NewsDetail.TextContent(id, text);
                        } else if ("image".equals(detailType) && detailObj.optJSONObject("image") != null) {
                            item = new NewsDetail.ImageContent(id, text);
                            JSONObject imgObj = detailObj.optJSONObject("image");
                            ((NewsDetail.ImageContent)item).height = imgObj.optInt("height");
                            ((NewsDetail.ImageContent)item).width = imgObj.optInt("width");
                            ((NewsDetail.ImageContent)item).url = imgObj.optString("url");
                        }
                        // Blocks whose type is neither "text" nor "image", and image blocks without
                        // an image object, are dropped, but their index is still used up, so ids
                        // can have gaps such as "0", "2".
                        if (item != null) {
                            newsDetailItem.contents.add(item);
                        }
                    }
                    return  newsDetailItem;
                }
            }
        }
        return null;
    }

    /**
     * For contents [text "a<b", image] this yields "<p>a&lt;b</p><img src=\"...\"/>" with one URL
     * in imageUrls; an article with no usable blocks gives an empty html string and an empty list.
     */
    private static DetailContent toHtmlContent(NewsDetail newsDetailItem) {
        if (newsDetailItem != null) {
            DetailContent detailContent = new DetailContent();
            StringBuffer html = new StringBuffer();
            LinkedList<String> imageUrls = new LinkedList<>();
            List<NewsDetail.ContentItem> list  = newsDetailItem.contents;
            for (int i = 0; i < list.size(); i++) {
                NewsDetail.ContentItem detail = list.get(i);
                if (detail instanceof NewsDetail.TextContent) {
                    html.append("<p>" + htmlEncode(detail.text) + "</p>");
                } else if (detail instanceof NewsDetail.ImageContent) {
                    NewsDetail.ImageContent imageDetail = (NewsDetail.ImageContent)detail;
                    StringBuffer slice = new StringBuffer("<img src=");
                    String url = imageDetail.getDisplayUrl(imageDetail.url, 0);
                    slice.append("\"" + htmlEncode(url) + "\"");
                    slice.append("/>");
                    html.append(slice);
                    // The list gets the URL before encoding, while the tag gets the encoded form.
                    imageUrls.add(url);
                }
            }
            detailContent.html = html.toString();
            detailContent.imageUrls = imageUrls;
            return detailContent;
        }
        return null;
    }

    /**
     * A null value becomes an empty string, so a text block without text renders as "<p></p>".
     */
    private static String htmlEncode(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }
}
