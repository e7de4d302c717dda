// Stand-in for the scanning SDK's listener API: a taken picture with its detection result.
package com.pellenia.android.appframework;

public interface CaptureServiceResultListener {
    void onImageTaken(BitmapWithMetadata bitmap, DetectionResult result);
}
