package com.ez.keeper.client.request;

import com.ez.keeper.client.Strings;

import org.apache.zookeeper.data.Stat;

/**
 * Wraps request execution result.
 */
public class ZkResult {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

	Object data;
	
	Stat stat;
	
	/**
	 * Null on success. The async requests store failures here instead of throwing.
	 */
	Throwable t;
	
	/**
	 * Creates request result.
	 * 
	 * @param data - Request's result object. Null if not available.
	 * @param stat - ZooKeeper node's stat object.
	 */
	public ZkResult(Object data, Stat stat) {
		this.stat = stat;
		this.data = data;
	}

	/**
	 * Creates request result.
	 * 
	 * @param data - Request's result object. Null if not available.
	 * @param stat - ZooKeeper node's stat object.
	 * @param t - Throwable. Null if not available.
	 */
	public ZkResult(Object data, Stat stat, Throwable t) {
		this.stat = stat;
		this.data = data;
		this.t = t;
	}

	/**
	 * @return Request's result object. Null if not available.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @return ZooKeeper node's stat object. Null if not available.
	 */
	public Stat getStat() {
		return stat;
	}

	/**
	 * @return Throwable. Null if not available.
	 */
	public Throwable getThrowable() {
		return t;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append("result: ");
		b.append(filter(data));
		b.append(", stat: ");
		b.append(Strings.toString(stat));
		b.append(", t: ");
		// Only the throwable's class name is printed, not its message or stack.
		b.append(t == null ? "null" : t.getClass().getCanonicalName());
		b.append("]");
		
		return b.toString();
	}
	
	private final String filter(Object r) {
		// Null data stays null, which StringBuilder appends as "null".
		String str = null;
		if (r != null) {
			// Stat data is formatted through Strings so it matches the stat field's rendering.
			if (r instanceof Stat) {
				str = Strings.toString((Stat) r);
			} else {
				str = r.toString();
			}
		}
		
		return str;
	}
}
