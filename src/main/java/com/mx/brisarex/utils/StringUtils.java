package com.mx.brisarex.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String checks and small conversions, most of them about telling a typed URL from search words.
 */
public class StringUtils {

    /** A web address: optional scheme, a domain name, an IPv4 address or localhost, optional port and path. */
    public static final Pattern URL_PATTERN = Pattern.compile(
            "^((https?|ftp)://)?"
                    + "(([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}"
                    + "|(\\d{1,3}\\.){3}\\d{1,3}"
                    + "|localhost)"
                    + "(:\\d{1,5})?"
                    + "([/?#]\\S*)?$",
            Pattern.CASE_INSENSITIVE);

    /** scheme "://" at the very start, the scheme made of letters, digits, '+', '-' or '.'. */
    private static final Pattern EXPLICIT_SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]*://.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Schemes whose addresses carry no "//" but are still addresses, not search words. */
    private static final String[] OPAQUE_SCHEMES = {
            "about:", "javascript:", "data:", "mailto:", "tel:", "sms:", "content:", "market:"
    };

    private static final Pattern DOMAIN = Pattern.compile(
            "^([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}$", Pattern.CASE_INSENSITIVE);

    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");

    private static final Pattern SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]*$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern EMAIL = Pattern.compile(
            "^[a-z0-9._%+-]+@([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern DIGITS = Pattern.compile("^\\d+$");

    /** Longest text getShortUrl gives back. */
    private static final int SHORT_URL_LENGTH = 30;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isDigits(String s) {
        return s != null && DIGITS.matcher(s).matches();
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /**
     * True when the text reads as an address rather than search words: it has no blank and either
     * starts with "scheme://", with an address scheme such as "about:" or "mailto:", or matches
     * {@link #URL_PATTERN}.
     */
    public static boolean isLikelyUrl(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        if (s.length() == 0 || s.indexOf(' ') >= 0) {
            return false;
        }
        if (hasExplicitScheme(s)) {
            return true;
        }
        String lower = s.toLowerCase(Locale.US);
        for (String scheme : OPAQUE_SCHEMES) {
            if (lower.startsWith(scheme) && lower.length() > scheme.length()) {
                return true;
            }
        }
        return URL_PATTERN.matcher(s).matches();
    }

    /**
     * True when the text starts with "scheme://".
     */
    public static boolean hasExplicitScheme(String text) {
        return text != null && EXPLICIT_SCHEME.matcher(text.trim()).matches();
    }

    /**
     * True for what Uri takes as the scheme of a text that has none: a host name or address in
     * front of a port ("example.com" of "example.com:8080", "localhost", "192.168.0.1"), or
     * anything that is not a well-formed scheme.
     */
    public static boolean isInvalidScheme(String scheme) {
        if (scheme == null || scheme.length() == 0) {
            return false;
        }
        return !SCHEME.matcher(scheme).matches() || scheme.indexOf('.') >= 0
                || "localhost".equalsIgnoreCase(scheme);
    }

    /**
     * True when the text, taken without a scheme, begins with a host: a domain name with a
     * suffix, an IPv4 address or localhost (e.g. "example.com:8080/a", "10.0.0.1").
     */
    public static boolean isHostAddress(String text) {
        return hasDomainSuffix(text) || isLocalAddress(text);
    }

    /**
     * True when the text begins with a domain name that ends in a suffix such as ".com", the
     * domain ending at the first ':', '/', '?' or '#'.
     */
    public static boolean hasDomainSuffix(String text) {
        String host = leadingHost(text);
        return DOMAIN.matcher(host).matches() && !IPV4.matcher(host).matches();
    }

    /**
     * True when the text begins with localhost or an IPv4 address.
     */
    public static boolean isLocalAddress(String text) {
        String host = leadingHost(text);
        return "localhost".equalsIgnoreCase(host) || IPV4.matcher(host).matches();
    }

    /** The text up to the first ':', '/', '?' or '#'. */
    private static String leadingHost(String text) {
        if (text == null) {
            return "";
        }
        String s = text.trim();
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':' || c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return s.substring(0, end);
    }

    /**
     * The host of a URL in lower case ("www.example.com" for "https://www.example.com/a"). A URL
     * without a scheme is read as http. Empty when there is no host.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String s = url.trim();
        if (!hasExplicitScheme(s)) {
            s = "http://" + s;
        }
        String host = Uri.parse(s).getHost();
        return host == null ? "" : host.toLowerCase(Locale.US);
    }

    /**
     * The URL without its scheme and a leading "www.", cut to at most 30 characters.
     */
    public static String getShortUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int index = s.indexOf("://");
        if (index > 0 && hasExplicitScheme(s)) {
            s = s.substring(index + 3);
        }
        if (s.startsWith("www.")) {
            s = s.substring(4);
        }
        if (s.length() > SHORT_URL_LENGTH) {
            s = s.substring(0, SHORT_URL_LENGTH);
        }
        return s;
    }

    /**
     * The file suffix of the last path segment of a URL with its dot (".zip"), or "" when it has
     * none. Query and fragment are ignored.
     */
    public static String getFileSuffix(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * The text cut with an ellipsis at the end so that it fits the view's lines at its present
     * width. The text comes back whole while the view has no width yet.
     */
    public static CharSequence ellipsizeEnd(String text, TextView view) {
        if (text == null) {
            return "";
        }
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        if (width <= 0) {
            return text;
        }
        int lines = view.getMaxLines();
        if (lines <= 0 || lines == Integer.MAX_VALUE) {
            lines = 1;
        }
        return TextUtils.ellipsize(text, view.getPaint(), (float) width * lines,
                TextUtils.TruncateAt.END);
    }
}
