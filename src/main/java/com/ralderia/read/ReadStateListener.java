package com.ralderia.read;

/**
 * Receives read-mode transitions as integer mode values.
 */
public interface ReadStateListener {

	/**
	 * Called when the read mode changes.
	 * 
	 * @param oldReadMode
	 *            the previous read mode
	 * 
	 * @param newReadMode
	 *            the new read mode
	 */
	public void onStateChanged(int oldReadMode, int newReadMode);
}
