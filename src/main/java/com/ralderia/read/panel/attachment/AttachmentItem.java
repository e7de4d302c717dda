/*
 * Flattens a file attachment annotation into the plain fields that the attachment list shows and
 * edits. The constructor copies values from an FAT_Annot and replaces empty modification and
 * contents with non-null values, so the list can call length() on them. A null or other kind of
 * annotation leaves every field at its Java default.
 */
package com.ralderia.read.panel.attachment;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.doc.model.DM_Annot;

public class AttachmentItem {
    public String fileName;
    public String path;
    public String modification;
    public int fileSize;
    public String contents;
    public boolean isAnnotItem;
    public boolean isPageAnnot;

    public int pageIndex;
    /**
     * Set by the list adapter while this item's action strip is open.
     */
    public boolean moreVisible;
    public String annotName;
    public String author;
    /**
     * Set while an edit to a shared review file is being written back.
     */
    public boolean shareChanged;
    public String userId;

    /**
     * path is copied only for page annotations, and pageIndex stays 0 when the annotation has no
     * page.
     */
    public AttachmentItem(DM_Annot annot) {
        if (annot != null && annot instanceof FAT_Annot) {
            FAT_Annot fatAnnot = (FAT_Annot) annot;
            if (fatAnnot.getPage() != null)
                pageIndex = fatAnnot.getPage().getPageIndex();

            // Page annotations carry an icon type and a name; document attachments do not
            if (fatAnnot.getIconType() >= 0 && fatAnnot.getNM().length() >= 1) {
                isPageAnnot = true;
                path = fatAnnot.getPath();
                fileName = fatAnnot.getFileName();
            } else {
                isPageAnnot = false;
                fileName = fatAnnot.getFileName();
            }
            fileSize = fatAnnot.getFilesize();

            modification = fatAnnot.getModification();
            // An empty or missing modification is replaced by a fixed fallback value so the list
            // still has something to parse.
            if (null == modification || modification.length() < 1) {
                modification = "D:20160808123005+'08'00";
            }
            contents = fatAnnot.getDesc();
            if (contents == null) {
                contents = "";
            }

            annotName = fatAnnot.getNM();
            author = fatAnnot.getAuthor();
            userId = fatAnnot.getCuserId();
        }
    }
}
