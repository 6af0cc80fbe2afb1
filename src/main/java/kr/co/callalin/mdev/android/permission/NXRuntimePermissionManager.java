/*
 * Answers two permission questions: whether the app's own manifest requests a permission, and
 * whether a request's result codes are all grants. The first goes through the shared instance; the
 * second is static.
 */
package kr.co.callalin.mdev.android.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class NXRuntimePermissionManager {
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final NXRuntimePermissionManager instance = new NXRuntimePermissionManager();

    public static NXRuntimePermissionManager getInstance() {
        return instance;
    }

    /** True when the app's manifest requests the permission. */
    public boolean isPermissionFromManifest(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, which gives false
            // rather than an exception.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when there are results and every one is a grant. */
    public static boolean isGrantsAllPermission(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
