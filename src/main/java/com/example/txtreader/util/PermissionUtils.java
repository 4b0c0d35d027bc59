package com.example.txtreader.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Runtime permissions and the WRITE_SETTINGS grant.
 */
public class PermissionUtils {

    /**
     * Returns true when every permission is granted. Otherwise shows the rationale where the
     * system advises it, asks for the permissions (the answer comes back to the activity's
     * onRequestPermissionsResult with requestCode) and returns false.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int rationaleRes,
                                             int requestCode) {
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) {
            return true;
        }
        if (showRationale) {
            Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * Returns true when the app may write system settings. Otherwise opens the system screen that
     * grants it (the answer comes back to onActivityResult with requestCode) and returns false.
     */
    public static boolean checkWriteSettings(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
        return false;
    }
}
