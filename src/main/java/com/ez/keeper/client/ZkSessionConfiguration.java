/*
 * Holds the property keys and default values for connecting to a ZooKeeper server, plus one shared
 * Configuration seeded with the host and port defaults. Every getInstance() call returns that same
 * mutable object, so properties added by one caller are seen by all.
 */
package com.ez.keeper.client;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

public class ZkSessionConfiguration {
    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    public static final String SERVER_HOST = "zookeeper.host";
    public static final String SERVER_HOST_VALUE = "localhost";

    public static final String SERVER_PORT = "zookeeper.port";
    public static final int SERVER_PORT_VALUE = 2181;

    public static final String CONNECTION_TIMEOUT = "zookeeper.timeout";
    /**
     * 30 * 1000 gives 30000; like the retry defaults, this stays a constant and is not added to
     * CONFIG.
     */
    public static final int CONNECTION_TIMEOUT_VALUE = 30 * 1000;

    public static final String FAILED_REQUEST_RETRY_COUNT =
            "zookeeper.retry_count";
    public static final int FAILED_REQUEST_RETRY_COUNT_VALUE = 1;

    public static final String FAILED_REQUEST_RETRY_DELAY =
            "zookeeper.retry_delay";
    public static final int FAILED_REQUEST_RETRY_DELAY_VALUE = 500;

    public static final String SERVER_ZK_CONFIG_PREFIX = "zookeeper";

    private static final Configuration CONFIG;

    static {
        // Only host and port are seeded, as "localhost" and 2181.
        CONFIG = new BaseConfiguration();

        CONFIG.addProperty(SERVER_HOST, SERVER_HOST_VALUE);
        CONFIG.addProperty(SERVER_PORT, SERVER_PORT_VALUE);
    }


    public static Configuration getInstance() {
        return CONFIG;
    }
}
