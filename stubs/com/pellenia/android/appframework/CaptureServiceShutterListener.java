// Stand-in for the scanning SDK's listener API: the camera shutter, or a capture that was cancelled.
package com.pellenia.android.appframework;

import android.hardware.Camera;

public interface CaptureServiceShutterListener extends Camera.ShutterCallback {
    void onTakePictureCancelled();
}
