package android.net.http;

import com.mx.brisarex.dataurl.LocalServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for Android's android.net.http.AndroidHttpClient (removed from the platform, served by
 * no registry), with only the members the game launcher calls. It hands the requests on to an
 * Apache httpclient 4.5 client with the given user agent; the timeouts set in a request's params
 * apply. Before sending, the request URL goes through {@link LocalServer#rewrite(String)}, the
 * app's local-server setting.
 * <p>
 * It speaks plain http only (the game server URLs are http): httpclient's TLS socket factory
 * cannot be loaded next to the old org.apache.http classes that the Android runtime jar carries.
 */
public final class AndroidHttpClient {

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        mClient = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .build();
    }

    /** A new client that sends the given User-Agent; close it when done. */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /** Sends the request and returns the response; its entity is read before {@link #close()}. */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        if (request instanceof HttpRequestBase) {
            String url = request.getURI().toString();
            String rewritten = LocalServer.rewrite(url);
            if (!rewritten.equals(url)) {
                ((HttpRequestBase) request).setURI(URI.create(rewritten));
            }
        }
        return mClient.execute(request);
    }

    /** Releases the client's connections. */
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
