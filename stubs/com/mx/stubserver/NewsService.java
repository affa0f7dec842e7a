/*
 * Every news and picture request is answered from one JSON data file, which is parsed on first use
 * and then kept in memory. Pictures come from the same fixed PNG whatever the request asks for.
 * Article pages advance a cursor held per device and channel, and only reset() clears those
 * cursors.
 */
package com.mx.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the news server (api.news.example) and its picture host (img.news.example),
 * answering from the data file data/news.json (channels and articles). All requests are JSON
 * POSTs carrying the app's "app" object:
 * <ul>
 * <li>/channel/list: the channel list ({"code":0,"data":[{id,name,type_name,column}]}).</li>
 * <li>/news/list (category_id, count): the next page of the channel's articles for the sending
 * device; every request moves that device's place in the channel on, so a later request gives
 * the following articles and an empty list once all were sent.</li>
 * <li>/news/detail (item_id): the article as text and image paragraphs.</li>
 * <li>/news/related (item_id, count): other articles of the same channel.</li>
 * </ul>
 * Pictures (img.news.example/..., api.news.example/hello?id=...) are all one small PNG.
 */
public final class NewsService implements StubServer.Handler {
    private static final String DATA_FILE = "com/mx/stubserver/data/news.json";
    private static final String SHARE_URL = "http://news.example/article/";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private static final NewsService INSTANCE = new NewsService();

    private JsonObject data;
    /** Next article index per device and channel ("device/channel id"). */
    private final Map<String, Integer> cursors = new HashMap<>();

    public static void register() {
        StubServer.register("api.news.example", INSTANCE);
        StubServer.register("img.news.example", INSTANCE);
    }

    public static NewsService get() {
        return INSTANCE;
    }

    /** Forgets which articles were already sent, so every device starts at the newest again. */
    public synchronized void reset() {
        cursors.clear();
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws IOException {
        if ("img.news.example".equals(request.host) || "/hello".equals(request.path)) {
            return StubServer.Response.bytes("image/png", PNG);
        }
        JsonObject body = parseBody(request);
        switch (request.path) {
            case "/channel/list":
                return ok(data().getAsJsonArray("channels"));
            case "/news/list":
                return list(body);
            case "/news/detail":
                return detail(body);
            case "/news/related":
                return related(body);
            default:
                return StubServer.Response.notFound();
        }
    }

    private StubServer.Response list(JsonObject body) throws IOException {
        int channelId = optInt(body, "category_id", 1);
        int count = optInt(body, "count", 20);
        List<JsonObject> articles = articlesOf(channelId);
        String key = deviceOf(body) + "/" + channelId;
        Integer from = cursors.get(key);
        int start = from == null ? 0 : from;
        // Each call moves the cursor to end, so a fixed data set runs out. For example, with 5
        // articles and count 3, the first call sends indexes 0 to 2 and the second sends 3 and 4.
        // After that every call sends an empty list until reset().
        int end = Math.min(articles.size(), start + Math.max(0, count));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(listItem(articles.get(i)));
        }
        cursors.put(key, end);
        return ok(page);
    }

    private StubServer.Response detail(JsonObject body) throws IOException {
        JsonObject article = find(optString(body, "item_id"));
        if (article == null) {
            return StubServer.Response.json("{\"code\":1,\"msg\":\"no such item\"}");
        }
        JsonArray content = new JsonArray();
        for (JsonElement part : article.getAsJsonArray("body")) {
            JsonObject paragraph = new JsonObject();
            if (part.isJsonObject()) {
                JsonObject picture = part.getAsJsonObject();
                JsonObject image = new JsonObject();
                image.addProperty("url", picture.get("image").getAsString());
                image.addProperty("width", picture.get("width").getAsInt());
                image.addProperty("height", picture.get("height").getAsInt());
                paragraph.addProperty("type", "image");
                paragraph.add("image", image);
            } else {
                paragraph.addProperty("type", "text");
                paragraph.addProperty("text", part.getAsString());
            }
            content.add(paragraph);
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("item_id", article.get("id").getAsString());
        detail.addProperty("type_name", typeOf(article.get("channel").getAsInt()));
        detail.addProperty("time", article.get("time").getAsLong());
        detail.addProperty("source", article.get("source").getAsString());
        detail.addProperty("title", article.get("title").getAsString());
        detail.addProperty("share_url", SHARE_URL + article.get("id").getAsString());
        detail.add("content", content);
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("type", 0);
        result.add("data", detail);
        return StubServer.Response.json(result.toString());
    }

    private StubServer.Response related(JsonObject body) throws IOException {
        JsonObject article = find(optString(body, "item_id"));
        int count = optInt(body, "count", 5);
        JsonArray items = new JsonArray();
        if (article != null) {
            List<JsonObject> same = articlesOf(article.get("channel").getAsInt());
            int at = same.indexOf(article);
            for (int step = 1; step < same.size() && items.size() < count; step++) {
                // Items are taken in order after the article and wrap around to the channel's
                // start, so the article itself is never included. At most size minus one items are
                // returned, even when count is larger.
                items.add(listItem(same.get((at + step) % same.size())));
            }
        }
        return ok(items);
    }

    private JsonObject listItem(JsonObject article) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("item_id", article.get("id").getAsString());
        item.addProperty("type_name", typeOf(article.get("channel").getAsInt()));
        item.addProperty("recommend_id", "r" + article.get("id").getAsString());
        item.addProperty("title", article.get("title").getAsString());
        item.addProperty("time", String.valueOf(article.get("time").getAsLong()));
        item.addProperty("summary", article.get("summary").getAsString());
        item.addProperty("source", article.get("source").getAsString());
        item.addProperty("tag", 0);
        item.addProperty("play_count", 0);
        item.addProperty("comment_count", 0);
        item.add("images", article.getAsJsonArray("images").deepCopy());
        return item;
    }

    private List<JsonObject> articlesOf(int channelId) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data().getAsJsonArray("articles")) {
            JsonObject article = element.getAsJsonObject();
            if (article.get("channel").getAsInt() == channelId) {
                list.add(article);
            }
        }
        return list;
    }

    private JsonObject find(String id) throws IOException {
        for (JsonElement element : data().getAsJsonArray("articles")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String typeOf(int channelId) throws IOException {
        for (JsonElement element : data().getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            if (channel.get("id").getAsInt() == channelId) {
                return channel.get("type_name").getAsString();
            }
        }
        return "news";
    }

    private static String deviceOf(JsonObject body) {
        JsonElement app = body.get("app");
        if (app != null && app.isJsonObject()) {
            String device = optString(app.getAsJsonObject(), "device_id");
            if (device != null) {
                return device;
            }
        }
        return "";
    }

    private static StubServer.Response ok(JsonArray items) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.add("data", items);
        return StubServer.Response.json(result.toString());
    }

    private static JsonObject parseBody(StubServer.Request request) {
        try {
            JsonElement element = JsonParser.parseString(request.bodyText());
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // Not JSON: answered as if no field was sent.
        }
        return new JsonObject();
    }

    private static int optInt(JsonObject object, String name, int fallback) {
        JsonElement element = object.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String optString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private JsonObject data() throws IOException {
        if (data == null) {
            data = JsonParser.parseString(new String(read(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return data;
    }

    /** The data file from the class path, or from stubs/ under the working directory. */
    private static byte[] read() throws IOException {
        InputStream in = NewsService.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            File file = new File("stubs/" + DATA_FILE);
            if (!file.isFile()) {
                throw new IOException("missing data file " + DATA_FILE);
            }
            in = new FileInputStream(file);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
