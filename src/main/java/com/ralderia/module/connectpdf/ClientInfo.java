/*
 * Describes the device and product that are sent to the server when the client registers, and
 * receives the app id and check value parsed from the reply. The helper fills the package-private
 * fields, and registerClient posts toJson() to the address from getClientId(), tagged with
 * getClientIdKey(). Parsing then writes appId and appCheck back into the same object.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.logger.Logger;
import com.ralderia.app.util.LogUtil;

import org.json.JSONObject;

class ClientInfo extends BaseClientInfo {
    /**
     * Fields stay package-private so the helper in this package can fill and read them directly.
     * Of these fields, locale, appId and appCheck are never written to the JSON.
     */
    String type;
    String mobileDeviceId;
    String deviceName;
    String deviceModel;
    String mac;
    String os;
    String productName;
    String productVendor;
    String productVersion;
    String productLanguage;
    String locale;
    String appId;
    String appCheck;

    ClientInfo() {
    }

    /**
     * Looks up the registration address in ServiceConfig under the same key that getClientIdKey()
     * returns.
     */
    public String getClientId() {
        return ServiceConfig.getInstance().getUrl("fcp_server_client_id");
    }

    public String getClientIdKey() {
        return "fcp_server_client_id";
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // Each of the ten serialized fields falls back to an empty string, so its key is
            // always present. A null mobileDeviceId, for example, becomes "mobileDeviceId":"".
            if (this.type != null) {
                json.put("type", this.type);
            } else {
                json.put("type", "");
            }

            if (this.mobileDeviceId != null) {
                json.put("mobileDeviceId", this.mobileDeviceId);
            } else {
                json.put("mobileDeviceId", "");
            }

            if (this.deviceModel != null) {
                json.put("deviceModel", this.deviceModel);
            } else {
                json.put("deviceModel", "");
            }

            if (this.deviceName != null) {
                json.put("deviceName", this.deviceName);
            } else {
                json.put("deviceName", "");
            }

            if (this.mac != null) {
                json.put("mac", this.mac);
            } else {
                json.put("mac", "");
            }

            if (this.os != null) {
                json.put("os", this.os);
            } else {
                json.put("os", "");
            }

            if (this.productName != null) {
                json.put("productName", this.productName);
            } else {
                json.put("productName", "");
            }

            if (this.productVendor != null) {
                json.put("productVendor", this.productVendor);
            } else {
                json.put("productVendor", "");
            }

            if (this.productVersion != null) {
                json.put("productVersion", this.productVersion);
            } else {
                json.put("productVersion", "");
            }

            if (this.productLanguage != null) {
                json.put("productLanguage", this.productLanguage);
            } else {
                json.put("productLanguage", "");
            }

            Logger.log("--CTP_AppID", json.toString());
            return json.toString();
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
