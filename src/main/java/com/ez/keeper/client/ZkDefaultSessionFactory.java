/*
 * Creates, hands out and releases reference-counted ZooKeeper sessions kept in a pluggable scope.
 * initialize moves the factory from Created to Initialized, and uninitialize moves it to
 * Uninitialized; getSession and release work only while the factory is Initialized. getSession
 * reuses the scope's session if it has not expired and raises its reference count, or else builds,
 * initializes and installs a new one. release lowers the count, destroys the session at zero and
 * evicts it from the scope. Both do their work inside scope.withLock, so lookup and update form
 * one step under the scope's lock.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.log4j.MDCLoggingProxy;
import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.session.RequestExecutorFactory;
import com.ez.keeper.client.session.ThreadRequestExecutorFactory;
import com.ez.keeper.client.session.ZkDefaultSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default session factory implementation
 */
public class ZkDefaultSessionFactory implements ZkSessionFactory {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5737-B16\n\u00c2\u00a9 Copyright Acme Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	/**
	 * No method leaves Uninitialized, and initialize accepts only Created, so a factory can be
	 * initialized at most once.
	 */
	private enum State {
		Created,
		Initialized,
		Uninitialized
	}

	private static final Logger L = LoggerFactory.getLogger(ZkDefaultSessionFactory.class);
	
	private Configuration conf;
    private final Object guard = new Object();
    private final ZkSessionScope scope;
    private State state = State.Created;
    /**
     * Synchronized on the set itself rather than on guard, so listener changes do not wait for
     * session creation to finish.
     */
    private Set<ZkEventListener> eventListeners;
    /**
     * Set to true once the empty-listener warning has been logged, so the warning appears once
     * until a listener is registered or the set is next seen non-empty.
     */
    private boolean noListenerWarn;
    private ZkSessionPolicy policy;
    /**
     * Builds the request executor for each new session; it defaults to
     * ThreadRequestExecutorFactory when the constructor receives null.
     */
    private RequestExecutorFactory ref;
    
    
	/**
	 * Creates a session factory.
	 * 
	 * @param policy A policy for creating sessions
	 */
	public ZkDefaultSessionFactory(ZkSessionPolicy policy) {
		this(policy, null, new ZkApplicationScope(), null);
	}

    /**
     * Creates a session factory from user configuration.
     * 
     * @param userConf A user configuration
     * @param policy A policy for creating sessions
     */
    public ZkDefaultSessionFactory(ZkSessionPolicy policy, Configuration userConf) {
    	this(policy, userConf, new ZkApplicationScope(), null);
    }

    /**
     * Creates a session factory from user configuration and custom scope strategy. 
     * 
     * @param userConf A user configuration
     * @param policy A policy for creating sessions
     * @param scope A strategy for scoping sessions
     */
	public ZkDefaultSessionFactory(ZkSessionPolicy policy, Configuration userConf, ZkSessionScope scope) {
		this(policy, userConf, scope, null);
	}

	/**
     * Creates a session factory from user configuration and custom scope strategy. 
     * 
     * @param userConf A user configuration
     * @param policy A policy for creating sessions
     * @param scope A strategy for scoping sessions
     * @param ref Custom factory for creating of request executor for a newly created session; it can be null for using default executor factory
     */
	public ZkDefaultSessionFactory(ZkSessionPolicy policy, Configuration userConf, ZkSessionScope scope, RequestExecutorFactory ref) {
		// scope and policy are required; userConf may be null, and then only the default
		// configuration applies.
		if(scope == null)
			throw new IllegalArgumentException("scope");
		if(policy == null)
			throw new IllegalArgumentException("policy");
		
		this.conf = buildConfiguration(userConf);
		this.policy = policy;
		this.scope = scope;
		this.eventListeners = new HashSet<ZkEventListener>();
		if(ref == null)
			this.ref = new ThreadRequestExecutorFactory();
		else
			this.ref = ref;
	}
	
	
    
    @Override
	public void registerListener(ZkEventListener eventListener) {
		if(eventListener == null)
			throw new IllegalArgumentException("eventListener");
		synchronized(eventListeners) {
			this.eventListeners.add(eventListener);
			noListenerWarn = false;
		}
	}

    @Override
	public void removeListener(ZkEventListener eventListener) {
		if(eventListener == null)
			throw new IllegalArgumentException("eventListener");
		synchronized(eventListeners) {
			this.eventListeners.remove(eventListener);
		}
	}


