/*
 * Drives one request through a state machine: start() leaves CREATED, which registers a session
 * listener, and enters SENDING, which submits the request asynchronously. Completion and node
 * events come back through CommandEventListener and session changes through SessionEventListener,
 * and both take stateGuard before forwarding to whichever StateImpl is current. A successful
 * result goes to the client listener as a node event and the monitor waits in WATCHING, where a
 * create, data or children change sends the request again. A missing node leads to DELETED, other
 * failures resubmit at once, and stop() moves every state except CREATED and FINISHED to FINISHED,
 * which unregisters the session listener.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkBaseRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors request on server. <p> </p> If a watcher is set, it watches node for changes like node data changed or
 * create/remove children. Custom actions must be handled by {@link ZkEventListener} implementation. <p> </p> If request
 * failed, monitor retries to re-try request again and again.
 */
public class ZkRequestMonitor implements ZkMonitor {

    public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    private static final Logger L = LoggerFactory.getLogger(ZkRequestMonitor.class);

    /**
     * Submitted on every entry to SENDING and again on each failure that is not a missing node.
     */
    private ZkRequest request;
    /**
     * stateImpl is swapped under stateGuard, while each state's handlers synchronize on that state
     * object itself. Every event reaches the current state with stateGuard held, so the guard is
     * always taken before a state's lock.
     */
    private StateImpl stateImpl;
    /**
     * All event paths lock this guard, and the listener classes below reach it directly through
     * their monitor field, so events are handled one at a time.
     */
    private final Object stateGuard = new Object();

    /**
     * Registered with the session only between leaving CREATED and entering FINISHED, so session
     * changes are not delivered before start() or after stop().
     */
    private ZkEventListener sessionListener;
    /**
     * Passed with every submit(), so completion and node events for the request return through
     * CommandEventListener.
     */
    private CommandEventListener commandListener;
    private ZkSession session;
    /**
     * Only bit value 1 is read, by DELETED, to decide whether to resend the request.
     */
    private int flags;

    /**
     * Receives every event the states forward through dispatchEvent; exceptions it throws are
     * logged and swallowed.
     */
    private ZkEventListener clientListener;
    /**
     * Prefix added to every log message by fmsg.
     */
    private String watcherName;


    /**
     * Called from CREATED.onLeaveState, so the session listener is registered only when the
     * monitor actually starts.
     */
    void onRootStart() {
        L.debug(fmsg("starting monitor..."));

        session.registerListener(sessionListener);
    }


    /**
     * Called from FINISHED.onEnterState; after this the monitor no longer receives session events.
     */
    void onRootEnd() {
        L.debug(fmsg("stopping monitor..."));

        session.removeListener(sessionListener);
    }


    /**
     * Does not wait; the outcome arrives later as a RequestFinished event through commandListener
     * and lands in the current state's onRequestDone.
     */
    private void submit() {
        session.executeAsync(request, commandListener);
    }


    /**
     * Callers are state handlers that already hold their own state's lock, and an enter hook may
     * call moveState again, as DELETED does with flag bit 1, nesting a second transition inside
     * the first.
     */
    private void moveState(StateImpl newState, String onEvent) {
        L.debug(fmsg("state transition {}->{} on {}"),
                new Object[] { stateImpl.state, newState.state.name(), onEvent });

        synchronized (stateGuard) {
            // Leaving runs before the new state is entered, so CREATED registers the session
            // listener before SENDING submits the request.
            stateImpl.onLeaveState();
            stateImpl = newState;
            // Runs after the swap, so a transition started inside an enter hook leaves the new
            // state rather than the old one.
            stateImpl.onEnterState();
        }
    }

    /**
     * Public names of the states; each StateImpl carries one, getState() exposes it, and each name
     * string equals its constant's name.
     */
    public static enum State {
        CREATED("CREATED"),
        SENDING("SENDING"), WATCHING("WATCHING"), NO_SUCH_NODE("NO_SUCH_NODE"), DELETED("DELETED"), WAIT_CREATION(
                "WAIT_CREATION"), DISCONNECTED("DISCONNECTED"), EXPIRED("EXPIRED"), FAILED("FAILED"), FINISHED(
                "FINISHED");

        private String name;


        public String getStateName() {
            return name;
        }


        private State(String name) {
            this.name = name;
        }
    }

    /**
     * Every handler here logs the event as ignored and leaves the state unchanged, except
     * onAnotherEvents; each concrete state overrides only the events it reacts to, and handlers
     * lock the state object itself.
     */
    private class StateImpl {

