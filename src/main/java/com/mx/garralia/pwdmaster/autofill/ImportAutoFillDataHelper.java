/*
 * Moves saved autofill credentials between SQLite stores. importDefaultData runs on the background
 * executor and checks both databases. It keys the user's mxmagicfill rows by an MD5 of host plus
 * username, inserts the default database's rows whose key is absent, and always posts an
 * ImportEvent with 1 or 0. upgradeFromMx4 converts an older mxautofill table into the mxmagicfill
 * layout after a one-second delay, inside one transaction. It reads the old rows into a host-keyed
 * map, renames the old table, creates the new one and inserts re-encrypted records, making up to
 * three attempts. The per-user preference key ending in autofill_has_upgrade_mx4_data is set when
 * the old table is absent or when a user-database upgrade succeeds.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillSearcher;
import com.mx.garralia.pwdmaster.autofill.data.AutofillCleaner;
import com.mx.garralia.syncutils.SyncCrypto;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*Comment Content:导入MX4的自动填充数据*/
public class ImportAutoFillDataHelper {
    private static final String TAG = "ImportAutoFillDataHelper";

    /**
     * Key passed to CryptoUtils for passwords stored in the older table format.
     */
    private static final String MX4_AES_KEY = "MX4_AES_KEY_HERE";// AES:ENCYPT KEY

    private static final String MX4_AUTO_FILL_COLUMNS_HOST = "host";
    private static final String MX4_AUTO_FILL_COLUMNS_USERNAME = "username";
    private static final String MX4_AUTO_FILL_COLUMNS_PASSWORD = "password";
    private static final String MX4_AUTO_FILL_TABLE = "mxautofill";
    /**
     * Total number of insert attempts in upgradeFromMx4, counting the first.
     */
    private static final int RETRY_COUNT = 3;
    private static final String IMPORT_TAG = "max5-fill";

