/*
 * Implements a read/write lock over a coordination session. Each holder creates a numbered
 * ephemeral child named read-N or write-N under one lock path, then waits for the nearest lower
 * child it conflicts with. The public acquire and release methods hold stateGuard, push an event
 * into the current state and wait on stateGuard until a state in a target set is reached.
 * Meanwhile request results, node events and session callbacks drive moveState. Each protocol step
 * is a BaseState subclass wrapped in a SynchronizedState, and moveState passes node names and the
 * last session state from each state to the next. A per-visit context object lets stale results
 * and events be dropped.
 */
package com.ez.keeper.client.lock;

import com.ez.keeper.client.ZkEvent;
import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkNetworkException;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkRequestEvent;
import com.ez.keeper.client.ZkSessionImpl;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkDeleteNodeRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;
import com.ez.keeper.client.state.SessionState;
import com.ez.keeper.client.state.SessionStateListener;
import com.ez.keeper.client.state.SessionStateListenerRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// -----------------------------------------------------------------------------
// Class:
// -----------------------------------------------------------------------------

public
class
ReadWriteLock
{

// NOTE, String Constants
public static final String
COPYRIGHT =
        "\n\n" + "Licensed Materials - Property of Example Corp" + "\n" +
        "5737-B16" + "\n" +
        "\u00c2\u00a9 Copyright Example Corp. 2003, 2016.\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
        "restricted by GSA ADP Schedule Contract with Example Corp.\n"
        + "\n";

/**
 * Child names are this prefix followed by a number, and getNextLowestChild and
 * getNextLowestWriteChild parse that number to order the children.
 */
public static final String
READ_PREFIX = "read-";

/**
 * Write children use this prefix. Any child with neither prefix makes the ordering helpers throw.
 */
public static final String
WRITE_PREFIX = "write-";

/**
 * Lock state listener.
 */
private final LockListener
l;

// NOTE, members.
/**
 * Synchronizes with itself to serialize state transitions.
 */
private final Object
stateGuard = new Object();

/**
 * Debug fields written into the ephemeral node payload.
 */
private final Map<String, String>
dbgFlds;

/**
 * Session connected to a server.
 */
private final ZkSessionImpl
zk;

/**
 * Path of the lock node.
 */
private final String
path;

/**
 * Application session id, written into the ephemeral node payload.
 */
private final UUID
appSessionId;

/**
 * Shared by every state; the wait states also check its debug level before decoding holder
 * payloads.
 */
private final Logger
L = LoggerFactory.getLogger(getClass());

/**
 * Is to track current lock state.
 */
private LockState
lockState = LockState.None;

/**
 * Listener of events about current Zookeeper session.
 */
private SessionStateListener
sessionStateListener;

// -----------------------------------------------------------------------------
// Class:
// -----------------------------------------------------------------------------

//  Delegates every call to the wrapped state,
//  holding the state guard for the calls that change state.
private
class
SynchronizedState
implements State
{

// NOTE, members.
final Object
guard = ReadWriteLock.this.stateGuard;

/**
 * The wrapped state; getImpl exposes it so moveState and enterState can read its sessionState,
 * which State has no getter for.
 */
BaseState
s;

/**
 * One wrapper per state field, created at field initialization, so comparing wrappers with ==
 * identifies states in waitStates and release.
 */
public
SynchronizedState(
        BaseState s
)
{

this.s = s;

} // SynchronizedState

/**
 * Gives access to fields of the wrapped state that the State interface does not expose.
 */
public
BaseState
getImpl(
)
{

return s;

} // getImpl

/**
 * Getters are not guarded; moveState and enterState call them while already holding stateGuard.
 */
@Override
    public
    String
    getName(
    )
    {

        return s.getName();

    } // getName

@Override
    public
    String
    getEphemeralReadNode(
    )
    {

        return s.getEphemeralReadNode();

    } // getEphemeralReadNode

@Override
    public
    String
    getEphemeralWriteNode(
    )
    {

        return s.getEphemeralWriteNode();

    } // getEphemeralWriteNode

@Override
    public
    String
    getWaitNode(
    )
    {

        return s.getWaitNode();

    } // getWaitNode

@Override
    public
    boolean
    isEscalated(
    )
    {

        return s.isEscalated();

    } // isEscalated

/**
 * The guard is the same monitor moveState holds, and Java monitors are reentrant, so an onEnter
 * that calls moveState again does not block.
 */
@Override
    public
    void
    onEnter(
            SessionState sessionState
            , String ephemeralReadNode
            , String ephemeralWriteNode
            , String waitNode
            , Object ... args
    )
    {

        synchronized(guard)
        {

            s.onEnter(sessionState, ephemeralReadNode, ephemeralWriteNode, waitNode, args);

        } // synchronized

    } // onEnter

@Override
    public
    void
    onLeave(
    )
    {

        synchronized(guard)
        {

            s.onLeave();

        } // synchronized

    } // onLeave

@Override
    public
    void
    onRequestDone(
            ZkResult r
            , Object context
    )
    {

        synchronized(guard)
        {

            s.onRequestDone(r, context);

        } // synchronized

    } // onRequestDone

@Override
    public
    void
    onRequestFailed(
            Exception e
            , Object context
    )
    {

        synchronized(guard)
        {

            s.onRequestFailed(e, context);

        } // synchronized

    } // onRequestFailed

@Override
    public
    void
    onEvent(
            ZkEventListener l
            , ZkEvent e
    )
    {

        synchronized(guard)
        {

            s.onEvent(l, e);

        } // synchronized

    } // onEvent

@Override
    public
    void
    onConnected()
    {

        synchronized(guard)
        {

            s.onConnected();

        } // synchronized

    } // onConnected

@Override
    public
    void
    onDisconnected()
    {

        synchronized(guard)
        {

            s.onDisconnected();

        } // synchronized

    } // onDisconnected

@Override
    public
    void
    onSessionExpired()
    {

        synchronized(guard)
        {

            s.onSessionExpired();

        } // synchronized

    } // onSessionExpired

@Override
    public
    void
    onBeginAcquire(
            LockState lockType
    )
    {

        synchronized(guard)
        {

            s.onBeginAcquire(lockType);

        } // synchronized

    } // onBeginAcquire

@Override
    public
    void
    onRelease(
    )
    {

        synchronized(guard)
        {

            s.onRelease();

        } // synchronized

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

        synchronized(guard)
        {

            s.onCancel();

        } // synchronized

    } // onCancel

@Override
    public
    String
    toString(
    )
    {

        return s.toString();

    } // toString

} // SynchronizedState

// -----------------------------------------------------------------------------
// Class:
// -----------------------------------------------------------------------------

//  Base state with the default behaviour of all states.
//
//  Failed requests are logged; network failures are resent,
//  other failures lead to finalizing.
private
class
BaseState
implements State
{

// NOTE, members.
// Name of the state.
final String
name;

// Reference to the enclosing lock
final ReadWriteLock
rwLock = ReadWriteLock.this;

// Last known session state.
SessionState
sessionState = SessionState.Disconnected;

// Associated context with current state. Created on enter and reset on leave.
// Used to filter out results and events of earlier requests.
Object
context;

// Name of own ephemeral write node
String
ephemeralWriteNode;

// Name of own ephemeral read node
String
ephemeralReadNode;

// The previous node to wait for (always next lowest)
String
waitNode;

// Flag to recover correct operation of the current state.
// Set, when it is required to resend request,
// which was failed due to network communication problem.
boolean
resend;

/**
 * Every state instance lives for the lifetime of the lock and is re-entered many times; per-visit
 * data is reset in onEnter.
 */
public
BaseState(
        String name
)
{

    this.name = name;

} // BaseState

@Override
    public
    String
    getName(
    )
    {

        return this.name;

    } // getName

@Override
    public
    String
    getEphemeralReadNode(
    )
    {

        return ephemeralReadNode;

    } // getEphemeralReadNode

@Override
    public
    String
    getEphemeralWriteNode(
    )
    {

        return ephemeralWriteNode;

    } // getEphemeralWriteNode

@Override
    public
    String
    getWaitNode(
    )
    {

        return waitNode;

    } // getWaitNode

@Override
    public
    boolean
    isEscalated(
    )
    {

        // True only while both nodes are set, which happens on an upgrade: CREATE_WRITE_NODE keeps
        // the read node from READ_HELD and adds a write node. release uses this to expect
        // READ_HELD instead of INIT.
        return ephemeralReadNode != null && ephemeralWriteNode != null;

    } // isEscalated

// This method is empty.
// It is overridden by states that send requests.
protected
void
sendRequest(
)
{

    return;

} // sendRequest

// This method is empty.
// It is overridden by states that handle results.
protected
void
processResult(
        ZkResult r
)
{

    return;

} // processResult

// This method is empty.
protected
void
processEvent(
        ZkEvent e
)
{

    return;

} // processEvent

/**
 * Node names arrive from the previous state through moveState; subclasses pass null for names they
 * drop. A fresh context object marks this visit, so results of requests sent in earlier visits no
 * longer match.
 */
@Override
    public
    void
    onEnter(
            SessionState sessionState
            , String ephemeralReadNode
            , String ephemeralWriteNode
            , String waitNode
            , Object ... args
    )
    {

        this.sessionState = sessionState;

        this.ephemeralReadNode = ephemeralReadNode;
        this.ephemeralWriteNode = ephemeralWriteNode;

        this.waitNode = waitNode;

        this.context = new Object();

    } // onEnter

@Override
    public
    void
    onLeave(
    )
    {

        // With context null, any result still in flight fails the identity check in onRequestDone
        // and is dropped.
        this.context = null;

    } // onLeave

@Override
    public
    void
    onRequestDone(
            ZkResult r
            , Object context
    )
    {

        // Identity check against the context captured when the request was sent. A result from a
        // previous visit, or from before a re-entry by enterState, does not match.
        if(this.context != context)
        {

            L.debug("Retarded result, ignore: " + r);

            // A node created for a visit that has ended belongs to no one, so it is deleted.
            if(this.name.equals(CREATE_READ_NODE.getName())
                    || this.name.equals(CREATE_WRITE_NODE.getName()))
            {

                // The result data is the path of the node the create produced. Deleting it keeps
                // an abandoned create from leaving a node that would block other holders.
                this.rwLock.zk.executeAsync(new ZkDeleteNodeRequest((String)r.getData())
                                            , new ZkEventListenerAdapter());

            } // if

            return;

        } // if

        processResult(r);

    } // onRequestDone

@Override
    public
    void
    onRequestFailed(
            Exception e
            , Object context
    )
    {

        if(this.context != context)
        {

            L.debug("Request failed.", e);
            L.debug("Request retarded, ignore.");

            return;

        } // if

        // A matching failure is handled by kind: network errors are retried or deferred according
        // to the last known session state, and anything else ends the current attempt.
        L.error("Request failed.", e);

        // Example: in CREATE_READ_NODE while Connected the create is simply sent again. While
        // Disconnected, resend is set and onConnected sends it once the session reconnects. While
        // Expired the lock goes straight to FINALIZED.
        if(e instanceof ZkNetworkException)
        {

            if(this.sessionState == SessionState.Connected)
            {

                sendRequest();

            }
            else if(this.sessionState == SessionState.Expired)
            {

                ReadWriteLock.this.moveState(FINALIZED, "onRequestFailed");

            }
            else
            {

                this.resend = true;

            } // if

            return;

        } // if

        // A failure while finalizing is not retried.
        if(this.name.equals(FINALIZING.getName()))
        {

            ReadWriteLock.this.moveState(FINALIZED, "onRequestFailed");

            return;

        } // if

        if(this.name.equals(FINALIZED.getName()))
        {

            return;

        } // if

        // Any other failure in an active state abandons the attempt, and FINALIZING removes the
        // nodes created so far.
        ReadWriteLock.this.moveState(FINALIZING, "onRequestFailed");

    } // onRequestFailed

@Override
    public
    void
    onEvent(
            ZkEventListener l
            , ZkEvent e
    )
    {

        // Forwards a non-request event to the listener given at submission, such as the
        // node-deleted adapter of the wait states.
        l.notifyEvent(e);

    } // onEvent

@Override
    public
    void
    onConnected(
    )
    {

        L.debug("Connection state: connected");

        this.sessionState = SessionState.Connected;

        // Replays the request a network failure deferred while the session was not Connected; the
        // flag is cleared first so it is replayed once.
        if(this.resend == true)
        {

            this.resend = false;

            sendRequest();

        } // if

    } // onConnected

@Override
    public
    void
    onDisconnected(
    )
    {

        L.debug("Connection state: disconnected");

        // Only the recorded state changes; requests already in flight are left to report their own
        // outcome.
        this.sessionState = SessionState.Disconnected;

    } // onDisconnected

@Override
    public
    void
    onSessionExpired(
    )
    {

        // Recorded first so FINALIZING.onEnter, reached through moveState, sees Expired and skips
        // sending a delete.
        this.sessionState = SessionState.Expired;

        if(this.name.equals(FINALIZING.getName()) == true
                || this.name.equals(FINALIZED.getName()) == true)
        {

            return;

        } // if

        ReadWriteLock.this.moveState(FINALIZING, "onSessionExpired");

    } // onSessionExpired

/**
 * States that cannot start an acquisition ignore it. doAcquire then only waits for whatever state
 * is current, so from FINALIZED it returns false at once.
 */
@Override
    public
    void
    onBeginAcquire(
            LockState lockType
    )
    {

        // Ignored by default.

    } // onBeginAcquire

@Override
    public
    void
    onRelease(
    )
    {

        // Release and cancel are no-ops once cleanup has started or ended, so repeated calls do
        // not restart it.
        if(this.name.equals(FINALIZING.getName()) == true
                || this.name.equals(FINALIZED.getName()) == true)
        {

            return;

        } // if

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

        if(this.name.equals(FINALIZING.getName()) == true
                || this.name.equals(FINALIZED.getName()) == true)
        {

            return;

        } // if

        ReadWriteLock.this.moveState(FINALIZING, "onCancel");

    } // onCancel

@Override
    public
    String
    toString(
    )
    {

        return this.name;

    } // toString

/**
 * A request that throws while being submitted is reported as a failure of the current visit. It
 * therefore goes through the same retry or finalize rules as an asynchronous failure.
 */
protected
void
submitRequest(
        ZkRequest re
)
{

    try
    {

        submitRequest(re, null);

    }
    catch(Exception ex)
    {

        onRequestFailed(ex, this.context);

    } // try

} // submitRequest

/**
 * The result goes to the raw state's onRequestDone or onRequestFailed, which compare reContext
 * with the state's current context before acting.
 */
protected
void
submitRequest(
        ZkRequest  re
        , ZkEventListener l
)
{

    // Results and events are matched against the context
    // captured at submission time.
    final Object reContext = context;
    // One listener serves both the request outcome and any later events about the node, such as a
    // deletion notice in the wait states.
    final ZkEventListener reListener =
            new ZkEventListener(
            )
    {

    final Object context = BaseState.this.context;

    @Override
            public
            void
            notifyEvent(
                ZkEvent event
            )
    {

        // Request completions are not filtered here; onRequestDone and onRequestFailed filter them
        // so stale create results can still be cleaned up.
        if(event instanceof ZkRequestEvent)
        {

            ZkRequestEvent re = (ZkRequestEvent)event;

            if( !re.hasError() )
            {

                ZkResult r = re.getResult();

                BaseState.this.onRequestDone(r, reContext);

            }
            else
            {

                BaseState.this.onRequestFailed(re.getException(), reContext);

            } // if

            return;

        } // if

        // For other events the state must still be in the same visit. A null context means the
        // state was left, and a different object means it was re-entered.
        Object currentContext = BaseState.this.context;

        if(currentContext != null
                && currentContext.equals(this.context) == true)
        {

            BaseState.this.onEvent(l, event);

        }
        else
        {

            L.debug("Retarded event, ignore: " + event);

        } // if

    } // notifyEvent

}; // reListener

    // Sent asynchronously, so the outcome arrives later through reListener rather than in this
    // call.
    this.rwLock.zk.executeAsync(re, reListener);

    return;

} // submitRequest

} // BaseState

// NOTE, states.
private SynchronizedState
INIT = new SynchronizedState(

new BaseState(
        "INIT"
        ) {

// Runs on the first acquire, because doAcquire re-enters the current state with enterState and
// state starts as INIT. It also runs after each full release that ends in INIT.
@Override
    public synchronized
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // All node names are dropped; INIT holds no nodes.
        super.onEnter(sessionState, null, null, null, args);

        // For acquiring locks, we need session events.
        // Session state listener is registered here.
        SessionStateListenerRegistry.
        ensureRegistered(rwLock.zk, null, rwLock.sessionStateListener);

        // Reports None to the LockListener, both on a first acquire and after a release returns
        // here.
        setLockState(LockState.None);

    } // onEnter

@Override
    public
    void
    onBeginAcquire(
            LockState lockType
    )
    {

    // Starts a fresh acquisition: a read begins by creating a read node, a write by creating a
    // write node. No nodes exist yet from INIT.
    if(lockType == LockState.Read)
    {

        ReadWriteLock.this.moveState(CREATE_READ_NODE, "onBeginAcquire");

    }
    else if(lockType == LockState.Write)
    {

        ReadWriteLock.this.moveState(CREATE_WRITE_NODE, "onBeginAcquire");

    }
    else
    {

        throw new IllegalStateException();

    } // if

    } // onBeginAcquire

} // BaseState

); // SynchronizedState