        /**
         * Outer monitor, used by the anonymous states to reach flags and the start and end hooks.
         */
        ZkRequestMonitor m = ZkRequestMonitor.this;

        State state;


        public StateImpl(State state) {
            this.state = state;
        }


        /**
         * Default leave and enter hooks do nothing; moveState calls leave on the old state and
         * enter on the new one.
         */
        protected synchronized void onLeaveState() {};


        protected synchronized void onEnterState() {};


        // events
        protected synchronized void onStart() {
            this.logInvalidEvent("onStart");
        }


        protected synchronized void onStop() {
            this.logInvalidEvent("onStop");
        }


        protected synchronized void onConnect(ZkEvent e) {
            this.logInvalidEvent("onConnect");
        }


        protected synchronized void onDisconnect(ZkEvent e) {
            this.logInvalidEvent("onDisconnect");
        }


        protected synchronized void onSessionExpired(ZkEvent e) {
            this.logInvalidEvent("onSessionExpired");
        }


        protected synchronized void onNodeCreated(ZkEvent e) {
            this.logInvalidEvent("onNodeCreate");
        }


        protected synchronized void onNodeDeleted(ZkEvent e) {
            this.logInvalidEvent("onNodeDeleted");
        }


        protected synchronized void onNodeDataChanged(ZkEvent e) {
            this.logInvalidEvent("onNodeDataChanged");
        }


        protected synchronized void onNodeChildrenChanged(ZkEvent e) {
            this.logInvalidEvent("onNodeChildrenChanged");
        }


        protected synchronized void onRequestDone(ZkRequestEvent e) {
            this.logInvalidEvent("onRequestDone");
        }


        /**
         * No state overrides this, so events without a dedicated handler reach the client listener
         * whatever the current state.
         */
        protected synchronized void onAnotherEvents(ZkEvent e) {
            dispatchEvent(e);
        }


        /**
         * Logs at debug level only, so an ignored event has no other effect.
         */
        private void logInvalidEvent(String event) {

            ZkRequestMonitor.L.debug(
                    fmsg("State {}: unhandled / ignored event {}"), this.state, event);
        }

    }

    /**
     * Initial state whose only handled event is onStart, so stop() before start() is only logged
     * and the session listener is never registered.
     */
    private final StateImpl CREATED = new StateImpl(State.CREATED) {
        @Override
        protected synchronized void onEnterState() {}


        @Override
        protected synchronized void onLeaveState() {
            m.onRootStart();
        }


        @Override
        protected synchronized void onStart() {
            moveState(SENDING, "onStart");
        }

    };

    /**
     * Entering submits the request; the state then waits for the completion event, while a
     * disconnect, expiry or stop moves it on without waiting.
     */
    private final StateImpl SENDING = new StateImpl(State.SENDING) {
        @Override
        protected synchronized void onEnterState() {
            submit();
        }


        @Override
        protected synchronized void onRequestDone(ZkRequestEvent e) {
            if (!e.hasError()) {
                // The completed request must be a ZkBaseRequest; any other type fails with
                // ClassCastException here.
                ZkBaseRequest re = (ZkBaseRequest) e.getRequest();
                ZkResult r = e.getResult();

                // Success is reported as a node event built from the request's finish event type
                // and path plus the result's data and stat.
                ZkNodeEvent ne =
                        new ZkNodeEvent(re.getFinishEventType(), re.getPath(), r.getData(),
                                r.getStat());

                dispatchEvent(ne);
                // Dispatch comes before the move, so the client sees the result while the monitor
                // is still in SENDING.
                moveState(WATCHING, "onRequestDone");
            }
            else {
                // Only a ZkException caused by a NONODE KeeperException counts as a missing node;
                // every other error is retried.
                if (noSuchNodeException(e.getException()))
                {
                    if (L.isDebugEnabled()) L.debug("No such node for request: " +
                            e.getRequest());

                    // The failed request event goes to the client before DELETED is entered; with
                    // flag bit 1 set, DELETED resends at once.
                    dispatchEvent(e);

                    moveState(DELETED, "onRequestDone");
                }
                else {
                    L.trace("Request failed.", e.getException());
                    // Each failure is passed to the client, then the request is resubmitted
                    // without leaving SENDING, so onEnterState does not run again.
                    dispatchEvent(e);

                    // retry request
                    submit();
                }
            }
        }


        @Override
        protected synchronized void onDisconnect(ZkEvent e) {
            moveState(DISCONNECTED, "onDisconnect");
        }


        @Override
        protected synchronized void onSessionExpired(ZkEvent e) {
            moveState(EXPIRED, "onSessionExpired");
        }


        @Override
        protected synchronized void onStop() {
            moveState(FINISHED, "onStop");
        }
    };

