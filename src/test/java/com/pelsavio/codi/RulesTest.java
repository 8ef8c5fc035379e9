/*
 * Unit tests without a server: the transactional maps that the observers use to diff their
 * snapshots, and how CODIException maps KeeperException codes to its own exception types and
 * codes.
 */
package com.pelsavio.codi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.Code;
import org.apache.zookeeper.data.Stat;
import org.junit.Test;

/**
 * The maps that the observers diff their snapshots with, and CODIException's codes.
 */
public class RulesTest {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void statMapDropsPutsThatChangeNothing() throws Exception {
		// Pair is not visible here, so it is built through reflection.
		Constructor<?> pair = Class.forName("com.pelsavio.codi.AbstractObserver2$Pair")
				.getDeclaredConstructor(Stat.class, byte[].class);
		pair.setAccessible(true);
		Stat stat = new Stat();
		// Both Pairs below share this Stat, so they have the same mzxid but different bytes.
		stat.setMzxid(7);
		Map map = new AbstractObserver2.StatMap();
		map.put("gone", null);
		map.put("a", pair.newInstance(stat, new byte[0]));
		((AbstractObserver2.TxMap) map).commit();
		// The test expects a put whose stat is unchanged to return null and to record nothing,
		// even though its bytes differ.
		assertNull(map.put("a", pair.newInstance(stat, new byte[1])));
		assertEquals(Collections.emptyMap(), ((AbstractObserver2.TxMap) map).getChanges());
		// After the commit above, the null put has left no key behind.
		assertFalse(map.containsKey("gone"));
	}

	@Test
	public void txMapRecordsUntilCommit() {
		AbstractObserver2.TxMap<String, String> map = new AbstractObserver2.TxMap<String, String>();
		map.put("a", "1");
		map.put("b", "2");
		map.remove("b");
		// A key that was put and then removed within one commit shows up in the changes with a
		// null value.
		assertEquals("{a=1, b=null}", new TreeMap<String, String>(map.getChanges()).toString());
		map.commit();
		assertTrue(map.getChanges().isEmpty());
		// The commit clears the recorded changes but keeps the values.
		assertEquals("1", map.get("a"));
	}

	@Test
	public void childrenListMapDiffsAndCancels() {
		AbstractObserver3.ChildrenListMap map = new AbstractObserver3.ChildrenListMap();
		map.put("a", Arrays.asList("x", "y"));
		map.commit();
		map.put("a", Arrays.asList("y", "z"));
		// Differences between the committed list and the new one come out as key-prefixed paths: z
		// added, x removed.
		assertEquals(Arrays.asList("a/z"), map.getAddedList());
		assertEquals(Arrays.asList("a/x"), map.getRemovedList());
		// Going back within the same commit: each later change cancels the opposite earlier one.
		map.put("a", Arrays.asList("x", "y"));
		assertEquals(Arrays.asList("a/x"), map.getAddedList());
		assertEquals(Arrays.asList("a/z"), map.getRemovedList());
	}

	@Test
	public void createGivesTypedExceptionsAndCodes() {
		assertTrue(CODIException.create(KeeperException.create(Code.NONODE)) instanceof CODIException.NoNode);
		assertTrue(CODIException.create(KeeperException.create(Code.NODEEXISTS)) instanceof CODIException.NodeExist);
		assertTrue(CODIException.create(KeeperException.create(Code.NOTEMPTY)) instanceof CODIException.NotEmpty);
		CODIException bad = CODIException.create(KeeperException.create(Code.BADVERSION));
		assertTrue(bad instanceof CODIException.BadVersion);
		assertEquals(CODIException.Code.BadVersion, bad.getErrorCode());
		assertEquals(CODIException.Code.ConnectionLoss,
				CODIException.create(KeeperException.create(Code.CONNECTIONLOSS)).getErrorCode());
		// An exception that is not a KeeperException gets the code Others.
		assertEquals(CODIException.Code.Others, CODIException.create(new InterruptedException()).getErrorCode());
	}
}
