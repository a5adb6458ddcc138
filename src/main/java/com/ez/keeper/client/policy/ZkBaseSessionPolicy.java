/*
 * Supplies default session policy answers: by default, no reconnect after a network error or
 * session expiry, and one network retry.
 */
package com.ez.keeper.client.policy;

/**
 * Base session policy (NOOP).
 */
public class ZkBaseSessionPolicy implements ZkSessionPolicy {
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	/**
	 * These fields are package-private and have no setters, so only code in this package can
	 * change the values the getters return.
	 */
	boolean reconnectOnNetworkError = false;
	
	boolean reconnectOnSessionExpired = false;
	
	int networkRetryCount = 1;
	
	@Override
	public boolean reconnectOnNetworkError() {
		return reconnectOnNetworkError;
	}
	
	@Override
	public boolean reconnectOnSessionExpired() {
		return reconnectOnSessionExpired;
	}

	@Override
	public int networkRetryCount() {
		return networkRetryCount;
	}
}
