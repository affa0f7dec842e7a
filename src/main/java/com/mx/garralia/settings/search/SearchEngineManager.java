/*
 * Holds a fixed list of four engines, built once in the private constructor of a lazily created
 * singleton, and maps stored preference values to engines. Reads go through getCurrentEngine,
 * which falls back to a language-based default when the stored value is missing or not in the
 * list. setEngine stores only values found in the list. getEngineNames and getEngineValues are
 * built in list order, so their indices line up and can back a single choice list.
 */
package com.mx.garralia.settings.search;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The search engines the address bar can use. The chosen engine's value is kept in the default
 * preferences under the search engine settings key.
 */
public class SearchEngineManager {

    /**
     * One engine: its label, the value stored in the preferences and its query url with a %s
     * where the encoded words go.
     */
    public static class SearchEngine {
        private final String mName;
        private final String mValue;
        private final String mUrlTemplate;

        public SearchEngine(String name, String value, String urlTemplate) {
            mName = name;
            mValue = value;
            mUrlTemplate = urlTemplate;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        public String getSearchUrl(String words) {
            // Example: " a b " is trimmed to "a b", encoded to "a%20b" and put in place of %s. A
            // null input gives an empty query. Locale.ENGLISH keeps the formatting independent of
            // the device locale.
            return String.format(Locale.ENGLISH, mUrlTemplate, Uri.encode(words == null ? "" : words.trim()));
        }
    }

    /**
     * The order of this list sets the order of the name and value arrays and decides which engine
     * findEngine meets first.
     */
    private final List<SearchEngine> mEngines = new ArrayList<>();

    private static SearchEngineManager sInstance;

    public static synchronized SearchEngineManager getInstance() {
        if (sInstance == null) {
            sInstance = new SearchEngineManager();
        }
        return sInstance;
    }

    private SearchEngineManager() {
        // Values must be unique, because findEngine returns the first engine whose value matches.
        mEngines.add(new SearchEngine("Baidu", "baidu", "https://m.baidu.com/s?word=%s"));
        mEngines.add(new SearchEngine("Google", "google", "https://www.google.com/search?q=%s"));
        mEngines.add(new SearchEngine("Bing", "bing", "https://www.bing.com/search?q=%s"));
        mEngines.add(new SearchEngine("Yandex", "yandex", "https://yandex.ru/search/?text=%s"));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext());
    }

    private String prefKey() {
        return AppContext.getAppContext().getString(R.string.pref_key_header_search_engine);
    }

    /**
     * Baidu in Chinese, Yandex in Russian, Google elsewhere.
     */
    public SearchEngine getDefaultEngine() {
        // The language is read at each call, so a device language change takes effect without
        // restarting.
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            return findEngine("baidu");
        } else if ("ru".equals(language)) {
            return findEngine("yandex");
        }
        return findEngine("google");
    }

    public SearchEngine getCurrentEngine() {
        // A missing value, or a stored value that is no longer in the list, makes findEngine
        // return null, which selects the default.
        SearchEngine engine = findEngine(prefs().getString(prefKey(), null));
        return engine != null ? engine : getDefaultEngine();
    }

    /**
     * Selects the engine with this value; an unknown value is ignored.
     */
    public void setEngine(String value) {
        // For an unknown or null value nothing is written and the earlier choice stays in effect.
        if (findEngine(value) != null) {
            prefs().edit().putString(prefKey(), value).apply();
        }
    }

    public String[] getEngineNames() {
        // The array is indexed like mEngines, so entry i here matches entry i of getEngineValues.
        String[] names = new String[mEngines.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mEngines.get(i).getName();
        }
        return names;
    }

    public String[] getEngineValues() {
        String[] values = new String[mEngines.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = mEngines.get(i).getValue();
        }
        return values;
    }

    /**
     * The current engine's url for these words.
     */
    public String getSearchUrl(String words) {
        return getCurrentEngine().getSearchUrl(words);
    }

    private SearchEngine findEngine(String value) {
        // A null value skips the search and returns null.
        if (value != null) {
            for (SearchEngine engine : mEngines) {
                if (engine.getValue().equals(value)) {
                    return engine;
                }
            }
        }
        return null;
    }
}
