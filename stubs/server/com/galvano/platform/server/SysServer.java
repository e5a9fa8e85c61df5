/*
 * Stand-in for the platform's common ("sys"), content and log servers, part of PlatformServer: notices, maintenance,
 * policies and the user's agreements, the community page, Google-linked devices, client logs and advertising ids.
 * Tests set the state through the public methods and read what the SDK sent through the others.
 */
package com.galvano.platform.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SysServer {
    /** The four lists of a notice reply. */
    private static final String[] NOTICE_LISTS = {"noticeList", "imageNoticeList", "bannerNoticeList", "webviewNoticeList"};

    private final PlatformServer server;
    private final AtomicInteger index = new AtomicInteger();
    /** Notices: each {gcode, list, audience, notice}. */
    private final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    /** Maintenance reply by game code. */
    private final Map<Integer, JSONObject> maintenances = new ConcurrentHashMap<>();
    private final Map<Integer, List<JSONObject>> policies = new ConcurrentHashMap<>();
    /** The policy page reply by game code and language ("77:en"). */
    private final Map<String, JSONObject> policyPages = new ConcurrentHashMap<>();
    private final Map<Integer, String> communityUrls = new ConcurrentHashMap<>();
    private final Set<String> googleDevices = ConcurrentHashMap.newKeySet();
    /** Agreements by user key: policy type to agreed. */
    private final Map<String, Map<String, Boolean>> agreements = new ConcurrentHashMap<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final List<JSONObject> advertisingIds = new CopyOnWriteArrayList<>();
    private volatile boolean logsRefused;
    private volatile boolean maintenanceUnavailable;

    SysServer(PlatformServer server) {
        this.server = server;
        server.route("/sys/intergrate/notice/list", this::notices);
        server.route("/sys/urgent-notice/info", this::maintenance);
        server.route("/sys/policy/info", this::policyPage);
        server.route("/sys/v2/policy/info", this::policies);
        server.route("/sys/community/url", this::community);
        server.route("/sys/user/get-google-link-user", this::googleUser);
        server.route("/content/v2/users/policy", this::userPolicies);
        server.route("/content/v2/users/policy/update", this::updateUserPolicies);
        server.route("/log/clients", this::log);
        server.route("/account/v1/account/adid", this::advertisingId);
    }

    /**
     * Adds a notice to one of the four lists (NOTICE_LISTS) of a game's reply. It goes to the requests that match
     * each key of the audience: "lan", "market" (a market code), "min_lv" and "min_vip" (the player's level and vip
     * sent as user data), "userkey" (the user whose key the SDK sends encrypted as uid).
     */
    public void addNotice(int gameCode, String list, JSONObject audience, JSONObject notice) throws Exception {
        notice.put("idx", index.incrementAndGet());
        notices.add(new JSONObject().put("gcode", gameCode).put("list", list).put("audience", audience).put("notice", notice));
    }

    /**
     * Puts a game under maintenance: flag 1 for the platform's, 0 for the game's; platform 0 for every market, else
     * a market code; bypass the user keys that may still play, comma-separated. info holds title and content, and
     * may hold url, gserver, start_date and end_date (Unix seconds).
     */
    public void setMaintenance(int gameCode, int platform, int flag, String bypass, JSONObject info) throws Exception {
        info.put("idx", index.incrementAndGet()).put("platform", platform).put("url", info.optString("url"))
                .put("gserver", info.optString("gserver")).put("start_date", info.optLong("start_date"))
                .put("end_date", info.optLong("end_date"));
        maintenances.put(gameCode, new JSONObject().put("info", info)
                .put("joyple_check", new JSONObject().put("flag", flag).put("bypass_userkey", bypass)));
    }

    public void clearMaintenance(int gameCode) {
        maintenances.remove(gameCode);
    }

    /** While set, the maintenance path fails (-500), as when the notice server is down. */
    public void setMaintenanceUnavailable(boolean unavailable) {
        maintenanceUnavailable = unavailable;
    }

    /** A policy of the game: ordering, type, required (Y/N), url, comment, company. */
    public void addPolicy(int gameCode, JSONObject policy) {
        policies.computeIfAbsent(gameCode, k -> new CopyOnWriteArrayList<>()).add(policy);
    }

    /** The game's policy page reply in a language (the terms page is "url2"). */
    public void setPolicyPage(int gameCode, String lan, JSONObject page) {
        policyPages.put(gameCode + ":" + lan, page);
    }

    public void setCommunityUrl(int gameCode, String url) {
        communityUrls.put(gameCode, url);
    }

    /** A device whose user has linked a Google account in the game. */
    public void linkGoogleUser(int gameCode, String deviceId) {
        googleDevices.add(gameCode + ":" + deviceId);
    }

    /** The user's agreements, policy type to agreed; empty when none were sent. */
    public Map<String, Boolean> agreements(String userKey) {
        return agreements.getOrDefault(userKey, Collections.emptyMap());
    }

    /** The log records received, in order. */
    public List<JSONObject> logRecords() {
        return new ArrayList<>(logs);
    }

    /** While refused, log records are answered with an error and not kept. */
    public void refuseLogs(boolean refused) {
        logsRefused = refused;
    }

    /** The advertising ids received, decrypted: {userkey, udid, adid, adid_state}. */
    public List<JSONObject> advertisingIds() {
        return new ArrayList<>(advertisingIds);
    }

    private JSONObject notices(Map<String, String> params, HttpExchange exchange) throws Exception {
        int gameCode = PlatformServer.parseInt(params.get("gcode"));
        String userKey = params.containsKey("uid") ? server.decrypt(params.get("clientSecret"), params.get("uid")) : null;
        JSONObject reply = new JSONObject();
        for (String list : NOTICE_LISTS) {
            reply.put(list, new JSONArray());
        }
        for (JSONObject entry : notices) {
            JSONObject audience = entry.getJSONObject("audience");
            if (entry.getInt("gcode") == gameCode
                    && matches(audience, "lan", params.get("lan"))
                    && matches(audience, "market", params.get("market"))
                    && matches(audience, "userkey", userKey)
                    && atLeast(audience, "min_lv", params.get("lv"))
                    && atLeast(audience, "min_vip", params.get("vip"))) {
                reply.getJSONArray(entry.getString("list")).put(entry.getJSONObject("notice"));
            }
        }
        return reply;
    }

    private static boolean matches(JSONObject audience, String key, String value) {
        return !audience.has(key) || audience.optString(key).equals(value);
    }

    private static boolean atLeast(JSONObject audience, String key, String value) {
        return !audience.has(key) || (value != null && PlatformServer.parseInt(value) >= audience.optInt(key));
    }

    private JSONObject maintenance(Map<String, String> params, HttpExchange exchange) throws Exception {
        JSONObject maintenance = maintenances.get(PlatformServer.parseInt(params.get("gcode")));
        if (maintenanceUnavailable) {
            throw new PlatformServer.ApiError(-500, "NOTICE_SERVER_DOWN");
        } else if (maintenance == null) {
            throw new PlatformServer.ApiError(-700, "NO_MAINTENANCE");
        }
        return maintenance;
    }

    private JSONObject policyPage(Map<String, String> params, HttpExchange exchange) throws Exception {
        JSONObject page = policyPages.get(params.get("gcode") + ":" + params.get("lan"));
        if (page == null) {
            throw new PlatformServer.ApiError(-100, "NO_POLICY");
        }
        return page;
    }

    private JSONObject policies(Map<String, String> params, HttpExchange exchange) throws Exception {
        JSONArray info = new JSONArray();
        for (JSONObject policy : policies.getOrDefault(PlatformServer.parseInt(params.get("gcode")), Collections.emptyList())) {
            info.put(new JSONObject(policy.toString()).put("agreed", false));
        }
        return new JSONObject().put("info", info);
    }

    /** The user of the request's access token (AccountServer's session); -104 without a valid one. */
    private String user(Map<String, String> params) throws Exception {
        String userKey = server.accounts.userKey(params.get("access_token"));
        if (userKey == null) {
            throw new PlatformServer.ApiError(-104, "INVALID_TOKEN");
        }
        return userKey;
    }

    private JSONObject userPolicies(Map<String, String> params, HttpExchange exchange) throws Exception {
        Map<String, Boolean> agreed = agreements(user(params));
        JSONArray list = new JSONArray();
        for (JSONObject policy : policies.getOrDefault(PlatformServer.parseInt(params.get("gcode")), Collections.emptyList())) {
            list.put(new JSONObject().put("type", policy.getString("type")).put("required", policy.optString("required", "N"))
                    .put("agreed", agreed.getOrDefault(policy.getString("type"), false) ? "Y" : "N"));
        }
        return new JSONObject().put("policyList", list);
    }

    private JSONObject updateUserPolicies(Map<String, String> params, HttpExchange exchange) throws Exception {
        Map<String, Boolean> agreed = agreements.computeIfAbsent(user(params), k -> new ConcurrentHashMap<>());
        JSONArray list = new JSONArray(params.getOrDefault("agreedPolicyList", "[]"));
        for (int i = 0; i < list.length(); i++) {
            agreed.put(list.getJSONObject(i).getString("type"), "Y".equals(list.getJSONObject(i).optString("agreed")));
        }
        return new JSONObject();
    }

    private JSONObject community(Map<String, String> params, HttpExchange exchange) throws Exception {
        String url = communityUrls.get(PlatformServer.parseInt(params.get("gcode")));
        if (url == null) {
            throw new PlatformServer.ApiError(-100, "NO_COMMUNITY");
        }
        return new JSONObject().put("url", url);
    }

    private JSONObject googleUser(Map<String, String> params, HttpExchange exchange) throws Exception {
        if (!googleDevices.contains(params.get("gcode") + ":" + params.get("jdid"))) {
            throw new PlatformServer.ApiError(-100, "NOT_EXIST_USER");
        }
        return new JSONObject();
    }

    private JSONObject log(Map<String, String> params, HttpExchange exchange) throws Exception {
        if (logsRefused) {
            throw new PlatformServer.ApiError(-500, "LOG_REFUSED");
        }
        logs.add(new JSONObject(params));
        return new JSONObject();
    }

    private JSONObject advertisingId(Map<String, String> params, HttpExchange exchange) throws Exception {
        String secret = params.get("c");
        String adid = params.get("adid");
        advertisingIds.add(new JSONObject().put("userkey", server.decrypt(secret, params.get("userkey")))
                .put("udid", server.decrypt(secret, params.get("udid")))
                .put("adid", adid == null || adid.isEmpty() ? "" : server.decrypt(secret, adid))
                .put("adid_state", PlatformServer.parseInt(params.get("adid_state"))));
        return new JSONObject();
    }
}
