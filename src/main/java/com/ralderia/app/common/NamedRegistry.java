/*
 * Keeps DocumentGateway objects in registration order, ignoring null and duplicate ones, and finds
 * the gateway that reports a given path as open. find asks each gateway in turn and returns the
 * first that answers true, or null when none does, so when two gateways claim one path the earlier
 * registration wins. The second set of names forwards to add, remove and find.
 */
package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NamedRegistry
{
  private final List<DocumentGateway> items = new ArrayList();

  public void add(DocumentGateway gateway)
  {
    if ((gateway == null) || (this.items.contains(gateway)))
      return;
    this.items.add(gateway);
  }

  public DocumentGateway find(String path)
  {
    Iterator iterator = this.items.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return null;
      DocumentGateway gateway = (DocumentGateway)iterator.next();
      if (!gateway.isDocumentOpen(path))
        continue;
      return gateway;
    }
  }

  public void remove(DocumentGateway gateway)
  {
    this.items.remove(gateway);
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
