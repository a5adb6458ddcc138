package com.ez.keeper.client.request;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that can run through ZooKeeper's asynchronous calls.
 */
public interface ZkAsyncRequest extends ZkRequest {

	/**
	 * Sends the request; its result reaches the callback.
	 * 
	 * @param zk - ZooKeeper instance.
	 * @param w - Watcher. Can be null.
	 * @param cb - Request callback instance.
	 * @param ctx - Callback context.
	 */
	void execute(ZooKeeper zk, Watcher w, ZkAsyncCallback cb, Object ctx) throws Exception;

}
