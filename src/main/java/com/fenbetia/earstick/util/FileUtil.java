package com.fenbetia.earstick.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file or a whole directory tree. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Moves a directory by renaming it, which works within one file system. False when the source
     * is not a directory, the target exists or the rename fails.
     */
    public static boolean moveDirectory(String originalPath, String targetPath) {
        File src = new File(originalPath);
        File target = new File(targetPath);
        if (!src.isDirectory() || target.exists()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        return src.renameTo(target);
    }
}
