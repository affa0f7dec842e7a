package com.mx.garralia.fakemail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The disposable mail aliases of the signed-in user. The server keeps them per user; the table
 * mxfakemail (alias, enable "1"/"0") of the user's database holds the last known copy.
 * {@link #start()} refreshes that copy in the background. Guests have no aliases.
 * The request methods block and run off the UI thread.
 */
public class FakeMailManager {

    private static final String LOGTAG = "FakeMailManager";
    static final String SERVER_URL = "https://mail.browser.example/v1/alias/";
    private static final String ENABLED = "1";
    private static final String DISABLED = "0";

    /** One alias and whether mail to it is delivered. */
    public static class FakeMail {
        public final String alias;
        public boolean enabled;

        public FakeMail(String alias, boolean enabled) {
            this.alias = alias;
            this.enabled = enabled;
        }
    }

    /** Fetches the alias list of the signed-in user and stores it, on a worker thread. */
    public void start() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Fetches the alias list from the server and replaces the stored one; null on failure. */
    public List<FakeMail> refresh() {
        JSONObject answer = request("list", null);
        if (answer == null) {
            return null;
        }
        JSONArray data = answer.optJSONArray("data");
        List<FakeMail> mails = new ArrayList<FakeMail>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                mails.add(new FakeMail(item.optString("alias"), ENABLED.equals(item.optString("enable"))));
            }
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        db.beginTransaction();
        try {
            db.delete(DatabaseConstants.FAKEMAIL, null, null);
            for (FakeMail mail : mails) {
                insert(db, mail);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return mails;
    }

    /** The stored aliases, oldest first. */
    public List<FakeMail> getStoredMails() {
        List<FakeMail> mails = new ArrayList<FakeMail>();
        Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase().query(DatabaseConstants.FAKEMAIL,
                DatabaseConstants.FAKEMAIL_COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                mails.add(new FakeMail(cursor.getString(1), ENABLED.equals(cursor.getString(2))));
            }
        } finally {
            cursor.close();
        }
        return mails;
    }

    /** Asks the server for a new alias and stores it; null on failure. */
    public FakeMail addMail() {
        JSONObject answer = request("add", null);
        JSONObject item = answer == null ? null : answer.optJSONObject("data");
        if (item == null) {
            return null;
        }
        FakeMail mail = new FakeMail(item.optString("alias"), ENABLED.equals(item.optString("enable")));
        insert(BrowserDatabase.getInstance().getCurrentDatabase(), mail);
        return mail;
    }

    /** Switches an alias on the server, then in the table; false when the server refused. */
    public boolean setEnabled(FakeMail mail, boolean enabled) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("alias", mail.alias);
        params.put("enable", enabled ? ENABLED : DISABLED);
        if (request("enable", params) == null) {
            return false;
        }
        mail.enabled = enabled;
        ContentValues values = new ContentValues();
        values.put("enable", enabled ? ENABLED : DISABLED);
        BrowserDatabase.getInstance().getCurrentDatabase().update(DatabaseConstants.FAKEMAIL, values,
                "alias = ?", new String[] {mail.alias});
        return true;
    }

    private static void insert(SQLiteDatabase db, FakeMail mail) {
        ContentValues values = new ContentValues();
        values.put("alias", mail.alias);
        values.put("enable", mail.enabled ? ENABLED : DISABLED);
        db.insert(DatabaseConstants.FAKEMAIL, null, values);
    }

    /** POSTs to SERVER_URL + action for the signed-in user; the answer when its code is 0. */
    private static JSONObject request(String action, Map<String, String> extra) {
        AccountManager accounts = AccountManager.getInstance();
        if (accounts.isOnlineAnonymous()) {
            return null;
        }
        AccountInfo user = accounts.getOnlineUser();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", user.uid);
        params.put("token", user.token);
        if (extra != null) {
            params.putAll(extra);
        }
        String body = HttpClient.getBody(HttpClient.post(SERVER_URL + action, params));
        if (body == null) {
            return null;
        }
        try {
            JSONObject answer = new JSONObject(body);
            if (answer.optInt("code", -1) != 0) {
                Logger.logError(LOGTAG, action + " answered " + body);
                return null;
            }
            return answer;
        } catch (JSONException e) {
            Logger.logError(LOGTAG, action + " gave no JSON: " + e);
            return null;
        }
    }
}
