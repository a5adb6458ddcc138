package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;
import com.ez.keeper.client.ZkException;

import java.util.List;

import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Returns node's children.
 */
public class ZkGetChildrenRequest extends ZkBaseRequest
	implements ZkAsyncRequest {

	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	/**
	 * Gets children of the node.
	 * 
	 * @param path - Path of node being watched.
	 */
	public ZkGetChildrenRequest(String path) {
		super(path, ZkEventType.NodeChildrenAvailable, null);
	}


	/**
	 * Executes the request asynchronously using a Children2Callback ZooKeeper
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
		
		AsyncCallback.Children2Callback zcb = new AsyncCallback.Children2Callback() {
			
			@Override
			public void processResult(int rc, String path, Object ctx,
					List<String> children, Stat stat) {
				
				// A non-OK return code becomes a ZkException stored in the result instead of being
				// thrown from ZooKeeper's callback thread.
				cb.done(
						new ZkResult(children, stat,
								rc == KeeperException.Code.OK.intValue() ? null :
									ZkException.create(KeeperException.create(KeeperException.Code.get(rc)), 0L)), ctx);
			}
		};

		// A null watcher selects the boolean overload with false, so no watch is set, not even the
		// default watcher.
		if (w == null) {
			zk.getChildren(path, false, zcb, ctx);
		} else {
			zk.getChildren(path, w, zcb, ctx);
		}
	}

	@Override
	public ZkResult doExecute(ZooKeeper zk, Watcher w)
			throws Exception {
		
		// getChildren fills this stat, and it is returned alongside the child list.
		Stat stat = new Stat();
		List<String> r;
		if (w == null) {
			r = zk.getChildren(path, false, stat);
		} else {
			r = zk.getChildren(path, w, stat);
		}
		
		return new ZkResult(r, stat);
	}
}
