/*
 * Stand-in for the maker's web service (reached by cn.allezo.meet.webservice.WebServiceClient through the setting
 * `webservice.url`, which is getUrl(): http://127.0.0.1:PORT/webservice). Serves, on 127.0.0.1, what it is given at start:
 *   GET  /webservice/findVersion?typeCode=&clientId=&version=V -> "0" when V is the given version or newer, else
 *        {"version","version_url","version_size","description"} of the given version and file
 *   POST /webservice/login (form phone, pwd)                    -> the given user id, or 403 "error" for other credentials
 *   GET  /webservice/download/NAME                              -> the file's bytes
 * Program: java -cp target/classes standin.WebServiceStandIn PORT VERSION DESCRIPTION APK_PATH PHONE PASSWORD USER_ID
 * (PORT 0 = any free port; prints the URL and runs until killed).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WebServiceStandIn extends HttpStandIn {
    private static final String BASE = "/webservice";
    private final String version, description, phone, password, userId;

    private WebServiceStandIn(int port, String version, String description, File apk,
                              String phone, String password, String userId) throws IOException {
        super(port, BASE, apk);
        this.version = version;
        this.description = description;
        this.phone = phone;
        this.password = password;
        this.userId = userId;
    }

    /** Starts serving; port 0 picks a free port (see getPort()). */
    public static WebServiceStandIn start(int port, String version, String description, File apk,
                                          String phone, String password, String userId) throws IOException {
        WebServiceStandIn s = new WebServiceStandIn(port, version, description, apk, phone, password, userId);
        s.serve();
        return s;
    }

    /** The value for the setting `webservice.url`. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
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
