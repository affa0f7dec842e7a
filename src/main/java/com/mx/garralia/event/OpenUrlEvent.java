package com.mx.garralia.event;

import com.mx.garralia.analytics.AppConfig;

/**
 * Asks the browser to open mUrl. mNew opens it in a new tab, mActive brings that tab to the front,
 * mGroupId keeps a restored page in its tab group; mIsShare / mIsOutside mark where the url came
 * from.
 */
public class OpenUrlEvent {
    public String mUrl;
    public boolean mIsShare;
    public boolean mIsOutside;
    public boolean mNew;
    public boolean mActive = true;
    public String mGroupId;

    /**
     * A url from outside the browser screen (push message): a new tab in front.
     */
    public OpenUrlEvent(String url) {
        this(url, true);
    }

    public OpenUrlEvent(String url, boolean newTab) {
        mUrl = url;
        mNew = newTab;
    }

    /**
     * A restored page: a new tab in its saved group.
     */
    public OpenUrlEvent(String url, String groupId) {
        this(url, true);
        mGroupId = groupId;
    }

    /**
     * Tablets open urls from search and quick dial in a new tab, phones in the current one.
     */
    public static boolean isTabletPhoneNew() {
        return AppConfig.getInstance().isTablet();
    }

    @Override
    public String toString() {
        return "OpenUrlEvent{url=" + mUrl + ", new=" + mNew + ", active=" + mActive + ", group=" + mGroupId + "}";
    }
}
