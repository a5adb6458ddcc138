/*
 * Owns one ZooKeeper connection and everything built on it. initialize connects, retrying network
 * errors as the policy allows, and only then starts the executor. execute runs a request on the
 * caller's thread and retries network errors as the configuration says. executeAsync either uses
 * ZooKeeper's callback calls or queues the request on the executor, and every completion passes
 * through finish as a request event. State events from the connection's watcher go through
 * onSessionEvent to the session's listeners and then the factory's. That method also handles
 * expiry, by marking the session expired or by swapping in a new connection in zk.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkEvent;
import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEvents;
import com.ez.keeper.client.ZkException;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNetworkException;
import com.ez.keeper.client.ZkSessionConfiguration;
import com.ez.keeper.client.ZkSessionImpl;
import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.request.ZkAsyncCallback;
import com.ez.keeper.client.request.ZkAsyncRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of the default factory: one ZooKeeper connection, the listeners of its events and
 * a request executor for its asynchronous requests.
 */
public class ZkDefaultSession implements ZkSessionImpl
{
    private static final Logger L = LoggerFactory.getLogger(ZkDefaultSession.class);

    private final String name;
    private final ZkDefaultSessionFactory factory;
    private final ZkSessionPolicy policy;
    private final Configuration conf;
    /**
     * Guarded by its own monitor. onSessionEvent copies it to an array before notifying, so a
     * listener can register or remove listeners during a callback.
     */
    private final Set<ZkEventListener> listeners = new HashSet<ZkEventListener>();
    /**
     * A new session holds the reference of the getSession() that created it.
     */
    private final AtomicInteger references = new AtomicInteger(1);
    /**
     * Names the session in the MDC; its text follows the current ZooKeeper session id.
     */
    private final Object mdcContextValue = new Object()
    {
        @Override
        public String toString()
        {
            // For name "s" and session id 255 this gives "s:0xff", and before any connection the
            // id part is 0x0.
            return String.format("%s:0x%x", name, getSessionId());
        }
    };
    /**
     * Must be set before initialize, which starts it, and before any executeAsync call that queues
     * a task.
     */
    private RequestExecutor executor;
    /**
     * Volatile because the watcher thread replaces it on reconnect while request threads read it.
     * It is null until initialize connects.
     */
    private volatile ZooKeeper zk;
    /**
     * Written on the watcher thread and read through isExpired on other threads, so it is
     * volatile.
     */
    private volatile boolean expired;

    public ZkDefaultSession(String name, ZkDefaultSessionFactory factory, ZkSessionPolicy policy,
            Configuration conf)
    {
        this.name = name;
        this.factory = factory;
        this.policy = policy;
        this.conf = conf;
    }

    public Object getMDCContextValue()
    {
        return mdcContextValue;
    }

    public void setRequestExecutor(RequestExecutor executor)
    {
        this.executor = executor;
    }

    /**
     * Connects, trying again on a network error only as the policy allows, then starts the
     * request executor.
     */
    public void initialize()
    {
        // When the policy allows a retry with networkRetryCount 2, attempts i=0 and 1 may fail
        // with only a warning. The third failure, at i=2, is thrown. When it does not, retries is
        // 0 and the first failure is thrown.
        int retries = policy.reconnectOnNetworkError() ? policy.networkRetryCount() : 0;
        // The loop ends as soon as connect returns a client. Any other ZkException from connect
        // leaves the loop at once.
        for(int i = 0; zk == null; i++)
        {
            try
            {
                zk = connect();
            }
            catch(ZkNetworkException ex)
            {
                if(i >= retries)
                {
                    throw ex;
                }
                L.warn("Can't connect, trying again.", ex);
            }
        }
        // The executor starts only once a connection exists.
        executor.start();
    }

