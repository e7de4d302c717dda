/*
 * Captures the document's file id when built; when executed at priority 6, it calls
 * core.removeAllCaches for that id and sets state to 2 before and 3 after.
 */
package com.ralderia.doc.task;

class RemoveAllCachesTask
  extends ViewTask
{
  protected String fileId;
  
  RemoveAllCachesTask(DocumentEngine documentManager, RenderDocument document, ViewTask.TaskListener listener)
  {
    super(documentManager, document, listener);
    this.fileId = document.getFileId();
    setPriority(6);
  }
  
  @Override
  protected void execute()
  {
    this.state = 2;
    this.core.removeAllCaches(this.fileId);
    this.state = 3;
  }
  
  @Override
  public String toString()
  {
    return "DV_RemoveAllCachesTask";
  }
}
