package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Deletes a node in ZooKeeper.
 */
public class ZkDeleteNodeRequest extends ZkBaseRequest
	implements ZkTransactionalRequest {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
			
	/**
	 * Null means no version check and is sent as -1, which ZooKeeper accepts for any version.
	 */
	protected Integer version;

	/**
	 * Creates delete node request.
	 * 
	 * @param path - Node path.
	 */
	public ZkDeleteNodeRequest(String path) {
		this(path, null);
	}

	/**
	 * Creates delete node request.
	 * 
	 * @param path - Node path.
	 * @param version - Expected version. Note: ZooKeeper will fail the 
	 *   result in case version doesn't match the expectation. 
	 */
	public ZkDeleteNodeRequest(String path, Integer version) {
		super(path, ZkEventType.RequestFinished, null);
		this.version = version;
	}
	
	@Override
	protected ZkResult doExecute(ZooKeeper zk, Watcher w) throws Exception {

		// A missing node or a version mismatch surfaces as a KeeperException from delete.
		zk.delete(path, version != null ? version : -1);
		
		return new ZkResult(null, null);
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) {
		L.debug(fmsg("Enroll: delete node: " + path));		
		return Collections.singletonList(Op.delete(path, version != null ? version : -1));
	}
	
	@Override
	public ZkResult getResult(List<OpResult> r) {
		// Delete yields no path or stat, so the result is empty whatever r holds.
		return new ZkResult(null, null);
	}
}
