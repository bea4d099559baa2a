/*
 * Stand-in for the maker's app-store update server (reached by cn.allezo.meet.update.HttpUtils through the
 * setting `update.server`). Serves, on 127.0.0.1, the one app it is given at start:
 *   GET /app/check?package=P  -> {"versionName","versionCode","buildUpdateDescription","downloadURL"} (404 for another package)
 *   GET /app/list             -> [ the same object plus "package" ]
 *   GET /app/download/NAME    -> the APK file's bytes
 * Program: java -cp target/classes standin.UpdateServerStandIn PORT PACKAGE VERSION_CODE VERSION_NAME DESCRIPTION APK_PATH
 * (PORT 0 = any free port; prints the port and runs until killed).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

public class UpdateServerStandIn extends HttpStandIn {
    private final String packageName, versionName, description;
    private final int versionCode;

    private UpdateServerStandIn(int port, String packageName, int versionCode, String versionName,
                                String description, File apk) throws IOException {
        super(port, "/", apk);
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.description = description;
    }

    /** Starts serving; port 0 picks a free port (see getPort()). */
    public static UpdateServerStandIn start(int port, String packageName, int versionCode, String versionName,
                                            String description, File apk) throws IOException {
        UpdateServerStandIn s = new UpdateServerStandIn(port, packageName, versionCode, versionName, description, apk);
        s.serve();
        return s;
    }

    /** The value for the setting `update.server`. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private String appJson(boolean withPackage) {
        return "{" + (withPackage ? "\"package\":" + quote(packageName) + "," : "")
                + "\"versionName\":" + quote(versionName) + ",\"versionCode\":" + versionCode
                + ",\"buildUpdateDescription\":" + quote(description)
                + ",\"downloadURL\":" + quote(getUrl() + "/app/download/" + apk.getName()) + "}";
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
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
