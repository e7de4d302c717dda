/*
 * Holds the fields of one document record and serialises them into the JSON body for the
 * fcp_documents_cpdf service. getRequestUrl resolves that endpoint through ServiceConfig and
 * appends the account's access token as a query parameter when one is set. toJson flattens the
 * fields into a fixed set of keys. The fields are package-private, so they are set directly rather
 * than through setters.
 */
package com.ralderia.module.connectpdf;

import java.util.Date;

import org.json.JSONObject;

import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

class CpdfDocument extends BaseClientInfo {
    String appId;
    String docId;
    String parentId;
    String userId;
    String createTime;
    String docName;
    String ownerId;
    String originalAuthor;
    String originalFilename;
    String versionId;
    String docPath;
    String docUri;
    String docSize;
    String docPageCount;
    String title;

    /**
     * With a token "abc" the result is the configured URL followed by "?access-token=abc"; with an
     * empty token it is the bare URL.
     */
    public String getRequestUrl() {
        if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            return ServiceConfig.getInstance().getUrl("fcp_documents_cpdf") + "?access-token=" + ZalteroAccountModule.getInstance().getAccessToken();
        }
        return ServiceConfig.getInstance().getUrl("fcp_documents_cpdf");
    }

    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            if (this.appId != null) {
                json.put("cAppID", this.appId);
            } else {
                json.put("cAppID", "");
            }
            if (this.docId != null) {
                json.put("cDocID", this.docId);
            } else {
                json.put("cDocID", "");
            }
            if (this.parentId != null) {
                json.put("parentID", this.parentId);
            } else {
                json.put("parentID", "");
            }
            if (this.userId != null) {
                json.put("cUserID", this.userId);
            } else {
                json.put("cUserID", "");
            }
            if (this.createTime != null) {
                json.put("createTime", this.createTime);
            } else {
                json.put("createTime", "");
            }
            if (this.docName != null) {
                json.put("docName", this.docName);
            } else {
                json.put("docName", "");
            }
            // modifiedTime is not a stored field: it is stamped with the current time, formatted
            // as UTC, on every call, so two calls on the same object can give different JSON.
            json.put("modifiedTime", AppUtil.formatDateUtc(new Date()));
            if (this.originalAuthor != null) {
                json.put("originalAuthor", this.originalAuthor);
            } else {
                json.put("originalAuthor", "");
            }
            if (this.originalFilename != null) {
                json.put("originalFilename", this.originalFilename);
            } else {
                json.put("originalFilename", "");
            }
            // connectedNotification is always sent as an empty string.
            json.put("connectedNotification", "");
            if (this.versionId != null) {
                json.put("cVersionID", this.versionId);
            } else {
                json.put("cVersionID", "");
            }
            if (this.docPath != null) {
                json.put("docPath", this.docPath);
            } else {
                json.put("docPath", "");
            }
            if (this.docUri != null) {
                json.put("docURI", this.docUri);
            } else {
                json.put("docURI", "");
            }
            if (this.docSize != null) {
                json.put("docSize", this.docSize);
            } else {
                json.put("docSize", "");
            }
            if (this.docPageCount != null) {
                json.put("docPageCount", this.docPageCount);
            } else {
                json.put("docPageCount", "");
            }
            return json.toString();
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the same key used to look up the request URL.
     */
    public String getTableName() {
        return "fcp_documents_cpdf";
    }
}