	/**
	 * Holds guard for the whole call, so the state check and session acquisition cannot interleave
	 * with initialize or uninitialize.
	 */
	public ZkSession getSession() {
		synchronized (guard) {
			if (state != State.Initialized)
				throw new IllegalStateException(state + " expected "	+ State.Initialized);
			// Carries the session out of the anonymous action, because doIt returns nothing.
			final AtomicReference<ZkSession> ref = new AtomicReference<ZkSession>();
			scope.withLock(new ZkSessionScope.Action() {
				
				ZkDefaultSessionFactory f = ZkDefaultSessionFactory.this;
				
				@Override
				public void doIt(ZkSessionScope scope, Object guard) {
					ZkSession sessn = null;
					ZkSessionImpl sessImpl = null;
					L.trace("Acquiring session...");
					sessn = f.scope.getSession();
					if (sessn != null) {
						sessImpl = (ZkSessionImpl) sessn;
						// An expired session is only dropped from the scope here, not
						// uninitialized; threads that still hold it destroy it through release
						// when its count reaches zero.
						if (sessImpl.isExpired()) {
							L.trace("Current connection: " + sessn);
							L.info("The current connection is expired, a new one will be created.");
							f.scope.removeSession(sessn);
							sessn = null;
						} else {
							int referenceCount = sessImpl.increaseReference();
							L.trace("Reference count: " + referenceCount);
						}
					}
					//create session if current is absent or expired
					if (sessn == null) {
						L.info("Creating connection...");
						String name = Thread.currentThread().getName();
						sessImpl = new ZkDefaultSession(name, ZkDefaultSessionFactory.this, policy, conf);
						ZkDefaultSession ds = (ZkDefaultSession)sessImpl;
						// The executor is attached before initialize runs, and it is created with
						// the same MDC context value that tags the session's logs.
						sessImpl.setRequestExecutor(f.ref.create(ds.getMDCContextValue()));
						sessImpl.initialize();
						// The caller and the scope receive the same MDC logging proxy, under the
						// key "ezkid", rather than the bare implementation. release depends on
						// this when it compares the object being released with the scope's entry
						// by identity.
						sessn = MDCLoggingProxy.createProxy(sessImpl, ZkSessionImpl.class, "ezkid", ds.getMDCContextValue());
						f.scope.putSession(sessn);
						L.info("Connection created: " + sessn);
					}
					ref.set(sessn);
				}
			});
			// return to user
			return ref.get();
		}
	}

	@Override
	public void release(final ZkSession s) {
		
		if(s == null)
			throw new IllegalArgumentException("connection");
		
		if (state != State.Initialized) {
			throw new IllegalStateException(state + " expected " + State.Initialized);
		}
		if(!(s instanceof ZkSessionImpl)) {
			throw new IllegalArgumentException("Not an instance of " + ZkSessionImpl.class);
		}
		
		final ZkSessionImpl session = (ZkSessionImpl)s;
		scope.withLock(new ZkSessionScope.Action() {
			
			@Override
			public void doIt(ZkSessionScope scope, Object guard) {
				L.trace("Leaving connection...");
				
				ZkSession currentConnection = ZkDefaultSessionFactory.this.scope.getSession(); 
				
				// A mismatch means the scope has moved on, for example after an expired session
				// was replaced. The count is still lowered so that the old session can be
				// destroyed.
				if(session != currentConnection)
					L.debug(String.format(
							"Session 0x%x: connection is no longer the current scope.", 
							session.getSessionId()));
				
				int referenceCount = session.decreaseReference();
				L.trace("Reference count: " + referenceCount);

				// If the count is 2, the first release leaves 1 and keeps the session; the second
				// reaches 0 and uninitializes it.
				if(referenceCount == 0) {
					L.debug(String.format(
							"Session 0x%x: reference count 0, destroying session...",
							session.getSessionId()));
					
					session.uninitialize();
					L.debug("Session destroyed.");
				}
				
				// reference count is 0 or connection is expired
				if((session.isExpired() || referenceCount == 0) && session == currentConnection) {
					ZkDefaultSessionFactory.this.scope.removeSession(session);
					L.debug(String.format("Session 0x%x will be removed from the scope.", session.getSessionId()));
				}
				
			}
		});
	}
	
	public void initialize() {
		synchronized(guard) {
			if(state != State.Created)
				throw new IllegalStateException(state + " expected " + State.Created);
			state = State.Initialized;
			L.info("Factory initialized.");
			logConfiguration();
		}
	}

	public void uninitialize() {
		synchronized(guard) {
			if(state != State.Initialized)
				throw new IllegalStateException(state +" expected " + State.Initialized);
			
			// The finally block moves the factory to Uninitialized even if scope.clear throws, so
			// after a failed shutdown both a second uninitialize and getSession are rejected.
			try {
				L.debug("Uninitializing factory...");
				scope.clear();
			}
			finally {
				state = State.Uninitialized;
			}
			
			L.debug("Factory uninitialized.");
		}
	}

	
	/**
	 * Returns a new array, so callers can notify listeners without holding the set's lock and
	 * without seeing later changes to the set.
	 */
	public ZkEventListener[] getEventListenersCopy() {
		synchronized(eventListeners) {
			if(eventListeners.size() == 0) {
				if(!noListenerWarn) {
					L.warn("No event listener set for factory.");
					noListenerWarn = true;
				}
			}
			else
				noListenerWarn = false;
			return eventListeners.toArray(new ZkEventListener[0]);
		}
	}
	
	
	/**
	 * CompositeConfiguration answers each key from the first configuration that contains it, so
	 * user values override the ZkSessionConfiguration defaults, which are added last.
	 */
	private static Configuration buildConfiguration(Configuration userConf) {
		CompositeConfiguration mixedConf = new CompositeConfiguration();
		if(userConf == null) {
			L.warn("User configuration not supplied, default values will be used.");
		}
		else
			mixedConf.addConfiguration(userConf);
		mixedConf.addConfiguration(ZkSessionConfiguration.getInstance());
		return mixedConf;
	}

	
	private void logConfiguration() {
		if(L.isInfoEnabled()) {
			Map<String, Object> all = new HashMap<String, Object>();
			Iterator<String> it = conf.getKeys();
			while(it.hasNext()) {
				String k = it.next();
				all.put(k, conf.getProperty(k));
			}
			L.info("Session configuration: " + all);
		}
	}
}
