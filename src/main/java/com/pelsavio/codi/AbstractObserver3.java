/*
 * Tracks the child lists of a ZooKeeper subtree (just the root unless recursion is on) and tells a
 * ChildrenListener which paths, relative to the root, were added and removed. DescentWatcher is
 * the single watcher behind the adaptor; start() feeds it a synthetic NodeCreated for the root,
 * and events that fail on connection loss, timeout or interrupt are queued for run() to replay or,
 * after session expiry, to replace with a rescan. Every listing is stored in a ChildrenListMap,
 * which compares it with the previous one and accumulates added and removed paths; each
 * notification is followed by commit(), which empties them.
 */
package com.pelsavio.codi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.Code;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.data.Stat;

abstract class AbstractObserver3 extends ZPrimitive {
	private static final Logger LOG = Logger.getLogger(AbstractObserver3.class);
	protected String path;
	protected ChildrenListener cln;
	protected DataListener dln;
	private boolean watchRecursively;

	public AbstractObserver3(String path, ChildrenListener cln,
			DataListener dln, boolean watchData, boolean watchRecursively) {
		super(ZKSessionManager.instance());
		this.path = path;
		this.cln = cln;
		this.dln = dln;
		this.watchRecursively = watchRecursively;
	}

	public void start() {
		descentWatcher.setupWatchers();
	}

	public void stop() {
		descentWatcher.clearWatchers();
	}

	/**
	 * Nothing is sent without a listener or when both lists are empty, and anything the listener
	 * throws is caught so the commit after it still runs.
	 */
	private void notifyChildrenListener(Collection<String> addedList,Collection<String> removedList) {
		if (cln == null)
			return;
		if (addedList.isEmpty() && removedList.isEmpty())
			return;

		try {
			cln.onNodeChanged(path, addedList,removedList);
		} catch (Throwable t) {
		}
	}

	/**
	 * Static so the static ChildrenListMap can build child paths with it; a slash is added only
	 * between two non-empty parts, e.g. ("", "a") gives "a".
	 */
	private static String concatePath(String p1, String p2) {
		if (p1.length() > 0 && p2.length() > 0)
			return p1 + "/" + p2;
		else
			return p1 + p2;
	}

	private DescentWatcher descentWatcher = new DescentWatcher();

	private class DescentWatcher implements Watcher, Runnable {

		/**
		 * Relative path to the child names last listed for it; only nodes whose children were
		 * listed have a key.
		 */
		private ChildrenListMap clMap = new ChildrenListMap();
		private List<WatchedEvent> eventList = new ArrayList<WatchedEvent>();
		ZNode.WatcherAdaptor adaptor = new ZNode.WatcherAdaptor();
		Code lastError = null;

		private String relativePath(String p) {
			if (p.equals(path))
				return "";
			return p.substring(path.length() + 1);
		}

