/*
 * Tests the observers end to end against a ZooKeeper server started in the test. The session
 * manager and a separate client session are opened once for the class. The client changes the
 * tree, and listeners turn each reported change into a short string on a queue. The tests then
 * read those strings in order, or as a set when order between the two observers is not fixed. The
 * last test ends the manager's session and checks that the observers pick up changes made
 * afterwards.
 */
package com.pelsavio.codi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the observers against a real ZooKeeper server started in this JVM on a loopback port.
 */
public class ObserverTest {
	private static ServerCnxnFactory factory;
	private static String connectString;
	private static ZooKeeper client;
	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty queue.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system pick a free port; 100 is the connection limit.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		factory.startup(new ZooKeeperServer(dir, dir, 200));
		connectString = "127.0.0.1:" + factory.getLocalPort();
		ZKSessionManager.initialize(connectString, 4000);
		// The mutating client has its own session and ignores its events, so the observers only
		// see changes through the manager's session.
		client = new ZooKeeper(connectString, 4000, e -> {});
	}

	@AfterClass
	public static void stopServer() throws Exception {
		client.close();
		factory.shutdown();
	}

	private static void create(String path, String data) throws Exception {
		client.create(path, data.getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	/**
	 * Each entry becomes "key=value", and the key "" for the root gives e.g. "=r". The TreeMap
	 * sorts one callback's keys so their order is fixed.
	 */
	private DataObserver dataObserver(String path) {
		return new DataObserver(path, null, (p, changed) -> {
			new TreeMap<String, byte[]>(changed).forEach((k, v) ->
					events.add(k + "=" + (v == null ? null : new String(v))));
		}, true, true);
	}

	/**
	 * Additions become "+rel" and removals "-rel"; each set is sorted, and additions are queued
	 * before removals.
	 */
	private ChildrenObserver childrenObserver(String path) {
		return new ChildrenObserver(path, (p, added, removed) -> {
			new TreeSet<String>(added).forEach(a -> events.add("+" + a));
			new TreeSet<String>(removed).forEach(r -> events.add("-" + r));
		}, null, false, true);
	}

	/**
	 * Returns null after 10 seconds, which makes the assertEquals that uses it fail rather than
	 * hang.
	 */
	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void dataObserverReportsTreeAndChanges() throws Exception {
		create("/d", "r");
		create("/d/a", "A");
		DataObserver o = dataObserver("/d");
		o.start();
		// The tree that already exists is reported as changes when the observer starts: the root
		// first, then its child.
		assertEquals("=r", next());
		assertEquals("a=A", next());
		client.setData("/d/a", "B".getBytes(), -1);
		assertEquals("a=B", next());
		create("/d/a/x", "X");
		// The grandchild is reported because the observer was made recursive.
		assertEquals("a/x=X", next());
		client.delete("/d/a/x", -1);
		assertEquals("a/x=null", next());
		o.stop();
	}

	@Test
	public void childrenObserverReportsRelativePaths() throws Exception {
		create("/c", "");
		ChildrenObserver o = childrenObserver("/c");
		o.start();
		create("/c/a", "");
		assertEquals("+a", next());
		create("/c/a/b", "");
		assertEquals("+a/b", next());
		client.delete("/c/a/b", -1);
		assertEquals("-a/b", next());
		o.stop();
	}

	@Test
	public void rootCreatedAfterStartIsReported() throws Exception {
		DataObserver o = dataObserver("/late");
		o.start();
		create("/late", "v");
		assertEquals("=v", next());
		o.stop();
	}

	@Test
	public void stopEndsCallbacks() throws Exception {
		create("/s", "1");
		DataObserver o = dataObserver("/s");
		o.start();
		assertEquals("=1", next());
		o.stop();
		client.setData("/s", "2".getBytes(), -1);
		create("/s/a", "");
		// Passes only if no callback arrives within one second after stop.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	/**
	 * Gathers what both observers report until it holds all that is expected, in whatever order
	 * and callbacks the two report it.
	 */
	private void awaitAll(String... expected) throws InterruptedException {
		Set<String> seen = new HashSet<String>();
		long end = System.currentTimeMillis() + 20000;
		// Gives up after 20 seconds; the assertion below then lists what was seen.
		while (!seen.containsAll(Set.of(expected)) && System.currentTimeMillis() < end) {
			String e = events.poll(1, TimeUnit.SECONDS);
			if (e != null)
				seen.add(e);
		}
		assertTrue(seen + " lacks one of " + Set.of(expected), seen.containsAll(Set.of(expected)));
	}

	@Test
	public void observersGoOnAfterSessionExpiry() throws Exception {
		create("/e", "");
		create("/e/a", "A");
		create("/e/b", "B");
		DataObserver data = dataObserver("/e");
		data.start();
		ChildrenObserver children = childrenObserver("/e");
		children.start();
		awaitAll("=", "a=A", "b=B", "+a", "+b");
		// Observers on a path that does not exist yet must also survive the expiry.
		DataObserver absentData = dataObserver("/g");
		absentData.start();
		ChildrenObserver absentChildren = childrenObserver("/g");
		absentChildren.start();

		ZooKeeper old = ZKSessionManager.instance().getZooKeeper();
		// Opening a second client with the same session id and password, then closing it, ends
		// that session on the server. The manager's handle then gets Expired.
		ZooKeeper killer = new ZooKeeper(connectString, 4000, e -> {}, old.getSessionId(), old.getSessionPasswd());
		// A round trip ensures the second client is connected before it closes.
		killer.exists("/", false);
		killer.close();
		// These changes happen while the manager reconnects; they must still be reported once the
		// new session is up.
		client.setData("/e/a", "A2".getBytes(), -1);
		create("/e/n", "N");
		client.delete("/e/b", -1);
		// Deleting b gives both a children removal "-b" and a data entry with a null value.
		awaitAll("a=A2", "n=N", "+n", "-b", "b=null");
		assertNotSame(old, ZKSessionManager.instance().getZooKeeper());

		create("/e/m", "M");
		create("/e/b", "B2");
		create("/e/b/y", "");
		// b is re-created with a child, so the observers must also watch nodes that appear after
		// renewal.
		awaitAll("m=M", "+m", "b=B2", "+b", "+b/y");
		create("/g", "G");
		create("/g/x", "");
		// The root of /g appears only now, well after the session was renewed.
		awaitAll("=G", "+x");
		data.stop();
		children.stop();
		absentData.stop();
		absentChildren.stop();
	}
}
