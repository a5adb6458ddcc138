package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;
import com.ez.keeper.client.ZkException;

import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Returns node data.
 */
public class ZkGetDataRequest extends ZkBaseRequest
	implements ZkAsyncRequest {

	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	/**
	 * Gets node data.
	 * 
	 * @param path - Path of node being watched.
	 */
	public ZkGetDataRequest(String path) {
		super(path, ZkEventType.NodeDataAvailable, null);
	}


	/**
	 * Executes the request asynchronously using a DataCallback ZooKeeper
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
		
		AsyncCallback.DataCallback zcb = new AsyncCallback.DataCallback() {
			
			@Override
			public void processResult(int rc, String path, Object ctx,
					byte[] data, Stat stat) {
				
				// A non-OK return code is delivered to cb as a ZkException inside the result, not
				// thrown.
				cb.done(
						new ZkResult(data, stat,
								rc == KeeperException.Code.OK.intValue() ? null :
									ZkException.create(KeeperException.create(KeeperException.Code.get(rc)), 0L)), ctx);
			}
		};

		// A null watcher means watch=false, so neither a custom nor the default watcher is
		// registered.
		if (w == null) {
			zk.getData(path, false, zcb, ctx);
		} else {
			zk.getData(path, w, zcb, ctx);
		}
	}

	@Override
	public ZkResult doExecute(ZooKeeper zk, Watcher w)
			throws Exception {
		
		// getData fills this stat, so the result carries both the bytes and the node's metadata.
		Stat stat = new Stat();
		byte[] r;
		if (w == null) {
			r = zk.getData(path, false, stat);
		} else {
			r = zk.getData(path, w, stat);
		}
		
		return new ZkResult(r, stat);
	}
}
