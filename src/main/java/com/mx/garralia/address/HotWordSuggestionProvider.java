/*
 * Supplies hot-word suggestions that do not depend on the typed input, using one of three sources
 * chosen when the provider is constructed. Each source follows the same cycle. getHotWords first
 * reads a private cache file that is less than one day old. If that yields nothing, it fetches
 * over HTTP on the calling thread; otherwise it returns the cached list and refreshes in the
 * background. fetch writes the raw response to the cache file and then parses that same text, so
 * later calls see the new data. The sources differ mainly in response format: XML for
 * BaiduHotWordSource, a JSON array for GoogleHotWordSource and a JSON object for
 * TrendsHotWordSource.
 */
package com.mx.garralia.address;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.SuggestionProvider;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HotWordSuggestionProvider implements SuggestionProvider {
    public static final String HOTWORD_URL_KEY = "hotword_url_key";
    private static final String LOGTAG = "MxHotWordSuggestionProvider";
    /**
     * Chosen once per provider instance, so a later change to the preference or the language
     * affects only providers built afterwards.
     */
    private HotWordSource source = createSource();

    /**
     * Chinese plus a stored value of "baidu" selects the XML source. Chinese with any other value,
     * including the empty default, selects TrendsHotWordSource. Every other language gets
     * GoogleHotWordSource.
     */
    public HotWordSource createSource() {
        String url = PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext()).getString(HOTWORD_URL_KEY, "");
        if (AppConfig.language.equals("zh"))
            return url.equals("baidu") ? new BaiduHotWordSource() : new TrendsHotWordSource();
        else
            return new GoogleHotWordSource();
    }

    /**
     * The input is ignored: every query gets the same hot-word list, which may be null or empty
     * when neither the cache nor the network produced data.
     */
    @Override
    public List<Suggestion> getSuggestions(String input) {
        return source != null ? source.getHotWords() : null;
    }

    /**
     * Implementations return null when there is no usable cache and fetching added nothing, or an
     * empty list when parsing found no entries.
     */
    public interface HotWordSource {
        ArrayList<Suggestion> getHotWords();
    }

    public class BaiduHotWordSource implements HotWordSource {
        /**
         * Cache file in the app's private files directory; fetch writes it and loadCache reads it.
         */
        private static final String HOTWORD_FILE = "baidu_hotword.txt";
        private ArrayList<Suggestion> hotWords = new ArrayList<>();

        public String getUrl() {
            return "http://top.baidu.com/xml?b=1";
        }

        /**
         * Downloads synchronously, so it blocks whichever thread calls it; getHotWords calls it
         * either directly or through BackgroundExecutor.
         */
        public void fetch() {
            String url = getUrl();
            try {
                String xml;
                byte[] content = HttpClient.getBytes(url);
                // The response is decoded as gb2312, but the cache is written with the platform
                // default charset, which FileReader in loadCache also uses, so the cached copy
                // reads back correctly.
                xml = new String(content, "gb2312");
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);
                if (xml != null) {
                    FileUtils.writeBytes(xml.getBytes(), cacheFile.getAbsolutePath());
                    // Parses the downloaded text directly instead of rereading the file just
                    // written. Any exception, for example from a missing response or a failed
                    // write, is printed and leaves hotWords as it was.
                    hotWords = loadCache(xml);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Non-empty text is parsed as is. With null or empty text, the cache file is used only if
         * it was modified less than DAY_IN_MILLIS (24 hours) ago. For example, a file written 25
         * hours earlier is ignored and null is returned, which makes getHotWords fetch.
         */
        private ArrayList<Suggestion> loadCache(String xml) {
            Reader reader = null;
            if (!TextUtils.isEmpty(xml)) {
                reader = new StringReader(xml);
            } else {
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);
                if (cacheFile.exists()) {
                    long lastModified = cacheFile.lastModified();
                    if (System.currentTimeMillis() - lastModified < DateUtils.DAY_IN_MILLIS) {
                        try {
                            reader = new FileReader(cacheFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Null means no usable data, as opposed to an empty list from parsing; getHotWords
            // handles both by fetching.
            return reader != null ? parse(reader) : null;
        }

        /**
         * Parses the hot word XML: every "keyword" element becomes an item whose title comes
         * from its "key" text and whose link comes from its "detailurl" text.
         */

        private ArrayList<Suggestion> parse(Reader reader) {
            // Items gathered before an exception are still returned, so malformed XML yields a
            // partial list rather than null.
            ArrayList<Suggestion> items = new ArrayList<>();
            try {
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(reader);
                int eventType = xmlPullParser.getEventType();
                HotWordItem item = null;
                // Holds the names of the open elements so that each TEXT event is attributed to
                // its innermost enclosing element.
                Stack<String> stack = new Stack<>();
                while (XmlPullParser.END_DOCUMENT != eventType) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            stack.push(xmlPullParser.getName());
                            if ("keyword".equals(stack.peek())) {
                                // An item is started at each keyword start tag and added to the
                                // result only at the matching end tag.
                                item = new HotWordItem();
                            }
                            break;
                        case XmlPullParser.TEXT: {
                            if ("key".equals(stack.peek())) {
                                String title = xmlPullParser.getText();
                                if (item != null)
                                    item.setTitle(title);
                            } else if ("detailurl".equals(stack.peek())) {
                                String url3 = xmlPullParser.getText();
                                if (item != null)
                                    item.url3 = url3;
                            }
                        }
                        break;
                        case XmlPullParser.END_TAG:
                            // The check runs before the pop so that peek still sees the name of
                            // the element being closed; the pop keeps the stack balanced with the
                            // START_TAG pushes.
                            if ("keyword".equals(stack.peek())) {
                                if (item != null)
                                    items.add(item);
                            }
                            stack.pop();
                            break;
                    }
                    eventType = xmlPullParser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closed whether or not parsing succeeded, so callers hand ownership of the
                    // reader to parse.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        @Override
        public ArrayList<Suggestion> getHotWords() {
            // The cache is reread on every call, replacing whatever an earlier background fetch
            // stored in the field.
            hotWords = loadCache(null);
            if (hotWords == null || hotWords.size() == 0) {
                // With no fresh cache, the caller waits for the download and gets its result
                // directly.
                fetch();
            } else {
                // Otherwise the cached list is returned at once, and the background fetch updates
                // the file and field only for later calls.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                });
            }
            return hotWords;
        }


    }

    public class GoogleHotWordSource implements HotWordSource {
        private static final String HOTWORD_FILE = "google_hotword.txt";

        private ArrayList<Suggestion> hotWords = new ArrayList<>();

        public String getUrl() {
            // Country and language are read from AppConfig each time the URL is built.
            return "http://trends.example/trends/get_trends.php?country=" + AppConfig.country + "&language=" + AppConfig.language;
        }

        public void fetch() {
            String url = getUrl();
            try {
                String json = HttpClient.getString(url);
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);

                // A null or empty response leaves the cache file untouched, so the old file keeps
                // aging until it falls outside the one-day window.
                if (!TextUtils.isEmpty(json)) {
                    FileUtils.writeBytes(json.getBytes(), cacheFile.getAbsolutePath());
                    hotWords = loadCache(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same rules as the XML source: non-empty text is parsed directly; otherwise only a cache
         * file younger than DAY_IN_MILLIS is read, and null signals no usable data.
         */
        private ArrayList<Suggestion> loadCache(String json) {
            Reader reader = null;
            if (TextUtils.isEmpty(json)) {
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);
                if (cacheFile.exists()) {
                    long lastModified = cacheFile.lastModified();
                    if (System.currentTimeMillis() - lastModified < DateUtils.DAY_IN_MILLIS) {
                        try {
                            reader = new FileReader(cacheFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                reader = new StringReader(json);
            }
            return reader != null ? parse(reader) : null;
        }

        /**
         * Expects a JSON array of objects. optString turns a missing "title" or "link" into an
         * empty string. A JSONException, for example from a non-object element, ends the loop and
         * keeps the items gathered before it.
         */
        private ArrayList<Suggestion> parse(Reader reader) {
            ArrayList<Suggestion> items = new ArrayList<>();
            String text = null;
            try {
                text = readText(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(text)) {
                try {
                    JSONArray jsonArray = new JSONArray(text);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HotWordItem item = new HotWordItem();
                        item.setTitle(jsonObject.optString("title"));
                        item.url3 = jsonObject.optString("link");
                        items.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Closed here as well because readText can throw before reaching its own close.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Lines are joined without separators, which keeps JSON valid because JSON strings cannot
         * contain raw line breaks.
         */
        private String readText(Reader in) throws IOException {
            final BufferedReader reader = new BufferedReader(in);
            String line;
            final StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // Closing the BufferedReader also closes the wrapped reader.
            reader.close();
            return builder.toString();
        }

        @Override
        public ArrayList<Suggestion> getHotWords() {
            // Same cycle as the other sources: a synchronous fetch when the fresh cache is missing
            // or empty, otherwise a background refresh after returning the cached list.
            hotWords = loadCache(null);
            if (hotWords == null || hotWords.size() == 0) {
                fetch();
            } else {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                });
            }
            return hotWords;
        }
    }

    public class TrendsHotWordSource implements HotWordSource {
        private static final String HOTWORD_FILE = "maxthon_hotword.txt";
        private static final String KEY_MAXTHON_HOTWORD_QUERY = "query";
        private static final String KEY_MAXTHON_HOTWORD_NAME = "name";
        private static final String KEY_MAXTHON_HOTWORD = "trends";
        private ArrayList<Suggestion> hotWords = new ArrayList<>();
        /**
         * Upper bound on how many trends one parse returns.
         */
        private static final int PER_HOTWORD_COUNT = 20;

        public String getUrl() {
            return "http://trends-cn.example/trends/hots.php";
        }

        public void fetch() {
            String url = getUrl();
            String json = HttpClient.getString(url);
            try {
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);
                // Only a non-empty response is cached and parsed; an empty one leaves both the
                // file and hotWords unchanged.
                if (!TextUtils.isEmpty(json)) {
                    FileUtils.writeBytes(json.getBytes(), cacheFile.getAbsolutePath());
                    hotWords = loadCache(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the cache as one string through FileUtils.readFile. An empty file, like a stale or
         * missing one, leads to null and therefore to a fetch.
         */
        private ArrayList<Suggestion> loadCache(String json) {
            if (TextUtils.isEmpty(json)) {
                File cacheFile = AppContext.getAppContext().getFileStreamPath(HOTWORD_FILE);
                if (cacheFile.exists()) {
                    long lastModified = cacheFile.lastModified();
                    if (System.currentTimeMillis() - lastModified < DateUtils.DAY_IN_MILLIS) {
                        json = FileUtils.readFile(cacheFile.getPath());
                    }
                }
            }
            return !TextUtils.isEmpty(json) ? parseJson(json) : null;
        }

        private ArrayList<Suggestion> parseJson(String json) {
            ArrayList<Suggestion> items = new ArrayList<>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getJSONArray throws when "trends" is missing or not an array; the catch
                    // below then returns an empty list rather than null.
                    JSONArray jsonArray = jsonObject.getJSONArray(KEY_MAXTHON_HOTWORD);

                    int count = jsonArray.length();
                    // With more than 20 trends, a random start index is chosen and 20 consecutive
                    // entries are taken, wrapping with i % count. For example, count 50 and start
                    // 45 give indices 45..49 and then 0..14. With 20 or fewer, all entries are
                    // taken in order from 0.
                    int startIndex = count > PER_HOTWORD_COUNT ? (int) (Math.random() * (double) count) : 0;
                    int endIndex = count > PER_HOTWORD_COUNT ? startIndex + PER_HOTWORD_COUNT : count;

                    for (int i = startIndex; i < endIndex; ++i) {
                        JSONObject item = jsonArray.getJSONObject(i % count);
                        HotWordItem hotWordItem = new HotWordItem();
                        // getString throws if an entry lacks "name", and the catch then returns
                        // the entries parsed so far.
                        hotWordItem.setTitle(item.getString(KEY_MAXTHON_HOTWORD_NAME));
                        hotWordItem.category = 0;
                        hotWordItem.url3 = hotWordItem.query;
                        items.add(hotWordItem);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        @Override
        public ArrayList<Suggestion> getHotWords() {
            // Same cache-first cycle as the other sources; the random window is chosen anew on
            // each parse, so repeated calls can return different subsets.
            hotWords = loadCache(null);
            if (hotWords == null || hotWords.size() == 0) {
                fetch();
            } else {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                });
            }
            return hotWords;
        }
    }
}
