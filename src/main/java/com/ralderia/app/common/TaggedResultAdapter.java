/*
 * Lets listeners implement only onResult: setTag does nothing, and getTag returns 0.
 */
package com.ralderia.app.common;

public abstract class TaggedResultAdapter<P1, P2, P3> implements TaggedResultListener<P1, P2, P3> {

	public long getTag() {
		return 0;
	}

	@Override
	public void setTag(long tag) {
	}
}
