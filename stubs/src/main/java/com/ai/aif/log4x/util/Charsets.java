/*
 * Stand-in for the Log4x client library's charset constants.
 */
package com.ai.aif.log4x.util;

import java.nio.charset.Charset;

public final class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Charsets() {
    }
}
