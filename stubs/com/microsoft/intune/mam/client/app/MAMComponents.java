// Stand-in for the Intune app SDK: no device management, so the app policy restricts nothing.
package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.policy.AppPolicy;

public class MAMComponents {
    private static final AppPolicy UNMANAGED = new AppPolicy() {
        @Override
        public boolean getIsSaveToPersonalAllowed() {
            return true;
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> componentClass) {
        if (componentClass == AppPolicy.class) {
            return (T) UNMANAGED;
        }
        return null;
    }
}
