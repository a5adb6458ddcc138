/*
 * Holds at most one session for the whole application: putSession installs it, getSession returns
 * it to any thread, and removeSession or clear drops it. withLock runs a caller's action while
 * holding this scope's private monitor, so the caller can read, replace or remove the session as
 * one step.
 */
package com.ez.keeper.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application scope: a single session shared by all threads.
 */
public class ZkApplicationScope implements ZkSessionScope {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	
	private static final Logger L = LoggerFactory.getLogger(ZkApplicationScope.class);
	private ZkSession session = null;
	private final Object guard = new Object();

	   
	public ZkSession getSession() {
		return session;
	}		
	
	/**
	 * Removal is by identity: the argument must be the exact instance that was installed,
	 * otherwise IllegalArgumentException is thrown.
	 */
	public void removeSession(ZkSession s) {
		if(session == null)
			throw new IllegalStateException("Not set yet.");
		if(s != session)
			throw new IllegalArgumentException("Session not found in scope: " + s);
		session = null;
	}

	public void clear() {
		if(session != null) {
			session = null;
			L.debug("Scope cleared.");
		}
		else {
			L.debug("Already cleared.");
		}
	}

	public void putSession(ZkSession session) {
		if(this.session != null)
			throw new IllegalStateException("Already set.");
		L.debug("Session installed.");
		this.session = session;
	}

	@Override
	public void withLock(Action what) {
		synchronized(guard) {
			what.doIt(this, guard);
		}
	}

}
