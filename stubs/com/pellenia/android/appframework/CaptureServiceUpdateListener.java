// Stand-in for the scanning SDK's listener API: preview detection results and auto trigger progress.
package com.pellenia.android.appframework;

public interface CaptureServiceUpdateListener {
    void onResultAvailable(CaptureService captureService, DetectionResult result);

    void onAutoTriggerProgressUpdate(int value, int max);
}