		@Override
		public void process(WatchedEvent event) {
			LOG.debug("Path:" + path + " Event:" + event);
			try {
				// Expiry only flags the error and hands this runnable to the retry helper; the
				// rescan happens in run().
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
		 * After expiry, a full rescan replaces the queued events; a missing root gets an exists()
		 * watch, as on creation, and the entries of nodes gone meanwhile are removed. Otherwise an
		 * event leaves the queue only after it is handled.
		 */
		@Override
		public void run() {
			try {
				if (lastError == Code.SESSIONEXPIRED) {
					zk = sessmgr.getZooKeeper();
					try {
						setupWatchers("");
					} catch (NoNodeException e) {
						zk.exists(path, adaptor);
					}
					// exists with false probes without setting a watch; removing a gone node's key
					// puts all its listed children on the removed list.
					for (String p : new ArrayList<String>(clMap.keySet()))
						if (zk.exists(concatePath(path, p), false) == null)
							clMap.remove(p);
					notifyChildrenListener(clMap.getAddedList(),clMap.getRemovedList());
					clMap.commit();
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
		 * A missing root is rethrown so the caller decides; it falls back to an exists() watch. A
		 * child deleted since its parent was listed is skipped: the parent's watch reports it.
		 */
		private void setupWatchers(String path)
				throws KeeperException, InterruptedException {
			LOG.debug("setupWatchers " + path);
			if (path.length() > 0 && !watchRecursively)
				return;

			String realPath = concatePath(AbstractObserver3.this.path, path);
			List<String> cl;
			try {
				cl = zk.getChildren(realPath, adaptor);
			} catch (NoNodeException e) {
				if (path.length() == 0)
					throw e;
				return;
			}

			LOG.debug("watch children for " + realPath + ",cl:" + cl);
			// The listing is stored before the children are walked. On a first scan of a root with
			// children a and b, where a has child x, the added list becomes "a", "b", "a/x".
			clMap.put(path, cl);

			for (String s : cl) {
				setupWatchers(concatePath(path, s));
			}
		}

		void clearWatchers() {
			clMap.clear();
			adaptor.setWatcher(null);
		}

		void setupWatchers() {
			clMap.clear();
			adaptor.setWatcher(this);
			WatchedEvent event = new WatchedEvent(EventType.NodeCreated,
					KeeperState.SyncConnected, path);
			process(event);
		}

		private void handleEvent(WatchedEvent event) throws KeeperException,
				InterruptedException {
			String eventPath = event.getPath();
			String subpath = relativePath(eventPath);

			switch (event.getType()) {
			case NodeCreated:
				// A child's creation arrives as NodeChildrenChanged on its parent, so only the
				// root is handled here.
				if (subpath.length() == 0) {
					try {
						setupWatchers("");
					} catch (NoNodeException e) {
						LOG.debug(e, e);
						zk.exists(eventPath, adaptor);
					}
					notifyChildrenListener(clMap.getAddedList(),clMap.getRemovedList());
					clMap.commit();
				}

				break;
			case NodeChildrenChanged:
				List<String> children = null;
				try {
					// The root also gets an exists() watch before its listing, so its deletion or
					// later re-creation still reaches this watcher.
					if(subpath.length() == 0)
						zk.exists(eventPath, adaptor);
					children = zk.getChildren(eventPath, adaptor);
					LOG.debug("watch children for " + eventPath);
				} catch (NoNodeException e) {
					// A node already gone counts as having no children, so everything listed
					// before lands on the removed list: "a" with [x, y] yields "a/x" and "a/y".
					children = Collections.emptyList();
				}
				clMap.put(subpath, children);

				for (String c : children) {
					String p = concatePath(subpath, c);
					if (clMap.get(p) == null) {
						setupWatchers(p);
					}
				}
				if(subpath.length()==0 && (event.getType()==EventType.NodeDeleted || event.getType()==EventType.NodeCreated)){
					try{
						zk.getData(eventPath, adaptor, new Stat());//re-register the data watch
					}catch (NoNodeException e) {
					}
				}
				notifyChildrenListener(clMap.getAddedList(),clMap.getRemovedList());
				clMap.commit();
				LOG.debug("clMap:" + clMap);
				break;
			// Probes the node without setting a watch. A gone child's listing is dropped, which
			// puts its children on the removed list; they are reported with the next notification,
			// since this case neither notifies nor commits.
			case NodeDeleted:
				try{
					zk.getData(eventPath, null, new Stat());
				}catch(NoNodeException e){
					if(subpath.length()==0)
						zk.exists(eventPath, adaptor);
					else
						clMap.remove(subpath);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * HashMap of child lists that turns each put into added and removed paths, built as key plus
	 * child name. Example: key "a" with old [x, y] and new [y, z] adds "a/z" and removes "a/x".
	 * Putting a path on one list drops one occurrence of it from the other, so a change undone
	 * before commit() ends on the list of its latest state.
	 */
	static class ChildrenListMap extends HashMap<String,List<String>>{
		private List<String> addedList=new ArrayList<String>();
		private List<String> removedList=new ArrayList<String>();

		public void commit(){
			addedList.clear();
			removedList.clear();
		}
		
		public List<String> getAddedList(){
			// Returns a copy, so the list handed to the listener outlives commit().
			return new ArrayList<String>(addedList);
		}
		
		public List<String> getRemovedList(){
			return new ArrayList<String>(removedList);			
		}
		
		@Override
		public List<String> put(String key, List<String> value) {
			List<String> old=get(key);
			if(old!=null && value!=null){
				for(String s:value){
					if(!old.contains(s)){
						addedList.add(concatePath(key, s));
						removedList.remove(concatePath(key, s));
					}
				}
				for(String s:old){
					if(!value.contains(s)){
						addedList.remove(concatePath(key, s));
						removedList.add(concatePath(key, s));
					}
				}
			}else if(old==null && value!=null){
				for(String s:value){
					addedList.add(concatePath(key, s));
					removedList.remove(concatePath(key, s));
				}
			}else if(old!=null && value==null){
				for(String s:old){
					addedList.remove(concatePath(key, s));
					removedList.add(concatePath(key, s));
				}
			}
			return super.put(key, value);
		}

		@Override
		public List<String> remove(Object key) {
				// Every child of the dropped listing moves to the removed list.
				List<String> old=super.remove(key);
				for(String s:old){
					addedList.remove(concatePath(key.toString(), s));
					removedList.add(concatePath(key.toString(), s));
				}
				return old;
		}
		
	}
}
