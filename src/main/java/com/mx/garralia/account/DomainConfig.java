/*
 * Builds the HTTPS addresses that the account code calls, for either server family. Each account
 * endpoint is the user API base from getBaseUrl plus a fixed /v1 path, while bookmark sync has a
 * host of its own. Every method passes the family through normalize first, so callers may pass any
 * case or null.
 */
package com.mx.garralia.account;

/**
 * Addresses of the account service. Every account has a server family, "cn" or "com"; anything
 * other than "cn" (null included) selects "com".
 */
public final class DomainConfig {

    public static final String DOMAIN_CN = "cn";
    public static final String DOMAIN_COM = "com";

    /**
     * Host names for each family; getBaseUrl and getBookmarkSyncUrl add only the scheme in front
     * of them, with no port or path.
     */
    private static final String HOST_CN = "user-api.browser-cn.example";
    private static final String HOST_COM = "user-api.browser-intl.example";
    private static final String BOOKMARK_HOST_CN = "bookmark-sync.browser-cn.example";
    private static final String BOOKMARK_HOST_COM = "bookmark-sync.browser-intl.example";

    private DomainConfig() {
    }

    /** "cn" or "com" for the value given. */
    public static String normalize(String domain) {
        // equalsIgnoreCase is false for null, so null, "" or "us" give "com", while "CN" and "cn"
        // give "cn".
        return DOMAIN_CN.equalsIgnoreCase(domain) ? DOMAIN_CN : DOMAIN_COM;
    }

    public static String getBaseUrl(String domain) {
        return "https://" + (DOMAIN_CN.equals(normalize(domain)) ? HOST_CN : HOST_COM);
    }

    public static String getRegisterUrl(String domain) {
        return getBaseUrl(domain) + "/v1/register";
    }

    public static String getCountryNameUrl(String domain) {
        return getBaseUrl(domain) + "/v1/country";
    }

    public static String getFetchVcodeUrl(String domain) {
        return getBaseUrl(domain) + "/v1/vcode/fetch";
    }

    public static String getVerifyUrl(String domain) {
        return getBaseUrl(domain) + "/v1/vcode/verify";
    }

    public static String getModifyPwdUrl(String domain) {
        return getBaseUrl(domain) + "/v1/password/reset";
    }

    public static String getLoginUrl(String domain) {
        return getBaseUrl(domain) + "/v1/login";
    }

    public static String getSnsLoginUrl(String domain) {
        return getBaseUrl(domain) + "/v1/login/sns";
    }

    public static String getTokenLoginUrl(String domain) {
        return getBaseUrl(domain) + "/v1/login/token";
    }

    public static String getCheckAccountUrl(String domain) {
        return getBaseUrl(domain) + "/v1/account/check";
    }

    public static String getUserInfoUrl(String domain) {
        return getBaseUrl(domain) + "/v1/user/info";
    }

    public static String getUpdateUserInfoUrl(String domain) {
        return getBaseUrl(domain) + "/v1/user/update";
    }

    public static String getAvatarUploadUrl(String domain) {
        return getBaseUrl(domain) + "/v1/user/avatar";
    }

    /** QR login endpoints: verify, status and account under this base. */
    public static String getQrBaseUrl(String domain) {
        return getBaseUrl(domain) + "/v1/qrc";
    }

    /** Base of the bookmark sync service of the family. */
    public static String getBookmarkSyncUrl(String domain) {
        // Does not go through getBaseUrl, so it gets a different host from the account endpoints
        // and no /v1 prefix.
        return "https://" + (DOMAIN_CN.equals(normalize(domain)) ? BOOKMARK_HOST_CN : BOOKMARK_HOST_COM);
    }
}
