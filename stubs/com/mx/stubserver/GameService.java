package com.mx.stubserver;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server of the game launcher (games-cn.example and games-intl.example,
 * both served alike). It keeps a catalogue of games in memory, filled by {@link #addGame}; the
 * launcher's own plug-in is listed like a game under the id "plugin_main".
 * <ul>
 * <li>GET/POST /game_list/gamedetail.php?package_id=ID answers the game's details, every value a
 * string: {"code":0,"package_id":..,"version":..,"size":..,"md5":..,"download_url":..,
 * "LANG_name":.. for each name}; an unknown or missing id answers {"code":1} (bad request)
 * or {"code":2} (unknown game) and no details.</li>
 * <li>GET /game_list/apk/ID+VERSION.apk (the download_url handed out, on the same host) serves
 * the APK bytes of the current version of the game; anything else is 404.</li>
 * <li>POST /game_list/ueip.php keeps the report (JSON body) and answers {"code":0}.</li>
 * </ul>
 */
public final class GameService implements StubServer.Handler {
    private static final String HOST_CN = "games-cn.example";
    private static final String HOST_COM = "games-intl.example";
    private static final String BASE = "/game_list/";
    private static final String APK_PATH = BASE + "apk/";
    private static GameService sInstance;

    private final Map<String, Game> games = new HashMap<>();
    private final List<String> reports = new ArrayList<>();

    private static final class Game {
        final String packageId;
        final String version;
        final Map<String, String> names;
        final byte[] apk;
        final String md5;

        Game(String packageId, String version, Map<String, String> names, byte[] apk) {
            this.packageId = packageId;
            this.version = version;
            this.names = new LinkedHashMap<>(names);
            this.apk = apk.clone();
            this.md5 = md5(this.apk);
        }

        String apkName() {
            return packageId + version + ".apk";
        }
    }

    public static void register() {
        sInstance = new GameService();
        StubServer.register(HOST_CN, sInstance);
        StubServer.register(HOST_COM, sInstance);
    }

    /** The registered instance (for tests). */
    public static GameService instance() {
        return sInstance;
    }

    /**
     * Adds a game, or replaces the one with the same id: its version, its names by language code
     * (e.g. "en" -> "Chess", answered as "en_name") and its APK bytes.
     */
    public synchronized void addGame(String packageId, String version, Map<String, String> names, byte[] apk) {
        games.put(packageId, new Game(packageId, version, names, apk));
    }

    /** The UEIP reports received, oldest first (for tests). */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        String path = request.path;
        if (path.equals(BASE + "gamedetail.php")) {
            return detail(request);
        }
        if (path.startsWith(APK_PATH)) {
            String name = path.substring(APK_PATH.length());
            for (Game game : games.values()) {
                if (game.apkName().equals(name)) {
                    return StubServer.Response.bytes("application/vnd.android.package-archive", game.apk);
                }
            }
            return StubServer.Response.notFound();
        }
        if (path.equals(BASE + "ueip.php") && "POST".equals(request.method)) {
            reports.add(request.bodyText());
            return StubServer.Response.json(answer(0).toString());
        }
        return StubServer.Response.notFound();
    }

    private StubServer.Response detail(StubServer.Request request) {
        String packageId = request.param("package_id");
        if (packageId == null || packageId.isEmpty()) {
            return StubServer.Response.json(answer(1).toString());
        }
        Game game = games.get(packageId);
        if (game == null) {
            return StubServer.Response.json(answer(2).toString());
        }
        JsonObject json = answer(0);
        json.addProperty("package_id", game.packageId);
        json.addProperty("version", game.version);
        json.addProperty("size", String.valueOf(game.apk.length));
        json.addProperty("md5", game.md5);
        json.addProperty("download_url", "http://" + request.host + APK_PATH + game.apkName());
        for (Map.Entry<String, String> name : game.names.entrySet()) {
            json.addProperty(name.getKey() + "_name", name.getValue());
        }
        return StubServer.Response.json(json.toString());
    }

    private static JsonObject answer(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        return json;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
