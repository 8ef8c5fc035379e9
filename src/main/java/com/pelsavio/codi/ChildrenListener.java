/*
 * Declares the callback through which a children observer reports nodes added and removed under a
 * watched path.
 */
package com.pelsavio.codi;

import java.util.Collection;

/**
 * Receives the nodes that a ChildrenObserver sees added and removed under path, as paths relative
 * to it ("a", "a/b").
 */
public interface ChildrenListener {
	void onNodeChanged(String path, Collection<String> addedList, Collection<String> removedList);
}
