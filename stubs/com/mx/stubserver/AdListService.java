package com.mx.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the filter-list downloads of the ad blocker (easylist-downloads.galvovo.org,
 * cdn.adblockcdn.com/filters/, dl.browser.example/easylist/). The lists come from the data file
 * data/adlists.txt, where a line "### HOST/PATH" starts the list served at that address. A list
 * can be replaced at run time with {@link #setList} (for tests); unknown paths get 404.
 */
public final class AdListService implements StubServer.Handler {
    private static final String DATA_FILE = "com/mx/stubserver/data/adlists.txt";
    private static final String MARKER = "### ";
    private static final String[] HOSTS = {
        "easylist-downloads.galvovo.org", "cdn.adblockcdn.com", "dl.browser.example"
    };
    private static AdListService sInstance;

    private final Map<String, String> lists = new LinkedHashMap<>();

    private AdListService() throws IOException {
        InputStream in = AdListService.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException("missing " + DATA_FILE);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String address = null;
            StringBuilder list = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(MARKER)) {
                    if (address != null) {
                        lists.put(address, list.toString());
                    }
                    address = line.substring(MARKER.length()).trim();
                    list.setLength(0);
                } else if (address != null) {
                    list.append(line).append('\n');
                }
            }
            if (address != null) {
                lists.put(address, list.toString());
            }
        }
    }

    public static void register() {
        try {
            sInstance = new AdListService();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String host : HOSTS) {
            StubServer.register(host, sInstance);
        }
    }

    /** The registered instance (for tests). */
    public static AdListService instance() {
        return sInstance;
    }

    /** Serves text at http(s)://address from now on (address is HOST/PATH). */
    public synchronized void setList(String address, String text) {
        lists.put(address, text);
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        String list = lists.get(request.host + request.path);
        if (list == null || !"GET".equals(request.method)) {
            return StubServer.Response.notFound();
        }
        return StubServer.Response.text(200, "text/plain; charset=utf-8", list);
    }
}
