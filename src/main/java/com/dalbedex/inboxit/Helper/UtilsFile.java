/*
 * Returns the text after the last dot. "a.tar.gz" gives "gz", and "README" has no dot, so the
 * whole string is returned.
 */
package com.dalbedex.inboxit.Helper;

public class UtilsFile {

    private static final String TAG = "UtilsFile";

    public static String getFileExtension(String fileFullPath) {
        return fileFullPath.substring(fileFullPath.lastIndexOf(".") + 1);
    }
}
