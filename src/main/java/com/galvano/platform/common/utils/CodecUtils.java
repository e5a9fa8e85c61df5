/*
 * Static helpers that turn a string into its SHA-256 hex digest and a map into a URL-encoded query
 * string; neither keeps any state.
 */
package com.galvano.platform.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Hashing and URL encoding helpers.
 */
public class CodecUtils {
    private static final String CHARSET = "UTF-8";

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes of the input.
     */
    public static String sha256hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null input throws NullPointerException here. The digest is always 32 bytes, so the
            // result is always 64 hex characters.
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte element : hash) {
                // The mask drops the sign bits of Java's signed byte: byte -1 (0xFF) shifts to -1,
                // is masked to 15 and is written 'f', so each byte gives exactly two digits.
                hex.append(Character.forDigit((element >> 4) & 0xf, 16));
                hex.append(Character.forDigit(element & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Builds "key=value&key=value" in the map's order, each part URL-encoded as UTF-8. A null
     * value is sent as an empty value.
     */
    public static String encodeURLParameters(Map<String, Object> parameters) throws UnsupportedEncodingException {
        // An empty map gives "". Pass a LinkedHashMap when the order matters. Example: {"a b":
        // null, "n": 1} gives "a+b=&n=1", since URLEncoder writes a space as '+'.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            Object value = entry.getValue();
            builder.append(URLEncoder.encode(entry.getKey(), CHARSET))
                    .append('=')
                    .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), CHARSET));
        }
        return builder.toString();
    }
}
