/*
 * All accounts, notes, contents, sessions and images are held in this object's memory and are lost
 * when the process ends. register() hands the same instance to both the cn and com hosts, so the
 * two host families share one library and one image store.
 */
package com.mx.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the note library server (mole.{cn,com}.example/mole/library/v1) and its image
 * store (res-host.{cn,com}.example/mole-res/res/v1). Requests are JSON POSTs {"base": {"uid": ...},
 * "param": {...}} (the block and end steps are a POST of {"data": {"block": ...}} or a plain GET
 * with the session in the path); answers are {"code": 0, "msg": ..., "data": ...}.
 *
 * <p>A new account's library holds the folders "All notes" and "Trash" and is at version 3.
 * Each account has a version counter and its notes (the metadata as pushed, keyed by uuid, with
 * "rv" the version of the last change) and their content. Every create, modify, delete and
 * content upload raises the counter by one, so "metas" can hand out everything changed after a
 * client's version. Content travels in blocks: each upload block is gzip + Base64 of a half-open
 * range, each download block gzip + Base64 of an inclusive range. Images are kept by resource id.
 * Codes: 0 ok, 3 unknown note, 4 conflict (the note changed since the version the client based its
 * change on), 7 image already stored, 8 note already exists, 15 already deleted, 1 bad request,
 * 2 not signed in.
 */
public final class NoteService implements StubServer.Handler {
    private static final String[] FAMILIES = {"cn", "com"};
    private static final String LIBRARY = "/mole/library/v1/";
    private static final String RESOURCES = "/mole-res/res/v1/";
    private static final int MAX_BLOCK = 64 * 1024;
    private static final int OP_DELETED = 3;
    private static final String ROOT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String ALL_ID = "00000001-0000-0000-0000-000000000000";
    private static final String TRASH_ID = "00000002-0000-0000-0000-000000000000";

    private static final class Account {
        int version;
        final Map<String, JsonObject> notes = new LinkedHashMap<>();
        final Map<String, byte[]> contents = new HashMap<>();
    }

    private static final class Session {
        String uid;
        String uuid;
        JsonObject entry;
        boolean add;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] download;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Session> imageSessions = new HashMap<>();
    /**
     * The S, D and R session ids all draw on this one counter. Ids are therefore never reused,
     * even across kinds.
     */
    private int nextSession = 1;

    public static void register() {
        NoteService service = new NoteService();
        for (String family : FAMILIES) {
            StubServer.register("mole." + family + ".example", service);
            StubServer.register("res-host." + family + ".example", service);
        }
    }

    /** The stored metadata of a note (null when unknown), for tests. */
    public synchronized JsonObject note(String uid, String uuid) {
        Account account = accounts.get(uid);
        return account == null ? null : account.notes.get(uuid);
    }

