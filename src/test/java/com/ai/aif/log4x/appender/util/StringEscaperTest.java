/*
 * Checks two cases of the escaper: a CR LF pair collapses to one escaped \n, and a null
 * replacement leaves newlines and tabs untouched.
 */
package com.ai.aif.log4x.appender.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEscaperTest {
    @Test
    public void crLfIsOneNewLine() {
        assertEquals("a\\nb\\nc", StringEscaper.escapeNewlines("a\r\nb\nc"));
    }

    @Test
    public void nullReplacementLeavesText() {
        assertEquals("a\nb", StringEscaper.escapeNewlines("a\nb", null));
        assertEquals("a\tb", StringEscaper.escapeTabs("a\tb", null));
    }
}
