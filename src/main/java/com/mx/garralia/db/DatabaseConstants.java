/*
 * Holds the table names, column arrays, status codes and SQL statements for a local SQLite store
 * of history, bookmarks, quick dial entries, downloads, notes, news, statistics, saved accounts
 * and other records. For most tables there is a name constant, a CREATE statement built by
 * concatenating that name, and a column array used as a query projection. Some tables also have
 * CREATE INDEX or ALTER TABLE statements for upgrades, and int codes for their status columns.
 * Nothing here executes SQL. Every index or ALTER statement must run after the CREATE TABLE of the
 * table it names.
 */
package com.mx.garralia.db;

/**
 * Has only static members. Every String constant built from other String constants is a
 * compile-time constant, so each statement's text is fixed when this class compiles. Most
 * statements take their table name from the constants below, so renaming one constant changes its
 * CREATE, index and ALTER statements together.
 */
public class DatabaseConstants {
    /**
     * The CREATE statements create tables under these exact names. Changing a name on a database
     * that already exists leaves the old table in place, and the next CREATE makes an empty table
     * under the new name.
     */
    public static final String HISTORY = "history";

    public static final String BOOKMARK = "bookmark";

    public static final String FEEDBACK = "feedback";

    public static final String QUICK_DIAL_OLD = "quickdial";

    /**
     * The older quick dial table and this one each have their own CREATE statement, and their
     * columns differ. For example, only the older table has visits and type, and only this one has
     * screen, language and is_folder.
     */
    public static final String QUICK_DIAL = "mxquickdial";
    
    public static final String SYNC_BOOKMARK_MAPPINGS = "_sync_mapping_bookmark";

    public static final String STATISTICS_TABLE = "statistics";

    public static final String STATISTICS_AD_TABLE = "statisticsad";

    public static final String STATISTICS_UI_TABLE = "statisticsui";
    public static final String STATISTICS_UE_TABLE = "statisticsue";
    public static final String STATISTICS_WEBSORT_TABLE = "statisticswebsort";
    public static final String STATISTICS_WEBCOUNT_TABLE = "statisticswebcount";
    public static final String STATISTICS_CLOUD_TABLE = "statisticscloud";

    public static final String STATISTICS_RSS_TABLE = "rss_stats";
    public static final String STATISTICS_PROMOTION_TABLE = "promotion_stats";
    public static final String STATISTICS_POSITION_TABLE = "statisticsposition1";

    public static final String FAVICON = "mxfavicon";
    
    public static final String DOWNLOAD_TABLE = "downloads";
    public static final String SEARCH_TABLE = "search_keyword";
    public static final String AUTOFILL = "mxmagicfill";
    public static final String NOTE_TABLE = "note";
    public static final String RESOURCE_TABLE = "resource";
    public static final String RESOURCE_NOTE_TABLE = "resource_note";
    public static final String NOTE_RESOURCE_TABLE = "note_resource";
    
    public static final String CARD = "mxcard";

    public static final String READER_CHANNEL = "reader";

    public static final String READER_NEWS = "reader_item";

    public static final String NEWS_CHANNEL = "news_channel_ex";

    public static final String NEWS_ITEM = "news_content";

    public static final String OVERSEAS_NEWS_ITEM = "overseas_news_content";
    
    public static final String OFFLINE_MESSAGE = "off_msg";
    
    public static final String ACCOUNT_INFO_TABLE = "account_info";
    
    public static final String PRIVATE_INFO_TABLE = "private_info";
    
    public static final String DEVICE_VIEW_RECORD_TABLE = "device_record";

    public static final String QUICK_DIAL_APPS_TABLE = "quick_dial_apps";

    public static final String WEATHER = "weather_table";
    
    public static final String FAKEMAIL="mxfakemail";

