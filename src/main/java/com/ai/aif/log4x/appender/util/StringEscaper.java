/*
 * Static helpers that escape line breaks and tabs in log text; a null replacement returns the text
 * unchanged.
 */
package com.ai.aif.log4x.appender.util;

import com.ai.aif.log4x.util.Strings;

import java.util.regex.Pattern;

public class StringEscaper {
    private static final String TAB = String.valueOf('\t');
    /**
     * CRLF matches as one break, so "a\r\nb" gets a single replacement.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");
    /**
     * Doubled backslash because replaceAll treats backslash as an escape; the output is a literal
     * backslash followed by n.
     */
    public static final String defaultEscapeNewLine = "\\\\n";
    public static final String defaultEscapeTabs = "\\t";

    public static String escapeNewlines(String text, String replacement) {
        if (null == replacement)
            return text;
        return NEWLINE_PATTERN.matcher(text).replaceAll(replacement);
    }

    public static String escapeNewlines(String text) {
        return escapeNewlines(text, defaultEscapeNewLine);
    }

    public static String escapeTabs(String text, String replacement) {
        if (null == replacement)
            return text;
        return Strings.replace(text, TAB, replacement);
    }

    public static String escapeTabs(String text) {
        return escapeTabs(text, defaultEscapeTabs);
    }
}
