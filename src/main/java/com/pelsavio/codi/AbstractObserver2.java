/*
 * Tracks the nodes of a ZooKeeper subtree (just the root unless recursion is on) and hands changed
 * ones to a DataListener as a map from path relative to the root, "" for the root, to current
 * bytes, null for a node that is gone. DescentWatcher is the single watcher behind the adaptor;
 * start() feeds it a synthetic NodeCreated for the root so the first scan runs through
 * handleEvent. Each handled event rereads nodes into a StatMap, notifies its pending changes and
 * then commits. Events that fail on connection loss, timeout or interrupt are queued for run(),
 * which replays them or, after session expiry, rescans from the root.
 */
package com.pelsavio.codi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.Code;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.data.Stat;

abstract class AbstractObserver2 extends ZPrimitive {
	private static final Logger LOG = Logger.getLogger(AbstractObserver2.class);
	protected String path;
	protected ChildrenListener cln;
	protected DataListener dln;
	/**
	 * When false, the tree walk sets only child watches and stores no snapshot entries for the
	 * nodes it visits.
	 */
	private boolean watchData;
	private boolean watchRecursively;

	public AbstractObserver2(String path, ChildrenListener cln,
			DataListener dln, boolean watchData, boolean watchRecursively) {
		super(ZKSessionManager.instance());
		this.path = path;
		this.cln = cln;
		this.dln = dln;
		this.watchData = watchData;
		this.watchRecursively = watchRecursively;
	}

	public void start() {
		descentWatcher.setupWatchers();
	}

	public void stop() {
		descentWatcher.clearWatchers();
	}
	private static class Pair {
		Pair(Stat stat,byte[] data){
			this.stat=stat;
			this.data=data;
		}
		Stat stat;
		byte[] data;
	}
	/**
	 * Sends nothing without a listener or when the map is empty; anything the listener throws is
	 * caught, so the caller still goes on to commit.
	 */
	private void notifyDataListener(Map<String, byte[]> changedMap) {
		if (dln == null)
			return;
		if (changedMap.isEmpty())
			return;

		try {
			dln.onDataChanged(path, changedMap);
		} catch (Throwable t) {
		}
	}

	private DescentWatcher descentWatcher = new DescentWatcher();

	private class DescentWatcher implements Watcher, Runnable {

		/**
		 * Last known state per relative path: a Pair for a node that was read, null for a node
		 * found missing; its pending changes are what getChanges reports.
		 */
		private StatMap statMap = new StatMap();
		private List<WatchedEvent> eventList = new ArrayList<WatchedEvent>();
		ZNode.WatcherAdaptor adaptor = new ZNode.WatcherAdaptor();
		/**
		 * Code of the latest failure; run() checks it for SESSIONEXPIRED to choose a full rescan
		 * over replaying the queue.
		 */
		Code lastError = null;

		/**
		 * Strips the root and the slash after it: with path "/a", "/a/b/c" gives "b/c" and "/a"
		 * gives "". The argument must be the root or lie below it.
		 */
		private String relativePath(String p) {
			if (p.equals(path))
				return "";
			return p.substring(path.length() + 1);
		}

		/**
		 * Adds a slash only between two non-empty parts, so ("/a", "") gives "/a" and ("", "b")
		 * gives "b".
		 */
		private String concatePath(String p1, String p2) {
			if (p1.length() > 0 && p2.length() > 0)
				return p1 + "/" + p2;
			else
				return p1 + p2;
		}

		@Override
		public void process(WatchedEvent event) {
			LOG.debug("Path:" + path + " Event:" + event);
			try {
				if (event.getState() == KeeperState.Expired) {
					lastError = Code.SESSIONEXPIRED;
					retryOnConnect(this);
				}

				if (event.getType() != EventType.None) {
					handleEvent(event);
				}
			} catch (KeeperException e) {
				LOG.debug(e, e);
				lastError = e.code();
				if (lastError == Code.CONNECTIONLOSS
						|| lastError == Code.SESSIONEXPIRED
						|| lastError == Code.SESSIONMOVED) {
					eventList.add(event);
					retryOnConnect(this);
				} else if (lastError == Code.OPERATIONTIMEOUT) {// retry after
																// delay
					eventList.add(event);
					retryAfterDelay(this, 100);
				} else {
					LOG.error("Can't set up watcher for " + path
							+ " due to exception " + e);
				}

			} catch (InterruptedException e) {
				LOG.debug(e, e);
				eventList.add(event);
				retryAfterDelay(this, 100);
			} catch (Exception e) {
				LOG.debug(e, e);
			}
		}

