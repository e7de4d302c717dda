/*
 * Forwards a service call, named by class, method and string arguments, to AppCore's event manager
 * together with the listener that receives the result.
 */
package com.ralderia.app.common;

import com.ralderia.app.AppCore;

import java.util.ArrayList;

public class ServiceBridge
{
  public void callService(String serviceClass, String methodName, ArrayList<String> args, TaggedResultAdapter<Integer, Void, Void> listener)
  {
    AppCore.getInstance().getEventManager().callService(serviceClass, methodName, args, listener);
  }
}
