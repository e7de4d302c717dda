package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered list of managers with no duplicates; lookup returns the first manager whose matches()
 * accepts the name.
 */
public class NamedRegistry
{
  private final List<CloudFileManager> items = new ArrayList();

  public void add(CloudFileManager cloudFileManager)
  {
    // Null values and values already present are ignored, so the list keeps the order of first
    // insertion.
    if ((cloudFileManager == null) || (this.items.contains(cloudFileManager)))
      return;
    this.items.add(cloudFileManager);
  }

  /**
   * Returns null when no manager matches.
   */
  public CloudFileManager find(String paramString)
  {
    Iterator localIterator = this.items.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return null;
      CloudFileManager localCloudFileManager = (CloudFileManager)localIterator.next();
      if (!localCloudFileManager.matches(paramString))
        continue;
      return localCloudFileManager;
    }
  }

  public void remove(CloudFileManager cloudFileManager)
  {
    this.items.remove(cloudFileManager);
  }
}