    public static final String TOP_LEVEL_DOMAIN = "mx_top_level_domain";

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when an insert
     * omits it. Without AUTOINCREMENT, the id of a deleted highest row can be reused. status
     * defaults to 0, which is HISTORY_STATUS_NORMAL_CLOSE. add_to_qa has no default here, so a row
     * inserted without it holds NULL.
     */
    public static final String SQL_CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS " + HISTORY + " (_id INTEGER PRIMARY KEY," +
            "title TEXT," +
            "url TEXT," +
            "visits INTEGER," +
            "last_visit LONG," +
            "status INTEGER DEFAULT 0, " +
            "favicon BLOB DEFAULT NULL, " +
            "add_to_qa INTEGER);";

    /**
     * Cursor columns come back in projection order, not table order. Here index 4 is status and
     * index 5 is last_visit, although the table declares last_visit first. Code that reads by
     * position must follow this array.
     */
    public static final String[] HISTORY_COLUMNS = new String[] {
            "_id",
            "title",
            "url",
            "visits",
            "status",
            "last_visit",
            "favicon",
            "add_to_qa"
    };

    /**
     * Values for history.add_to_qa. The upgrade statement SQL_ALTER_HISTORY_ADD_QA_EXTRA gives
     * existing rows 0, which is HISTORY_ADD2QA_NOT_ADDED.
     */
    public static final int HISTORY_ADD2QA_NOT_ADDED = 0;
    public static final int HISTORY_ADD2QA_ADDED = 1;

    /**
     * Leaves out from_dev_id, so queries using this projection do not return that column.
     */
    public static final String OFFLINE_MESSAGE_COLUMNS[] = new String[] {
            "_id",
            "server_path",
            "status"
    };

    /**
     * status defaults to 0, which is OFFLINE_MESSAGE_STATUS_NORMAL. A new message therefore counts
     * as unhandled until status is set to 1.
     */
    public static final String SQL_CREATE_TABLE_OFFLINE_MESSAGE = "CREATE TABLE IF NOT EXISTS " + OFFLINE_MESSAGE + " (_id INTEGER PRIMARY KEY," +
            "server_path TEXT," +
            "from_dev_id TEXT," +
            "status INTEGER DEFAULT 0);";

    /**
     * Lets lookups by server_path use an index. IF NOT EXISTS makes running it again a no-op, but
     * it fails if the offline message table has not been created yet.
     */
    public static final String SQL_CREATE_INDEX_OFFLINEMSG_PATH =
            "CREATE INDEX IF NOT EXISTS offmsgPath ON " + OFFLINE_MESSAGE + "(server_path)";

    /**
     * Values for history.status. 0 is also the column default, so rows inserted without a status
     * read as normally closed.
     */
    public static final int HISTORY_STATUS_NORMAL_CLOSE = 0;
    // Still open
    public static final int HISTORY_STATUS_OPENING = 1;
    // Last opened page before quit
    public static final int HISTORY_STSTUS_LAST_OPENED = 2;

    /**
     * Values for off_msg.status. 0 is also the column default.
     */
    public static final int OFFLINE_MESSAGE_STATUS_NORMAL = 0;
    public static final int OFFLINE_MESSAGE_STATUS_HANDLED = 1;

    /**
     * All fourteen bookmark columns, with src placed before visits. A cursor from this projection
     * has src at index 7 and visits at 8, the reverse of the table order. The trailing comma adds
     * no empty entry.
     */
    public static final String[] BOOKMARK_COLUMNS = new String[] {
            "_id",
            "parent",
            "guid",
            "title",
            "url",
            "position",
            "level",
            "src",
            "visits",
            "type",
            "last_modify",
            "favicon",
            "most_favorite",
            "fast_group",
    };

    /**
     * SQLite does not enforce the 40 in VARCHAR[40], so guid accepts longer text. position, level,
     * visits, src, type, most_favorite and fast_group all default to 0 when an insert omits them.
     * last_modify is declared LONG, which gets NUMERIC affinity.
     */
    public static final String SQL_CREATE_TABLE_BOOKMARK = "CREATE TABLE IF NOT EXISTS " + BOOKMARK + " (" +
            "_id INTEGER PRIMARY KEY, " +
            "parent INTEGER, "
            + "guid VARCHAR[40], "
            + "title TEXT, "
            + "url TEXT, "
            + "position INTEGER DEFAULT 0, "
            + "level INTEGER DEFAULT 0, "
            + "visits INTEGER DEFAULT 0, "
            + "src INTEGER DEFAULT 0, "
            + "type INTEGER DEFAulT 0, "
            + "last_modify LONG, "
            + "favicon BLOB DEFAULT NULL, "
            + "most_favorite INTEGER DEFAULT 0, "
            + "fast_group INTEGER DEFAULT 0" + ");";

    /**
     * Each of these three bookmark indexes has its own name and covers one lookup column: guid,
     * parent and url. All three need the bookmark table to exist first.
     */
    public static final String SQL_CREATE_INDEX_BOOKMARK_GUID =
            "CREATE INDEX  IF NOT EXISTS bmIdxGuid ON " + BOOKMARK + "(guid)";

    /**
     * Speeds up queries that list the children of one parent id.
     */
    public static final String SQL_CREATE_INDEX_BOOKMARK_PID =
            "CREATE INDEX  IF NOT EXISTS bmIdxPid ON " + BOOKMARK + "(parent)";

    /**
     * Speeds up matching a page url against stored bookmarks.
     */
    public static final String SQL_CREATE_INDEX_BOOKMARK_URL =
            "CREATE INDEX IF NOT EXISTS bmIdxUrl ON " + BOOKMARK + " (url)";

    // for the old quick dial
    public static final String SQL_CREATE_TABLE_QUICK_DIAL_OLD = "CREATE TABLE IF NOT EXISTS " + QUICK_DIAL_OLD + " (_id INTEGER PRIMARY KEY,"
            + "title TEXT,"
            + "url TEXT,"
            + "visits INTEGER DEFAULT 0,"
            + "source INTEGER DEFAULT 1,"
            + "type INTEGER DEFAULT 1,"
            + "position INTEGER,"
            + "icon_url TEXT,"
            + "icon BLOB DEFAULT NULL" + ");";

    /**
     * Lists all nine columns of the older quick dial table in declaration order, so a positional
     * index here matches the table. For example, index 6 is position.
     */
    public static final String[] QUICK_DIAL_OLD_COLUMNS = new String[] {
            "_id",
            "title",
            "url",
            "visits",
            "source",
            "type",
            "position",
            "icon_url",
            "icon"
    };

    /**
     * SQL keywords are case-insensitive, so the mixed-case "create table if not EXISTS" behaves
     * like the upper-case form. news_id declared LONG gets NUMERIC affinity, so integer ids stay
     * integers.
     */
    public static final String SQL_CREATE_RSS_STATISTICS = "create table if not EXISTS " + STATISTICS_RSS_TABLE + " ("
        + "_id INTEGER PRIMARY KEY, "
        + "category TEXT, "
        + "news_id LONG , "
        + "dr TEXT, "
        + "shared INTEGER, "
        + "channels TEXT, "
        + "load_images INTEGER, "
        + "network_type TEXT " + ");";
    
    /**
     * dr is placed at index 1 here, although the table declares it after category and news_id.
     * Positional reads must follow this array.
     */
    public static final String[] STATISTICS_RSS_COLUMNS = new String[] {
        "_id",
        "dr", // reading duration
        "category", // current category
        "news_id", // news item id
        "shared", // shared news item count
        "channels", // new item channels, just like : rts, ent
        "load_images", // image loaded count
        "network_type", // network type
    };

    /**
     * One row per tracked promotion event. m and n hold the strings described in
     * STATISTICS_PROMOTION_COLUMNS, and track_time holds the time the event was recorded.
     */
    public static final String SQL_CREATE_PROMOTION_STATISTICS = "create table if not EXISTS " + STATISTICS_PROMOTION_TABLE + " ("
        + "_id INTEGER PRIMARY KEY, "
        + "m TEXT , "
        + "n TEXT , "
        + "track_time LONG " + ");";
    
    public static final String[] STATISTICS_PROMOTION_COLUMNS = new String[] {
        "_id",
        "m", // click match position string
        "n", // click or exposure news id item string
        "track_time", // current time
    };
    
    /**
     * All nineteen columns of the current quick dial table, in a different order from the CREATE
     * statement. deleted sits at index 11 here but directly after deletable in the table, and pltc
     * comes before showing. Positional reads must use this order.
     */
    public static final String[] QUICK_DIAL_COLUMNS = new String[] {
            "_id",
            "quickdial_id",
            "title",
            "url",
            "source",
            "position",
            "deletable",
            "screen",
            "language",
            "flag",
            "user_modified",
            "deleted",
            "is_folder",
            "parent_id",
            "icon_url",
            "icon",
            "ct",
            "pltc",
            "showing"
    };

    // for the new quick dial
    public static final String SQL_CREATE_TABLE_QUICK_DIAL = "CREATE TABLE IF NOT EXISTS " + QUICK_DIAL + " (_id INTEGER PRIMARY KEY,"
            + "quickdial_id TEXT DEFAULT \'-1\',"
            + "title TEXT,"
            + "url TEXT,"
            + "source INTEGER DEFAULT 1,"
            + "position INTEGER,"
            + "deletable INTEGER DEFAULT 1,"
            + "deleted INTEGER DEFAULT 0,"
            + "screen TEXT,"
            + "language TEXT,"
            + "flag INTEGER DEFAULT 0,"
            + "user_modified INTEGER DEFAULT 0,"
            + "is_folder INTEGER DEFAULT 0,"
            + "parent_id TEXT,"
            + "icon_url TEXT,"
            + "icon BLOB DEFAULT NULL,"
            + "ct LONG, "
            + "showing INTEGER DEFAULT 0,"
            + "pltc INTEGER DEFAULT 1);";


    /**
     * Generic event log: each row stores a time, a login state and three text fields. Nothing in
     * the schema constrains what the fields contain.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS = "CREATE TABLE IF NOT EXISTS " + STATISTICS_TABLE + " (_id INTEGER PRIMARY KEY,"
            + "time LONG,"
            + "login_state INTEGER,"
            + "type_name TEXT,"
            + "type_action TEXT,"
            + "data TEXT" + ");";

    /**
     * Matches the table's declaration order, so index 3 is type_name and index 5 is data.
     */
    public static final String[] STATISTICS_COLUMNS = new String[] {
            "_id",
            "time",
            "login_state",
            "type_name",
            "type_action",
            "data"
    };

    /**
     * adid is the INTEGER PRIMARY KEY, so a caller-supplied ad id becomes the rowid. Inserting the
     * same adid twice violates the key unless the insert uses a replace conflict policy.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_AD = "CREATE TABLE IF NOT EXISTS " + STATISTICS_AD_TABLE + " (adid INTEGER PRIMARY KEY, "
            + "adurl TEXT, "
            + "adtitle TEXT, "
            + "showcount INTEGER " + ");";

    public static final String[] STATISTICS_AD_COLUMNS = new String[] {
            "adid",
            "adurl",
            "adtitle",
            "showcount",
    };

    /**
     * Each row records a tap count with a timestamp. timestamp is declared LONG, so it gets
     * NUMERIC affinity.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_UI = "CREATE TABLE IF NOT EXISTS " + STATISTICS_UI_TABLE + " (_id INTEGER PRIMARY KEY,"
            + "buttonname INTEGER, "
            + "buttontype INTEGER, "
            + "tapcount INTEGER, "
            + "timestamp LONG " + ");";

    public static final String[] STATISTICS_UI_COLUMNS = new String[] {
            "_id",
            "buttonname",
            "buttontype",
            "tapcount",
            "timestamp"
    };

    /**
     * The leading space and lower-case keywords do not affect parsing. This table has no count
     * column, so each row stands for one event.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_UE = " create table IF NOT EXISTS " + STATISTICS_UE_TABLE + " (_id integer primary key ,eventtype integer ,eventcontent text,timestamp long " + ");";

    public static final String[] STATISTICS_UE_COLUMNS = new String[] {
            "_id",
            "eventtype",
            "eventcontent",
            "timestamp"
    };
    /**
     * Like the UE table, but it adds eventsort and eventcount, so one row can stand for many
     * events.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_WEBSORT = " create table IF NOT EXISTS " + STATISTICS_WEBSORT_TABLE + " (_id integer primary key ,eventtype integer ,eventsort text,eventcontent text,eventcount integer,timestamp long " + ");";
    public static final String[] STATISTICS_WEBSORT_COLUMNS = new String[] {
            "_id",
            "eventtype",
            "eventsort",
            "eventcontent",
            "eventcount",
            "timestamp"
    };

    /**
     * Like the websort table without eventsort: events are counted per type and content.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_WEBCOUNT = " create table IF NOT EXISTS " + STATISTICS_WEBCOUNT_TABLE + " (_id integer primary key ,eventtype integer ,eventcontent text,eventcount integer,timestamp long " + ");";
    public static final String[] STATISTICS_WEBCOUNT_COLUMNS = new String[]{
            "_id",
            "eventtype",
            "eventcontent",
            "eventcount",
            "timestamp"
    };
    /**
     * AUTOINCREMENT makes SQLite track the highest id in sqlite_sequence, so ids are never reused
     * even after rows are deleted. info is a bare varchar, which gets TEXT affinity with no length
     * limit.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_CLOUD = " create table IF NOT EXISTS " + STATISTICS_CLOUD_TABLE + " (_id integer primary key autoincrement,info varchar );";

    public static final String SQL_ALERT_STATISTICS_WEBCOUNT = "ALTER " + STATISTICS_WEBCOUNT_TABLE ;


    /**
     * Each row keeps a first and last load time and a _count for one position entry. All text
     * columns accept any length, and _count has no default, so it is NULL if omitted on insert.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_POSITON = "create table if NOT EXISTS " + STATISTICS_POSITION_TABLE + " ("
        + "_id INTEGER PRIMARY KEY, "
        + "biz_type TEXT , "
        + "mx_position TEXT , "
        + "display_content TEXT , "
        + "url_content TEXT , "
        + "start_timestamp LONG , "
        + "end_timestamp LONG , "
        + "_count INTEGER " + ");";

    /**
     * display_content comes last here but fourth in the table, so positional reads must follow
     * this array.
     */
    public static final String[] STATISTICS_POSITION_COLUMNS = new String[] {
        "_id",
        "biz_type", // biz type, as quick dial or channel
        "mx_position", // position id. None repeat and cannot be replaced.
        "url_content", // url info
        "start_timestamp", // first load time
        "end_timestamp", // last load time
        "_count", // count
        "display_content", // display content
    };

    /**
     * host is a TEXT PRIMARY KEY, so each host has at most one row holding both icons. A second
     * insert for the same host fails unless it uses a replace conflict policy. Both blobs default
     * to NULL, so one icon can be stored without the other.
     */
    public static final String SQL_CREATE_TABLE_FAVICON = "CREATE TABLE IF NOT EXISTS " + FAVICON + " (host TEXT PRIMARY KEY,"
            + "favicon BLOB DEFAULT NULL,"
            + "TOUCH_ICON BLOB DEFAULT NULL" + ");";

    public static final String[] FAVICON_COLUMNS = new String[] {
            "host",
            "favicon",
            "TOUCH_ICON",};

    /**
     * record_id is the text key, so the caller must supply a unique id; SQLite does not generate
     * one for a TEXT key. last_updated_time is declared INT, which gets INTEGER affinity.
     */
    public static final String SQL_CREATE_TABLE_AUTOFILL = "CREATE TABLE IF NOT EXISTS " + AUTOFILL + " (record_id TEXT PRIMARY KEY,"
            + "rawUrl TEXT,"
            + "host TEXT,"
            + "title TEXT,"
            + "username TEXT,"
            + "password TEXT,"
            + "icon_url TEXT,"
            + "last_updated_time INT,"
            + "create_from TEXT,"
            + "modify_from TEXT,"
            + "total_data TEXT,"
            + "extra_data TEXT," +
            "extra TEXT);";

    /**
     * Projects only three of the thirteen autofill columns, so a cursor from it has rawUrl at 0,
     * username at 1 and password at 2, and no key column.
     */
    public static final String[] AUTOFILL_COLUMNS = new String[] {
            "rawUrl",
            "username",
            "password"
    };
    
    /**
     * Twelve names, the same set as the card table, but version is at index 1 here, while the
     * table declares it after note.
     */
    public static final String[] CARD_COLUMNS = new String[] {
            "record_id",
            "version",
            "title",
            "account",
            "password",
            "note",
            "create_time",
            "updated_time",
            "create_from",
            "modify_from",
            "extra_data",
            "icon_res"
    };
    /**
     * version and icon_res are declared INT, which gets INTEGER affinity. record_id must be
     * supplied by the caller and must be unique.
     */
    public static final String SQL_CREATE_TABLE_CARD= "CREATE TABLE IF NOT EXISTS " + CARD + " (record_id TEXT PRIMARY KEY,"
            + "title TEXT,"
            + "account TEXT,"
            + "password TEXT,"
            + "note TEXT,"
            + "version INT,"
            + "create_time LONG,"
            + "updated_time LONG,"
            + "create_from TEXT,"
            + "modify_from TEXT,"
            + "extra_data TEXT," +
            "icon_res INT);";
    
    /**
     * Twenty of the download table's columns. Columns such as etag, useragent and numfailed are
     * not projected, so they must be queried by name elsewhere.
     */
    public static String DOWNLOAD_COLUMNS[] = new String[] {
            "_id",
            "uri",
            "title", 
            "status",
            "total_bytes",
            "current_bytes",
            "_data",
            "description",
            "destination",
            "mimetype",
            "lastmod",
            "visibility",
            "control",
            "supportrange",
            "last_second_total_bytes",
            "operation",
            "server_path",
            "type",
            "args",
            "hint",
        };
    
    /**
     * Uses plain CREATE TABLE. Running it when the downloads table already exists raises an error,
     * so it can only run where the table is known to be absent. BOOLEAN and BIGINT are not native
     * SQLite types: BOOLEAN gets NUMERIC affinity and BIGINT gets INTEGER affinity. AUTOINCREMENT
     * keeps ids of deleted downloads from being reused.
     */
    public static final String SQL_CREATE_TABLE_DOWNLOAD = "CREATE TABLE " + DOWNLOAD_TABLE + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "uri TEXT, local_trans_task_id TEXT , "+
            "method INTEGER, " +
            "entity TEXT, " +
            "no_integrity BOOLEAN, "+
            "hint TEXT, " +
            "otaupdate BOOLEAN, " +
            "_data TEXT, " +
            "mimetype TEXT, "+
            "destination INTEGER, " +
            "no_system BOOLEAN, " +
            "visibility INTEGER, " +
            "control INTEGER, " +
            "status INTEGER, " +
            
            "numfailed INTEGER, " +
            "lastmod BIGINT, " +
            "notificationpackage TEXT, " +
            "notificationclass TEXT, "+
            
            "notificationextras TEXT, " +
            "cookiedata TEXT, " +
            "useragent TEXT, " +
            "referer TEXT, " +
            "total_bytes INTEGER, " +
            "current_bytes INTEGER, "+
            "etag TEXT, " +
            "uid INTEGER, "+
            
            "otheruid INTEGER, " +
            "title TEXT, " +
            "description TEXT, " +
            "scanned BOOLEAN,"+
            "last_second_total_bytes INTEGER, " +
            "supportrange BOOLEAN DEFAULT TRUE, " +
            
            "type TEXT, " +
            "server_path TEXT, " +//server file path
            "operation INTEGER DEFAULT 0, " +
            "args TEXT" +
            ");";

    /**
     * Names the table literally as note, the same text as NOTE_TABLE, and has no IF NOT EXISTS, so
     * it errors if the table already exists. The key id is text, so it is not a rowid alias and
     * callers must supply it. Most flag columns default to 0, and cp and up default to 1.
     */
    public static final String SQL_CREATE_TABLE_NOTE = "CREATE TABLE note(id VARCHAR[40] PRIMARY KEY ," +
            "pid VARCHAR[40]," +
            "lid VARCHAR[40]," +
            "ot INTEGER DEFAULT 0," +
            "ft INTEGER DEFAULT 0," +
            "et INTEGER DEFAULT 0," +
            "title TEXT," +
            "url TEXT," +
            "summary TEXT," +
            "tu TEXT," +//thumbnail uri(path)
            "fs LONG," +//server file size
            "ns LONG," +//note uncompressed size
            "fh TEXT," +//file hash
            "ct LONG," +//create time
            "ut LONG," +//update time
            "lvt LONG," +//last view time
            "cp INTEGER DEFAULT 1," +//can preview
            "up INTEGER DEFAULT 1," +//unable preview
            "pos INTEGER DEFAULT 0," +//position
            "usn INTEGER,"+
            "status INTEGER," +
            "mc INTEGER DEFAULT 0," +//mark(star)
            "ctt INTEGER DEFAULT 0," +//collect note type(System directory:1  structure:2 tag:3)
            "ctsd VARCHAR[40]," +//collect note source dir id
            "download INTEGER DEFAULT 0," +//download note
            "num INTEGER DEFAULT 0," +//unsynchronized modified number
            "vt INTEGER DEFAULT 0," +//visit time, get from ut
            "sm INTEGER DEFAULT 0," +//system directory mask
            "an INTEGER DEFAULT 0," +//archive note
            "df INTEGER DEFAULT 0," + //directory type flag
            "of INTEGER DEFAULT 0" + //is opened or not
            ");";

    /**
     * Indexes pid so that listing the entries under one parent avoids a full scan of note. It must
     * run after SQL_CREATE_TABLE_NOTE.
     */
    public static final String SQL_CREATE_INDEX_NOTE_PARENT_ID =
            "CREATE INDEX IF NOT EXISTS index_parent_id ON " + NOTE_TABLE + " (pid)";

    /**
     * Plain CREATE TABLE with a literal name, so it fails if note_resource already exists. id uses
     * AUTOINCREMENT. nid is declared with the same VARCHAR[40] type as note.id.
     */
    public static final String SQL_CREATE_TABLE_NOTE_RESOURCE = "CREATE TABLE note_resource(id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "nid VARCHAR[40]," +
            "lu TEXT," +
            "mu TEXT," +
            "sru TEXT," +
            "upload INTEGER," +
            "download INTEGER," +
            "length INT," +
            "url TEXT," +
            "tu INTEGER," +//thumnail flag
            "type INTEGER," +
            "png VARCHAR[255]" +
            ");";


    /**
     * Plain CREATE TABLE that fails if resource already exists. Its AUTOINCREMENT id is generated
     * by SQLite, unlike the text keys of the note table.
     */
    public static final String SQL_CREATE_TABLE_RESOURCE = "CREATE TABLE resource(id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "lu TEXT," +
            "mu TEXT," +
            "sru TEXT," +
            "download INTEGER," +//status
            "ds INTEGER," +//down size
            "length INT," +
            "hash TEXT," +
            "type INTEGER," +
            "mine VARCHAR[255]" +//mine type
            ");";

    /**
     * The key is the whole triple, so the same rd may appear with many nd or ud values, but any
     * exact (rd, nd, ud) triple can be stored only once. There is no integer id column.
     */
    public static final String SQL_CREATE_TABLE_RESOURCE_NOTE = "CREATE TABLE resource_note(rd VARCHAR[40]," +
            "nd VARCHAR[40]," +
            "ud VARCHAR[40]," +
            "PRIMARY KEY (rd,nd,ud)" +
            ");";

    /**
     * All 31 note columns, with num and vt moved forward to indexes 11 and 12; the table declares
     * them near the end. fh is at 13 and ns at 14 here, the reverse of the table order.
     */
    public static String[] NOTE_COLUMNS = new String[] {
        "id",
        "pid",
        "lid",
        "ot", //object type(0：文件夹，1:记事)
        "ft", //file type(1:web page ,2:image ,3:word ,4:pdf ,5:excel ,6:ppt ,7:txt ,8:audio ,9:video ,10:evernote ,11:enex,12:gem,13:blank note(ft=ps))
        "et", //Note encryption state(0：unencrypted,1：whole note encryption,2: partial encryption)
        "title",
        "url",
        "summary",
        "tu", //thumbnail uri
        "fs", //file size
        "num",
        "vt",
        "fh",
        "ns", //note size
        "ct",
        "ut",
        "lvt",
        "cp",
        "up",
        "pos",
        "usn",
        "status", //get value from lac meta data
        "mc",
        "ctt",
        "ctsd",
        "download",
        "sm",
        "an",
        "df",
        "of"
    };

    /**
     * The same twelve columns in the same order as the note_resource table, so positional indexes
     * match the table.
     */
    public static String[] NOTE_RESOURCE_COLUMNS = new String[] {
        "id",
        "nid",
        "lu", //local resource uri
        "mu", //mobile resource uri
        "sru", //server resource uri
        "upload",
        "download",
        "length",
        "url",
        "tu", //thumbnail flag
        "type", //note type
        "png" //resource name
    };

    /**
     * The same ten columns in the same order as the resource table.
     */
    public static String[] RESOURCE_COLUMNS = new String[] {
        "id",
        "lu", //local resource uri
        "mu", //mobile resource uri
        "sru", //server resource uri
        "download",
        "ds", //down size
        "length",
        "hash",
        "type",
        "mine" //file mine type
    };

    /**
     * visits is at index 4 here but third in the table.
     */
    public static String[] SEARCH_COLUMNS = new String[] {
        "_id",
        "keyword",
        "create_time",
        "visit_time",
        "visits"
    };

    /**
     * Plain CREATE TABLE, so it fails if the table exists. Both DATETIME columns default to
     * CURRENT_TIMESTAMP, which stores UTC text such as 2000-01-01 12:00:00, and defaults apply
     * only on insert, so visit_time stays unchanged on updates unless the update sets it. visits
     * has no default and is NULL when omitted.
     */
    public static final String SQL_CREATE_TABLE_SEARCH = "CREATE TABLE " + SEARCH_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "keyword TEXT," +
            "visits INT," +
            "create_time DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "visit_time DATETIME DEFAULT CURRENT_TIMESTAMP);";

