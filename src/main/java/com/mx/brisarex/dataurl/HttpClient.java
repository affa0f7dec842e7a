package com.mx.brisarex.dataurl;

import com.mx.brisarex.utils.Logger;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's HTTP layer on one shared okhttp client. Every request goes through
 * {@link LocalServer#rewrite(String)}, so the local-server setting applies to all of them.
 *
 * <p>The calls block, so they are made off the UI thread. None of them throws: a request that
 * cannot be made or answered gives null (false, -1), and the reason is logged. Methods returning
 * a {@link Response} return it whatever its status code; the caller reads and closes its body.
 */
public final class HttpClient {

    private static final String LOG_TAG = "HttpClient";

    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int READ_TIMEOUT_SECONDS = 30;
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final OkHttpClient sClient = createClient();

    private HttpClient() {
    }

    private static OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return client;
    }

    /** GET request. */
    public static Response get(String url) {
        return get(url, null);
    }

    /** GET request with extra headers (may be null). */
    public static Response get(String url, Map<String, String> headers) {
        Request.Builder builder = newBuilder(url, headers);
        return builder == null ? null : execute(builder.get().build());
    }

    /** POST request with an empty body. */
    public static Response post(String url) {
        return post(url, null, new byte[0]);
    }

    /** POST of the parameters as a form (application/x-www-form-urlencoded), in map order. */
    public static Response post(String url, Map<String, String> params) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null) {
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
        }
        Request.Builder builder = newBuilder(url, null);
        return builder == null ? null : execute(builder.post(form.build()).build());
    }

    /** POST of a text body with the given content type (UTF-8 unless the type names a charset). */
    public static Response post(String url, String contentType, String content) {
        Request.Builder builder = newBuilder(url, null);
        if (builder == null) {
            return null;
        }
        RequestBody body = RequestBody.create(parseType(contentType), content == null ? "" : content);
        return execute(builder.post(body).build());
    }

    /** POST of raw bytes with the given content type. */
    public static Response post(String url, String contentType, byte[] content) {
        Request.Builder builder = newBuilder(url, null);
        if (builder == null) {
            return null;
        }
        RequestBody body = RequestBody.create(parseType(contentType), content == null ? new byte[0] : content);
        return execute(builder.post(body).build());
    }

    /** Body of a successful GET as text, or null. */
    public static String getString(String url) {
        Response response = get(url);
        if (response == null) {
            return null;
        }
        try {
            if (!response.isSuccessful()) {
                Logger.logError(LOG_TAG, "GET " + url + " answered " + response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "GET " + url + " body failed: " + e);
            return null;
        } finally {
            closeQuietly(response);
        }
    }

    /** Body of a successful GET as bytes, or null. */
    public static byte[] getBytes(String url) {
        Response response = get(url);
        if (response == null) {
            return null;
        }
        try {
            if (!response.isSuccessful()) {
                Logger.logError(LOG_TAG, "GET " + url + " answered " + response.code());
                return null;
            }
            return response.body().bytes();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "GET " + url + " body failed: " + e);
            return null;
        } finally {
            closeQuietly(response);
        }
    }

    /**
     * Body of the response as text, or null when it has none or it cannot be read. The body is
     * consumed.
     */
    public static String getBody(Response response) {
        if (response == null || response.body() == null) {
            return null;
        }
        try {
            return response.body().string();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "reading body failed: " + e);
            return null;
        } finally {
            closeQuietly(response);
        }
    }

    /**
     * Body stream of a successful response, or null (then the response is closed). The caller
     * closes the stream.
     */
    public static InputStream getStream(Response response) {
        if (response == null || response.body() == null) {
            return null;
        }
        if (!response.isSuccessful()) {
            closeQuietly(response);
            return null;
        }
        try {
            return response.body().byteStream();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "opening body failed: " + e);
            closeQuietly(response);
            return null;
        }
    }

    /**
     * Saves the body of a successful GET to the file at path, creating its folder. A partly
     * written file is deleted. Returns whether the whole body was saved.
     */
    public static boolean downloadFile(String url, String path) {
        if (path == null) {
            return false;
        }
        Response response = get(url);
        InputStream in = getStream(response);
        if (in == null) {
            if (response != null) {
                Logger.logError(LOG_TAG, "download " + url + " answered " + response.code());
            }
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            saved = true;
        } catch (IOException e) {
            Logger.logError(LOG_TAG, "download " + url + " to " + path + " failed: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    saved = false;
                }
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
            closeQuietly(response);
        }
        if (!saved) {
            file.delete();
        }
        return saved;
    }

    /**
     * Length announced by the server for the URL (HEAD request, Content-Length header), or -1
     * when it is unknown or the request fails.
     */
    public static long getContentLength(String url) {
        Request.Builder builder = newBuilder(url, null);
        if (builder == null) {
            return -1;
        }
        Response response = execute(builder.head().build());
        if (response == null) {
            return -1;
        }
        try {
            if (!response.isSuccessful()) {
                return -1;
            }
            String value = response.header("Content-Length");
            if (value == null) {
                return -1;
            }
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        } finally {
            closeQuietly(response);
        }
    }

    /** Whether a length from {@link #getContentLength(String)} is a real size. */
    public static boolean isValidLength(long length) {
        return length > 0;
    }

    private static Request.Builder newBuilder(String url, Map<String, String> headers) {
        if (url == null) {
            return null;
        }
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(LocalServer.rewrite(url));
        } catch (IllegalArgumentException e) {
            Logger.logError(LOG_TAG, "bad url " + url + ": " + e.getMessage());
            return null;
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder;
    }

    private static Response execute(Request request) {
        try {
            return sClient.newCall(request).execute();
        } catch (IOException e) {
            Logger.logError(LOG_TAG, request.method() + " " + request.urlString() + " failed: " + e);
            return null;
        } catch (RuntimeException e) {
            // okhttp reports some malformed requests (bad header values, unknown hosts in odd
            // forms) as unchecked exceptions.
            Logger.logError(LOG_TAG, request.method() + " " + request.urlString() + " failed: " + e);
            return null;
        }
    }

    private static MediaType parseType(String contentType) {
        return contentType == null ? null : MediaType.parse(contentType);
    }

    private static void closeQuietly(Response response) {
        if (response == null || response.body() == null) {
            return;
        }
        try {
            ResponseBody body = response.body();
            body.close();
        } catch (IOException ignored) {
        }
    }
}