/**
 * Creates this holder's read-N node; on success TRY_READ checks whether any earlier writer blocks
 * it.
 */
private SynchronizedState
CREATE_READ_NODE = new SynchronizedState(

new BaseState(
        "CREATE_READ_NODE"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // A read acquisition always starts without nodes, so no stale names from the previous
        // state carry over.
        super.onEnter(sessionState, null, null, null, args);
        sendRequest();

    } // onEnter

@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        // Only the last segment of the returned path is kept, for example read- followed by its
        // number. The ordering helpers and the delete in FINALIZING expect it in that form.
        this.ephemeralReadNode = getLastSegment((String)r.getData());

        ReadWriteLock.this.moveState(TRY_READ, "processResult");

    } // processResult

@Override
    protected
    void
    sendRequest(
    )
    {

        // The name is given only up to the prefix; the number that the ordering relies on comes
        // back in the result path.
        String ephemeral = ZkPath.join(this.rwLock.path, READ_PREFIX);

        submitRequest(
                      new ZkCreatePathRequest(
                              ephemeral
                              , JsonTemplate
                              .getEphemaralPayload(
                              ReadWriteLock.this.appSessionId.toString(), dbgFlds)
                              , true
                              , true
                              )
                      );

    } // sendRequest

// Unlike the default, stays here when the session expires. The pending create's failure then leads
// to FINALIZED, directly for a network error or through FINALIZING otherwise.
@Override
    public
    void
    onSessionExpired(
    )
    {

    this.sessionState = SessionState.Expired;

    } // onSessionExpired

} // BaseState

); // SynchronizedState

