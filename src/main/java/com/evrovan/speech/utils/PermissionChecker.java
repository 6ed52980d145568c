/*
 * Tells whether the app holds a permission. From API 23 it calls Context.checkSelfPermission by
 * reflection, and on older levels it asks the PackageManager about the app's own package.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * 检查权限
 */

public class PermissionChecker {
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method checkSelfPermission = Class.forName("android.content.Context").
                        getMethod("checkSelfPermission", String.class);
                // The reflective result is unboxed and compared with PERMISSION_GRANTED; any
                // failure in lookup or invoke is treated as not granted.
                int result = (int) checkSelfPermission.invoke(context, permission);
                hasPermission = result == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable e) {
                hasPermission = false;
            }
        } else {
            // Below API 23 permissions are granted at install time, so the package-level check is
            // enough.
            hasPermission = context.getPackageManager().checkPermission(permission,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }
}
