package com.mx.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the data sync server (quick dial, saved passwords, password-manager cards, news
 * channels) at fasa-sync.{cn,com}.example/fasa and mobile-conf.{cn,com}.example/mobile-conf, and for
 * its migration state store (/fasa/state). Requests are JSON POSTs {"base": {"uid": ...},
 * "param": {...}} to PREFIX/version, PREFIX/download, PREFIX/upload, PREFIX/state/get and
 * PREFIX/state/set; answers are {"code": 0, "msg": ..., "data": {...}}. Each account keeps one
 * content string and one version per data set (param "type"): an upload based on an older version
 * than the stored one is refused with code 4, otherwise it is stored and the version goes up by
 * one. What was uploaded is what a download returns.
 */
public final class SyncService implements StubServer.Handler {
    private static final String[] FAMILIES = {"cn", "com"};

    private static final class DataSet {
        int version;
        String content = "";
    }

    private final Map<String, DataSet> dataSets = new HashMap<>();
    private final Map<String, long[]> states = new HashMap<>();

    private static final SyncService INSTANCE = new SyncService();

    public static void register() {
        for (String family : FAMILIES) {
            StubServer.register("fasa-sync." + family + ".example", INSTANCE);
            StubServer.register("mobile-conf." + family + ".example", INSTANCE);
        }
    }

    /** The one instance, for tests that check what the app pushed. */
    public static SyncService get() {
        return INSTANCE;
    }

    /** The stored content of a data set, or null (lets a test check what the app pushed). */
    public synchronized String content(String uid, String type) {
        DataSet set = dataSets.get(uid + "/" + type);
        return set == null ? null : set.content;
    }

    /** The stored version of a data set (0 when nothing was uploaded). */
    public synchronized int version(String uid, String type) {
        DataSet set = dataSets.get(uid + "/" + type);
        return set == null ? 0 : set.version;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.notFound();
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(1, "bad request", null);
        }
        JsonObject base = body.has("base") ? body.getAsJsonObject("base") : new JsonObject();
        JsonObject param = body.has("param") ? body.getAsJsonObject("param") : new JsonObject();
        String uid = base.has("uid") ? base.get("uid").getAsString() : "";
        if (uid.isEmpty() || "anonymous".equals(uid)) {
            return answer(2, "not signed in", null);
        }
        String path = request.path;
        if (path.endsWith("/state/get") || path.endsWith("/state/set")) {
            return state(uid, param, path.endsWith("/set"));
        }
        String type = param.has("type") ? param.get("type").getAsString() : "";
        String key = uid + "/" + type;
        DataSet set = dataSets.get(key);
        if (set == null) {
            set = new DataSet();
            dataSets.put(key, set);
        }
        JsonObject data = new JsonObject();
        if (path.endsWith("/version")) {
            data.addProperty("version", set.version);
            return answer(0, "ok", data);
        } else if (path.endsWith("/download")) {
            data.addProperty("version", set.version);
            data.addProperty("content", set.content);
            return answer(0, "ok", data);
        } else if (path.endsWith("/upload")) {
            int based = param.has("version") ? param.get("version").getAsInt() : 0;
            if (based < set.version) {
                data.addProperty("version", set.version);
                return answer(4, "conflict: server holds version " + set.version, data);
            }
            set.content = param.has("content") ? param.get("content").getAsString() : "";
            set.version = Math.max(set.version, based) + 1;
            data.addProperty("version", set.version);
            return answer(0, "stored", data);
        }
        return StubServer.Response.notFound();
    }

    private StubServer.Response state(String uid, JsonObject param, boolean set) {
        String key = uid + "/" + (param.has("slot") ? param.get("slot").getAsInt() : 0);
        JsonObject data = new JsonObject();
        if (set) {
            long status = param.has("status") ? param.get("status").getAsLong() : 0;
            long timestamp = param.has("timestamp") ? param.get("timestamp").getAsLong() : 0;
            states.put(key, new long[]{status, timestamp});
            return answer(0, "stored", null);
        }
        long[] state = states.get(key);
        if (state != null) {
            data.addProperty("status", state[0]);
            data.addProperty("timestamp", state[1]);
        }
        return answer(0, "ok", data);
    }

    private static StubServer.Response answer(int code, String msg, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        if (data != null) {
            json.add("data", data);
        }
        return StubServer.Response.json(json.toString());
    }
}
