/*
 * Checks ReadWriteLock, which takes a read or write lock by keeping nodes as children of its lock
 * path, across two sessions on the same server. Readers share the lock, and a writer waits for all
 * of them. A timed acquire gives up and leaves no node, and release steps back one level and
 * reports the state left. An optional listener hears each state change, including the loss of the
 * lock when the session expires.
 */
package com.ez.keeper.client.lock;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionImpl;
import com.ez.keeper.client.ZkTestBase;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.state.SessionState;
import com.ez.keeper.client.state.SessionStateListener;
import com.ez.keeper.client.state.SessionStateListenerRegistry;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ReadWriteLockTest extends ZkTestBase {

	private ZkDefaultSessionFactory otherFactory;
	private ZkSessionImpl other;

	@BeforeEach
	public void getOtherSession() {
		otherFactory = factory(null);
		other = (ZkSessionImpl) otherFactory.getSession();
	}

	@AfterEach
	public void releaseOtherSession() {
		otherFactory.release(other);
		otherFactory.uninitialize();
	}

	@SuppressWarnings("unchecked")
	private List<String> nodes(ZkSession s, String path) {
		return (List<String>) s.execute(new ZkGetChildrenRequest(path)).getData();
	}

	@Test
	public void readersShareAndWriterWaitsForThem() throws Exception {
		ReadWriteLock reader1 = new ReadWriteLock(session, UUID.randomUUID(), "/locks/a");
		ReadWriteLock reader2 = new ReadWriteLock(other, UUID.randomUUID(), "/locks/a");
		ReadWriteLock writer = new ReadWriteLock(session, UUID.randomUUID(), "/locks/a");
		assertTrue(reader1.acquire(LockState.Read));
		assertTrue(reader2.acquire(LockState.Read));

		// Runs in the background because acquire blocks; the sleeps only give it time to show that
		// it has not finished.
		CompletableFuture<Boolean> written = CompletableFuture.supplyAsync(() -> writer.acquire(LockState.Write));
		Thread.sleep(500);
		assertFalse(written.isDone());
		assertEquals(LockState.None, reader1.release());
		Thread.sleep(300);
		assertFalse(written.isDone());
		reader2.release();
		assertTrue(written.get(10, TimeUnit.SECONDS));
		assertEquals(LockState.Write, writer.getState());

		ReadWriteLock late = new ReadWriteLock(other, UUID.randomUUID(), "/locks/a");
		// Fails within 300 ms while the write lock is held, and leaves only the writer's node
		// under the path.
		assertFalse(late.acquire(LockState.Read, 300));
		assertEquals(LockState.None, late.getState());
		assertEquals(1, nodes(other, "/locks/a").size());

		assertEquals(LockState.None, writer.release());
		assertTrue(late.acquire(LockState.Read, 5000));
		late.release();
		assertTrue(nodes(other, "/locks/a").isEmpty());
	}

	@Test
	public void readLockUpgradesToWriteAndBack() {
		BlockingQueue<LockState> states = new LinkedBlockingQueue<LockState>();
		UUID id = UUID.randomUUID();
		// The last argument collects every state the lock passes through, checked at the end of
		// this test.
		ReadWriteLock lock = new ReadWriteLock(session, id, "/locks/up", null, states::add);
		ReadWriteLock reader = new ReadWriteLock(other, UUID.randomUUID(), "/locks/up");

		assertTrue(lock.acquire(LockState.Read));
		String readNode = nodes(session, "/locks/up").get(0);
		String payload = new String((byte[]) session.execute(new ZkGetDataRequest("/locks/up/" + readNode)).getData());
		// The read node's data includes the lock's id.
		assertTrue(payload.contains(id.toString()));
		// TIME_FORMAT writes the time of day as zero-padded hours, minutes and seconds, so 4
		// minutes shows as 04.
		assertEquals("15:04:05", JsonTemplate.TIME_FORMAT.format(new GregorianCalendar(2016, 3, 21, 15, 4, 5).getTime()));
		// A second read acquire on a lock that already holds a read lock throws.
		assertThrows(IllegalStateException.class, () -> lock.acquire(LockState.Read));

		// A reader that came after the own read node holds the upgrade back; the failed upgrade
		// ends within its timeout and keeps the read lock.
		assertTrue(reader.acquire(LockState.Read));
		long start = System.currentTimeMillis();
		assertFalse(lock.acquire(LockState.Write, 1000));
		// 1800 ms gives the 1000 ms timeout some slack but fails if the wait ran on past it.
		assertTrue(System.currentTimeMillis() - start < 1800);
		assertEquals(LockState.Read, lock.getState());
		reader.release();

		assertTrue(lock.acquire(LockState.Write));
		assertEquals(LockState.Write, lock.getState());
		// While the write lock is held, other readers are kept out.
		assertFalse(reader.acquire(LockState.Read, 300));

		// The first release drops only the write node, so the child list is back to the read node
		// made at the start.
		assertEquals(LockState.Read, lock.release());
		assertEquals(List.of(readNode), nodes(session, "/locks/up"));
		assertEquals(LockState.None, lock.release());
		assertTrue(nodes(session, "/locks/up").isEmpty());
		assertTrue(states.containsAll(List.of(LockState.Read, LockState.Write, LockState.None)));

		// After that release, an acquire canceled before its create result comes back leaves the
		// lock free to be acquired again, and the late node is deleted.
		CountDownLatch slow = new CountDownLatch(1);
		// This listener parks on the latch until countDown, which holds back the lock's create
		// result, so the 200 ms acquire times out first.
		session.executeAsync(new ZkCreatePathRequest("/locks/slow", "s"), e -> {
			try {
				slow.await();
			} catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		});
		assertFalse(lock.acquire(LockState.Read, 200));
		slow.countDown();
		assertTrue(lock.acquire(LockState.Read, 5000));
		lock.release();
		assertTrue(nodes(session, "/locks/up").isEmpty());
	}

	@Test
	public void sessionStateReachesListenersAndExpiryEndsTheLock() throws Exception {
		// Uses the policy that reconnects after expiry, unlike the test's own session, whose lock
		// is expired below.
		ZkDefaultSessionFactory reconnectingFactory = new ZkDefaultSessionFactory(reconnecting(), conf());
		reconnectingFactory.initialize();
		ZkSessionImpl s = (ZkSessionImpl) reconnectingFactory.getSession();
		BlockingQueue<SessionState> states = new LinkedBlockingQueue<SessionState>();
		SessionStateListener l = states::add;

		SessionStateListenerRegistry.register(s, "test", l);
		// The session is expired from the server side; states seen before Expired are skipped, and
		// Connected must follow once the new connection is made.
		server.expire(s.getSessionId());
		SessionState state;
		do {
			state = states.poll(10, TimeUnit.SECONDS);
			assertNotNull(state);
		} while(state != SessionState.Expired);
		assertEquals(SessionState.Connected, states.poll(10, TimeUnit.SECONDS));
		SessionStateListenerRegistry.unregister(l);
		server.expire(s.getSessionId());
		// After unregister, a second expiry must no longer reach the listener within 1.5 s.
		assertNull(states.poll(1500, TimeUnit.MILLISECONDS));
		reconnectingFactory.release(s);
		reconnectingFactory.uninitialize();

		BlockingQueue<LockState> lockStates = new LinkedBlockingQueue<LockState>();
		ReadWriteLock lock = new ReadWriteLock(session, UUID.randomUUID(), "/locks/x", null, lockStates::add);
		assertTrue(lock.acquire(LockState.Read));
		lockStates.clear();
		// This session's policy does not override reconnectOnSessionExpired. After the clear, the
		// first state the lock listener hears must be None, and acquiring fails afterwards.
		server.expire(session.getSessionId());
		assertEquals(LockState.None, lockStates.poll(10, TimeUnit.SECONDS));
		assertFalse(lock.acquire(LockState.Read));
	}
}
