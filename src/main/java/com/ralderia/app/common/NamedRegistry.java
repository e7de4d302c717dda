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
  private final List<DocumentGateway> items = new ArrayList();

  public void add(DocumentGateway cloudFileManager)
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
  public DocumentGateway find(String paramString)
  {
    Iterator localIterator = this.items.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return null;
      DocumentGateway localCloudFileManager = (DocumentGateway)localIterator.next();
      if (!localCloudFileManager.isDocumentOpen(paramString))
        continue;
      return localCloudFileManager;
    }
  }

  public void remove(DocumentGateway cloudFileManager)
  {
    this.items.remove(cloudFileManager);
  }

  /* The same registry under the names the gateways and the history use. */

  public void register(DocumentGateway gateway)
  {
    add(gateway);
  }

  public void unregister(DocumentGateway gateway)
  {
    remove(gateway);
  }

  public DocumentGateway getGateway(String path)
  {
    return find(path);
  }

  public DocumentGateway findGateway(String path)
  {
    return find(path);
  }
}