    /** The stored content of a note as text (null when none was uploaded), for tests. */
    public synchronized String content(String uid, String uuid) {
        Account account = accounts.get(uid);
        byte[] bytes = account == null ? null : account.contents.get(uuid);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The version counter of an account, for tests. */
    public synchronized int version(String uid) {
        Account account = accounts.get(uid);
        return account == null ? 0 : account.version;
    }

    /** A stored image, for tests. */
    public synchronized byte[] image(String resId) {
        return images.get(resId);
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws IOException {
        String path = request.path;
        if (path.startsWith(RESOURCES)) {
            return resource(path.substring(RESOURCES.length()), request);
        }
        if (!path.startsWith(LIBRARY)) {
            return StubServer.Response.notFound();
        }
        String step = path.substring(LIBRARY.length());
        if (step.startsWith("up_blk/")) {
            return uploadBlock(sessions.get(step.substring(7)), request, true);
        } else if (step.startsWith("end_up/")) {
            return endUpload(sessions.remove(step.substring(7)));
        } else if (step.startsWith("dl_blk/")) {
            return downloadBlock(sessions.get(step.substring(7)), request);
        } else if (step.startsWith("end_dl/")) {
            return answer(sessions.remove(step.substring(7)) == null ? 3 : 0, null);
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(1, null);
        }
        JsonObject base = body.has("base") ? body.getAsJsonObject("base") : new JsonObject();
        JsonObject param = body.has("param") ? body.getAsJsonObject("param") : new JsonObject();
        String uid = base.has("uid") ? base.get("uid").getAsString() : "";
        // Any other uid is accepted without a sign-in check, and its first request creates a fresh
        // library for it.
        if (uid.isEmpty() || "anonymous".equals(uid)) {
            return answer(2, null);
        }
        Account account = accounts.get(uid);
        if (account == null) {
            account = newAccount();
            accounts.put(uid, account);
        }
        switch (step) {
            case "get_version": {
                JsonObject data = new JsonObject();
                data.addProperty("version", account.version);
                return answer(0, data);
            }
            case "metas":
                return metas(account, param);
            case "meta": {
                JsonObject note = account.notes.get(str(param, "uuid"));
                return note == null ? answer(3, null) : answer(0, note);
            }
            case "create":
                return create(account, param.getAsJsonObject("entry"));
            case "modify":
                return modify(account, param.getAsJsonObject("entry"));
            case "delete":
                return delete(account, str(param, "uuid"));
            case "pre_up":
                return preUpload(uid, account, param);
            case "pre_dl":
                return preDownload(uid, account, str(param, "uuid"));
            case "search":
                return search(account, str(param, "q"));
            default:
                return StubServer.Response.notFound();
        }
    }

    /**
     * A new account's library as the app's first pull expects it: made at version 1, then its
     * root folder "All notes" and its "Trash", so it begins at version 3.
     */
    private Account newAccount() {
        Account account = new Account();
        account.version = 1;
        store(account, folder(ALL_ID, "All notes"), 1);
        store(account, folder(TRASH_ID, "Trash"), 1);
        return account;
    }

    private static JsonObject folder(String uuid, String title) {
        JsonObject entry = new JsonObject();
        long now = System.currentTimeMillis();
        entry.addProperty("uuid", uuid);
        entry.addProperty("pid", ROOT_ID);
        entry.addProperty("fn", title);
        entry.addProperty("fh", "");
        entry.addProperty("fs", 0);
        entry.addProperty("ns", 0);
        entry.addProperty("ft", 0);
        entry.addProperty("et", 0);
        entry.addProperty("ct", now);
        entry.addProperty("mt", now);
        return entry;
    }

    private StubServer.Response metas(Account account, JsonObject param) {
        int from = num(param, "local_version");
        boolean includeDeleted = !param.has("include_del") || param.get("include_del").getAsBoolean();
        int count = param.has("count") ? Math.max(1, num(param, "count")) : 100;
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject note : account.notes.values()) {
            if (num(note, "rv") > from && (includeDeleted || num(note, "op") != OP_DELETED)) {
                changed.add(note);
            }
        }
        changed.sort((a, b) -> Integer.compare(num(a, "rv"), num(b, "rv")));
        JsonArray data = new JsonArray();
        for (int i = 0; i < changed.size() && i < count; i++) {
            data.add(changed.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        answer.addProperty("more", changed.size() > count);
        answer.addProperty("cur_ver", account.version);
        answer.add("data", data);
        return StubServer.Response.json(answer.toString());
    }

    private StubServer.Response create(Account account, JsonObject entry) {
        if (entry == null || str(entry, "uuid").isEmpty()) {
            return answer(1, null);
        }
        String uuid = str(entry, "uuid");
        JsonObject stored = account.notes.get(uuid);
        if (stored != null && num(stored, "op") != OP_DELETED) {
            return answer(8, versionData(uuid, num(stored, "rv")));
        }
        return store(account, entry, 1);
    }

    private StubServer.Response modify(Account account, JsonObject entry) {
        if (entry == null || str(entry, "uuid").isEmpty()) {
            return answer(1, null);
        }
        JsonObject stored = account.notes.get(str(entry, "uuid"));
        if (stored == null || num(stored, "op") == OP_DELETED) {
            return answer(3, null);
        }
        if (num(entry, "rv") < num(stored, "rv")) {
            return answer(4, versionData(str(entry, "uuid"), num(stored, "rv")));
        }
        // content fields stay as uploaded
        entry.add("fh", stored.get("fh"));
        entry.add("fs", stored.get("fs"));
        entry.add("ns", stored.get("ns"));
        return store(account, entry, 2);
    }

    private StubServer.Response delete(Account account, String uuid) {
        JsonObject stored = account.notes.get(uuid);
        if (stored == null || num(stored, "op") == OP_DELETED) {
            return answer(15, null);
        }
        account.version++;
        stored.addProperty("op", OP_DELETED);
        stored.addProperty("rv", account.version);
        account.contents.remove(uuid);
        return answer(0, versionData(uuid, account.version));
    }

    /** Stores the metadata as the next version. */
    private StubServer.Response store(Account account, JsonObject entry, int op) {
        account.version++;
        JsonObject copy = entry.deepCopy();
        copy.addProperty("op", op);
        copy.addProperty("rv", account.version);
        account.notes.put(str(copy, "uuid"), copy);
        return answer(0, versionData(str(copy, "uuid"), account.version));
    }

    private StubServer.Response preUpload(String uid, Account account, JsonObject param) {
        JsonObject entry = param.getAsJsonObject("entry");
        if (entry == null || str(entry, "uuid").isEmpty()) {
            return answer(1, null);
        }
        boolean add = "add".equals(str(param, "mode"));
        JsonObject stored = account.notes.get(str(entry, "uuid"));
        boolean exists = stored != null && num(stored, "op") != OP_DELETED;
        if (!add && exists && num(entry, "rv") < num(stored, "rv")) {
            return answer(4, versionData(str(entry, "uuid"), num(stored, "rv")));
        }
        Session session = new Session();
        session.uid = uid;
        session.uuid = str(entry, "uuid");
        session.entry = entry;
        session.add = add || !exists;
        String id = "S" + (nextSession++);
        sessions.put(id, session);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", id);
        data.addProperty("session_id", id);
        data.addProperty("max_block_size", MAX_BLOCK);
        return answer(0, data);
    }

    private StubServer.Response uploadBlock(Session session, StubServer.Request request, boolean gzip) throws IOException {
        if (session == null) {
            return answer(3, null);
        }
        int begin = intParam(request, "begin");
        // Blocks must arrive strictly in order. A begin that differs from the bytes received so
        // far, including -1 when the parameter is missing, gives code 1.
        if (begin != session.data.size()) {
            return answer(1, null);
        }
        JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        String block = body.getAsJsonObject("data").get("block").getAsString();
        byte[] bytes = Base64.getDecoder().decode(block);
        session.data.write(gzip ? gunzip(bytes) : bytes);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", session.uuid);
        data.addProperty("fs", session.data.size());
        return answer(0, data);
    }

    private StubServer.Response endUpload(Session session) {
        if (session == null) {
            return answer(3, null);
        }
        Account account = accounts.get(session.uid);
        byte[] content = session.data.toByteArray();
        JsonObject entry = session.entry.deepCopy();
        entry.addProperty("fs", content.length);
        StubServer.Response response = store(account, entry, session.add ? 1 : 2);
        account.contents.put(session.uuid, content);
        return response;
    }

    private StubServer.Response preDownload(String uid, Account account, String uuid) {
        JsonObject stored = account.notes.get(uuid);
        byte[] content = account.contents.get(uuid);
        if (stored == null || num(stored, "op") == OP_DELETED) {
            return answer(3, null);
        }
        Session session = new Session();
        session.uid = uid;
        session.uuid = uuid;
        session.download = content == null ? new byte[0] : content;
        String id = "D" + (nextSession++);
        sessions.put(id, session);
        JsonObject entry = stored.deepCopy();
        entry.addProperty("fs", session.download.length);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", id);
        data.addProperty("session_id", id);
        data.addProperty("max_block_size", MAX_BLOCK);
        data.add("entry", entry);
        return answer(0, data);
    }

    private StubServer.Response downloadBlock(Session session, StubServer.Request request) throws IOException {
        if (session == null || session.download == null) {
            return answer(3, null);
        }
        int begin = intParam(request, "begin");
        // The end of the range is clamped to the last byte. For content that is empty, end becomes
        // -1, so even begin 0 fails the next check with code 1.
        int end = Math.min(intParam(request, "end"), session.download.length - 1);
        if (begin < 0 || begin > end) {
            return answer(1, null);
        }
        // the end of a download range is the last byte asked for
        byte[] block = Arrays.copyOfRange(session.download, begin, end + 1);
        JsonObject data = new JsonObject();
        data.addProperty("block", Base64.getEncoder().encodeToString(gzip(block)));
        return answer(0, data);
    }

    private StubServer.Response search(Account account, String query) {
        String q = query.toLowerCase();
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonObject> e : account.notes.entrySet()) {
            JsonObject note = e.getValue();
            // An empty query matches no note.
            if (num(note, "op") == OP_DELETED || q.isEmpty()) {
                continue;
            }
            byte[] content = account.contents.get(e.getKey());
            String text = (str(note, "fn") + " " + str(note, "sum") + " "
                    + (content == null ? "" : new String(content, StandardCharsets.UTF_8))).toLowerCase();
            if (text.contains(q)) {
                data.add(note);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        answer.addProperty("more", false);
        answer.addProperty("cur_ver", account.version);
        answer.add("data", data);
        return StubServer.Response.json(answer.toString());
    }

    /** The image store: pre_up, up_blk/{session}, end_up/{session}, get/{...MXRES_id-...}. */
    private StubServer.Response resource(String step, StubServer.Request request) throws IOException {
        if (step.startsWith("get/")) {
            String name = step.substring(4);
            int at = name.indexOf("MXRES_");
            String id = at < 0 ? name : name.substring(at + 6);
            int dash = id.indexOf('-');
            // The id is the text between "MXRES_" and the first dash, so "MXRES_abc-M_10-S_42"
            // looks up "abc". Every stored image is served as image/png whatever its bytes are.
            byte[] bytes = images.get(dash < 0 ? id : id.substring(0, dash));
            return bytes == null ? StubServer.Response.notFound() : StubServer.Response.bytes("image/png", bytes);
        }
        if (step.startsWith("up_blk/")) {
            return uploadBlock(imageSessions.get(step.substring(7)), request, false);
        }
        if (step.startsWith("end_up/")) {
            Session session = imageSessions.remove(step.substring(7));
            if (session == null) {
                return answer(3, null);
            }
            byte[] bytes = session.data.toByteArray();
            images.put(session.uuid, bytes);
            return answer(0, imageData(session.uuid, bytes.length, request));
        }
        if (!"pre_up".equals(step)) {
            return StubServer.Response.notFound();
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(1, null);
        }
        JsonObject param = body.has("param") ? body.getAsJsonObject("param") : new JsonObject();
        JsonObject entry = param.has("entry") ? param.getAsJsonObject("entry") : new JsonObject();
        String resId = str(entry, "resid");
        if (resId.isEmpty()) {
            return answer(1, null);
        }
        if (images.containsKey(resId)) {
            return answer(7, imageData(resId, images.get(resId).length, request));
        }
        Session session = new Session();
        session.uuid = resId;
        String id = "R" + (nextSession++);
        imageSessions.put(id, session);
        JsonObject data = new JsonObject();
        data.addProperty("resid", resId);
        data.addProperty("session_id", id);
        data.addProperty("max_block_size", MAX_BLOCK);
        return answer(0, data);
    }

    private static JsonObject imageData(String resId, int size, StubServer.Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("resid", resId);
        data.addProperty("url", "https://" + request.host + RESOURCES + "get/MXRES_" + resId + "-M_10-S_" + size);
        data.addProperty("fs", size);
        return data;
    }

    private static JsonObject versionData(String uuid, int version) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        data.addProperty("rv", version);
        return data;
    }

    private static StubServer.Response answer(int code, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", code == 0 ? "ok" : "error " + code);
        if (data != null) {
            answer.add("data", data);
        }
        return StubServer.Response.json(answer.toString());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static int intParam(StubServer.Request request, String name) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = gz.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
