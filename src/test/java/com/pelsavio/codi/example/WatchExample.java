/*
 * Connects the shared session and starts a recursive data observer and a recursive children
 * observer on one path, both printing what they receive.
 */
package com.pelsavio.codi.example;

import com.pelsavio.codi.ChildrenObserver;
import com.pelsavio.codi.DataObserver;
import com.pelsavio.codi.ZKSessionManager;

/**
 * Prints every change under a path until stopped. Arguments: connect string, path.
 */
public class WatchExample {

	public static void main(String[] args) throws Exception {
		ZKSessionManager.initialize(args[0], 10000);
		new DataObserver(args[1], null, (path, changedMap) -> changedMap.forEach((key, data) ->
				System.out.println("data \"" + key + "\": " + (data == null ? null : new String(data)))),
				true, true).start();
		new ChildrenObserver(args[1], (path, addedList, removedList) ->
				System.out.println("added " + addedList + " removed " + removedList),
				null, false, true).start();
		// The main thread joins itself, which blocks forever; the callbacks run on ZooKeeper's
		// threads.
		Thread.currentThread().join();
	}
}
