/*
 * Stand-in for the Log4x client library's string helpers.
 */
package com.ai.aif.log4x.util;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String replace(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }
}
