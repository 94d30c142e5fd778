/*
 * Turns the arrays from onRequestPermissionsResult into exactly one listener call. It calls
 * granted when every permission was granted. It calls rationale when at least one denied
 * permission still allows an explanation, and denied otherwise.
 */
package com.quavebex.dkb.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理权限申请的结果,转给PermissionListener
 */
public class PermissionManager {

    private Activity mActivity;
    private PermissionListener mListener;

    public PermissionManager(Activity activity, PermissionListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * 在Activity.onRequestPermissionsResult里调用
     */
    public void onPermissionResult(String[] permissions, int[] grantResults) {
        // An empty result array means the request dialog was cut short, and it is treated as a
        // denial.
        if (grantResults.length == 0) { //申请被中断
            mListener.onDenied();
            return;
        }
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            mListener.onGranted();
            return;
        }
        // One denied permission that still warrants a rationale is enough, and the listener then
        // gets all denied permissions at once. onDenied is reached only when none of them
        // qualifies.
        for (String permission : denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                mListener.onShowRationale(denied.toArray(new String[denied.size()]));
                return;
            }
        }
        mListener.onDenied();
    }
}
