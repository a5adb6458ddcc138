/*
 * Completion callback, where ctx is the object given when the request was sent.
 */
package com.ez.keeper.client.request;

/**
 * Receives the result of an asynchronous request; a failure is the result's throwable.
 */
public interface ZkAsyncCallback {

	void done(ZkResult result, Object ctx);

}
