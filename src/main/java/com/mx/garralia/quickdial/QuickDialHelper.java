/*
 * Keeps the browser's built-in quick-dial tiles in the "mxquickdial" table in step with a
 * downloaded XML resource for the current language. updateFromResource compares the resource
 * version with one stored per user and language in the default SharedPreferences. When the
 * resource is newer, it parses the XML into quickDialList through QuickDialXmlParser and
 * replaceQuickDialList. It then either merges by quickDialId when no built-in rows keyed by host
 * exist, or merges by host, and in both cases drops unmodified built-in rows whose host is gone
 * from the XML. Rows needing icons collect in pendingIconItems for a background IconDownloadTask.
 * moveAnonymousData separately copies user-added tiles from another database file into the current
 * store.
 */
package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseConstants;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.update.xml.XmlConfigParser;
import com.mx.garralia.update.xml.XmlHandlerBase;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class QuickDialHelper {

	private static final String LOG_TAG = "QuickDialHelper";

	/**
	 * Items parsed from the current XML resource; replaced only by replaceQuickDialList and
	 * emptied by clearQuickDialList, and getIconUrl reparses when it is empty.
	 */
	private ArrayList<QuickDialItem> quickDialList = new ArrayList<QuickDialItem>();
	/**
	 * Rows whose icon must be (re)downloaded, collected during a merge; IconDownloadTask keeps a
	 * reference to this same list object rather than a copy.
	 */
	private ArrayList<QuickDialItem> pendingIconItems = new ArrayList<QuickDialItem>();

	private static QuickDialHelper instance = null;

	private QuickDialHelper() {
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static QuickDialHelper getInstance() {
		if (instance == null) {
			instance = new QuickDialHelper();
		}
		return instance;
	}

	/**
	 * Runs only when the account is not online-anonymous. It reads live rows with source above 1
	 * from mxbrowser_default.db in position order and skips any whose url already exists in the
	 * current store. Root rows are inserted at once, and folders record old id to new id so that
	 * held-back child rows can be re-parented by applyIdMapping after the cursor and database are
	 * closed.
	 */
	public void moveAnonymousData() {
		final AccountManager account = AccountManager.getInstance();
		if (!account.isOnlineAnonymous()) {
			Map<Long, Long> users = new HashMap<Long, Long>();
			List<QuickDialItem> quickDialItems = new ArrayList<QuickDialItem>();

			SQLiteDatabase db = AppContext.getAppContext().openOrCreateDatabase("mxbrowser_default.db", Context.MODE_PRIVATE, null);
			Cursor c = db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS, "source > 1 and deleted = 0 ",
					null, null, null, "position ASC");

			while (c.moveToNext()) {
				QuickDialItem item = QuickDialDbUtils.readItem(c);
				Logger.logDebug(LOG_TAG, "moveAnonymousData:" + item.url);
				if (!QuickDialDbUtils.existsUrl(item.url)) {
					Logger.logDebug(LOG_TAG, "moveAnonymousData:" + item.parentId);
					// A child row must wait, because its folder's new id is only known once that
					// folder row has been inserted.
					if ( item.parentId != -1) {
						quickDialItems.add(item);
					} else {
						// Appends after the current last tile; for example, with a max position of
						// 7 the row goes to 8.
						item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
						Logger.logDebug(LOG_TAG, "moveAnonymousData:" + item.toString());
						long id = QuickDialDbUtils.insert(item, false);
						if (item.isFolder) {
							users.put(item.id, id);
						}
					}
				}
			}
			if (c != null) {
				c.close();
			}
			db.close();
			applyIdMapping(users, quickDialItems);
		}
	}

	/**
	 * Returns at once for a null map. Otherwise it points each held child at its folder's new id,
	 * inserts it, empties the list, then calls deleteById for every value in the map.
	 */
	private void applyIdMapping(Map<Long, Long> map, List<QuickDialItem> items) {
		if (map == null)
			return;

		if (items != null) {
			for (QuickDialItem quickdialItem : items) {
				quickdialItem.parentId = map.get(quickdialItem.parentId);
				QuickDialDbUtils.insert(quickdialItem, false);
			}

			items.clear();
		}

		for (Long id : map.keySet()) {
			QuickDialDbUtils.deleteById(map.get(id));
		}
	}

	//判断是否没有内置(source = 1)的快速拨号数据
	public boolean isLocalQuickDialEmpty(){
		String sqlSelect = "select * from mxquickdial where source = 1";
		Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().rawQuery(sqlSelect,null);
		boolean result = (cursor.getCount() == 0);
		cursor.close();

		return result;
	}

	/**
	 * Clears pending icons first so that only items found in this run are queued, then syncs the
	 * resource and finally fetches icons for any rows still without one.
	 */
	public void setupQuickDialData() {
		Logger.logDebug(LOG_TAG, "setupQuickDialData:Run");
		pendingIconItems.clear();

		//更新本地数据库资源
		updateFromResource(AppContext.getAppContext());

		//resource改动处理,创建一个background task去统一下载icons.
		updateIconsInBackground();

		Logger.logDebug(LOG_TAG,"Quickdial backup update check");
	}

	public void updateIconsInBackground() {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				QuickDialIconHelper.loadAllIcons();
			}
		});
	}

	/**
	 * Synchronized because it mutates quickDialList and pendingIconItems. An empty resource
	 * language stops early. A resource language that differs from the system language also empties
	 * the parsed list before returning, so getIconUrl will reparse.
	 */
	public synchronized void updateFromResource(Context context) {
		final String lang = AppConfig.getSystemLanguage();
		String resourcePath = UpdateManager.getInstance().getResourceLang("quickdial");
		if (TextUtils.isEmpty(resourcePath)) {
			Logger.logDebug(LOG_TAG , "local quick_dail resource doesn't match current resouceLang," +
					" wait to  new quickdial downloaded broadcast");
			return ;
		}
		if (!resourcePath.equals(lang)) {
			Logger.logDebug(LOG_TAG, "local quick_dail resource doesn't match current lang," +
					" wait to  new quickdial downloaded broadcast");
			clearQuickDialList(resourcePath);
			return;
		}

		final SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(context);
		final String userId = AccountManager.getInstance().getOnlineUser().uid;

		int resVersion = UpdateManager.getInstance().getResourceVersion("quickdial", lang);
		int localVerion = getLocalVersion(prefrences, userId, lang);
		HashMap<Integer, QuickDialItem> quickDials = QuickDialDbUtils.getBuiltinItems(resourcePath);
		Logger.logDebug(LOG_TAG, "resVersion=" + resVersion + ",localVersion=" + localVerion);
		// Any early return before saveLocalVersion leaves the stored version untouched, so the
		// update is attempted again on the next call.
		if (!needsUpdate(resVersion, localVerion, quickDials)) {
			Logger.logDebug(LOG_TAG, "quickDial has no update, do nothing");
			return;
		}

		//parse quickdial resources
		parseQuickDialXml();
		Logger.logDebug(LOG_TAG, "parseQuickDialXMl is working : mQuickDialList.size(): " +quickDialList.size());
		// An empty result, from a missing file, a parse failure or every item being filtered out,
		// ends the run without recording the version.
		if(quickDialList.size() == 0){
			return;
		}

		HashMap<String, QuickDialItem> quickDialOld = QuickDialDbUtils.getBuiltinItemsByHost();
		Logger.logDebug(LOG_TAG, " quickDialOld size:" + quickDialOld.size());

		if (quickDialOld.isEmpty()) {
			// This flag is set to true at the end of every completed run for this user and
			// language, so it is false only before the first one.
			boolean isNew = AppConfig.getInstance().getSharedPreferences().getBoolean("quick_dial_new" + userId + lang, false);
			insertOrUpdateFromXml(quickDials, isNew);
		} else {
			updateOldResources(quickDialOld);
			deleteServerDeletedItems(quickDials);
		}
		//Quicl dial icon download helper.
		if (pendingIconItems.size() > 0) {
			BackgroundExecutor.getInstance().execute(new QuickDialIconHelper.IconDownloadTask(8388626, pendingIconItems));
		}
		String quickDialSp = "quick_dial_new" + userId + lang;
		AppConfig.getInstance().getSharedPreferences().edit().putBoolean(quickDialSp, true).apply();

		// The version is written last, after all database changes and after the icon task has been
		// queued.
		saveLocalVersion(prefrences, userId, lang, resVersion);
	}

	/**
	 * For each built-in row keyed by host, this finds the first XML item with the same host and
	 * language. It copies the row's deleted, parentId and position onto that item, overwrites the
	 * row and queues its icon. Same-host items in another language only have their urls recorded.
	 * A row with no match becomes a user tile (source 2, quickDialId -1) so that it survives later
	 * syncs.
	 */
	private void updateOldResources(HashMap<String, QuickDialItem> quickDialOld) {
		Logger.logDebug(LOG_TAG, "update old quickDial resources..................");
		ArrayList<String> updateItems = new ArrayList<String>();
		for (HashMap.Entry<String, QuickDialItem> entry : quickDialOld.entrySet()) {
			String oldHost = entry.getKey();
			QuickDialItem itemOld = entry.getValue();
			Logger.logDebug(LOG_TAG, "itemOld:" + itemOld.toString());
			boolean updated = false;
			for (int i = 0; i < quickDialList.size(); i++) {
				QuickDialItem item = quickDialList.get(i);
				//按host匹配，再比较资源语言
				Uri uri = Uri.parse(item.url);
				String host = uri.getHost();
				if (host != null && host.equals(oldHost)) {
					if (item.language.equals(itemOld.language)) {
						item.deleted = itemOld.deleted;
						item.parentId = itemOld.parentId;
						item.position = itemOld.position;
						QuickDialDbUtils.updateItem(item, itemOld.id, false);
						updated = true;
						QuickDialItem iconItem = new QuickDialItem(itemOld.id, item.title, item.url, item.iconUrl);
						pendingIconItems.add(iconItem);
						Logger.logDebug(LOG_TAG, "update old quickDial resource " + itemOld.title + ",new id=" + item.quickDialId
								+ ",item.deleted=" + item.deleted);
						break;
					} else {
						updateItems.add(item.url);
					}
				}
			}
			if (!updated) {
				Logger.logDebug(LOG_TAG, "old quickDial resource " + itemOld.title + " has no update,change to user add item");
				itemOld.source = 2;
				itemOld.quickDialId = -1;
				QuickDialDbUtils.updateItem(itemOld, itemOld.id, false);
			}
		}//end for

		// Skips items whose host was already applied to a row of the same language; inserts all
		// others at their place in the list, moving the root tiles from there one place on.
		for (int i = 0; i < quickDialList.size(); i++) {
			QuickDialItem item = quickDialList.get(i);
			Uri uri = Uri.parse(item.url);
			if (quickDialOld.containsKey(uri.getHost()) && !updateItems.contains(item.url)) {
				Logger.logDebug(LOG_TAG, "old quickdial resources don't contain new item,insert as deleted:" + item.title + ",id=" + item.quickDialId);
			} else {
				// item.position is still the parse index, so the third XML item runs
				// shiftPositions(2, 1) before it is inserted.
				QuickDialDbUtils.shiftPositions(item.position, 1);
				QuickDialDbUtils.insert(item, false);
				Logger.logDebug(LOG_TAG, "old quickdial resources don't contain new item:" + item.title + ",id=" + item.quickDialId);
			}
		}
	}

	/**
	 * Used when no built-in rows keyed by host exist. Before the first completed run, with no
	 * local built-ins, all XML items go in at their parse positions ahead of the existing tiles.
	 * Otherwise items are matched by quickDialId: new ones get a position, hot = 1 and an insert,
	 * while matched rows the user never edited are refreshed.
	 */
	private void insertOrUpdateFromXml(HashMap<Integer, QuickDialItem> oriQuickDials,boolean isNew) {
		int topItemPos = 0;
		Logger.logDebug(LOG_TAG, "local quickdial size=" + oriQuickDials.size());
		deleteServerDeletedItems(oriQuickDials);

		if (!isNew && oriQuickDials.isEmpty()) {
			// Opens room at the top; for example, with 5 XML items the tiles at 0..3 move to 5..8
			// and the items fill 0..4.
			QuickDialDbUtils.shiftPositions(0, quickDialList.size());
		}

		for (int i = 0; i < quickDialList.size(); i++) {
			QuickDialItem item = quickDialList.get(i);

			if (!isNew && oriQuickDials.isEmpty()) {
				QuickDialDbUtils.insert(item, false);
				Logger.logDebug(LOG_TAG, "insertQuickDialFromXMl FirstTimeInsert" +item.toString());
			} else {
				if (!oriQuickDials.containsKey(item.quickDialId)) {
					// Once the user has changed the layout, top-aligned new items go to 0, 1, … in
					// order and the rest are appended. Otherwise a new item keeps its list index
					// i.
					if (isModified()) {
						if ("top".equals(item.align)) {
							item.position = topItemPos;
							topItemPos++;
						} else {
							item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
						}
					} else {
						item.position = i;
					}
					item.hot = 1;
					QuickDialDbUtils.shiftPositions(item.position, 1);
					QuickDialDbUtils.insert(item, true);
					Logger.logDebug(LOG_TAG, "insertQuickDialFromXMl add new quickDial:" + item.toString());
				} else {
					QuickDialItem oldItem = oriQuickDials.get(item.quickDialId);
					if (oldItem.userModified == 0) {
						// A deleted built-in is revived and appended when its stored title is null
						// or differs from the XML title, ignoring case.
						if(oldItem.deleted && (oldItem.title == null || !oldItem.title.equalsIgnoreCase(item.title))){
							item.deleted = false;
							item.position = QuickDialDbUtils.getMaxPosition(null) + 1;
						}
						if (!TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(item.title)) {
							QuickDialDbUtils.updateItem(item, oldItem.id, !isModified());
						}
						// Nulling the stored icon and queuing the new icon url makes the download
						// task replace the image.
						if (!TextUtils.isEmpty(item.iconUrl) && !item.iconUrl.equals(oldItem.iconUrl)) {
							ContentValues values = new ContentValues();
							values.putNull("icon");
							QuickDialDbUtils.updateById(values, oldItem.id);
							QuickDialItem iconItem = new QuickDialItem(oldItem.id, item.title, item.url, item.iconUrl);
							pendingIconItems.add(iconItem);
						}

						Logger.logDebug(LOG_TAG, "insertQuickDialFromXMl update quickdial:" + item.toString());
					}
				}
			}
		}
	}

	/**
	 * Matching is by host only. Each unmodified local built-in whose url host is absent from every
	 * XML item is removed, and rows with userModified set are kept.
	 */
	protected void deleteServerDeletedItems(HashMap<Integer, QuickDialItem> oriQuickDials) {
		HashMap<String, QuickDialItem> tmpQuickDials = new HashMap<String, QuickDialItem>();
		for (int i = 0; i < quickDialList.size(); i++) {
			QuickDialItem qdItem = quickDialList.get(i);
			tmpQuickDials.put(Uri.parse(qdItem.url).getHost(), qdItem);
		}

		for (Integer id : oriQuickDials.keySet()) {
			QuickDialItem item = oriQuickDials.get(id);
			if (!tmpQuickDials.containsKey(Uri.parse(item.url).getHost())) {
				if (item.userModified != 0)
					continue;
				long itemId = item.id;
				Logger.logDebug(LOG_TAG, "deleteLocalItemForServerDelete item=" + item.url);
				QuickDialDbUtils.removeById(itemId);
			}
		}
	}

	/**
	 * Key is "quick_dial_new" + uid + language + "ver". The default of -1 makes any resource
	 * version of 0 or more count as newer on the first run.
	 */
	private int getLocalVersion(SharedPreferences pref, String userId, String Lang) {
		return pref.getInt("quick_dial_new" + userId + Lang + "ver", -1);
	}

	private void saveLocalVersion(SharedPreferences pref, String userId, String Lang, int version) {
		// commit writes synchronously, unlike the apply calls used for the other flags.
		pref.edit().putInt("quick_dial_new" + userId + Lang + "ver", version).commit();
	}

	/**
	 * A newer resource always updates. At an equal version, it updates only if some local built-in
	 * lacks an icon url, title or url; for example, res 3, local 3 and one row with an empty
	 * iconUrl gives true. An older resource never updates.
	 */
	private boolean needsUpdate(int resVersion, int localVerion, HashMap<Integer, QuickDialItem> localQuickDials) {
		if (resVersion > localVerion) return true;
		if (resVersion == localVerion) {
			for (QuickDialItem quickDialItem : localQuickDials.values()) {
				if (!TextUtils.isEmpty(quickDialItem.iconUrl) && !TextUtils.isEmpty(quickDialItem.title) && !TextUtils.isEmpty(quickDialItem.url)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up an exact url match in the parsed list, parsing the XML first if the list is empty,
	 * and returns null when there is no match.
	 */
	public String getIconUrl(String url) {
		if (quickDialList.size() == 0){
			parseQuickDialXml();
		}

		for (int i = 0; i < quickDialList.size(); i++) {
			QuickDialItem item = quickDialList.get(i);
			if (item.url.equals(url)) {
				return item.iconUrl;
			}
		}
		return null;
	}

	/**
	 * The list is replaced only after a full parse. Any exception is printed and the previous list
	 * is kept, and a missing file does nothing.
	 */
	private void parseQuickDialXml(){
		final String quickDialFilePath = UpdateManager.getInstance().getResourcePath("quickdial");
		if(quickDialFilePath != null){
			QuickDialXmlParser parser = new QuickDialXmlParser();
			XmlConfigParser reader = new XmlConfigParser(parser);
			try{
				File quickDialFile = new File(quickDialFilePath);
				if (quickDialFile != null && quickDialFile.exists()) {
					InputStream in = new FileInputStream(quickDialFile);
					try {
						reader.parse(in);
						replaceQuickDialList(parser.parsedItems);
					} finally {
						in.close();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each "item" start tag builds a built-in item (source 1) from its attributes. At the end tag
	 * the item is kept only if its support_from is at most the app version code and its
	 * support_sdk is at most SDK_VER, with missing values treated as 0.
	 */
	class QuickDialXmlParser extends XmlHandlerBase {
		QuickDialItem currentItem = null;
		String resourcePath = null;
		int itemIndex = -1;
		ArrayList<QuickDialItem> parsedItems = new ArrayList<QuickDialItem>();

		protected QuickDialXmlParser() {
			resourcePath = UpdateManager.getInstance().getResourceLang("quickdial");
		}

		@Override
		public void handleTag(XmlPullParser parser, int eventType) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					currentItem = new QuickDialItem();
					currentItem.source = 1;

					currentItem.title = parser.getAttributeValue("", "title");
					currentItem.url = parser.getAttributeValue("", "url");
					currentItem.url = AppConfig.getInstance().replaceUrlPlaceholders(currentItem.url);
					// The icon url falls back from sticonurl to iconurl to spiconurl, taking the
					// first one that is non-empty.
					currentItem.iconUrl = parser.getAttributeValue("", "sticonurl");
					if (TextUtils.isEmpty(currentItem.iconUrl))
						currentItem.iconUrl = parser.getAttributeValue("", "iconurl");
					if (TextUtils.isEmpty(currentItem.iconUrl))
						currentItem.iconUrl = parser.getAttributeValue("", "spiconurl");
					String supportFrom = parser.getAttributeValue("", "support_from");
					String supportSdk = parser.getAttributeValue("", "support_sdk");
					supportFrom = TextUtils.isEmpty(supportFrom) ? "0" : supportFrom;
					supportSdk = TextUtils.isEmpty(supportSdk) ? "0" :
							supportSdk;
					currentItem.fromVersion = Integer.parseInt(supportFrom);
					currentItem.sdkVersion = Integer.parseInt(supportSdk);

					String id = parser.getAttributeValue("", "quickdialid");
					String screen = parser.getAttributeValue("", "screen");
					String isDeletable = parser.getAttributeValue("", "is_delete");
					String align = parser.getAttributeValue("", "align");
					String sort = parser.getAttributeValue("", "sort");
					if (TextUtils.isEmpty(id)) {
						currentItem.quickDialId = -1;
					} else {

						currentItem.quickDialId = Integer.parseInt(id);
					}

					if ("fullh".equals(screen)) {
						currentItem.screen = "fullh";
					} else if ("fullv".equals(screen)) {
						currentItem.screen = "fullv";
					} else {
						currentItem.screen = "normal";
					}

					// Deletable when is_delete is absent or empty, or when it equals "true"
					// ignoring case.
					currentItem.deletable = TextUtils.isEmpty(isDeletable) || Boolean.valueOf(isDeletable);

					if ("top".equals(align)) {
						currentItem.align = "top";
					} else {
						currentItem.align = "end";
					}

					// The index advances for every item, including ones later filtered out. So
					// three items with the second dropped keep positions 0 and 2.
					itemIndex++;
					// sort falls back to the index only when the attribute is absent.
					currentItem.sort = (sort == null ? itemIndex : Integer.parseInt(sort));
					currentItem.position = (itemIndex);

					// Every item takes the resource language read once when this parser was
					// constructed.
					currentItem.language = resourcePath;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equalsIgnoreCase("item")) {
					if (currentItem.fromVersion <= AppConfig.versionCode && currentItem.sdkVersion <= AppConfig.SDK_VER) {
						Logger.logInfo(LOG_TAG, "doParse: title: " + currentItem.title + ",deleteable=" + currentItem.deletable
								+ ",delete=" + currentItem.deleted);
						parsedItems.add(currentItem);
					}
				}
			}
		}
	}

	/**
	 * Before swapping lists, a new item with the same quickDialId (other than -1) as an old one
	 * stays deleted only if the old one was deleted and the new one is deletable.
	 */
	private void replaceQuickDialList(ArrayList<QuickDialItem> quickDialArray) {
		for (QuickDialItem itemOld : quickDialList) {
			for (QuickDialItem itemNew : quickDialArray) {
				if (itemOld.quickDialId!=-1 && itemOld.quickDialId == itemNew.quickDialId) {
					itemNew.deleted = (itemNew.deletable && itemOld.deleted);
				}
			}
		}
		quickDialList.clear();
		quickDialList.addAll(quickDialArray);
	}

	private void clearQuickDialList(String resourcePath) {
		quickDialList.clear();
	}

	/**
	 * Marks that the user changed the layout for this uid and system language; nothing in this
	 * class clears it.
	 */
	public void setModified() {
		final String lang = AppConfig.getSystemLanguage();
		final String userId = AccountManager.getInstance().getOnlineUser().uid;

		String quickDialSp = "quick_dial_new" + userId + lang + "_ismodified";
		AppConfig.getInstance().getSharedPreferences().edit().putBoolean(quickDialSp, true).apply();
	}

	/**
	 * Reads the same per-user, per-language key as setModified and is false until that has been
	 * called.
	 */
	public boolean isModified() {
		final String lang = AppConfig.getSystemLanguage();
		final String userId = AccountManager.getInstance().getOnlineUser().uid;

		String quickDialSp = "quick_dial_new" + userId + lang + "_ismodified";
		return AppConfig.getInstance().getSharedPreferences().getBoolean(quickDialSp, false);
	}

}
