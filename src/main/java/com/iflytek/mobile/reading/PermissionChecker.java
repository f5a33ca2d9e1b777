/*
 * Reports whether the camera and external-storage read permissions are granted, as "1" or "0"
 * strings for the Flutter channel. Below API 23, permissions are granted at install time, so both
 * checks return "1" there without looking.
 */
package com.iflytek.mobile.reading;

import android.content.pm.PackageManager;

public class PermissionChecker {
    public static String checkCameraPermission(android.app.Activity activity) {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            // Only reads the current grant state; it never shows a request dialog.
            int permissionState = activity.checkSelfPermission("android.permission.CAMERA");
            if(permissionState == PackageManager.PERMISSION_GRANTED) {
                return "1";
            } else {
                return "0";
            }
        }else{
            return "1";
        }

    }
    public static String checkStoragePermission(android.app.Activity activity) {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            int permissionState = activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            if(permissionState == PackageManager.PERMISSION_GRANTED) {
                return "1";
            } else {
                return "0";
            }
        }else{
            return "1";
        }

    }
}
