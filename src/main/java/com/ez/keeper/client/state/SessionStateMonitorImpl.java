/*
 * Maps a session's keeper states onto the three SessionState values and calls the listener with
 * each. An adapter overriding only notifySessionEvent does the mapping. initialize registers it on
 * the session and uninitialize removes it, so nothing is reported outside that window. Calls
 * arrive on whatever thread the session dispatches from.
 */
package com.ez.keeper.client.state;

import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkSessionEvent;
import com.ez.keeper.client.ZkSessionImpl;

/**
 * Passes a session's state changes on to a {@link SessionStateListener}.
 */
public class SessionStateMonitorImpl
{
    private final ZkSessionImpl session;
    private final ZkEventListener sessionListener;

    public SessionStateMonitorImpl(ZkSessionImpl session, final SessionStateListener l)
    {
        this.session = session;
        // The adapter's other methods keep their no-op defaults, so node and request events are
        // ignored.
        this.sessionListener = new ZkEventListenerAdapter()
        {
            @Override
            public void notifySessionEvent(ZkSessionEvent e)
            {
                // Other keeper states are not passed on.
                switch(e.getState())
                {
                case SyncConnected:
                case ConnectedReadOnly:
                    // A read-only connection counts as connected.
                    l.onStateChanged(SessionState.Connected);
                    break;
                case Disconnected:
                    l.onStateChanged(SessionState.Disconnected);
                    break;
                case Expired:
                    l.onStateChanged(SessionState.Expired);
                    break;
                default:
                    break;
                }
            }
        };
    }

    public void initialize()
    {
        session.registerListener(sessionListener);
    }

    public void uninitialize()
    {
        session.removeListener(sessionListener);
    }
}
