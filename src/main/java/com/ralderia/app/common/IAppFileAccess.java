/*
 * Declares block-level access to a file-like resource: permission checks, size, positioned reads
 * and writes on a byte-array slice, flushing and a schema lookup.
 */
package com.ralderia.app.common;

public abstract interface IAppFileAccess
{
  public abstract boolean canRead();

  public abstract boolean canWrite();

  public abstract void flush();

  public abstract int getSchema(AppResult result, String schema);

  public abstract int getSize();

  public abstract int readBlock(int position, byte[] buffer, int offset, int length);

  public abstract int writeBlock(int position, byte[] buffer, int offset, int length);
}
