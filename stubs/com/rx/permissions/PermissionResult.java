// Stand-in for a renamed copy of RxPermissions: the answer for one permission.
package com.rx.permissions;

public class PermissionResult {
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public PermissionResult(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
