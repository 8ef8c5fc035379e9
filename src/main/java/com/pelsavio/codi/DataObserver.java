/*
 * Data observer whose constructor only forwards its arguments unchanged to AbstractObserver2,
 * which does all of the watching and reporting.
 */
package com.pelsavio.codi;

/**
 * Reports the data changes under path to dln; see AbstractObserver2.
 */
public class DataObserver extends AbstractObserver2 {

	/**
	 * The test and the example pass a null ChildrenListener here, with watchData and
	 * watchRecursively both true.
	 */
	public DataObserver(String path, ChildrenListener cln,
			DataListener dln, boolean watchData, boolean watchRecursively) {
		super(path, cln, dln, watchData, watchRecursively);
	}
}
