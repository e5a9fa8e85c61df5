/*
 * Stand-in for the account server's web pages (part of AccountServer):
 * - the Apple login page: a form for the Apple ID (Apple's own sign-in is not rebuilt), whose post issues an
 *   Apple identity token (a JWT with Apple's claims, "alg":"none") and its SNS key, and redirects to
 *   joyple://apple_login?token=<JWT>:<snsKey>, the address that the SDK's web view catches;
 * - the customer-service page, posted the client secret, the encrypted user key and the game's user details.
 */
package com.galvano.platform.server;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.server.PlatformServer.ApiError;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AccountPages {
    private final PlatformServer server;
    private final AccountServer accounts;
    /** Identity tokens issued by the Apple page: token to {subject, SNS key}. */
    private final Map<String, String[]> appleTokens = new ConcurrentHashMap<>();

    AccountPages(PlatformServer server, AccountServer accounts) {
        this.server = server;
        this.accounts = accounts;
        server.page("/account" + JoypleAccountAPI.APPLE_LOGIN_URI, this::appleLogin);
        server.page("/account" + JoypleAccountAPI.JOYPLE_CUSTOMER_WEB_URL, this::customerService);
    }

    /** The Apple id (subject) of a token that the page issued with that SNS key, or null. */
    String appleId(String token, String snsKey) {
        String[] issued = appleTokens.get(token);
        return issued != null && issued[1].equals(snsKey) ? issued[0] : null;
    }

    private String appleLogin(Map<String, String> p, HttpExchange exchange) throws Exception {
        String appleId = p.getOrDefault("apple_id", "").trim();
        if (appleId.isEmpty()) {
            return "<html><body><h1>Sign in with Apple</h1><form method=\"post\">"
                    + "<input name=\"apple_id\" type=\"email\" placeholder=\"Apple ID\"><button type=\"submit\">Continue</button>"
                    + "</form></body></html>";
        }
        long now = System.currentTimeMillis() / 1000;
        String subject = "001" + sha256(appleId.toLowerCase()).substring(0, 24);
        JSONObject claims = new JSONObject().put("iss", "https://appleid.apple.com").put("aud", "com.galvano.platform")
                .put("sub", subject).put("email", appleId).put("email_verified", "true").put("iat", now).put("exp", now + 600);
        String token = encode(new JSONObject().put("alg", "none").put("kid", "standin")) + "." + encode(claims) + ".";
        String snsKey = server.randomHex(8);
        appleTokens.put(token, new String[] {subject, snsKey});
        exchange.getResponseHeaders().set("Location", "joyple://apple_login?token=" + URLEncoder.encode(token + ":" + snsKey, "UTF-8"));
        return null;
    }

    /** The page for the user that the encrypted uid names (a guest without one); an unknown client gets an error. */
    private String customerService(Map<String, String> p, HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new ApiError(-400, "POST_ONLY");
        }
        String userKey = accounts.customerKey(p.get("client_secret"), p.get("uid"));
        return "<html><body><h1>Customer service</h1>"
                + "<p>user: " + escape(userKey.isEmpty() ? "guest" : userKey) + "</p>"
                + "<p>nickname: " + escape(p.get("nickname")) + "</p>"
                + "<p>server: " + escape(p.get("server")) + "</p>"
                + "<p>fields: " + escape(p.get("user_fields")) + "</p>"
                + "<p>language: " + escape(p.get("lan")) + "</p></body></html>";
    }

    private static String encode(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
