/*
 * A callback taking a success flag and three typed results, plus a settable tag.
 */
package com.ralderia.app.common;

public interface TaggedResultListener<P1, P2, P3> {
	void onResult(boolean success, P1 param1, P2 param2, P3 param3);
	void setTag(long tag);
}
