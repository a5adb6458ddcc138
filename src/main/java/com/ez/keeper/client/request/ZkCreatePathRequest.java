package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * It creates a full path in ZooKeeper (disregarding what's already there)
 * using data. Updates node data if it exists.
 * <p>
 * Only the last path element can be ephemeral or sequential. All non-existing
 * parent elements of the path will be persistent and non-sequential. The
 * provided data will be put in the last path element.
 */
public class ZkCreatePathRequest extends ZkCreateNodeRequest 
	implements ZkTransactionalRequest {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	/**
	 * Creates a persistent, non-sequential path/node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper path.
	 * @param data - Node data.
	 */
	public ZkCreatePathRequest(String path, String data) {
		this(path, data, false, false);
	}
	
	/**
	 * Creates a path/node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper path.
	 * @param data - Node data.
	 * @param ephemeral - TRUE if node is be an ephemeral node.
	 * @param sequential - TRUE if node is to be a sequential node.
	 */
	public ZkCreatePathRequest(
			String path, String data, boolean ephemeral, boolean sequential) {
		super(path, data, ephemeral, sequential);
	}

	/**
	 * Creates a path/node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper path.
	 * @param data - Node data.
	 * @param ephemeral - TRUE if node is be an ephemeral node.
	 * @param sequential - TRUE if node is to be a sequential node.
	 */
	public ZkCreatePathRequest(
			String path, byte[] data, boolean ephemeral, boolean sequential) {
		super(path, data, ephemeral, sequential);
	}

	/**
	 * Creates a persistent, non-sequential path/node in ZooKeeper.
	 * 
	 * @param path - ZooKeeper path.
	 * @param data - Node data.
	 */
	public ZkCreatePathRequest(String path, byte[] data) {
		this(path, data, false, false);
	}
	
	@Override
	protected ZkResult doExecute(ZooKeeper zk, Watcher w) throws Exception {
		
		if (!ZkPath.validate(path)) {
			throw new IllegalArgumentException("Path is not absolute: " + path);
		}
		
		if (!ZkPath.isAbsolute(path)) {
			throw new IllegalArgumentException("Path is not absolute: " + path);
		}
		
		// All creates and the final setData go into one multi, so either every missing node is
		// written or none is.
		List<Op> opList = enroll(zk, w);
		
		// The last op always concerns the final path element, so its result describes the
		// requested node.
		return getLastResult(zk.multi(opList));
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) throws Exception {
		// Transactional callers get the same op list, built without a watcher.
		return enroll(zk, null);
	}
	
	@Override
	public ZkResult getResult(List<OpResult> r) {
		// An empty list is rejected here, whereas getLastResult returns null for it.
		if (r.size() == 0) {
			throw new IllegalArgumentException("Unexpected result list size: " + r.size());
		}
		
		return getLastResult(r);
	}
	
	private List<Op> enroll(ZooKeeper zk, Watcher w) throws Exception {

		byte[] data = (byte[]) argument;
		
		List<Op> ops = new ArrayList<>();
		
		if (!ZkPath.validate(path)) {
			throw new IllegalArgumentException("Path is not absolute: " + path);
		}
		
		if (!ZkPath.isAbsolute(path)) {
			throw new IllegalArgumentException("Path is not absolute: " + path);
		}

		L.debug(fmsg("Enroll: creating path: " + path));
		
		// A single segment is the root path and produces no ops. Otherwise segs[0] is the starting
		// prefix and each later segment extends it by one level.
		String[] segs = ZkPath.split(path);
		if (segs.length == 1) {
			L.warn(fmsg("Nothing to do for root path."));
		} else {
			String currPath = segs[0];
			for (int i = 1; i < segs.length; i++) {
			
				boolean exists = false;

				currPath = ZkPath.join(currPath, segs[i]);
				
				// Existence is checked at enroll time without a watch, and the ops are built from
				// that snapshot.
				exists = zk.exists(currPath, null) != null;
				
				boolean last = i == segs.length - 1;
				
				if (!exists) {
					L.debug(fmsg("Enroll: create path: " + currPath));
					
					// Only the last node gets the data and the requested mode. Missing parents are
					// created persistent with empty data.
					ops.add(Op.create(
							currPath,
							last && data != null ? data : new byte[0],
							ZooDefs.Ids.OPEN_ACL_UNSAFE,
							last ? mode : CreateMode.PERSISTENT));
					
				} else if (last) {
					L.trace(fmsg("Path exists, setting data: " + currPath));
					// Version -1 overwrites the data whatever the node's current version is.
					ops.add(Op.setData(currPath, data == null ? new byte[0] : data, -1));
				} else {
					L.trace(fmsg("Skip existing path: " + currPath));
				}
			}
		}
		
		return ops;
	}
	
	private ZkResult getLastResult(List<OpResult> r) {
		if (r.size() > 0) {
			OpResult opr = r.get(r.size() - 1);
			if (opr instanceof OpResult.CreateResult) {
				OpResult.CreateResult opcr = (OpResult.CreateResult) opr;
				return new ZkResult(opcr.getPath(), null);
			} else if (opr instanceof OpResult.SetDataResult){
				// A setData result carries no path, so the request's own path is returned.
				return new ZkResult(path, null);
			} else {
				throw new IllegalArgumentException("Unexpected result type: " + opr.getClass());
			}
		} else {
			// Null is returned when no ops ran, as happens for the root path.
			return null;
		}
	}
	
}
