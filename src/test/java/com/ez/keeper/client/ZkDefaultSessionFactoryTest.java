/*
 * Tests the default session factory against a test server. It covers sharing and reference
 * counting of sessions, replacing an expired session, reconnecting under a policy, a failed
 * connection, and two request executors. The tests use the inherited helpers server, conf and
 * factory, and the Events listener, which collects events for the checks. Each test releases every
 * session it got and uninitializes its factory.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.log4j.MDCLoggingProxy;
import com.ez.keeper.client.policy.ZkBaseSessionPolicy;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;
import com.ez.keeper.client.request.ZkResult;
import com.ez.keeper.client.session.SynchronousRequestExecutor;
import com.ez.keeper.client.session.WheelRequestExecutor;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.zookeeper.Watcher;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

public class ZkDefaultSessionFactoryTest extends ZkTestBase {

	@Test
	public void sessionIsSharedCountedAndClosedAtZero() {
		ZkDefaultSessionFactory factory = factory(null);
		ZkSession first = factory.getSession();
		// A second getSession returns the same instance and raises its count to 2.
		assertSame(first, factory.getSession());

		factory.release(first);
		// After one release the count is 1 and the session still runs requests.
		assertNotNull(first.execute(new ZkNodeExistsRequest("/")).getStat());

		factory.release(first);
		// The second release brings the count to zero, and the session no longer runs requests.
		assertThrows(ZkException.class, () -> first.execute(new ZkNodeExistsRequest("/")));
		ZkSession second = factory.getSession();
		// The next getSession builds a new session.
		assertNotSame(first, second);
		assertNotNull(second.execute(new ZkNodeExistsRequest("/")).getStat());
		factory.release(second);
		factory.uninitialize();
		// A factory that has been uninitialized refuses to hand out sessions.
		assertThrows(IllegalStateException.class, factory::getSession);
	}

	@Test
	public void expiredSessionIsReplaced() throws Exception {
		ZkDefaultSessionFactory factory = factory(null);
		Events events = new Events();
		factory.registerListener(events);
		ZkSessionImpl first = (ZkSessionImpl) factory.getSession();

		server.expire(first.getSessionId());
		// Skips state events until Expired, since other connection events may arrive first.
		while(((ZkSessionEvent) events.next(ZkEventType.ConnectionStateChanged)).getState() != Watcher.Event.KeeperState.Expired)
			;
		// Without a reconnect policy, the session is marked expired by the time listeners hear
		// Expired.
		assertTrue(first.isExpired());

		// The factory hands out a new session, and the expired one still needs its own release.
		ZkSession second = factory.getSession();
		assertNotSame(first, second);
		second.execute(new ZkNodeExistsRequest("/"));
		factory.release(first);
		factory.release(second);
		factory.uninitialize();
	}

	@Test
	public void expiredSessionReconnectsWhenPolicySaysSo() throws Exception {
		// Under this policy an expiry opens a new connection inside the same session object.
		ZkDefaultSessionFactory factory = new ZkDefaultSessionFactory(reconnecting(), conf());
		factory.initialize();
		Events events = new Events();
		factory.registerListener(events);
		ZkSessionImpl session = (ZkSessionImpl) factory.getSession();
		long oldId = session.getSessionId();
		AtomicBoolean lost = new AtomicBoolean();
		AtomicReference<Object> reconnected = new AtomicReference<Object>();
		// Runs on the new connection's watcher thread. The request only succeeds if zk already
		// points to the new client when SyncConnected is delivered.
		session.registerListener(e -> {
			Watcher.Event.KeeperState state = ((ZkSessionEvent) e).getState();
			if(state == Watcher.Event.KeeperState.Expired)
				lost.set(true);
			else if(lost.get() && state == Watcher.Event.KeeperState.SyncConnected) {
				try {
					session.execute(new ZkNodeExistsRequest("/"));
					reconnected.set(session.getSessionId());
				} catch(ZkException ex) {
					reconnected.set(ex);
				}
			}
		});

		server.expire(oldId);
		while(((ZkSessionEvent) events.next(ZkEventType.ConnectionStateChanged)).getState() != Watcher.Event.KeeperState.Expired)
			;
		// The first state event after Expired is the new connection's SyncConnected.
		assertEquals(Watcher.Event.KeeperState.SyncConnected,
				((ZkSessionEvent) events.next(ZkEventType.ConnectionStateChanged)).getState());
		assertFalse(session.isExpired());
		assertNotEquals(oldId, session.getSessionId());
		// Shows that the listener's request ran on the new connection, whose id the session still
		// reports afterwards.
		assertEquals(session.getSessionId(), reconnected.get());
		// The same object stays in the factory, so it is released twice below, once per
		// getSession.
		assertSame(session, factory.getSession());
		session.execute(new ZkNodeExistsRequest("/"));
		factory.release(session);
		factory.release(session);
		factory.uninitialize();
	}

	@Test
	public void noServerGivesNetworkException() {
		BaseConfiguration conf = conf();
		conf.setProperty(ZkSessionConfiguration.SERVER_PORT, 1);
		// Port 1 with a 500 ms timeout makes the connection attempt fail quickly.
		conf.setProperty(ZkSessionConfiguration.CONNECTION_TIMEOUT, 500);
		ZkDefaultSessionFactory factory = new ZkDefaultSessionFactory(new ZkBaseSessionPolicy(), conf);
		factory.initialize();
		// The session connects inside getSession, so that is where the network failure comes out.
		assertThrows(ZkNetworkException.class, factory::getSession);
		factory.uninitialize();
	}

	@Test
	public void synchronousExecutorRunsAsyncRequestInsideTheProxyCall() {
		// This executor runs the task inside submit, so the listener has already run when
		// executeAsync returns.
		ZkDefaultSessionFactory factory = factory(mdc -> new SynchronousRequestExecutor(mdc));
		ZkSessionImpl session = (ZkSessionImpl) factory.getSession();
		AtomicReference<ZkEvent> event = new AtomicReference<ZkEvent>();
		AtomicReference<String> ezkid = new AtomicReference<String>();

		session.executeAsync(new ZkCreatePathRequest("/executors/sync", "s"), e -> {
			event.set(e);
			ezkid.set(MDC.get("ezkid"));
		});

		assertFalse(((ZkRequestEvent) event.get()).hasError());
		// During the listener call the MDC key holds the session's MDC text; the expected name
		// part is the calling thread's name.
		assertEquals(String.format("%s:0x%x", Thread.currentThread().getName(), session.getSessionId()), ezkid.get());
		// The key is cleared again once the call has returned.
		assertNull(MDC.get("ezkid"));
		// Checks that the logging proxy rethrows a checked exception as itself, not wrapped.
		Callable<?> failing = MDCLoggingProxy.createProxy((Callable<?>) () -> {
			throw new IOException("declared");
		}, Callable.class, "ezkid", "x");
		assertThrows(IOException.class, failing::call);
		factory.release(session);
		factory.uninitialize();
	}

	@Test
	public void wheelExecutorRunsAsyncRequestOnStep() {
		AtomicReference<WheelRequestExecutor> wheel = new AtomicReference<WheelRequestExecutor>();
		ZkDefaultSessionFactory factory = factory(mdc -> {
			wheel.set(new WheelRequestExecutor("wheel"));
			return wheel.get();
		});
		ZkSession session = factory.getSession();
		Events events = new Events();

		session.executeAsync(new ZkCreatePathRequest("/executors/wheel", "w"), events);
		// The wheel executor runs nothing until it is stepped.
		assertTrue(events.queue.isEmpty());
		// One step runs the queued request and returns true.
		assertTrue(wheel.get().step(false));

		ZkRequestEvent done = (ZkRequestEvent) events.queue.poll();
		// The create request's result data is the created path.
		assertEquals("/executors/wheel", done.getResult().getData());
		Thread.currentThread().interrupt();
		// With the interrupt flag set, step(true) returns false and leaves the flag set for the
		// check below.
		assertFalse(wheel.get().step(true));
		assertTrue(Thread.interrupted());
		ZkResult r = session.execute(new ZkGetDataRequest("/executors/wheel"));
		// Reading the node back gives the bytes that the executor's request wrote.
		assertArrayEquals("w".getBytes(), (byte[]) r.getData());
		factory.release(session);
		factory.uninitialize();
	}
}
