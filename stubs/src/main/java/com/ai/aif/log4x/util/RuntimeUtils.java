/*
 * Stand-in for the Log4x client library's runtime helpers: this host's address, the server name
 * from the system property log4x.serverName, and this JVM's process id.
 */
package com.ai.aif.log4x.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class RuntimeUtils {
    private RuntimeUtils() {
    }

    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getCurrServerName() {
        return System.getProperty("log4x.serverName");
    }

    public static int getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return Integer.parseInt(name.substring(0, name.indexOf('@')));
    }
}
