/*
 * Names the kinds of event a session reports: connection state, node changes seen by a watcher,
 * results of reads and finished requests. Only the four node-change types have a watcher
 * counterpart.
 */
package com.ez.keeper.client;

import org.apache.zookeeper.Watcher;

/**
 * Types of session events.
 */
public enum ZkEventType {
	ConnectionStateChanged,
	NodeCreated,
	NodeDeleted,
	NodeDataChanged,
	NodeChildrenChanged,
	NodeDataAvailable,
	NodeChildrenAvailable,
	NodeStatAvailable,
	RequestFinished;

	/**
	 * Maps ZooKeeper's node event types.
	 * 
	 * @param type A ZooKeeper event type
	 * @return The matching type, or null for a type that is not a node change
	 */
	public static ZkEventType fromEventType(Watcher.Event.EventType type) {
		switch(type) {
		case NodeCreated:
			return NodeCreated;
		case NodeDeleted:
			return NodeDeleted;
		case NodeDataChanged:
			return NodeDataChanged;
		case NodeChildrenChanged:
			return NodeChildrenChanged;
		// Watcher types such as None land here, so every caller must handle a null result.
		default:
			return null;
		}
	}
}
