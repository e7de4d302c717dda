/*
 * Activates the app against a remote licence server and verifies key files natively. activate
 * first re-checks a key file stored in preferences; if no activation flag is stored or the check
 * does not return "Success", it calls startActivation. startActivation shows a blocking progress
 * dialog, builds an XML registration request and runs an OnlineLicenseRequest on the thread
 * manager, whose result arrives in handleResponse. handleResponse either stores a verified key
 * with the flag or calls showError. The state field keeps a second activation from starting while
 * one is in flight, and every error dialog ends the process.
 */
package com.ralderia.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.ralderia.activation.LicenseChecker;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.readdle.PDFExpert5.R;

public class OnlineLicenseChecker extends LicenseChecker {

    /**
     * Passed to each native key check and sent as the SerialNumber element of the registration
     * request; no code in this class changes it.
     */
    private String serialNumber = "";

    // The licence server's address comes from the setting url_license.
    private String activationUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_license") + "/mobile/rms.php?do=first";

    /**
     * Same server path as activationUrl but without the query; it goes to the thread manager as
     * the second URL, after activationUrl.
     */
    private String checkUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_license") + "/mobile/rms.php";

    /**
     * Product name, version, code and platform are written into the registration XML that
     * startActivation builds.
     */
    private String productName = "MobilePDF Business";

    private String productVersion = "1.0.0000";

    private String productCode = "MPRMS";

    private String platform = "Android";

    /**
     * Starts as UNKNOWN; it becomes ACTIVING while a request runs, SUCCESS after a key passes the
     * native check, and ERROR whenever showError runs.
     */
    private LicenseState state = LicenseState.UNKNOWN;

