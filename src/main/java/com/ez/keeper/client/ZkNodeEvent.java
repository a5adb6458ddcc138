package com.ez.keeper.client;

import org.apache.zookeeper.data.Stat;

/**
 * Events emitted as result of operations over znodes in Zookeeper service.
 */
public class ZkNodeEvent extends ZkEvent {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	String path;
	Object data;
	Stat stat;

	/**
	 * Data and stat may be null; events built from watcher notifications carry neither.
	 */
	public ZkNodeEvent(ZkEventType type, String path, Object data, Stat stat) {
		super(type);
		this.path = path;
		this.data = data;
		this.stat = stat;
	}

	/**
	 * Retrieves node data.
	 */
	public Object getData() {
		return data;
	}
	
	/**
	 * Retrieves node status.
	 */
	public Stat getStat() {
		return stat;
	}

	/**
	 * Retrieves node path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Called from toString(), the builder already holds "[class: ..., type: ...", so the separator
	 * is added, e.g. "[class: ZkNodeEvent, type: T, path: /a]".
	 */
	@Override
	protected void toStringContent(StringBuilder b) {
		
		if(b.length() > 0)
			b.append(", ");
		
		b.append("path: ");
		b.append(path);
		
	}
	
}
