/*
 * Wraps a ZooKeeper session state change as an event of a caller-chosen type, carrying the
 * KeeperState that listeners such as the request monitor branch on.
 */
package com.ez.keeper.client;

import org.apache.zookeeper.Watcher;

/**
 * Encapsulates Watcher.Event / WatchedEvent.
 */
public class ZkSessionEvent extends ZkEvent {

    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    Watcher.Event.KeeperState state;


    public ZkSessionEvent(ZkEventType type, Watcher.Event.KeeperState state) {
        super(type);

        this.state = state;
    }


    public Watcher.Event.KeeperState getState() {
        return state;
    }


    @Override
    protected void toStringContent(StringBuilder b) {
        // A comma is added only when the builder already holds text, giving ", state: Expired"
        // after earlier content or just "state: Expired".
        if (b.length() > 0) b.append(", ");
        b.append("state: ").append(state);
    }
}
