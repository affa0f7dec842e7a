/*
 * Replacement for the outside ad-block engine (not served by any registry). It keeps the listed
 * filter subscriptions, downloads and parses their EasyList-style rules (`||host^` domain anchors,
 * `|` start/end anchors, `*` and `^` wildcards, `/regex/`, `@@` exceptions, `!` comments; element
 * hiding rules and `$` options are left out), decides whether a URL is blocked and counts the blocked
 * requests. Downloaded lists are cached in files/patterns.ini. The acceptable-ads list
 * (exceptionrules.txt) takes part only while acceptable ads are enabled.
 */
package org.galvovo.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mx.brisarex.dataurl.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The filtering engine: subscriptions, rules, decisions and the blocked-request count. */
public final class GalvoVo {

    public static final String ACTION_SUBSCRIPTION_STATUS = "org.galvovo.android.subscription.status";
    public static final String ACTION_SERVICE_STATE_CHANGED = "org.galvovo.android.SERVICE_STATE_CHANGED";
    public static final String ACTION_PROXY_FAILURE = "org.galvovo.android.PROXY_FAILURE";

    static final String STATUS_NEVER = "synchronize_never";
    static final String STATUS_ERROR = "synchronize_connection_error";
    static final String STATUS_LAST_AT = "synchronize_last_at";

    private static final String LOGTAG = "GalvoVo";
    private static final String PATTERNS_FILE = "patterns.ini";
    private static final String ACCEPTABLE_ADS_LIST = "exceptionrules.txt";
    private static final long UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final int DECISION_CACHE_SIZE = 500;

    /** The list offered when nothing is listed yet. */
    private static final String[][] RECOMMENDED = {
        {"EasyList", "https://easylist-downloads.galvovo.org/easylist.txt", "EasyList authors",
            "https://easylist-downloads.galvovo.org/"},
    };

    /** One rule: a pattern over the whole URL, blocking or allowing. */
    static final class Filter {
        final Pattern pattern;
        final boolean exception;

        Filter(Pattern pattern, boolean exception) {
            this.pattern = pattern;
            this.exception = exception;
        }
    }

    /** A listed subscription with its downloaded rules. */
    private static final class ListState {
        final Subscription subscription;
        List<String> lines = new ArrayList<String>();
        long lastSuccess;
        boolean failed;

        ListState(Subscription subscription) {
            this.subscription = subscription;
        }
    }

    private static GalvoVo sInstance;