    /**
     * Waits after a successful request: create, data and children changes are passed on and send
     * the request again through SENDING, while deletion goes to DELETED. Disconnect is not handled
     * here, so the monitor stays in WATCHING while disconnected.
     */
    private final StateImpl WATCHING = new StateImpl(State.WATCHING) {
        @Override
        protected synchronized void onNodeDeleted(ZkEvent e) {
            dispatchEvent(e);
            moveState(DELETED, "onNodeDeleted");
        }


        @Override
        protected synchronized void onNodeCreated(ZkEvent e) {
            dispatchEvent(e);
            moveState(SENDING, "onNodeCreated");
        }


        @Override
        protected synchronized void onNodeDataChanged(ZkEvent e) {
            dispatchEvent(e);
            moveState(SENDING, "onNodeDataChanged");
        }


        @Override
        protected synchronized void onNodeChildrenChanged(ZkEvent e) {
            dispatchEvent(e);
            moveState(SENDING, "onNodeChildrenChanged");
        }


        @Override
        protected synchronized void onSessionExpired(ZkEvent e) {
            moveState(EXPIRED, "onSessionExpired");
        }


        @Override
        protected synchronized void onStop() {
            moveState(FINISHED, "onStop");
        }
    };

    /**
     * Without flag bit 1, DELETED stays put until stop().
     */
    private final StateImpl DELETED = new StateImpl(State.DELETED) {
        // With flags 3, 3 & 1 = 1, so the monitor goes straight back to SENDING and resends; with
        // flags 2, 2 & 1 = 0 and it stays here.
        @Override
        protected synchronized void onEnterState() {

            // resend request when flag bit 1 is set
            if ((m.flags & 1) > 0)
                moveState(SENDING, "onEnterState");
        }


        @Override
        protected synchronized void onStop() {
            moveState(FINISHED, "onStop");
        }
    };

    /**
     * Only expiry or stop leave this state; no state overrides onConnect, so reconnecting is
     * logged and ignored and the request is not resent.
     */
    private final StateImpl DISCONNECTED = new StateImpl(State.DISCONNECTED) {
        @Override
        protected synchronized void onSessionExpired(ZkEvent e) {
            moveState(EXPIRED, "onSessionExpired");
        }


        @Override
        protected synchronized void onStop() {
            moveState(FINISHED, "onStop");
        }
    };

    /**
     * Only stop() leaves this state; any further session events are ignored.
     */
    private final StateImpl EXPIRED = new StateImpl(State.EXPIRED) {
        @Override
        protected synchronized void onStop() {
            moveState(FINISHED, "onStop");
        }
    };

    /**
     * Final state: every handler keeps its default, so later start() or stop() calls only log, and
     * entering unregisters the session listener.
     */
    private final StateImpl FINISHED = new StateImpl(State.FINISHED) {
        @Override
        protected synchronized void onEnterState() {
            onRootEnd();
        }
    };


    /**
     * Creates request monitor without any flags.
     *
     * @param session
     * @param request
     * @param eventListener
     * @param watcherName
     *
     * @see ZkRequestMonitor#ZkRequestMonitor(ZkSession, ZkRequest, ZkEventListener, String, int)
     */
    public ZkRequestMonitor(ZkSession session, ZkRequest request,
            ZkEventListener eventListener, String watcherName) {
        // Flags 0 keeps bit 1 clear, so reaching DELETED does not resend the request.
        this(session, request, eventListener, watcherName, 0);
    }


    /**
     * Creates request monitor.
     *
     * @param session
     * @param request
     * @param eventListener
     * @param watcherName
     * @param flags
     */
    public ZkRequestMonitor(ZkSession session, ZkRequest request,
            ZkEventListener eventListener, String watcherName, int flags) {
        super();

        if (session == null) throw new IllegalArgumentException("session");
        if (request == null) throw new IllegalArgumentException("request");
        if (eventListener == null)
            throw new IllegalArgumentException("eventListener");
        if (watcherName == null)
            throw new IllegalArgumentException("watcherName");

        this.session = session;
        this.request = request;
        this.flags = flags;

        clientListener = eventListener;
        this.watcherName = watcherName;

        // Both listeners hold this monitor and lock its stateGuard before forwarding events to the
        // current state.
        sessionListener = new SessionEventListener(this);
        commandListener = new CommandEventListener(this);

        // The state objects are field initializers, so they already exist when CREATED is
        // installed here.
        stateImpl = CREATED;
    }


