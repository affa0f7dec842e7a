package com.mx.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the config and update server (config.browser.example) and the native-library
 * downloads (downloads.example/so/). It serves the server config data/config.xml (resource,
 * configuration, version and remotefile entries) at /mxbrowser/config.xml, and every file that the
 * config lists: /res/quickdial.xml, /mxbrowser/changelog.txt, /remote/rules.txt and the update
 * package /apk/mxbrowser.apk. The advertised version code, and a quick-dial list with its resource
 * version, can be set by a test.
 */
public final class ConfigService implements StubServer.Handler {
    private static final String DATA_DIR = "com/mx/stubserver/data/";
    private static final Pattern MD5_TOKEN = Pattern.compile("\\$\\{md5:([A-Za-z0-9._-]+)\\}");

    private static final ConfigService INSTANCE = new ConfigService();

    private volatile int latestVersion = 99999;
    private volatile String quickDialList;
    private volatile int quickDialVersion = 2;

    public static void register() {
        StubServer.register("config.browser.example", INSTANCE);
        StubServer.register("downloads.example", INSTANCE);
    }

    public static ConfigService get() {
        return INSTANCE;
    }

    /** Sets the version code the config advertises for the app. */
    public void setLatestVersion(int versionCode) {
        latestVersion = versionCode;
    }

    /** Serves this quick-dial list under this resource version; null serves data/quickdial.xml again. */
    public void setQuickDialList(String xml, int version) {
        quickDialList = xml;
        quickDialVersion = version;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws IOException {
        String path = request.path;
        if ("downloads.example".equals(request.host)) {
            return path.startsWith("/so/") ? file(path.substring("/so/".length()), "application/octet-stream")
                    : StubServer.Response.notFound();
        }
        switch (path) {
            case "/mxbrowser/config.xml":
                return StubServer.Response.text(200, "text/xml; charset=utf-8", config());
            case "/res/quickdial.xml":
                String list = quickDialList;
                return list != null ? StubServer.Response.text(200, "text/xml; charset=utf-8", list)
                        : file("quickdial.xml", "text/xml; charset=utf-8");
            case "/mxbrowser/changelog.txt":
                return file("changelog.txt", "text/plain; charset=utf-8");
            case "/remote/rules.txt":
                return file("rules.txt", "text/plain; charset=utf-8");
            case "/apk/mxbrowser.apk":
                return file("mxbrowser.apk", "application/vnd.android.package-archive");
            default:
                return StubServer.Response.notFound();
        }
    }

    private String config() throws IOException {
        String text = new String(read("config.xml"), StandardCharsets.UTF_8)
                .replace("${version}", String.valueOf(latestVersion))
                .replace("${quickdial_version}", String.valueOf(quickDialVersion));
        Matcher matcher = MD5_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, md5(read(matcher.group(1))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static StubServer.Response file(String name, String type) throws IOException {
        byte[] data = readOrNull(name);
        return data == null ? StubServer.Response.notFound() : StubServer.Response.bytes(type, data);
    }

    private static byte[] read(String name) throws IOException {
        byte[] data = readOrNull(name);
        if (data == null) {
            throw new IOException("missing data file " + name);
        }
        return data;
    }

    /** A data file from the class path, or from stubs/ under the working directory. */
    private static byte[] readOrNull(String name) throws IOException {
        InputStream in = ConfigService.class.getClassLoader().getResourceAsStream(DATA_DIR + name);
        if (in == null) {
            File file = new File("stubs/" + DATA_DIR + name);
            if (!file.isFile()) {
                return null;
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

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