    /**
     * enable is declared TEXT, so any value written to it is stored as text.
     */
    public static final String SQL_CREATE_TABLE_FAKEMAIL= "CREATE TABLE IF NOT EXISTS " + FAKEMAIL + " (_id INTEGER PRIMARY KEY autoincrement,"
            + "alias TEXT,"
            + "enable TEXT);";

    public static final String[] FAKEMAIL_COLUMNS = new String[] {
            "_id",
            "alias",
            "enable"
    };

    /**
     * Twelve columns of the reader channel table. description and sort_id are not projected.
     */
    public static final String[] READER_CHANNEL_COLUMNS = new String[] {
            "_id",
            "title",
            "section_id",
            "icon",
            "show_img",
            "show_title",
            "icon_url",
            "parent_id",
            "language",
            "position",
            "status",
            "unread_count"
    };

    /**
     * The fresh table already contains unread_count and sort_id, so the two ALTER statements below
     * apply only to tables created without those columns. sort_id has no default here, so a new
     * row omitting it holds NULL.
     */
    public static final String SQL_CREATE_TABLE_READER_CHANNEL = "create table if not exists " + READER_CHANNEL + " (_id INTEGER PRIMARY KEY,"
                    + "title TEXT,"
                    + "section_id INTEGER ,"
                    + "description TEXT,"
                    + "icon BLOB default null,"
                    + "show_img BLOB default null,"
                    + "show_title TEXT default null,"
                    + "icon_url TEXT default null,"
                    + "parent_id INTEGER,"
                    + "language TEXT default null,"
                    + "position INTEGER,"
                    + "sort_id INTEGER,"
                    + "status INTEGER,"
                    + "unread_count INTEGER DEFAULT 0"
                    + ");";

