/*
 * Pairs two values of independent types, set by the constructor and read through getRef1 and
 * getRef2; toString renders them as "[first, second]", for example "[a, 1]".
 */
package com.ez.keeper;

public class Tuple<X, Y> { 

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	protected X r1; 
	protected Y r2; 
	
	public X getRef1() {
		return r1;
	}
	
	public Y getRef2() {
		return r2;
	}

	public Tuple(X x, Y y) { 
		this.r1 = x; 
		this.r2 = y; 
	}	
	
	public String toString() {
		return "[" + r1 + ", " + r2 + "]";
	}

}
