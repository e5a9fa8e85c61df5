/*
 * Stand-in for the platform's server side (branch, common "sys" server and the others), for tests and the example.
 * One HTTP server on loopback with in-memory state; every reply is computed from the request and that state.
 * Reply envelope: success {"status":1,"result":{...}}, failure {"status":0,"error":{"errorCode":..,"errorType":".."}}.
 */
package com.galvano.platform.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

    /** The base URL keys that the branch reply hands the SDK, each served under its own path prefix. */
    private static final String[] SERVER_KEYS = {"account", "bill", "sys", "content", "game_cdn", "game_server", "log", "push"};

    /** A handler gets the request parameters (query, form or JSON body) and answers a result or throws ApiError. */
    public interface Route {
        JSONObject handle(Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    /** A web page: answers its HTML, or null after setting a Location header for a redirect (302). */
    public interface Page {
        String handle(Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    /** A failure that the envelope carries to the SDK unchanged. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String type) {
            super(type);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    /** Registered games: game code to client secret. */
    private final Map<Integer, String> games = new ConcurrentHashMap<>();
    /** Key info handed out per client secret: {t, k, i}. */
    private final Map<String, JSONObject> keys = new ConcurrentHashMap<>();
    /** Country code by client address. */
    private final Map<String, String> countries = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    /** The log level that the key info hands out (aos_log_level). */
    private volatile int logLevel = 1;
    /** Notices, maintenance, policies, the community page, Google-linked devices, client logs and advertising ids. */
    public final SysServer sys;
    /** Accounts, tokens, profiles and the account web pages. */
    public final AccountServer accounts;
    /** The billing server: store settings, payment keys and receipts. */
    public final BillServer bill;
    /** The push server's paths and state. */
    public final PushServer push;

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        route("/branch", this::branch);
        route("/sys/key/info", this::keyInfo);
        route("/code/country", this::country);
        sys = new SysServer(this);
        accounts = new AccountServer(this);
        bill = new BillServer(this);
        push = new PushServer(this);
    }

    public PlatformServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL that a game passes to RequestJoypleServiceURL. */
    public String branchUrl() {
        return baseUrl() + "/branch";
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** While a path is down, its requests get HTTP 503 without a body, as from a server out of service. */
    public void setDown(String path, boolean isDown) {
        if (isDown) {
            down.add(path);
        } else {
            down.remove(path);
        }
    }

    public void page(String path, Page page) {
        pages.put(path, page);
    }

    public void addGame(int gameCode, String clientSecret) {
        games.put(gameCode, clientSecret);
    }

    /** Whether a registered game has that client secret. */
    public boolean hasClientSecret(String clientSecret) {
        return clientSecret != null && games.containsValue(clientSecret);
    }

    public Set<Integer> gameCodes() {
        return games.keySet();
    }

    public void setCountry(String ip, String countryCode) {
        countries.put(ip, countryCode);
    }

    /** The SDK's log level (aos_log_level of the key info) from the next key info on: 1 crash, 2 error, 3 info. */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** The key info handed to a client secret, or null if none was asked for yet. */
    public JSONObject keyInfo(String clientSecret) {
        return keys.get(clientSecret);
    }

    /** Decrypts a hex value that the SDK encrypted with the key info handed to that client secret. */
    public String decrypt(String clientSecret, String hex) throws Exception {
        JSONObject info = keys.get(String.valueOf(clientSecret));
        if (info == null || hex == null) {
            throw new ApiError(-101, "INVALID_CLIENT_SECRET");
        }
        Cipher cipher = Cipher.getInstance(info.getInt("t") == 1 ? "AES/CFB8/NoPadding" : "AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(info.getString("k")), "AES"),
                new IvParameterSpec(fromHex(info.getString("i"))));
        return new String(cipher.doFinal(fromHex(hex)), StandardCharsets.UTF_8);
    }

    private static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private JSONObject branch(Map<String, String> params, HttpExchange exchange) throws Exception {
        int gameCode = parseInt(params.get("gcode"));
        if (!games.containsKey(gameCode)) {
            throw new ApiError(-100, "UNKNOWN_GAME");
        }
        JSONObject result = new JSONObject();
        for (String key : SERVER_KEYS) {
            result.put(key, baseUrl() + "/" + key);
        }
        return result;
    }

    private JSONObject keyInfo(Map<String, String> params, HttpExchange exchange) throws Exception {
        String secret = params.get("c");
        if (secret == null || !games.containsValue(secret)) {
            throw new ApiError(-101, "INVALID_CLIENT_SECRET");
        }
        JSONObject info = keys.get(secret);
        if (info == null) {
            info = new JSONObject().put("t", 2).put("k", randomHex(16)).put("i", randomHex(16))
                    .put("joyple_notice_ui", 1).put("sdk_ui_account_link_flag", 1);
            keys.put(secret, info);
        }
        return info.put("aos_log_level", logLevel);
    }

    private JSONObject country(Map<String, String> params, HttpExchange exchange) throws Exception {
        String code = countries.get(String.valueOf(params.get("ip")));
        if (code == null) {
            throw new ApiError(-100, "UNKNOWN_IP");
        }
        return new JSONObject().put("code", code);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        if (down.contains(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        Page page = pages.get(exchange.getRequestURI().getPath());
        if (page != null) {
            servePage(page, exchange);
            return;
        }
        JSONObject reply;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                throw new ApiError(-404, "NOT_FOUND");
            }
            reply = new JSONObject().put("status", 1).put("result", route.handle(readParams(exchange), exchange));
        } catch (ApiError e) {
            reply = error(e.code, e.getMessage());
        } catch (Exception e) {
            reply = error(-500, String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void servePage(Page page, HttpExchange exchange) throws IOException {
        int status = 200;
        String html;
        try {
            html = page.handle(readParams(exchange), exchange);
            if (html == null) {
                status = 302;
                html = "";
            }
        } catch (Exception e) {
            status = e instanceof ApiError ? 400 : 500;
            html = "<html><body>" + e.getMessage() + "</body></html>";
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(int code, String type) {
        try {
            return new JSONObject().put("status", 0)
                    .put("error", new JSONObject().put("errorCode", code).put("errorType", type));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Query parameters, then the body's: form-encoded, JSON when the content type says so, or multipart parts
     * (a file part's bytes as ISO-8859-1 text, its file name under "NAME.filename").
     */
    static Map<String, String> readParams(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = type.startsWith("multipart/") ? read(exchange.getRequestBody(), StandardCharsets.ISO_8859_1)
                : read(exchange.getRequestBody(), StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), params);
        } else if (type.contains("json") && !body.isEmpty()) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.get(key).toString());
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String encoded, Map<String, String> into) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(String body, String boundary, Map<String, String> into) {
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            if (file.find()) {
                into.put(name.group(1) + ".filename", file.group(1));
                into.put(name.group(1), content);
            } else {
                into.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), charset);
    }

    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Runs the server alone: java PlatformServer GAME_CODE CLIENT_SECRET. */
    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer().start();
        if (args.length >= 2) {
            server.addGame(Integer.parseInt(args[0]), args[1]);
        }
        System.out.println("branch URL: " + server.branchUrl());
    }
}
