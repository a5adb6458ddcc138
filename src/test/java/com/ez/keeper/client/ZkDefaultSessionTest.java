/*
 * Drives ZkSessionImpl against the in-process server from ZkTestBase, sending each request type
 * through execute, executeAsync and executeList and checking both the results and the exception
 * types that ZooKeeper errors are turned into. Synchronous calls return a ZkResult whose getData
 * and getStat hold the created path, node bytes, child names or Stat, and they throw on failure.
 * Asynchronous calls instead hand a ZkRequestEvent to the listener, and that listener also gets
 * later watch events. The last test goes past the session with a raw ZooKeeper client to check how
 * transactional requests split into multi ops and read back their own slice of the results.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.ZkCreateNodeRequest;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkDeleteNodeRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;
import com.ez.keeper.client.request.ZkSetDataRequest;
import com.ez.keeper.client.request.ZkTransactionalRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.Test;

public class ZkDefaultSessionTest extends ZkTestBase {


	/**
	 * The cast is needed because getData is untyped; for a get-data request it holds the node
	 * bytes.
	 */
	private byte[] data(String path) {
		return (byte[]) session.execute(new ZkGetDataRequest(path)).getData();
	}

	@Test
	public void eachRequestRunsThroughExecute() {
		assertEquals("/req", session.execute(new ZkCreateNodeRequest("/req", "r")).getData());
		// With these two flags the created name gets ZooKeeper's ten-digit sequence suffix, so the
		// returned path, not the requested one, names the node.
		String seq = (String) session.execute(new ZkCreateNodeRequest("/req/s-", "q", true, true)).getData();
		assertTrue(seq.matches("/req/s-\\d{10}"));
		// The missing parent /req/a is created as well, which is why /req later lists two
		// children: a and the sequential node.
		assertEquals("/req/a/b", session.execute(new ZkCreatePathRequest("/req/a/b", "b")).getData());
		assertArrayEquals("b".getBytes(), data("/req/a/b"));
		// Run on a path that already exists, it overwrites the data instead of failing, unlike
		// ZkCreateNodeRequest at the end of failuresAreMapped.
		session.execute(new ZkCreatePathRequest("/req/a/b", "b2"));
		assertArrayEquals("b2".getBytes(), data("/req/a/b"));

		// Expected version 0 matches the new node, and the write raises the version to 1.
		Stat stat = session.execute(new ZkSetDataRequest("/req", "r2".getBytes(), 0)).getStat();
		assertEquals(1, stat.getVersion());
		ZkResult r = session.execute(new ZkGetDataRequest("/req"));
		assertArrayEquals("r2".getBytes(), (byte[]) r.getData());
		assertEquals(1, r.getStat().getVersion());

		List<?> children = (List<?>) session.execute(new ZkGetChildrenRequest("/req")).getData();
		assertEquals(2, children.size());
		assertTrue(children.contains("a"));

		assertNotNull(session.execute(new ZkNodeExistsRequest("/req/a")).getStat());
		session.execute(new ZkDeleteNodeRequest("/req/a/b"));
		assertNull(session.execute(new ZkNodeExistsRequest("/req/a/b")).getStat());
	}

	@Test
	public void failuresAreMapped() {
		// A missing node is thrown as ZkNoSuchNodeException, which carries the path and the id of
		// the session that ran the request.
		ZkNoSuchNodeException missing = assertThrows(ZkNoSuchNodeException.class,
				() -> session.execute(new ZkGetDataRequest("/missing")));
		assertEquals("/missing", missing.getPath());
		assertEquals(session.getSessionId(), missing.getSessionId());
		assertThrows(ZkNoSuchNodeException.class, () -> session.execute(new ZkDeleteNodeRequest("/missing")));

		session.execute(new ZkCreateNodeRequest("/stale", "s"));
		// The node is at version 0, so an expected version of 5 is rejected as stale for both set
		// and delete.
		assertThrows(ZkStaleDataException.class,
				() -> session.execute(new ZkSetDataRequest("/stale", "x".getBytes(), 5)));
		assertThrows(ZkStaleDataException.class, () -> session.execute(new ZkDeleteNodeRequest("/stale", 5)));
		assertThrows(ZkException.class, () -> session.execute(new ZkCreateNodeRequest("/stale", "again")));
	}

	@Test
	public void executeAsyncReportsResultThenWatchedChange() throws Exception {
		session.execute(new ZkCreateNodeRequest("/async", "a"));
		Events events = new Events();

		// Nothing is thrown here; the listener gets one ZkRequestEvent per request, and the
		// get-data read also leaves a watch whose change event comes to the same listener.
		session.executeAsync(new ZkGetDataRequest("/async"), events);
		ZkRequestEvent done = (ZkRequestEvent) events.next();
		assertFalse(done.hasError());
		assertArrayEquals("a".getBytes(), (byte[]) done.getResult().getData());

		session.execute(new ZkSetDataRequest("/async", "b".getBytes()));
		ZkNodeEvent changed = (ZkNodeEvent) events.next();
		assertEquals(ZkEventType.NodeDataChanged, changed.getType());
		assertEquals("/async", changed.getPath());

		// The failures below arrive as events with hasError set and the mapped exception attached.
		session.executeAsync(new ZkGetDataRequest("/async/missing"), events);
		ZkRequestEvent failed = (ZkRequestEvent) events.next();
		assertTrue(failed.hasError());
		assertTrue(failed.getException() instanceof ZkNoSuchNodeException);

		session.executeAsync(new ZkSetDataRequest("/async", "c".getBytes(), 7), events);
		failed = (ZkRequestEvent) events.next();
		assertTrue(failed.getException() instanceof ZkStaleDataException);
	}

	@Test
	public void executeListKeepsOrderAndGoesOnAfterAFailure() {
		List<ZkRequest> requests = Arrays.asList(
				new ZkCreateNodeRequest("/list", "l"),
				new ZkGetDataRequest("/list/missing"),
				new ZkGetDataRequest("/list"));

		// Each request gets a result at its own index; a failing request keeps its exception in
		// getThrowable, and the later requests still run.
		List<ZkResult> results = session.executeList(requests);

		assertEquals(3, results.size());
		assertEquals("/list", results.get(0).getData());
		assertNull(results.get(0).getThrowable());
		assertTrue(results.get(1).getThrowable() instanceof ZkNoSuchNodeException);
		assertArrayEquals("l".getBytes(), (byte[]) results.get(2).getData());
	}

	@Test
	public void enrolledRequestsRunAsOneMulti() throws Exception {
		session.execute(new ZkCreateNodeRequest("/multi", "m"));
		session.execute(new ZkCreateNodeRequest("/multi/old", "o"));
		CountDownLatch connected = new CountDownLatch(1);
		// A raw client is needed because enroll works on a ZooKeeper handle. The watcher counts
		// down on its first event, which comes when the connection is made, so the ops are not
		// built before the client is connected.
		ZooKeeper zk = new ZooKeeper("127.0.0.1:" + cnxnFactory.getLocalPort(), 10000, e -> connected.countDown());
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		try {
			List<ZkTransactionalRequest> requests = Arrays.asList(
					new ZkCreatePathRequest("/multi/x/y", "y"),
					new ZkCreateNodeRequest("/multi/n", "n"),
					new ZkSetDataRequest("/multi", "m2".getBytes(), 0),
					new ZkDeleteNodeRequest("/multi/old"));
			List<Op> ops = new ArrayList<Op>();
			List<Integer> sizes = new ArrayList<Integer>();
			for(ZkTransactionalRequest r : requests) {
				// The create-path request yields two ops here because /multi/x and /multi/x/y are
				// both absent; the other requests yield one each.
				List<Op> enrolled = r.enroll(zk);
				sizes.add(enrolled.size());
				ops.addAll(enrolled);
			}
			assertEquals(Arrays.asList(2, 1, 1, 1), sizes);

			// All ops run as one multi, so each request reads its result from the slice that
			// starts at the sum of the earlier sizes: 0-2, 2-3, 3-4, and 4-5 for the delete.
			List<org.apache.zookeeper.OpResult> all = zk.multi(ops);
			assertEquals("/multi/x/y", requests.get(0).getResult(all.subList(0, 2)).getData());
			assertEquals("/multi/n", requests.get(1).getResult(all.subList(2, 3)).getData());
			// The set ran with expected version 0, so its Stat shows version 1.
			assertEquals(1, requests.get(2).getResult(all.subList(3, 4)).getStat().getVersion());
			assertArrayEquals("y".getBytes(), data("/multi/x/y"));
			assertNull(session.execute(new ZkNodeExistsRequest("/multi/old")).getStat());
		}
		finally {
			zk.close();
		}
	}
}
