/*
 * Serves the app's update and feedback requests over HTTP on a loopback port chosen at bind time.
 * versionJson is built after binding because downUrl carries that port; md5 is the 32-digit
 * lowercase hex of DOWNLOAD. handle checks the download path first, then unknown paths, then
 * errorMode, so errorMode never affects the download or the 404s. Any exception while answering
 * becomes HTTP 500 with the exception text. keys is public and read on each request, so changing
 * it after start changes later replies.
 */
package ai.fenrinia.myzenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's update and feedback servers, on 127.0.0.1 (any free port). Update paths answer
 * {"code":200,"msg":"ok","data":<AES/CBC/PKCS5, Base64>} of the version it was made with, using the key and iv
 * of that path (keys); feedback forms posted to /api/contact_us are kept in feedback; DOWNLOAD_PATH serves a
 * small file. errorMode makes the JSON paths answer {"code":500,"msg":"error"}.
 */
public class StandInServer {
    public static final String DOWNLOAD_PATH = "/download/myzenia.apk";
    public static final byte[] DOWNLOAD = "stand-in update package".getBytes(StandardCharsets.UTF_8);

    static {
        // A request that is not HTTP (AboutActivity's https:// TLS hello) is dropped after 1 s instead of
        // holding the connection until the app's 60 s read timeout. Read once, before the first server starts.
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
    }

    /** Update path -> {key, iv} as the screen asking that path passes them to its cipher. */
    public final Map<String, String[]> keys = new HashMap<String, String[]>();
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<Map<String, String>>();
    public volatile boolean errorMode;
    private final HttpServer server;
    private final String versionJson;

    public StandInServer(int versionCode, String versionName, String updateLog, int isForceUpdate) throws Exception {
        keys.put("/app/get_new_os", new String[]{"YOUR_16_CHAR_KEY", "YOUR_16_CHAR_KEY"});
        keys.put("/app/get_new_os_manually", new String[]{"REPLACE_WITH_KEY", "REPLACE_WITH_KEY"});
        keys.put("/api/get_new_app_os_manually", new String[]{"AES_KEY_PLACEHOLDER", "AES_KEY_PLACEHOLDER"});
        keys.put("/api/get_new_app_os", new String[]{"AES_KEY_PLACEHOLDER", "AES_KEY_PLACEHOLDER"});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(DOWNLOAD)));
        versionJson = "{\"versionCode\":" + versionCode + ",\"versionName\":" + JSONObject.quote(versionName)
                + ",\"downUrl\":\"http://127.0.0.1:" + getPort() + DOWNLOAD_PATH + "\",\"md5\":\"" + md5
                + "\",\"updateLog\":" + JSONObject.quote(updateLog) + ",\"isForceUpdate\":" + isForceUpdate + "}";
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (DOWNLOAD_PATH.equals(path)) {
                reply(exchange, 200, DOWNLOAD);
            } else if (!keys.containsKey(path) && !"/api/contact_us".equals(path)) {
                reply(exchange, 404, "{\"code\":404}");
            } else if (errorMode) {
                reply(exchange, 200, "{\"code\":500,\"msg\":\"error\"}");
            } else if ("/api/contact_us".equals(path)) {
                feedback.add(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
            } else {
                String[] keyIv = keys.get(path);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv[0].getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(keyIv[1].getBytes(StandardCharsets.UTF_8)));
                String data = Base64.getEncoder().encodeToString(cipher.doFinal(versionJson.getBytes(StandardCharsets.UTF_8)));
                reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":\"" + data + "\"}");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** application/x-www-form-urlencoded, as the OkGo stand-in's PostRequest sends it. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
