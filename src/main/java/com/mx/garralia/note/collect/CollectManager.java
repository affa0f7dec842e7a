package com.mx.garralia.note.collect;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.share.BrowserSharedActivity;
import com.mx.garralia.note.share.CollectShareFragment;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.AppContext;

/**
 * Collecting into the notes: the collect dialog of the browser (bookmark, page content,
 * screenshot), images and selected text, and shares from other apps.
 */
public class CollectManager {
    private static CollectManager sInstance;

    public static synchronized CollectManager getInstance() {
        if (sInstance == null) {
            sInstance = new CollectManager();
        }
        return sInstance;
    }

    private CollectManager() {
    }

    /**
     * Collects the current page (bundle: web_url, web_title) with the collect dialog, or the image
     * key_image_url at once when key_collect_type is 6, or the given page content
     * key_collect_content (a news article) at once when key_collect_type is 2.
     */
    public static void startCollect(Activity activity, Bundle data) {
        if (activity == null) {
            return;
        }
        if (data != null && data.getInt("key_collect_type", 0) == 2 && data.getString("key_collect_content") != null) {
            Note note = newNote(activity, data.getString("web_title"), data.getString("web_url"), 2);
            getInstance().prepare(note, resultHandler(), false).saveWebContent(data.getString("key_collect_content"));
            return;
        }
        if (data != null && data.getInt("key_collect_type", 0) == 6) {
            Note note = newNote(activity, data.getString("web_title"), data.getString("web_url"), 6);
            CollectAbstract collector = getInstance().prepare(note, resultHandler(), false);
            collector.saveImage(data.getString("key_image_url"));
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        if (fragmentActivity.getSupportFragmentManager().findFragmentByTag("CollectFragment") == null) {
            new CollectChooseFragment().show(fragmentActivity.getSupportFragmentManager(), "CollectFragment");
        }
    }

    /** Shows the save dialog for content shared from another app. */
    public static void startCollect(FragmentActivity activity, BrowserSharedActivity.SharedContent shared) {
        CollectShareFragment fragment = new CollectShareFragment();
        Bundle args = new Bundle();
        args.putSerializable("share", shared);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "CollectShareFragment");
    }

    /** Saves the selected text (key_collect_content) of the page web_url as a text note. */
    public static void addSelection(Activity activity, Bundle data) {
        String content = data.getString("key_collect_content");
        Note note = newNote(activity, data.getString("web_title"), data.getString("web_url"), 3);
        CollectAbstract collector = getInstance().prepare(note, resultHandler(), false);
        collector.saveWebContent(TextUtils.htmlEncode(content == null ? "" : content));
    }

    private static Note newNote(Activity activity, String title, String url, int entryType) {
        Note note = Note.create(CollectHelper.getLastParentId(activity), title == null ? "" : title, 0);
        note.url = url == null ? "" : url;
        note.entryType = entryType;
        return note;
    }

    /** Shows the result of a collect started without a dialog. */
    private static Handler resultHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1000) {
                    ToastManager.getInstance().show(AppContext.getString(msg.arg1 == 256
                            ? R.string.collect_save_success_message : R.string.collect_save_failure_message));
                }
            }
        };
    }

    private CollectAbstract prepare(Note note, Handler handler, boolean markSync) {
        CollectAbstract collector = CollectHelper.createCollector(note);
        collector.setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
                .setUserId(AccountManager.getInstance().getUserId())
                .setHandler(handler)
                .setMarkSync(markSync);
        return collector;
    }

    /**
     * Saves the note in the way of its type. Page content (types 2 and 3) first asks the page for
     * its read-mode body, which comes back through {@link #collectReadModeBody}.
     */
    public void collect(SQLiteDatabase db, String userId, Activity activity, Handler handler, Note note, boolean markSync) {
        CollectAbstract collector = prepare(note, handler, markSync);
        collector.setDatabase(db).setUserId(userId);
        collector.save();
    }

    /** Saves the read-mode body of the page as the content of the note. */
    public void collectReadModeBody(Handler handler, Note note, String userId, String body, boolean markSync) {
        CollectAbstract collector = prepare(note, handler, markSync);
        collector.setUserId(userId);
        collector.saveWebContent(body);
    }

    /** The browser view that shows the page of the activity, or null. */
    public MxBrowserClientView getCurrentBrowserView(Activity activity) {
        WebView webView = BrowserNavigator.getWebView(activity);
        if (webView == null) {
            return null;
        }
        ViewParent parent = webView.getParent();
        while (parent != null) {
            if (parent instanceof MxBrowserClientView) {
                return (MxBrowserClientView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
