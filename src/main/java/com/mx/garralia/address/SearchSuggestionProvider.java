/*
 * Produces web-search suggestions for short typed text. getSuggestions screens the input and picks
 * one of three nested providers by the app language, and fetchSuggestions then drives that
 * provider. Each provider builds a request URL from the text, the response is fetched, and the
 * same provider parses it into BitmapSuggestion items. In each item, host is a quoted display
 * label and path is a results URL for that suggestion. Encoding and JSON failures end in fewer
 * items instead of an exception.
 */
package com.mx.garralia.address;

import android.text.TextUtils;

import com.mx.garralia.address.model.BitmapSuggestion;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.KeywordSuggestionProvider;
import com.mx.garralia.address.suggest.SuggestionProvider;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a remote suggestion service by AppConfig.language and turns its response into
 * BitmapSuggestion items. HttpClient.getString is called on the caller's thread.
 */
public class SearchSuggestionProvider implements SuggestionProvider
{
    
    @Override
    public List<Suggestion> getSuggestions(String filterKey)
    {
        List<Suggestion> suggestions = new ArrayList<Suggestion>(); 
        
        // Empty input gives an empty list, while input judged to be a URL gives null, so callers
        // must handle both.
        if (TextUtils.isEmpty(filterKey))
        {
            return suggestions;
        }
        
        boolean isKeyword = true;
        
        if (filterKey.startsWith("http://") || filterKey.length() > 10)
        {
            isKeyword = false;
        }
        
        if (!isKeyword)
            return null;
        
        String lauguage = AppConfig.language;
        // Only exact codes match: "zh" picks Baidu, "ru" picks Yandex, and any other value picks
        // Google.
        if (lauguage.equals("zh"))
        {
            // for china
            suggestions = fetchSuggestions(filterKey, new BaiduSuggestionProvider());
        }
        else if (lauguage.equals("ru"))
        {
            // for russian
            suggestions = fetchSuggestions(filterKey, new YandexSuggestionProvider());
        }else{
            // others
            suggestions = fetchSuggestions(filterKey, new GoogleSuggestionProvider());
        }
        return suggestions; 
    }
    
    /**
     * A fresh, stateless provider is made for each call. If getKeyword gave null or empty, no
     * request is sent and content stays null, which every parser here turns into an empty list.
     */
    private List<Suggestion> fetchSuggestions(String text, KeywordSuggestionProvider provider)
    {
        List<Suggestion> suggestion = new ArrayList<Suggestion>();
        String url = provider.getKeyword(text);
        
        String content = null;
        if (!TextUtils.isEmpty(url))
        {
            content = HttpClient.getString(url);
        }
        
        suggestion = provider.getRelatedSuggestions(content);
        
        return suggestion;
    }
    
    class GoogleSuggestionProvider implements KeywordSuggestionProvider
    {

        /**
         * getKeyword fills both placeholders: {searchTerms} with the UTF-8 URL-encoded text and
         * {lang} with the system language.
         */
        private final static String sGoogleSearchSuggestionUrl = "http://www.google.com.hk/complete/search?hl={lang}&client=android&q={searchTerms}";
        /**
         * The %s is filled with String.replace, not String.format, using the encoded suggestion
         * text.
         */
        private final static String sGoogleUrl = "http://www.google.com/search?client=YOUR_GOOGLE_CLIENT&channel=t8&q=%s";

        @Override
        public String getKeyword(String searchContent)
        {
            String sug = sGoogleSearchSuggestionUrl;
            try
            {
                // For "a b" the query ends q=a+b. A failed encode returns null, which stops the
                // request in fetchSuggestions.
                sug = sug.replace("{searchTerms}", URLEncoder.encode(searchContent, "UTF-8"));
                sug = sug.replace("{lang}", AppConfig.getSystemLanguage());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                sug = null;
            }
            return sug;
        }

