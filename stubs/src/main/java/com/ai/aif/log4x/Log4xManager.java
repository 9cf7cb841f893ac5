/*
 * Stand-in for the Log4x client library's Log4xManager: hands out the one client and its config.
 */
package com.ai.aif.log4x;

public final class Log4xManager {
    private static final Log4xClient CLIENT = new Log4xClient();
    private static final Log4xConfig CONFIG = new Log4xConfig();

    private Log4xManager() {
    }

    public static Log4xClient client() {
        return CLIENT;
    }

    public static Log4xConfig config() {
        return CONFIG;
    }
}
