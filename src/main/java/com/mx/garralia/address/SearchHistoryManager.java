/*
 * Stores search keywords in the search_keyword table of the current browser database, with a visit
 * count and a last-visit time for each, and reads them back as suggestion items through one shared
 * instance. recordVisit raises the count of a known keyword or inserts a new one. The read methods
 * run a query and pass the cursor to cursorToItems. That method turns each row into a
 * RichSuggestion of type SEARCH_HISTORY whose score holds the row _ID, and updateVisit relies on
 * this by using score as the row id.
 */
package com.mx.garralia.address;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mx.garralia.address.model.RichSuggestion;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchHistoryManager
{
    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily, and class initialization runs it only once even across threads.
     */
    private static class InstanceHolder {
      static SearchHistoryManager INSTANCE = new SearchHistoryManager();
    }
    
    private SearchHistoryManager() {
        
    }
    
    public static SearchHistoryManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * Up to 10 distinct rows, most visited first and, for equal counts, most recent first; the
     * cast holds because cursorToItems builds an ArrayList.
     */
    public ArrayList<Suggestion> getRecentSearches() {
        ArrayList<Suggestion> items;
        Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().query(true, "search_keyword", 
                DatabaseConstants.SEARCH_COLUMNS, null, null, null, null, "visits DESC,visit_time DESC", "10");
        items = (ArrayList<Suggestion>)cursorToItems(cursor);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return items;
    }
    
    /**
     * Empty or null keywords mean no filter, so the 20 latest rows come back. Otherwise the text
     * is wrapped as a substring pattern: "cat" becomes "%cat%" and also matches "concat".
     */
    public List<Suggestion> searchKeywords(String keywords) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(keywords)) {
            selection = "keyword LIKE ?";
            selectionArgs = new String[] {"%" + keywords + "%"};
        }
        
        Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().query(true, "search_keyword", 
                DatabaseConstants.SEARCH_COLUMNS, selection, selectionArgs, null, null, "visit_time DESC", "20");
        
        List<Suggestion> items = cursorToItems(cursor);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        
        return items;
    }
    
    /**
     * History items already carry their row id and go straight to updateVisit. For other items
     * findByKeyword yields null or a RichSuggestion, so an absent keyword is inserted and a
     * present one is counted again.
     */
    public boolean recordVisit(Suggestion suggestion) {
        if (suggestion.type == SuggestionType.SEARCH_HISTORY) {
            return updateVisit(suggestion);
        }
        Suggestion existsKeyword = findByKeyword(suggestion.text);
        boolean result = false;
        if (existsKeyword == null || !(existsKeyword instanceof RichSuggestion)) {
            result = insertVisit(suggestion);
        } else {
            result = updateVisit(existsKeyword);
        }
        
        return result;
    }
    
    public void clearHistory() {
        BrowserDatabase.getInstance().getCurrentDatabase().execSQL("Delete From search_keyword");
    }
    
    public boolean remove(Suggestion item) {
        return deleteKeyword(item);
    }
    
    /**
     * Reads the row by keyword to get the current count, then writes by the _ID taken from score,
     * so 3 visits become 4 and visit_time becomes the local time now. It returns false if no row
     * has the keyword or the id. A non-RichSuggestion fails the cast, lands in the generic catch
     * and also gives false.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean updateVisit(Suggestion suggestion) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        
        Cursor cursor = db.query("search_keyword", 
                DatabaseConstants.SEARCH_COLUMNS, 
                "keyword = ?",
                new String[] {suggestion.text},
                null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                // The fixed-width, year-first text sorts in time order, which the visit_time DESC
                // orderings depend on.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                values.put("visit_time", dateFormat.format(Calendar.getInstance().getTime()));
                int visits = cursor.getInt(cursor.getColumnIndexOrThrow("visits"));
                values.put("visits", ++visits);
                int affectRows = db.update("search_keyword", values, BaseColumns._ID + "=?",
                        new String[] {((RichSuggestion) suggestion).score + ""});
                if (affectRows > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }catch(SQLiteDiskIOException e)
        {
            e.printStackTrace();
            return false;
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }finally {
            // Runs on every return path, including the early returns inside the try.
            cursor.close();
        }
    }
    
    /**
     * New keywords start at one visit; insert returns -1 when the row could not be written, which
     * becomes false.
     */
    private boolean insertVisit(Suggestion suggestion) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        ContentValues values = new ContentValues();
        values.put("keyword", suggestion.text);
        values.put("visits", 1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("visit_time", dateFormat.format(Calendar.getInstance().getTime()));
        long affectRows = db.insert("search_keyword", null, values);
        if (affectRows != -1 ) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean deleteKeyword(Suggestion suggestion) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // Matches the exact keyword text, not the row id, so every row with that text goes.
        int affectRows = db.delete("search_keyword", "keyword = ? ", new String[]{suggestion.text});
        if (affectRows > 0 ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * If several rows share the keyword, all are converted and the first is used.
     */
    private Suggestion findByKeyword(String keyword) {
        Suggestion item = null;
        Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().query("search_keyword", 
                DatabaseConstants.SEARCH_COLUMNS, "keyword=?", new String[] {keyword}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            
            item = cursorToItems(cursor).get(0);
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return item;
    }
    
    /**
     * A null or empty cursor yields an empty list, never null. The cursor is left open for the
     * caller to close, and SEARCH_COLUMNS must include keyword, _ID and visit_time.
     */
    private List<Suggestion> cursorToItems(Cursor cursor) {
        List<Suggestion> result = new ArrayList<Suggestion>();
        if (cursor != null  && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                RichSuggestion item = new RichSuggestion();
                item.type = SuggestionType.SEARCH_HISTORY;
                item.text = cursor.getString(cursor.getColumnIndex("keyword"));
                item.score = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                item.label = cursor.getString(cursor.getColumnIndex("visit_time"));
                result.add(item);
            } while (cursor.moveToNext());
        }
        return result;
    }
}