/**
 * Creates a write node, either for a fresh write from INIT or for an upgrade from READ_HELD.
 */
private SynchronizedState
CREATE_WRITE_NODE = new SynchronizedState(

new BaseState(
        "CREATE_WRITE_NODE"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // Keeps a read node passed from READ_HELD, so an upgrade holds both nodes until it
        // succeeds or is undone.
        super.onEnter(sessionState, ephemeralReadNode, null, null, args);
        sendRequest();

    } // onEnter

@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        this.ephemeralWriteNode = getLastSegment((String)r.getData());

        // TRY_WRITE receives both names through moveState and can drop the own read node from the
        // children before ordering.
        ReadWriteLock.this.moveState(TRY_WRITE, "processResult");

    } // processResult

@Override
    protected
    void
    sendRequest(
    )
    {

        String ephemeral = ZkPath.join(this.rwLock.path, WRITE_PREFIX);

        submitRequest(
        new ZkCreatePathRequest(
                                ephemeral
                                , JsonTemplate
                                .getEphemaralPayload(
                                                     ReadWriteLock.this.appSessionId.toString()
                                                     , dbgFlds
                                                     )
                                , true
                                , true
                                )
                      );

    } // sendRequest

@Override
    public
    void
    onSessionExpired(
    )
    {

    this.sessionState = SessionState.Expired;

    } // onSessionExpired

} // BaseState

); // SynchronizedState