    @Override
    public void activate(Activity activity) {
        // A stored true flag means an earlier handleResponse saved a key that passed the check;
        // without the flag the network activation starts directly.
        boolean isActived = AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "license_control_actived", false);
        AppLog.info("==checkLicense", "actived:" + isActived);
        if (isActived) {
            String keyFile = AppCore.getInstance().getPreferences().getString(PreferenceSettings.prefName, "license_control_licenseKey", "");
            // Normalises line breaks to CRLF in two steps so that existing CRLF pairs are not
            // doubled: "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
            keyFile = keyFile.replace("\r\n", "\n");
            keyFile = keyFile.replace("\n", "\r\n");
            String checkResult = "";
            try {
                // A thrown exception leaves checkResult empty, and the comparison below treats
                // that as a failed check.
                checkResult = AppNativeUtil.checkLicense(keyFile, serialNumber);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
            AppLog.info("==checkLicense", "keyFile:" + describeSecret(keyFile));
            AppLog.info("==checkLicense", "checkResult:" + checkResult);
            if ("Success".equals(checkResult)) {
                state = LicenseState.SUCCESS;
            } else {
                // Clears the flag before re-activating, so a later activate goes straight to the
                // network path if this attempt fails.
                AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "license_control_actived", false);
                startActivation(activity);
            }
        } else {
            startActivation(activity);
        }
    }

    /**
     * Builds an identifier from the telephony device id and the ANDROID_ID setting. When both are
     * present they are concatenated, so "123" and "abc" give "123abc". When only one is present,
     * that one is returned. When neither is present it returns null, which startActivation turns
     * into an empty string.
     */
    private String getDeviceId(Activity activity) {
        String deviceId = null;
        String androidId = null;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);

        if (tm != null) {
            deviceId = tm.getDeviceId();
        }

        androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (null != deviceId) {
            AppLog.info("==getDeviceId", "deviceId:" + deviceId);
        }
        if (null != androidId) {
            AppLog.info("==getDeviceId", "androidId:" + androidId);
        }
        if (null != deviceId && null != androidId) {
            return deviceId + androidId;
        } else if (null == deviceId && null == androidId) {
            return null;
        } else if (null != deviceId) {
            return deviceId;
        } else {
            return androidId;
        }
    }

    private void startActivation(final Activity activity) {
        // Returns at once while a request is in flight, so repeated activate calls do not open a
        // second dialog or send a second request; comparing the names is equivalent to comparing
        // the enum constants.
        if (LicenseState.ACTIVING.name().equals(state.name())) {
            return;
        }
        // Without a network, the error dialog is shown directly and state becomes ERROR.
        if (HttpUtil.isNetworkAvailable(activity)) {
            state = LicenseState.ACTIVING;
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(AppResource.getStringRes(activity, "rv_license_info_avtivating", R.string.rv_license_info_avtivating));
            // The dialog cannot be dismissed; its only button, cancel, terminates the whole
            // process with System.exit.
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(AppResource.getStringRes(activity, "fx_string_cancel", R.string.fx_string_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
            final AlertDialog progressDialog = alertDialog.create();
            progressDialog.show();
            String deviceId = getDeviceId(activity);
            if (null == deviceId) {
                deviceId = "";
            }
            AppLog.info("==startActive", "deviceId:" + deviceId);
            // The registration request is XML assembled by string concatenation;
            // OnlineLicenseRequest encrypts this text before sending it.
            StringBuilder content = new StringBuilder();
            content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            content.append("<registration_request>");
            content.append("<Product name=\"" + productName + "\" version=\"" + productVersion
                    + "\" code=\"" + productCode + "\" language=\"en_us\" />");
            content.append("<IMEI>" + deviceId + "</IMEI>");
            content.append("<SerialNumber>" + serialNumber + "</SerialNumber>");
            content.append("<Platform>" + platform + "</Platform>");
            content.append("</registration_request>");
            AppLog.info("==startActive", "mSerialNumber:" + serialNumber);
            AppLog.info("==startActive", "mRequestContent:" + content.toString());
            OnlineLicenseRequest request = new OnlineLicenseRequest(content.toString(), new EventListener() {
                @Override
                public void onEvent(String eventType, String param) {
                    // OnlineLicenseRequest reports a missing Code as an empty code with an empty
                    // key. That pair closes the dialog here and shows the generic unknown error,
                    // while every other pair goes to handleResponse, which dismisses the dialog
                    // itself.
                    if ("".equals(eventType) && "".equals(param)) {
                        progressDialog.dismiss();
                        showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_unknown", R.string.rv_license_info_error_unknown));
                    } else {
                        handleResponse(activity, eventType, param, progressDialog);
                    }
                }
            });
            // Runs the request off the UI thread, passing activationUrl and checkUrl as its
            // arguments; the listener above is called when it finishes, and the progress dialog
            // stays up until then.
            AppCore.getInstance().getThreadManager().execute(request, activationUrl, checkUrl);
        } else {
            showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_network", R.string.rv_license_info_error_network));
        }
    }

    /**
     * Receives the server's Code value as responseCode and the decrypted key file as keyFile. Only
     * "OK" with a non-empty key file that passes the native check stores the key and the
     * activation flag and sets SUCCESS; every other outcome ends in showError.
     */
    private void handleResponse(Activity activity, String responseCode, String keyFile, AlertDialog progressDialog) {
        AppLog.info("==showInfo", "responseCode:" + responseCode);
        progressDialog.dismiss();
        if ("OK".equals(responseCode)) {
            String checkResult = "";
            if (!AppUtil.isEmpty(keyFile)) {
                try {
                    checkResult = AppNativeUtil.checkLicense(keyFile, serialNumber);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
                AppLog.info("==showInfo", "keyFile:" + describeSecret(keyFile));
                AppLog.info("==showInfo", "checkResult:" + checkResult);
                if ("Success".equals(checkResult)) {
                    // The stored key is what activate re-checks on later launches, so the flag and
                    // the key are written together.
                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "license_control_actived", true);
                    AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "license_control_licenseKey", keyFile);
                    state = LicenseState.SUCCESS;
                } else {
                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "license_control_actived", false);
                    showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_unknown", R.string.rv_license_info_error_unknown));
                }
            } else {
                AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "license_control_actived", false);
                showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_unknown", R.string.rv_license_info_error_unknown));
            }
        } else {
            // Each listed ERR code fills the same formatted message with the code itself. ERR202
            // has its own message, and any unlisted code falls back to the unknown-error message.
            if ("ERR001".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR001"));
            } else if ("ERR002".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR002"));
            } else if ("ERR003".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR003"));
            } else if ("ERR101".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR101"));
            } else if ("ERR104".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR104"));
            } else if ("ERR105".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR105"));
            } else if ("ERR106".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR106"));
            } else if ("ERR107".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR107"));
            } else if ("ERR201".equals(responseCode)) {
                showError(activity, String.format(
                        AppResource.getStringRes(activity, "rv_license_info_error_info", R.string.rv_license_info_error_info), "ERR201"));
            } else if ("ERR202".equals(responseCode)) {
                showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_numlimit", R.string.rv_license_info_error_numlimit));
            } else {
                showError(activity, AppResource.getStringRes(activity, "rv_license_info_error_unknown", R.string.rv_license_info_error_unknown));
            }
        }
    }

    /**
     * Used on every failure path: marks state as ERROR and shows a dialog that cannot be dismissed
     * and whose only button exits the process, so the app does not continue after an activation
     * error.
     */
    private void showError(Activity activity, String message) {
        state = LicenseState.ERROR;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(AppResource.getStringRes(activity, "fx_string_ok", R.string.fx_string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.show();
    }

    // Logs only the length of a secret value, never the value itself.
    private static String describeSecret(String value) {
        return value == null ? "null" : value.length() + " chars";
    }

    /**
     * Only ACTIVING is read in this class, as the re-entry guard in startActivation; SUCCESS and
     * ERROR are written but never checked here.
     */
    enum LicenseState {
        SUCCESS, ACTIVING, ERROR, UNKNOWN
    }
}