        @Override
        public List<Suggestion> getRelatedSuggestions(String content)
        {
            List<Suggestion> googleSuggestions = new ArrayList<Suggestion>();
            if (!TextUtils.isEmpty(content))
            {
                try
                {
                    // The reply must be a JSON array whose element at index 1 is an array of
                    // strings; ["ab",["abc","abd"]] gives two items.
                    JSONArray googleResultJsonArray = new JSONArray(content);
                    JSONArray googleContentArray = googleResultJsonArray.getJSONArray(1);
                    for (int i = 0; i < googleContentArray.length(); i++)
                    {
                        BitmapSuggestion item = new BitmapSuggestion();
                        item.setUrl(googleContentArray.getString(i));
                        item.host = "Google " + "\"" + item.url2 + "\"";
                        try
                        {
                            // If encoding fails, the item is skipped rather than added without a
                            // path.
                            item.path = sGoogleUrl.replace("%s", URLEncoder.encode(item.url2, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            continue;
                        }
                        googleSuggestions.add(item);
                    }

                }
                catch (JSONException e)
                {
                    // A parse error ends the loop but keeps the items already added.
                    Logger.logWarn("UrlSuggestionProvider", "parse google suggestion." + e);
                }
            }

            return googleSuggestions;
        }
        
    }

    class YandexSuggestionProvider implements KeywordSuggestionProvider
    {
        // yandex
        private final static String sYandexRuSearchSuggestionUrl = 
                "http://suggest.yandex.ru/suggest?part={query}&n=10&nav=yes&mob=1&partner=YOUR_YANDEX_PARTNER";

        public String getSuggestionUrl()
        {
            return sYandexRuSearchSuggestionUrl;
        }

        private final static String sYandexUrl = "http://yandex.ru/touchsearch?clid=YOUR_YANDEX_CLID&text=%s";

        @Override
        public String getKeyword(String searchContent)
        {
            // Only {query} is filled; the count of 10 and the other parameters stay fixed in the
            // template.
            String sug = getSuggestionUrl();
            try
            {
                sug = sug.replace("{query}", URLEncoder.encode(searchContent, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                sug = null;
            }
            return sug;

        }

        public List<Suggestion> getRelatedSuggestions(String content)
        {
            List<Suggestion> yandexSuggestions = new ArrayList<Suggestion>();
            if (!TextUtils.isEmpty(content))
            {
                JSONArray resultArray;
                JSONArray suggestionArray;
                try
                {
                    resultArray = new JSONArray(content);
                    // Same layout as the Google reply: the suggestion strings sit in the array at
                    // index 1.
                    suggestionArray = resultArray.getJSONArray(1);
                    for (int i = 0; i < suggestionArray.length(); i++)
                    {
                        BitmapSuggestion item = new BitmapSuggestion();
                        item.setUrl(suggestionArray.getString(i));
                        // The label uses the Russian spelling of the service name, followed by the
                        // quoted suggestion.
                        item.host = "Яндекс" + " \"" + item.url2 + "\"";
                        try
                        {
                            item.path = sYandexUrl.replace("%s", URLEncoder.encode(item.url2, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            continue;
                        }
                        yandexSuggestions.add(item);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return yandexSuggestions;
        }

    }

    class BaiduSuggestionProvider implements KeywordSuggestionProvider
    {
        private final static String sBaiduSearchSuggestionUrl = 
                "http://m.baidu.com/su?wd={searchTerms}&t={time}&ie=utf-8&from=YOUR_BAIDU_FROM_ID";

        private final static String sBaiduUrl = "http://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=%s";

        private final static String sBaiduUrlByPc = "http://www.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=%s";

        public String getSuggestionUrl()
        {
            return sBaiduSearchSuggestionUrl;
        }

        public String getKeyword(String searchContent)
        {
            String sug = getSuggestionUrl();
            try
            {
                sug = sug.replace("{searchTerms}", URLEncoder.encode(searchContent, "UTF-8"));
                // The current time in milliseconds fills {time}, so two requests for the same text
                // still get different URLs.
                sug = sug.replace("{time}", Long.toString(System.currentTimeMillis()));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                sug = null;
            }
            return sug;
        }

        public List<Suggestion> getRelatedSuggestions(String content)
        {
            List<Suggestion> baiduSuggestions = new ArrayList<Suggestion>();
            // parse baidu json
            if (!TextUtils.isEmpty(content))
            {
                // Text may surround the JSON object, so only the span from the first '{' to the
                // last '}' is parsed. For cb({"s":["ab","ac"]}); the object {"s":["ab","ac"]} is
                // read, and its "s" array gives two items. With no braces, nothing is parsed.
                int startIndex = content.indexOf('{');
                int endIndex = content.lastIndexOf('}');
                if (startIndex > -1 && endIndex > -1)
                {
                    try
                    {
                        JSONObject sugBaidu = new JSONObject(content.substring(startIndex, endIndex + 1));
                        JSONArray baidusList = sugBaidu.getJSONArray("s");
                        for (int i = 0; i < baidusList.length(); i++)
                        {
                            BitmapSuggestion item = new BitmapSuggestion();
                            item.setUrl(baidusList.getString(i));
                            item.host = "Baidu " + "\"" + item.url2 + "\"";
                            try
                            {
                                // Tablets get a results URL on the desktop host, and other devices
                                // get the mobile one.
                                if (AppConfig.getInstance().isTablet())
                                {
                                    item.path = sBaiduUrlByPc.replace("%s", URLEncoder.encode(item.url2, "UTF-8"));
                                }
                                else
                                {
                                    item.path = sBaiduUrl.replace("%s", URLEncoder.encode(item.url2, "UTF-8"));
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                continue;
                            }
                            Logger.logInfo("test_hotword", "word:" + item.text);
                            baiduSuggestions.add(item);
                        }
                    }
                    catch (JSONException e)
                    {
                        Logger.logWarn("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; parse baidu suggestion:" + e);
                    }
                }
            }
            return baiduSuggestions;

        }
    }
}
