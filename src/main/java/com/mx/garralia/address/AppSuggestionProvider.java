/*
 * Supplies app suggestions for a search query by taking all apps from the app repository and
 * keeping, in list order, at most two whose text contains the query, ignoring case. The matched
 * AppInfo objects themselves are returned as suggestions.
 */
package com.mx.garralia.address;

import android.text.TextUtils;

import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.SuggestionProvider;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;

import java.util.ArrayList;
import java.util.List;

public class AppSuggestionProvider implements SuggestionProvider {

    private static final int APPS_MAX_COUNT = 2;

    @Override
    public List<Suggestion> getSuggestions(String query) {
        List<AppInfo> apps = AppRepoDelegate.getInstance().getAllApps();
        return filterApps(query, apps);
    }
    
    private List<Suggestion> filterApps(String query, List<AppInfo> apps) {
        List<Suggestion> res = new ArrayList<>();
        // An empty or null query, or a null app list, gives an empty list rather than null.
        if (!TextUtils.isEmpty(query) && apps != null) {
            int matchedCount = 0;
            for (AppInfo app : apps) {
                // The text is refreshed on each visited app before matching, so it is written even
                // for apps that end up not matching.
                app.text = app.getText();
                ((Suggestion) app).url = app.url;
                if (app.text.toLowerCase().contains(query.toLowerCase())) {
                    res.add(app);
                    matchedCount++;
                }
                // Checked after each app, so the scan stops as soon as the second match is added.
                if (matchedCount >= APPS_MAX_COUNT) {
                    break;
                }
            }
        }
        return res;
    }
}
