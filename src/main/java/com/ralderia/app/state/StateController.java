/*
 * Declares a component that can be started, stopped and asked whether it is active.
 */
package com.ralderia.app.state;

public abstract interface StateController
{
  public abstract boolean isActive();

  public abstract void start();

  public abstract void stop();
}