    /**
     * SQLite raises an error when ADD COLUMN names a column that already exists, so this must run
     * only on a reader table that lacks unread_count. Existing rows then read 0.
     */
    public static final String SQL_ALTER_READER_ADD_COLUMN_UNREAD_COUNT =
            "ALTER TABLE " + READER_CHANNEL + " ADD COLUMN unread_count Integer DEFAULT 0";

    /**
     * On upgrade, rows read sort_id 0, unlike a freshly created table, where the column has no
     * default.
     */
    public static final String SQL_ALTER_READER_ADD_COLUMN_SORT_ID =
            "ALTER TABLE " + READER_CHANNEL + " ADD COLUMN sort_id Integer DEFAULT 0";

    /**
     * Indexes parent_id on the reader channel table. IF NOT EXISTS skips the statement whenever an
     * index with this name already exists.
     */
    public static final String SQL_CREATE_INDEX_READER_PARENT_ID =
            "CREATE INDEX IF NOT EXISTS index_parent_id ON " + READER_CHANNEL + " (parent_id)";

    public static final String SQL_CREATE_INDEX_READER_STATUS =
            "CREATE INDEX IF NOT EXISTS index_status ON " + READER_CHANNEL + " (status)";

    public static final String SQL_CREATE_INDEX_READER_LANGUAGE =
            "CREATE INDEX IF NOT EXISTS index_language ON " + READER_CHANNEL + " (language)";

