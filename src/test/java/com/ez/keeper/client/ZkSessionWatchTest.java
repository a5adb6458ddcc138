/*
 * Checks session.watch, which follows a whole subtree. The listener gets the data of existing
 * nodes, of nodes created later at any depth and of nodes created again after a delete, until the
 * returned ZkMonitor is stopped.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkDeleteNodeRequest;
import com.ez.keeper.client.request.ZkSetDataRequest;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ZkSessionWatchTest extends ZkTestBase {

	/**
	 * Skips events until the data of the path comes.
	 */
	private static ZkNodeEvent dataOf(Events events, String path) throws InterruptedException {
		// Every other event is thrown away, so a caller cannot check it later, and each wait gives
		// up after 10 s.
		ZkNodeEvent e = (ZkNodeEvent) events.next(ZkEventType.NodeDataAvailable);
		while(!e.getPath().equals(path))
			e = (ZkNodeEvent) events.next(ZkEventType.NodeDataAvailable);
		return e;
	}

	@Test
	public void watchFollowsTheTreeUntilStopped() throws Exception {
		session.execute(new ZkCreatePathRequest("/tree/a", "a"));
		Events events = new Events();

		ZkMonitor m = session.watch("/tree", events, "tree");
		assertArrayEquals("a".getBytes(), (byte[]) dataOf(events, "/tree/a").getData());

		session.execute(new ZkCreatePathRequest("/tree/a/b", "b"));
		assertArrayEquals("b".getBytes(), (byte[]) dataOf(events, "/tree/a/b").getData());

		session.execute(new ZkDeleteNodeRequest("/tree/a/b"));
		ZkNodeEvent deleted = (ZkNodeEvent) events.next(ZkEventType.NodeDeleted);
		assertEquals("/tree/a/b", deleted.getPath());
		session.execute(new ZkCreatePathRequest("/tree/a/b", "again"));
		assertArrayEquals("again".getBytes(), (byte[]) dataOf(events, "/tree/a/b").getData());

		m.stop();
		// Clears whatever was queued before stop, so the poll below only sees events caused after
		// it; 500 ms of silence then counts as no more events.
		events.queue.clear();
		session.execute(new ZkSetDataRequest("/tree/a/b", "late".getBytes()));
		session.execute(new ZkCreatePathRequest("/tree/c", "c"));
		assertNull(events.queue.poll(500, TimeUnit.MILLISECONDS));
	}
}
