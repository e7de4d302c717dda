/*
 * Moves, copies and deletes files and folder trees on local storage with java.io.File, reporting
 * success as a boolean instead of throwing. Moves and deletes recurse through directories child by
 * child, stop at the first failure, and tell the app's review listeners about each file moved or
 * deleted. Copies into an item's own parent folder get a duplicate name from AppFileUtil, so the
 * source is not overwritten.
 */
package com.ralderia.view.filebrowser.list;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileOperations {
    /**
     * 移动文件
     */
    public static boolean moveTo(String strFile, String strToPath) {
        // A missing source, or one that is neither a file nor a directory, yields false.
        File file = new File(strFile);
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {// 处理目录
            return moveDirectory(file, strToPath);
        } else if (file.isFile()) {// 如果是文件
            return moveFile(file, strToPath);
        }
        return false;
    }

    /**
     * 移动文件
     */
    private static boolean moveFile(File oldFile, String strNewName) {
        // strNewName is the destination folder, not a new name: it is created if absent and the
        // file keeps its own name inside it, e.g. moving "/a/x.pdf" to "/b" gives "/b/x.pdf". The
        // move uses renameTo, so no data is copied, and only on success does the listener hear the
        // new path, then the old one.
        File file = new File(strNewName);
        if (!file.exists()) {
            file.mkdirs();
        }
        File newFile = new File(file, oldFile.getName());
        String oldPath = oldFile.getPath();
        boolean bRet = oldFile.renameTo(newFile);
        if (bRet) {
            AppCore.getInstance().getReviewListeners().onFileMoved(false, newFile.getPath(), oldPath);
        }
        return bRet;
    }

    /**
     * 移动文件目录
     */
    private static boolean moveDirectory(File srcDir, String destdir) {
        // A folder with the source's name is made inside destdir, and each child is moved into it
        // recursively.
        File file = new File(destdir, srcDir.getName());
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] files = srcDir.listFiles();
        if (files == null) {
            return false;
        }
        boolean bRet = true;
        // 处理子文件
        for (File sFile : files) {
            if (sFile.isFile()) {
                bRet = moveFile(sFile, file.getAbsolutePath());
            } else if (sFile.isDirectory()) {
                bRet = moveDirectory(sFile, file.getAbsolutePath());
            }
            if (!bRet) {
                break;
            }
        }
        // The source folder is removed only after every child has moved. delete succeeds only on
        // an empty directory, so any leftover child makes the result false.
        if (!bRet) {
            return false;
        }
        return srcDir.delete();
    }

    /**
     * copy文件
     *
     * @return 是否拷贝成功
     */
    public static boolean copyFile(File src, File dest) {
        // The input stream is closed in finally whether writing succeeds or not. Any exception,
        // including a missing source, is logged and turned into false.
        try {
            InputStream is = new FileInputStream(src);
            try {
                return writeStream(is, dest);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            return false;
        }

    }

    /**
     * 将文件流写到路径下
     *
     * @param is ： 文件流
     * @param out ： 保存路径
     * @return 是否保存成功
     */
    public static boolean writeStream(InputStream is, File out) {
        // Copies in 64 KB chunks until read returns -1; FileOutputStream creates or truncates out.
        // The output is flushed and closed even when a write fails, while is is left for the
        // caller to close.
        int bufLen = 64 * 1024;// 64KB
        byte[] buf = new byte[bufLen];
        int readLen = -1;
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                while ((readLen = is.read(buf)) >= 0) {
                    fos.write(buf, 0, readLen);
                }
                return true;
            } finally {
                // 把buffer内存区刷新
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            return false;
        }

    }

    /**
     * 目录或者文件复制到指定的目录或者文件
     */
    public static boolean copyTo(String strFile, String strToPath) {
        File file = new File(strFile);

        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {// 如果是文件
            // The third argument is true when the target is the item's own parent folder, compared
            // ignoring case; only then is a duplicate name generated.
            return copyFileInner(file, strToPath, file.getParent().equalsIgnoreCase(strToPath));
        } else if (file.isDirectory()) {// 处理目录
            return copyFolderTo(file, strToPath, file.getParent().equalsIgnoreCase(strToPath));
        }
        return false;
    }

    /**
     * 复制一个文件至指定路径
     */
    private static boolean copyFileInner(File file, String strPath, boolean originalOfFileList) {
        String newName = file.getName();
        if (originalOfFileList) {
            File newFile = new File(strPath, newName);
            String temp = AppFileUtil.getFileDuplicateName(newFile.getPath());
            newName = new File(temp).getName();
        }
        String dstFile = strPath + File.separator + newName;
        // If the destination path equals the source path, the copy is reported as done without
        // writing, since opening the same file for output would truncate it.
        if (dstFile.equals(file.getPath()))
            return true;

        File dt_file = new File(dstFile);
        AppLog.debug("copyFileInner", dt_file.getPath());
        return copyFile(file, dt_file);
    }

    /**
     * 复制一个目录及其子目录、文件至指定路径
     */
    public static boolean copyFolderTo(File file, String strPath, boolean originalOfFileList) {
        String newName = file.getName();
        if (originalOfFileList) {
            File newFile = new File(strPath, newName);
            String temp = AppFileUtil.getFolderDuplicateName(newFile.getPath());
            newName = new File(temp).getName();
        }
        return copyDirectoryInner(file.getPath(), strPath, newName, originalOfFileList);
    }

    /**
     * 复制整个目录的内容
     *
     * @param srDir
     *            源目录
     * @param dtDir
     *            目标所在目录
     * @param dtName
     *            目标目录名
     * @return 如果复制成功返回true，否则返回false
     */
    private static boolean copyDirectoryInner(String srDir, String dtDir, String dtName, boolean originalOfFileList) {

        File srFile = new File(srDir);
        if (!srFile.exists())
            return false;
        // mkdir creates only the last level, so dtDir is expected to exist already, as it does
        // when recursing.
        boolean bRet = false;
        // 获得源目录中的全部内容
        File[] srFileList = srFile.listFiles();
        // 构建目标目录
        String dtDirTemp = dtDir + File.separator + dtName;
        File dtFile = new File(dtDirTemp);
        dtFile.mkdir();

        // An unreadable or empty source directory still counts as copied and leaves an empty
        // target folder.
        if (srFileList == null) {
            return true;
        }
        if (srFileList.length != 0) {
            // Children share the same originalOfFileList flag, so duplicate naming also applies
            // inside the copy. The loop stops at the first failed child and returns that result.
            for (File sFile : srFileList) {
                if (sFile.isFile()) {
                    bRet = copyFileInner(sFile, dtFile.getPath(), originalOfFileList);
                } else if (sFile.isDirectory()) {
                    bRet = copyDirectoryInner(sFile.getPath(), dtDirTemp, sFile.getName(), originalOfFileList);
                }

                if (!bRet)
                    break;
            }
            return bRet;
        }
        return true;
    }

    /***
     * 删除单个文件或目录
     */
    public static boolean delete(String strPath) {
        // A missing path returns false, and a path that is neither a file nor a directory returns
        // true without doing anything.
        File file = new File(strPath);
        if (!file.exists()) {
            return false;
        }
        boolean bRet = true;
        if (file.isDirectory()) {// 处理目录
            bRet = deleteDirectory(file);
        } else if (file.isFile()) {// 如果是文件
            bRet = file.delete();
            if (bRet) {
                AppCore.getInstance().getReviewListeners().onFileDeleted(file.getPath());
            }
        }
        return bRet;
    }

    /**
     * 删除目录以及目录下的文件
     *
     * @param file
     *            要删除的目录
     * @return 目录删除成功返回true，否则返回false
     */
    private static boolean deleteDirectory(File file) {
        // Children are deleted depth first. The loop breaks on the first failure but the directory
        // delete is still attempted, and its result is what is returned, so a folder left
        // non-empty yields false.
        if (!file.isDirectory()) {
            return false;
        }
        boolean bRet = false;
        // 获得当前目录下所有的文件和目录
        File[] directoryFiles = file.listFiles();
        if (directoryFiles != null && directoryFiles.length != 0) {
            for (File dirFile : directoryFiles) {
                if (dirFile.isFile()) {
                    bRet = dirFile.delete();
                    if (bRet) {
                        AppCore.getInstance().getReviewListeners()
                                .onFileDeleted(dirFile.getPath());
                    }
                } else if (dirFile.isDirectory()) {
                    bRet = deleteDirectory(dirFile);
                }
                if (!bRet) {
                    break;
                }
            }

        }
        return file.delete();
    }
}
