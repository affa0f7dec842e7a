package com.mx.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the App Plus catalogue (apps.example/webapp/applist.php) and its subscription
 * report (mm.browser-vendor.example/webapp/addtimes.php). The catalogue is a fixed set of web apps
 * in three categories, answered as URL-encoded JSON {"version", "data": [{"title",
 * "category_id", "subapp": [{"app_id", "appname", "icon", "url", "add_times", "iscommend",
 * "isnew"}]}]}. A report (aid, cid, did, op 1 add / 2 remove, os, t, signed with fp) changes the
 * add count of the app, which the next catalogue answer carries; a report with a wrong signature
 * is refused.
 */
public final class AppPlusService implements StubServer.Handler {

    /** The catalogue version; a client asking with this version (lv) gets no data. */
    public static final int CATALOGUE_VERSION = 1;
    private static final String SIGN_SALT = "SUBSCRIBE_SIGN_SALT";

    private static final AppPlusService INSTANCE = new AppPlusService();

    private static final class App {
        final int id;
        final int categoryId;
        final String name;
        final String url;
        int addTimes;

        App(int id, int categoryId, String name, String url) {
            this.id = id;
            this.categoryId = categoryId;
            this.name = name;
            this.url = url;
        }
    }

    private final Map<Integer, String> categories = new LinkedHashMap<>();
    private final List<App> apps = new ArrayList<>();
    private final Map<String, Integer> reports = new HashMap<>();

    private AppPlusService() {
        categories.put(1, "Recommended");
        categories.put(2, "News");
        categories.put(3, "Tools");
        apps.add(new App(101, 1, "Weather", "http://weather.example/"));
        apps.add(new App(102, 1, "Maps", "http://maps.example/"));
        apps.add(new App(103, 1, "Translate", "http://translate.example/"));
        apps.add(new App(201, 2, "World News", "http://worldnews.example/"));
        apps.add(new App(202, 2, "Sports", "http://sports.example/"));
        apps.add(new App(301, 3, "Calculator", "http://calc.example/"));
        apps.add(new App(302, 3, "Units", "http://units.example/"));
    }

    public static void register() {
        StubServer.register("apps.example", INSTANCE);
        StubServer.register("mm.browser-vendor.example", INSTANCE);
    }

    public static AppPlusService get() {
        return INSTANCE;
    }

    /** How often an app was added (reports with op 1 minus those with op 2). */
    public synchronized int addTimes(int appId) {
        for (App app : apps) {
            if (app.id == appId) {
                return app.addTimes;
            }
        }
        return 0;
    }

    /** How many signed reports arrived for an app and operation ("101/1"). */
    public synchronized int reports(int appId, int op) {
        Integer count = reports.get(appId + "/" + op);
        return count == null ? 0 : count;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws UnsupportedEncodingException {
        if ("apps.example".equals(request.host) && "/webapp/applist.php".equals(request.path)) {
            return catalogue(request);
        }
        if ("mm.browser-vendor.example".equals(request.host) && "/webapp/addtimes.php".equals(request.path)) {
            return report(request);
        }
        return StubServer.Response.notFound();
    }

    private StubServer.Response catalogue(StubServer.Request request) throws UnsupportedEncodingException {
        int localVersion = parseInt(request.param("lv"), 0);
        JsonObject root = new JsonObject();
        root.addProperty("version", CATALOGUE_VERSION);
        JsonArray data = new JsonArray();
        if (localVersion < CATALOGUE_VERSION) {
            for (Map.Entry<Integer, String> category : categories.entrySet()) {
                JsonObject cat = new JsonObject();
                cat.addProperty("title", category.getValue());
                cat.addProperty("category_id", category.getKey());
                JsonArray subapps = new JsonArray();
                for (App app : apps) {
                    if (app.categoryId != category.getKey()) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("app_id", app.id);
                    item.addProperty("appname", app.name);
                    item.addProperty("icon", "http://icons.example/apps/" + app.id + ".png");
                    item.addProperty("url", app.url);
                    item.addProperty("add_times", app.addTimes);
                    item.addProperty("iscommend", app.categoryId == 1);
                    item.addProperty("isnew", app.id % 2 == 0);
                    subapps.add(item);
                }
                cat.add("subapp", subapps);
                data.add(cat);
            }
        }
        root.add("data", data);
        return StubServer.Response.text(200, "text/plain; charset=utf-8",
                URLEncoder.encode(root.toString(), "UTF-8"));
    }

    /**
     * The signature covers the query up to "&fp=" exactly as sent (the keys in ascending order).
     */
    private StubServer.Response report(StubServer.Request request) {
        String query = request.query == null ? "" : request.query;
        int fpAt = query.lastIndexOf("&fp=");
        if (fpAt < 0) {
            return StubServer.Response.json("{\"code\":1,\"msg\":\"missing signature\"}");
        }
        String signed = query.substring(0, fpAt);
        String fp = query.substring(fpAt + 4);
        if (!md5Hex(signed + SIGN_SALT).equalsIgnoreCase(fp)) {
            return StubServer.Response.json("{\"code\":2,\"msg\":\"bad signature\"}");
        }
        int appId = parseInt(request.param("aid"), -1);
        int op = parseInt(request.param("op"), 0);
        App target = null;
        for (App app : apps) {
            if (app.id == appId) {
                target = app;
            }
        }
        if (target == null || (op != 1 && op != 2)) {
            return StubServer.Response.json("{\"code\":3,\"msg\":\"unknown app or op\"}");
        }
        target.addTimes = Math.max(0, target.addTimes + (op == 1 ? 1 : -1));
        String key = appId + "/" + op;
        reports.put(key, reports(appId, op) + 1);
        return StubServer.Response.json("{\"code\":0,\"add_times\":" + target.addTimes + "}");
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