    /**
     * Only CREATED reacts to onStart; in any other state the call is logged and ignored.
     */
    @Override
    public void start() {
        synchronized (stateGuard) {
            stateImpl.onStart();
        }
    }


    /**
     * Moves to FINISHED from every state except CREATED and FINISHED, where the call is only
     * logged.
     */
    @Override
    public void stop() {
        synchronized (stateGuard) {
            stateImpl.onStop();
        }
    }


    /**
     * Returns the enum of whichever StateImpl is installed when the field is read.
     */
    public State getState() {
        return stateImpl.state;
    }


    /**
     * Catching here keeps a throwing client listener from aborting the state transition that
     * usually follows the dispatch.
     */
    private void dispatchEvent(ZkEvent e) {
        try {
            clientListener.notifyEvent(e);
        }
        catch (Exception ex) {
            L.error("Uncaught error during listener call.", ex);
        }
    }


    /**
     * True only for a ZkException whose cause is a KeeperException with code NONODE; e must be
     * non-null because its cause is read first.
     */
    private boolean noSuchNodeException(Exception e) {
        Throwable c = e.getCause();

        return e instanceof ZkException &&
                c != null &&
                c instanceof KeeperException &&
                ((KeeperException) c).code() == KeeperException.Code.NONODE;
    }


    /**
     * For watcherName "w1", "starting monitor..." becomes "w1: starting monitor..."; %s leaves the
     * slf4j {} placeholders in place for the logger.
     */
    protected String fmsg(String msg) {
        return String.format("%s: %s", watcherName, msg);
    }

    /**
     * Registered with the session itself, so it receives session state changes for this monitor.
     */
    private class SessionEventListener extends ZkEventListenerAdapter {
        ZkRequestMonitor monitor;


        SessionEventListener(ZkRequestMonitor owner) {
            monitor = owner;
        }


        /**
         * Holds stateGuard around the adapter's dispatch, so the notify methods below call
         * stateImpl while no transition can run.
         */
        @Override
        public void notifyEvent(ZkEvent e) {
            synchronized (monitor.stateGuard) {
                super.notifyEvent(e);
            }
        }


        /**
         * Expired maps to onSessionExpired, SyncConnected and ConnectedReadOnly to onConnect,
         * Disconnected to onDisconnect; any other session state is dropped.
         */
        @Override
        public void notifySessionEvent(ZkSessionEvent e) {
            if (e.getState() == Watcher.Event.KeeperState.Expired) {
                monitor.stateImpl.onSessionExpired(e);
            }
            else if (e.getState() == Watcher.Event.KeeperState.SyncConnected ||
                    e.getState() == Watcher.Event.KeeperState.ConnectedReadOnly) {
                monitor.stateImpl.onConnect(e);
            }
            else if (e.getState() == Watcher.Event.KeeperState.Disconnected) {
                monitor.stateImpl.onDisconnect(e);
            }
        }
    }

    /**
     * Routes the request's completion and node events to the matching handler of the current
     * state; events the adapter passes to dontCare go to onAnotherEvents and from there to the
     * client.
     */
    private class CommandEventListener extends ZkEventListenerAdapter {
        ZkRequestMonitor monitor;


        CommandEventListener(ZkRequestMonitor owner) {
            monitor = owner;
        }


        @Override
        public void notifyEvent(ZkEvent e) {
            synchronized (monitor.stateGuard) {
                super.notifyEvent(e);
            }
        }


        @Override
        public void notifyNodeChildrenChanged(ZkNodeEvent e) {
            monitor.stateImpl.onNodeChildrenChanged(e);
        }


        @Override
        public void notifyNodeDeleted(ZkNodeEvent e) {
            monitor.stateImpl.onNodeDeleted(e);
        }


        @Override
        public void notifyNodeCreated(ZkNodeEvent e) {
            monitor.stateImpl.onNodeCreated(e);
        }


        @Override
        public void notifyNodeDataChanged(ZkNodeEvent e) {
            monitor.stateImpl.onNodeDataChanged(e);
        }


        @Override
        protected void dontCare(ZkEvent e) {
            monitor.stateImpl.onAnotherEvents(e);
        }


        @Override
        public void notifyRequestFinished(ZkRequestEvent e) {
            monitor.stateImpl.onRequestDone(e);
        }
    }
}
