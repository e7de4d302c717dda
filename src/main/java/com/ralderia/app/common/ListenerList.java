/*
 * Keeps a duplicate-free list of ReviewListener objects and fans out path events to them: moves
 * and renames go through dispatchChange to onPathChanged, deletions through dispatchEvent to
 * onPathDeleted. Every access locks the list, and dispatch holds that lock while listeners run, so
 * listeners are called newest first and one dispatch at a time. The methods after the alias note
 * are second names for adding, removing and dispatching.
 */
package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.List;

public class ListenerList
{
  private final List<ReviewListener> listeners = new ArrayList<ReviewListener>();

  public void addListener(ReviewListener listener)
  {
    if (listener == null)
      return;
    synchronized (this.listeners)
    {
      if (this.listeners.contains(listener))
        return;
      this.listeners.add(listener);
    }
  }

  public void dispatchChange(boolean isFolder, String newPath, String oldPath)
  {
    synchronized (this.listeners)
    {
      // Iterating backwards means a listener that removes itself during its callback, which the
      // reentrant lock allows on the same thread, does not make the loop skip listeners still to
      // be called.
      for (int i = -1 + this.listeners.size(); ; --i)
      {
        if (i < 0)
          return;
        this.listeners.get(i).onPathChanged(isFolder, newPath, oldPath);
      }
    }
  }
  
  /**
   * Same reverse iteration and locking as dispatchChange, for deleted paths.
   */
  public void dispatchEvent(String path){
	  synchronized (this.listeners)
	    {
	      for (int i = -1 + this.listeners.size(); ; --i)
	      {
	        if (i < 0)
	          return;
	        this.listeners.get(i).onPathDeleted(path);
	      }
	    }
  }

  public void removeListener(ReviewListener listener)
  {
    if (listener == null)
      return;
    synchronized (this.listeners)
    {
      // indexOf matches by equals, the same test addListener uses to reject duplicates, so at most
      // one match exists.
      int i = this.listeners.indexOf(listener);
      if (i == -1)
        return;
      this.listeners.remove(i);
    }
  }

  /* File changes under the names the file operations use: a deleted path, or a path that
   * moved (isFolder, new path, old path). */

  public void registerReviewListener(ReviewListener listener)
  {
    addListener(listener);
  }

  public void unregisterReviewListener(ReviewListener listener)
  {
    removeListener(listener);
  }

  public void onFileDeleted(String path)
  {
    dispatchEvent(path);
  }

  public void onFileMoved(boolean isFolder, String newPath, String oldPath)
  {
    dispatchChange(isFolder, newPath, oldPath);
  }

  public void onPathRenamed(boolean isFolder, String newPath, String oldPath)
  {
    dispatchChange(isFolder, newPath, oldPath);
  }

  public void updateFilePath(boolean isFolder, String newPath, String oldPath)
  {
    dispatchChange(isFolder, newPath, oldPath);
  }
}
