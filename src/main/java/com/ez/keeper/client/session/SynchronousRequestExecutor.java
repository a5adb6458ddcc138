/*
 * Runs requests on the calling thread at the moment they are queued, with no worker thread. Each
 * submit or putback call adds to the list and then immediately runs one entry through step. stop
 * only aborts whatever is still listed, and start does nothing.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.log4j.Loggers;

import java.util.LinkedList;

import org.slf4j.Logger;

public class SynchronousRequestExecutor implements RequestExecutor
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n5737-B16\n\u00c2\u00a9 Copyright Northwind Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n";
    private static final Logger L = Loggers.getLogger(SynchronousRequestExecutor.class);

    LinkedList<Runnable> reqs = new LinkedList<Runnable>();

    public SynchronousRequestExecutor(Object mdcContextProvider)
    {
    }

    public void start()
    {
    }

    public void stop(Integer timeout)
    {
        cleanQueue();
    }

    public void putback(Runnable r)
    {
        // Puts the request at the head of the list, but step takes from the tail, so it runs now
        // only if the list held nothing else.
        reqs.add(0, r);
        step();
    }

    public void submit(Runnable r)
    {
        reqs.add(r);
        step();
    }

    private boolean step()
    {
        Runnable r = null;
        if(reqs.size() > 0)
        {
            // Takes the newest entry at the tail; since every enqueue calls step at once, the list
            // normally holds that one request.
            r = reqs.removeLast();
        }

        L.trace("Running request...");
        try
        {
            r.run();
            L.trace("Request done.");
        }
        catch(Exception e)
        {
            // Thread.interrupted clears the flag while checking it, so the flag is set again after
            // aborting to keep the interrupt visible to callers.
            if(Thread.interrupted())
            {
                L.debug("Interrupted.", e);
                callAbort(r);
                Thread.currentThread().interrupt();
            }
            else
            {
                L.error("Uncaught error.", e);
            }
        }

        return r != null;
    }

    /**
     * Hook for subclasses that is called for each request that is dropped or interrupted; the base
     * version ignores it.
     */
    protected void onAbort(Runnable r)
    {
    }

    private void callAbort(Runnable r)
    {
        L.debug("Aborting request: " + r);
        try
        {
            // Exceptions from the hook are logged and swallowed, so one failing abort cannot stop
            // cleanQueue from reaching the remaining requests.
            onAbort(r);
        }
        catch(Exception ex)
        {
            L.error("Unexpected error while aborting request: " + r.toString(), ex);
        }
    }

    private void cleanQueue()
    {
        L.info("Pending requests... canceling them.");
        if(reqs.size() > 0)
        {
            for(Runnable r : reqs)
            {
                callAbort(r);
            }

            reqs.clear();
        }
    }
}
