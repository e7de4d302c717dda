/*
 * Empty implementations of the permission result callback and of onPolicyUpdated.
 */
package com.ralderia.app.event;

public class DefaultPermissionListener implements PermissionListener {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPolicyUpdated() {

    }
}
