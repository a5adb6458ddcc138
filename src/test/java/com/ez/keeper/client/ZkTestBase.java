/*
 * Gives every test class one in-process server, started before and shut down after all of its
 * tests, and gives every test a fresh factory and session that are released afterwards. Tests that
 * need more sessions or another policy build them with factory, conf and reconnecting, all aimed
 * at the server's actual port, and they collect listener output through Events.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.policy.ZkBaseSessionPolicy;
import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.session.RequestExecutorFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a ZooKeeper server in-process on 127.0.0.1 at a free port for the tests of a class.
 */
public abstract class ZkTestBase {

	@TempDir
	static File dataDir;
	protected static ZooKeeperServer server;
	protected static ServerCnxnFactory cnxnFactory;
	protected ZkDefaultSessionFactory factory;
	protected ZkSessionImpl session;

	@BeforeAll
	static void startServer() throws Exception {
		// One directory holds both the snapshots and the transaction logs; 2000 is the tick time
		// in milliseconds, from which the server derives the session timeouts it allows.
		server = new ZooKeeperServer(dataDir, dataDir, 2000);
		// Port 0 lets the system pick a free port, which conf reads back with getLocalPort; 100
		// caps the client connections.
		cnxnFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		cnxnFactory.startup(server);
	}

	@AfterAll
	static void stopServer() {
		cnxnFactory.shutdown();
		server.shutdown();
	}

	@BeforeEach
	public void getSession() {
		factory = factory(null);
		session = (ZkSessionImpl) factory.getSession();
	}

	@AfterEach
	public void releaseSession() {
		factory.release(session);
		factory.uninitialize();
	}

	protected static BaseConfiguration conf() {
		BaseConfiguration conf = new BaseConfiguration();
		conf.addProperty(ZkSessionConfiguration.SERVER_HOST, "127.0.0.1");
		conf.addProperty(ZkSessionConfiguration.SERVER_PORT, cnxnFactory.getLocalPort());
		return conf;
	}

	/**
	 * An initialized factory pointing at the test server.
	 */
	protected static ZkDefaultSessionFactory factory(RequestExecutorFactory ref) {
		ZkDefaultSessionFactory f = new ZkDefaultSessionFactory(new ZkBaseSessionPolicy(), conf(),
				new ZkApplicationScope(), ref);
		f.initialize();
		return f;
	}

	/**
	 * A policy that opens a new connection when the session expires.
	 */
	protected static ZkSessionPolicy reconnecting() {
		return new ZkBaseSessionPolicy() {
			@Override
			public boolean reconnectOnSessionExpired() {
				return true;
			}
		};
	}

	/**
	 * A listener that queues every event it gets.
	 */
	protected static class Events implements ZkEventListener {
		public final BlockingQueue<ZkEvent> queue = new LinkedBlockingQueue<ZkEvent>();

		@Override
		public void notifyEvent(ZkEvent e) {
			queue.add(e);
		}

		public ZkEvent next() throws InterruptedException {
			// Waits up to 10 s and fails the test with an AssertionError instead of returning
			// null.
			ZkEvent e = queue.poll(10, TimeUnit.SECONDS);
			if(e == null)
				throw new AssertionError("No event came.");
			return e;
		}

		/**
		 * Skips events until one of the type comes.
		 */
		public ZkEvent next(ZkEventType type) throws InterruptedException {
			// Events skipped here are lost to later calls.
			ZkEvent e = next();
			while(e.getType() != type)
				e = next();
			return e;
		}
	}
}