/**
 * Lists the lock children and decides whether this reader may go ahead or must wait for an earlier
 * writer.
 */
private SynchronizedState
TRY_READ = new SynchronizedState(

new BaseState(
        "TRY_READ"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // Only the read node carries over; a read attempt never holds a write node.
        super.onEnter(sessionState, ephemeralReadNode, null, null, args);
        sendRequest();

    } // onEnter

@Override
    public
    void
    processResult(
            ZkResult r)
    {

    @SuppressWarnings("unchecked")
    List<String> children = (List<String>)r.getData();

    // Readers conflict only with writers. Example: own read-6 with write-2, read-4 and write-5
    // gives write-5; with only read children it gives null and the read lock is held.
    this.waitNode = getNextLowestWriteChild(children, ephemeralReadNode);

    if(this.waitNode == null)
    {

        L.debug("Lock acquired.");

        ReadWriteLock.this.moveState(READ_HELD, "processResult");

    }
    else
    {

        L.debug("Have to wait for " + this.waitNode);

        ReadWriteLock.this.moveState(WAIT_READ, "processResult");

    } // if

    } // processResult

// The children are fetched again on every visit, so re-entry from WAIT_READ sees the current set
// after a deletion.
@Override
    protected
    void
    sendRequest(
    )
    {

        submitRequest(new ZkGetChildrenRequest(this.rwLock.path));

    } // sendRequest

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

         ReadWriteLock.this.moveState(FINALIZING, "onCancel");

    } // onCancel

} // BaseState

); // SynchronizedState

/**
 * Lists the lock children and decides whether this writer is first or must wait for the nearest
 * lower child of either kind.
 */
private SynchronizedState
TRY_WRITE = new SynchronizedState(

new BaseState(
        "TRY_WRITE"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // Both names are kept so an upgrade still owns its read node during the check.
        super
        .onEnter(sessionState
                 , ephemeralReadNode
                 , ephemeralWriteNode
                 , null
                 , args
                );
        sendRequest();

    } // onEnter

@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        @SuppressWarnings("unchecked")
        List<String> children = (List<String>)r.getData();

        // The position is that of the write node, and an own read node never blocks the upgrade.
        // Example: own read-0000000004 and write-0000000007 alongside read-0000000005 give
        // headMap(7) = {5} once read-0000000004 is left out, so read-0000000005 is waited for.
        children.remove(ephemeralReadNode);
        this.waitNode =
        getNextLowestChild(children
                           , ephemeralWriteNode);

        if(this.waitNode == null)
        {

            L.debug("Lock acquired.");

            ReadWriteLock.this.moveState(WRITE_HELD, "processResult");

        }
        else
        {

            L.debug("Have to wait for " + this.waitNode);

            ReadWriteLock.this.moveState(WAIT_WRITE, "processResult");

        } // if

    } // processResult

@Override
    protected
    void
    sendRequest(
    )
    {

        submitRequest(new ZkGetChildrenRequest(this.rwLock.path));

    } // sendRequest

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onCancel");

    } // onCancel

} // BaseState

); // SynchronizedState

/**
 * Read lock held; the read node stays until release, cancel or an upgrade.
 */
private SynchronizedState
READ_HELD = new SynchronizedState(

new BaseState(
        "READ_HELD"
        ) {

@Override
    public synchronized
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // The write name is cleared here. After a failed upgrade comes back through FINALIZING, or
        // an upgraded write is released, only the read node remains.
        super
        .onEnter(sessionState
                , ephemeralReadNode
                , null
                , null
                , args
                );

        // Published under stateGuard, so getState and the release check see it together with the
        // state change.
        setLockState(LockState.Read);

    } // onEnter

@Override
    public
    void
    onBeginAcquire(
            LockState lockType
    )
    {

        // A write request from here is an upgrade. The existing read node is kept, and
        // CREATE_WRITE_NODE adds a write node.
        if(lockType == LockState.Write)
        {

            ReadWriteLock.this.moveState(CREATE_WRITE_NODE, "onBeginAcquire");

            return;

        } // if

        throw new IllegalStateException();

    } // onBeginAcquire

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onCancel");

    } // onCancel

} // BaseState

); // SynchronizedState

/**
 * Write lock held; during an upgrade both the read and write nodes are owned.
 */
private SynchronizedState
WRITE_HELD = new SynchronizedState(new BaseState(

"WRITE_HELD"
        ) {

@Override
    public synchronized
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // The read node, if any, is kept so FINALIZING can delete only the write node and return
        // to READ_HELD.
        super
        .onEnter(sessionState
                , ephemeralReadNode
                , ephemeralWriteNode
                , null
                , args
                );

        setLockState(LockState.Write);

    } // onEnter

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onCancel");

    } // onCancel

} // BaseState

); // SynchronizedState

