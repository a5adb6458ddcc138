/*
 * Signals a lost or failed connection to the ZooKeeper service. ZkException.create produces it for
 * IOException and ConnectionLossException and keeps the original exception as the cause.
 */
package com.ez.keeper.client;

/**
 * Network session exception.
 */
public class ZkNetworkException extends ZkException {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	
	public ZkNetworkException(long sessionId, String message) {
		super(sessionId, message); 
	}

	
	public ZkNetworkException(long sessionId, String message, Throwable cause) {
		super(sessionId, message, cause);
	}

}
