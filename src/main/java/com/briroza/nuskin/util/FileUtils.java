package com.briroza.nuskin.util;

public class FileUtils {

    /**
     * The part after the last "/" (or "\"), e.g. "/sdcard/a/b.jpg" gives "b.jpg". A path without
     * separator is returned as it is.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }
}
