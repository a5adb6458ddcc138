/*
 * Sets up a session factory for a ZooKeeper server on the local host and takes one session from
 * it. With that session it creates a node holding text, reads the bytes back as UTF-8 and lists
 * the children of the parent node. Once the session is released and the factory shut down, it
 * prints both results.
 */
import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.policy.ZkBaseSessionPolicy;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;

import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * Creates a path with data on the ZooKeeper server at 127.0.0.1:2181 and reads it back.
 */
public class Example {

	public static void main(String[] args) {
		BaseConfiguration conf = new BaseConfiguration();
		conf.addProperty("zookeeper.host", "127.0.0.1");
		conf.addProperty("zookeeper.port", 2181);

		ZkDefaultSessionFactory factory = new ZkDefaultSessionFactory(new ZkBaseSessionPolicy(), conf);
		factory.initialize();
		ZkSession session = factory.getSession();
		String data;
		Object children;
		try {
			session.execute(new ZkCreatePathRequest("/example/greeting", "hello from ez-keeper"));
			// getData returns an Object, so the bytes of a data request must be cast before
			// decoding.
			data = new String((byte[]) session.execute(new ZkGetDataRequest("/example/greeting")).getData(),
					StandardCharsets.UTF_8);
			children = session.execute(new ZkGetChildrenRequest("/example")).getData();
		}
		finally {
			// Both steps run in finally, so a failing request still releases the session and shuts
			// the factory down. The release comes first, while the factory is still initialized.
			factory.release(session);
			factory.uninitialize();
		}
		System.out.println("/example/greeting: " + data);
		System.out.println("children of /example: " + children);
	}
}