    /**
     * Needs the sort_id column, so on an upgraded database it must run after
     * SQL_ALTER_READER_ADD_COLUMN_SORT_ID.
     */
    public static final String SQL_CREATE_INDEX_READER_SORT_ID =
            "CREATE INDEX IF NOT EXISTS index_sort_id ON " + READER_CHANNEL + " (sort_id)";


    /**
     * All fifteen reader item columns in table order, so index 10 is section_id and 14 is
     * info_type.
     */
    public static final String[] READER_ITEM_COLUMNS = new String[] {
            "_id",
            "title",
            "item_id",
            "from_uri",
            "icon_url",
            "icon_path",
            "info",
            "brief",
            "creator",
            "item_updated",
            "section_id",
            "has_read",
            "top_news",
            "old_section_id",
            "info_type"
    };

    /**
     * info is declared LONGTEXT, which gets TEXT affinity. has_read, top_news and info_type
     * default to 0, so new items start unread and not marked top.
     */
    public static final String SQL_CREATE_TABLE_READER_ITEM = "create table if not exists " + READER_NEWS + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "title TEXT,"
            + "item_id INTEGER,"
            + "from_uri TEXT,"
            + "icon_url TEXT,"
            + "icon_path TEXT,"
            + "info LONGTEXT,"
            + "brief TEXT,"
            + "creator TEXT,"
            + "item_updated LONG,"
            + "section_id TEXT,"
            + "has_read INTEGER DEFAULT 0,"
            + "top_news INTEGER DEFAULT 0,"
            + "old_section_id TEXT,"
            + "info_type INTEGER DEFAULT 0"
            + ");";