/**
 * Waits for the blocking writer named in waitNode to disappear, then goes back to TRY_READ.
 */
private SynchronizedState
WAIT_READ = new SynchronizedState(

new BaseState(
        "WAIT_READ"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // waitNode from TRY_READ is kept, and sendRequest reads that node right away.
        super.onEnter(sessionState, ephemeralReadNode, null, waitNode, args);
        sendRequest();

    } // onEnter

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {
        ReadWriteLock.this.moveState(FINALIZING, "onCancel");
    }

// Non-null data means the blocking node still exists; the state then waits for the deletion event,
// and the data is only logged.
@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        Object data = r.getData();

        // Node was already deleted
        if(data == null)
        {

            ReadWriteLock.this.moveState(TRY_READ, "processResult");

            return;

        } // if

        // The holder payload is decoded only for logging, so it is skipped unless debug is
        // enabled.
        if(ReadWriteLock.this.L.isDebugEnabled() == false)
        {

            return;

        } // if

        String sdata = null;

        try
        {

            // Decoding errors are logged and otherwise ignored; they do not affect the lock.
            sdata = new String((byte[]) data, JsonTemplate.NODE_CHARSET);

        }
        catch(Exception ex)
        {

            ReadWriteLock.this.L.error("", ex);

        } // try

        if(sdata != null)
        {

            ReadWriteLock.this.L.debug("Lock holder info: {}", sdata);

        } // if

    } // processResult

@Override
    protected
    void
    sendRequest(
    )
    {

    // The get-data request carries a listener whose node-deleted callback reaches onNodeDeleted
    // through reListener, as long as this visit is still current.
    submitRequest(
        new ZkGetDataRequest(ZkPath.join(this.rwLock.path, this.waitNode)),
        new ZkEventListenerAdapter(
        ) {

@Override
            public
            void
            notifyNodeDeleted(
                ZkNodeEvent e
            )
    {

        onNodeDeleted();

    } // notifyNodeDeleted

        } // new ZkEventListenerAdapter
        );

    } // sendRequest

// A deleted predecessor does not prove this reader is first, so the children are listed again in
// TRY_READ rather than moving to READ_HELD.
private
void
onNodeDeleted(
)
{

    ReadWriteLock.this.moveState(TRY_READ, "onNodeDeleted");

} // onNodeDeleted

} // BaseState

); // SynchronizedState

/**
 * Waits for the nearest lower child in waitNode to disappear, then goes back to TRY_WRITE.
 */
private SynchronizedState
WAIT_WRITE = new SynchronizedState(

new BaseState(
        "WAIT_WRITE"
        ) {

@Override
    public
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // Both node names and waitNode carry over from TRY_WRITE.
        super.onEnter(sessionState, ephemeralReadNode, ephemeralWriteNode, waitNode, args);
        sendRequest();

    } // onEnter

@Override
    public
    void
    onRelease(
    )
    {

        ReadWriteLock.this.moveState(FINALIZING, "onRelease");

    } // onRelease

@Override
    public
    void
    onCancel(
    )
    {
        ReadWriteLock.this.moveState(FINALIZING, "onCancel");
    }

@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        // A null result means the node was gone before the read, so the order is checked again at
        // once.
        Object data = r.getData();

        // Node was already deleted
        if(data == null)
        {

            ReadWriteLock.this.moveState(TRY_WRITE, "processResult");

            return;

        } // if

        if(ReadWriteLock.this.L.isDebugEnabled() == false)
        {

            return;

        } // if

        String sdata = null;

        try
        {

            sdata = new String((byte[]) data, JsonTemplate.NODE_CHARSET);

        }
        catch(Exception ex)
        {

            ReadWriteLock.this.L.error("", ex);

        } // try

        if(sdata != null)
        {

            ReadWriteLock.this.L.debug("Lock holder info: {}", sdata);

        } // if

    } // processResult

@Override
    protected
    void
    sendRequest(
    )
    {

    submitRequest(
        new ZkGetDataRequest(ZkPath.join(this.rwLock.path, this.waitNode)),
        new ZkEventListenerAdapter(
        ) {

@Override
            public
            void
            notifyNodeDeleted(
                ZkNodeEvent e
            )
    {

        onNodeDeleted();

    } // notifyNodeDeleted

        } // new ZkEventListenerAdapter
        );

    } // sendRequest

// Like the read side, a deletion only triggers a new check, because another lower child may still
// exist.
private
void
onNodeDeleted(
)
{

    ReadWriteLock.this.moveState(TRY_WRITE, "onNodeDeleted");

} // onNodeDeleted

} // BaseState

); // SynchronizedState

/**
 * Undoes the current attempt or holding. When the session has not expired, one delete request is
 * sent for the newest own node, and processResult then picks READ_HELD or INIT.
 */
private SynchronizedState
FINALIZING = new SynchronizedState(

new BaseState(
        "FINALIZING"
        ) {

// The node name this visit is deleting, kept so a resend after a network failure deletes the same
// node.
String
toDelete;

@Override
    public synchronized
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        super.onEnter(sessionState, ephemeralReadNode, ephemeralWriteNode, waitNode, args);

        // Each visit picks its own node; a name from an earlier visit is not deleted again.
        this.toDelete = null;

        // When the session has expired no delete is sent.
        if(this.sessionState == SessionState.Expired)
        {

            ReadWriteLock.this.moveState(FINALIZED, "onEnter && session expired");

            return;

        } // if

        // The write node is chosen first, so an upgraded or upgrading holder loses only the write
        // node and keeps reading.
        if(this.ephemeralWriteNode != null)
        {

            this.toDelete = this.ephemeralWriteNode;

        }
        else if(this.ephemeralReadNode != null)
        {

            this.toDelete = this.ephemeralReadNode;

        } // if

        if(this.toDelete != null)
        {

            // The delete result arrives later in processResult; a non-network failure moves to
            // FINALIZED through onRequestFailed.
            sendRequest();

        }
        else
        {

            if(this.ephemeralReadNode != null)
            {

                ReadWriteLock.this.moveState(READ_HELD, "onEnter");

            }
            else
            {

                ReadWriteLock.this.moveState(INIT, "onEnter");

            }

        } // if

    } // onEnter

@Override
    protected
    void
    sendRequest(
    )
    {

        submitRequest(new ZkDeleteNodeRequest(ZkPath.join(this.rwLock.path, this.toDelete)));

    } // sendRequest

@Override
    public
    void
    processResult(
            ZkResult r
    )
    {

        // Both names set means the write node of an upgrade was just deleted, so the read lock is
        // still held. Otherwise the only node is gone and the lock returns to INIT.
        if(ephemeralReadNode != null && ephemeralWriteNode != null)
        {

            ReadWriteLock.this.moveState(READ_HELD, "processResult");

        }
        else
        {

            ReadWriteLock.this.moveState(INIT, "processResult");

        } // if

    } // processResult

} // BaseState

); // SynchronizedState

