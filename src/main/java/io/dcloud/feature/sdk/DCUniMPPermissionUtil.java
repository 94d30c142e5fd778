/*
 * Requests runtime permissions. When the activity is a DCUniMPActivity, the request goes through
 * its requestUniMPPermissions; otherwise it goes through ActivityCompat.
 */
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class DCUniMPPermissionUtil {

    /**
     * 权限申请
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // A null activity or a null permission array returns silently, with no request made and no
        // result delivered.
        if (activity == null || permissions == null) {
            return;
        }
        if (activity instanceof DCUniMPActivity) {
            ((DCUniMPActivity) activity).requestUniMPPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
  
}
