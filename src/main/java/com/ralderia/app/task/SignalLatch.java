/*
 * Wraps a latch with a count of one. The first countDown, release or signal opens it for good, and
 * later calls change nothing; after that, await returns at once.
 */
package com.ralderia.app.task;

import java.util.concurrent.CountDownLatch;

/**
 * Lets one thread wait until another signals once (countDown or release).
 */
public class SignalLatch {

	private final CountDownLatch latch = new CountDownLatch(1);

	/** Waits for the signal; an interrupt ends the wait. */
	public void await() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			// The interrupt flag is set again, and the caller returns without knowing whether the
			// signal came.
			Thread.currentThread().interrupt();
		}
	}

	public void countDown() {
		latch.countDown();
	}

	public void release() {
		countDown();
	}

	public void signal() {
		countDown();
	}
}
