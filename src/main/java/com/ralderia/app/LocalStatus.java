/*
 * Holds one flag for the home page, written by setLocalActive.
 */
package com.ralderia.app;

/**
 * Whether the local documents page is the active home page.
 */
public class LocalStatus {

	private boolean localActive;

	public void setLocalActive(boolean active) {
		localActive = active;
	}
}
