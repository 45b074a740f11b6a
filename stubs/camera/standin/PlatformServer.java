/*
 * Stand-in for the firmware platform server, a host that cannot be had here. It holds firmware
 * files in a folder it makes (<model>/<version>/digicap.dav, one for the stand-in camera's model,
 * newer than the camera's version) and computes its answers from them:
 * - POST /app/firmware/updateFirmware.go (form: version, deviceType, model, ip, language) answers
 *   {"result":{"code":"200","data":{deviceModel, version, md5Code, resourceUrl}}} for the newest
 *   file of that model, or code "404" when it holds none;
 * - GET /firmware/<model>/<version>/digicap.dav serves the file (Range supported);
 * - POST /app/apk/updateApk.go (form: version, packageName) answers
 *   {"result":{"code":"200","data":{version, resourceUrl}}} for the newest app package it holds
 *   for that package name (apk/<packageName>/<version>/app.apk, one for the app, newer than its
 *   1.0.0), or code "404"; GET /firmware/apk/... serves it.
 * Tests and the start class start it with PlatformServer.start() on the host and port of the
 * system property platform.url (the value Config.PLATFORM_URL reads) and end it with stop().
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformServer {
    public static final String VERSION = "V1.1.0";
    public static final String APP_VERSION = "1.1.0";

    private final File root;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool(Camera.daemon());

    public static PlatformServer start() throws IOException {
        URI url = URI.create(System.getProperty("platform.url", "http://127.0.0.1:8090"));
        return new PlatformServer(url.getHost(), url.getPort());
    }

    PlatformServer(String host, int port) throws IOException {
        root = Files.createTempDirectory("platform").toFile();
        // a firmware file starts with a line naming its model and version
        byte[] firmware = new byte[64 * 1024];
        byte[] head = (Camera.MODEL + " " + VERSION + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, firmware, 0, head.length);
        for (int i = head.length; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 31);
        }
        File file = new File(root, Camera.MODEL + "/" + VERSION + "/digicap.dav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), firmware);
        File apk = new File(root, "apk/com.hikvision.automobile/" + APP_VERSION + "/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), ("app " + APP_VERSION + "\n").getBytes(StandardCharsets.US_ASCII));

        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/app/firmware/updateFirmware.go", this::query);
        http.createContext("/app/apk/updateApk.go", this::appQuery);
        http.createContext("/firmware/", ex -> Camera.sendFile(ex, new File(root, ex.getRequestURI().getPath().substring("/firmware/".length()))));
        http.setExecutor(threads);
        http.start();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
        Camera.delete(root);
    }

    /** The folder of firmware files: <model>/<version>/digicap.dav. */
    public File getFirmwareFolder() {
        return root;
    }

    private void query(HttpExchange ex) throws IOException {
        String model = form(ex).get("model");
        String newest = newest(model);
        JSONObject result = new JSONObject(true);
        if (newest == null) {
            result.put("code", "404");
        } else {
            String path = model + "/" + newest + "/digicap.dav";
            JSONObject data = new JSONObject(true);
            data.put("deviceModel", model);
            data.put("version", newest);
            data.put("md5Code", md5(new File(root, path)));
            data.put("resourceUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/firmware/" + path);
            result.put("code", "200");
            result.put("data", data);
        }
        reply(ex, result);
    }

    private void appQuery(HttpExchange ex) throws IOException {
        String name = form(ex).get("packageName");
        String newest = newest(name == null || name.isEmpty() ? null : "apk/" + name);
        JSONObject result = new JSONObject(true);
        if (newest == null) {
            result.put("code", "404");
        } else {
            JSONObject data = new JSONObject(true);
            data.put("version", newest);
            data.put("resourceUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/firmware/apk/" + name + "/" + newest + "/app.apk");
            result.put("code", "200");
            result.put("data", data);
        }
        reply(ex, result);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    /** The greatest version folder under root/dir, or null. */
    private String newest(String dir) {
        String newest = null;
        String[] versions = dir == null || dir.isEmpty() ? null : new File(root, dir).list();
        for (String v : versions == null ? new String[0] : versions) {
            if (newest == null || v.compareTo(newest) > 0) {
                newest = v;
            }
        }
        return newest;
    }

    private static void reply(HttpExchange ex, JSONObject result) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("result", result);
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
