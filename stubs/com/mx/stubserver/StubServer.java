package com.mx.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the app names (account, sync, news, config and update, App Plus,
 * icons, hot words, suggestions, push, ad lists, games). It is not any of the real services: it
 * runs on a free loopback port, and the app's HTTP layer, when its local-server setting is on,
 * sends a request for http(s)://HOST/PATH?QUERY here as /HOST/PATH?QUERY. Each service is a
 * {@link Handler} registered for a host (or a host suffix starting with "."); it keeps real state
 * in memory and answers each request from its input. Requests for hosts no service serves get 404.
 * Every request is kept in {@link #requests()} so that a test can check what the app sent.
 */
public final class StubServer {

    /** One service of the stand-in server. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** A request as the app sent it, with its original host split off the path. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;
        public final Map<String, String> headers;
        private Map<String, String> params;

        Request(String method, String host, String path, String query, byte[] body,
                Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** Query parameters, then form-encoded body parameters (a body field wins). */
        public synchronized Map<String, String> params() {
            if (params == null) {
                params = new LinkedHashMap<>();
                parseForm(query, params);
                String type = header("content-type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(bodyText(), params);
                }
            }
            return params;
        }

        public String param(String name) {
            return params().get(name);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** A response: status, content type and body. */
    public static final class Response {
        public final int code;
        public final String contentType;
        public final byte[] body;

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int code, String contentType, String text) {
            return new Response(code, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(String contentType, byte[] body) {
            return new Response(200, contentType, body);
        }

        public static Response notFound() {
            return text(404, "text/plain", "not found");
        }
    }

    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    private static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<Request>());
    private static StubServer running;

    static {
        SyncService.register();
        ConfigService.register();
        SearchService.register();
        NewsService.register();
        PwdService.register();
        AccountStub.register();
        AppPlusService.register();
        IconService.register();
        NoteService.register();
        BookmarkSyncService.register();
        AdListService.register();
        FakeMailService.register();
        GameService.register();
    }

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Registers a service for a host, or for every host ending with it when it starts with ".". */
    public static synchronized void register(String host, Handler handler) {
        HANDLERS.put(host, handler);
    }

    /** Starts the server once, on a free loopback port, and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", StubServer::serve);
            server.start();
            running = new StubServer(server);
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        synchronized (StubServer.class) {
            server.stop(0);
            running = null;
        }
    }

    /** The requests received so far, oldest first. */
    public static List<Request> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            REQUESTS.add(request);
            Handler handler = find(request.host);
            response = handler == null ? Response.notFound() : handler.handle(request);
            if (response == null) {
                response = Response.notFound();
            }
        } catch (Exception e) {
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static synchronized Handler find(String host) {
        Handler handler = HANDLERS.get(host);
        if (handler == null) {
            for (Map.Entry<String, Handler> entry : HANDLERS.entrySet()) {
                if (entry.getKey().startsWith(".") && host.endsWith(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return handler;
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        String rest = raw.startsWith("/") ? raw.substring(1) : raw;
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        return new Request(exchange.getRequestMethod(), host, path, exchange.getRequestURI().getRawQuery(),
                body.toByteArray(), headers);
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed pair is skipped.
            }
        }
    }
}
