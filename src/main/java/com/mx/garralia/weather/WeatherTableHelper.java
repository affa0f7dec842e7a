/*
 * Reads the city asset one line at a time, turns each well-formed line into a row and inserts it
 * so that rows already present are skipped rather than replaced. Only rows actually inserted are
 * counted, so a second run over the same asset returns 0. The database is handed in by the caller
 * and is not closed here.
 */
package com.mx.garralia.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.DatabaseConstants;
import com.mx.brisarex.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Fills weather_table (common database) with the city list from the asset {@link #CITY_ASSET}:
 * one city a line, "area_id|city|hot_city|is_china"; lines starting with # are comments.
 */
public class WeatherTableHelper {
    private static final String LOG_TAG = "WeatherTableHelper";

    public static final String CITY_ASSET = "weather_cities.txt";

    private final Context mContext;
    private final SQLiteDatabase mDatabase;

    public WeatherTableHelper(Context context, SQLiteDatabase database) {
        mContext = context;
        mDatabase = database;
    }

    /** Inserts the cities that are not in the table yet; returns how many were added. */
    public int importCityData() {
        int count = 0;
        BufferedReader reader = null;
        try {
            // The asset is read as UTF-8. If it is missing, or a read fails partway, the catch
            // below ends the import. Rows inserted before that stay in the table and are counted.
            reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(CITY_ASSET), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                    continue;
                }
                // split takes a regex, so the pipe is escaped to match a literal bar.
                // "101|Paris|1|0" gives four parts. Fields beyond the fourth are ignored, and
                // lines with fewer than four are skipped.
                String[] parts = line.split("\\|");
                if (parts.length < 4) {
                    continue;
                }
                ContentValues values = new ContentValues();
                try {
                    values.put("area_id", Long.parseLong(parts[0].trim()));
                    values.put("city", parts[1].trim());
                    // Every imported city starts with a history value of 0.
                    values.put("history", 0);
                    values.put("hot_city", Integer.parseInt(parts[2].trim()));
                    values.put("is_china", Integer.parseInt(parts[3].trim()));
                } catch (NumberFormatException e) {
                    Logger.logError(LOG_TAG, "importCityData: " + e.getMessage());
                    continue;
                }
                // With CONFLICT_IGNORE, insertWithOnConflict returns -1 both for a row that
                // clashes with an existing one and for an error. In either case nothing is
                // counted.
                if (mDatabase.insertWithOnConflict(DatabaseConstants.WEATHER, null, values,
                        SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    count++;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.logError(LOG_TAG, "importCityData: " + e.getMessage());
        } finally {
            // Closing the reader runs on every exit path. A failure to close is ignored, so it
            // cannot change the returned count.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        Logger.logDebug(LOG_TAG, "imported cities: " + count);
        return count;
    }
}
