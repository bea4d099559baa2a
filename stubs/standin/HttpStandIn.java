// The part that the two web stand-ins (UpdateServerStandIn, WebServiceStandIn) share: an HTTP server on
// 127.0.0.1 that serves the APK file it was given, plus small helpers for replies, parameters and JSON text.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class HttpStandIn {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    protected final File apk;
    private volatile long chunkDelayMs;

    HttpStandIn(int port, String context, File apk) throws IOException {
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context, ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(executor);
    }

    void serve() {
        server.start();
    }

    abstract void handle(HttpExchange ex) throws IOException;

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Pause after each 64 KB of a download, like a slow link (0 = none). */
    public void setChunkDelayMs(long ms) {
        chunkDelayMs = ms;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    void sendFile(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apk.length());
        byte[] buffer = new byte[64 * 1024];
        int count;
        try (InputStream in = new FileInputStream(apk); OutputStream out = ex.getResponseBody()) {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
                if (chunkDelayMs > 0) {
                    try {
                        Thread.sleep(chunkDelayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String param(String encoded, String name) {
        if (encoded == null) return null;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