    /**
     * Existing rows get NULL in old_section_id because the statement gives no default. It errors
     * if the column already exists.
     */
    public static final String SQL_ALTER_READER_ITEM_ADD_COLUMN_OLD_SECTION_ID =
            "ALTER TABLE " + READER_NEWS + " ADD COLUMN old_section_id TEXT ";

    /**
     * Needed only for history tables created before add_to_qa existed; running it when the column
     * is present raises an error.
     */
    public static final String SQL_ALTER_HISTORY_ADD_QA_EXTRA =
            "ALTER TABLE " + HISTORY + " ADD COLUMN add_to_qa Integer DEFAULT 0";

    /**
     * Speeds up finding a reader item by item_id.
     */
    public static final String SQL_CREATE_INDEX_READER_ITEM_ID =
            "CREATE INDEX IF NOT EXISTS index_item_id ON " + READER_NEWS + " (item_id)";

    /**
     * Indexes section_id on the reader channel table, not on reader_item.
     */
    public static final String SQL_CREATE_INDEX_READER_SECTION_ID =
            "CREATE INDEX IF NOT EXISTS index_section_id ON " + READER_CHANNEL + " (section_id)";

    /**
     * Indexes section_id on reader_item, so items of one section can be found without a full scan.
     */
    public static final String SQL_CREATE_INDEX_READER_ITEM_SECTION_ID =
            "CREATE INDEX IF NOT EXISTS index_item_section_id ON " + READER_NEWS + " (section_id)";

