/*
 * Holds the text fields of one news article's detail and can be parceled between Android
 * components; toString shows only the title.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class DetailNewsItem implements Parcelable {
    public String title;
    public String content;
    public String time;
    public String url;
    public String src;
    public LinkedList<String> mImgUrlList;
    public String itemId;
    public String relativeContent;
    public String category_type;

    public DetailNewsItem() {

    }

    /**
     * All fields except itemId stay null.
     */
    public DetailNewsItem(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Reads the eight strings in the same order writeToParcel writes them (content, src, title,
     * itemId, time, url, relativeContent, category_type), so both must change together.
     * mImgUrlList is not part of the parcel and stays null after unparceling.
     */
    protected DetailNewsItem(Parcel in) {
        content = in.readString();
        src = in.readString();
        title = in.readString();
        itemId = in.readString();
        time = in.readString();
        url = in.readString();
        relativeContent = in.readString();
        category_type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(src);
        dest.writeString(title);
        dest.writeString(itemId);
        dest.writeString(time);
        dest.writeString(url);
        dest.writeString(relativeContent);
        dest.writeString(category_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DetailNewsItem> CREATOR = new Creator<DetailNewsItem>() {
        @Override
        public DetailNewsItem createFromParcel(Parcel source) {
            return new DetailNewsItem(source);
        }

        @Override
        public DetailNewsItem[] newArray(int size) {
            return new DetailNewsItem[size];
        }
    };

    public String toString() {
        return title;
    }
}
