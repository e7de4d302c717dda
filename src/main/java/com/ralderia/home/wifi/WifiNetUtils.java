/*
 * Static helpers for the Wi-Fi file server that turn the device's Wi-Fi IPv4 address into dotted
 * text and read streams or raw resources as UTF-8 strings.
 */
package com.ralderia.home.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

class WifiNetUtils {
    /**
     * Utility method to read server's IP address.
     *
     * @param context
     * @return String
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo packs the address into an int with the first octet in the lowest byte.
        int ip = wifiInfo.getIpAddress();

        return ipToString(ip);
    }

    /**
     * Helper function to convert INT ip to String representation.
     *
     * @param i ip
     * @return String
     */
    private static String ipToString(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Reads a stream as UTF-8 text and closes it.
     *
     * @param stream Data stream
     * @return String representation of the input stream.
     */
    public static String readStream(InputStream stream) {
        if (stream != null) {
            Writer writer = new StringWriter();

            // Characters are copied in chunks of up to 1024 into an in-memory writer.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // A non-null stream is always closed here, so callers must not use it
                    // afterwards.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return writer.toString();
        } else {
            // A null stream gives an empty string rather than an exception.
            return "";
        }
    }

    /**
     * Reads and returns on UTF-8 string data raw resource data.
     *
     * @param context    Context of the resource.
     * @param resourceId ID of the resource.
     * @return Resource data as String.
     */
    public static String readRawResource(Context context, int resourceId) {
        // readStream closes the resource stream once it has read it.
        InputStream stream = context.getResources().openRawResource(resourceId);

        return readStream(stream);
    }
}
