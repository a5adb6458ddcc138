/*
 * Signals that a ZooKeeper session has expired, passing the session id to ZkException along with
 * the message and an optional cause.
 */
package com.ez.keeper.client;

public class ZkSessionExpiredException extends ZkException {
    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    /**
     * Form without a cause; use the three-argument form to attach the underlying error.
     */
    public ZkSessionExpiredException(long sessionId, String message) {
        super(sessionId, message);
    }


    public ZkSessionExpiredException(long sessionId, String message, Throwable cause) {
        super(sessionId, message, cause);
    }
}
