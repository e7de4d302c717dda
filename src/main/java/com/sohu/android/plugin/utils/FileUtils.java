/*
 * Helpers for file system chores: recursive delete, free-space queries for internal and external
 * storage, directory creation, and copying a stream or file into a target file followed by a disk
 * sync. copyToFile relies on mkdirs to create the target's parent before writing.
 */
package com.sohu.android.plugin.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 遍历回收文件和文件夹
     *
     * @param file
     */
    public static void deleteRecyle(File file) {

        if (file == null) {
            return;
        }

        if (file.isDirectory()) { // 处理目录

            File files[] = file.listFiles();
            // listFiles returns null when the directory cannot be listed, and that case is skipped
            // rather than failing.
            if (files != null) {
                for (File f : files) {
                    deleteRecyle(f);
                }
            }
        }

        file.delete();
    }

    /*
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalMediaMounted() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 检查剩余空间
     *
     * @param path
     * @return
     */
    public static long getAvailableSpace(String path) {

        return getAvailableSpace(new File(path));
    }

    public static long getAvailableSpace(File file) {

        try {
            StatFs stat = null;
            try {
                stat = new StatFs(file.getAbsolutePath());
                if (Build.VERSION.SDK_INT >= 18) {
                    return stat.getAvailableBytes();
                }
                // Widening to long before multiplying avoids int overflow: 4096-byte blocks times
                // 1,000,000 blocks is about 4.1e9, beyond the int range.
                return (long) stat.getBlockSize() * stat.getAvailableBlocks();
            } catch (NoSuchMethodError nse) {
                // 退回到 File.getFreeSpace
                if (Build.VERSION.SDK_INT >= 9) {
                    // Used when a StatFs method is missing at run time; below API 9 nothing else
                    // is tried and 0 is returned.
                    return file.getFreeSpace();
                }
            }
        } catch (Exception e) {
            // StatFs 创建失败时统一返回0
        }
        return 0;// 未能获取
    }

    /**
     * 机身剩余空间
     *
     * @return
     */
    public static long getInternalAvailableSpace() {

        return getAvailableSpace(Environment.getDataDirectory());
    }

    /**
     * 存储卡剩余空间
     *
     * @return
     */
    public static long getExternalAvailableSpace() {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return 0;
        }
        return getAvailableSpace(Environment.getExternalStorageDirectory());
    }

    /**
     * 创建目录，若同名的非目录文件存在则先删除
     *
     * @param dir
     * @return
     */
    public static boolean mkdirs(String dir) {

        return mkdirs(new File(dir));
    }

    public static boolean mkdirs(File f) {

        // Returns false both when the directory already exists and when creation fails, so false
        // does not mean the path is missing. A plain file with the same name is deleted first.
        if (!f.isDirectory()) {
            f.delete();
            return f.mkdirs();
        }
        return false;
    }

    public static boolean copyFile(File source, File dest) {

        try {
            InputStream in = new FileInputStream(source);
            try {
                copyToFile(in, dest);
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyToFile(InputStream is, File f) throws IOException {

        copyToFile(is, f, false);
    }

    /**
     * 将输入流写入文件，append 为 false 时先删除已有文件
     *
     * @throws IOException
     */
    public static void copyToFile(InputStream is, File f, boolean append) throws IOException {

        if (!append && f.exists()) {
            f.delete();
        }

        if (!f.exists()) {
            // The result is ignored because the parent may already exist; if it is still missing,
            // createNewFile fails with an IOException.
            mkdirs(f.getParentFile());
            f.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(f, append);
        try {
            byte b[] = new byte[4096];
            int n = 0;
            // Copies until read returns -1. The input stream is left open, so closing it is the
            // caller's job, as copyFile does.
            while ((n = is.read(b)) >= 0) {
                fos.write(b, 0, n);
            }
        } finally {
            fos.flush();
            try {
                // Syncing the descriptor after the flush pushes the bytes to the device before
                // close; a failed sync is ignored.
                fos.getFD().sync();
            } catch (IOException e) {
            }
            fos.close();
        }
    }

}
