package com.ez.keeper.client;

/**
 * Exception to indicate that stale data was received when retrieving data from a zookeeper server node.
 *
 */
public class ZkStaleDataException extends ZkException {
    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    /**
     * Both forms only pass the session id, message and optional cause to ZkException; nothing else
     * is stored here.
     */
    public ZkStaleDataException(long sessionId, String message) {
        super(sessionId, message);
    }


    public ZkStaleDataException(long sessionId, String message, Throwable cause) {
        super(sessionId, message, cause);
    }
}
