/*
 * Checks whether a state object is, or is not, one of a set of allowed states, and throws
 * IllegalStateException when the check fails; the single-value overloads wrap their argument in a
 * one-element array, and every overload delegates to assertState.
 */
package com.ez.keeper.client;

public class StateUtils {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

	
	public static void assertTrue(Object actual, Object expected) {
		assertState(true, actual, new Object[] { expected });
	}
	
	public static void assertFalse(Object actual, Object expected) {
		assertState(false, actual, new Object[] { expected });
	}
	
	public static void assertTrue(Object actual, Object [] expected) {
		assertState(true, actual, expected);
	}
	
	public static void assertFalse(Object actual, Object [] expected) {
		assertState(false, actual, expected);
	}
	
	
	/**
	 * expected selects the mode: true requires actual to be among expectedState, false requires it
	 * to be absent. Membership uses reference identity (==), not equals.
	 */
	public static void assertState(boolean expected, Object actual, Object [] expectedState) {
		
		boolean found = false;
		for(Object s : expectedState)
			if(actual == s) {
				found = true;
				break;
			}
		
		if(found != expected) {
			String expectedString;
			if(expectedState.length == 1)
				expectedString = expectedState[0].toString();
			else {
				StringBuilder b = new StringBuilder();
				for(Object s : expectedState) {
					if(b.length() > 0)
						b.append(" | ");
					b.append(s.toString());
				}
				expectedString = b.toString();
			}
			if(expected)
				throw new IllegalStateException(String.format("Actual state is %s but %s was expected.", actual, expectedString));
			else
				throw new IllegalStateException(String.format("State %s not expected.", actual, expectedString));
		}
	} 
	
}
