/*
 * Creates one ThreadRequestExecutor per call and passes the session's MDC value on to it
 * unchanged.
 */
package com.ez.keeper.client.session;

/**
 * Gives each session a {@link ThreadRequestExecutor}.
 */
public class ThreadRequestExecutorFactory implements RequestExecutorFactory
{
    public RequestExecutor create(Object mdcContextProvider)
    {
        return new ThreadRequestExecutor(mdcContextProvider);
    }
}
