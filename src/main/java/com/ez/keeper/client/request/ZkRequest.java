package com.ez.keeper.client.request;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that a session runs against ZooKeeper.
 */
public interface ZkRequest {

	/**
	 * Runs the request synchronously.
	 * 
	 * @param zk - ZooKeeper instance.
	 * @param w - Watcher. Can be null.
	 * @return The request's result.
	 */
	ZkResult execute(ZooKeeper zk, Watcher w) throws Exception;

}
