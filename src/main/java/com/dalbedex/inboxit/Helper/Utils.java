/*
 * Static helpers for the UI: runtime permission checks, a settings intent for overlay access, and
 * URL and email validation. init must run before getDefaultFileName is used, because the default
 * file name is only read from resources there and stays null until then.
 */
package com.dalbedex.inboxit.Helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.R;

import java.net.MalformedURLException;
import java.net.URL;

public class Utils {
    /**
     * Set once by init. UtilsUri.getUriFileName reads it as its last fallback name.
     */
    private static String defaultFileName;

    public static void init(Context context) {
        defaultFileName = context.getString(R.string.default_file_name);
    }

    static String getDefaultFileName() {
        return defaultFileName;
    }

    public static String getString(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static boolean checkGetAccountsPermission(Context context) {
        // On API 26 and above this returns true without consulting the permission at all.
        if (isOreoOrHigher()) {
            // skip GET_ACCOUNTS permission
            return true;
        }

        return checkPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean checkReadStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkDrawOverLayersPermission(Context context) {
        // Overlay access is a special setting rather than a runtime permission, so it is read
        // through Settings instead of checkPermission.
        return Settings.canDrawOverlays(context);
    }

    private static boolean checkPermission(Context context, String permissionName) {
        if (context == null) {
            Logger.log(Log.WARN, "checkPermission", "null context, can't check for permission");
            return false;
        }

        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent createDrawOverLayersPermissionIntent(Context context) {
        // The "package:" URI points the overlay settings screen at this app's own entry.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
    }

    private static boolean isOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isUrl(String str) {
        try {
            new URL(str);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isEmailValid(CharSequence email) {
        if (email == null) {
            return false;
        }
        // Matches the whole sequence against the platform email pattern, so surrounding spaces
        // make it fail. Pass trimmed text, such as the result of getString.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
