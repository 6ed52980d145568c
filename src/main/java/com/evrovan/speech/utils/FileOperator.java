/*
 * Ensures a directory exists at a path, optionally removing what is already there.
 */
package com.evrovan.speech.utils;

import java.io.File;

/**
 * 文件操作
 */
public class FileOperator {

    /**
     * @param recursive 同时创建上级目录
     * @param overwrite 已存在同名文件或目录时先删除
     * @return 目录是否存在
     */
    public static boolean createDirectory(String path, boolean recursive, boolean overwrite) {
        File dir = new File(path);
        // A plain file in the way is deleted even when overwrite is false. Deleting a non-empty
        // directory fails, so it stays, and the method returns true.
        if (dir.exists() && (overwrite || !dir.isDirectory())) {
            dir.delete();
        }
        if (!dir.exists()) {
            if (recursive) {
                dir.mkdirs();
            } else {
                dir.mkdir();
            }
        }
        return dir.isDirectory();
    }
}
