/*
 * One-shot wait gate over a count-one CountDownLatch: resetLatch must run before countDown or
 * awaitLatch, which blocks until countDown runs or the thread is interrupted.
 */
package com.ralderia.security.rms;

import java.util.concurrent.CountDownLatch;

class SyncWaiter
{
  private CountDownLatch latch;

  public void resetLatch()
  {
    latch = new CountDownLatch(1);
  }

  public void countDown()
  {
    latch.countDown();
  }

  public void awaitLatch()
  {
    try
    {
      latch.await();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
}
