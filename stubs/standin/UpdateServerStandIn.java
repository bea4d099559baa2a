/*
 * Stand-in for the maker's app-store update server (reached by cn.allezo.meet.update.HttpUtils through the
 * setting `update.server`). Serves, on 127.0.0.1, the one app it is given at start:
 *   GET /app/check?package=P  -> {"versionName","versionCode","buildUpdateDescription","downloadURL"} (404 for another package)
 *   GET /app/list             -> [ the same object plus "package" ]
 *   GET /app/download/NAME    -> the APK file's bytes
 * Program: java stubs/standin/UpdateServerStandIn.java PORT PACKAGE VERSION_CODE VERSION_NAME DESCRIPTION APK_PATH
 * (PORT 0 = any free port; prints the port and runs until killed).
 */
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

public class UpdateServerStandIn {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String packageName, versionName, description;
    private final int versionCode;
    private final File apk;
    private volatile long chunkDelayMs;

    private UpdateServerStandIn(int port, String packageName, int versionCode, String versionName,
                                String description, File apk) throws IOException {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.description = description;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving; port 0 picks a free port (see getPort()). */
    public static UpdateServerStandIn start(int port, String packageName, int versionCode, String versionName,
                                            String description, File apk) throws IOException {
        UpdateServerStandIn s = new UpdateServerStandIn(port, packageName, versionCode, versionName, description, apk);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the setting `update.server`. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Pause after each 64 KB of a download, like a slow link (0 = none). */
    public void setChunkDelayMs(long ms) {
        chunkDelayMs = ms;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String appJson(boolean withPackage) {
        return "{" + (withPackage ? "\"package\":" + quote(packageName) + "," : "")
                + "\"versionName\":" + quote(versionName) + ",\"versionCode\":" + versionCode
                + ",\"buildUpdateDescription\":" + quote(description)
                + ",\"downloadURL\":" + quote(getUrl() + "/app/download/" + apk.getName()) + "}";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/app/check")) {
                if (packageName.equals(param(ex.getRequestURI().getRawQuery(), "package"))) {
                    send(ex, 200, "application/json", appJson(false));
                } else {
                    send(ex, 404, "text/plain", "no such package");
                }
            } else if (path.equals("/app/list")) {
                send(ex, 200, "application/json", "[" + appJson(true) + "]");
            } else if (path.equals("/app/download/" + apk.getName())) {
                sendFile(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex) throws IOException {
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

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: UpdateServerStandIn PORT PACKAGE VERSION_CODE VERSION_NAME DESCRIPTION APK_PATH");
            System.exit(2);
        }
        UpdateServerStandIn s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3], args[4],
                new File(args[5]));
        System.out.println("UpdateServerStandIn listening on " + s.getUrl());
    }
}
