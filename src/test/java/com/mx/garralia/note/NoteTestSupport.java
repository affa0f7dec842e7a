package com.mx.garralia.note;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mx.stubserver.AccountStub;
import com.mx.stubserver.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Shared by the note tests: idling the main looper, waiting for background work, note rows. */
public final class NoteTestSupport {
    private NoteTestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 10 s), and returns its value. */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** The rows of the current user's note table that match where. */
    public static List<Note> notes(String where, String... args) {
        return NoteDao.queryList(BrowserDatabase.getInstance().getCurrentDatabase(), where, args, null);
    }

    /** The one row that matches where, or null. */
    public static Note note(String where, String... args) {
        List<Note> rows = notes(where, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The row of the list whose title is title (null when not shown), after laying the list out. */
    public static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.note_item_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of the given class in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Continues as the guest (with the guest's database). */
    public static void guest() throws Exception {
        AccountManager.getInstance().loginAnonymously();
        waitFor("the guest's database", () -> !BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains("USER"));
    }

    /** Signs in a new account of the stub account service; returns its uid. */
    public static String login() throws Exception {
        String email = "notes" + System.nanoTime() + "@example.com";
        final String uid = AccountStub.get().addAccount(email, "note-pw").uid;
        AccountManager.getInstance().login(email, "note-pw");
        waitFor("the login", () -> uid.equals(AccountManager.getInstance().getUserId()));
        waitFor("the user's database", () -> BrowserDatabase.getInstance().getCurrentDatabase().getPath().contains("USER" + uid));
        return uid;
    }

    /** A note saved here (body file, then its row, as the editor does) and pushed by a sync. */
    public static Note pushedNote(String title, String body) throws Exception {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note folder = NoteUtils.getNoteOrDefault(db, NoteFolderHelper.ALL_ID, true);
        final Note note = Note.create(folder.id, title, 0);
        NoteContentManager.getInstance().saveContentBody(AccountManager.getInstance().getUserId(), body, note.id);
        NoteSyncDao.insertNote(db, note, true);
        NoteSync.startSync(0L, true);
        return waitFor("the push", () -> note("id = ? AND status = 0 AND usn > 0", note.id));
    }

    /** A request to the note library as another device sends it (param: uuid or entry). */
    public static JsonObject call(String step, String uid, Object param) throws Exception {
        String host = null;
        for (StubServer.Request request : StubServer.requests()) {
            if (request.host.startsWith("mole.")) {
                host = request.host;
            }
        }
        JsonObject body = new JsonObject();
        JsonObject base = new JsonObject();
        base.addProperty("uid", uid);
        body.add("base", base);
        JsonObject p = new JsonObject();
        if (param instanceof JsonObject) {
            p.add("entry", (JsonObject) param);
        } else {
            p.addProperty("uuid", (String) param);
        }
        body.add("param", p);
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start().baseUrl() + "/" + host
                + "/mole/library/v1/" + step).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }
}