/**
 * End state after an expired session or a failed cleanup. Once here, onBeginAcquire is ignored and
 * any new acquire returns false.
 */
private SynchronizedState
FINALIZED = new SynchronizedState(

new BaseState(
        "FINALIZED"
        ) {

@Override
    public synchronized
    void
    onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
    )
    {

        // Node names are kept only as given; no further requests are sent from this state.
        super
        .onEnter(sessionState
                 , ephemeralReadNode
                 , ephemeralWriteNode
                 , waitNode
                 , args
                );

        setLockState(LockState.None);

    } // onEnter

@Override
    public synchronized
    void
    onLeave(
    )
    {

        // Runs when doAcquire re-enters FINALIZED through enterState, so session events stop
        // reaching this lock.
        SessionStateListenerRegistry.unregister(this.rwLock.sessionStateListener);

    } // onLeave

} // BaseState

); // SynchronizedState

// NOTE, state.
private SynchronizedState
state = INIT;

// -----------------------------------------------------------------------------
// Function: constructor
// -----------------------------------------------------------------------------

public
ReadWriteLock(
        ZkSessionImpl zk
        , UUID appSessionId
        , String path
)
{

    // Uses an empty debug map and no LockListener.
    this(zk, appSessionId, path, Collections.<String, String> emptyMap(), null);

} // ReadWriteLock (constructor)

public
ReadWriteLock(
        ZkSessionImpl zk
        , UUID appSessionId
        , String path
        , Map<String, String> dbgFlds
)
{

    this(zk, appSessionId, path, dbgFlds, null);

} // ReadWriteLock (constructor)

public
ReadWriteLock(
        ZkSessionImpl zk
        , UUID appSessionId
        , String path
        , Map<String, String> dbgFlds
        , LockListener l
)
{

    // zk, appSessionId and path are required; dbgFlds and the listener are stored as given.
    if(zk == null)
    {

        throw new IllegalArgumentException("zk");

    } // if

    if(appSessionId == null)
    {

        throw new IllegalArgumentException("appSessionId");

    } // if

    if(path == null)
    {

        throw new IllegalArgumentException("path");

    } // if

    this.zk = zk;
    this.appSessionId = appSessionId;
    this.path = path;
    this.l = l;
    this.dbgFlds = dbgFlds;

    // Listener is registered with registry
    // in the INIT state enter method.
    this.sessionStateListener = new SessionStateListener(
    ) {

// Session changes go to the current state's wrapper, so each callback takes stateGuard before the
// state acts on it.
@Override
    public
    void
    onStateChanged(
            SessionState state
    )
    {

    switch(state)
    {

    case Disconnected:
        ReadWriteLock.this.state.onDisconnected();
        break;

    case Connected:
        ReadWriteLock.this.state.onConnected();
        break;

    case Expired:
        ReadWriteLock.this.state.onSessionExpired();
        break;

    default:
        throw new RuntimeException("Ouch!");

    } // switch

    } // onStateChanged

    }; // sessionStateListener

} // ReadWriteLock (constructor)

// -----------------------------------------------------------------------------
// Function: acquire
// -----------------------------------------------------------------------------

public
boolean
acquire(
        LockState lockType
        , long timeout
)
{

    // The timeout is in milliseconds and bounds each wait in doAcquire separately, so a failed
    // attempt that must cancel can block up to about twice the timeout.
    return doAcquire(lockType, timeout);

} // acquire

// -----------------------------------------------------------------------------
// Function: acquire
// -----------------------------------------------------------------------------

public
boolean
acquire(
        LockState lockType
)
{

    // Waits with no time limit until the attempt ends in a held, INIT or FINALIZED state.
    return doAcquire(lockType, null);

} // acquire

// -----------------------------------------------------------------------------
// Function: release
// -----------------------------------------------------------------------------

public
LockState
release(
)
{

    // Releases without a time limit on the waits.
    return release(null);

} // release

// -----------------------------------------------------------------------------
// Function: release
// -----------------------------------------------------------------------------

public
LockState
release(Long timeout)
{

    // Runs under stateGuard like doAcquire, waiting inside with stateGuard.wait, which releases
    // the guard so the cleanup callbacks can run.
    synchronized(stateGuard)
    {

        if(this.lockState == LockState.None)
        {

            L.info("Lock not held, nothing to do.");

            return this.lockState;

        } // if

        // An upgraded write lock is released back to the read lock; every other lock is released
        // to INIT.
        State expectedState = state.isEscalated()
                               ? READ_HELD
                               : INIT;

        HashSet<State> waitStates = new HashSet<State>() {
                {

                add(FINALIZED);
                add(INIT);

                } // instance initializer
                };

        // READ_HELD ends the wait only for a write release, because an upgraded write lock lands
        // there after its write node is deleted.
        if(this.lockState == LockState.Write)
        {

            waitStates.add(READ_HELD);

        } // if

        L.info("Releasing lock {}", this.lockState);

        // Every holding or pending state turns release into a move to FINALIZING.
        state.onRelease();

        waitStates(waitStates, timeout);

        boolean released = state == expectedState;

        if(!released)
        {

            L.info("Lock not released, canceling...");

            // If the state is still FINALIZING, onCancel is ignored there, so this second wait
            // only gives the pending delete more time.
            state.onCancel();

            waitStates(waitStates, timeout);

            released = state == expectedState;

        } // if

        L.info(released ? "Lock released." : "Lock NOT released.");

        // The returned lock state is the outcome: None after a full release, Read after releasing
        // an upgrade, and the old value if cleanup has not finished.
        return this.lockState;

    } // synchronized

} // release

