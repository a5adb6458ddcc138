/*
 * Runs queued requests in order on a single worker thread that the executor owns. start wraps the
 * loop through MDCLoggingProxy with the context provider and starts the thread. submit and putback
 * add under the guard monitor and notify the worker. stop sets the canceling flag, interrupts the
 * worker and waits on guard until the worker's exit path sets Canceled and calls notifyAll. The
 * lifecycle must run in order, Created to Started to Stopped, and start, stop, submit and putback
 * throw IllegalStateException outside their expected state.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.log4j.Loggers;
import com.ez.keeper.client.log4j.MDCLoggingProxy;

import java.util.LinkedList;

import org.slf4j.Logger;

public class ThreadRequestExecutor implements RequestExecutor
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n5737-B16\n\u00c2\u00a9 Copyright Northwind Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n";
    private static final Logger L = Loggers.getLogger(ThreadRequestExecutor.class);
    private static enum State
    {
        Created,
        Started,
        Canceling,
        Canceled,
        Stopped
    }

    /**
     * Pending requests, shared between callers and the worker; every access holds guard.
     */
    LinkedList<Runnable> reqs;
    State state = State.Created;
    Thread t;
    final Object guard = new Object();
    /**
     * Read by the worker under guard at the top of each loop turn. Setting it makes the worker
     * return before taking another request, even when requests are still queued.
     */
    volatile boolean canceling;
    
	Object mdcContextProvider;
    
    public ThreadRequestExecutor(Object mdcContextProvider)
    {
        reqs = new LinkedList<Runnable>();
        
    	this.mdcContextProvider = mdcContextProvider;
    }

    public void start()
    {
        synchronized(guard)
        {
            if(state != State.Created)
            {
                throw new IllegalStateException(
                    "Expected " + State.Created + " but found " + state);
            }

            Runnable r = MDCLoggingProxy.createProxy
            	(
            		new Runnable()
            		{
                        public void run()
                        {
                            ThreadRequestExecutor.this.runLoop();
                        }
            		},
            		Runnable.class,
            		"ezkid",
            		mdcContextProvider
            	);
            
            t = new Thread(r, "RequestExecutor");
            state = State.Started;
            t.start();
        }
    }

    public void stop()
    {
        this.stop(null);
    }

    public void stop(Integer timeout)
    {
        synchronized(guard)
        {
            if(state != State.Started)
            {
                throw new IllegalStateException(
                    "Expected " + State.Started + " but found " + state);
            }

            canceling = true;
            state = State.Canceling;

            // Wakes the worker if it is blocked in guard.wait or inside a running request; a
            // request that throws while interrupted is then aborted.
            t.interrupt();

            try
            {
                if(timeout != null)
                {
                    // Waits in milliseconds and releases guard so the worker can take it to
                    // finish. A timeout of 0 waits with no limit, as Object.wait does.
                    guard.wait(timeout);
                }
                else
                {
                    guard.wait();
                }
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }

            // If the wait ended before the worker reached its final step, for example after a
            // timeout, a warning is logged and the executor is still marked Stopped.
            if(state != State.Canceled)
            {
                L.warn("Can't stop thread.");
            }

            state = State.Stopped;
        }
    }

    public void putback(Runnable r)
    {
        synchronized(guard)
        {
            if(state != State.Started)
            {
                throw new IllegalStateException(
                    "Expected " + State.Started + " but found " + state);
            }

            // Index 0 puts the request ahead of everything already queued, so the worker takes it
            // next.
            reqs.add(0, r);
            guard.notify();
        }
    }

    public void submit(Runnable r)
    {
        synchronized(guard)
        {
            if(state != State.Started)
            {
                throw new IllegalStateException(
                    "Expected " + State.Started + " but found " + state);
            }

            reqs.add(r);
            guard.notify();
        }
    }

    /**
     * The worker calls this after its loop ends, so pending requests are aborted on that thread.
     * It then marks the state Stopped and clears the thread reference, but runLoop overwrites the
     * state with Canceled right after.
     */
    public void cleanQueue()
    {
        synchronized(guard)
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

            onThreadStopped();
        }
    }

    private void runStep(Integer count, boolean block)
    {
        // A null count means the loop repeats until canceling is seen; a number limits it to that
        // many turns, empty or not.
        for(int i = 0; count == null || i < count; i++)
        {
            Runnable r = null;
            synchronized(guard)
            {
                if(canceling)
                {
                    L.debug("Executor closing, aborting thread.");
                    return;
                }

                if(reqs.size() > 0)
                {
                    r = reqs.removeFirst();
                }

                if(r == null && block)
                {
                    try
                    {
                        // An empty queue waits here until submit, putback or notifyAll wakes it.
                        // An interrupt is only logged, because the next turn checks canceling
                        // anyway.
                        guard.wait();
                    }
                    catch(InterruptedException e)
                    {
                        L.trace("Interrupted.", e);
                    }
                }
            }

            // The request runs outside guard, so callers can keep adding work while it executes.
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
        }
    }

    private void runLoop()
    {
        runStep(null, true);
        cleanQueue();

        synchronized(guard)
        {
            // Setting Canceled and calling notifyAll is what lets a waiting stop call return and
            // see a normal shutdown.
            state = State.Canceled;
            guard.notifyAll();
        }
    }

    /**
     * Hook for subclasses that is called for each aborted request; the default ignores it.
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

    private void onThreadStopped()
    {
        state = State.Stopped;
        t = null;
    }
}
