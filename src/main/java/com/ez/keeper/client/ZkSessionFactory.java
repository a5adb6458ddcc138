/*
 * Hands out shared sessions, and every getSession must be paired with a release.
 */
package com.ez.keeper.client;

/**
 * Hands out sessions; each one got must be released.
 */
public interface ZkSessionFactory {

	void registerListener(ZkEventListener eventListener);

	void removeListener(ZkEventListener eventListener);

	ZkSession getSession();

	void release(ZkSession s);

}
