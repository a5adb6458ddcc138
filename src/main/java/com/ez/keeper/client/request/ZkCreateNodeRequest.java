package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Creates node in ZooKeeper.
 */
public class ZkCreateNodeRequest extends ZkBaseRequest
	implements ZkTransactionalRequest {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

	/**
	 * The key is a bit set where bit 0 means ephemeral and bit 1 means sequential. For example,
	 * ephemeral and sequential together give 1|2 = 3, which maps to EPHEMERAL_SEQUENTIAL.
	 */
	protected static Map<Integer, CreateMode> modes = new HashMap<Integer, CreateMode>() {{
		put(0, CreateMode.PERSISTENT);
		put(1, CreateMode.EPHEMERAL);
		put(2, CreateMode.PERSISTENT_SEQUENTIAL);
		put(3, CreateMode.EPHEMERAL_SEQUENTIAL);
	}};
	
	protected CreateMode mode;
	
	/**
	 * Creates a persistent, non-sequential node ih ZooKeeper.
	 * 
	 * @param path - ZooKeeper node path.
	 * @param data - Node data.
	 */
	public ZkCreateNodeRequest(String path, String data) {
		this(path, data, false, false);
	}

	/**
	 * Creates node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper node path.
	 * @param data - Node data.
	 * @param ephemeral - TRUE if node is be an ephemeral node.
	 * @param sequential - TRUE if node is to be a sequential node.
	 */
	public ZkCreateNodeRequest(
			String path, String data, boolean ephemeral, boolean sequential) {
		
		// getBytes without a charset uses the platform default encoding. Null data stays null.
		super(path, ZkEventType.RequestFinished, data != null ? data.getBytes() : null);
		mode = modes.get((ephemeral ? 1 : 0) | (sequential ? 2 : 0));
	}

	/**
	 * Creates a persistent, non-sequential node ih ZooKeeper.
	 * 
	 * @param path - ZooKeeper node path.
	 * @param data - Node data.
	 */
	public ZkCreateNodeRequest(String path, byte[] data) {
		this(path, data, false, false);
	}

	/**
	 * Creates node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper node path.
	 * @param data - Node data.
	 * @param ephemeral - TRUE if node is be an ephemeral node.
	 * @param sequential - TRUE if node is to be a sequential node.
	 */
	public ZkCreateNodeRequest(
			String path, byte[] data, boolean ephemeral, boolean sequential) {
		
		super(path, ZkEventType.RequestFinished, data);
		mode = modes.get((ephemeral ? 1 : 0) | (sequential ? 2 : 0));
	}
	
	@Override
	protected ZkResult doExecute(ZooKeeper zk, Watcher w) throws Exception {
		
		byte[] data = (byte[]) argument;

		L.debug(fmsg("Creating node: " + this.path));
		
		// Null data is sent as an empty array. For sequential modes ZooKeeper appends a counter,
		// so the returned path can differ from this.path.
		String path = zk.create(
				this.path,
				data != null ? data : new byte[0],
				ZooDefs.Ids.OPEN_ACL_UNSAFE,
				mode);
		
		L.debug(fmsg("Created node: " + path));
		
		return new ZkResult(path, null);
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) throws Exception  {
		
		byte[] data = (byte[]) argument;
		
		L.debug(fmsg("Enroll: creating node: " + path));
		
		return Collections.singletonList(
				Op.create(
						path,
						data != null ? data : new byte[0],
						ZooDefs.Ids.OPEN_ACL_UNSAFE,
						mode));
	}
	
	@Override
	public ZkResult getResult(List<OpResult> r) {
		// Exactly one result is expected because enroll contributes a single create op.
		if (r.size() == 0 || r.size() > 1) {
			throw new IllegalArgumentException("Unexpected result list size: " + r.size());
		}
		
		OpResult opr = r.get(r.size() - 1);
		// Any other result type means the op list did not come from enroll.
		if (opr instanceof OpResult.CreateResult) {
			OpResult.CreateResult opcr = (OpResult.CreateResult) opr;
			return new ZkResult(opcr.getPath(), null);
		} else {
			throw new IllegalArgumentException("Unexpected result type: " + opr.getClass());
		}
	}
}
