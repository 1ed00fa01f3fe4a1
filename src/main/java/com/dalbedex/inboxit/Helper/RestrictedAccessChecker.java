/*
 * Decides from two build properties whether the device matches a fixed list of vendor substrings.
 */
package com.dalbedex.inboxit.Helper;

import android.os.Build;

public class RestrictedAccessChecker {
    public static boolean isRestrictingVendor() {
        // A null brand or display becomes an empty string, which contains none of the listed
        // substrings, so a missing property counts as no match.
        String manufacturer = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();

        // Either property may match. For example, brand "acme" with a display string "v12.miui"
        // still returns true.
        return checkVendors(manufacturer) || checkVendors(display);
    }

    /**
     * The input must already be lowercase, since contains is case-sensitive.
     */
    private static boolean checkVendors(String manufacturer) {
        return manufacturer.contains("xiaomi")
                || manufacturer.contains("miui")
                || manufacturer.contains("letv")
                || manufacturer.contains("honor")
                || manufacturer.contains("oppo")
                || manufacturer.contains("vivo")
                || manufacturer.contains("huawei")
                || manufacturer.contains("coloros")
                || manufacturer.contains("iqoo")
                || manufacturer.contains("asus");
    }
}
