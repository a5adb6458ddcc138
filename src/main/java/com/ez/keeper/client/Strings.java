/*
 * Formats a ZooKeeper Stat for logs and shows only its version: a Stat with version 3 becomes
 * "[version: 3]", and a null Stat becomes "null" instead of throwing.
 */
package com.ez.keeper.client;

import org.apache.zookeeper.data.Stat;

public class Strings {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";


	public static String toString(Stat stat) {
		StringBuilder b = new StringBuilder();
		if(stat == null)
			b.append("null");
		else {
			b.append("[");
			b.append("version: ");
			b.append(stat.getVersion());
			b.append("]");
		}
		return b.toString();
	}
	
}
