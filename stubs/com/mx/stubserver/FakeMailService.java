package com.mx.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the disposable-mail service (mail.browser.example/v1/alias/): keeps per user the
 * mail aliases with their enable flag. Requests carry the user id in "uid":
 * POST list (uid) answers {"code":0,"data":[{"alias":..,"enable":"1"|"0"},..]};
 * POST add (uid) makes a new random alias, enabled, and answers it in "data";
 * POST enable (uid, alias, enable "1"/"0") switches an alias.
 * Codes: 0 ok, 1 bad request, 3 unknown alias.
 */
public final class FakeMailService implements StubServer.Handler {
    private static final String HOST = "mail.browser.example";
    private static final String BASE = "/v1/alias/";
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static FakeMailService sInstance;

    private final Map<String, Map<String, String>> aliases = new HashMap<>();
    private final Random random = new Random();

    public static void register() {
        sInstance = new FakeMailService();
        StubServer.register(HOST, sInstance);
    }

    /** The registered instance (for tests). */
    public static FakeMailService instance() {
        return sInstance;
    }

    /** The aliases of a user with their enable flag, in creation order (for tests). */
    public synchronized Map<String, String> aliases(String uid) {
        Map<String, String> of = aliases.get(uid);
        return of == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(of);
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        if (!request.path.startsWith(BASE)) {
            return StubServer.Response.notFound();
        }
        String uid = request.param("uid");
        if (uid == null || uid.isEmpty()) {
            return answer(1, null);
        }
        Map<String, String> of = aliases.get(uid);
        if (of == null) {
            of = new LinkedHashMap<>();
            aliases.put(uid, of);
        }
        switch (request.path.substring(BASE.length())) {
            case "list": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> entry : of.entrySet()) {
                    list.add(item(entry.getKey(), entry.getValue()));
                }
                return answer(0, list);
            }
            case "add": {
                String alias;
                do {
                    StringBuilder name = new StringBuilder();
                    for (int i = 0; i < 10; i++) {
                        name.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                    }
                    alias = name + "@" + HOST;
                } while (of.containsKey(alias));
                of.put(alias, "1");
                return answer(0, item(alias, "1"));
            }
            case "enable": {
                String alias = request.param("alias");
                String enable = request.param("enable");
                if (alias == null || !("1".equals(enable) || "0".equals(enable))) {
                    return answer(1, null);
                }
                if (!of.containsKey(alias)) {
                    return answer(3, null);
                }
                of.put(alias, enable);
                return answer(0, item(alias, enable));
            }
            default:
                return StubServer.Response.notFound();
        }
    }

    private static JsonObject item(String alias, String enable) {
        JsonObject item = new JsonObject();
        item.addProperty("alias", alias);
        item.addProperty("enable", enable);
        return item;
    }

    private static StubServer.Response answer(int code, com.google.gson.JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        if (data != null) {
            json.add("data", data);
        }
        return StubServer.Response.json(json.toString());
    }
}
