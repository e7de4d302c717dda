// Stand-in for a renamed copy of RxPermissions: the answer for one permission.
package com.permissions.rx;

public class PermissionResult {
    public final boolean granted;
    public final boolean shouldShowRationale;
    public final boolean rationale;
    public final boolean shouldShowRequestPermissionRationale;

    public PermissionResult(boolean granted, boolean shouldShowRationale) {
        this.granted = granted;
        this.shouldShowRationale = shouldShowRationale;
        this.rationale = shouldShowRationale;
        this.shouldShowRequestPermissionRationale = shouldShowRationale;
    }
}
