/*
 * Describes one logged operation on a document and turns it into the JSON body for the
 * fcp_documents_log service, whose address comes from ServiceConfig with no token appended. The
 * fields are package-private and are set directly before toJson is called. Serialisation writes
 * null string fields as empty strings, just as the document record does, and adds a numeric review
 * flag and a review session id.
 */
package com.ralderia.module.connectpdf;

import org.json.JSONObject;

import com.ralderia.app.util.LogUtil;

class CpdfLog extends BaseClientInfo {
    String appId;
    String docId;
    String versionId;
    String userId;
    String startTime;
    String operatorType;
    String operator;
    /**
     * Kept as a JSON object so it is nested as an object in the output rather than as a quoted
     * string.
     */
    JSONObject operands;
    String docName;
    String docPath;
    String docUri;

    String sessionTime;
    /**
     * Review flag held as an int and written to the JSON as a number.
     */
    int isCreview;
    String reviewSessionId;

    public String getRequestUrl() {
        return ServiceConfig.getInstance().getUrl("fcp_documents_log");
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
            if (this.versionId != null) {
                json.put("cVersionID", this.versionId);
            } else {
                json.put("cVersionID", "");
            }
            if (this.userId != null) {
                json.put("cUserID", this.userId);
            } else {
                json.put("cUserID", "");
            }
            if (this.startTime != null) {
                json.put("startTime", this.startTime);
            } else {
                json.put("startTime", "");
            }
            if (this.operatorType != null) {
                json.put("operatorType", this.operatorType);
            } else {
                json.put("operatorType", "");
            }
            if (this.operator != null) {
                json.put("operator", this.operator);
            } else {
                json.put("operator", "");
            }
            // A missing operands object becomes the empty string, so readers of this key may find
            // either an object or "".
            if (this.operands != null) {
                json.put("operands", this.operands);
            } else {
                json.put("operands", "");
            }
            if (this.docName != null) {
                json.put("docName", this.docName);
            } else {
                json.put("docName", "");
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
            // Written unconditionally; an unset flag is sent as 0, the int default.
            json.put("isCreview", this.isCreview);
            if (this.reviewSessionId != null) {
                json.put("reviewSessionID", this.reviewSessionId);
            } else {
                json.put("reviewSessionID", "");
            }
            return json.toString();
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The table name is the same key used to look up the request URL.
     */
    public String getTableName() {
        return "fcp_documents_log";
    }

}
