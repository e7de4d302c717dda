/*
 * Holds key–value pairs in a properties file inside a hidden directory on external storage, with
 * each value kept in checksum-encoded form. The constructor loads the file once, putValue and
 * getValue work only on the in-memory copy, and saveFile writes the whole copy back. A change
 * therefore lasts only if saveFile is called after putValue.
 */
package com.sohu.android.plugin.keyvalue;

import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SecretFileStore {
    private Properties properties;

    public SecretFileStore() {
        properties = new Properties();

        // When external storage is not mounted, nothing is loaded and the store starts empty.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String secretDirPath = Environment.getExternalStorageDirectory()
                    + File.separator + ".SohuPushSDK";
            File secretDir = new File(secretDirPath);
            if (!secretDir.exists()) {
                secretDir.mkdirs();
            }
            String filePath = secretDirPath + File.separator + "kvsecretinfo.properties";
            File file = new File(filePath);
            loadFile(file);
        }
    }

    private void loadFile(File file) {
        if (!file.exists()) {
            return;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public String getValue(String key) {
        // A stored value whose checksum fails decodes to null, so it reads the same as a missing
        // key.
        String value = properties.getProperty(key, null);
        if (!TextUtils.isEmpty(value)) {
            value = ChecksumCodec.decodeWithChecksum(value);
        }
        return value;
    }

    public void putValue(String key, String value) {
        String decodeValue = ChecksumCodec.encodeWithChecksum(value);
        // encodeWithChecksum returns null for a null value, so passing null leaves any existing
        // entry unchanged.
        if (decodeValue != null)
            properties.setProperty(key, decodeValue);
    }

    public void saveFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String secretDirPath = Environment.getExternalStorageDirectory()
                    + File.separator + ".SohuPushSDK";
            File secretDir = new File(secretDirPath);

            // If something that is not a directory sits at the path, it is deleted and replaced by
            // a directory. mkdirs is a second attempt for the case where parent folders are
            // missing.
            if (!secretDir.isDirectory()) {
                secretDir.delete();
                secretDir.mkdir();
                if (!secretDir.isDirectory()) {
                    secretDir.mkdirs();
                }
            }
            String filePath = secretDirPath + File.separator + "kvsecretinfo.properties";
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(filePath);
                // The file is overwritten with exactly the entries held in memory, so anything
                // missing from the loaded copy is dropped.
                properties.store(outputStream, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }
}