    /**
     * Row from the older table. The constructor never sets title, so it stays "", and toString
     * leaves the password out so records can be logged.
     */
    private static class CredentialRecord{
        public CredentialRecord(String host, String username, String password) {
            this.host = host;
            this.username = username;
            this.password = password;
        }
        public String host = "";
        public String username = "";
        public String password = "";
        public String title = "";

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("host: ").append(host);
            sb.append(" username: ").append(username);
            sb.append(" title: ").append(title);
            return sb.toString();
        }
    }

    public static void importDefaultData(SQLiteDatabase userDatabase){
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // success stays false until insertRecords reports, so any exception, including the
                // one thrown by checkDatabaseExists, ends in a failure event.
                boolean success = false;

                List<AutoFillEntry> recordsToInserted = null;
                try{
                    checkDatabaseExists(userDatabase);

                    //不必判空
                    Map<String, AutoFillEntry> userRecords = loadUserRecords(userDatabase);
                    List<AutoFillEntry> defaultRecords = loadDefaultRecords();

                    // Only records whose host and username pair is missing from the user database
                    // go on to be inserted.
                    recordsToInserted = filterNewRecords(defaultRecords, userRecords);
                    success = insertRecords(recordsToInserted, userDatabase);
                    //导入上传数据不用等待finish
                    if(success){
                        // Sync is switched on only when the insert pass succeeded and at least one
                        // record was new; an empty list counts as success but leaves sync alone.
                        if(recordsToInserted.size() > 0){
                            SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    success = false;
                }finally {
                    // Posted from finally, so each call yields exactly one result for the current
                    // user id: 1 for success, 0 for failure.
                    ImportEvent result = new ImportEvent(AccountManager.getInstance().getUserId(), "pwd_master", success ? 1 : 0);
                    MxBusProvider.getInstance().post(result);
                }
            }
        });
    }

    private static Map<String, AutoFillEntry> loadUserRecords(SQLiteDatabase userDatabase){
        List<AutoFillEntry> autoInfos = AutoFillSearcher.getInstance().query(userDatabase, "select * from mxmagicfill");
        Map<String, AutoFillEntry> userRecords = new HashMap<>();
        for (AutoFillEntry autoInfo : autoInfos){
            // The key is host and username joined with no separator and then hashed with MD5; when
            // two rows share a key, the later one is kept.
            String key = autoInfo.host + autoInfo.username;
            try {
                // The password is decrypted with the older key and encrypted again with
                // SyncCrypto. If that fails, the stored value is kept and only a debug line is
                // written. filterNewRecords reads just the map keys.
                String value = SyncCrypto.encrypt(CryptoUtils.decrypt(autoInfo.password, MX4_AES_KEY));
                autoInfo.password = value;
            } catch (Exception e){
                Logger.logDebug(IMPORT_TAG, "getUserRecords, exception when change password");
            }
            userRecords.put(CryptoUtils.md5Hex(key), autoInfo);
        }
        return userRecords;
    }

    private static List<AutoFillEntry> loadDefaultRecords() {
        // Opens the bundled default database by name and closes it once the rows are read; a null
        // query result becomes an empty list so callers can iterate without a check.
        SQLiteDatabase defaultDb = AppContext.getAppContext().openOrCreateDatabase("mxbrowser_default.db", Context.MODE_PRIVATE, null);
        List<AutoFillEntry> autoInfos = AutoFillSearcher.getInstance().query(defaultDb, "select * from mxmagicfill");
        if(defaultDb.isOpen()){
            defaultDb.close();
        }
        if(autoInfos == null){
            return new ArrayList<>();
        }

        return autoInfos;
    }

    private static boolean insertRecords(List<AutoFillEntry> recordsToInserted, SQLiteDatabase userDatabase) {
        boolean success = true;
        // An empty list returns true. Rows whose recordId already exists are skipped. A false
        // insert marks failure and stops the loop, while a SQLException marks failure but lets the
        // remaining rows be tried.
        if(recordsToInserted.size() != 0){
            for (AutoFillEntry item : recordsToInserted){
                try {
                    if(AutoFillChecker.exists(userDatabase, item.recordId)) {
                        continue;
                    }
                    if(!AutoFillChecker.insertEntry(userDatabase, item)){
                        success = false;
                        Logger.logDebug(IMPORT_TAG, "insert failed, info = " + item.toString());
                        break;
                    }
                }catch (SQLException ex){
                    success = false;
                    Logger.logDebug(IMPORT_TAG, "insert SQLException, info = " + item.toString());
                }
            }
        }
        return success;
    }

    private static List<AutoFillEntry> filterNewRecords(List<AutoFillEntry> defaultRecords, Map<String, AutoFillEntry> userRecords) {
        List<AutoFillEntry> toBeInserted = new ArrayList<>();
        int index = 0;

        for (AutoFillEntry item : defaultRecords){
            // The password is decrypted and encrypted again with SyncCrypto before the comparison;
            // index only numbers the log lines.
            item.password = SyncCrypto.decrypt(item.password);
            index++;
            Logger.logDebug(IMPORT_TAG, "default item " + index + " " +item.title);
            item.password = SyncCrypto.encrypt(item.password);
            // Uses the same key form as loadUserRecords. Example: host a.com and user bob give
            // md5Hex("a.combob"), and if that key is in the map the default row is skipped.
            if(!userRecords.containsKey(CryptoUtils.md5Hex(item.host + item.username))){
                toBeInserted.add(item);
                Logger.logDebug(IMPORT_TAG, item.title + "------will be inserted into user db");
            }
        }

        return toBeInserted;
    }

    public boolean upgradeFromMx4(boolean isDefaultDatabase, final SQLiteDatabase sqLiteDatabase){
        // With no older table there is nothing to migrate, so the user's flag is set at once. This
        // method always returns true, and the migration itself finishes later on the executor.
        if(!tableExists(sqLiteDatabase, MX4_AUTO_FILL_TABLE)){
            String key = AccountManager.getInstance().getUserId() + "autofill_has_upgrade_mx4_data";
            PreferenceUtils.putBoolean(AppContext.getAppContext(),key,true);
        } else{
            BackgroundExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    long ctime = System.currentTimeMillis();
                    // The read, the table changes and the inserts all run in one transaction on
                    // the database passed in.
                    sqLiteDatabase.beginTransaction();
                    Map<String, CredentialRecord> cursor = queryTable(sqLiteDatabase, MX4_AUTO_FILL_TABLE);
                    boolean success = false;

                    // An empty or unreadable older table skips the migration. success stays false,
                    // so the flag is not set and a later call finds the table again.
                    if (cursor != null && cursor.size() > 0) {
                        String tempTableName = "temp_" + MX4_AUTO_FILL_TABLE;
                        // The older table is renamed to temp_mxautofill before the new table is
                        // created, and it is dropped only after a successful insert pass.
                        String sql = "ALTER table " + MX4_AUTO_FILL_TABLE + " RENAME TO " + tempTableName;
                        sqLiteDatabase.execSQL(sql);

                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS mxmagicfill (" +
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
                                "extra TEXT" +
                                ");");

                        int index = 0;
                        // The do-while makes attempts with index 0, 1 and 2; each attempt inserts
                        // the whole map again.
                        do{
                            success = insertAllRecords(isDefaultDatabase, sqLiteDatabase, cursor);
                            if(success){
                                break;
                            }
                            index += 1;
                        }while(index < RETRY_COUNT);

                        if(success){
                            sql = "drop table " + tempTableName;
                            sqLiteDatabase.execSQL(sql);
                        }else{
                            Logger.logDebug(TAG, "upgrade failed");
                        }
                    }

                    // Runs on every path, so all work done above is committed when endTransaction
                    // runs.
                    sqLiteDatabase.setTransactionSuccessful();
                    sqLiteDatabase.endTransaction();
                    if(success){
                        // The flag is stored only when the user database was upgraded, never for
                        // the default database.
                        if(!isDefaultDatabase){
                            Logger.logDebug(TAG, "set auto fill upgrade success");
                            String key = AccountManager.getInstance().getUserId()+"autofill_has_upgrade_mx4_data";
                            PreferenceUtils.putBoolean(AppContext.getAppContext(),key,true);
                        }
                        logRecords(sqLiteDatabase);
                    }
                    // Elapsed time in whole seconds, truncated.
                    long usedTime = (System.currentTimeMillis() - ctime) / 1000;
                    Logger.logDebug(TAG, "autofill upgrade cost " + usedTime + "s");
                }
            }, 1000);
        }
        return true;
    }

    private void logRecords(SQLiteDatabase sqLiteDatabase){
        List<AutoFillEntry> list = AutoFillSearcher.getInstance().query(sqLiteDatabase, "select * from mxmagicfill");
        // Logs host, title and username of every mxmagicfill row; passwords are not logged.
        for(int i = 0; i < list.size(); i++){
            AutoFillEntry entry = list.get(i);
            Logger.logDebug(TAG, "host=" + entry.host + " title = " + entry.title + " username=" + entry.username);
        }
    }

    private static void checkDatabaseExists(SQLiteDatabase userDatabase) {
        File defaultDatabaseFile = AppContext.getAppContext().getDatabasePath("mxbrowser_default.db");
        // Throws when the bundled default database file is missing from the app's database path or
        // no user database was passed; importDefaultData catches this and reports failure.
        if(!defaultDatabaseFile.exists() || userDatabase == null){
            throw new IllegalStateException("default db or user db not exist");
        }
    }

    private boolean insertAllRecords(boolean isDefaultDatabase, SQLiteDatabase sqLiteDatabase, Map<String, CredentialRecord> cursor) {
        // Stops at the first failed row and returns false; an empty map also returns false.
        boolean success = false;
        for(CredentialRecord data : cursor.values()){
            success = insertRecord(isDefaultDatabase, sqLiteDatabase, data);
            if(!success){
                Logger.logDebug(TAG, "insertMx4DataToMx5Table failed, data=" + data);
                break;
            }
        }
        return success;
    }

    private boolean tableExists(SQLiteDatabase sqLiteDatabase, String tableName){
        boolean tableExists = false;
        // Looks the name up in sqlite_master with a bound parameter; the cursor is closed before
        // returning.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{tableName});
        if(cursor != null){
            if(cursor.getCount() > 0){
                tableExists = true;
            }
            cursor.close();
        }
        return tableExists;
    }

    private Map<String, CredentialRecord> queryTable(SQLiteDatabase sqLiteDatabase, String tableName){
        Cursor cursor = null;
        Map<String, CredentialRecord> map = null;
        try{
            // The table name is joined into the SQL text; the one caller passes the older table's
            // constant name.
            String sql = "select * from " + tableName;
            cursor = sqLiteDatabase.rawQuery(sql, null);

            if(cursor != null){
                map = parseCursor(cursor);
            }
        } catch (SQLException e){
            // the cursor is closed below
        }
        // The cursor is closed whether parsing succeeded or a SQLException left the map null.
        if(cursor != null){
            cursor.close();
        }
        return map;
    }

    private Map<String, CredentialRecord> parseCursor(Cursor cursor){
        // Returns null for a null or empty cursor, and also when any read or decryption throws, so
        // callers never see a partial map.
        if(cursor == null || cursor.getCount() <= 0){
            return null;
        }

        Map<String, CredentialRecord> map = new HashMap<>();
        try{
            if(cursor.moveToFirst()){
                do{
                    String host  = cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_HOST));
                    String username = cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_USERNAME));
                    // Passwords are decrypted with the older key here and encrypted again later by
                    // convertPassword.
                    String password = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_PASSWORD)), MX4_AES_KEY);

                    //如果已经有该host，忽略
                    if(!map.containsKey(host)){
                        // Only the first row for each host is kept; later rows with that host are
                        // logged and dropped, whatever their username. Example: rows (a.com, bob)
                        // and then (a.com, amy) keep only bob.
                        CredentialRecord record = new CredentialRecord(host, username, password);
                        map.put(host, record);
                    }else{
                        Logger.logInfo("ImportAutoFillDataHelper", "redundancy record, host = " + host);
                    }
                }while(cursor.moveToNext());
            }else{
                map = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            map = null;
        }
        return map;
    }

    private boolean insertRecord(boolean isDefaultDatabase, SQLiteDatabase sqLiteDatabase, CredentialRecord data){
        AutoFillEntry entry = new AutoFillEntry();
        entry.rawUrl = buildUrl(data.host, false);
        entry.host = data.host;
        entry.username = data.username;
        entry.password = convertPassword(isDefaultDatabase, data.password);
        entry.lastUpdatedTime = (int) (System.currentTimeMillis()/1000);
        entry.title = data.host;
        entry.extraData = "extra_data_for_add_flag";
        entry.recordId = BitmapUtils.randomUuid();
        // computeSignature is called after url, host, username, password, time, title, extra data
        // and id are set; createFrom and modifyFrom are assigned after it.
        entry.totalData = AutoFillChecker.computeSignature(entry);
        entry.createFrom = "android";
        entry.modifyFrom = "android";
        boolean success = AutoFillChecker.insertEntry(sqLiteDatabase, entry);
        Logger.logInfo(TAG, (isDefaultDatabase? "defaultDb": "userDb")+ " insert url=" + entry.rawUrl + " username=" + entry.username + (success ? " success" : " failed"));

        return success;
    }

    private String convertPassword(boolean isDefaultDatabase, String password){
        // default database and user database passwords are encrypted differently
        if(isDefaultDatabase){
            password = SyncCrypto.encryptForDefaultDb(password);
        }else{
            password = SyncCrypto.encrypt(password);
        }
        return password;
    }

    private String buildUrl(String domain, boolean includeWww){
        String url = null;
        if(!TextUtils.isEmpty(domain)){
            StringBuffer sb = new StringBuffer("http://");
            sb.append(domain);
            sb.append('/');
            String tmpUrl = AutofillCleaner.getInstance().getDomain(sb.toString());
            url = includeWww ? "http://" + "www." + tmpUrl + "/" : sb.toString();
        }
        return url;
    }

}
