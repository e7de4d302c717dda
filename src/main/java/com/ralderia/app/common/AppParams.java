/*
 * Holds an int-keyed bag of arbitrary values on an Android SparseArray; getValue returns null for
 * a key never set or since cleared.
 */
package com.ralderia.app.common;

import android.util.SparseArray;

public class AppParams
{
  SparseArray<Object> mParams = new SparseArray();

  public void clear()
  {
    this.mParams.clear();
  }

  public Object getValue(int key)
  {
    return this.mParams.get(key);
  }

  public void setValue(int key, Object value)
  {
    this.mParams.put(key, value);
  }
}
