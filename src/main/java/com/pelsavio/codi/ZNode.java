/*
 * Holds WatcherAdaptor, an indirection registered as a ZooKeeper watcher that passes events to a
 * target that can be swapped out.
 */
package com.pelsavio.codi;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

class ZNode {

	/**
	 * One adaptor stands registered on many nodes, so setting its watcher to null detaches all of
	 * them at once: events are then dropped.
	 */
	static class WatcherAdaptor implements Watcher {
		/**
		 * Volatile, so a change made on another thread is seen by ZooKeeper's event thread without
		 * locking.
		 */
		private volatile Watcher watcher;

		public void setWatcher(Watcher watcher) {
			this.watcher = watcher;
		}

		@Override
		public void process(WatchedEvent event) {
			// Reading the field once means the null check and the call both use the same value.
			Watcher w = watcher;
			if (w != null)
				w.process(event);
		}
	}
}
