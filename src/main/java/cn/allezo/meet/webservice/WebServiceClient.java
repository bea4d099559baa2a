/*
 * findVersion and login build URL-encoded parameters with params and hand them to request. A null
 * form means a GET with the parameters in the query; a non-null form means a POST with them as the
 * body. request returns the trimmed UTF-8 response body, or null after logging when the status
 * isn't 200 or I/O fails.
 */
package cn.allezo.meet.webservice;

import cn.allezo.meet.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Web服务：GET {webservice.url}/findVersion?typeCode=&clientId=&version= 返回 "0" 或 VersionInfo 的JSON；
 * POST {webservice.url}/login（表单 phone、pwd[、token]）返回用户ID，失败时非200
 */
public class WebServiceClient {
    private static final String TAG = "WebServiceClient";

    private static String baseUrl() {
        // The base URL is read from a system property on every call, so setting that property
        // changes the server without a rebuild.
        return System.getProperty("webservice.url", "http://appstore.example/webservice");
    }

    // 查询新版本："0"为最新版本，否则为新版本信息JSON，失败返回null
    public String findVersion(String typeCode, String clientId, String version) {
        // The null form makes this a GET.
        return request("/findVersion?" + params("typeCode", typeCode, "clientId", clientId, "version", version), null);
    }

    // 登录：成功返回用户ID，失败返回null
    public String login(String phone, String pwd, String token) {
        // This is always a POST, because params returns text rather than null. Example: phone 138,
        // pwd "a b" and a null token give phone=138&pwd=a+b.
        return request("/login", params("phone", phone, "pwd", pwd, "token", token));
    }

    private static String params(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Arguments must come in key, value pairs; an odd count reads past the end of the
            // array.
            for (int i = 0; i < keyValues.length; i += 2) {
                // A pair with a null value is left out entirely.
                if (keyValues[i + 1] == null) continue;
                if (sb.length() > 0) sb.append('&');
                // Only values are encoded; keys are appended as given.
                sb.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported by Java, so this is just a wrap into an unchecked
            // exception.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    // form不为null时以POST表单提交
    private static String request(String path, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // The body is written before getResponseCode, which sends the request.
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, path + " 返回 " + conn.getResponseCode());
                // A server error and a network failure both give null, so callers cannot tell them
                // apart.
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            // Trimming lets an answer of 0 followed by a newline compare equal to "0".
            return bytes.toString("UTF-8").trim();
        } catch (IOException e) {
            Logger.e(TAG, path + " 请求失败: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
