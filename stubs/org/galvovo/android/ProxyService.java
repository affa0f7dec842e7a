/*
 * Replacement for the outside ad-block engine (not served by any registry): the local filtering
 * proxy. It listens on 127.0.0.1 (port from the "lastport" preference, 2020 by default, or a free
 * one that is then stored there), answers requests that the engine blocks with 403 and passes the
 * others on: plain HTTP requests are forwarded, CONNECT opens a tunnel (judged by its host).
 */
package org.galvovo.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.mx.brisarex.utils.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The local proxy that the web views are pointed at while ad blocking is on. */
public class ProxyService extends Service {

    private static final String LOGTAG = "ProxyService";
    private static final String HOST = "127.0.0.1";
    private static final String PREF_LAST_PORT = "lastport";
    private static final int DEFAULT_PORT = 2020;

    /** Hands the running service to a bound client. */
    public class LocalBinder extends Binder {
        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private ServerSocket mServerSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mServerSocket = open();
        } catch (IOException e) {
            Log.e(LOGTAG, "proxy failed to listen: " + e);
            sendBroadcast(new Intent(GalvoVo.ACTION_PROXY_FAILURE));
            stopSelf();
            return;
        }
        int port = mServerSocket.getLocalPort();
        PreferenceUtils.putInt(this, PREF_LAST_PORT, port);
        GalvoVo.getInstance().setServiceRunning(true);
        BrowserAdBlocker.getInstance().setProxyState(HOST, port, true);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop(mServerSocket);
            }
        });
        sendStateChanged(true);
    }

    private ServerSocket open() throws IOException {
        int port = PreferenceUtils.getPreferences(this).getInt(PREF_LAST_PORT, DEFAULT_PORT);
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        } catch (IOException taken) {
            socket.close();
            socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        }
        return socket;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mServerSocket != null) {
            closeQuietly(mServerSocket);
            GalvoVo.getInstance().setServiceRunning(false);
            BrowserAdBlocker.getInstance().setProxyState(HOST, mServerSocket.getLocalPort(), false);
            sendStateChanged(false);
        }
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    private void sendStateChanged(boolean enabled) {
        Intent intent = new Intent(GalvoVo.ACTION_SERVICE_STATE_CHANGED);
        intent.putExtra("enabled", enabled);
        intent.putExtra("manual", false);
        intent.putExtra("configured", enabled);
        sendBroadcast(intent);
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                if (!server.isClosed()) {
                    Log.e(LOGTAG, "accept failed: " + e);
                }
            }
        }
    }

    /** Serves one request on a client connection, then closes it. */
    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String[] request = readLine(in).split(" ");
            if (request.length < 3) {
                return;
            }
            StringBuilder headers = new StringBuilder();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String lower = line.toLowerCase();
                if (!lower.startsWith("proxy-connection:") && !lower.startsWith("connection:")) {
                    headers.append(line).append("\r\n");
                }
            }
            boolean connect = "CONNECT".equalsIgnoreCase(request[0]);
            String target = request[1];
            String authority;
            String path = "/";
            String url;
            if (connect) {
                authority = target;
                url = "https://" + hostOf(authority) + "/";
            } else {
                int scheme = target.indexOf("://");
                String rest = scheme < 0 ? target : target.substring(scheme + 3);
                int slash = rest.indexOf('/');
                authority = slash < 0 ? rest : rest.substring(0, slash);
                path = slash < 0 ? "/" : rest.substring(slash);
                url = target;
            }
            if (GalvoVo.getInstance().matches(url)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            int colon = authority.lastIndexOf(':');
            int port = connect ? 443 : 80;
            if (colon > 0 && authority.indexOf(']', colon) < 0) {
                port = Integer.parseInt(authority.substring(colon + 1));
            }
            upstream = new Socket(hostOf(authority), port);
            OutputStream upOut = upstream.getOutputStream();
            if (connect) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else {
                upOut.write((request[0] + " " + path + " " + request[2] + "\r\n" + headers
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                upOut.flush();
            }
            final InputStream clientIn = in;
            final OutputStream upstreamOut = upOut;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    pipe(clientIn, upstreamOut);
                }
            });
            pipe(upstream.getInputStream(), out);
        } catch (IOException | RuntimeException e) {
            Log.w(LOGTAG, "request failed: " + e);
        } finally {
            closeQuietly(upstream);
            closeQuietly(client);
        }
    }

    private static String hostOf(String authority) {
        int colon = authority.lastIndexOf(':');
        String host = colon > 0 && authority.indexOf(']', colon) < 0 ? authority.substring(0, colon) : authority;
        return host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // The other side closed the connection.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            throw new IOException("connection closed");
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
    }
}
