/*
 * Grows a map of per-node monitors as the tree is listed. start watches the root, and each
 * children listing adds monitors for children not yet in the map. A delete, or a read failing
 * because the node is gone, removes that node's entry. Every event passes through treeListener,
 * which first forwards it to the user listener and then updates the tree, and which forwards
 * nothing once stop has run. All changes to the map, and the starting of new monitors, happen
 * under the map's lock.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.ZkEvent;
import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNoSuchNodeException;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkRequestEvent;
import com.ez.keeper.client.ZkRequestMonitor;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.request.ZkBaseRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches a node tree: a {@link ZkRequestMonitor} on the data and one on the children of every
 * node in it, all reporting to one listener. A child is watched once its parent lists it, and
 * again when it comes back after a delete.
 */
class ZkTreeMonitor implements ZkMonitor
{
    private final ZkSession session;
    private final String path;
    private final ZkEventListener listener;
    private final String name;
    /**
     * The monitors of each watched node; every access holds this map's lock.
     */
    private final Map<String, ZkMonitor[]> monitors = new HashMap<String, ZkMonitor[]>();
    /**
     * Guarded by the monitors lock; once true, no node is added and no event is forwarded.
     */
    private boolean stopped;

    private final ZkEventListener treeListener = new ZkEventListenerAdapter()
    {
        @Override
        public void notifyEvent(ZkEvent e)
        {
            // Only the check holds the lock; the user listener is called outside it, so it never
            // runs with the map locked.
            synchronized(monitors)
            {
                if(stopped)
                {
                    return;
                }
            }
            listener.notifyEvent(e);
            // super dispatches by type to the overrides below, which change the tree only after
            // the user has seen the event.
            super.notifyEvent(e);
        }

        @Override
        public void notifyChildrenAvailable(ZkNodeEvent e)
        {
            @SuppressWarnings("unchecked")
            List<String> children = (List<String>)e.getData();
            for(String child : children)
            {
                // watchNode skips children already in the map, so a repeated listing starts no
                // duplicate monitors.
                watchNode(ZkPath.join(e.getPath(), child));
            }
        }

        @Override
        public void notifyNodeDeleted(ZkNodeEvent e)
        {
            // Removing the key lets the same path be watched again with new monitors when a later
            // listing names it.
            forget(e.getPath());
        }

        @Override
        public void notifyRequestFinished(ZkRequestEvent e)
        {
            // A node gone before it could be read ends its monitors as a delete does.
            if(e.getException() instanceof ZkNoSuchNodeException)
            {
                // Every request here is a data or children request on one node, so the cast to
                // ZkBaseRequest holds.
                forget(((ZkBaseRequest)e.getRequest()).getPath());
            }
        }
    };

    ZkTreeMonitor(ZkSession session, String path, ZkEventListener listener, String name)
    {
        this.session = session;
        this.path = path;
        this.listener = listener;
        this.name = name;
    }

    public void start()
    {
        watchNode(path);
    }

    public void stop()
    {
        List<ZkMonitor[]> all;
        synchronized(monitors)
        {
            stopped = true;
            // The monitors are copied and cleared under the lock but stopped outside it, so no
            // monitor's stop runs while the map is locked.
            all = new ArrayList<ZkMonitor[]>(monitors.values());
            monitors.clear();
        }
        for(ZkMonitor[] m : all)
        {
            for(ZkMonitor each : m)
            {
                each.stop();
            }
        }
    }

    private void watchNode(String node)
    {
        synchronized(monitors)
        {
            // The root and each listed child get one entry of two monitors, data and children,
            // keyed by path.
            if(stopped || monitors.containsKey(node))
            {
                return;
            }
            ZkMonitor[] m = new ZkMonitor[] {
                new ZkRequestMonitor(session, new ZkGetDataRequest(node), treeListener, name),
                new ZkRequestMonitor(session, new ZkGetChildrenRequest(node), treeListener, name) };
            // Registered before starting, so an event from the new monitors that lists this node
            // finds it already present.
            monitors.put(node, m);
            for(ZkMonitor each : m)
            {
                // Started inside the lock, so a call to watchNode from another thread waits until
                // this node is fully registered.
                each.start();
            }
        }
    }

    private void forget(String node)
    {
        synchronized(monitors)
        {
            monitors.remove(node);
        }
    }
}
