/*
 * Raised when a requested znode does not exist; it keeps the node path and adds it to the message
 * details.
 */
package com.ez.keeper.client;

import java.util.HashMap;

public class ZkNoSuchNodeException extends ZkException {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	private String path;

	public ZkNoSuchNodeException(long sessionId, final String path, String message, Exception ex) {
		super(sessionId, message, ex); 
		this.path = path;
		// An anonymous HashMap with a single entry, so for path /x getMessage prints "[ path=/x
		// ]".
		args = new HashMap<String, String>() {
			{
				put("path", path);
			}
		};
	}
	
	public String getPath() {
		return path;
	}
	
}
