// Stand-in for the scanning SDK's device handle: the context the native library is set up for.
package com.lorronor.mobile.scanning;

import android.content.Context;

class AndroidDevice {
    private final Context context;

    AndroidDevice(Context context) {
        this.context = context;
    }
}
