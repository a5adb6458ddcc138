/*
 * Holds requests until the owner drives them by calling step, so each request runs on whatever
 * thread calls step. submit and putback only add to the list, and stop aborts and clears what
 * remains.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.log4j.Loggers;

import java.util.LinkedList;

import org.slf4j.Logger;

public class WheelRequestExecutor implements RequestExecutor
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n5737-B16\n\u00c2\u00a9 Copyright Northwind Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n";
    private static final Logger L = Loggers.getLogger(WheelRequestExecutor.class);

    LinkedList<Runnable> reqs = new LinkedList<Runnable>();
    String name;

    public WheelRequestExecutor(String name)
    {
        this.name = name;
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
        // Adds at the head; since step takes from the tail, a put-back request runs after all
        // others that are queued.
        reqs.add(0, r);
    }

    public void submit(Runnable r)
    {
        reqs.add(r);
    }

    /**
     * Runs at most one request and returns true if one ran. With an empty list and block set, it
     * parks the calling thread until it is interrupted, sets the interrupt flag again and returns
     * false.
     */
    public boolean step(boolean block)
    {
        Runnable r = null;
        if(reqs.size() > 0)
        {
            // The tail holds the most recently submitted request, so requests run newest first.
            r = reqs.removeLast();
        }

        if(r == null && block)
        {
            try
            {
                // Nobody else can notify this monitor, so this waits until the thread is interrupted
                Object g = new Object();
                synchronized(g)
                {
                    g.wait();
                }
            }
            catch(InterruptedException e)
            {
                L.debug("Interrupted.", e);
                Thread.currentThread().interrupt();
            }
        }

        if(r != null)
        {
            L.trace("Running request...");
            try
            {
                r.run();
                L.trace("Request done.");
            }
            catch(Exception e)
            {
                // Thread.interrupted clears the flag, so it is set again after the abort hook
                // runs.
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
        }

        return r != null;
    }

    /**
     * Hook for subclasses that is called for each dropped or interrupted request; the default
     * ignores it.
     */
    protected void onAbort(Runnable r)
    {
    }

    private void callAbort(Runnable r)
    {
        L.debug("Aborting request: " + r);
        try
        {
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
