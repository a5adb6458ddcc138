/*
 * Lifecycle of a watch: it reports between start and stop.
 */
package com.ez.keeper.client;

/**
 * Watches nodes and reports to a listener between start and stop.
 */
public interface ZkMonitor {

	void start();

	void stop();

}
