// Stand-in for the scanning SDK's listener API: start and result of an image processing run.
package com.pellenia.android.appframework;

public interface ImageProcessorListener {
    void onStartedProcessingImage(ImageProcessor processor);

    void onDoneComputingImage(ImageProcessor processor, BitmapWithMetadata image);
}
