/*
 * Holds one web app entry from the server list or the local store: ids, names, icon url and cache
 * path, locale, and flags for quick dial, subscription and selection, all as public mutable
 * fields. It orders by app id and offers its name plus url as suggestion text.
 */
package com.mx.garralia.quickdial.applications;

import com.mx.garralia.address.model.Suggestion;

public class AppInfo extends Suggestion implements Comparable {

	public int appId;

	public int categoryId;

	public String appName;

	public String category;

	public String iconUrl;

	public String cachePath;

	public String url;

	public boolean selected = false;

	public boolean subscribed = false;

	public int addTimes;

	public boolean isCommend;

	public boolean isNew;

	public boolean checked = false;

	public boolean showInQuickDial = false;

	public String locale;
	
	@Override
	public int compareTo(Object another) {
		// Casts without a type check, so comparing with anything that is not an AppInfo throws
		// ClassCastException. Sorting a list of AppInfo therefore yields descending appId.
		AppInfo appInfo = (AppInfo) another;
		return compareAppId(appInfo);
	}
	
	public AppInfo(){
		
	}
	
	/**
	 * Copies only name, subscribed, appId, categoryId, checked and category. The url, iconUrl,
	 * cachePath, locale and the other flags keep their defaults.
	 */
	public AppInfo(AppInfo appInfo) {
		  appName =appInfo.appName;
		  subscribed =appInfo.subscribed;
		  appId=appInfo.appId;
		  categoryId =appInfo.categoryId ;
		  checked = appInfo.checked;
		  category = appInfo.category;
		}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(" category = ").append(category).append(" url = ").append(url)
		.append(" appName = ").append(appName).append(" iconUrl = ").append(iconUrl)
		.append(" cachePath = ").append(cachePath).append(" showInQuickDial = ").append(showInQuickDial)
		.append(" locale = ").append(locale);
		return sb.toString();
	}
	/**
	 * Higher ids sort first: ids 3 and 7 order as 7, 3. Equal ids compare as
	 * 0.
	 */
	public int compareAppId(AppInfo appInfo) {
        return appId < appInfo.appId?1:(appId == appInfo.appId?0:-1);
    }
    @Override
    public String getText() {
        // Joins without a separator, so appName Mail and url m.x give Mailm.x. A null part appends
        // as null.
        return appName + url;
    }
}
