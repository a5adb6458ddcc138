/*
 * Adds what a factory needs to manage a session: connecting and closing, an expiry flag, a
 * reference count that decides when to close, and the executor for asynchronous work.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.session.RequestExecutor;

/**
 * The session's lifecycle, as a factory drives it.
 */
public interface ZkSessionImpl extends ZkSession {

	void initialize();

	void uninitialize();

	boolean isExpired();

	/**
	 * @return The new reference count
	 */
	int increaseReference();

	/**
	 * @return The new reference count
	 */
	int decreaseReference();

	long getSessionId();

	void setRequestExecutor(RequestExecutor executor);

}
