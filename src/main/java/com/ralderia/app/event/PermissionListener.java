/*
 * Receives every permission result, so each implementer filters requestCode itself.
 */
package com.ralderia.app.event;

public interface PermissionListener {
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
