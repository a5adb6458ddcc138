/*
 * Base event carrying a non-null ZkEventType. toString builds "[class: Name, type: T", lets
 * subclasses append their own fields through toStringContent, and then closes the bracket, for
 * example "[class: ZkEvent, type: X]".
 */
package com.ez.keeper.client;

/**
 * Event for an Ez Keeper session
 */
public class ZkEvent 
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	ZkEventType type;
	
	public ZkEvent(ZkEventType type) { 
   	if(type == null)
   		throw new IllegalArgumentException("type");
   	this.type = type; 
   }

	public ZkEventType getType() {
		return type;
	}
	
	public String toString() {
		
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append("class: ");
		b.append(getClass().getSimpleName());
		b.append(", type: ");
		b.append(type);
		toStringContent(b);
		b.append("]");
		return b.toString();
	}
	
	/**
	 * Hook for subclasses. The builder is never empty when this is called, so an override can
	 * start its output with ", ".
	 */
	protected void toStringContent(StringBuilder b) {
	}


}
