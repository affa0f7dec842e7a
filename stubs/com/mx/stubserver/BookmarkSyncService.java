package com.mx.stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the bookmark sync server of the older clients (bookmark-sync.browser-{cn,intl}.example),
 * from which the notes take an account's server bookmarks once. POST /v1/ver/{uid} answers
 * {"version": "n"}; POST /v1/pre_dl/{uid} opens a download of the account's bookmarks as they are
 * then and answers {"session_id": ...}; GET /v1/dl_blk/{uid}/{session} returns that download: a
 * &lt;favorites&gt; document of folders &lt;f t=title&gt; holding entries &lt;e t=title u=url/&gt;,
 * zlib-compressed. Each account keeps its bookmarks (folder, title, url) and a version that goes
 * up by one with each bookmark stored; a new account is at version 0 without bookmarks.
 */
public final class BookmarkSyncService implements StubServer.Handler {
    private static final String[] HOSTS = {"bookmark-sync.browser-cn.example", "bookmark-sync.browser-intl.example"};
    private static final BookmarkSyncService INSTANCE = new BookmarkSyncService();

    private static final class Account {
        int version;
        /** Folder title (null at the top) to its entries, each {title, url}. */
        final Map<String, List<String[]>> folders = new LinkedHashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, byte[]> downloads = new HashMap<>();
    private int nextSession = 1;

    public static void register() {
        for (String host : HOSTS) {
            StubServer.register(host, INSTANCE);
        }
    }

    /** The one instance, for tests. */
    public static BookmarkSyncService get() {
        return INSTANCE;
    }

    /** Stores a bookmark of the account in the folder (null: at the top), as an older client did. */
    public synchronized void addBookmark(String uid, String folder, String title, String url) {
        Account account = account(uid);
        List<String[]> entries = account.folders.get(folder);
        if (entries == null) {
            entries = new ArrayList<>();
            account.folders.put(folder, entries);
        }
        entries.add(new String[]{title, url});
        account.version++;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        // "", "v1", step, uid [, session]
        if (parts.length < 4 || !"v1".equals(parts[1])) {
            return StubServer.Response.notFound();
        }
        Account account = account(parts[3]);
        JsonObject answer = new JsonObject();
        if ("ver".equals(parts[2])) {
            answer.addProperty("version", String.valueOf(account.version));
            return StubServer.Response.json(answer.toString());
        } else if ("pre_dl".equals(parts[2])) {
            String session = "B" + (nextSession++);
            downloads.put(parts[3] + "/" + session, deflate(document(account)));
            answer.addProperty("session_id", session);
            return StubServer.Response.json(answer.toString());
        } else if ("dl_blk".equals(parts[2]) && parts.length == 5) {
            byte[] data = downloads.remove(parts[3] + "/" + parts[4]);
            return data == null ? StubServer.Response.notFound() : StubServer.Response.bytes("application/octet-stream", data);
        }
        return StubServer.Response.notFound();
    }

    private Account account(String uid) {
        Account account = accounts.get(uid);
        if (account == null) {
            account = new Account();
            accounts.put(uid, account);
        }
        return account;
    }

    private static String document(Account account) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><favorites>");
        for (Map.Entry<String, List<String[]>> folder : account.folders.entrySet()) {
            if (folder.getKey() != null) {
                xml.append("<f t=\"").append(escape(folder.getKey())).append("\">");
            }
            for (String[] entry : folder.getValue()) {
                xml.append("<e t=\"").append(escape(entry[0])).append("\" u=\"").append(escape(entry[1])).append("\"/>");
            }
            if (folder.getKey() != null) {
                xml.append("</f>");
            }
        }
        return xml.append("</favorites>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
