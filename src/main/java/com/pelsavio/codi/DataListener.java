/*
 * Declares the callback through which a data observer reports data changes under a watched path.
 */
package com.pelsavio.codi;

import java.util.Map;

/**
 * Receives the data changes that a DataObserver sees under path. Keys are relative to path, ""
 * being path itself, and a null value means the node is gone.
 */
public interface DataListener {
	void onDataChanged(String path, Map<String, byte[]> changedMap);
}
