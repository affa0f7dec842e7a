/*
 * Decides which entries of an XML preference hierarchy are shown for the current account, device
 * and API level, and tracks which entries carry a red-dot marker until the user opens them.
 * analyzePreferences walks the XML and fills three structures: preferenceParents maps each key to
 * its enclosing PreferenceScreen, preferencesToRemove maps each hidden key to the screen holding
 * it, and rootChildren lists the screens. addPreferencesToMarkup then turns the unread entries of
 * featuresToNotify into tipKeys. removeMarkedPreferences and setPreferencesWithTips act on a live
 * PreferenceManager only after that parse, which is the order startBatchWorkForFragment uses. The
 * mark...AsRead methods store "feature_"+key read flags in SharedPreferences and climb
 * preferenceParents to clear markers on enclosing screens, and applyConfig drops the parsed
 * structure when the reported config changes.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.JsonUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureManager {
    protected static final String LOGTAG = "FeatureManager";
    /**
     * Prefix of the SharedPreferences boolean that marks a key as read, e.g. "feature_" +
     * "pref_key_x"; SettingsHelper.resetPreferences keeps every key that starts with it.
     */
    public static final String PREF_KEY_FEATURE_PREFIX = "feature_";
    /**
     * JSON field names inside each featuresToNotify entry; an entry holds a preference key, a
     * header key, or both.
     */
    private final String preferenceKeyTag = "preference_key";
    private final String headerKeyTag = "header_key";
    /**
     * True below API 11; there addFeatureToNotify records nothing and the icon changes made
     * through setPreferenceIcon and clearHeaderTip are skipped.
     */
    private boolean legacySdk = false;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile FeatureManager instance;

    /**
     * android属性的命名空间
     */
    private static final String NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * 应用自定义属性的命名空间
     */
    private static String appNamespace = "http://schemas.android.com/apk/res-auto";
    /**
     * 属性不存在时的默认值
     */
    private static final int ATTRIBUTE_VALUE_FALLBACK = -1;
    /**
     * 偏好设置key到所属PreferenceScreen key的映射
     */
    private JSONObject preferenceParents = new JSONObject();
    /**
     * 需要移除的偏好设置key
     */
    private JSONObject preferencesToRemove = new JSONObject();
    /**
     * 需要提醒色标记的key
     */
    private ArrayList<String> tipKeys = new ArrayList<String>();

    /**
     * 已解析的PreferenceScreen节点key
     */
    private ArrayList<String> rootChildren = new ArrayList<String>();
    private ArrayList<String> pendingKeys = new ArrayList<String>();
    /**
     * 保存待提醒，及未读状态对应关系元素
     */
    private JSONArray featuresToNotify = new JSONArray();

    /**
     * The application context is kept rather than the caller's, so this long-lived singleton holds
     * no Activity.
     */
    private Context appContext;
    /**
     * A header key must contain this substring before markPreferenceAsRead or markHeaderAsRead
     * clear its marker; getInstance replaces the default from a string resource when the instance
     * is first built.
     */
    private static String headerPrefKey = "pref_key_header";


    private FeatureManager(Context context) {
        appContext = context.getApplicationContext();
        legacySdk = AppConfig.SDK_VER < 11;
        appNamespace = appNamespace.replace("%package%", AppConfig.packageName);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static FeatureManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FeatureManager.class) {
                if (instance == null) {
                    instance = new FeatureManager(context);
                    headerPrefKey = context.getString(R.string.pref_key_header_prefix);
                }
            }
        }
        return instance;
    }

    /**
     * A non-empty preference key takes precedence: a second entry with the same preference key is
     * ignored, and any header key is stored alongside it. Without a preference key the entry is
     * header-only and is skipped if that header is already queued. Markers appear only after
     * addPreferencesToMarkup copies the unread entries into tipKeys.
     */
    public void addFeatureToNotify(String preferenceKey, String headerKey) {
        if (!legacySdk) {
            JSONObject jsonFeature = new JSONObject();
            try {
            	if(!TextUtils.isEmpty(preferenceKey)) {
            		if(hasPreferenceKey(preferenceKey)) {
            			return;
            		}
            		jsonFeature.put(preferenceKeyTag, preferenceKey);
            		if(!TextUtils.isEmpty(headerKey)) {
            			jsonFeature.put(headerKeyTag, headerKey);
            		}
            	} else if(!TextUtils.isEmpty(headerKey)) {
            		if(hasHeaderKey(headerKey)) {
            			return;
            		}
            		jsonFeature.put(headerKeyTag, headerKey);
            	}
                // Putting at index length() appends the entry to the end of the array.
                featuresToNotify.put(featuresToNotify.length(), jsonFeature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在非旧版SDK上设置偏好设置的图标
     */
    private void setPreferenceIcon(Preference p, int resId) {
        if (!legacySdk) {
            p.setIcon(resId);
        }
    }

    /**
     * Empty means the XML has not been parsed since start, or applyConfig has reset the structure.
     */
    private boolean isPreferenceMapEmpty() {
        return preferenceParents.length() == 0;
    }

    /**
     * The parse is forced, and the three steps depend on this order: removal needs
     * preferencesToRemove filled by the parse, and the red dots need tipKeys rebuilt by it.
     */
    public void startBatchWorkForFragment(final PreferenceManager mPreferenceManager, int prefResId) {
        Logger.logInfo(LOGTAG, "startBatchWorkForFragment");
        analyzePreferences(mPreferenceManager.getSharedPreferences(), prefResId, true);
        removeMarkedPreferences(mPreferenceManager);
        setPreferencesWithTips(mPreferenceManager);
    }

    /**
     * With force false an earlier parse is reused while preferenceParents is non-empty. The maps
     * and rootChildren are not cleared here, so a forced parse adds to what earlier parses
     * recorded.
     */
    public void analyzePreferences(SharedPreferences prefs, int prefResId, boolean force) {
        if (force || isPreferenceMapEmpty()) {
            XmlResourceParser xmlParser = appContext.getResources().getXml(prefResId);
            // Keys of the PreferenceScreens that are open; the top of the stack is the screen the
            // parser is inside.
            Stack<String> keyStack = new Stack<String>();
            String lastScreen = null, currentScreen = null, key = null;
            try {
                int controlEvent = xmlParser.getEventType();
                /* 循环直到END_DOCUMENT */
                while (XmlResourceParser.END_DOCUMENT != controlEvent) {
                    // The event is read again on each pass because the next() call at the bottom
                    // of the loop has moved the parser.
                    controlEvent = xmlParser.getEventType();
                    String tagName = xmlParser.getName();

                    switch (controlEvent) {
                        /* 遇到一个标签的开始 */
                        case XmlResourceParser.START_TAG:
                            /* 通过key节点获取key */
                            int keyId = xmlParser.getAttributeResourceValue(NAMESPACE_ANDROID, "key", ATTRIBUTE_VALUE_FALLBACK);
                            if (ATTRIBUTE_VALUE_FALLBACK != keyId) {
                                key = appContext.getString(keyId);
                            } else {
                                key = xmlParser.getAttributeValue(NAMESPACE_ANDROID, "key");
                            }

                            // Tags without a key, such as the root or an unnamed category, are not
                            // tracked and cannot be hidden.
                            if(!TextUtils.isEmpty(key)) {
                                String enclosingScreen = currentScreen;
                                if ("PreferenceScreen".equals(tagName)) {//当前开始节点是作为PreferenceScreen
                                    keyStack.push(key);
                                    currentScreen = key;
                                }
                                // Screens are pushed before this check. A screen's own key is
                                // therefore recorded under the screen that encloses it.
                                if (shouldRemovePreference(appContext, xmlParser, key)) {
                                    // org.json's put with a null value removes the name, so a
                                    // top-level screen, which has no enclosing screen, is never
                                    // queued for removal; removeFeature drops any pending marker
                                    // for an entry that is hidden.
                                    preferencesToRemove.put(key, enclosingScreen);
                                    removeFeature(key);
                                }

                                // For a PreferenceScreen, currentScreen is the screen itself at
                                // this point, so the screen first maps to itself and its END_TAG
                                // rewrites the mapping. Example: root screen a holding screen b
                                // holding pref c ends as c→b, b→a, a→a.
                                preferenceParents.put(key, currentScreen);
                                Logger.logInfo(LOGTAG, "analyzePreferences name=" + tagName + ";keyId=" + keyId + ";key=" + key + ";belongs to " + currentScreen);
                            }
                            break;
                        /* 遇到一个结束标签 */
                        case XmlResourceParser.END_TAG:
                            if ("PreferenceScreen".equals(tagName)) {
                                if (keyStack.size() > 0) {
                                    // Every screen that closes is added once to rootChildren, in
                                    // closing order, so inner screens come before the screens
                                    // around them.
                                    lastScreen = keyStack.pop();
                                    if (!rootChildren.contains(lastScreen)) {
                                        rootChildren.add(lastScreen);
                                    }
                                }
                                // When the outermost screen closes, the stack is empty and
                                // currentScreen keeps that screen's own key, so the screen stays
                                // mapped to itself; getParentKeys stops at that self-mapping.
                                if (keyStack.size() >= 1) {
                                    currentScreen = keyStack.lastElement();
                                }
                                preferenceParents.put(lastScreen, currentScreen);
                                Logger.logInfo(LOGTAG, "lastScreen=" + lastScreen + ";currentScreen=" + currentScreen);
                            }
                            break;
                    }
                    xmlParser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The parser is closed even when parsing fails part way; entries read before the
                // failure stay in the maps.
                xmlParser.close();
            }

            Logger.logInfo(LOGTAG, "mPreferenceToRemove=" + preferencesToRemove + "; allPreferences=" + preferenceParents +";mRootChildren=" +
                    Arrays.toString(rootChildren.toArray()));
            // Tip keys are refreshed only when a parse actually ran.
            addPreferencesToMarkup(prefs);
        }
    }

    /**
     * 依据SharedPreferences中的已读标记，将featuresToNotify中未读的key加入提醒列表
     *
     * @param prefs SharedPreferences
     */
    public void addPreferencesToMarkup(final SharedPreferences prefs) {
        try {
            for (int i = 0; i < featuresToNotify.length(); i++) {
            	JSONObject jFeature = featuresToNotify.getJSONObject(i);
            	
                // Here only the preference's own read flag decides; the linked header's flag is
                // not consulted.
                if(jFeature.has(preferenceKeyTag)) {	// 映射偏好键值对
                	String preferenceKey = jFeature.getString(preferenceKeyTag);
                	// 已读则从featuresToNotify移除，否则加入提醒
                	boolean hasBeenViewed = prefs.getBoolean(PREF_KEY_FEATURE_PREFIX + preferenceKey, false);
                	
                	if (hasBeenViewed) {
                		removeFeature(preferenceKey);
                		// i-- rechecks index i after the removal, so an entry that has moved into
                		// that slot is examined too.
                		i--;
                	} else {
                		// Duplicates are skipped, so several features that share one header add it
                		// only once.
                		if (!tipKeys.contains(preferenceKey)) {
                			tipKeys.add(preferenceKey);
                		}
                		if(jFeature.has(headerKeyTag)) {	// 同时提醒关联的Header
                			String headerKey = jFeature.getString(headerKeyTag);
                			if(!tipKeys.contains(headerKey)) {
                				tipKeys.add(headerKey);
                			}
                		}
                	}
                } else if(jFeature.has(headerKeyTag)) {	// 单独HeaderKey
                	String headerKey = jFeature.getString(headerKeyTag);
                	boolean hasBeenViewed = prefs.getBoolean(PREF_KEY_FEATURE_PREFIX + headerKey, false);
                	if (hasBeenViewed) {
                		removeFeature(headerKey);
                		i--;
                	} else if (!tipKeys.contains(headerKey)) {
                		tipKeys.add(headerKey);
                	}
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfo(LOGTAG, "addPreferencesToMarkup=" + featuresToNotify.toString());
    }

    public boolean hasTipKeys() {
        return tipKeys != null && tipKeys.size() > 0;
    }

    /**
     * Returns the ancestor screens, nearest first. With c→b, b→a, a→a, getParentKeys("c") adds b,
     * then a, then stops because a maps to the current key a, giving [b, a]. A key absent from the
     * map gives an empty list, because optString returns null for it.
     */
    private ArrayList<String> getParentKeys(String key) {
        ArrayList<String> parentKeys = new ArrayList<String>();
        String parentKey = key;
        while ((parentKey = preferenceParents.optString(parentKey, null)) != null) {
            if (TextUtils.equals(key, parentKey)) {
                break;
            }
            Logger.logInfo(LOGTAG, "parentKey=" + parentKey + ";feature=" + key);

            parentKeys.add(parentKey);
            key = parentKey;
        }
        return parentKeys;
    }

    /**
     * 该方法决定了偏好设置哪些条目在当前环境中可以用，excludeAPIs优先级高于sinceAPI和endAPI
     *
     * @param context     上下文
     * @param xmlParser   当前偏好设置节点的解析器
     * @param key         偏好设置android:key属性值。如果为空，则保留。
     * @return 是否需要移除偏好设置条目，true,移除偏好设置条目，false,保持偏好设置条目
     */
    private boolean shouldRemovePreference(Context context, XmlResourceParser xmlParser, String key) {
        // "anonymous" and "tablet" default to true, so only entries that set them to false are
        // hidden, and only while the account is anonymous online or the device is a tablet.
        boolean shouldRemove = false;
        //必须有偏好设置的key
        if (TextUtils.isEmpty(key)) {
            shouldRemove = false;
        } else if (!xmlParser.getAttributeBooleanValue(appNamespace, "anonymous", true) && AccountManager.getInstance().isOnlineAnonymous()) {
            // 匿名状态，仅显示支持匿名模式的菜单
            shouldRemove = true;
        } else if (!xmlParser.getAttributeBooleanValue(appNamespace, "tablet", true) && AppConfig.getInstance().isTablet()) {
            // 平板模式，仅显示支持平板模式的菜单
            shouldRemove = true;
        } else {
            // An absent attribute reads as -1, and shouldRemoveForDevice treats -1 as unset.
            int sinceAPI = xmlParser.getAttributeIntValue(appNamespace, "sinceAPI", ATTRIBUTE_VALUE_FALLBACK);
            int endAPI = xmlParser.getAttributeIntValue(appNamespace, "endAPI", ATTRIBUTE_VALUE_FALLBACK);
            // These three attributes must reference array resources; a literal value reads as -1
            // and that check is skipped.
            int supportExcludeApisId = xmlParser.getAttributeResourceValue(appNamespace, "excludeAPIs", ATTRIBUTE_VALUE_FALLBACK);
            int[] excludeAPIs = null;
            if (ATTRIBUTE_VALUE_FALLBACK != supportExcludeApisId) {
                excludeAPIs = context.getResources().getIntArray(supportExcludeApisId);
            }
            int supportDevicesId = xmlParser.getAttributeResourceValue(appNamespace, "supportDeviceTypes", ATTRIBUTE_VALUE_FALLBACK);
            String[] supportDevices = null;
            if (ATTRIBUTE_VALUE_FALLBACK != supportDevicesId) {
                supportDevices = context.getResources().getStringArray(supportDevicesId);
            }
            int supportOsArchesId = xmlParser.getAttributeResourceValue(appNamespace, "supportOsArches", ATTRIBUTE_VALUE_FALLBACK);
            String[] supportOsArches = null;
            if (ATTRIBUTE_VALUE_FALLBACK != supportOsArchesId) {
                supportOsArches = context.getResources().getStringArray(supportOsArchesId);
            }
            Logger.logInfo(LOGTAG, "shouldRemove sinceAPI=" + sinceAPI + ";endAPI=" + endAPI + ";excludeAPIs=" + Arrays.toString(excludeAPIs) + ";supportDevices=" + supportDevices);
            shouldRemove = shouldRemoveForDevice(sinceAPI, endAPI, excludeAPIs, supportDevices, supportOsArches);
        }
        return shouldRemove;
    }

    /**
     * The checks run in order: device type, OS architecture, excluded API levels, then the
     * sinceAPI..endAPI range. The first check that fails decides removal, which gives excludeAPIs
     * priority over the range.
     */
    private boolean shouldRemoveForDevice(int sinceAPI, int endAPI, int[] excludeAPIs, String[] supportDevices, String[] supportOsArches) {
        boolean shouldRemove = false;
        // A null list allows any device type; a list that lacks AppConfig.deviceType hides the
        // entry.
        if (supportDevices != null && !Arrays.asList(supportDevices).contains(AppConfig.deviceType)) {
            shouldRemove = true;
        } else {
            if (supportOsArches != null) {
                String deviceOsArch = AppConfig.getInstance().getOsArch();
                // An empty architecture string skips the architecture filter, and the later checks
                // still apply.
                if (!TextUtils.isEmpty(deviceOsArch)) {
                    boolean supportCurrentOsArches = false;
                    deviceOsArch = deviceOsArch.toLowerCase(Locale.ENGLISH);
                    for (String osArch : supportOsArches) {
                        // The match is a case-insensitive substring test, so a listed "arm"
                        // matches both "armv7l" and "arm64-v8a".
                        if (deviceOsArch.contains(osArch.toLowerCase(Locale.ENGLISH))) {
                            supportCurrentOsArches = true;
                            break;
                        }
                    }
                    if (!supportCurrentOsArches) {
                        return true;
                    }
                }
            }
            int currentApi = AppConfig.SDK_VER;
            if (excludeAPIs != null) {
                for (int i = 0; i < excludeAPIs.length; i++) {
                    if (currentApi == excludeAPIs[i]) {
                        return true;
                    }
                }
            }

            // Both bounds are inclusive: with sinceAPI 14 and endAPI 19, levels 14 to 19 keep the
            // entry, and level 21 removes it because 19 < 21.
            if (ATTRIBUTE_VALUE_FALLBACK != sinceAPI && sinceAPI > currentApi) {
                shouldRemove = true;
            } else if (ATTRIBUTE_VALUE_FALLBACK != endAPI && endAPI < currentApi) {
                shouldRemove = true;
            }
        }
        return shouldRemove;
    }

    /*
     * 移除设置中标记的应不被显示项
     */
    public void removeMarkedPreferences(PreferenceManager mPreferenceManager) {
        if (mPreferenceManager != null) {
            Iterator<String> keys = preferencesToRemove.keys();
            Preference p, parent;
            PreferenceGroup pG;
            String key, parentKey;
            while (keys.hasNext()) {
                key = keys.next();
                p = mPreferenceManager.findPreference(key);
                if (p != null) {
                    parentKey = preferencesToRemove.optString(key);
                    if (!TextUtils.isEmpty(parentKey)) {
                        parent = mPreferenceManager.findPreference(parentKey);
                        if (parent != null && (parent instanceof PreferenceGroup)) {
                            pG = findContainingGroup((PreferenceGroup) parent, p);
                            if (pG != null) {
                                pG.removePreference(p);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first search that compares by identity (==) for the group whose direct child is p;
     * returns null when p is not below group.
     */
    private PreferenceGroup findContainingGroup(PreferenceGroup group, Preference p) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child == p) {
                return group;
            }
            if (child instanceof PreferenceGroup) {
                PreferenceGroup found = findContainingGroup((PreferenceGroup) child, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keys that this PreferenceManager cannot find are skipped and stay in tipKeys.
     */
    public void setPreferencesWithTips(PreferenceManager mPreferenceManager) {
        Preference toNotify = null;
        for (String key : tipKeys) {
            toNotify = mPreferenceManager.findPreference(key);
            if (toNotify != null) {
                Logger.logInfo(LOGTAG, "setPreferenceWithTips key=" + key);
                setPreferenceIcon(toNotify, R.drawable.redpoint);
            }
        }
    }

    /**
     * 将用户点击的偏好设置标记为已读，必要时同时更新其Header
     *
     * @param key User clicked key
     */
    public void markPreferenceAsRead(String key, PreferenceManager mPreferenceManager, PreferenceManager mHeadersPreferenceManager) {
        // 判断是否需要将Header的Tips状态更新，仅有一个featsToNotify且与Header进行关联
        if (hasPreferenceKey(key)) {
            // The header's marker is cleared only when its key contains headerPrefKey and this
            // feature is the only queued entry naming that header; while other entries still point
            // at it, the header keeps its dot.
            String headerKey = getHeaderKey(key);
            if(headerKey.indexOf(headerPrefKey) >= 0	// 有指定Header
                    && countHeaderKeyOccurrences(headerKey) == 1) {	// 仅此一项关联该Header
            	// 更新Header的Tips状态
            	Preference header = mHeadersPreferenceManager.findPreference(headerKey);
                header.setIcon(android.R.color.transparent);
                // The header's read flag goes to AppConfig's shared preferences, while
                // markTipsAsRead writes to the child preference's own SharedPreferences.
                PreferenceUtils.putBoolean(AppConfig.getInstance().getSharedPreferences(), PREF_KEY_FEATURE_PREFIX + headerKey, true);
                tipKeys.remove(headerKey);
            }
            
         // 更新子项的Tips状态
            Preference child = mPreferenceManager.findPreference(key);
            // Clears the preference itself and climbs to its enclosing screens.
            markTipsAsRead(child);
        }
    }

    /**
     * 将用户点击的偏好设置及其父节点标记为已读
     */
    public void markTipsAsRead(Preference child) {
        // Acts only on keys that are still queued. After the read flag is saved and the entry
        // removed, tipKeys is rebuilt from the remaining entries; each ancestor from getParentKeys
        // then has its marker cleared, its read flag saved and its key dropped from tipKeys.
        String key = child.getKey();
        SharedPreferences prefs = child.getSharedPreferences();
        PreferenceManager mPreferenceManager = child.getPreferenceManager();
        Logger.logInfo(LOGTAG, "markTipsAsRead Before mFeaturesToNotify=" + featuresToNotify.toString());
        if(hasPreferenceKey(key)) {
        	PreferenceUtils.putBoolean(prefs, PREF_KEY_FEATURE_PREFIX + key, true);
        	removeFeature(key);
        	tipKeys.clear();
            addPreferencesToMarkup(prefs);
            Logger.logInfo(LOGTAG, "markTipsAsRead mFeaturesToNotify=" + featuresToNotify.toString());

            //更新Header 和 非Header状态
            for (String parentKey : getParentKeys(key)) {
                Logger.logInfo(LOGTAG, "markTipsAsRead parentKey=" + parentKey);
                //如果是已解析的PreferenceScreen，清除其提醒
                if (rootChildren.contains(parentKey)) {
                    clearHeaderTip(mPreferenceManager.findPreference(parentKey));
                } else {
                    setPreferenceIcon(mPreferenceManager.findPreference(parentKey), android.R.color.transparent);
                }
                PreferenceUtils.putBoolean(prefs, PREF_KEY_FEATURE_PREFIX + parentKey, true);
                tipKeys.remove(parentKey);
            }
        
            child.setIcon(android.R.color.transparent);
            setPreferenceIcon(child, android.R.color.transparent);
        }
    }
    
    /**
     * 将没有关联偏好设置的Header标记为已读
     *
     * @param headerKey Header的key
     */
    public void markHeaderAsRead(String headerKey, PreferenceManager mHeaderPreferenceManager) {
        // 判断是否需要将Header的Tips状态更新，仅有一个featsToNotify且与Header进行关联
        if(hasHeaderKey(headerKey) && headerKey.indexOf(headerPrefKey) >= 0 && isHeaderWithoutPreference(headerKey)) {	// 有指定Header
        	// 更新Header的Tips状态
        	Preference header = mHeaderPreferenceManager.findPreference(headerKey);
        	// Only header-only entries get here: isHeaderWithoutPreference checks the first queued
        	// entry naming this header and rejects it if that entry has a preference key.
        	header.setIcon(android.R.color.transparent);
        	tipKeys.remove(headerKey);
            removeFeature(headerKey);
        	// header.getKey() equals headerKey, because findPreference matched on that key.
        	PreferenceUtils.putBoolean(AppConfig.getInstance().getSharedPreferences(), PREF_KEY_FEATURE_PREFIX + header.getKey(), true);
        }
    }

    /**
     * 清除Header的提醒标记，并刷新下一个PreferenceScreen的图标
     */
    private void clearHeaderTip(Preference p) {
        // The screen is removed from rootChildren, so a screen goes through this clearing only
        // once; the first screen still listed is then refreshed.
        if (!legacySdk) {
            p.setIcon(R.color.transparent_background);
            rootChildren.remove(p.getKey());
            if (rootChildren.size() != 0) {
                Preference nextParent = p.getPreferenceManager().findPreference(rootChildren.get(0));
                if (nextParent != null) {
                    Drawable nextImage = nextParent.getIcon();
                    if (nextImage == null) {
                        nextImage = p.getContext().getResources().getDrawable(android.R.color.transparent);
                    }
                    // Setting a different icon first makes the second call an actual change, so
                    // the row is shown again with its own image or with a transparent one if it
                    // had none.
                    nextParent.setIcon(android.R.color.white);
                    nextParent.setIcon(nextImage);
                }
            }
        }
    }

    /**
     * Returns the header of the first queued entry that has this preference key, or "" when no
     * entry matches or the match has no header; a null featureKey never matches.
     */
    public String getHeaderKey(String featureKey) {
    	try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				if(jFeature.has(preferenceKeyTag)) {
					String preferenceKey = jFeature.getString(preferenceKeyTag);
					if(featureKey != null && featureKey.equals(preferenceKey)) {
						if(jFeature.has(headerKeyTag)) {
							return jFeature.getString(headerKeyTag);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return "";
    }
    
    /**
     * Counts both header-only entries and entries linked to a preference; markPreferenceAsRead
     * clears the header only when the count is 1.
     */
    public int countHeaderKeyOccurrences(String headerKey) {
    	int occurrence = 0;
    	try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				if(jFeature.has(headerKeyTag)) {
					String mHeaderKey = jFeature.getString(headerKeyTag);
					if(mHeaderKey != null && mHeaderKey.equals(headerKey)) {
						occurrence++;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return occurrence;
    }

    /**
     * Header Key是否存在featuresToNotify
     * @param headerKey Header的key
     * @return true if existing
     */
    public boolean hasHeaderKey(String headerKey) {
		try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				if(jFeature.has(headerKeyTag)) {
					String mHeaderKey = jFeature.getString(headerKeyTag);
					if(mHeaderKey != null && mHeaderKey.equals(headerKey)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * 指定headerKey是否为无preferenceKey的特殊情形
     * @param headerKey Header的key
     * @return true if such condition
     */
    public boolean isHeaderWithoutPreference(String headerKey) {
		// The first entry that names this header decides: a non-empty preference key gives false,
		// no preference key gives true, and no entry at all gives false.
		try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				if(jFeature.has(headerKeyTag)) {
					String mHeaderKey = jFeature.getString(headerKeyTag);
					if(mHeaderKey != null && mHeaderKey.equals(headerKey)) {
						if(jFeature.has(preferenceKeyTag)) {
							String preferenceKey = jFeature.getString(preferenceKeyTag);
							if(!TextUtils.isEmpty(preferenceKey)) {
								return false;
							}
						}
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Preference Key是否存在featuresToNotify
     * @param preferenceKey 偏好设置的key
     * @return true if existing
     */
    public boolean hasPreferenceKey(String preferenceKey) {
		try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				if(jFeature.has(preferenceKeyTag)) {
					String mFeatureKey = jFeature.getString(preferenceKeyTag);
					if(mFeatureKey != null && mFeatureKey.equals(preferenceKey)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * 将键值对映射从Feature记录中移除
     * @param key 偏好设置或Header的key
     */
    public void removeFeature(String key) {
    	// Deletes each entry whose preference key equals key and, when that does not match, each
    	// entry whose header key equals key. Example: with {p:a,h:H} and {h:H}, removeFeature("H")
    	// deletes both and removeFeature("a") deletes only the first. Only header matches are also
    	// dropped from tipKeys; markTipsAsRead rebuilds tipKeys after removing a preference.
    	try {
			for(int i = 0; i < featuresToNotify.length(); i++) {
				JSONObject jFeature = featuresToNotify.getJSONObject(i);
				String preferenceKey;
				if(jFeature.has(preferenceKeyTag) && (preferenceKey = jFeature.getString(preferenceKeyTag)) != null
						&& preferenceKey.equals(key)) {	// 映射偏好键值对
					JsonUtils.removeJsonArrayItem(featuresToNotify, i);
					i--;
				} else if(jFeature.has(headerKeyTag)) {	// 按HeaderKey匹配
					String headerKey = jFeature.getString(headerKeyTag);
					if(headerKey != null && headerKey.equals(key)) {
						JsonUtils.removeJsonArrayItem(featuresToNotify, i);
						i--;
						tipKeys.remove(headerKey);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * 清理待移除的偏好设置标记
     */
    public void clearPreferencesToRemove() {
        // A fresh object replaces the old one; entries come back only from a later parse.
        if (preferencesToRemove != null) {
            preferencesToRemove = new JSONObject();
        }
    }

    /**
     * SharedPreferences key holding the JSON text of the last applied config; it contains no
     * "pref_key", so resetPreferences never removes it.
     */
    private static final String PREF_APPLIED_CONFIG = PREF_KEY_FEATURE_PREFIX + "applied_config";
    /**
     * Kept only in memory, so it is false after each process start until applyConfig runs.
     */
    private boolean configApplied = false;

    /**
     * Applies the app's reported config (version, channel, device, language, sdk, arch). When it
     * differs from the config applied last time, the parsed preference structure is dropped so the
     * next settings page works out again which entries this build and device show, and the new
     * config is remembered.
     */
    public synchronized void applyConfig(Map<String, String> config) {
        if (config == null) {
            return;
        }
        // The comparison is on the JSON text, which follows the map's iteration order, so the same
        // entries in a different order count as a change.
        String text = new JSONObject(config).toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (!text.equals(prefs.getString(PREF_APPLIED_CONFIG, null))) {
            Logger.logInfo(LOGTAG, "config changed: " + text);
            // Only the parsed structure is reset, which makes the next analyzePreferences call
            // parse even with force false; featuresToNotify and tipKeys are kept.
            preferenceParents = new JSONObject();
            preferencesToRemove = new JSONObject();
            rootChildren.clear();
            prefs.edit().putString(PREF_APPLIED_CONFIG, text).apply();
        }
        // Set on every non-null call, whether or not the config changed.
        configApplied = true;
    }

    /** Whether a config has been applied since the app started. */
    public boolean isApplied() {
        return configApplied;
    }
}