		/**
		 * Copies the pending changes into a new map, turning a null Pair into a null value, so the
		 * result outlives the commit that clears them.
		 */
		private Map<String, byte[]> getChanges(){
			Map<String,byte[]> c=new HashMap<String,byte[]>();
			for(Map.Entry<String, Pair> e:statMap.getChanges().entrySet()){
				Pair p=e.getValue();
				c.put(e.getKey(),p==null?null:p.data);
			}
			return c;
		}
		
		/**
		 * After expiry, rebuilds from the root on the new handle and reports the difference from
		 * the last committed snapshot, a node gone meanwhile as null. The queued events are
		 * dropped because the full rescan covers them. Otherwise events replay oldest first. Each
		 * is removed only after it succeeds, so a failure leaves it at the head for the next retry.
		 */
		@Override
		public void run() {
			try {
				if (lastError == Code.SESSIONEXPIRED) {
					zk = sessmgr.getZooKeeper();
					setupWatchers("");
					// Loops over a copy of the keys because entries are rewritten inside the loop;
					// exists with false only probes and sets no watch.
					for (String p : new ArrayList<String>(statMap.keySet()))
						if (zk.exists(concatePath(path, p), false) == null)
							statMap.put(p, null);
					notifyDataListener(getChanges());
					statMap.commit();
					eventList.clear();
				} else {
					while (!eventList.isEmpty()) {
						WatchedEvent event = eventList.get(0);
						handleEvent(event);
						eventList.remove(0);
					}
				}
			} catch (KeeperException e) {
				LOG.debug(e, e);
				lastError = e.code();
				if (lastError == Code.CONNECTIONLOSS
						|| lastError == Code.SESSIONEXPIRED
						|| lastError == Code.SESSIONMOVED) {
					retryOnConnect(this);
				} else if (lastError == Code.OPERATIONTIMEOUT) {// retry after
																// delay
					retryAfterDelay(this, 100);
				} else {
					LOG.error("Can't handle event " + path
							+ ", due to exception " + e);
				}
			} catch (InterruptedException e) {
				LOG.debug(e, e);
				retryAfterDelay(this, 100);
			}
		}

		/**
		 * The argument is relative to the root. In non-recursive mode only the root ("") is
		 * walked. A missing node gives an empty child list and a null snapshot entry, and a
		 * missing root an exists() watch for its re-creation.
		 */
		private void setupWatchers(String path)
				throws KeeperException, InterruptedException {
			LOG.debug("setupWatchers " + path);
			if (path.length() > 0 && !watchRecursively)
				return;

			String realPath = concatePath(AbstractObserver2.this.path, path);
			List<String> cl;
			try {
				cl = zk.getChildren(realPath, adaptor);
			} catch (NoNodeException e) {
				if (path.length() == 0)
					zk.exists(realPath, adaptor);
				cl = Collections.emptyList();
			}

			LOG.debug("watch children for " + realPath);
			for (String s : cl) {
				setupWatchers(concatePath(path, s));
			}

			if (watchData) {

				Stat stat = new Stat();
				try {
					byte[] data = zk.getData(realPath, adaptor,stat);
					LOG.debug("watch data for " + realPath);
					// StatMap drops this put when the modification zxid matches the stored one, so
					// an unchanged node adds no pending change.
					statMap.put(path,new Pair(stat, data));
				} catch (NoNodeException e) {
					statMap.put(path, null);
				}

			}
		}

		void clearWatchers() {
			statMap.clear();
			adaptor.setWatcher(null);
		}