    /**
     * Declares no primary key, so nothing in the schema prevents two rows with the same
     * channel_id; rows are identified only by the implicit rowid.
     */
    public static final String SQL_CREATE_TABLE_NEWS_CHANNEL = "CREATE TABLE IF NOT EXISTS " + NEWS_CHANNEL + " (channel_id INT,"
        + "channel_name TEXT,"
        + "channel_order INT,"
        + "channel_user_selected BOOLEAN,"
        + "channel_is_fixed BOOLEAN,"
        + "channel_update_time LONG,"
        + "channel_type_name TEXT,"
        + "channel_locale TEXT,"
        + "channel_language TEXT,"
        + "channel_is_inland BOOLEAN,"
        + "channel_column INT);";

    /**
     * news_id is a TEXT PRIMARY KEY, so storing an item already present fails unless the insert
     * uses a replace conflict policy. news_insert_time declared LONG gets NUMERIC affinity.
     */
    public static final String SQL_CREATE_TABLE_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS " + NEWS_ITEM + " (news_id TEXT PRIMARY KEY,"
            + "news_channel_name TEXT,"
            + "news_click_num INT,"
            + "news_comments_num INT,"
            + "news_content TEXT,"
            + "news_favorite_num INT,"
            + "news_hot_tag INT,"
            + "news_itype TEXT,"
            + "news_order_url TEXT,"
            + "news_url TEXT,"
            + "news_price TEXT,"
            + "news_reco_id TEXT,"
            + "news_reco_tag INT,"
            + "news_related_query TEXT,"
            + "news_share_num INT,"
            + "news_snippet TEXT,"
            + "news_source_mining TEXT,"
            + "news_src TEXT,"
            + "news_sub_type TEXT,"
            + "news_time TEXT,"
            + "news_type TEXT,"
            + "news_image_path TEXT,"
            + "news_image_url TEXT,"
            + "news_insert_time LONG,"
            + "news_title TEXT);";

    /**
     * Keyed by news_id like the domestic news table, but with its own columns. news_seq and
     * news_publish_time are declared LONG, so they get NUMERIC affinity.
     */
    public static final String SQL_CREATE_TABLE_OVERSEAS_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS " + OVERSEAS_NEWS_ITEM + " (news_id TEXT PRIMARY KEY,"
        + "news_channel_name TEXT,"
        + "news_title TEXT,"
        + "news_impr_id TEXT,"
        + "news_list_style TEXT,"
        + "news_src TEXT,"
        + "news_web_url TEXT,"
        + "news_url TEXT,"
        + "news_share_url TEXT,"
        + "news_seq LONG,"
        + "news_v_count INT,"
        + "news_type TEXT,"
        + "news_publish_time LONG,"
        // string<INT, String>
        + "news_images TEXT,"
        + "news_locale TEXT,"
        + "news_language TEXT);";

    /**
     * The same five columns in the same order as the feedback table.
     */
    public static final String[] FEEDBACK_COLUMNS = new String[] {
        "_id",
        "msg_id",
        "reply_Date",
        "feedback_content",
        "reply_content"
    };

    /**
     * Every feedback field is TEXT, including reply_Date, so dates sort as strings rather than as
     * times.
     */
    public static final String SQL_CREATE_TABLE_FEEDBACK = "CREATE TABLE IF NOT EXISTS " + FEEDBACK + " (" +
            "_id INTEGER PRIMARY KEY," +
            "msg_id TEXT," +
            "reply_Date TEXT," +
            "feedback_content TEXT," +
            "reply_content TEXT" +
            ");";
    
    /**
     * Thirteen names, the same set as the table, but version is at index 1 and extra comes before
     * res_id, while the table orders them differently. Positional reads must follow this array.
     */
    public static final String[] ACCOUNT_INFO_COLUMNS = new String[] {
        "record_key",
        "version",
        "title", 
        "account", 
        "password", 
        "note", 
        "create_time",
        "updated_time",
        "create_from", 
        "modify_from", 
        "extra_data", 
        "extra",
        "res_id",
    };
    
    /**
     * version is TEXT here, while the card table declares its version INT. record_key must be
     * supplied by the caller and must be unique.
     */
    public static final String SQL_CREATE_TABLE_ACCOUNT_INFO= "CREATE TABLE IF NOT EXISTS " + ACCOUNT_INFO_TABLE + " (record_key TEXT PRIMARY KEY,"
            + "title TEXT,"
            + "account TEXT,"
            + "password TEXT,"
            + "note TEXT,"
            + "version TEXT,"
            + "create_time LONG,"
            + "updated_time LONG,"
            + "create_from TEXT,"
            + "modify_from TEXT,"
            + "extra_data TEXT," +
            "res_id INT," +
            "extra TEXT);";
    
    /**
     * The same eleven columns as the private info table, but in a different order, so read by name
     * or by this array's positions.
     */
    public static final String[] PRIVATE_INFO_COLUMNS = new String[] {
        "record_key",
        "version",
        "title", 
        "content",  
        "create_time",
        "updated_time",
        "create_from", 
        "modify_from", 
        "extra_data", 
        "extra",
        "res_id",
    };
    
    /**
     * Like the account info table, but with one content field in place of account, password and
     * note.
     */
    public static final String SQL_CREATE_TABLE_PRIVATE_INFO = "CREATE TABLE IF NOT EXISTS " + PRIVATE_INFO_TABLE + " (record_key TEXT PRIMARY KEY,"
            + "title TEXT,"
            + "content TEXT,"
            + "version TEXT,"
            + "create_time LONG,"
            + "updated_time LONG,"
            + "create_from TEXT,"
            + "modify_from TEXT,"
            + "extra_data TEXT," +
            "res_id INT," +
            "extra TEXT);";
    
    /**
     * Omits extra_data, so queries using this projection do not return it.
     */
    public static final String[] DEVICE_RECORD_COLUMNS = new String[] {
        "record_key",
        "updated_time",
        "device_type",
        "device_name",
        "local_time",
        "address",
        "online",
        "ip_address",
    };
    
    /**
     * One row per record_key. online is declared BOOLEAN, which gets NUMERIC affinity, so true and
     * false are stored as 1 and 0.
     */
    public static final String SQL_CREATE_TABLE_DEVICE_RECORD = "CREATE TABLE IF NOT EXISTS " + DEVICE_VIEW_RECORD_TABLE + " (record_key TEXT PRIMARY KEY,"
            + "updated_time LONG,"
            + "device_type INT,"
            + "ip_address TEXT,"
            + "extra_data TEXT,"
            + "local_time TEXT,"
            + "address TEXT,"
            + "online BOOLEAN,"
            + "device_name TEXT);";
    
    /**
     * The single column is the key, so each domain name can be stored once, and inserting a
     * duplicate fails unless it uses a replace or ignore conflict policy.
     */
    public static final String SQL_CREATE_TABLE_TOP_LEVEL_DOMAIN = "CREATE TABLE IF NOT EXISTS " + TOP_LEVEL_DOMAIN + " (tld_name TEXT PRIMARY KEY);";

    /**
     * Plain CREATE TABLE, so it fails if the table exists. It declares no key, so the same cat_id
     * and app_id pair can be stored more than once.
     */
    public static final String SQL_CREATE_TABLE_QD_APP = "CREATE TABLE " + QUICK_DIAL_APPS_TABLE + "(cat_id INT," +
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
        "show_in_quick_dial BOOLEAN" +
        ");";

    /**
     * The same seven columns in the same order as the weather table.
     */
    public static final String[] WEATHER_COLUMNS = new String[] {
        "area_id",
        "city", // String
        "history", // Boolean
        "hot_city", // Boolean
        "is_china", // Boolean
        "history_data", // String
        "update_date" // Date
    };

    /**
     * area_id is an INTEGER PRIMARY KEY, so it is the rowid and each area has at most one row. The
     * Boolean fields are stored as INTEGER 0 or 1, and update_date is stored as text.
     */
    public static final String SQL_CREATE_TABLE_WEATHER = "CREATE TABLE IF NOT EXISTS " + WEATHER + " ("
        + "area_id INTEGER PRIMARY KEY,"
        + "city TEXT,"
        + "history INTEGER,"
        + "hot_city INTEGER,"
        + "is_china INTEGER,"
        + "history_data TEXT,"
        + "update_date TEXT"
        + ");";
}
