/*
 * Mutable holder whose public mResult field lets a method such as IAppFileAccess.getSchema hand
 * back an object alongside its int return.
 */
package com.ralderia.app.common;

public class AppResult
{
  public Object mResult;
}
