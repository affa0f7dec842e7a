/*
 * Keeps one SQLiteOpenHelper per registered database name and hands out writable databases.
 * Callers first register a name with its version and a DatabaseCallback. getDatabase then builds
 * the helper on first use, and the framework calls the callback's onCreate or onUpgrade when the
 * file is new or its stored version is lower. The singleton's map is the shared state, and only
 * getDatabase is synchronized.
 */
package com.mx.brisarex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mx.brisarex.utils.Logger;

import java.util.HashMap;

public class SqliteDbManager {

    private static final String LOGTAG = "SqliteDbManager";
    
    private static SqliteDbManager instance = null;
    
    HashMap<String, DatabaseEntry> databases = new HashMap<String, DatabaseEntry>();
    
    public static SqliteDbManager getInstance()
    {
        if(instance == null)
        {
            instance = new SqliteDbManager();
        }
        return instance;
    }
    
    public void register(String dbName, int version, DatabaseCallback callback)
    {        
        // Registering a name again keeps the first entry, so a later version or callback for the
        // same name is ignored.
        DatabaseEntry entry = databases.get(dbName);
        if(entry == null)
        {
            entry = new DatabaseEntry(dbName, version, callback);
            databases.put(dbName, entry);
        }
    }
    
    public synchronized SQLiteDatabase getDatabase(Context context, final String dbName)
    {
        final DatabaseEntry entry = databases.get(dbName);
        // Calling getDatabase for a name that was never registered throws here.
        if(entry == null)
            throw new IllegalStateException("dbName:[" + dbName + "] not registered or has already closed");
        // The helper is built once and reused, so the context from the first call is the one kept.
        if(entry.helper == null)
        {
           entry.helper = new SQLiteOpenHelper(context, dbName, null, entry.version) {

                @Override
                public void onCreate(SQLiteDatabase db) {
                    Logger.logInfo(LOGTAG, "onCreate dbName=" + dbName);
                    // initialize the databases.
                    entry.callback.onCreate(dbName, db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    Logger.logInfo(
                            LOGTAG,
                            "onUpgrade dbName=" + dbName + ";oldVersion=" + oldVersion
                                    + ";newVersion=" + newVersion);
                    // upgrade the databases.
                    entry.callback.onUpgrade(dbName, db, oldVersion, newVersion);
                }
            };
        }
        
        // getWritableDatabase opens the file and may run onCreate or onUpgrade on the calling
        // thread before it returns.
        return entry.helper.getWritableDatabase();
    }
    
    private class DatabaseEntry {
        
        DatabaseEntry(String dbName, int version, DatabaseCallback callback) {
            this.name = dbName;
            this.version = version;
            this.callback = callback;
        }

        public SQLiteOpenHelper helper;
        public String name;
        public int version;
        public DatabaseCallback callback;
    }

    /**
     * Implemented by each database owner to create its schema, or to migrate it from oldVer to
     * newVer.
     */
    public static interface DatabaseCallback {
        void onCreate(String name, SQLiteDatabase db);

        void onUpgrade(String name, SQLiteDatabase db, int oldVer, int newVer);
    }
}