// -----------------------------------------------------------------------------
// Function: getState
// -----------------------------------------------------------------------------

public
LockState
getState(
)
{

    // Reads under stateGuard so the value matches the last completed transition.
    synchronized(stateGuard)
    {

        return this.lockState;

    } // synchronized

} // getState

// -----------------------------------------------------------------------------
// Function: doAcquire
// -----------------------------------------------------------------------------

private
boolean
doAcquire(
        LockState      lockType
        , Long timeout
)
{

    // The guard is held for the whole call except while waitStates is waiting, so two acquires or
    // an acquire and a release in the same lock object do not interleave their setup.
    synchronized(stateGuard)
    {

        if(lockType == LockState.None)
        {

            throw new IllegalArgumentException(lockType.toString());

        } // if

        // Re-acquiring the held type or asking for Read while holding Write is rejected. Write
        // while holding Read is allowed and becomes an upgrade.
        if(lockType == LockState.Read && lockState == LockState.Read)
        {

            throw new IllegalStateException("Lock already acquired: " + lockType);

        } // if

        if(lockType == LockState.Read && lockState == LockState.Write)
        {

            throw new IllegalStateException("Higher lock already acquired.");

        } // if

        if(lockType == LockState.Write && lockState == LockState.Write)
        {

            throw new IllegalStateException("Lock already acquired: " + lockType);

        } // if

        boolean acquired = false;

        L.debug("Lock acquiring: " + acquired);

        // Re-enters the current state: its context is replaced, so results of old requests are
        // dropped, and INIT registers the session listener and sets None.
        enterState(state, "doAcquire");

        state.onBeginAcquire(lockType);

        // Example: a read from INIT goes CREATE_READ_NODE, TRY_READ, then READ_HELD, or WAIT_READ
        // and back until the blocking writer is gone.
        final State expectedState = lockType == LockState.Read
                                            ? READ_HELD
                                            : WRITE_HELD;

        waitStates(new HashSet<State>() {
                {

                add(expectedState);
                add(FINALIZED);
                add(INIT);
                add(READ_HELD);

                } // instance initializer
                }, timeout);

        // Reaching INIT or FINALIZED in the first wait means the attempt stopped early, and a
        // timeout or interrupt leaves an intermediate state. Either way onCancel removes created
        // nodes before false is returned. A failed upgrade that is back in READ_HELD keeps its
        // read lock, so it is not canceled.
        acquired = state == expectedState;

        if(!acquired && state != READ_HELD)
        {

            state.onCancel();

            waitStates(new HashSet<State>() {
                {

                add(FINALIZED);
                add(INIT);
                add(READ_HELD);

                } // instance initializer
                }, timeout);

        } // if

        L.debug("Lock acquired: " + acquired);

        return acquired;

    } // synchronized

} // doAcquire

// -----------------------------------------------------------------------------
// Function: waitStates
// -----------------------------------------------------------------------------

private
void
waitStates(Set<State> states, Long timeout)
{

    // start is taken once so the total wait, not each wait, is bounded by timeout.
    long start = System.currentTimeMillis();

    try
    {

        // The state is checked before waiting, so a target already reached returns without
        // waiting.
        while(states.contains(state) == false)
        {

            if(timeout != null)
            {

                L.debug("Waiting for {} {}ms...", states, timeout);

                // wait releases stateGuard, so session and request callbacks on other threads can
                // call moveState while this thread holds the guard in acquire or release. Each
                // wait is given only what is left of the timeout.
                stateGuard.wait(Math.max(1, start + timeout.longValue() - System.currentTimeMillis()));

            }
            else
            {

                L.debug("Waiting for {}...", states);

                // Without a timeout only a transition that notifies stateGuard can end the wait,
                // or an interrupt.
                stateGuard.wait();

            } // if

            if(states.contains(state) == true)
            {

                return;

            } // if

            // A notifyAll for an unrelated transition loops while time is left.
            if(timeout != null)
            {

                long now = System.currentTimeMillis();

                if((now - start) < timeout.longValue())
                {

                    L.trace("Sleeping again.");
                    continue;

                } // if

                return;

            } // if

            L.trace("Sleeping again.");

        } // while

    }
    catch(InterruptedException e)
    {

        // An interrupt ends the wait early, and the caller sees whatever state was reached. The
        // interrupt flag is set again, so the caller can notice the interrupt.
        L.debug("Interrupted.", e);
        Thread.currentThread().interrupt();

    } // try

    return;

} // waitStates

// -----------------------------------------------------------------------------
// Function: setLockState
// -----------------------------------------------------------------------------

private
void
setLockState(
        LockState lockState
)
{

// Called from onEnter while moveState holds stateGuard, so the LockListener is notified with the
// guard held.
L.debug(String.format("Lock state %s=>%s", this.lockState, lockState));

this.lockState = lockState;

if(l != null)
{

    l.stateChanged(lockState);

} // if

return;

} // setLockState

// -----------------------------------------------------------------------------
// Function: moveState
// -----------------------------------------------------------------------------

private
void
moveState(
        SynchronizedState newState
        , String when, Object ... args
)
{

    // Callbacks on other threads and the acquire and release paths both enter here, and the guard
    // makes each transition atomic for the waiters.
    synchronized(stateGuard)
    {

        // Moving to the current state does nothing, so the same state is not re-entered and its
        // pending requests keep their context; enterState does the re-entry.
        if(state != newState)
        {

            L.info(String.format("State transition: %s=>%s on %s", state, newState, when));

            state.onLeave();

            // Node names and the last known session state are read after onLeave, which clears
            // only the context. They are handed to the new state, which decides which nodes to keep.
            String ephemeralReadNode  = state.getEphemeralReadNode();
            String ephemeralWriteNode = state.getEphemeralWriteNode();
            String waitNode = state.getWaitNode();
            SessionState sessionState = state.getImpl().sessionState;

            // state is set before the new onEnter runs, so a moveState made inside that onEnter
            // leaves from the new state.
            state = newState;

            newState
            .onEnter(sessionState
                     , ephemeralReadNode
                     , ephemeralWriteNode
                     , waitNode
                     , args);

            // Wakes every waitStates loop; each checks whether the new state is in its own target
            // set.
            stateGuard.notifyAll();

        } // if

    } // synchronized

    return;

} // moveState

// -----------------------------------------------------------------------------
// Function: enterState
// -----------------------------------------------------------------------------

