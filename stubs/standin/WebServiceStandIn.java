/*
 * Stand-in for the maker's web service (reached by cn.allezo.meet.webservice.WebwerviceClient through the setting
 * `webservice.url`, which is getUrl(): http://127.0.0.1:PORT/webservice). Serves, on 127.0.0.1, what it is given at start:
 *   GET  /webservice/findVersion?typeCode=&clientId=&version=V -> "0" when V is the given version or newer, else
 *        {"version","version_url","version_size","description"} of the given version and file
 *   POST /webservice/login (form phone, pwd)                    -> the given user id, or 403 "error" for other credentials
 *   GET  /webservice/download/NAME                              -> the file's bytes
 * Program: java stubs/standin/WebServiceStandIn.java PORT VERSION DESCRIPTION APK_PATH PHONE PASSWORD USER_ID
 * (PORT 0 = any free port; prints the URL and runs until killed).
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

public class WebServiceStandIn {
    private static final String BASE = "/webservice";
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String version, description, phone, password, userId;
    private final File apk;
    private volatile long chunkDelayMs;

    private WebServiceStandIn(int port, String version, String description, File apk,
                              String phone, String password, String userId) throws IOException {
        this.version = version;
        this.description = description;
        this.apk = apk;
        this.phone = phone;
        this.password = password;
        this.userId = userId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving; port 0 picks a free port (see getPort()). */
    public static WebServiceStandIn start(int port, String version, String description, File apk,
                                          String phone, String password, String userId) throws IOException {
        WebServiceStandIn s = new WebServiceStandIn(port, version, description, apk, phone, password, userId);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the setting `webservice.url`. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    /** Pause after each 64 KB of a download, like a slow link (0 = none). */
    public void setChunkDelayMs(long ms) {
        chunkDelayMs = ms;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            if (path.equals("/findVersion")) {
                String clientVersion = param(ex.getRequestURI().getRawQuery(), "version");
                if (clientVersion != null && compareVersions(clientVersion, version) >= 0) {
                    send(ex, 200, "text/plain", "0");
                } else {
                    send(ex, 200, "application/json", "{\"version\":" + quote(version)
                            + ",\"version_url\":" + quote(getUrl() + "/download/" + apk.getName())
                            + ",\"version_size\":" + quote(String.valueOf(apk.length()))
                            + ",\"description\":" + quote(description) + "}");
                }
            } else if (path.equals("/login") && ex.getRequestMethod().equals("POST")) {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (phone.equals(param(form, "phone")) && password.equals(param(form, "pwd"))) {
                    send(ex, 200, "text/plain", userId);
                } else {
                    send(ex, 403, "text/plain", "error");
                }
            } else if (path.equals("/download/" + apk.getName())) {
                sendFile(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** Compares dotted versions part by part as numbers ("2.10" > "2.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0, y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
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

    private static String param(String encoded, String name) {
        if (encoded == null) return null;
        for (String pair : encoded.split("&")) {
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
        if (args.length != 7) {
            System.err.println("usage: WebServiceStandIn PORT VERSION DESCRIPTION APK_PATH PHONE PASSWORD USER_ID");
            System.exit(2);
        }
        WebServiceStandIn s = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                args[4], args[5], args[6]);
        System.out.println("WebServiceStandIn listening on " + s.getUrl());
    }
}