    private Context mContext;
    private volatile boolean mFilteringEnabled;
    private volatile boolean mAcceptableAdsEnabled = true;
    private volatile boolean mServiceRunning;
    private boolean mEngineStarted;
    private final AtomicInteger mBlockedRequestCount = new AtomicInteger();
    private long mLastBlockedRequestCount;
    private final Map<String, ListState> mLists = new LinkedHashMap<String, ListState>();
    private final Set<String> mStatusWatched = new HashSet<String>();
    private volatile List<Filter> mBlocking = new ArrayList<Filter>();
    private volatile List<Filter> mExceptions = new ArrayList<Filter>();
    private final Map<String, Boolean> mDecisions = new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > DECISION_CACHE_SIZE;
        }
    };

    private GalvoVo() {
    }

    public static synchronized GalvoVo getInstance() {
        if (sInstance == null) {
            sInstance = new GalvoVo();
        }
        return sInstance;
    }

    public synchronized void setApplicationContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The count kept from earlier sessions; {@link #clearBlockedRequestCount()} adds to it. */
    public synchronized void setLastBlockedRequestCount(long count) {
        mLastBlockedRequestCount = count;
    }

    /** Loads the cached lists once. */
    public synchronized void startEngine() {
        if (mEngineStarted) {
            return;
        }
        mEngineStarted = true;
        loadPatterns();
        rebuildFilters();
    }

    public void setFilteringEnabled(boolean enabled) {
        mFilteringEnabled = enabled;
    }

    public synchronized void setAcceptableAdsEnabled(boolean enabled) {
        if (mAcceptableAdsEnabled != enabled) {
            mAcceptableAdsEnabled = enabled;
            rebuildFilters();
        }
    }

    public boolean isServiceRunning() {
        return mServiceRunning;
    }

    void setServiceRunning(boolean running) {
        mServiceRunning = running;
    }

    /** The recommended lists; the first one is listed when nothing is listed yet. */
    public synchronized Subscription[] getRecommendedSubscriptions() {
        Subscription[] recommended = new Subscription[RECOMMENDED.length];
        for (int i = 0; i < RECOMMENDED.length; i++) {
            Subscription s = new Subscription();
            s.title = RECOMMENDED[i][0];
            s.url = RECOMMENDED[i][1];
            s.author = RECOMMENDED[i][2];
            s.homepage = RECOMMENDED[i][3];
            recommended[i] = s;
        }
        if (mLists.isEmpty()) {
            mLists.put(recommended[0].url, new ListState(recommended[0]));
        }
        return recommended;
    }

    /** The listed subscriptions in the order they were added, or null when none is listed. */
    public synchronized Subscription[] getListedSubscriptions() {
        if (mLists.isEmpty()) {
            return null;
        }
        Subscription[] listed = new Subscription[mLists.size()];
        int i = 0;
        for (ListState state : mLists.values()) {
            listed[i++] = state.subscription;
        }
        return listed;
    }

    /** Lists the subscription at url (once); its rules come with the next update. */
    public synchronized void setSubscription(String url) {
        if (!mLists.containsKey(url)) {
            Subscription s = new Subscription();
            s.url = url;
            s.title = url.substring(url.lastIndexOf('/') + 1);
            mLists.put(url, new ListState(s));
        }
    }

    /** Asks for status broadcasts of the subscription at url; a known status is sent at once. */
    public void updateSubscriptionStatus(String url) {
        ListState state;
        synchronized (this) {
            mStatusWatched.add(url);
            state = mLists.get(url);
        }
        if (state != null && (state.lastSuccess > 0 || state.failed)) {
            broadcastStatus(state);
        }
    }

    /** Downloads the lists that were never downloaded or are older than a day. */
    public void checkUpdates() {
        update(false);
    }

    /** Downloads every listed subscription again. */
    public void refreshSubscriptions() {
        update(true);
    }

    public int getBlockedRequestCount() {
        return mBlockedRequestCount.get();
    }

    /** Moves the session count into the count of earlier sessions. */
    public synchronized void clearBlockedRequestCount() {
        mLastBlockedRequestCount += mBlockedRequestCount.getAndSet(0);
    }

    /** Forgets the decisions made so far, so that new rules apply to every URL. */
    public synchronized void clearEngineCachedFilters() {
        mDecisions.clear();
    }

    /**
     * Whether a request for url is blocked: some blocking rule matches and no exception does.
     * Counts each blocked request. Nothing is blocked while filtering is off.
     */
    public boolean matches(String url) {
        if (!mFilteringEnabled || url == null) {
            return false;
        }
        Boolean decision;
        synchronized (this) {
            decision = mDecisions.get(url);
        }
        if (decision == null) {
            decision = decide(url, mBlocking, mExceptions);
            synchronized (this) {
                mDecisions.put(url, decision);
            }
        }
        if (decision) {
            mBlockedRequestCount.incrementAndGet();
        }
        return decision;
    }

    static boolean decide(String url, List<Filter> blocking, List<Filter> exceptions) {
        for (Filter filter : blocking) {
            if (filter.pattern.matcher(url).find()) {
                for (Filter exception : exceptions) {
                    if (exception.pattern.matcher(url).find()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Parses one list line; null for comments, headers, element hiding and broken rules. */
    static Filter parse(String line) {
        String rule = line.trim();
        if (rule.isEmpty() || rule.startsWith("!") || rule.startsWith("[")
                || rule.contains("##") || rule.contains("#@#") || rule.contains("#?#")) {
            return null;
        }
        boolean exception = rule.startsWith("@@");
        if (exception) {
            rule = rule.substring(2);
        }
        int dollar = rule.lastIndexOf('$');
        if (dollar >= 0 && rule.indexOf('/', dollar) < 0) {
            rule = rule.substring(0, dollar);
        }
        if (rule.isEmpty()) {
            return null;
        }
        String regex;
        if (rule.length() > 2 && rule.startsWith("/") && rule.endsWith("/")) {
            regex = rule.substring(1, rule.length() - 1);
        } else {
            regex = toRegex(rule);
        }
        try {
            return new Filter(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), exception);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    private static String toRegex(String rule) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int end = rule.length();
        if (rule.startsWith("||")) {
            // Scheme, then the host itself or any subdomain of it.
            regex.append("^[a-z][a-z0-9+.-]*://(?:[^/?#]*\\.)?");
            start = 2;
        } else if (rule.startsWith("|")) {
            regex.append('^');
            start = 1;
        }
        boolean endAnchor = end > start && rule.charAt(end - 1) == '|';
        if (endAnchor) {
            end--;
        }
        for (int i = start; i < end; i++) {
            char c = rule.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '^') {
                regex.append("(?:[^\\w\\-.%]|$)");
            } else if ("\\.+?()[]{}|$".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        if (endAnchor) {
            regex.append('$');
        }
        return regex.toString();
    }

    private void update(boolean force) {
        List<ListState> lists;
        synchronized (this) {
            lists = new ArrayList<ListState>(mLists.values());
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ListState state : lists) {
            if (!force && state.lastSuccess > 0 && now - state.lastSuccess < UPDATE_INTERVAL_MS) {
                continue;
            }
            String body = HttpClient.getString(state.subscription.url);
            synchronized (this) {
                if (body == null) {
                    state.failed = true;
                } else {
                    state.lines = new ArrayList<String>(Arrays.asList(body.split("\r?\n")));
                    state.lastSuccess = System.currentTimeMillis();
                    state.failed = false;
                    readTitle(state);
                    changed = true;
                }
            }
            boolean watched;
            synchronized (this) {
                watched = mStatusWatched.contains(state.subscription.url);
            }
            if (watched) {
                broadcastStatus(state);
            }
        }
        if (changed) {
            synchronized (this) {
                rebuildFilters();
                savePatterns();
            }
        }
    }

    /** Takes the "! Title: ..." header of a list as the subscription title. */
    private static void readTitle(ListState state) {
        for (String line : state.lines) {
            if (line.startsWith("! Title:")) {
                state.subscription.title = line.substring("! Title:".length()).trim();
                return;
            }
        }
    }

    private void rebuildFilters() {
        List<Filter> blocking = new ArrayList<Filter>();
        List<Filter> exceptions = new ArrayList<Filter>();
        for (ListState state : mLists.values()) {
            if (!mAcceptableAdsEnabled && state.subscription.url.endsWith(ACCEPTABLE_ADS_LIST)) {
                continue;
            }
            for (String line : state.lines) {
                Filter filter = parse(line);
                if (filter != null) {
                    (filter.exception ? exceptions : blocking).add(filter);
                }
            }
        }
        mBlocking = blocking;
        mExceptions = exceptions;
        mDecisions.clear();
    }

    private void broadcastStatus(ListState state) {
        Context context;
        synchronized (this) {
            context = mContext;
        }
        if (context == null) {
            return;
        }
        String status = state.failed ? STATUS_ERROR : state.lastSuccess > 0 ? STATUS_LAST_AT : STATUS_NEVER;
        Intent intent = new Intent(ACTION_SUBSCRIPTION_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("time", state.lastSuccess);
        intent.putExtra("url", state.subscription.url);
        context.sendBroadcast(intent);
    }

    private File patternsFile() {
        return mContext == null ? null : new File(mContext.getFilesDir(), PATTERNS_FILE);
    }

    /**
     * patterns.ini: per list a "[Subscription]" section (url, title, lastSuccess) followed by a
     * "[Subscription filters]" section with the list's lines.
     */
    private void savePatterns() {
        File file = patternsFile();
        if (file == null) {
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (ListState state : mLists.values()) {
                if (state.lastSuccess == 0) {
                    continue;
                }
                out.write("[Subscription]\nurl=" + state.subscription.url + "\ntitle="
                        + state.subscription.title + "\nlastSuccess=" + state.lastSuccess
                        + "\n[Subscription filters]\n");
                for (String line : state.lines) {
                    if (!line.startsWith("[")) {
                        out.write(line + "\n");
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "saving " + file + " failed: " + e);
        }
    }

    private void loadPatterns() {
        File file = patternsFile();
        if (file == null || !file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            ListState state = null;
            boolean inFilters = false;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("[Subscription]")) {
                    state = null;
                    inFilters = false;
                } else if (line.equals("[Subscription filters]")) {
                    inFilters = state != null;
                } else if (inFilters) {
                    state.lines.add(line);
                } else if (line.startsWith("url=")) {
                    String url = line.substring(4);
                    setSubscription(url);
                    state = mLists.get(url);
                    state.lines = new ArrayList<String>();
                } else if (state != null && line.startsWith("title=")) {
                    state.subscription.title = line.substring(6);
                } else if (state != null && line.startsWith("lastSuccess=")) {
                    state.lastSuccess = Long.parseLong(line.substring(12));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(LOGTAG, "reading " + file + " failed: " + e);
        }
    }
}
