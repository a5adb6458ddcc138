package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Factory for creation and analyzing of session events
 */
public class ZkEvents {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	

	/**
	 * Checks whether Zk event is a connection event.
	 * 
	 * @param e A watched event; cannot be null
	 * @return true if event is a connection event
	 */
	public static boolean isConnectionEvent(WatchedEvent e) {
		// ZooKeeper connection-state notifications carry no path, so a null path is taken to mean
		// a session event.
		return e.getPath() == null; 
	}
	
	/**
	 * Checks whether Zk event is a node deletion event.
	 * 
	 * @param e A watched event; cannot be null
	 * @return true if event is a node deletion event
	 */
	public static boolean isNodeDeletedEvent(WatchedEvent e) {
		return e.getType().equals(Watcher.Event.EventType.NodeDeleted);
	}
	
	/**
	 * Creates a request event with a given request and result. 
	 * 
	 * @param request A request for which event will be created
	 * @param r A result of request
	 * @return A request event
	 */
	public static ZkRequestEvent createRequestEvent(ZkRequest request, ZkResult r) {
		return new ZkRequestEvent(request, r);
	}

	/**
	 * Creates a request event with a given request and exception. 
	 * 
	 * @param request A request for which event will be created
	 * @param ex An exception arisen during processing of request
	 * @return A request event
	 */
	public static ZkRequestEvent createRequestEvent(ZkRequest request, Exception ex) {
		return new ZkRequestEvent(request, ex);
	}

	
	/**
	 * Connection events become a ZkSessionEvent holding the keeper state. Node events are mapped
	 * by type and carry only the path, with null data and stat. A node event type with no mapping
	 * throws IllegalArgumentException.
	 */
	public static ZkEvent createFromWatchedEvent(WatchedEvent e) {
		
		ZkEvent newEvent;
		
		if(isConnectionEvent(e)) {
			newEvent = new ZkSessionEvent(ZkEventType.ConnectionStateChanged, e.getState());
		}
		else {
			ZkEventType newType = ZkEventType.fromEventType(e.getType());
			if(newType == null)
				throw new IllegalArgumentException("Can't map type " + e.getType());
			newEvent = new ZkNodeEvent(newType, e.getPath(), null, null);
		}
		
		return newEvent;
	}

}
