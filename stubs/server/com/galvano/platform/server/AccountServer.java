/*
 * Stand-in for the platform's account server: guest accounts by device, email accounts with passwords and
 * accounts linked to SNS ids; access and refresh tokens; profiles and their edits; links and merges; dormant and
 * withdrawn accounts; Chinese real names; the client error log; and (AccountPages) the Apple-login and
 * customer-service web pages. In-memory state; every reply is computed from the request and that state. Paths are
 * the SDK's own (JoypleAccountAPI, JoypleApp) under the branch's "account" URL. The maintenance notice that gates a
 * login is SysServer's; the maintenance methods here hand on to it. SNS tokens are checked against the stand-ins that
 * issued them (Google Sign-In, Facebook, the Apple page).
 */
package com.galvano.platform.server;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookServerStandIn;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.server.PlatformServer.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class AccountServer {

    /** One account. A withdrawn account is kept, but no login, link or search finds it any more. */
    static final class Account {
        final String userKey;
        String deviceId;
        String email;
        String password;
        /** Linked SNS: the profile's service type ("google", "facebook", "sign_in_with_apple", "kakao") to its id. */
        final Map<String, String> sns = new LinkedHashMap<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Set<Integer> games = new LinkedHashSet<>();
        boolean dormant;
        boolean withdrawn;
        String nickname;
        String greeting = "";
        int gender;
        int birthday;
        byte[] image;
        String imageUrl = "";
        String idNumberHash;

        Account(String userKey) {
            this.userKey = userKey;
            nickname = "Player" + userKey;
        }
    }

    private static final class Session {
        Account account;
        final String access;
        final String refresh;

        Session(Account account, String access, String refresh) {
            this.account = account;
            this.access = access;
            this.refresh = refresh;
        }
    }

    private final PlatformServer server;
    private final AccountPages pages;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> byAccess = new LinkedHashMap<>();
    private final Map<String, Session> byRefresh = new LinkedHashMap<>();
    private final Map<String, List<String>> mails = new LinkedHashMap<>();
    private final List<JSONObject> clientErrors = new ArrayList<>();

    AccountServer(PlatformServer server) {
        this.server = server;
        pages = new AccountPages(server, this);
        on(JoypleAccountAPI.ACCOUNT_CHECK_URI, this::check);
        on(JoypleAccountAPI.AUTHENTICATION_URI, p -> login(p, false));
        on(JoypleAccountAPI.DORMAIN_USER_AUTHENTICATION_URI, p -> login(p, true));
        on(JoypleAccountAPI.JOIN_URI, this::join);
        on(JoypleAccountAPI.REISSUED_URI, this::reissue);
        on(JoypleAccountAPI.DISCONNECT_URI, p -> end(session(p)));
        on(JoypleAccountAPI.WITHDRAW_URI, p -> withdraw(user(p)));
        on(JoypleAccountAPI.GUEST_RESET, this::resetGuest);
        on(JoypleAccountAPI.PROFILE_URI, p -> profile(user(p), p.get("scope")));
        on(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI, this::link);
        on(JoypleAccountAPI.VERIFY_ACCOUNT_SEARCH_URI, this::verify);
        on(JoypleAccountAPI.MERGE_ACCOUNT_URI, this::merge);
        on(JoypleAccountAPI.FIND_PW_URI, p -> findPassword(p, false));
        on(JoypleAccountAPI.DORMAIN_USER_FIND_PW_URI, p -> findPassword(p, true));
        on(JoypleAccountAPI.PASSWORD_CHECK_URI, this::checkPassword);
        on(JoypleAccountAPI.PASSWORD_CHANGE_URI, this::changePassword);
        on(JoypleAccountAPI.AUTH_EMAIL_SEND_URI, p -> mail(emailAccount(user(p)).email, "verify your email"));
        on(JoypleAccountAPI.CHECK_EXIST_CHINESE_REALNAME, p -> realName(user(p).idNumberHash));
        on(JoypleAccountAPI.CHECK_CHINESE_REALNAME_DUPLICATE, this::checkIdNumber);
        on(JoypleAccountAPI.ADD_CHINESE_REALNAME, this::addRealName);
        on(JoypleApp.ADDITIONAL_INFO_CHANGE_URI, this::changeAdditionalInfo);
        on(JoypleApp.EMAIL_CHANGE_URI, this::changeEmail);
        on(JoypleApp.GREETING_CHANGE_URI, p -> new JSONObject().put("greeting", user(p).greeting = p.getOrDefault("msg", "")));
        on(JoypleApp.NICKNAME_CHANGE_URI, this::changeNickname);
        on(JoypleApp.PROFILE_IMG_CHANGE_URI, this::changeImage);
        on(JoypleApp.BILLING_SERVER_LOG_URI, p -> {
            clientErrors.add(new JSONObject(p.get("errorInfo")));
            return new JSONObject();
        });
    }

    private interface Handler {
        JSONObject handle(Map<String, String> params) throws Exception;
    }

    /** An account path; one request at a time changes the state. */
    private void on(String path, Handler handler) {
        server.route("/account" + path, (params, exchange) -> {
            synchronized (this) {
                return handler.handle(params);
            }
        });
    }

    // ---- The server's own methods, for tests and the other areas of the stand-in ----

    /** The user key of a valid access token, or null: the check of every authorised call. */
    public synchronized String userKey(String accessToken) {
        Session session = byAccess.get(accessToken);
        return session == null ? null : session.account.userKey;
    }

    /** Whether the user has an open session (a valid access token). */
    public synchronized boolean hasSession(String userKey) {
        for (Session session : byAccess.values()) {
            if (session.account.userKey.equals(userKey)) {
                return true;
            }
        }
        return false;
    }

    /** The account as its profile shows it, with every part, and its "state" (active, dormant, withdrawn); or null. */
    public synchronized JSONObject account(String userKey) throws Exception {
        Account account = byKey(userKey);
        return account == null ? null : profile(account, null)
                .put("state", account.withdrawn ? "withdrawn" : account.dormant ? "dormant" : "active");
    }

    /** An email account, as a join makes it; returns its user key. */
    public synchronized String addEmailAccount(String email, String password) {
        Account account = create();
        account.email = email;
        account.password = password;
        return account.userKey;
    }

    /** Makes the account dormant: its next login answers -150 until a dormant path wakes it. */
    public synchronized void setDormant(String userKey) {
        byKey(userKey).dormant = true;
    }

    /**
     * Sets the maintenance notice that the SDK asks for before each login, for every game (SysServer holds it):
     * platform-wide (true) or the game's, for the market code given (0: every market), with the user keys that may
     * pass (comma separated).
     */
    public void setMaintenance(boolean platform, int marketCode, String bypassUserKeys) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        for (int gameCode : server.gameCodes()) {
            server.sys.setMaintenance(gameCode, marketCode, platform ? 1 : 0, bypassUserKeys, new JSONObject()
                    .put("title", "Maintenance").put("content", "Back soon").put("start_date", now).put("end_date", now + 3600));
        }
    }

    /** No maintenance; the notice path answers -700 again. */
    public void clearMaintenance() {
        for (int gameCode : server.gameCodes()) {
            server.sys.clearMaintenance(gameCode);
        }
    }

    /** While set, the notice path fails (-500), as when the notice server is down. */
    public void setMaintenanceUnavailable(boolean unavailable) {
        server.sys.setMaintenanceUnavailable(unavailable);
    }

    /** The mails sent to an address (temporary passwords, verification), oldest first. */
    public synchronized List<String> mails(String email) {
        return new ArrayList<>(mails.getOrDefault(email, new ArrayList<>()));
    }

    /** The client error reports received (sendClientErrorToServer). */
    public synchronized List<JSONObject> clientErrors() {
        return new ArrayList<>(clientErrors);
    }

    /** The profile image that the user uploaded last, or null. */
    public synchronized byte[] profileImage(String userKey) {
        return byKey(userKey).image;
    }

    // ---- Login, tokens, sessions ----

    private JSONObject check(Map<String, String> p) throws Exception {
        Account account;
        String type = p.get("login_type");
        if (type == null) {
            account = session(p.get("refresh_token"), byRefresh).account;
        } else if ("3".equals(type)) {
            account = byEmail(p.get("email"));
        } else if ("1".equals(type)) {
            account = guest(p.get("udid"));
        } else {
            account = bySns(service(type), p.get("id"));
        }
        JSONObject result = new JSONObject().put("game_exists", account == null ? 0 : 1).put("policy", account == null ? 0 : 1);
        if ("3".equals(type) && p.containsKey("password")) {
            result.put("password_match", account != null && p.get("password").equals(account.password) ? 1 : 0);
        }
        return result;
    }

    /** A login: finds (or for a guest or an SNS makes) the account, and issues its tokens. */
    private JSONObject login(Map<String, String> p, boolean dormantPath) throws Exception {
        String type = p.getOrDefault("login_type", "");
        Account account;
        if ("3".equals(type)) {
            account = byEmail(p.get("uid"));
            if (account == null) {
                throw new ApiError(-100, "UNREGISTERED_USER");
            } else if (!String.valueOf(p.get("pw")).equals(account.password)) {
                throw new ApiError(-101, "WRONG_PASSWORD");
            }
        } else if ("1".equals(type)) {
            String device = p.get("udid");
            if (device == null) {
                throw new ApiError(-100, "NO_DEVICE_ID");
            }
            account = guest(device);
            if (account == null && !dormantPath) {
                account = create();
                account.deviceId = device;
            }
        } else {
            String service = service(type);
            String id = snsId(type, p);
            account = bySns(service, id);
            if (account == null && !dormantPath) {
                account = create();
                account.sns.put(service, id);
            }
        }
        if (account == null) {
            throw new ApiError(-100, "UNREGISTERED_USER");
        } else if (account.dormant && !dormantPath) {
            throw new ApiError(-150, "DORMANT_USER");
        }
        account.dormant = false;
        return issue(account, p);
    }

    private JSONObject join(Map<String, String> p) throws Exception {
        String email = validEmail(p.get("email"));
        if (byEmail(email) != null) {
            throw new ApiError(-113, "DUPLICATED_EMAIL");
        }
        String password = validPassword(p.get("pw"));
        Account account = create();
        account.email = email;
        account.password = password;
        return issue(account, p);
    }

    /** New tokens for a valid refresh token; the old pair ends. */
    private JSONObject reissue(Map<String, String> p) throws Exception {
        Session old = session(p.get("refresh_token"), byRefresh);
        if (old.account.dormant) {
            throw new ApiError(-150, "DORMANT_USER");
        }
        end(old);
        return issue(old.account, p);
    }

    private JSONObject issue(Account account, Map<String, String> p) throws Exception {
        Session session = new Session(account, server.randomHex(16), server.randomHex(16));
        byAccess.put(session.access, session);
        byRefresh.put(session.refresh, session);
        if (p.get("udid") != null) {
            account.devices.add(p.get("udid"));
        }
        account.games.add(PlatformServer.parseInt(p.get("gcode")));
        return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh);
    }

    private JSONObject end(Session session) {
        byAccess.remove(session.access);
        byRefresh.remove(session.refresh);
        return new JSONObject();
    }

    private JSONObject endAll(Account account) {
        for (Session session : new ArrayList<>(byAccess.values())) {
            if (session.account == account) {
                end(session);
            }
        }
        return new JSONObject();
    }

    private JSONObject withdraw(Account account) {
        account.withdrawn = true;
        return endAll(account);
    }

    /** The guest account of the session, else of the device, is dropped with its sessions. */
    private JSONObject resetGuest(Map<String, String> p) throws Exception {
        Session session = byAccess.get(p.get("access_token"));
        Account account = session != null ? session.account : guest(p.get("udid"));
        if (account == null || account.deviceId == null || account.email != null || !account.sns.isEmpty()) {
            throw new ApiError(-100, "NOT_A_GUEST");
        }
        account.deviceId = null;
        return withdraw(account);
    }

    // ---- Profile, links, merge ----

    private JSONObject profile(Account account, String scope) throws Exception {
        String parts = scope == null ? "user_info,services,devices,games" : scope;
        JSONObject profile = new JSONObject();
        if (parts.contains("user_info")) {
            profile.put("user_info", new JSONObject().put("userkey", account.userKey).put("nickname", account.nickname)
                    .put("greeting", account.greeting).put("email", account.email == null ? "" : account.email)
                    .put("gender", account.gender).put("birthday", account.birthday).put("profile_img", account.imageUrl));
        }
        if (parts.contains("services")) {
            JSONArray services = new JSONArray();
            if (account.deviceId != null) {
                services.put(service("guest", account.deviceId));
            }
            if (account.email != null) {
                services.put(service("joyple", account.email));
            }
            for (Map.Entry<String, String> sns : account.sns.entrySet()) {
                services.put(service(sns.getKey(), sns.getValue()));
            }
            profile.put("services", services);
        }
        if (parts.contains("devices")) {
            JSONArray devices = new JSONArray();
            for (String device : account.devices) {
                devices.put(new JSONObject().put("udid", device));
            }
            profile.put("devices", devices);
        }
        if (parts.contains("games")) {
            JSONArray games = new JSONArray();
            for (int game : account.games) {
                games.put(new JSONObject().put("gcode", game));
            }
            profile.put("games", games);
        }
        return profile;
    }

    private static JSONObject service(String type, String id) throws Exception {
        return new JSONObject().put("service_type", type).put("service_id", id).put("is_connected", 1);
    }

    /** Links an SNS (its token), or an email and password (login type 3), to the user's account. */
    private JSONObject link(Map<String, String> p) throws Exception {
        Account account = user(p);
        String type = p.getOrDefault("login_type", "");
        if ("3".equals(type)) {
            String email = validEmail(p.get("uid"));
            Account other = byEmail(email);
            if (other != null && other != account) {
                throw new ApiError(-137, "DUPLICATED_EMAIL");
            } else if (account.email != null && other == null) {
                throw new ApiError(-122, "ALREADY_LINKED_SERVICE");
            }
            account.password = validPassword(p.get("sns_key"));
            account.email = email;
        } else {
            String service = service(type);
            String id = snsId(type, p);
            Account other = bySns(service, id);
            if (other != null && other != account) {
                throw new ApiError(-121, "LINKED_TO_ANOTHER_ACCOUNT");
            } else if (account.sns.containsKey(service) && other == null) {
                throw new ApiError(-122, "ALREADY_LINKED_SERVICE");
            }
            account.sns.put(service, id);
        }
        return profile(account, "services");
    }

    /**
     * The account that holds the SNS (or email and password) given: the one a merge may join. Its dup_type is 0 for
     * the user's own account, 2 for another account, which the account settings screen offers to keep instead.
     */
    private JSONObject verify(Map<String, String> p) throws Exception {
        Account account = user(p);
        String type = p.getOrDefault("login_type", "");
        Account found;
        if ("3".equals(type)) {
            found = byEmail(p.get("uid"));
            if (found != null && !String.valueOf(p.get("pw")).equals(found.password)) {
                throw new ApiError(-101, "WRONG_PASSWORD");
            }
        } else {
            found = bySns(service(type), snsId(type, p));
        }
        if (found == null) {
            throw new ApiError(-100, "UNREGISTERED_USER");
        }
        return new JSONObject().put("userkey", found.userKey).put("dup_type", found == account ? 0 : 2);
    }

    /** Joins the user's account and the verified one into the selected one; the other is withdrawn. */
    private JSONObject merge(Map<String, String> p) throws Exception {
        Account account = user(p);
        String secret = p.get("client_secret");
        Account selected = byKey(server.decrypt(secret, p.get("selected_userkey")));
        Account verified = byKey(server.decrypt(secret, p.get("verified_userkey")));
        if (selected == null || verified == null || (selected != account && selected != verified)) {
            throw new ApiError(-100, "UNREGISTERED_USER");
        }
        Account dropped = selected == account ? verified : account;
        if (dropped != selected) {
            if (selected.email == null) {
                selected.email = dropped.email;
                selected.password = dropped.password;
            }
            if (selected.deviceId == null) {
                selected.deviceId = dropped.deviceId;
            }
            for (Map.Entry<String, String> sns : dropped.sns.entrySet()) {
                selected.sns.putIfAbsent(sns.getKey(), sns.getValue());
            }
            selected.devices.addAll(dropped.devices);
            dropped.withdrawn = true;
            for (Session session : byAccess.values()) {
                if (session.account == dropped) {
                    session.account = selected;
                }
            }
        }
        return new JSONObject().put("userkey", selected.userKey);
    }

    // ---- Passwords and mails ----

    private JSONObject findPassword(Map<String, String> p, boolean dormantPath) throws Exception {
        String email = validEmail(p.get("email"));
        Account account = byEmail(email);
        if (account == null) {
            for (Account any : accounts) {
                if (email.equalsIgnoreCase(any.email)) {
                    throw new ApiError(-127, "WITHDRAWN_USER");
                }
            }
            throw new ApiError(-100, "UNREGISTERED_USER");
        } else if (account.dormant && !dormantPath) {
            throw new ApiError(-141, "DORMANT_USER_NOT_CERTIFIED");
        }
        account.password = server.randomHex(4);
        account.dormant = false;
        return mail(email, "temporary password: " + account.password);
    }

    private JSONObject checkPassword(Map<String, String> p) throws Exception {
        if (!String.valueOf(p.get("pw")).equals(emailAccount(user(p)).password)) {
            throw new ApiError(-101, "WRONG_PASSWORD");
        }
        return new JSONObject();
    }

    private JSONObject changePassword(Map<String, String> p) throws Exception {
        emailAccount(user(p)).password = validPassword(p.get("pw"));
        return new JSONObject();
    }

    private JSONObject mail(String email, String text) {
        mails.computeIfAbsent(email, k -> new ArrayList<>()).add(text);
        return new JSONObject();
    }

    // ---- Real names ----

    private static JSONObject realName(String hash) throws Exception {
        return new JSONObject().put("exists", hash == null ? 0 : 1).put("value", hash == null ? "" : hash);
    }

    /** Whether another account holds the (encrypted) id number. */
    private JSONObject checkIdNumber(Map<String, String> p) throws Exception {
        Account account = user(p);
        String hash = AccountPages.sha256(server.decrypt(p.get("client_secret"), p.get("idnumber")));
        return realName(holder(hash, account) != null ? hash : null).put("value", hash);
    }

    private JSONObject addRealName(Map<String, String> p) throws Exception {
        Account account = user(p);
        String name = server.decrypt(p.get("client_secret"), p.get("name"));
        String hash = AccountPages.sha256(server.decrypt(p.get("client_secret"), p.get("idnumber")));
        if (name.trim().isEmpty()) {
            throw new ApiError(-100, "INVALID_NAME");
        } else if (!"1".equals(p.get("dup")) && holder(hash, account) != null) {
            throw new ApiError(-137, "DUPLICATED_ID_NUMBER");
        }
        account.idNumberHash = hash;
        return new JSONObject().put("value", hash);
    }

    private Account holder(String hash, Account except) {
        return find(a -> a != except && hash.equals(a.idNumberHash));
    }


    // ---- Profile edits ----

    private JSONObject changeAdditionalInfo(Map<String, String> p) throws Exception {
        Account account = user(p);
        if (p.containsKey("gender")) {
            account.gender = PlatformServer.parseInt(p.get("gender"));
        }
        if (p.containsKey("birthday")) {
            account.birthday = PlatformServer.parseInt(p.get("birthday"));
        }
        return profile(account, "user_info");
    }

    private JSONObject changeEmail(Map<String, String> p) throws Exception {
        Account account = user(p);
        String email = validEmail(p.get("email"));
        Account other = byEmail(email);
        if (other != null && other != account) {
            throw new ApiError(-137, "DUPLICATED_EMAIL");
        }
        account.email = email;
        return new JSONObject().put("email", email);
    }

    private JSONObject changeNickname(Map<String, String> p) throws Exception {
        String nickname = p.getOrDefault("nickname", "").trim();
        if (nickname.isEmpty()) {
            throw new ApiError(-100, "INVALID_NICKNAME");
        }
        return new JSONObject().put("nickname", user(p).nickname = nickname);
    }

    /** The multipart upload's "file" part becomes the profile image. */
    private JSONObject changeImage(Map<String, String> p) throws Exception {
        Account account = user(p);
        if (!p.containsKey("file.filename")) {
            throw new ApiError(-100, "NO_FILE");
        }
        account.image = p.get("file").getBytes(StandardCharsets.ISO_8859_1);
        account.imageUrl = server.baseUrl() + "/account/images/" + account.userKey + "/" + p.get("file.filename");
        return new JSONObject().put("profile_img", account.imageUrl).put("size", account.image.length);
    }

    // ---- Look-ups and checks ----

    private Account create() {
        Account account = new Account(String.valueOf(10000001 + accounts.size()));
        accounts.add(account);
        return account;
    }

    private Account find(Predicate<Account> test) {
        for (Account account : accounts) {
            if (!account.withdrawn && test.test(account)) {
                return account;
            }
        }
        return null;
    }

    private Account byKey(String userKey) {
        for (Account account : accounts) {
            if (account.userKey.equals(userKey)) {
                return account;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        return email == null ? null : find(a -> email.equalsIgnoreCase(a.email));
    }

    private Account guest(String deviceId) {
        return deviceId == null ? null : find(a -> deviceId.equals(a.deviceId));
    }

    private Account bySns(String service, String id) {
        return id == null ? null : find(a -> id.equals(a.sns.get(service)));
    }

    private static Session session(String token, Map<String, Session> sessions) throws ApiError {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new ApiError(-104, "INVALID_TOKEN");
        }
        return session;
    }

    private Session session(Map<String, String> p) throws ApiError {
        return session(p.get("access_token"), byAccess);
    }

    /** The account of the request's access token; -104 without a valid one. */
    private Account user(Map<String, String> p) throws ApiError {
        return session(p).account;
    }

    private static Account emailAccount(Account account) throws ApiError {
        if (account.email == null) {
            throw new ApiError(-100, "NO_EMAIL_ACCOUNT");
        }
        return account;
    }

    private static String validEmail(String email) throws ApiError {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(-115, "INVALID_EMAIL");
        }
        return email;
    }

    private static String validPassword(String password) throws ApiError {
        if (password == null || password.length() < 6) {
            throw new ApiError(-124, "INVALID_PASSWORD");
        }
        return password;
    }

    /** The profile's service type of a login type. */
    private static String service(String loginType) throws ApiError {
        switch (loginType) {
            case "4":
                return "facebook";
            case "5":
                return "google";
            case "28":
                return "kakao";
            case "31":
                return "sign_in_with_apple";
            default:
                throw new ApiError(-100, "UNKNOWN_LOGIN_TYPE");
        }
    }

    /** The user's id at the SNS, from the token that the SNS stand-in issued; -104 for a token it did not issue. */
    private String snsId(String loginType, Map<String, String> p) throws Exception {
        String token = p.getOrDefault("sns_access_token", "");
        String id = null;
        if (token.isEmpty()) {
            id = null;
        } else if ("5".equals(loginType)) {
            id = googleId(token);
        } else if ("4".equals(loginType)) {
            JSONObject info = facebook() == null ? null : facebook().lookupToken(token);
            id = info == null ? null : info.optString("user_id", null);
        } else if ("31".equals(loginType)) {
            id = pages.appleId(token, p.get("sns_key"));
        } else if ("28".equals(loginType)) {
            // No Kakao stand-in issues tokens: the game's own Kakao login is taken as it is, keyed by the player id.
            id = p.get("uid");
        }
        if (id == null || id.isEmpty()) {
            throw new ApiError(-104, "INVALID_SNS_TOKEN");
        }
        return id;
    }

    /** Facebook's servers, as the Facebook stand-in keeps them in the app's process; null before any Facebook use. */
    private static FacebookServerStandIn facebook() {
        try {
            return FacebookServerStandIn.getInstance(FacebookSdk.getApplicationContext());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A Google ID token of the Google Sign-In stand-in: Google's issuer, not expired; its subject is the id. */
    private static String googleId(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        // Only the issuer and the expiry are checked here, not the signature or the audience,
        // unlike Google's own ID-token verification, which checks both; an issuer of
        // "accounts.google.com" without the scheme, which Google also issues, is refused here.
        boolean valid = "https://accounts.google.com".equals(claims.optString("iss"))
                && claims.optLong("exp") * 1000 > System.currentTimeMillis();
        return valid ? claims.optString("sub", null) : null;
    }

    /** The user key of the customer-service page's encrypted uid, or "" for none (AccountPages). */
    String customerKey(String clientSecret, String encryptedUid) throws Exception {
        return encryptedUid == null || encryptedUid.isEmpty() ? "" : server.decrypt(clientSecret, encryptedUid);
    }
}
