/*
 * Stateless static helpers for log tag formatting, applying system UI flags and checking email and
 * password formats.
 */
package com.galvano.platform.common.utils;

import android.util.Patterns;
import android.view.View;

/**
 * Small helpers shared by the SDK: log tags, the immersive system bar and input checks.
 */
public class JoypleUtil {

    /**
     * Tag prefix for log lines, e.g. "[CommonImpl] ".
     */
    public static String GetClassTagName(Class<?> clazz) {
        // Uses the simple name, so an anonymous class gives the tag "[] ".
        return "[" + clazz.getSimpleName() + "] ";
    }

    /**
     * Hides the navigation bar again with the given system UI flags.
     */
    public static void hideSoftHomeKey(View decorView, int uiOption) {
        if (decorView != null) {
            decorView.setSystemUiVisibility(uiOption);
        }
    }

    public static boolean isValidateEmailAddress(String email) {
        // matches() must cover the whole string, so text around an address fails.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password has 6 to 20 characters with no white space.
     */
    public static boolean isValidatePassword(String password) {
        // Examples: "abcdef" passes; "abc def" fails on the space; 21 characters fail.
        return password != null && password.matches("\\S{6,20}");
    }
}
