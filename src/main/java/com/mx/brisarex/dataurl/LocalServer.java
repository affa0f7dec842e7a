package com.mx.brisarex.dataurl;

import java.util.Locale;

/**
 * The one local-server setting of the HTTP layer. When it is on, every http/https URL whose host
 * is not a loopback address is sent to the local server program instead:
 *
 * <pre>
 * scheme://host[:port]/path?query#ref  ->  SERVER/host/path?query#ref
 * </pre>
 *
 * The original host stays as the first path segment, so the server can tell the services apart.
 * The setting is off by default. It is read once from the Java system property
 * {@code garralia.server} (for example {@code http://127.0.0.1:8123}) and can be changed with
 * {@link #setServer(String)}.
 */
public final class LocalServer {

    /** Name of the system property that holds the server base URL. */
    public static final String PROPERTY = "garralia.server";

    /** Base URL of the local server without a trailing slash, or null when the setting is off. */
    private static volatile String sServer = normalize(System.getProperty(PROPERTY));

    private LocalServer() {
    }

    /**
     * Sets the local server base URL, e.g. "http://127.0.0.1:8123". Null or empty turns the
     * setting off.
     */
    public static void setServer(String server) {
        sServer = normalize(server);
    }

    public static boolean isEnabled() {
        return sServer != null;
    }

    /**
     * Returns the URL to open for the given one: unchanged while the setting is off, for null,
     * for schemes other than http/https and for loopback hosts; otherwise the URL on the local
     * server with the original host as first path segment.
     */
    public static String rewrite(String url) {
        String server = sServer;
        if (server == null || url == null) {
            return url;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase(Locale.US);
        int authorityStart;
        if (lower.startsWith("http://")) {
            authorityStart = 7;
        } else if (lower.startsWith("https://")) {
            authorityStart = 8;
        } else {
            return url;
        }
        int authorityEnd = trimmed.length();
        for (int i = authorityStart; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                authorityEnd = i;
                break;
            }
        }
        String authority = trimmed.substring(authorityStart, authorityEnd);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        String host;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            host = close > 0 ? authority.substring(0, close + 1) : authority;
        } else {
            int colon = authority.indexOf(':');
            host = colon >= 0 ? authority.substring(0, colon) : authority;
        }
        host = host.toLowerCase(Locale.US);
        if (host.isEmpty() || isLoopback(host)) {
            return url;
        }
        String rest = trimmed.substring(authorityEnd);
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        return server + "/" + host + rest;
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.endsWith(".localhost") || host.startsWith("127.")
                || host.equals("[::1]") || host.equals("::1");
    }

    private static String normalize(String server) {
        if (server == null) {
            return null;
        }
        String value = server.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.length() == 0 ? null : value;
    }
}
