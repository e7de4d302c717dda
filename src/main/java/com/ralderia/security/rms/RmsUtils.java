/*
 * Static helpers for the RMS package: debug logging under a fixed tag, reading and writing values
 * in the app settings, and turning a user policy's rights into an integer bit mask.
 */
package com.ralderia.security.rms;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.microsoft.rightsmanagement.UserPolicy;

public class RmsUtils {

    /**
     * Calls toString on info, so a null argument throws.
     */
    protected static void logDebug(Object info) {
        AppLog.debug("##RMS Module##", info.toString());
    }

    protected static void showToast(String info) {
        AppCore.getInstance().getSettings().setRmsUser(info);
    }
    
    public static String getAppStoredValue()
    {
        return AppCore.getInstance().getSettings().getStoredValue();
    }
    
    // Maps the rights granted by an RMS policy to PDF permission bits
    protected static int getPermissionFlags(UserPolicy policy) {
        int permissionFlags = 0;
        
        // A null policy grants nothing. OWNER returns 1 at once, ignoring every other right.
        if (policy == null)
        {
            return 0;
        }

        if (policy.accessCheck("OWNER")) {
            return 1;
        }

        // Each remaining right ORs in its mask, and overlapping masks simply merge. For example,
        // EDIT plus PRINT gives 0x528 | 0x804 = 0xD2C.
        if (policy.accessCheck("EDIT")) {
            permissionFlags = permissionFlags | 0x528;
        }

        if (policy.accessCheck("PRINT") || policy.accessCheck("PRINTHIGH")) {
            permissionFlags = permissionFlags | 0x804;
        }

        if (policy.accessCheck("PRINTLOW")) {
            permissionFlags = permissionFlags | 0x1000;
        }

        if (policy.accessCheck("FILLFORM")) {
            permissionFlags = permissionFlags | 0x100;
        }

        if (policy.accessCheck("COMMENT") || policy.accessCheck("ANNOTATE")) {
            permissionFlags = permissionFlags | 0x120;
        }

        if (policy.accessCheck("ASSEMBLE")) {
            permissionFlags = permissionFlags | 0x400;
        }

        if (policy.accessCheck("MODIFY")) {
            permissionFlags = permissionFlags | 0x508;
        }

        if (policy.accessCheck("EXPORT") || policy.accessCheck("EXTRACT")) {
            permissionFlags = permissionFlags | 0x210;
        }

        if (policy.accessCheck("EXTRACTACCESS")) {
            permissionFlags = permissionFlags | 0x200;
        }

        if (policy.accessCheck("RUNJAVASCRIPT")) {
            permissionFlags = permissionFlags | 0x2000;
        }

        return permissionFlags;
    }

}
