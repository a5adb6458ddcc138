/*
 * Caller-facing operations of a session: synchronous, asynchronous and batched requests, tree
 * watches and listeners for the session's own events. Each path reports failure in its own way.
 * execute throws, executeList stores the exception in that request's result, and executeAsync
 * sends it in a request event, so callers need different error handling for each.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.List;

/**
 * A session with the ZooKeeper service, as handed out by a session factory.
 */
public interface ZkSession {

	/**
	 * Runs a request on the caller's thread.
	 * 
	 * @param request A request
	 * @return Its result
	 * @throws ZkException if the request failed
	 */
	ZkResult execute(ZkRequest request);

	/**
	 * Runs a request asynchronously. The listener gets the watched events of the request and
	 * one {@link ZkRequestEvent} when it has finished.
	 * 
	 * @param request A request
	 * @param listener Receives the events of the request
	 */
	void executeAsync(ZkRequest request, ZkEventListener listener);

	/**
	 * Runs requests in order; a failed request's result carries its exception.
	 * 
	 * @param requests Requests to run
	 * @return One result per request, in the same order
	 */
	List<ZkResult> executeList(List<ZkRequest> requests);

	/**
	 * Watches the node tree below a path.
	 * 
	 * @param path Root of the watched tree
	 * @param listener Receives the data, children and deletion of every node in the tree
	 * @param name A name for the log
	 * @return A started monitor
	 */
	ZkMonitor watch(String path, ZkEventListener listener, String name);

	/**
	 * Listeners added here hear the connection state events of this session.
	 */
	void registerListener(ZkEventListener listener);

	void removeListener(ZkEventListener listener);

}
