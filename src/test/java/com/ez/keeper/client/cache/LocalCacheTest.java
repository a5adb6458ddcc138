/*
 * Checks LocalCache, a copy of a subtree kept on the test's session. Changes are made through a
 * second session, so the cache has to learn of them from the server, and its listener output is
 * queued for next. Data and child lists come back as the cached objects, each change event carries
 * old and new content, and paths outside the root are only read through REFRESH_CONTENT. After
 * destroy the cache reports nothing and rejects every call.
 */
package com.ez.keeper.client.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkTestBase;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkDeleteNodeRequest;
import com.ez.keeper.client.request.ZkSetDataRequest;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LocalCacheTest extends ZkTestBase {

	private ZkDefaultSessionFactory otherFactory;
	private ZkSession other;
	private final BlockingQueue<CacheEvent> events = new LinkedBlockingQueue<CacheEvent>();

	@BeforeEach
	public void getOtherSession() {
		otherFactory = factory(null);
		other = otherFactory.getSession();
	}

	@AfterEach
	public void releaseOtherSession() {
		otherFactory.release(other);
		otherFactory.uninitialize();
	}

	private CacheEvent next() throws InterruptedException {
		CacheEvent e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(e, "No cache event came.");
		return e;
	}

	@Test
	public void cacheLoadsTreeAndFollowsChanges() throws Exception {
		other.execute(new ZkCreatePathRequest("/app/x", "x"));
		LocalCache cache = LocalCache.create(session, "/app", "app");
		// Leaves at its first event; with hash code 0 it is told first, before the next listener.
		cache.registerListener(new CacheListener() {
			public void onCacheChanged(CacheEvent event) {
				cache.unregisterListener(this);
			}

			public int hashCode() {
				return 0;
			}
		});
		// Registered after the self-removing listener, so the events that reach the queue show
		// that a listener removed inside a callback does not stop delivery to the others.
		cache.registerListener(events::add);
		assertArrayEquals("x".getBytes(), cache.getData("/app/x").getData());
		assertEquals(Arrays.asList("x"), cache.getChildren("/app").getChildren());

		other.execute(new ZkSetDataRequest("/app/x", "x2".getBytes()));
		// The old data is the cached version 0, and the event's new data is the very object the
		// cache now returns.
		NodeAvailableEvent changed = (NodeAvailableEvent) next();
		assertEquals("/app/x", changed.getNode());
		assertEquals(0, changed.getOldData().getVersion());
		assertArrayEquals("x2".getBytes(), changed.getData().getData());
		assertSame(changed.getData(), cache.getData("/app/x"));

		other.execute(new ZkCreatePathRequest("/app/y", "y"));
		// A new child shows first as the parent's new child list, then as the data of the new
		// node, which has no old data.
		ChildrenAvailableEvent listed = (ChildrenAvailableEvent) next();
		assertEquals(Arrays.asList("x"), listed.getOldData().getChildren());
		assertEquals(2, listed.getData().getChildren().size());
		NodeAvailableEvent added = (NodeAvailableEvent) next();
		assertEquals("/app/y", added.getNode());
		assertNull(added.getOldData());

		other.execute(new ZkDeleteNodeRequest("/app/y"));
		// Other events may come before the deletion, so they are skipped.
		CacheEvent e = next();
		while(!(e instanceof NodeDeletedEvent))
			e = next();
		assertEquals("/app/y", e.getNode());
		assertNull(cache.getData("/app/y"));
		cache.destroy();
	}

	@Test
	public void refreshReadsThroughAndDestroyEndsTheCache() throws Exception {
		other.execute(new ZkCreatePathRequest("/r/k", "k"));
		other.execute(new ZkCreatePathRequest("/outside/o", "o"));
		LocalCache cache = LocalCache.create(session, "/r", "r");
		cache.registerListener(events::add);
		// /outside is not under the cache root, so a plain read finds nothing.
		assertNull(cache.getData("/outside/o"));

		assertArrayEquals("o".getBytes(), cache.getData("/outside/o", LocalCache.Flags.REFRESH_CONTENT).getData());
		other.execute(new ZkDeleteNodeRequest("/outside/o"));
		// The outside node is not watched, so the cache keeps the deleted node until a refresh
		// reads it again; that refresh gives null and drops it.
		assertNotNull(cache.getData("/outside/o"));
		assertNull(cache.getData("/outside/o", LocalCache.Flags.REFRESH_CONTENT));
		assertNull(cache.getData("/outside/o"));
		assertEquals(Arrays.asList(), cache.getChildren("/outside", LocalCache.Flags.REFRESH_CONTENT).getChildren());

		cache.destroy();
		other.execute(new ZkSetDataRequest("/r/k", "late".getBytes()));
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		assertThrows(IllegalStateException.class, () -> cache.getData("/r/k"));
		assertThrows(IllegalStateException.class, () -> cache.getChildren("/r"));
		assertThrows(IllegalStateException.class, () -> cache.registerListener(events::add));
	}
}
