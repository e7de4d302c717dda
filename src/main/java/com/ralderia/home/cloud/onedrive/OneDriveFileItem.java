/*
 * Adapts a file-service Item to the app's HM_CloudFileItem fields, copying its name and id and
 * choosing one of two type codes by its type string. Modified date and size strings are filled in
 * only for entries that are not folders. The wrapped Item is kept, so the date and size getters
 * read it on demand.
 */
package com.ralderia.home.cloud.onedrive;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.microsoft.fileservices.Item;

class OneDriveFileItem extends HM_CloudFileItem {

    private String eTag;
    private String fileId;
    private String fileName;
    private String fileType;

    private Item item;

    public OneDriveFileItem(Item item) {
        this.item = item;

        this.name = item.getname();
        // The comparison is case-sensitive and null-safe. Any other type, including null, takes
        // the file branch, which needs a last-modified value and a size on the item.
        if ("Folder".equals(item.gettype())) {
            // folder entry
            this.type = 69648;
        } else {
            // file entry
            this.type = 69633;
            this.date = getModifiedDateString();
            this.size = getSizeString();
        }

        this.ID = item.getid();
        this.eTag = item.geteTag();

        this.fileId = item.getid();
        this.fileName = item.getname();
        this.fileType = item.gettype();
        this.eTag = item.geteTag();

        AppLog.debug("OneDriveForBusiness FileItem",
                "id:" + fileId +
                        "\nfileName:" + fileName +
                        "\nfileType:" + fileType +
                        "\nwebUrl:" + item.getwebUrl() +
                        "\nparentReference:" + item.getparentReference() +
                        "\ncreatedBy:" + item.getcreatedBy() +
                        "\neTag:" + item.geteTag() +
                        "\nsize:" + item.getsize()
        );
    }



    public String getFileId() {
        return fileId;
    }


    public String getETag() {
        return eTag;
    }

    public String getModifiedDateString() {
        // Hands the value from getTime on the item's last-modified field to the app's shared time
        // formatter.
        return AppUtil.formatTime(item.getdateTimeLastModified().getTime());
    }

    public String getSizeString() {
        return item.getsize().toString();
    }
}
