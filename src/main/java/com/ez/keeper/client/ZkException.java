/*
 * Unchecked session exception that records the session ID and optional key/value details, and
 * builds its message as "Session 0x<id> [ key=value ]: text". create maps ZooKeeper and I/O
 * exceptions onto subclasses, so callers can catch connection loss, expiry, missing nodes and
 * stale versions separately.
 */
package com.ez.keeper.client;

import java.io.IOException;
import java.util.Map;

import org.apache.zookeeper.KeeperException;

/**
 * Base exception for session.
 */
public class ZkException extends RuntimeException {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	protected long sessionId;
	protected Map<String, String> args;
	/**
	 * message holds the plain text given at construction; extMessage caches the full text that
	 * getMessage builds.
	 */
	protected String message = null, extMessage = null;
	
	
	/**
	 * Creates an appropriate specific exception type based on a base Zookeeper exception instance.  
	 * 
	 * @param e An exception instance
	 * @param sessionId Target session ID
	 * @return A session exception
	 */
	public static ZkException create(Exception e, long sessionId) {
		ZkException ez;
		
		if(e instanceof IOException) {
			ez = new ZkNetworkException(sessionId, "Network exception.", e);
		}
		else if(e instanceof KeeperException.ConnectionLossException) {
			ez = new ZkNetworkException(sessionId, "Connection loss exception.", e);
		}
		else if(e instanceof KeeperException.SessionExpiredException) {
			ez = new ZkSessionExpiredException(sessionId, "Session expired.", e);
		}
		else if(e instanceof KeeperException.NoNodeException) {
			ez = new ZkNoSuchNodeException(sessionId, ((KeeperException.NoNodeException)e).getPath(), "No such node.", e);
		}		
		else if(e instanceof KeeperException) {
			
			KeeperException ke = (KeeperException)e;
			// A version mismatch on a conditional update becomes ZkStaleDataException; every other
			// KeeperException code stays a plain ZkException.
			if(ke.code() == KeeperException.Code.BADVERSION) {
				ez = new ZkStaleDataException(sessionId, "Stale data.", ke);
			}
			else
				ez = new ZkException(sessionId, "Zookeeper exception.", e);
		}
		else if (e instanceof ZkException) {
			// An existing ZkException is returned unchanged and keeps its own session ID, not the
			// one passed in.
			ez = (ZkException)e;
		}
		else
			ez = new ZkException(sessionId, "Unexpected error.", e);
		
		return ez;
		
	}
	
	public ZkException(long sessionId, String message) {
		this.sessionId = sessionId;
		this.message = message;
	}

	public ZkException(long sessionId, String message, Throwable cause) { 
		// Passes a null message to the superclass; getMessage supplies the text instead.
		super(null, cause);
		this.sessionId = sessionId; 
		this.message = message;
	}
	
	/**
	 * ID of session that produced this exception.
	 * 
	 * @return Session ID
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * Built once and cached, so args set after the first call are not shown. Example: session 26
	 * with path=/a and text "No such node." gives "Session 0x1a [ path=/a ]: No such node."
	 */
	public String getMessage() {
		if(extMessage == null) {
			StringBuilder b = new StringBuilder();
			b.append(String.format("Session 0x%x ", sessionId));
			if(args != null) {
				b.append("[ ");
				int i = 0;
				for(Map.Entry<String, String> k : args.entrySet()) {
					if(i > 0)
						b.append(", ");
					b.append(k.getKey());
					b.append("=");
					b.append(k.getValue());
					++i;
				}
				b.append(" ]");
			}
			b.append(": ");
			b.append(this.message);
			extMessage = b.toString();
		}
		
		return extMessage;
	}
	
}
