package com.mx.garralia.pwdmaster.autofill.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reduces page addresses to the domains saved logins are matched by: the registrable domain
 * ("mail.example.co.uk" gives "example.co.uk"), the match domains of a page and its path domain
 * (the address up to the last '/' of its path). Two-level public suffixes come from a built-in
 * list plus the common database's mx_top_level_domain table.
 */
public class AutofillCleaner {
    private static final String TAG = "AutofillCleaner";
    private static AutofillCleaner instance;

    private static final String[] BUILT_IN_SUFFIXES = {
            "com.cn", "net.cn", "org.cn", "gov.cn", "edu.cn", "ac.cn",
            "co.uk", "org.uk", "ac.uk", "gov.uk", "co.jp", "ne.jp", "or.jp", "ac.jp",
            "com.au", "net.au", "org.au", "co.nz", "co.kr", "or.kr", "com.tw", "com.hk",
            "com.br", "com.mx", "com.ar", "co.in", "co.id", "com.sg", "com.my", "co.za",
            "com.tr", "com.ru", "com.ua", "co.il", "com.vn", "com.ph"};

    private Set<String> suffixes;

    public static synchronized AutofillCleaner getInstance() {
        if (instance == null) {
            instance = new AutofillCleaner();
        }
        return instance;
    }

    private AutofillCleaner() {
    }

    /**
     * Drops the loaded suffix list, so the next lookup reads mx_top_level_domain again (run after
     * the common database created or changed that table).
     */
    public synchronized void clean() {
        suffixes = null;
        Logger.logDebug(TAG, "suffix cache cleared");
    }

    private synchronized Set<String> getSuffixes() {
        if (suffixes == null) {
            Set<String> set = new HashSet<String>(Arrays.asList(BUILT_IN_SUFFIXES));
            Cursor cursor = null;
            try {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
                if (db != null) {
                    cursor = db.rawQuery("SELECT tld_name FROM mx_top_level_domain", null);
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        if (!TextUtils.isEmpty(name)) {
                            set.add(name.toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
            } catch (RuntimeException e) {
                Logger.logDebug(TAG, "no top level domain table: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            suffixes = set;
        }
        return suffixes;
    }

    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        return host == null ? null : host.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The registrable domain of the url's host ("www.example.com" gives "example.com"). An IP
     * address or a single-label host is returned whole; null when the url has no host.
     */
    public String getDomain(String url) {
        String host = hostOf(url);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (host.matches("[0-9.]+") || host.indexOf('.') < 0) {
            return host;
        }
        String[] parts = host.split("\\.");
        int n = parts.length;
        if (n <= 2) {
            return host;
        }
        String lastTwo = parts[n - 2] + "." + parts[n - 1];
        if (getSuffixes().contains(lastTwo)) {
            return parts[n - 3] + "." + lastTwo;
        }
        return lastTwo;
    }

    /**
     * The domains whose saved logins may fill the page: its registrable domain, and its full host
     * when that differs. Empty for an address without host.
     */
    public List<String> getMatchDomains(String url) {
        List<String> domains = new ArrayList<String>();
        String domain = getDomain(url);
        if (!TextUtils.isEmpty(domain)) {
            domains.add(domain);
            String host = hostOf(url);
            if (host != null && !host.equals(domain)) {
                domains.add(host);
            }
        }
        return domains;
    }

    /**
     * The address without query, fragment and last path segment:
     * "https://a.example.com/user/login.php?x=1" gives "https://a.example.com/user/". Null for an
     * address without host.
     */
    public String getPathDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "http" : uri.getScheme();
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            path = "/";
        } else {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        }
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ENGLISH) + path;
    }
}
