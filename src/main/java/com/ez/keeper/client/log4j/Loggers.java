/*
 * Hands out SLF4J loggers. The String overload resolves to the shared session logger named by
 * LOGGER_NAME, while the Class overload gives each class its own logger.
 */
package com.ez.keeper.client.log4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper sessions loggers.
 */
public class Loggers {
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

	public static final String LOGGER_NAME = "com.ez.keeper.client.session";
	
	public static Logger getLogger(String loggerName) {
		return LoggerFactory.getLogger(LOGGER_NAME);
	}

	/**
	 * Delegates to LoggerFactory, so the logger takes the class's fully qualified name.
	 */
	public static <T>Logger getLogger(Class<T> clazz) {
		return LoggerFactory.getLogger(clazz);
	}
}
