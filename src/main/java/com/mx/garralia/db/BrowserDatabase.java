/*
 * Creates and migrates the SQLite schemas for two kinds of files: per-user browser databases,
 * whose names begin with "mxbrowser_", and the shared common database. open saves the Context and
 * registers the default, last-user and common databases with SqliteDbManager at their target
 * versions. The onCreate and onUpgrade callbacks get the file name and pick a schema branch from
 * it. The getters fetch databases through the manager with the saved Context, so open has to run
 * before them. An AccountChangeEvent on the bus changes which user database getCurrentDatabase
 * returns.
 */
package com.mx.garralia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.note.importer.BookmarkUpgrader;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.pwdmaster.autofill.ImportAutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.data.AutofillCleaner;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.weather.WeatherTableHelper;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.db.SqliteDbManager;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

/**
 * One shared instance serves as the create/upgrade callback for every registered file, so any
 * per-file choice has to be made from the name passed into each callback.
 */
public final class BrowserDatabase implements SqliteDbManager.DatabaseCallback {
    private static final String LOGTAG = "BrowserDatabase";

    /**
     * Set only by open, before any registration. The getters and the weather import in both
     * callbacks pass this value on.
     */
    private Context context = null;

    /**
     * Volatile so that the unlocked first check in getInstance cannot see a reference to a partly
     * constructed object.
     */
    private static volatile BrowserDatabase instance = null;
    /**
     * Any name starting with this prefix gets the user schema, for example both
     * "mxbrowser_default.db" and the "mxbrowser_USER<uid>.db" names built in getUserDatabase.
     */
    public static final String USER_DB_PREFIX = "mxbrowser_";
    /**
     * Also the file used for the "anonymous" uid. In onUpgrade, only this file runs the bookmark
     * export and the autofill import.
     */
    public static final String DEFAULT_BROWSER_DATABASE = "mxbrowser_default.db";
    /**
     * When raising this number, add a matching "oldVersion < N" step for user databases in
     * onUpgrade. Also put the same schema into onCreate so new and upgraded databases match. The
     * last user step is 115.
     */
    public static final int USER_DATABASE_VERSION = 115;
    /**
     * Matched with equals, not a prefix, so only this exact file name gets the common schema.
     */
    public static final String COMMON_DATABASE = "mxcommon.db";
    /**
     * Raising this needs a new "oldVersion < N" step in the common branch of onUpgrade and the
     * same tables in onCreate. The last common step is 121.
     */
    public static final int COMMON_DATABASE_VERSION = 121;
    public static final int MX5_MIN_COMMON_DB_VERSION = 118;

