/*
 * Holds the node path, argument and result event type that single-node requests share. execute
 * passes straight to doExecute, which each subclass supplies, with the same ZooKeeper client and
 * watcher. fmsg prefixes a message with the concrete class name for logs.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the requests on one node.
 */
public abstract class ZkBaseRequest implements ZkRequest {

	protected final Logger L = LoggerFactory.getLogger(getClass());

	protected String path;

	protected Object argument;

	/**
	 * Fixed at construction; tells which event kind reports this request's result.
	 */
	private ZkEventType finishEventType;

	/**
	 * @param path - ZooKeeper node path.
	 * @param finishEventType - Type of the event that reports the result.
	 * @param argument - The request's argument, such as node data.
	 */
	public ZkBaseRequest(String path, ZkEventType finishEventType, Object argument) {
		this.path = path;
		this.finishEventType = finishEventType;
		this.argument = argument;
	}

	public String getPath() {
		return path;
	}

	public ZkEventType getFinishEventType() {
		return finishEventType;
	}

	@Override
	public ZkResult execute(ZooKeeper zk, Watcher w) throws Exception {
		return doExecute(zk, w);
	}

	protected abstract ZkResult doExecute(ZooKeeper zk, Watcher w) throws Exception;

	/**
	 * For a ZkGetDataRequest, fmsg("no node") gives "ZkGetDataRequest: no node".
	 */
	protected String fmsg(String msg) {
		return String.format("%s: %s", getClass().getSimpleName(), msg);
	}

}
