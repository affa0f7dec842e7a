/*
 * Public data holder for one pushed message: display fields, a creation timestamp and an optional
 * PushFilter that the dispatcher uses to decide whether this device shows it. It is filled either
 * by the full constructor, which stamps the current time, or field by field from broadcast extras.
 */
package com.mx.melvirex;

/**
 * 应用推送封装类。
 */
public class PushMessage2 {
    public int type;

    public String title;

    public String summary;

    public String iconUrl;

    public String url;

    public long timestamp;

    public PushFilter filter;

    public PushMessage2() {

    }

    public PushMessage2(int type, String title, String summary, String iconUrl, String url) {
        this.type = type;
        this.iconUrl = iconUrl;
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.timestamp = System.currentTimeMillis();
    }

    public void setFilter(PushFilter filter) {
        this.filter = filter;
    }

    /**
     * Zero or empty fields mean no restriction, except domain, which matchesFilter rewrites to cn
     * when empty.
     */
    public static class PushFilter {

        // xx-cn 服务器
        // xx-com 国际
        public String domain;

        // 多少天没打开过app
        public int unOpenAppDays;

        public String channel;

        public String userAccount;

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setUnOpenAppDays(int unOpenAppDays) {
            this.unOpenAppDays = unOpenAppDays;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setUserAccount(String userAccount) {
            this.userAccount = userAccount;
        }
    }
}
