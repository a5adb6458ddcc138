package com.ez.keeper.client.policy;

/**
 * Tells a session how to recover its connection.
 */
public interface ZkSessionPolicy {

	/**
	 * @return true to try connecting again when no connection could be made
	 */
	boolean reconnectOnNetworkError();

	/**
	 * @return true to open a new connection when the session expires
	 */
	boolean reconnectOnSessionExpired();

	/**
	 * @return How many more times to try connecting
	 */
	int networkRetryCount();

}
