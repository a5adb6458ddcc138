/*
 * Holds the session that a factory hands out. withLock runs an action with the scope locked, so a
 * check and a replacement can happen under one lock.
 */
package com.ez.keeper.client;

/**
 * Decides which session the callers of a factory share.
 */
public interface ZkSessionScope {

	/**
	 * Work done while the scope is locked.
	 */
	interface Action {
		void doIt(ZkSessionScope scope, Object guard);
	}

	ZkSession getSession();

	void putSession(ZkSession session);

	void removeSession(ZkSession session);

	void clear();

	void withLock(Action what);

}
