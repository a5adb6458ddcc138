/*
 * Mirrors a subtree into an in-memory map keyed by absolute path, where each entry holds a node's
 * data and its children list. On first use it walks the tree with batched get-data and
 * get-children requests, then registers a watch whose callbacks feed the same handle methods.
 * Those handle methods store a value only when it is new or has a higher version, and return an
 * event that the caller passes to every listener. Public methods and watch callbacks synchronize
 * on the instance, which serializes all access to the map. A state field gates every call: reads
 * are refused until initialization has succeeded, and nothing works after destroy.
 */
package com.ez.keeper.client.cache;

import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNoSuchNodeException;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a simple data cache based on ZooKeeper watches.
 * 
 * <p>
 * The simplest way to use the cache is shown here:
 * <code>LocalCache c = LocalCache.create(session, "/myapp", "myCache");</code>
 * </p>
 */
public class LocalCache
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";

    private static final Logger L = LoggerFactory.getLogger(LocalCache.class);
    private final ZkSession session;
    private final String cacheName;
    private final String nodePath;
    /**
     * Plain HashMap, so every access must hold the instance lock; all methods that touch it are
     * synchronized or are called only from synchronized methods.
     */
    private final Map<String, CacheEntry> entries;
    private final Set<CacheListener> listeners;
    /**
     * Monitor returned by the watch; it is set only after the initial fetch succeeds and is
     * stopped on destroy.
     */
    private ZkMonitor m;

    /**
     * Defines the optional parameters for the executing a request.
     */
    public static class Flags
    {
        /**
         * No flags.
         */
        public static final int NONE = 0x00;
        /**
         * Indicates the need to refresh the content.
         */
        public static final int REFRESH_CONTENT = 0x01;
    }

    /**
     * Created means not yet loaded, or reset after a failed load; Initializing is held only while
     * ensureInitialized runs; Destroyed is final.
     */
    private enum State
    {
        Created, Initialized, Initializing, Destroyed
    };

    private State state = State.Created;

    /**
     * Creates a new instance of the {@link LocalCache} class.
     * 
     * @param session
     *            The ZooKeeper session.
     * @param nodePath
     *            Path to the root node of the cached tree.
     * @param cacheName
     *            The cache name.
     */
    public static LocalCache create(ZkSession session, String nodePath,
            String cacheName)
    {
        return new LocalCache(session, nodePath, cacheName);
    }

    /**
     * Initializes a new instance of the {@link LocalCache} class.
     * 
     * <p>
     * This constructor is internal only.
     * </p>
     * 
     * @param session
     *            The ZooKeeper session.
     * @param nodePath
     *            Path to the root node of the cached tree.
     * @param cacheName
     *            The cache name.
     */
    private LocalCache(ZkSession session, String nodePath, String cacheName)
    {
        this.session = session;
        this.cacheName = cacheName;
        this.nodePath = nodePath;
        entries = new HashMap<>();
        // Each notification loop walks a snapshot, so a listener may register or unregister
        // listeners from its own callback.
        listeners = new CopyOnWriteArraySet<>();
        // Failures are logged and swallowed inside ensureInitialized, so the constructor returns
        // even when the tree can't be read; the state stays Created and the next read retries the
        // load.
        ensureInitialized();

        L.info("Cache created.");
    }

    /**
     * Registers a new listener for cache changes.
     * 
     * @param l
     *            The listener object.
     */
    public synchronized void registerListener(CacheListener l)
    {
        if (state == State.Destroyed)
        {
            throw new IllegalStateException("Cached destroyed.");
        }

        // The set ignores a listener that is already registered, so registering the same object
        // twice still gives one callback per event.
        listeners.add(l);
    }

    /**
     * Unregisters a cache listener.
     * 
     * @param l
     *            The listener object.
     */
    public synchronized void unregisterListener(CacheListener l)
    {
        if (state == State.Destroyed)
        {
            throw new IllegalStateException("Cached destroyed.");
        }

        listeners.remove(l);
    }

    /**
     * Gets the data for the node.
     * 
     * @param nodePath
     *            The node path as a file system path like "/myapp/masters",
     *            where absolute path is expected.
     * @return The node data or null if node is not cached.
     */
    public synchronized CacheDataEntry getData(String nodePath)
    {
        return getData(nodePath, Flags.NONE);
    }

    /**
     * Gets the data for the node.
     * 
     * @param nodePath
     *            The node path as a file system path like "/myapp/masters",
     *            where absolute path is expected.
     * @param flags
     *            The request flags.
     * @return The node data or null if node is not cached.
     */
    public synchronized CacheDataEntry getData(String nodePath, int flags)
    {
        if (state == State.Destroyed)
        {
            throw new IllegalStateException("Cached destroyed.");
        }

        // Retries a failed earlier load; if that retry also fails, the state is back at Created
        // and the check below throws.
        ensureInitialized();

        if (state != State.Initialized)
        {
            throw new CacheException(
                    1,
                    "Initialization pending.");
        }

        CacheDataEntry res = null;
        // The lookup happens before the optional refresh and is repeated after it, because the
        // refresh may replace the entry or remove it when the node no longer exists.
        CacheEntry entry = entries.get(nodePath);

        // Flags is tested as a bit mask, so REFRESH_CONTENT combined with other bits still
        // triggers a refresh.
        if ((flags & Flags.REFRESH_CONTENT) > 0)
        {
            // Fetches only the node data; a missing node drops the whole entry, children included.
            fetch(nodePath, true, false);
            entry = entries.get(nodePath);
        }

        if (entry != null)
        {
            // An entry created from a children notification alone has no data yet, so this can be
            // null even for a cached path.
            res = entry.data;
        }

        return res;
    }

    /**
     * Gets the children of a node.
     * 
     * @param nodePath
     *            The node path as a file system path like "/myapp/masters",
     *            where absolute path is expected.
     * @return The children nodes in the specified path.
     */
    public synchronized CacheChildrenEntry getChildren(String nodePath)
    {
        return getChildren(nodePath, Flags.NONE);
    }

    /**
     * Gets the children of a node.
     * 
     * @param nodePath
     *            The node path as a file system path like "/myapp/masters",
     *            where absolute path is expected.
     * @param flags
     *            The request flags.
     * @return The children nodes in the specified path.
     */
    public synchronized CacheChildrenEntry getChildren(String nodePath,
            int flags)
    {
        if (state == State.Destroyed)
        {
            throw new IllegalStateException("Cached destroyed.");
        }

        // Same load-retry and refresh handling as getData, but only the children list is re-read
        // on refresh.
        ensureInitialized();

        if (state != State.Initialized)
        {
            throw new CacheException(
                    1,
                    "Initialization pending.");
        }

        CacheChildrenEntry res = null;
        CacheEntry entry = entries.get(nodePath);

        if ((flags & Flags.REFRESH_CONTENT) > 0)
        {
            fetch(nodePath, false, true);
            entry = entries.get(nodePath);
        }

        if (entry != null)
        {
            res = entry.children;
        }

        return res;
    }

    /**
     * Destroys the cache.
     * 
     * <p>
     * All the entries are removed and the monitor is stopped before this call
     * returns.
     * </p>
     */
    public synchronized void destroy()
    {
        if (state != State.Destroyed)
        {
            try
            {
                // The map is cleared before the monitor is stopped, so a callback still queued on
                // the instance lock sees Destroyed and returns without touching it.
                entries.clear();

                if (m != null)
                {
                    try
                    {
                        m.stop();
                    }
                    catch (Exception ex)
                    {
                        L.error("Can't stop monitor.", ex);
                    }
                }
            }
            finally
            {
                // Set in finally, so the cache counts as destroyed even if clearing or stopping
                // throws; later public calls throw IllegalStateException and callbacks are
                // ignored.
                state = State.Destroyed;
                L.info("Cache destroyed.");
            }
        }
    }

    /**
     * Loads the tree and starts watching it, only when the state is Created; reentrant calls
     * during loading see Initializing and return at once.
     */
    private synchronized void ensureInitialized()
    {
        if (state == State.Created)
        {
            // Marked before the load so that nested calls made while loading don't start a second
            // load.
            state = State.Initializing;

            try
            {
                // Loads the tree before the watch is registered; callbacks that arrive afterwards
                // are still filtered by version, so stale values don't overwrite newer ones.
                fetchData();

                // Observe changes on the cached node tree.
                this.m = session.watch(
                        nodePath,
                        new ZkEventListenerAdapter()
                        {
                            @Override
                            public void notifyNodeDeleted(ZkNodeEvent event)
                            {
                                onNodeDeleted(event.getPath());
                            }

                            @Override
                            public void notifyNodeDataAvailable(
                                    ZkNodeEvent nodeEvent)
                            {
                                // Data events use the data version and the modification
                                // transaction id, matching what the initial fetch stores for data.
                                Stat stat = nodeEvent.getStat();
                                byte[] data = (byte[]) nodeEvent.getData();
                                onNodeDataAvailable(
                                        nodeEvent.getPath(),
                                        data,
                                        stat.getVersion(),
                                        stat.getMzxid());
                            }

                            @Override
                            public void notifyChildrenAvailable(
                                    ZkNodeEvent nodeEvent)
                            {
                                // Children events use the children version and the creation
                                // transaction id, the same pair fetchData stores for children.
                                Stat stat = nodeEvent.getStat();
                                @SuppressWarnings("unchecked")
                                List<String> children = (List<String>) nodeEvent
                                        .getData();
                                onChildrenAvailable(
                                        nodeEvent.getPath(),
                                        children,
                                        stat.getCversion(),
                                        stat.getCzxid());
                            }

                        },
                        cacheName);

                // Reached only when both the fetch and the watch registration succeed.
                state = State.Initialized;
            }
            catch (Exception ex)
            {
                // Any failure, including the RuntimeException from fetchData, is handled here
                // rather than passed to the caller.
                L.error("Can't initialize the cache.", ex);

                if (m != null)
                {
                    try
                    {
                        m.stop();
                    }
                    catch (Exception ex2)
                    {
                        L.error("Can't stop monitor.", ex2);
                    }
                }

                // Partial results are discarded and the state is reset, so the next read starts
                // the load again from an empty map.
                entries.clear();
                state = State.Created;
            }
        }
    }

    /**
     * Re-reads one node on demand for a refresh request. The events returned by the handlers are
     * dropped here, so a refresh updates the map without notifying listeners.
     */
    private void fetch(String node, boolean fetchData, boolean fetchChildren)
    {
        ZkResult result = null;

        if (fetchData)
        {
            try
            {
                result = session.execute(new ZkGetDataRequest(node));
                // Goes through the same version check as watch events, so a refresh that returns
                // the version already cached leaves the entry unchanged.
                handleNodeDataAvailable(
                        node,
                        (byte[]) result.getData(),
                        result.getStat().getVersion(),
                        result.getStat().getMzxid());
            }
            catch (ZkNoSuchNodeException ex)
            {
                L.debug("Node not found: " + node);
                // The node no longer exists, so its whole cached entry is removed.
                handleNodeDeleted(node);
            }
        }

        if (fetchChildren)
        {
            try
            {
                result = session.execute(new ZkGetChildrenRequest(node));
                @SuppressWarnings("unchecked")
                List<String> children = (List<String>) result.getData();
                handleChildrenAvailable(
                        node,
                        children,
                        result.getStat().getCversion(),
                        result.getStat().getCzxid());
            }
            catch (ZkNoSuchNodeException ex)
            {
                L.debug("Node not found: " + node);
                handleNodeDeleted(node);
            }

        }
    }

    /**
     * Walks the subtree from the root in rounds. Each round sends one batch holding a data request
     * and a children request for every node found in the previous round, so the tree is fetched
     * level by level. Listeners are notified only after the whole walk has finished.
     */
    private void fetchData()
    {
        // Holds paths found but not yet requested; it is fully drained into the batch before each
        // request round.
        Stack<String> stack = new Stack<>();
        LinkedList<CacheEvent> events = new LinkedList<>();
        ArrayList<ZkRequest> requests = new ArrayList<>();
        stack.push(nodePath);

        // The loop ends when no paths are waiting and no batch is pending. For a root with
        // children [a, b], round one fetches the root and round two fetches both children.
        while (!stack.isEmpty() || requests.size() > 0)
        {
            if (requests.size() > 0)
            {
                // Results are read by the same index as requests, so result i answers request i.
                List<ZkResult> results = session.executeList(requests);

                for (int i = 0; i < requests.size(); i++)
                {
                    ZkRequest request = requests.get(i);
                    ZkResult result = results.get(i);
                    Throwable ex = result.getThrowable();

                    // A node deleted between being listed and being read is skipped; any other
                    // error aborts the whole load.
                    if (ex != null && !(ex instanceof ZkNoSuchNodeException))
                    {
                        throw new RuntimeException("Can't fetch data.", ex);
                    }

                    // A skipped missing node gets no entry and no event.
                    if (ex == null)
                    {
                        if (request instanceof ZkGetDataRequest)
                        {
                            String node = ((ZkGetDataRequest) request).getPath();
                            CacheEvent event = handleNodeDataAvailable(node,
                                    (byte[]) result.getData(),
                                    result.getStat().getVersion(),
                                    result.getStat().getMzxid());
                            if (event != null)
                            {
                                events.add(event);
                            }
                        }
                        else
                        {
                            String node = ((ZkGetChildrenRequest) request).getPath();
                            @SuppressWarnings("unchecked")
                            List<String> children = (List<String>) result
                                    .getData();
                            CacheEvent event = handleChildrenAvailable(
                                    node,
                                    children,
                                    result.getStat().getCversion(),
                                    result.getStat().getCzxid());
                            if (event != null)
                            {
                                events.add(event);
                            }
                            // Children are pushed from last to first, so popping yields them in
                            // listed order: [a, b, c] is pushed as c, b, a and popped as a, b, c.
                            ListIterator<String> iterator = children.listIterator(children.size());

                            while (iterator.hasPrevious())
                            {
                                stack.push(ZkPath.join(node, iterator.previous()));
                            }
                        }
                    }
                }

                // The batch is emptied before new requests are added from the stack.
                requests.clear();
            }

            if (!stack.empty())
            {
                while (!stack.empty())
                {
                    String node = stack.pop();
                    requests.add(new ZkGetDataRequest(node));
                    requests.add(new ZkGetChildrenRequest(node));
                }
            }
        }

        // At construction no listener is registered yet, so these events reach listeners only when
        // a load is retried after listeners were added.
        for (CacheEvent event : events)
        {
            // Each listener is guarded separately, so one that throws is logged and does not stop
            // the others.
            for (CacheListener l : listeners)
            {
                try
                {
                    l.onCacheChanged(event);
                }
                catch (Exception ex)
                {
                    L.error("Listener failed: " + l, ex);
                }
            }
        }
    }

    /**
     * Watch callback; it runs under the instance lock and does nothing once the cache is
     * destroyed.
     */
    private synchronized void onNodeDeleted(String nodePath)
    {
        if (state == State.Destroyed)
        {
            return;
        }

        // Null when the path was not cached, so repeated delete notifications raise at most one
        // event.
        CacheEvent event = handleNodeDeleted(nodePath);

        if (event != null)
        {
            for (CacheListener l : listeners)
            {
                try
                {
                    l.onCacheChanged(event);
                }
                catch (Exception ex)
                {
                    L.error("Listener failed: {}", l, ex);
                }
            }
        }
    }

    /**
     * Watch callback for new node data; listeners are called only when the handler actually stored
     * a newer version.
     */
    private synchronized void onNodeDataAvailable(String nodePath, byte[] data,
            int version, long txid)
    {
        if (state == State.Destroyed)
        {
            return;
        }

        CacheEvent event = handleNodeDataAvailable(nodePath, data, version, txid);

        if (event == null)
        {
            return;
        }

        for (CacheListener l : listeners)
        {
            try
            {
                l.onCacheChanged(event);
            }
            catch (Exception ex)
            {
                L.error("Listener failed: {}", l, ex);
            }
        }
    }

    /**
     * Watch callback for a new children list; listeners are called only when the handler actually
     * stored a newer children version.
     */
    private synchronized void onChildrenAvailable(String nodePath,
            List<String> children, int version, long txid)
    {
        if (state == State.Destroyed)
        {
            return;
        }

        CacheEvent event = handleChildrenAvailable(
                nodePath,
                children,
                version,
                txid);
        if (event == null)
        {
            return;
        }

        for (CacheListener l : listeners)
        {
            try
            {
                l.onCacheChanged(event);
            }
            catch (Exception ex)
            {
                L.error("Listener failed: {}", l, ex);
            }
        }
    }

    /**
     * Removes both the data and the children for the path and returns an event only if an entry
     * existed.
     */
    private CacheEvent handleNodeDeleted(String nodePath)
    {
        if (entries.remove(nodePath) != null)
        {
            return new NodeDeletedEvent(nodePath);
        }
        return null;
    }

    /**
     * Stores the node data when it is new or newer and returns the matching event, or null when
     * nothing changed.
     */
    private CacheEvent handleNodeDataAvailable(String nodePath, byte[] data,
            int version, long txid)
    {
        CacheEntry entry = entries.get(nodePath);
        CacheDataEntry oldEntry = null;

        CacheDataEntry newEntry = new CacheDataEntry(
                nodePath,
                data,
                version,
                txid);
        NodeAvailableEvent event = null;

        if (entry != null)
        {
            // Only a strictly higher version replaces cached data: cached 3 with incoming 3
            // returns null, while incoming 4 replaces it and reports 3 as the old entry.
            if (entry.data == null || version > entry.data.getVersion())
            {
                oldEntry = entry.data;
                entry.data = newEntry;

                event = new NodeAvailableEvent(nodePath, oldEntry, newEntry);
            }
        }
        else
        {
            // First sight of the path: a new entry holding only data, with a null old entry in the
            // event.
            entry = new CacheEntry();
            entry.data = newEntry;
            event = new NodeAvailableEvent(nodePath, oldEntry, newEntry);
            entries.put(nodePath, entry);
        }
        return event;
    }

    /**
     * Stores the children list when it is new or has a higher children version, and returns the
     * event or null.
     */
    private CacheEvent handleChildrenAvailable(String nodePath,
            List<String> children, int version, long txid)
    {
        CacheEntry entry = entries.get(nodePath);
        CacheChildrenEntry oldEntry = null;
        CacheChildrenEntry newEntry = new CacheChildrenEntry(
                nodePath,
                children,
                version,
                txid);
        ChildrenAvailableEvent event = null;

        if (entry != null)
        {
            // Uses the same strictly-greater rule as the data version, but compares children
            // versions.
            if (entry.children == null || version > entry.children.getVersion())
            {
                oldEntry = entry.children;
                entry.children = newEntry;
                event = new ChildrenAvailableEvent(nodePath, oldEntry, newEntry);
            }
        }
        else
        {
            entry = new CacheEntry();
            entry.children = newEntry;
            event = new ChildrenAvailableEvent(nodePath, oldEntry, newEntry);
            entries.put(nodePath, entry);
        }
        return event;
    }

    /**
     * Either field may be null, because each handler creates the entry with only its own half
     * filled.
     */
    private static class CacheEntry
    {
        CacheDataEntry data;
        CacheChildrenEntry children;
    }
}
