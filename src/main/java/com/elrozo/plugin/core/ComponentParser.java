/*
 * Builds, from an APK's binary manifest, a table of component type to component name to intent
 * filters, and finds the first component that takes an intent. parse must run before match or
 * matchResult, or the lookups find no components. The one ParseInfo keeps its entries across
 * calls, so parsing a second APK adds names to the first or replaces them. Matching walks
 * components in manifest order and each component's filters in order; filter priority plays no
 * part.
 */
package com.elrozo.plugin.core;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.elrozo.plugin.reflect.Reflect;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the intent filters of a plug-in's components from the AndroidManifest.xml in its APK, as
 * the archive's PackageInfo carries none, and matches intents against them.
 */
public class ComponentParser {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The filters of each component, by component type ("activity", "service", "receiver"). */
    public static class ParseInfo {
        /**
         * Insertion-ordered maps keep the manifest order that "first match" depends on. A
         * component name seen twice replaces the earlier filter list.
         */
        private final Map<String, Map<String, List<IntentFilter>>> components =
                new LinkedHashMap<String, Map<String, List<IntentFilter>>>();

        /**
         * Creates and stores an empty map on first use, so an unknown type yields an empty map
         * instead of null; a mere read therefore adds an entry.
         */
        Map<String, List<IntentFilter>> of(String type) {
            Map<String, List<IntentFilter>> map = components.get(type);
            if (map == null) {
                map = new LinkedHashMap<String, List<IntentFilter>>();
                components.put(type, map);
            }
            return map;
        }

        /**
         * Null for a receiver not in the manifest, but an empty list for one declared without any
         * intent-filter.
         */
        public List<IntentFilter> getReceiver(String name) {
            return of("receiver").get(name);
        }
    }

    /** A filter that matched, and the name of the component that declares it. */
    public static class ParserResult {
        public final IntentFilter filter;
        public final String name;

        ParserResult(IntentFilter filter, String name) {
            this.filter = filter;
            this.name = name;
        }
    }

    private final ParseInfo parseInfo = new ParseInfo();

    public ParseInfo getParseInfo() {
        return parseInfo;
    }

    /** Reads the manifest of the APK at apkPath. */
    public void parse(String apkPath) throws Exception {
        AssetManager assets = AssetManager.class.newInstance();
        XmlResourceParser parser = null;
        try {
            // addAssetPath is hidden API, hence the reflective call. It returns the cookie that
            // identifies the APK in this AssetManager, and openXmlResourceParser needs that cookie
            // to read the APK's manifest rather than another one.
            int cookie = Reflect.on(assets).call("addAssetPath", apkPath).<Integer>get();
            parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
            List<IntentFilter> filters = null;
            IntentFilter filter = null;
            // One pass over start tags. A component tag opens a new filter list, and action,
            // category and data attach to the most recent intent-filter.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("activity".equals(tag) || "activity-alias".equals(tag) || "service".equals(tag)
                        || "receiver".equals(tag)) {
                    filters = new ArrayList<IntentFilter>();
                    // activity-alias entries are stored with activities under "activity", keyed by
                    // the alias's own name.
                    parseInfo.of(tag.startsWith("activity") ? "activity" : tag)
                            .put(parser.getAttributeValue(ANDROID_NS, "name"), filters);
                } else if ("intent-filter".equals(tag) && filters != null) {
                    filter = new IntentFilter();
                    // Priority defaults to 0 when absent. It is stored on the filter, but
                    // matchResult does not order by it.
                    filter.setPriority(parser.getAttributeIntValue(ANDROID_NS, "priority", 0));
                    filters.add(filter);
                } else if (filter != null && "action".equals(tag)) {
                    filter.addAction(parser.getAttributeValue(ANDROID_NS, "name"));
                } else if (filter != null && "category".equals(tag)) {
                    filter.addCategory(parser.getAttributeValue(ANDROID_NS, "name"));
                } else if (filter != null && "data".equals(tag)) {
                    addData(filter, parser);
                }
            }
        } finally {
            if (parser != null) {
                parser.close();
            }
            // Both the parser and the AssetManager are closed even when parsing throws; the
            // exception still reaches the caller.
            assets.close();
        }
    }

    /**
     * Each attribute is added on its own, so a data tag with a port but no host adds nothing.
     * addDataType can throw MalformedMimeTypeException, one reason the method declares Exception.
     */
    private static void addData(IntentFilter filter, XmlResourceParser parser) throws Exception {
        String scheme = parser.getAttributeValue(ANDROID_NS, "scheme");
        String host = parser.getAttributeValue(ANDROID_NS, "host");
        String mimeType = parser.getAttributeValue(ANDROID_NS, "mimeType");
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (host != null) {
            filter.addDataAuthority(host, parser.getAttributeValue(ANDROID_NS, "port"));
        }
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
    }

    /** The name of the first component of that type whose filters take the intent, or null. */
    public String match(String type, Intent intent) {
        ParserResult result = matchResult(type, intent);
        return result == null ? null : result.name;
    }

    public ParserResult matchResult(String type, Intent intent) {
        for (Map.Entry<String, List<IntentFilter>> component : parseInfo.of(type).entrySet()) {
            for (IntentFilter filter : component.getValue()) {
                // IntentFilter.match returns a negative NO_MATCH code on failure and a positive
                // match category on success, so >= 0 means accepted; the last argument is only a
                // log tag. Example: a filter with action "a" and scheme "x" given an intent with
                // action "a" and no data gives NO_MATCH_DATA, so the loop goes on to the next
                // filter.
                if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "ComponentParser") >= 0) {
                    return new ParserResult(filter, component.getKey());
                }
            }
        }
        // Also reached for a type that no parsed manifest declared.
        return null;
    }
}
