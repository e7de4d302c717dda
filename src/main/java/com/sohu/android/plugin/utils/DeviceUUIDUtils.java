/*
 * Produces two per-install identifiers, one from the telephony device id and one from the
 * subscriber id, each replaced when the platform value fails the checks here. The public getters
 * read a stored value through KVManager first and only compute and store one when it is empty, so
 * the first value computed is reused. Within a process the load methods also cache their result in
 * static fields.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sohu.android.plugin.keyvalue.KVManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class DeviceUUIDUtils {

    private static String deviceId = null;

    private static String subscriberId = null;

    /**
     * Accepts only digits and upper-case A to F; lower-case hex letters return false, and an empty
     * string returns true.
     */
    private static boolean isHexString(String s) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                continue;
            }
            if ((c >= 'A') && (c <= 'F')) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static String loadDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device id is kept only if it passes isValidImei and is upper-case hex. Otherwise a
        // random UUID string is used, including when the telephony call failed and left the id
        // null.
        if (isValidImei(deviceId)) {
            if (!isHexString(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
        } else {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    private static String loadSubscriberId(Context context) {
        if (subscriberId != null) {
            return subscriberId;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An invalid subscriber id is replaced by the storage card CID when that is exactly 32
        // characters long, else by a random UUID.
        if (!isValidImei(subscriberId)) {
            String cid = readCid();
            if (!TextUtils.isEmpty(cid) && cid.length() == 32) {
                subscriberId = cid;
            } else {
                subscriberId = UUID.randomUUID().toString();
            }
        }
        return subscriberId;
    }

    private static String readSdCardCid(int index) throws IOException {
        return new BufferedReader(new FileReader(String.format("/sys/block/mmcblk%d/device/cid", index))).readLine();
    }

    /**
     * Tries mmcblk0 first and falls back to mmcblk1 only when reading the first one throws;
     * returns null if both fail.
     */
    private static String readCid() {
        String cid;
        try {
            cid = DeviceUUIDUtils.readSdCardCid(0);
        } catch (IOException e) {
            try {
                cid = DeviceUUIDUtils.readSdCardCid(1);
            } catch (IOException ex) {
                cid = null;
            }
        }
        return cid;
    }

    /**
     * Requires 14 or 15 characters, all single-byte in the default charset. Ids whose characters
     * before the last are all the same are rejected: for "000000000000001" the prefix
     * "00000000000000" becomes empty after every "0" is removed, so it is invalid.
     */
    private static boolean isValidImei(String imei) {
        if (TextUtils.isEmpty(imei)) {
            return false;
        }
        if (imei.length() != 14 && imei.length() != 15) {
            return false;
        }
        if (imei.getBytes().length != imei.length()) {
            return false;
        }
        char c = imei.charAt(0);
        String s = imei.substring(0, imei.length() - 1);
        s = s.replace(c + "", "");
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        return true;
    }

    public static String getGUDID(Context context) {
        String id = KVManager.getValueFromThisApp(context, "com.sohu.news.global.GUDID");
        if (TextUtils.isEmpty(id)) {
            id = loadDeviceId(context);
            KVManager.setValueForThisApp(context, "com.sohu.news.global.GUDID", id);
        }
        return id;
    }

    // GUSID
    public static String getGUSID(Context context) {
        String id = KVManager.getValueFromThisApp(context, "com.sohu.news.global.GUSID");
        if (TextUtils.isEmpty(id)) {
            id = loadSubscriberId(context);
            KVManager.setValueForThisApp(context, "com.sohu.news.global.GUSID", id);
        }
        return id;
    }
}