    /**
     * Name of the user database that getCurrentDatabase opens. open, onAccountChangeEvent and
     * setDbName replace it. Until one of them runs, it names the default file.
     */
    private String dbName = "mxbrowser_default.db";

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from both constructing. The bus registration sits inside the
     * same block, so the singleton is subscribed exactly once, which is needed for
     * onAccountChangeEvent to receive events.
     */
    public static BrowserDatabase getInstance() {
        if (instance == null) {
            synchronized (BrowserDatabase.class) {
                if (instance == null) {
                    instance = new BrowserDatabase();
                    MxBusProvider.getInstance().register(instance);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(String db, SQLiteDatabase database) {
        // SQL keywords are case-insensitive, so the mixed-case DEFAulT in the bookmark statement
        // below is accepted.
        if (db.startsWith(USER_DB_PREFIX)) {
            //histories, bookmarks
            database.execSQL("CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY, parent INTEGER, guid VARCHAR[40], title TEXT, url TEXT, position INTEGER DEFAULT 0, level INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, src INTEGER DEFAULT 0, type INTEGER DEFAulT 0, last_modify LONG, favicon BLOB DEFAULT NULL, most_favorite INTEGER DEFAULT 0, fast_group INTEGER DEFAULT 0);");
            // Indexes on bookmark parent, guid and url, the columns the bookmark tree and lookups
            // filter on.
            database.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxPid ON bookmark(parent)");
            database.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxGuid ON bookmark(guid)");
            database.execSQL("CREATE INDEX IF NOT EXISTS bmIdxUrl ON bookmark (url)");
            // history already includes add_to_qa here, the column that the step for versions below
            // 108 adds to older files.
            database.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY," + "title TEXT," + "url TEXT," + "visits INTEGER," + "last_visit LONG," + "status INTEGER DEFAULT 0, favicon BLOB DEFAULT NULL, add_to_qa INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS off_msg (_id INTEGER PRIMARY KEY,server_path TEXT,from_dev_id TEXT,status INTEGER DEFAULT 0);");
            database.execSQL("CREATE INDEX IF NOT EXISTS offmsgPath ON off_msg(server_path)");

            // This table is created with every column that the quick-dial ALTER steps in onUpgrade
            // add later: showing, ct, pltc, is_folder, parent_id and the rest.
            database.execSQL("CREATE TABLE IF NOT EXISTS mxquickdial (_id INTEGER PRIMARY KEY," +
                    "quickdial_id TEXT DEFAULT '-1'," +
                    "title TEXT," +
                    "url TEXT," +
                    "source INTEGER DEFAULT 1," +
                    "position INTEGER," +
                    "deletable INTEGER DEFAULT 1," +
                    "deleted INTEGER DEFAULT 0," +
                    "screen TEXT," +
                    "language TEXT," +
                    "flag INTEGER DEFAULT 0," +
                    "user_modified INTEGER DEFAULT 0," +
                    "is_folder INTEGER DEFAULT 0," +
                    "parent_id TEXT," +
                    "icon_url TEXT," +
                    "icon BLOB DEFAULT NULL," +
                    "ct LONG, showing INTEGER DEFAULT 0," +
                    "pltc INTEGER DEFAULT 1);");
            database.execSQL("CREATE TABLE IF NOT EXISTS feedback (_id INTEGER PRIMARY KEY,msg_id TEXT,reply_Date TEXT,feedback_content TEXT,reply_content TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS mxmagicfill (" +
                    "record_id TEXT PRIMARY KEY," +
                    "rawUrl TEXT," +
                    "host TEXT," +
                    "title TEXT," +
                    "username TEXT," +
                    "password TEXT," +
                    "icon_url TEXT," +
                    "last_updated_time INT," +
                    "create_from TEXT," +
                    "modify_from TEXT," +
                    "total_data TEXT," +
                    "extra_data TEXT," +
                    "extra TEXT);");
            // mxfakemail, mxcard and mxmagicfill match the tables created by the upgrade step for
            // versions below 111.
            database.execSQL("CREATE TABLE IF NOT EXISTS mxfakemail (_id INTEGER PRIMARY KEY autoincrement,alias TEXT,enable TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS mxcard (" +
                    "record_id TEXT PRIMARY KEY," +
                    "title TEXT," +
                    "account TEXT," +
                    "password TEXT," +
                    "note TEXT," +
                    "version INT," +
                    "create_time LONG," +
                    "updated_time LONG," +
                    "create_from TEXT," +
                    "modify_from TEXT," +
                    "extra_data TEXT," +
                    "icon_res INT);");
            // account_info, private_info and device_record are the same tables that the upgrade
            // step below 111 creates in single-line form.
            database.execSQL("CREATE TABLE IF NOT EXISTS account_info (" +
                    "record_key TEXT PRIMARY KEY," +
                    "title TEXT," +
                    "account TEXT," +
                    "password TEXT," +
                    "note TEXT," +
                    "version TEXT," +
                    "create_time LONG," +
                    "updated_time LONG," +
                    "create_from TEXT," +
                    "modify_from TEXT," +
                    "extra_data TEXT," +
                    "res_id INT," +
                    "extra TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS private_info (" +
                    "record_key TEXT PRIMARY KEY," +
                    "title TEXT," +
                    "content TEXT," +
                    "version TEXT," +
                    "create_time LONG," +
                    "updated_time LONG," +
                    "create_from TEXT," +
                    "modify_from TEXT," +
                    "extra_data TEXT," +
                    "res_id INT," +
                    "extra TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS device_record (" +
                    "record_key TEXT PRIMARY KEY," +
                    "updated_time LONG," +
                    "device_type INT," +
                    "ip_address TEXT," +
                    "extra_data TEXT," +
                    "local_time TEXT," +
                    "address TEXT," +
                    "online BOOLEAN," +
                    "device_name TEXT);");

            // Unlike most statements here, this CREATE has no IF NOT EXISTS and throws if note
            // already exists. That is fine only because onCreate runs on an empty database.
            database.execSQL("CREATE TABLE note(" +
                    "id VARCHAR[40] PRIMARY KEY ," +
                    "pid VARCHAR[40]," +
                    "lid VARCHAR[40]," +
                    "ot INTEGER DEFAULT 0," +
                    "ft INTEGER DEFAULT 0," +
                    "et INTEGER DEFAULT 0," +
                    "title TEXT," +
                    "url TEXT," +
                    "summary TEXT," +
                    "tu TEXT," +
                    "fs LONG," +
                    "ns LONG," +
                    "fh TEXT," +
                    "ct LONG," +
                    "ut LONG," +
                    "lvt LONG," +
                    "cp INTEGER DEFAULT 1," +
                    "up INTEGER DEFAULT 1," +
                    "pos INTEGER DEFAULT 0," +
                    "usn INTEGER," +
                    "status INTEGER," +
                    "mc INTEGER DEFAULT 0," +
                    "ctt INTEGER DEFAULT 0," +
                    "ctsd VARCHAR[40]," +
                    "download INTEGER DEFAULT 0," +
                    "num INTEGER DEFAULT 0," +
                    "vt INTEGER DEFAULT 0," +
                    "sm INTEGER DEFAULT 0," +
                    "an INTEGER DEFAULT 0," +
                    "df INTEGER DEFAULT 0," +
                    "of INTEGER DEFAULT 0);");

            // Like note, note_resource and search_keyword further down use plain CREATE TABLE, so
            // they throw if the table already exists.
            database.execSQL("CREATE TABLE note_resource(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "nid VARCHAR[40]," +
                    "lu TEXT," +
                    "mu TEXT," +
                    "sru TEXT," +
                    "upload INTEGER," +
                    "download INTEGER," +
                    "length INT," +
                    "url TEXT," +
                    "tu INTEGER," +
                    "type INTEGER," +
                    "png VARCHAR[255]);");
            // This index name is also used on reader in the common branch. The two live in
            // separate files, so the names do not collide.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON note (pid)");

            // news_channel_ex already has channel_type_name, channel_column, channel_locale,
            // channel_language and channel_is_inland, which older files get through the steps for
            // versions below 114 and 115.
            database.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");

            database.execSQL("CREATE TABLE IF NOT EXISTS news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_click_num INT,news_comments_num INT,news_content TEXT,news_favorite_num INT,news_hot_tag INT,news_itype TEXT,news_order_url TEXT,news_url TEXT,news_price TEXT,news_reco_id TEXT,news_reco_tag INT,news_related_query TEXT,news_share_num INT,news_snippet TEXT,news_source_mining TEXT,news_src TEXT,news_sub_type TEXT,news_time TEXT,news_type TEXT,news_image_path TEXT,news_image_url TEXT,news_insert_time LONG,news_title TEXT);");

            database.execSQL("CREATE TABLE IF NOT EXISTS overseas_news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_title TEXT,news_impr_id TEXT,news_list_style TEXT,news_src TEXT,news_web_url TEXT,news_url TEXT,news_share_url TEXT,news_seq LONG,news_v_count INT,news_type TEXT,news_publish_time LONG,news_images TEXT,news_locale TEXT,news_language TEXT);");

            database.execSQL("CREATE TABLE search_keyword(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "keyword TEXT," +
                    "visits INT," +
                    "create_time DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "visit_time DATETIME DEFAULT CURRENT_TIMESTAMP);");
            // The download table's DDL is shared with the upgrade step below 115 through
            // DatabaseConstants, so both paths build the same table.
            database.execSQL(DatabaseConstants.SQL_CREATE_TABLE_DOWNLOAD);

            // Runs after note and note_resource exist, the same order used in the upgrade step
            // below 111.
            NoteDao.createTables(database);
        } else if (db.equals(COMMON_DATABASE)) {
            database.execSQL(" create table IF NOT EXISTS statisticswebsort (_id integer primary key ,eventtype integer ,eventsort text,eventcontent text,eventcount integer,timestamp long );");
            database.execSQL(" create table IF NOT EXISTS statisticswebcount (_id integer primary key ,eventtype integer ,eventcontent text,eventcount integer,timestamp long );");
            database.execSQL("CREATE TABLE IF NOT EXISTS statisticsui (_id INTEGER PRIMARY KEY,buttonname INTEGER, buttontype INTEGER, tapcount INTEGER, timestamp LONG );");
            database.execSQL(" create table IF NOT EXISTS statisticsue (_id integer primary key ,eventtype integer ,eventcontent text,timestamp long );");
            database.execSQL("CREATE TABLE IF NOT EXISTS statistics (_id INTEGER PRIMARY KEY,time LONG,login_state INTEGER,type_name TEXT,type_action TEXT,data TEXT);");
            database.execSQL("create table if NOT EXISTS statisticsposition1 (_id INTEGER PRIMARY KEY, biz_type TEXT , mx_position TEXT , display_content TEXT , url_content TEXT , start_timestamp LONG , end_timestamp LONG , _count INTEGER );");
            database.execSQL(" create table IF NOT EXISTS statisticscloud (_id integer primary key autoincrement,info varchar );");
            database.execSQL("create table if not EXISTS promotion_stats (_id INTEGER PRIMARY KEY, m TEXT , n TEXT , track_time LONG );");
            // reader is created with sort_id and unread_count already in place. The ranged ALTER
            // steps in onUpgrade add these columns only to older reader tables.
            database.execSQL("create table if not exists reader (_id INTEGER PRIMARY KEY,title TEXT,section_id INTEGER ,description TEXT,icon BLOB default null,show_img BLOB default null,show_title TEXT default null,icon_url TEXT default null,parent_id INTEGER,language TEXT default null,position INTEGER,sort_id INTEGER,status INTEGER,unread_count INTEGER DEFAULT 0);");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_language ON reader (language)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON reader (parent_id)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_section_id ON reader (section_id)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_status ON reader (status)");
            // reader_item already has old_section_id, the column that the ranged step below 113
            // adds to older tables.
            database.execSQL("create table if not exists reader_item (_id INTEGER PRIMARY KEY,title TEXT,item_id INTEGER,from_uri TEXT,icon_url TEXT,icon_path TEXT,info LONGTEXT,brief TEXT,creator TEXT,item_updated LONG,section_id TEXT,has_read INTEGER DEFAULT 0,top_news INTEGER DEFAULT 0,old_section_id TEXT,info_type INTEGER DEFAULT 0);");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_item_id ON reader_item (item_id)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_item_section_id ON reader_item (section_id)");
            database.execSQL("CREATE TABLE IF NOT EXISTS weather_table (area_id INTEGER PRIMARY KEY,city TEXT,history INTEGER,hot_city INTEGER,is_china INTEGER,history_data TEXT,update_date TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS mxfavicon (host TEXT PRIMARY KEY,favicon BLOB DEFAULT NULL,TOUCH_ICON BLOB DEFAULT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS statisticsad (adid INTEGER PRIMARY KEY, adurl TEXT, adtitle TEXT, showcount INTEGER );");
            database.execSQL("CREATE TABLE IF NOT EXISTS mx_top_level_domain (tld_name TEXT PRIMARY KEY);");
            // resource, quick_dial_apps and resource_note use plain CREATE TABLE, matching the
            // upgrade steps for versions below 118, 119 and 120.
            database.execSQL("CREATE TABLE resource(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "lu TEXT," +
                    "mu TEXT," +
                    "sru TEXT," +
                    "download INTEGER," +
                    "ds INTEGER," +
                    "length INT," +
                    "hash TEXT," +
                    "type INTEGER," +
                    "mine VARCHAR[255]);");
            database.execSQL("CREATE TABLE quick_dial_apps(" +
                    "cat_id INT," +
                    "app_id INT," +
                    "category TEXT," +
                    "app_name TEXT," +
                    "url TEXT," +
                    "image_url TEXT," +
                    "locale TEXT," +
                    "cache_path TEXT," +
                    "subscribe_count INT," +
                    "is_recommended BOOLEAN," +
                    "has_subscribed BOOLEAN," +
                    "is_new BOOLEAN," +
                    "show_in_quick_dial BOOLEAN);");
            database.execSQL("CREATE TABLE resource_note(" +
                    "rd VARCHAR[40]," +
                    "nd VARCHAR[40]," +
                    "ud VARCHAR[40]," +
                    "PRIMARY KEY (rd,nd,ud));");
            // Same work as the upgrade step below 117, which runs the cleaner right after creating
            // mx_top_level_domain.
            AutofillCleaner.getInstance().clean();
            // The helper needs the Context saved by open and fills weather_table, so it must run
            // after the CREATE above.
            WeatherTableHelper helper = new WeatherTableHelper(context, database);
            helper.importCityData();
            Logger.logDebug("onCreate", "create weather_table");
        }
    }

    @Override
    public void onUpgrade(String db, SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.logInfo(LOGTAG, "onUpgrade dbName=" + db + ";" + "oldVersion=" + oldVersion + ";" + "newVersion=" + newVersion);
        if (db.equals(COMMON_DATABASE)) {
            // Saved before any step runs, so it records the version the common file had before
            // this upgrade.
            AppConfig.getInstance().saveLastCommonDbVersion(oldVersion);
            // Adds the UI and UE statistics tables. IF NOT EXISTS keeps a repeat harmless.
            if (oldVersion < 101) {
                //添加本地统计的表
                database.execSQL("CREATE TABLE IF NOT EXISTS statisticsui (_id INTEGER PRIMARY KEY,buttonname INTEGER, buttontype INTEGER, tapcount INTEGER, timestamp LONG );");
                database.execSQL(" create table IF NOT EXISTS statisticsue (_id integer primary key ,eventtype integer ,eventcontent text,timestamp long );");
            }

            if (oldVersion < 102) {
                database.execSQL(" create table IF NOT EXISTS statisticswebcount (_id integer primary key ,eventtype integer ,eventcontent text,eventcount integer,timestamp long );");
            }

            if (oldVersion < 103) {
                database.execSQL(" create table IF NOT EXISTS statisticswebsort (_id integer primary key ,eventtype integer ,eventsort text,eventcontent text,eventcount integer,timestamp long );");
            }

            if (oldVersion < 106) {
                database.execSQL("create table if NOT EXISTS statisticsposition1 (_id INTEGER PRIMARY KEY, biz_type TEXT , mx_position TEXT , display_content TEXT , url_content TEXT , start_timestamp LONG , end_timestamp LONG , _count INTEGER );");
            }

            if (oldVersion < 107) {
                database.execSQL(" create table IF NOT EXISTS statisticscloud (_id integer primary key autoincrement,info varchar );");
            }

            // Creates reader and reader_item with their full current columns, so the ranged ALTERs
            // below skip files that came through this step.
            if (oldVersion < 108) {
                database.execSQL("create table if not exists reader (_id INTEGER PRIMARY KEY,title TEXT,section_id INTEGER ,description TEXT,icon BLOB default null,show_img BLOB default null,show_title TEXT default null,icon_url TEXT default null,parent_id INTEGER,language TEXT default null,position INTEGER,sort_id INTEGER,status INTEGER,unread_count INTEGER DEFAULT 0);");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_language ON reader (language)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON reader (parent_id)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_section_id ON reader (section_id)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_status ON reader (status)");
                database.execSQL("create table if not exists reader_item (_id INTEGER PRIMARY KEY,title TEXT,item_id INTEGER,from_uri TEXT,icon_url TEXT,icon_path TEXT,info LONGTEXT,brief TEXT,creator TEXT,item_updated LONG,section_id TEXT,has_read INTEGER DEFAULT 0,top_news INTEGER DEFAULT 0,old_section_id TEXT,info_type INTEGER DEFAULT 0);");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_item_id ON reader_item (item_id)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_item_section_id ON reader_item (section_id)");
            }

            if (oldVersion < 109) {
                database.execSQL("create table if not EXISTS promotion_stats (_id INTEGER PRIMARY KEY, m TEXT , n TEXT , track_time LONG );");
            }

            // Only a reader table made at version 108 or 109 lacks sort_id. For example,
            // oldVersion 109 skips the CREATE above and adds the column here. oldVersion 105 gets
            // sort_id from the CREATE and skips this ALTER, which would otherwise fail as a
            // duplicate column.
            if (oldVersion < 110 && oldVersion >= 108) {
                database.execSQL("ALTER TABLE reader ADD COLUMN sort_id Integer DEFAULT 0");
            }

            // Same range rule for unread_count: files from 108 to 111 had reader without it.
            if (oldVersion < 112 && oldVersion >= 108) {
                database.execSQL("ALTER TABLE reader ADD COLUMN unread_count Integer DEFAULT 0");
            }

            // Same range rule for reader_item.old_section_id: files from 108 to 112 lack it.
            if (oldVersion < 113 && oldVersion >= 108) {
                database.execSQL("ALTER TABLE reader_item ADD COLUMN old_section_id TEXT ");
            }

            if (oldVersion < 114) {
                database.execSQL("CREATE TABLE IF NOT EXISTS mxfavicon (host TEXT PRIMARY KEY,favicon BLOB DEFAULT NULL,TOUCH_ICON BLOB DEFAULT NULL);");
            }
            if (oldVersion < 115) {
                database.execSQL("CREATE TABLE IF NOT EXISTS statisticsad (adid INTEGER PRIMARY KEY, adurl TEXT, adtitle TEXT, showcount INTEGER );");
            }

            // The weather import happens here only for upgrades. New databases get it in
            // onCreate.
            if (oldVersion < 116) {
                // Creates weather_table if needed and then imports city data into it. Every common
                // file older than 116 comes through here.
                Logger.logDebug("onUpgrade", "importCityData oldVersion: " + oldVersion);
                database.execSQL("CREATE TABLE IF NOT EXISTS weather_table (area_id INTEGER PRIMARY KEY,city TEXT,history INTEGER,hot_city INTEGER,is_china INTEGER,history_data TEXT,update_date TEXT);");
                new WeatherTableHelper(context, database).importCityData();
            }
            // Files older than 117 get the TLD table and an autofill cleanup. Newer files only
            // log.
            if (oldVersion < 117) {
                database.execSQL("CREATE TABLE IF NOT EXISTS mx_top_level_domain (tld_name TEXT PRIMARY KEY);");
                AutofillCleaner.getInstance().clean();
            } else {
                Logger.logDebug("onUpgrade", "importCityData  else oldVersion: " + oldVersion);
            }
            // Plain CREATE TABLE, so it throws if resource already exists. This works because no
            // earlier common step creates it.
            if (oldVersion < 118) {
                database.execSQL("CREATE TABLE resource(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "lu TEXT," +
                        "mu TEXT," +
                        "sru TEXT," +
                        "download INTEGER," +
                        "ds INTEGER," +
                        "length INT," +
                        "hash TEXT," +
                        "type INTEGER," +
                        "mine VARCHAR[255]);");
            }
            // Same as for resource: a plain CREATE that no earlier step precedes.
            if (oldVersion < 119) {
                database.execSQL("CREATE TABLE quick_dial_apps(" +
                        "cat_id INT," +
                        "app_id INT," +
                        "category TEXT," +
                        "app_name TEXT," +
                        "url TEXT," +
                        "image_url TEXT," +
                        "locale TEXT," +
                        "cache_path TEXT," +
                        "subscribe_count INT," +
                        "is_recommended BOOLEAN," +
                        "has_subscribed BOOLEAN," +
                        "is_new BOOLEAN," +
                        "show_in_quick_dial BOOLEAN);");
            }
            if (oldVersion < 120) {
                database.execSQL("CREATE TABLE resource_note(" +
                        "rd VARCHAR[40]," +
                        "nd VARCHAR[40]," +
                        "ud VARCHAR[40]," +
                        "PRIMARY KEY (rd,nd,ud));");
            }
            // Common files below 121, the value of COMMON_DATABASE_VERSION, are handed to
            // DatabaseMigrator as the final common step.
            if(oldVersion<121){
                DatabaseMigrator.migrate(database);
            }
        } else if (db.startsWith(USER_DB_PREFIX)) {

            // Runs before any table step, on whatever mxquickdial the file holds.
            if (oldVersion < 101) {
                QuickDialDbUtils.resetPositions(database);
            }

            // Creates mxquickdial with its full current column set and then refreshes its icon
            // URLs. The later quick-dial ALTERs are therefore guarded with oldVersion >= 102, so
            // they touch only tables built by an older schema.
            if (oldVersion < 102) {
                database.execSQL("CREATE TABLE IF NOT EXISTS mxquickdial (_id INTEGER PRIMARY KEY," + "quickdial_id TEXT DEFAULT '-1'," + "title TEXT," + "url TEXT," + "source INTEGER DEFAULT 1,position INTEGER," + "deletable INTEGER DEFAULT 1," + "deleted INTEGER DEFAULT 0," + "screen TEXT," + "language TEXT," + "flag INTEGER DEFAULT 0," + "user_modified INTEGER DEFAULT 0," + "is_folder INTEGER DEFAULT 0," + "parent_id TEXT," + "icon_url TEXT," + "icon BLOB DEFAULT NULL," + "ct LONG, showing INTEGER DEFAULT 0," + "pltc INTEGER DEFAULT 1);");
                QuickDialDbUtils.refreshIconUrls(database);
            }

            // Both ALTERs share one try. If the first throws, for example on a duplicate column,
            // the second is skipped, and the error is logged instead of stopping the upgrade.
            if (oldVersion < 103) {
                try {
                    database.execSQL("ALTER TABLE bookmark ADD COLUMN most_favorite Integer DEFAULT 0");
                    database.execSQL("ALTER TABLE bookmark ADD COLUMN fast_group Integer DEFAULT 0");
                } catch (Exception e) {
                    Logger.logError("database", "" + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (oldVersion < 104) {
                database.execSQL("CREATE TABLE IF NOT EXISTS off_msg (_id INTEGER PRIMARY KEY,server_path TEXT,from_dev_id TEXT,status INTEGER DEFAULT 0);");
            }

            // Only tables that existed before the step below 102 need these columns. The single
            // try means the first failing ALTER skips the rest of the block, and the failure is
            // logged rather than rethrown.
            if (oldVersion < 105 && oldVersion >= 102) {
                try {
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN quickdial_id Integer DEFAULT -1");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN deletable INTEGER DEFAULT 1");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN deleted INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN screen TEXT DEFAULT NULL");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN language TEXT DEFAULT NULL");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN flag INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN user_modified INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Logger.logError("database", e.getMessage());
                }
            }

            // Clears every row's icon and icon_url in mxquickdial.
            if (oldVersion < 106) {
                database.execSQL("UPDATE mxquickdial SET icon= NULL, icon_url=''");
            }

            // Not wrapped in try, so a failure here leaves onUpgrade by exception and the later
            // steps do not run.
            if (oldVersion < 108) {
                database.execSQL("ALTER TABLE history ADD COLUMN add_to_qa Integer DEFAULT 0");
            }

            // Same range rule as above: tables from 102 to 108 lack is_folder and parent_id.
            if (oldVersion < 109 && oldVersion >= 102) {
                database.execSQL("ALTER TABLE mxquickdial ADD COLUMN is_folder INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE mxquickdial ADD COLUMN parent_id TEXT");
            }

            // Creates the password-manager, note, news, account, device and search-keyword tables.
            // note, note_resource and search_keyword use plain CREATE TABLE and throw if one of
            // them already exists.
            if (oldVersion < 111) {
                database.execSQL("CREATE TABLE IF NOT EXISTS mxfakemail (_id INTEGER PRIMARY KEY autoincrement,alias TEXT,enable TEXT);");
                database.execSQL("CREATE TABLE IF NOT EXISTS mxcard (" +
                        "record_id TEXT PRIMARY KEY," +
                        "title TEXT," +
                        "account TEXT," +
                        "password TEXT," +
                        "note TEXT," +
                        "version INT," +
                        "create_time LONG," +
                        "updated_time LONG," +
                        "create_from TEXT," +
                        "modify_from TEXT," +
                        "extra_data TEXT," +
                        "icon_res INT);");
                database.execSQL("CREATE TABLE IF NOT EXISTS mxmagicfill (" +
                        "record_id TEXT PRIMARY KEY," +
                        "rawUrl TEXT," +
                        "host TEXT," +
                        "title TEXT," +
                        "username TEXT," +
                        "password TEXT," +
                        "icon_url TEXT," +
                        "last_updated_time INT," +
                        "create_from TEXT," +
                        "modify_from TEXT," +
                        "total_data TEXT," +
                        "extra_data TEXT," +
                        "extra TEXT);");

                database.execSQL("CREATE TABLE note(" +
                        "id VARCHAR[40] PRIMARY KEY ," +
                        "pid VARCHAR[40]," +
                        "lid VARCHAR[40]," +
                        "ot INTEGER DEFAULT 0," +
                        "ft INTEGER DEFAULT 0," +
                        "et INTEGER DEFAULT 0," +
                        "title TEXT," +
                        "url TEXT," +
                        "summary TEXT," +
                        "tu TEXT," +
                        "fs LONG," +
                        "ns LONG," +
                        "fh TEXT," +
                        "ct LONG," +
                        "ut LONG," +
                        "lvt LONG," +
                        "cp INTEGER DEFAULT 1," +
                        "up INTEGER DEFAULT 1," +
                        "pos INTEGER DEFAULT 0," +
                        "usn INTEGER," +
                        "status INTEGER," +
                        "mc INTEGER DEFAULT 0," +
                        "ctt INTEGER DEFAULT 0," +
                        "ctsd VARCHAR[40]," +
                        "download INTEGER DEFAULT 0," +
                        "num INTEGER DEFAULT 0," +
                        "vt INTEGER DEFAULT 0," +
                        "sm INTEGER DEFAULT 0," +
                        "an INTEGER DEFAULT 0," +
                        "df INTEGER DEFAULT 0," +
                        "of INTEGER DEFAULT 0);");

                database.execSQL("CREATE TABLE note_resource(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "nid VARCHAR[40]," +
                        "lu TEXT," +
                        "mu TEXT," +
                        "sru TEXT," +
                        "upload INTEGER," +
                        "download INTEGER," +
                        "length INT," +
                        "url TEXT," +
                        "tu INTEGER," +
                        "type INTEGER," +
                        "png VARCHAR[255]);");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON note (pid)");
                // Called right after the note tables are created, matching the order in onCreate.
                NoteDao.createTables(database);

                database.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");

                database.execSQL("CREATE TABLE IF NOT EXISTS news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_click_num INT,news_comments_num INT,news_content TEXT,news_favorite_num INT,news_hot_tag INT,news_itype TEXT,news_order_url TEXT,news_url TEXT,news_price TEXT,news_reco_id TEXT,news_reco_tag INT,news_related_query TEXT,news_share_num INT,news_snippet TEXT,news_source_mining TEXT,news_src TEXT,news_sub_type TEXT,news_time TEXT,news_type TEXT,news_image_path TEXT,news_image_url TEXT,news_insert_time LONG,news_title TEXT);");

                database.execSQL("CREATE TABLE IF NOT EXISTS account_info (record_key TEXT PRIMARY KEY,title TEXT,account TEXT,password TEXT,note TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
                database.execSQL("CREATE TABLE IF NOT EXISTS private_info (record_key TEXT PRIMARY KEY,title TEXT,content TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
                database.execSQL("CREATE TABLE IF NOT EXISTS device_record (" + "record_key TEXT PRIMARY KEY," + "updated_time LONG," + "device_type INT," + "ip_address TEXT," + "extra_data TEXT," + "local_time TEXT," + "address TEXT," + "online BOOLEAN," + "device_name TEXT);");
                database.execSQL("CREATE TABLE search_keyword(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "keyword TEXT," +
                        "visits INT," +
                        "create_time DATETIME DEFAULT CURRENT_TIMESTAMP," +
                        "visit_time DATETIME DEFAULT CURRENT_TIMESTAMP);");

                // Only a quick-dial table from before this run lacks showing, ct and pltc. For
                // example, oldVersion 105 marks every row user_modified = 1 and adds the three
                // columns. oldVersion 101 skips this, because the step below 102 just created the
                // table with them.
                if (oldVersion >= 102) {
                    database.execSQL("UPDATE mxquickdial SET user_modified = 1");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN showing INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN ct LONG");
                    database.execSQL("ALTER TABLE mxquickdial ADD COLUMN pltc INTEGER DEFAULT 0");
                }
            }

            // True only when oldVersion is exactly 111. That file skipped the block below 111, so
            // the old news_channel table is dropped and news_channel_ex is created with its full
            // columns.
            if (oldVersion < 112 && oldVersion == 111) {
                database.execSQL("DROP TABLE IF EXISTS news_channel");
                database.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");
            }

            // Files below 113 get the note columns an and df. The default file also gets an async
            // bookmark export and the autofill import.
            if (oldVersion < 113) {
                Logger.logInfo(LOGTAG, "BrowserDatabase: upgrade " + oldVersion + " db:" + db);
                if (db.equals(DEFAULT_BROWSER_DATABASE)) {
                    BookmarkUpgrader upgrader = new BookmarkUpgrader();
                    upgrader.exportAsync(database);
                }
                // A file at 111 or 112 already has note from the block below 111, built without
                // these columns. Below 111, that block just created note with them.
                if (oldVersion >= 111) {
                    database.execSQL("ALTER TABLE note ADD COLUMN an INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE note ADD COLUMN df INTEGER DEFAULT 0");
                }

                if (db.equals(DEFAULT_BROWSER_DATABASE)) {
                    // Passed the same database the upgrade is working on, and only for the default
                    // file.
                    new ImportAutoFillDataHelper().upgradeFromMx4(true, database);
                }
            }

            // Files at 112 or 113 have a news_channel_ex without channel_type_name and
            // channel_column, so the columns are added and both news tables are emptied. A file at
            // 111 got the full table in the step above and is skipped.
            if (oldVersion < 114) {
                if (oldVersion >= 112) {
                    database.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_type_name TEXT");
                    database.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_column INT");
                    database.execSQL("DELETE FROM news_channel_ex");
                    database.execSQL("DELETE FROM news_content");
                }
                // Adds of, lvt and vt to a note table that predates the block below 111.
                if (oldVersion >= 111) {
                    database.execSQL("ALTER TABLE note ADD COLUMN of INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE note ADD COLUMN lvt LONG DEFAULT 0");
                    database.execSQL("ALTER TABLE note ADD COLUMN vt INTEGER DEFAULT 0");
                    if (oldVersion >= 111) {
                        // migrateData is queued on BackgroundExecutor with the same database
                        // object, so it can run after onUpgrade has returned.
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                NoteDao.migrateData(database);
                            }
                        });
                    }
                }
            }

            // Every user file below 115 gets the download and overseas news tables. IF NOT EXISTS
            // makes this harmless where they already exist.
            if (oldVersion < 115) {
                database.execSQL(DatabaseConstants.SQL_CREATE_TABLE_DOWNLOAD);
                database.execSQL("CREATE TABLE IF NOT EXISTS overseas_news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_title TEXT,news_impr_id TEXT,news_list_style TEXT,news_src TEXT,news_web_url TEXT,news_url TEXT,news_share_url TEXT,news_seq LONG,news_v_count INT,news_type TEXT,news_publish_time LONG,news_images TEXT,news_locale TEXT,news_language TEXT);");
                // The same >= 112 rule as the step below 114: only a news_channel_ex from before
                // this run lacks the locale columns. Existing rows get 1 for channel_is_inland.
                if (oldVersion >= 112) {
                    database.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_locale TEXT");
                    database.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_language TEXT");
                    database.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_is_inland INTEGER DEFAULT 1");
                }
            }
        }

        // Logged for every file name, including names that match neither branch and so had nothing
        // to upgrade.
        Logger.logInfo("database", "onUpgrade dbName: " + db + " oldVersion: " + oldVersion + " newVersion: " + newVersion);
    }

    /**
     * Stores the Context before registering, so the callbacks and getters that follow can use it.
     * It reads the last user's file name from AccountManager and registers the default file, that
     * user's file and the common file. The user files use USER_DATABASE_VERSION; the common file
     * uses COMMON_DATABASE_VERSION.
     */
    public void open(Context context) {
        this.context = context;
        dbName = AccountManager.getInstance().getLastUserDbName();
        Logger.logInfo("testdatabase", "dbName: " + dbName);

        SqliteDbManager.getInstance().register(DEFAULT_BROWSER_DATABASE, USER_DATABASE_VERSION, this);
        SqliteDbManager.getInstance().register(dbName, USER_DATABASE_VERSION, this);
        SqliteDbManager.getInstance().register(COMMON_DATABASE, COMMON_DATABASE_VERSION, this);

    }

    /**
     * Opens the common file with the Context from open.
     */
    public SQLiteDatabase getCommonDatabase() {
        return SqliteDbManager.getInstance().getDatabase(context, COMMON_DATABASE);
    }

    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        Logger.logDebug("onAccountChangeEvent", "db");
        Logger.logDebug("BrowserDatabase", "onAccountChangeEvent, dbName=" + event.mDbName + " uid=" + event.mUid);
        if (!TextUtils.isEmpty(event.mDbName)) {
            SqliteDbManager.getInstance().register(event.mDbName, USER_DATABASE_VERSION, BrowserDatabase.getInstance());
            String lastDb = dbName;
            dbName = event.mDbName;
            Logger.logDebug("BrowserDatabase", "switch user db to " + dbName);
        } else {
            Logger.logWarn(LOGTAG, "lost user db name");
        }
    }

    /**
     * uid must not be null, since uid.equals is called on it. "anonymous" maps to the default
     * file. Any other uid, for example "42", becomes "mxbrowser_USER42.db". That name starts with
     * the user prefix, so it gets the user schema, and it is registered on every call before it is
     * opened.
     */
    public SQLiteDatabase getUserDatabase(String uid) {
        SQLiteDatabase result = null;
        if (uid.equals("anonymous")) {
            result = getDefaultDatabase();
        } else {
            String userDbName = "mxbrowser_USER" + uid + ".db";
            SqliteDbManager.getInstance().register(userDbName, USER_DATABASE_VERSION, this);
            result = SqliteDbManager.getInstance().getDatabase(context, userDbName);
        }
        return result;
    }

    /**
     * Opens whichever file dbName names at the time of the call: the last user's from open, the
     * latest account event, or setDbName.
     */
    public SQLiteDatabase getCurrentDatabase() {
        return SqliteDbManager.getInstance().getDatabase(context, dbName);
    }

    public SQLiteDatabase getDefaultDatabase() {
        return SqliteDbManager.getInstance().getDatabase(context, DEFAULT_BROWSER_DATABASE);
    }

    /**
     * Unlike onAccountChangeEvent, this only changes dbName and does not register the name with
     * SqliteDbManager.
     */
    public void setDbName(String db) {
        dbName = db;
    }

}