		void setupWatchers() {
			statMap.clear();
			adaptor.setWatcher(this);
			WatchedEvent event = new WatchedEvent(EventType.NodeCreated,
					KeeperState.SyncConnected, path);
			process(event);
		}

		private void handleEvent(WatchedEvent event) throws KeeperException,
				InterruptedException {
			String eventPath = event.getPath();
			String subpath = relativePath(eventPath);
			Map<String,byte[]> changed;
			
			switch (event.getType()) {
			case NodeCreated:
				// Only the root's creation is handled here; a child's creation shows up as
				// NodeChildrenChanged on its parent.
				if (subpath.length() == 0) {
					byte[] data = null;
					try {
						Stat stat=new Stat();
						data = zk.getData(eventPath, adaptor,stat);
						statMap.put("",new Pair(stat, data));
						setupWatchers("");
					} catch (NoNodeException e) {// already previously deleted
						// The root vanished before it could be read: an exists() watch catches its
						// re-creation, and the root is recorded as missing.
						zk.exists(eventPath, adaptor);
						statMap.put("",null);
					}
					changed=getChanges();
					LOG.debug("changed:"+changed);
					notifyDataListener(changed);
					statMap.commit();
				}

				break;
			case NodeChildrenChanged: {				
				Set<String> children = null;
				try {
					children = new HashSet<String>(zk.getChildren(eventPath,
							adaptor));
					LOG.debug("watch children for " + eventPath);
				} catch (NoNodeException e) {// already previously deleted
					children = Collections.emptySet();
				}
				LOG.debug("children:"+children);
				LOG.debug("statMap:"+statMap);
				for (String s : children) {
					String p = concatePath(subpath, s);
					// Only children with no stored Pair, whether unseen or recorded missing, are
					// walked and get watches.
					if (statMap.get(p) == null) {
						setupWatchers(p);
					}
				}
				changed=getChanges();
				LOG.debug("changed:"+changed);
				notifyDataListener(changed);
				statMap.commit();
				break;
			}
			
			case NodeDataChanged:
			case NodeDeleted:
				byte[] data = null;
				try {
					Stat stat=new Stat();
					data = zk.getData(eventPath, adaptor,stat);
					statMap.put(subpath,new Pair(stat, data));
				} catch (NoNodeException e) {
					// A deleted root gets an exists() watch for its re-creation, and the handler
					// leaves without notifying or committing.
					if(subpath.length()==0){
						zk.exists(eventPath, adaptor);
						break;
					}
					statMap.put(subpath,null);
				}
				LOG.debug("watch data for " + eventPath);
				// Reports just this node, with null if it was deleted, whether or not StatMap
				// recorded a change for it.
				notifyDataListener(Collections.singletonMap(subpath,data));
				statMap.commit();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Skips a put that would store null over null, or a Pair with the same modification zxid; a
	 * skipped put touches neither the map nor the pending changes. Example: a node read at mzxid
	 * 42 and read again at 42 adds nothing, while a read at 57 is stored and pending.
	 */
	static class StatMap extends TxMap<String,Pair>{

		@Override
		public Pair put(String key, Pair value) {
			Pair old=get(key);
			if(value==null){
				if(old==null)
					return null;
			}
			else if(old!=null && old.stat.getMzxid()==value.stat.getMzxid()){
				return null;
			}
			return super.put(key, value);
		}
		
	}
	
	/**
	 * HashMap that also logs each put and remove since the last commit, a removed key as null.
	 * getChanges returns the live log, so a caller must copy it before commit() clears it.
	 */
	static class TxMap<K,V> extends HashMap<K,V>{
		private Map<K,V> changes=new HashMap<K,V>();
		
		public void commit(){
			changes.clear();
		}
		
		public Map<K,V> getChanges(){
			return changes;
		}
		
		@Override
		public void clear() {
			changes.clear();
			super.clear();
		}

		@Override
		public V put(K key, V value) {
			changes.put(key, value);
			return super.put(key, value);
		}

		@Override
		public V remove(Object key) {
			changes.put((K)key,null);
			return super.remove(key);
		}
		
	}
}