    public void uninitialize()
    {
        // The executor stops first, waiting up to the connection timeout, so tasks still running
        // keep the open connection until they end.
        executor.stop(getTimeout());
        try
        {
            zk.close();
        }
        catch(InterruptedException ex)
        {
            // Restores the interrupt flag so callers higher up still see it.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isExpired()
    {
        return expired;
    }

    public int increaseReference()
    {
        return references.incrementAndGet();
    }

    public int decreaseReference()
    {
        return references.decrementAndGet();
    }

    public long getSessionId()
    {
        // Reads the volatile field once, so the null check and the call use the same client even
        // if a reconnect swaps it between them.
        ZooKeeper k = zk;
        return k == null ? 0 : k.getSessionId();
    }

    /**
     * Runs on the caller's thread; a network error is tried again as the configuration says.
     */
    public ZkResult execute(ZkRequest request)
    {
        // With a retry count of 2, a request that keeps failing on the network runs at i=0, 1 and
        // 2 with a pause after each failure but the last. The third failure is thrown. A
        // non-network error is thrown after its first attempt.
        for(int i = 0; ; i++)
        {
            try
            {
                // zk is read again on every attempt, so a retry after a reconnect uses the new
                // client.
                return request.execute(zk, null);
            }
            catch(Exception ex)
            {
                // Wraps whatever the request threw together with the current session id, so both
                // branches below deal only with ZkException.
                ZkException zex = ZkException.create(ex, getSessionId());
                if(!(zex instanceof ZkNetworkException) || i >= getRetryCount())
                {
                    throw zex;
                }
                L.debug("Network error, trying the request again.", zex);
                pause();
            }
        }
    }

    public List<ZkResult> executeList(List<ZkRequest> requests)
    {
        // Results keep the order of the input, and an empty list gives an empty list.
        List<ZkResult> results = new ArrayList<ZkResult>(requests.size());
        for(ZkRequest request : requests)
        {
            try
            {
                results.add(execute(request));
            }
            catch(ZkException ex)
            {
                // A failed request adds a result holding only the exception and does not stop the
                // rest. Other runtime exceptions still propagate.
                results.add(new ZkResult(null, null, ex));
            }
        }
        return results;
    }

    /**
     * An asynchronous request goes through ZooKeeper's own call, with a watcher that passes the
     * watched events on; any other runs on the request executor.
     */
    public void executeAsync(final ZkRequest request, final ZkEventListener listener)
    {
        // Requests that use ZooKeeper's callback calls need no executor thread.
        if(request instanceof ZkAsyncRequest)
        {
            // This watcher sends node events only to the request's listener, never to the
            // session's listeners.
            Watcher w = new Watcher()
            {
                public void process(WatchedEvent e)
                {
                    listener.notifyEvent(ZkEvents.createFromWatchedEvent(e));
                }
            };
            ZkAsyncCallback cb = new ZkAsyncCallback()
            {
                public void done(ZkResult result, Object ctx)
                {
                    finish(request, result, listener);
                }
            };
            try
            {
                ((ZkAsyncRequest)request).execute(zk, w, cb, null);
            }
            catch(Exception ex)
            {
                // A failure while sending is reported at once on the calling thread, so the
                // listener may run before executeAsync returns.
                listener.notifyEvent(ZkEvents.createRequestEvent(request, ZkException.create(ex, getSessionId())));
            }
        }
        else
        {
            executor.submit(new Runnable()
            {
                // Kept in the Runnable because putback queues this same instance again, so the
                // count survives across attempts.
                int tries = 0;

                public void run()
                {
                    ZkResult result;
                    try
                    {
                        result = request.execute(zk, null);
                    }
                    catch(Exception ex)
                    {
                        ZkException zex = ZkException.create(ex, getSessionId());
                        // tries is compared before it is incremented. With a retry count of 2 the
                        // task runs at most three times, and the third network failure becomes an
                        // error result. The pause happens on the executor thread before each
                        // putback.
                        if(zex instanceof ZkNetworkException && tries++ < getRetryCount())
                        {
                            pause();
                            executor.putback(this);
                            // Returning skips finish, so the listener hears nothing until the last
                            // attempt.
                            return;
                        }
                        // Non-network failures, and network failures past the retry count, both
                        // end as an error result.
                        result = new ZkResult(null, null, zex);
                    }
                    finish(request, result, listener);
                }
            });
        }
    }

    public ZkMonitor watch(String path, ZkEventListener listener, String name)
    {
        // The monitor is already started when it is returned, and the caller must stop it.
        ZkMonitor m = new ZkTreeMonitor(this, path, listener, name);
        m.start();
        return m;
    }

    public void registerListener(ZkEventListener listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(ZkEventListener listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }

    @Override
    public String toString()
    {
        return mdcContextValue.toString();
    }

    private void finish(ZkRequest request, ZkResult result, ZkEventListener listener)
    {
        // A result with a throwable becomes the error form of the request event, and any other
        // result becomes the success form.
        Throwable t = result.getThrowable();
        listener.notifyEvent(t == null
                ? ZkEvents.createRequestEvent(request, result)
                : ZkEvents.createRequestEvent(request, (Exception)t));
    }

    /**
     * Opens a connection and waits up to the session timeout for it.
     */
    private ZooKeeper connect()
    {
        String connectString = conf.getString(ZkSessionConfiguration.SERVER_HOST,
                ZkSessionConfiguration.SERVER_HOST_VALUE) + ":"
                + conf.getInt(ZkSessionConfiguration.SERVER_PORT, ZkSessionConfiguration.SERVER_PORT_VALUE);
        // The ZooKeeper constructor connects asynchronously, and this latch lets connect wait for
        // the first SyncConnected.
        final CountDownLatch connected = new CountDownLatch(1);
        try
        {
            ZooKeeper k = new ZooKeeper(connectString, getTimeout(), new Watcher()
            {
                public void process(WatchedEvent e)
                {
                    if(e.getState() == Watcher.Event.KeeperState.SyncConnected)
                    {
                        // The latch is counted down before onSessionEvent is called. On reconnect,
                        // that synchronized method is held by the expiring connection's thread
                        // until connect returns. Counting down first lets connect return instead
                        // of blocking on the new connection's first event.
                        connected.countDown();
                    }
                    // Every state event reaches the listeners, including the first SyncConnected,
                    // so listeners also hear the initial connect.
                    onSessionEvent(e);
                }
            });
            // Waits as long as the session timeout given to ZooKeeper. If the wait times out, the
            // half-open client is closed and a network exception follows.
            if(connected.await(getTimeout(), TimeUnit.MILLISECONDS))
            {
                L.info("Connected to {}.", connectString);
                return k;
            }
            k.close();
        }
        catch(Exception ex)
        {
            // Any failure, including an interrupted wait, is wrapped with session id 0 because no
            // session has been set up yet.
            throw ZkException.create(ex, 0);
        }
        // Reached only after a timed-out wait. As a network error, it can be retried by
        // initialize.
        throw new ZkNetworkException(0, "Can't connect to " + connectString);
    }

    /**
     * Passes the event to the session's listeners and the factory's. An expiry ends the session,
     * unless the policy says to open a new connection, which is done once the listeners know.
     * The new connection's events wait here until it has taken the old one's place.
     */
    private synchronized void onSessionEvent(WatchedEvent e)
    {
        // lost is computed once and used twice. Without reconnecting, expired is set before the
        // listeners run, so a listener that sees Expired already finds isExpired true.
        boolean lost = e.getState() == Watcher.Event.KeeperState.Expired;
        if(lost && !policy.reconnectOnSessionExpired())
        {
            expired = true;
        }

        ZkEvent event = ZkEvents.createFromWatchedEvent(e);
        ZkEventListener[] sessionListeners;
        // The copy is taken under the set's lock, but dispatch runs outside it, so a listener may
        // register or remove listeners while being notified.
        synchronized(listeners)
        {
            sessionListeners = listeners.toArray(new ZkEventListener[0]);
        }
        dispatch(sessionListeners, event);
        // Factory listeners hear each event after the session's own listeners.
        dispatch(factory.getEventListenersCopy(), event);

        // The reconnect comes after dispatch, so listeners see Expired before the new
        // SyncConnected. That SyncConnected waits on this method's lock until zk holds the new
        // client.
        if(lost && policy.reconnectOnSessionExpired())
        {
            L.info("Session expired, reconnecting...");
            try
            {
                zk = connect();
            }
            catch(ZkException ex)
            {
                L.error("Can't reconnect.", ex);
                // A failed reconnect leaves the session expired, so the factory can replace it.
                expired = true;
            }
        }
    }

    private void dispatch(ZkEventListener[] to, ZkEvent event)
    {
        for(ZkEventListener l : to)
        {
            try
            {
                // A listener that throws is logged and skipped, and the rest still get the event.
                l.notifyEvent(event);
            }
            catch(Exception ex)
            {
                L.error("Uncaught error during listener call.", ex);
            }
        }
    }

    private int getTimeout()
    {
        // Read from the configuration on every call. It serves as the ZooKeeper session timeout,
        // the connect wait and the executor stop timeout.
        return conf.getInt(ZkSessionConfiguration.CONNECTION_TIMEOUT,
                ZkSessionConfiguration.CONNECTION_TIMEOUT_VALUE);
    }

    private int getRetryCount()
    {
        // Read on every call, so both the synchronous and the asynchronous retry loops follow the
        // current configuration.
        return conf.getInt(ZkSessionConfiguration.FAILED_REQUEST_RETRY_COUNT,
                ZkSessionConfiguration.FAILED_REQUEST_RETRY_COUNT_VALUE);
    }

    private void pause()
    {
        try
        {
            // Sleeps on the calling thread: the caller's thread in execute, or an executor thread
            // for queued retries.
            Thread.sleep(conf.getInt(ZkSessionConfiguration.FAILED_REQUEST_RETRY_DELAY,
                    ZkSessionConfiguration.FAILED_REQUEST_RETRY_DELAY_VALUE));
        }
        catch(InterruptedException ex)
        {
            // An interrupt ends the pause early, and the retry then goes ahead with the flag set.
            Thread.currentThread().interrupt();
        }
    }
}
