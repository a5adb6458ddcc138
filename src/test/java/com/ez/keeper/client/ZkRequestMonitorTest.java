/*
 * Checks ZkRequestMonitor, which runs one request on a session, reruns it each time the watch it
 * leaves fires, and passes each outcome to a listener. Every change therefore shows as two events:
 * the watch type first, then a fresh ...Available event with the new content. Once its node is
 * gone the monitor's state ends in DELETED and nothing more is reported; stop then moves it to
 * FINISHED.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.ZkCreateNodeRequest;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkDeleteNodeRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;
import com.ez.keeper.client.request.ZkSetDataRequest;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ZkRequestMonitorTest extends ZkTestBase {


	@Test
	public void dataMonitorSeesDataChangeAndDelete() throws Exception {
		session.execute(new ZkCreateNodeRequest("/mon", "a"));
		Events events = new Events();
		ZkRequestMonitor m = new ZkRequestMonitor(session, new ZkGetDataRequest("/mon"), events, "mon");
		m.start();

		// start reports the first read straight away, before any change has happened.
		ZkNodeEvent first = (ZkNodeEvent) events.next();
		assertEquals(ZkEventType.NodeDataAvailable, first.getType());
		assertArrayEquals("a".getBytes(), (byte[]) first.getData());

		session.execute(new ZkSetDataRequest("/mon", "b".getBytes()));
		assertEquals(ZkEventType.NodeDataChanged, events.next().getType());
		ZkNodeEvent fresh = (ZkNodeEvent) events.next();
		assertEquals(ZkEventType.NodeDataAvailable, fresh.getType());
		assertArrayEquals("b".getBytes(), (byte[]) fresh.getData());
		assertEquals(1, fresh.getStat().getVersion());

		session.execute(new ZkDeleteNodeRequest("/mon"));
		ZkNodeEvent deleted = (ZkNodeEvent) events.next();
		assertEquals(ZkEventType.NodeDeleted, deleted.getType());
		assertEquals("/mon", deleted.getPath());
		// After the delete the request is not rerun, so nothing more arrives within 300 ms.
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(ZkRequestMonitor.State.DELETED, m.getState());
		m.stop();
		assertEquals(ZkRequestMonitor.State.FINISHED, m.getState());
	}

	@Test
	public void childrenAndExistsMonitorsFollowTheirNode() throws Exception {
		session.execute(new ZkCreateNodeRequest("/kids", "k"));
		Events children = new Events();
		Events exists = new Events();
		ZkRequestMonitor cm = new ZkRequestMonitor(session, new ZkGetChildrenRequest("/kids"), children, "kids");
		ZkRequestMonitor em = new ZkRequestMonitor(session, new ZkNodeExistsRequest("/kids/later"), exists, "later");
		cm.start();
		em.start();
		assertEquals(ZkEventType.NodeChildrenAvailable, children.next().getType());
		// On an absent node the exists request gives a stat event with a null Stat instead of an
		// error, and its watch then reports the creation.
		ZkNodeEvent absent = (ZkNodeEvent) exists.next();
		assertEquals(ZkEventType.NodeStatAvailable, absent.getType());
		assertNull(absent.getStat());

		session.execute(new ZkCreatePathRequest("/kids/later", "l"));
		assertEquals(ZkEventType.NodeChildrenChanged, children.next().getType());
		ZkNodeEvent listed = (ZkNodeEvent) children.next();
		assertEquals(Arrays.asList("later"), listed.getData());
		assertEquals(ZkEventType.NodeCreated, exists.next().getType());
		// next with a type skips anything in between until the stat of the new node comes.
		assertNotNull(((ZkNodeEvent) exists.next(ZkEventType.NodeStatAvailable)).getStat());

		cm.stop();
		assertEquals(ZkRequestMonitor.State.FINISHED, cm.getState());
		// Only the exists monitor still runs, so this delete, which changes the children of /kids,
		// must not reach the stopped children monitor.
		session.execute(new ZkDeleteNodeRequest("/kids/later"));
		assertEquals(ZkEventType.NodeDeleted, exists.next().getType());
		assertNull(children.queue.poll(300, TimeUnit.MILLISECONDS));
		em.stop();
	}

	@Test
	public void missingNodeEndsInDeleted() throws Exception {
		Events events = new Events();
		ZkRequestMonitor m = new ZkRequestMonitor(session, new ZkGetDataRequest("/nowhere"), events, "nowhere");
		m.start();

		// A failed read reaches the listener as a ZkRequestEvent. The state only turns DELETED
		// afterwards, so it is polled for up to a second: 100 rounds of 10 ms.
		ZkRequestEvent failed = (ZkRequestEvent) events.next();
		assertTrue(failed.getException() instanceof ZkNoSuchNodeException);
		for(int i = 0; i < 100 && m.getState() != ZkRequestMonitor.State.DELETED; i++)
			Thread.sleep(10);
		assertEquals(ZkRequestMonitor.State.DELETED, m.getState());
	}
}
