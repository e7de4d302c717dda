// Stand-in for the Office 365 SDK: a drive entry, a file or a folder by its type.
package com.microsoft.fileservices;

import java.util.Date;

public class Item {
    private String id;
    private String name;
    private String type;
    private String eTag;
    private String webUrl;
    private String parentReference;
    private String createdBy;
    private Long size;
    private Date dateTimeLastModified;

    public String getid() {
        return id;
    }

    public String getname() {
        return name;
    }

    public void setname(String name) {
        this.name = name;
    }

    public String gettype() {
        return type;
    }

    public void settype(String type) {
        this.type = type;
    }

    public String geteTag() {
        return eTag;
    }

    public String getwebUrl() {
        return webUrl;
    }

    public String getparentReference() {
        return parentReference;
    }

    public String getcreatedBy() {
        return createdBy;
    }

    public Long getsize() {
        return size;
    }

    public Date getdateTimeLastModified() {
        return dateTimeLastModified;
    }
}
