/*
 * Keeps one state monitor per session-state listener in a single static map that is shared by all
 * sessions. register and ensureRegistered build a SessionStateMonitorImpl for the listener and
 * initialize it before storing it; unregister removes it and uninitializes it. The whole check,
 * create and store sequence runs under the map's lock, so concurrent calls for the same listener
 * produce one monitor.
 */
package com.ez.keeper.client.state;

import com.ez.keeper.client.ZkSessionImpl;

import java.util.HashMap;

public class SessionStateListenerRegistry
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n5737-B16\n\u00c2\u00a9 Copyright Northwind Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n";

    /**
     * The map is keyed by listener only, so one listener can be bound to just one session at a
     * time across the process.
     */
    private static HashMap<SessionStateListener, SessionStateMonitorImpl> MAP =
        new HashMap<SessionStateListener, SessionStateMonitorImpl>();

    public static void register(ZkSessionImpl session, String name, SessionStateListener l)
    {
        if(session == null)
        {
            throw new IllegalArgumentException("session");
        }
        if(l == null)
        {
            throw new IllegalArgumentException("l");
        }

        synchronized(MAP)
        {
            if(MAP.containsKey(l))
            {
                // Registering the same listener twice fails here, even when the session differs;
                // ensureRegistered is the call that tolerates this.
                throw new IllegalArgumentException("Already registered");
            }

            SessionStateMonitorImpl m = new SessionStateMonitorImpl(session, l);
            // The monitor is initialized before it is stored, so if initialize throws, the map is
            // left unchanged and the call can be retried.
            m.initialize();
            MAP.put(l, m);
        }
    }

    public static void ensureRegistered(ZkSessionImpl session, String name, SessionStateListener l)
    {
        if(session == null)
        {
            throw new IllegalArgumentException("session");
        }
        if(l == null)
        {
            throw new IllegalArgumentException("l");
        }

        synchronized(MAP)
        {
            // An existing entry is kept as it is, even if it was created for a different session.
            if(!MAP.containsKey(l))
            {
                SessionStateMonitorImpl m = new SessionStateMonitorImpl(session, l);
                m.initialize();
                MAP.put(l, m);
            }
        }
    }

    public static void unregister(SessionStateListener l)
    {
        if(l == null)
        {
            throw new IllegalArgumentException("l");
        }

        synchronized(MAP)
        {
            // The entry is removed before uninitialize runs, so if uninitialize throws, the
            // listener is already unregistered.
            SessionStateMonitorImpl m = MAP.remove(l);
            if(m == null)
            {
                throw new IllegalArgumentException("Not registered");
            }

            m.uninitialize();
        }
    }
}
