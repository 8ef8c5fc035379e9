/*
 * Keeps one shared ZooKeeper session and acts as that session's own watcher. initialize blocks
 * until the first SyncConnected event, and only then publishes the instance. Each state event
 * updates connected and wakes waiters. On Expired it opens a new handle with the same settings and
 * this same watcher. Work handed to runOnConnect runs at once while connected; otherwise it is
 * queued and drained when the next SyncConnected arrives.
 */
package com.pelsavio.codi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

/**
 * The one ZooKeeper session that every primitive shares. When the session expires it opens a new
 * one, and whenever it is connected again it runs what waits for the connection.
 */
public class ZKSessionManager implements Watcher {
	private static final Logger LOG = Logger.getLogger(ZKSessionManager.class);
	/**
	 * Stays null until initialize has seen a connection; each call to initialize replaces it with
	 * a new manager.
	 */
	private static ZKSessionManager instance;
	private String connectString;
	private int sessionTimeout;
	private ZooKeeper zk;
	private boolean connected = false;
	/**
	 * Queued while disconnected; swapped for an empty list on each drain.
	 */
	private List<Runnable> waiting = new ArrayList<Runnable>();

	/**
	 * Connects to connectString and returns once connected.
	 */
	public static synchronized void initialize(String connectString, int sessionTimeout)
			throws IOException, InterruptedException {
		ZKSessionManager mgr = new ZKSessionManager(connectString, sessionTimeout);
		// The monitor is held before the ZooKeeper object exists, so process blocks on it until
		// wait releases it, and the first connect event cannot be missed.
		synchronized (mgr) {
			mgr.zk = new ZooKeeper(connectString, sessionTimeout, mgr);
			// The loop is needed because process notifies on every state, not only SyncConnected.
			while (!mgr.connected)
				mgr.wait();
		}
		instance = mgr;
	}

	public static synchronized ZKSessionManager instance() {
		return instance;
	}

	private ZKSessionManager(String connectString, int sessionTimeout) {
		this.connectString = connectString;
		this.sessionTimeout = sessionTimeout;
	}

	public synchronized ZooKeeper getZooKeeper() {
		return zk;
	}

	/**
	 * The check runs under the lock, but r runs outside it on the caller's thread, so r may call
	 * back into the manager without holding its monitor.
	 */
	void runOnConnect(Runnable r) {
		synchronized (this) {
			if (!connected) {
				waiting.add(r);
				return;
			}
		}
		r.run();
	}

	@Override
	public void process(WatchedEvent event) {
		LOG.debug("Session event:" + event);
		List<Runnable> ready;
		synchronized (this) {
			// Any other state, Disconnected and Expired included, clears the flag.
			connected = event.getState() == KeeperState.SyncConnected;
			notifyAll();
			if (event.getState() == KeeperState.Expired) {
				try {
					// The new handle reports its own events to this same watcher, so connected
					// stays false until it sends SyncConnected.
					zk = new ZooKeeper(connectString, sessionTimeout, this);
				} catch (IOException e) {
					LOG.error("Can't open a new session to " + connectString, e);
				}
			}
			if (!connected)
				return;
			// The list is swapped under the lock and the runnables run after it is released, on
			// ZooKeeper's event thread.
			ready = waiting;
			waiting = new ArrayList<Runnable>();
		}
		for (Runnable r : ready)
			r.run();
	}
}
