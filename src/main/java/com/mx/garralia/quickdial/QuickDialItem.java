package com.mx.garralia.quickdial;

/**
 * One row of the "mxquickdial" table: a quick-dial tile or a folder. Root items carry parentId -1;
 * the children of a folder carry the folder's row id.
 */
public class QuickDialItem {
    /** _id of the row, -1 while the item is not stored. */
    public long id = -1L;
    /** Id of the built-in entry in the server config, -1 for user items. */
    public int quickDialId = -1;
    public String title;
    public String url;
    public String iconUrl;
    /** PNG bytes of the icon, null when none is stored yet. */
    public byte[] iconData;
    /** 1 built-in entry, 2 user item. */
    public int source;
    public int position;
    public boolean deletable = true;
    public boolean deleted;
    public String screen;
    public String language;
    public int flag;
    public boolean isFolder;
    /** Row id of the folder holding this item, -1 at the root. */
    public long parentId = -1L;
    public long createTime;
    /** Prefer the compatible (PC) layout when opening the url. */
    public int pltc;
    public int showing;
    /** 0 unchanged, 1 changed by an upgrade, 2 changed by the user (to be synced). */
    public int userModified;
    /** Lowest app version code (support_from / "from") and SDK (support_sdk / "sdk") the entry is for. */
    public int fromVersion;
    public int sdkVersion;
    /** Where a built-in entry goes once the user changed the layout: "top" or "end". */
    public String align;
    /** Order given by the server config. */
    public int sort;
    /** 1 for a built-in entry new in this config. */
    public int hot;
    /** Background colour of the letter tile shown while no icon is loaded. */
    public int color;
    /** 2 for the App Plus entry (its icon is the resource bitmap). */
    public int type;
    /** False for entries the user cannot rename or move (the add entry). */
    public boolean editable = true;

    public QuickDialItem() {
    }

    public QuickDialItem(long rowId, String title, String url, String iconUrl) {
        this.id = rowId;
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
    }

    /**
     * A new root item at the given position, created now: the user's, changed by the user (to be
     * synced).
     */
    public static QuickDialItem create(String title, String url, String iconUrl, byte[] icon, int position) {
        QuickDialItem item = new QuickDialItem();
        item.title = title;
        item.url = url;
        item.iconUrl = iconUrl;
        item.iconData = icon;
        item.position = position;
        item.createTime = System.currentTimeMillis();
        item.source = 2;
        item.userModified = 2;
        return item;
    }
}
