/*
 * Runs submitted tasks between start and stop. A task that must retry is handed back through
 * putback rather than submitted again.
 */
package com.ez.keeper.client.session;

/**
 * Runs a session's asynchronous requests.
 */
public interface RequestExecutor
{
    void start();

    /**
     * @param timeout How long to wait for running requests, in ms; null waits without limit
     */
    void stop(Integer timeout);

    void submit(Runnable r);

    /**
     * Queues a request again, as for a retry.
     */
    void putback(Runnable r);
}