private
void
enterState(
        SynchronizedState state
        , String when, Object ... args
)
{

    // this.state is not reassigned here, so passing the current state, as doAcquire does,
    // re-enters it with a new context.
    synchronized(stateGuard)
    {

        L.info(String.format("Enter state %s on %s", state, when));

        this.state.onLeave();

        String ephemeralReadNode  = this.state.getEphemeralReadNode();
        String ephemeralWriteNode = this.state.getEphemeralWriteNode();
        String waitNode = this.state.getWaitNode();

        // The session state comes from the target, which doAcquire passes as the current state, so
        // the last known session state is kept.
        state
        .onEnter(state.getImpl().sessionState
                 , ephemeralReadNode
                 , ephemeralWriteNode
                 , waitNode
                 , args);

        stateGuard.notifyAll();

    } // synchronized

    return;

} // enterState

// -----------------------------------------------------------------------------
// Function: getLastSegment
// -----------------------------------------------------------------------------

private static
String
getLastSegment(String path)
{

    // The last element of ZkPath.split is the child name that the ordering helpers parse.
    String[] children = ZkPath.split(path);

    return children[children.length - 1];

} // getLastSegment

// -----------------------------------------------------------------------------
// Function: getNextLowestChild
// -----------------------------------------------------------------------------

private static
String
getNextLowestChild(List<String> children, String me)
{

    // Children are ordered by their parsed number, not by name, so read and write children share
    // one sequence. If two names parse to the same number, the later one in the list replaces the
    // earlier.
    TreeMap<Long, String> childrenMap = new TreeMap<Long, String>();

    Long myKey;

    // me need not be in the list; only its number is needed for headMap.
    if(me.startsWith(READ_PREFIX))
    {

        myKey = Long.parseLong(me.substring(READ_PREFIX.length()));

    }
    else if(me.startsWith(WRITE_PREFIX))
    {

        myKey = Long.parseLong(me.substring(WRITE_PREFIX.length()));

    }
    else
    {

        throw new RuntimeException("Unexpected child: " + me);

    } // if

    for(String child : children)
    {

        if(child.startsWith(READ_PREFIX))
        {

            childrenMap.put(Long.parseLong(child.substring(READ_PREFIX.length())), child);

            continue;

        } // if

        if(child.startsWith(WRITE_PREFIX))
        {

            childrenMap.put(Long.parseLong(child.substring(WRITE_PREFIX.length())), child);

            continue;

        } // if

        throw new RuntimeException("Unexpected child: " + child);

    } // for

    // headMap excludes myKey, so the own node never waits for itself. Example: me write-7 with
    // read-1, write-3 and read-5 gives keys 1, 3 and 5, and lastKey 5 returns read-5.
    SortedMap<Long, String> lessThanMe = childrenMap.headMap(myKey);

    if(lessThanMe.isEmpty() == true)
    {

        return null;

    } // if

    // null from the empty case above means no lower child exists, which the callers treat as lock
    // acquired.
    return lessThanMe.get(lessThanMe.lastKey());

} // getNextLowestChild

// -----------------------------------------------------------------------------
// Function: getNextLowestWriteChild
// -----------------------------------------------------------------------------

private static
String
getNextLowestWriteChild(List<String> children, String me)
{

    // Same ordering as getNextLowestChild, but only writers are kept, because readers do not block
    // a reader.
    TreeMap<Long, String> childrenMap = new TreeMap<Long, String>();

    Long myKey;

    if(me.startsWith(READ_PREFIX))
    {

        myKey = Long.parseLong(me.substring(READ_PREFIX.length()));

    }
    else if(me.startsWith(WRITE_PREFIX))
    {

        myKey = Long.parseLong(me.substring(WRITE_PREFIX.length()));

    }
    else
    {

        throw new RuntimeException("Unexpected child: " + me);

    } // if

    for(String child : children)
    {

        // Read children are skipped without parsing, but an unknown name still throws.
        if(child.startsWith(READ_PREFIX))
        {

            continue;

        } // if

        if(child.startsWith(WRITE_PREFIX))
        {

            childrenMap.put(Long.parseLong(child.substring(WRITE_PREFIX.length())), child);

            continue;

        } // if

        throw new RuntimeException("Unexpected child: " + child);

    } // for

    // Example: me read-3 with write-4 and read-1 leaves only key 4, headMap(3) is empty, and null
    // means no writer blocks this reader.
    SortedMap<Long, String> lessThanMe = childrenMap.headMap(myKey);

    if(lessThanMe.isEmpty() == true)
    {

        return null;

    } // if

    return lessThanMe.get(lessThanMe.lastKey());

} // getNextLowestWriteChild

// -----------------------------------------------------------------------------
// Interface: ReadWriteLock.State
// -----------------------------------------------------------------------------

private
interface
State
{

/**
 * Wrapper and raw states both implement this. moveState reads the getters from the old state and
 * passes them to onEnter of the new one.
 */
public String
getName(
);

// Member of lock state
public String
getEphemeralReadNode(
);

// Member of lock state
public String
getEphemeralWriteNode(
);

// Member of wait states
public String
getWaitNode(
);

// Is read node + write node;
public boolean
isEscalated(
);

// -----------------------------------------------------------------------------

public void
onEnter(
        SessionState sessionState
        , String ephemeralReadNode
        , String ephemeralWriteNode
        , String waitNode
        , Object ... args
);

/**
 * Called by moveState and enterState before the getters are read, so it must not clear node names
 * that the next state needs.
 */
public void
onLeave(
);

/**
 * cookie is the context captured when the request was submitted.
 */
public void
onRequestDone(
        ZkResult r
        , Object cookie
);

public void
onRequestFailed(
        Exception e
        , Object cookie
);

public void
onEvent(
        ZkEventListener l
        , ZkEvent e
);

// -----------------------------------------------------------------------------

public void
onConnected(
);

/**
 * Session callbacks arrive through the session state listener, which targets the current wrapper.
 */
public void
onDisconnected(
);

public void
onSessionExpired(
);

// ----------------------------------------------------------------

public void
onBeginAcquire(
        LockState lockType
);

// ----------------------------------------------------------------

public void
onRelease(
);

/**
 * Used by doAcquire and release when a wait ends short of the wanted state; holding and pending
 * states answer by moving to FINALIZING.
 */
public void
onCancel(
);

} // State

} // ReadWriteLock
