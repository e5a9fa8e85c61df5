/*
 * A single null-safe emptiness test for strings, JSON values, collections and maps.
 */
package com.galvano.platform.common.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks over the kinds of values the SDK passes around.
 */
public class ObjectUtils {

    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // CharSequence covers String and StringBuilder alike.
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Any other type counts as non-empty, even an empty Java array or the number 0; a string
        // of spaces is non-empty too.
        return false;
    }
}
