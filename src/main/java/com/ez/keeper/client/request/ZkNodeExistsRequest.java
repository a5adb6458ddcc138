package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;
import com.ez.keeper.client.ZkException;

import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Returns node's stat object or null if node doesn't exists.
 */
public class ZkNodeExistsRequest extends ZkBaseRequest
	implements ZkAsyncRequest {

	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	/**
	 * Stat node's stat object.
	 * 
	 * @param path - Path of node being watched.
	 */
	public ZkNodeExistsRequest(String path) {
		super(path, ZkEventType.NodeStatAvailable, null);
	}


	/**
	 * Executes the request asynchronously using a StatCallback ZooKeeper
	 * callback.
	 * 
	 * @param zk - ZooKeeper instance.
	 * @param w - Watcher. Can be null.
	 * @param cb - Request callback instance.
	 * @param ctx - Callback context.
	 */
	@Override
	public void execute(
			ZooKeeper zk,
			Watcher w,
			final ZkAsyncCallback cb,
			Object ctx)
					throws Exception {
		
		AsyncCallback.StatCallback zcb = new AsyncCallback.StatCallback() {
			
			@Override
			public void processResult(int rc, String path, Object ctx,
					Stat stat) {
				
				KeeperException.Code rcCode = KeeperException.Code.get(rc);
				
				cb.done(
						new ZkResult(stat, stat,
								rcCode == KeeperException.Code.OK || rcCode == KeeperException.Code.NONODE ? null :
									ZkException.create(KeeperException.create(rcCode), 0L)), ctx);
			}
		};
		
		// A null watcher means watch=false. Otherwise the watch is set whether or not the node
		// exists.
		if (w == null) {
			zk.exists(path, false, zcb, ctx);
		} else {
			zk.exists(path, w, zcb, ctx);
		}
	}

	@Override
	public ZkResult doExecute(ZooKeeper zk, Watcher w)
			throws Exception {
		
		Stat r;
		if (w == null) {
			r = zk.exists(path, false);
		} else {
			r = zk.exists(path, w);
		}
		
		// The stat serves as both data and stat, and both are null when the node does not exist.
		return new ZkResult(r, r);
	}
}
