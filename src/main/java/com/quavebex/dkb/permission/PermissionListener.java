/*
 * Callbacks for a permission request's outcome: granted, denied, or rationale needed.
 */
package com.quavebex.dkb.permission;

public interface PermissionListener {
    void onGranted();
    void onDenied();
    void onShowRationale(String[] mPermissions);
}
