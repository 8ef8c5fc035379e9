/*
 * Children observer whose constructor only forwards its arguments unchanged to AbstractObserver3,
 * which does all of the watching and reporting.
 */
package com.pelsavio.codi;

/**
 * Reports the nodes added and removed under path to cln; see AbstractObserver3.
 */
public class ChildrenObserver extends AbstractObserver3 {

	/**
	 * The test and the example pass a null DataListener and watchData false here, with
	 * watchRecursively true.
	 */
	public ChildrenObserver(String path, ChildrenListener cln,
			DataListener dln, boolean watchData, boolean watchRecursively) {
		super(path, cln, dln, watchData, watchRecursively);
	}
}
