/*
 * Gives the primitives the session manager and its handle. It also lets them retry work, either
 * when the session connects again or after a delay on a shared timer.
 */
package com.pelsavio.codi;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.zookeeper.ZooKeeper;

/**
 * Base of the primitives. zk is the session manager's handle when the primitive was made; a
 * primitive takes the new one from sessmgr after its session expired.
 */
abstract class ZPrimitive {
	/**
	 * One daemon thread serves every primitive, so delayed retries run one after another and never
	 * keep the JVM alive.
	 */
	private static final Timer timer = new Timer("codi-retry", true);
	protected ZKSessionManager sessmgr;
	protected ZooKeeper zk;

	public ZPrimitive(ZKSessionManager sessmgr) {
		this.sessmgr = sessmgr;
		// The handle is read once here and does not follow later session renewals by itself.
		this.zk = sessmgr.getZooKeeper();
	}

	/**
	 * Runs r once the session manager is connected again, at once when it already is.
	 */
	protected void retryOnConnect(Runnable r) {
		sessmgr.runOnConnect(r);
	}

	/**
	 * r runs on the timer thread, not on ZooKeeper's event thread.
	 */
	protected void retryAfterDelay(final Runnable r, long millis) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				r.run();
			}
		}, millis);
	}
}
