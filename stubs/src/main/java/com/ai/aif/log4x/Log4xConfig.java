/*
 * Stand-in for the Log4x client library's configuration: the system code comes from the
 * system property log4x.sysCode.
 */
package com.ai.aif.log4x;

public class Log4xConfig {
    public String getSysCode() {
        return System.getProperty("log4x.sysCode");
    }
}
