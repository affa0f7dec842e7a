/*
 * Parameter object handed to NewsRepository methods, naming the channel, item count, kind of load,
 * optional sequence bounds and the items already shown. The repositories merge freshly fetched
 * news into items and read the other fields to build requests and cache pages. All fields are
 * public and mutable, and equality depends on the channel alone.
 */
package com.mx.garralia.homepage.news.repository;

import android.text.format.DateFormat;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;

import java.util.Date;
import java.util.List;

public final class LoadRequest {
    public static final int LOAD_FOR_TOP = 0;
    public static final int LOAD_FOR_BOTTOM = 1;
    public static final int FIRST_LOAD = 2;
    public static final int HISTORY_LOAD = 3;
    public static final int LOAD_FOR_NORMAL = 4;

    /**
     * Marks an unset bound; the four-argument constructor sets both minSeq and maxSeq to it.
     */
    public static final long INVALID_SEQ = -1;

    //kind of load requested, one of the constants above
    public int loadType = FIRST_LOAD;

    //amount of items you want to load
    public int requestCount = 15;

    //which channel you want to load
    public ChannelItemModel channel;

    /**
     * Passed with maxSeq to OverseasNewsApi.fetchNewsList, and formatted as a millisecond time by
     * toString.
     */
    public long minSeq = INVALID_SEQ;

    public long maxSeq = INVALID_SEQ;

    public boolean forceRefresh = false;

    /**
     * Fresh news is merged into this list by fetchLatestNews; it may be null when built through
     * the copy constructor.
     */
    public List<NewsItemModel> items;

    public LoadRequest(int loadType, int requestCount, ChannelItemModel channel, long minSeq, long maxSeq, boolean forceRefresh, List<NewsItemModel> items) {
        this.loadType = loadType;
        this.requestCount = requestCount;
        this.channel = channel;
        this.minSeq = minSeq;
        this.maxSeq = maxSeq;
        this.forceRefresh = forceRefresh;
        this.items=items;
    }

    public LoadRequest(int loadType, int requestCount, ChannelItemModel channel, List<NewsItemModel> items) {
        this(loadType, requestCount, channel, INVALID_SEQ, INVALID_SEQ, false,items);
    }

    /**
     * Copies every field except items, which stays null in the copy; the channel reference is
     * shared, not copied.
     */
    public LoadRequest (LoadRequest other) {
        this.channel = other.channel;
        this.maxSeq = other.maxSeq;
        this.minSeq = other.minSeq;
        this.requestCount = other.requestCount;
        this.loadType = other.loadType;
        this.forceRefresh = other.forceRefresh;
    }

    /**
     * Two requests are equal when their channels are equal, whatever the other fields hold; a null
     * channel throws NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LoadRequest)) {
            return false;
        }
        LoadRequest otherInst = (LoadRequest)other;
        return channel.equals(otherInst.channel);
    }

    @Override
    public String toString() {
        // Unset bounds (INVALID_SEQ) are still formatted as times rather than shown as unset.
        String minTime = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(minSeq)).toString();
        String maxTime = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(maxSeq)).toString();
        return "type = " + loadTypeName()
                + " requestCount = " + requestCount
                + " channelItem = " + channel.type
                + " minSeq = " + minTime
                + " maxSeq = " + maxTime;
    }

    /**
     * A loadType outside the five constants gives an empty string.
     */
    private String loadTypeName() {
        String typeString = "";
        switch (loadType) {
            case LOAD_FOR_TOP :
                typeString = "load_for_top";
                break;
            case LOAD_FOR_BOTTOM :
                typeString = "load_for_bottom";
                break;
            case FIRST_LOAD :
                typeString = "first_load";
                break;
            case HISTORY_LOAD :
                typeString = "history_load";
                break;
            case LOAD_FOR_NORMAL :
                typeString = "load_for_normal";
                break;
            default:
                break;
        }
        return typeString;
    }
}
