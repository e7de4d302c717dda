/*
 * Describes one document version for the connected-PDF versions service: buildVersionsUrl resolves
 * the endpoint from ServiceConfig and adds the account access token, and toJson turns the fields
 * into the request body. Each serialized field is written even when null, as an empty string, so
 * the request carries the same key set every time.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

import org.json.JSONObject;

class DocumentVersionRequest extends BaseClientInfo {

	String appId;
	String docId;
	String versionId;
	String userId;
	String parentId;
	String createTime;//创建时间
	String docName;
	String docPath;
	String docUri;
	String docSize;
	String pageCount;//页数
	
	String tag;

	/**
	 * Reads the versions endpoint from ServiceConfig's cache on each call, so it yields null until
	 * that config has loaded. With token abc the result is the endpoint followed by
	 * ?access-token=abc; an empty token leaves the endpoint bare.
	 */
	public String buildVersionsUrl() {
		if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return ServiceConfig.getInstance().getUrl("fcp_documents_versions") + "?access-token=" + ZalteroAccountModule.getInstance().getAccessToken();
		} else {
			return ServiceConfig.getInstance().getUrl("fcp_documents_versions");
		}
	}
	/**
	 * Returns null instead of a JSON string if anything inside throws, so callers must check for
	 * it.
	 */
	public String toJson() {
		try 
		{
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
			if (this.pageCount != null) {
				json.put("docPageCount", this.pageCount);
			} else {
				json.put("docPageCount", "");
			}

			return json.toString();
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Same key that buildVersionsUrl passes to ServiceConfig.
	 */
	public String getConfigKey() {
		return "fcp_documents_versions";
	}

}
