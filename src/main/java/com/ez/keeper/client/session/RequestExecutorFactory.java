package com.ez.keeper.client.session;

/**
 * Creates the request executor of a new session.
 */
public interface RequestExecutorFactory
{
    /**
     * @param mdcContextProvider The session's MDC value; its toString() names the session
     * @return A request executor
     */
    RequestExecutor create(Object mdcContextProvider);
}
