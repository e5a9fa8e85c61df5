/*
 * Stand-in for the platform's push server (the "push" base URL of the branch reply), part of PlatformServer:
 * the four paths of JoyplePushAPI. It keeps each user's push token and status per game, and instead of sending
 * a message to a device it keeps each message for each user key it would reach, so that a test can read what
 * was sent.
 */
package com.galvano.platform.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    /** Push status values: on, unregistered (the SDK's unregister), off. */
    public static final int STATUS_ON = 0;
    public static final int STATUS_UNREGISTERED = 1;
    public static final int STATUS_OFF = 2;

    /** Registrations by "game code:user key": token, market, mcc, lan, status. */
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** Messages kept for each user key: game_code, title, body. */
    private final Map<String, List<JSONObject>> sent = new ConcurrentHashMap<>();

    private final PlatformServer server;

    PushServer(PlatformServer server) {
        this.server = server;
        server.route("/push/push/token", this::register);
        server.route("/push/push/status", this::status);
        server.route("/push/push/status/update", this::updateStatus);
        server.route("/push/push/send", this::send);
    }

    /** The user's registration in the game (token, market, mcc, lan, status), or null when there is none. */
    public JSONObject registration(String userKey, int gameCode) throws Exception {
        JSONObject registration = registrations.get(key(gameCode, userKey));
        return registration == null ? null : new JSONObject(registration.toString());
    }

    /** The messages sent to the user so far, oldest first: game_code, title, body. */
    public List<JSONObject> sent(String userKey) {
        return new ArrayList<>(sent.getOrDefault(userKey, new ArrayList<>()));
    }

    /** A new token turns push on; a token registered again keeps the status the user chose. */
    private JSONObject register(Map<String, String> params, HttpExchange exchange) throws Exception {
        String token = required(params, "token");
        String key = key(PlatformServer.parseInt(required(params, "game_code")), user(params));
        JSONObject old = registrations.get(key);
        int status = old == null || old.optInt("status") == STATUS_UNREGISTERED ? STATUS_ON : old.optInt("status");
        registrations.put(key, new JSONObject().put("token", token).put("market", params.get("market"))
                .put("mcc", params.get("mcc")).put("lan", params.get("lan")).put("status", status));
        return new JSONObject().put("status", status);
    }

    private JSONObject status(Map<String, String> params, HttpExchange exchange) throws Exception {
        return new JSONObject().put("status", registration(params).getInt("status"));
    }

    private JSONObject updateStatus(Map<String, String> params, HttpExchange exchange) throws Exception {
        JSONObject registration = registration(params);
        int status = PlatformServer.parseInt(params.get("status"));
        if (status != STATUS_ON && status != STATUS_UNREGISTERED && status != STATUS_OFF) {
            throw new PlatformServer.ApiError(-101, "INVALID_STATUS");
        }
        registration.put("status", status);
        return new JSONObject().put("status", status);
    }

    /** Keeps the message for each listed user key (comma-separated) whose push is on in the game. */
    private JSONObject send(Map<String, String> params, HttpExchange exchange) throws Exception {
        int gameCode = PlatformServer.parseInt(required(params, "game_code"));
        JSONObject message = new JSONObject().put("game_code", gameCode)
                .put("title", String.valueOf(params.get("title"))).put("body", String.valueOf(params.get("body")));
        int count = 0;
        for (String userKey : required(params, "userkey_list").split(",")) {
            JSONObject registration = registrations.get(key(gameCode, userKey.trim()));
            if (registration != null && registration.optInt("status") == STATUS_ON) {
                sent.computeIfAbsent(userKey.trim(), k -> new CopyOnWriteArrayList<>()).add(message);
                count++;
            }
        }
        return new JSONObject().put("sent_count", count);
    }

    private JSONObject registration(Map<String, String> params) throws Exception {
        JSONObject registration = registrations.get(key(PlatformServer.parseInt(required(params, "game_code")), user(params)));
        if (registration == null) {
            throw new PlatformServer.ApiError(-100, "PUSH_TOKEN_NOT_REGISTERED");
        }
        return registration;
    }

    /** The user key of the request, which must be an account's. */
    private String user(Map<String, String> params) throws Exception {
        String userKey = required(params, "userkey");
        if (server.accounts.account(userKey) == null) {
            throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
        }
        return userKey;
    }

    private static String required(Map<String, String> params, String name) throws PlatformServer.ApiError {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty() || value.equals("null")) {
            throw new PlatformServer.ApiError(-102, "MISSING_" + name.toUpperCase());
        }
        return value;
    }

    private static String key(int gameCode, String userKey) {
        return gameCode + ":" + userKey;
    }
}
