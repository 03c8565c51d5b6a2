/*
 * Stand-in for the uni-app runtime: asks the activity for runtime permissions; Android answers
 * through the activity's onRequestPermissionsResult.
 */
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
