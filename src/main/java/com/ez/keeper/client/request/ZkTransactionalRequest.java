package com.ez.keeper.client.request;

import java.util.List;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that can be enrolled in a multi.
 */
public interface ZkTransactionalRequest extends ZkRequest {

	/**
	 * @param zk - ZooKeeper instance.
	 * @return The ops that carry out this request.
	 */
	List<Op> enroll(ZooKeeper zk) throws Exception;

	/**
	 * @param r - Results of the enrolled ops.
	 * @return The request's result.
	 */
	ZkResult getResult(List<OpResult> r);

}
