package com.pellenia.android.appframework;

import android.content.Context;
import android.util.Log;

/**
 * Detects document edges that can be applied in further processing with the aid of the {@link ImageProcessor}.
 * See {@link ImageProcessor#setDetectionResult(DetectionResult)}.
 *
 */
public class DocumentDetection {

    @SuppressWarnings("unused")
    private int mNativeId;

    private static final String TAG = "DocumentDetection";

    @SuppressWarnings("unused")
    private Context context;

    /**
     * Creates a new {@link DocumentDetection} instance.
     *
     * @param context
     *        The context the document detection is running.
     */
    public DocumentDetection(Context context) {
        super();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentDetection()");
        }

        // Throws before the native id is taken, so an unlicensed call allocates nothing natively.
        if (!AppFrameworkSDK.a()) {
            throw new RuntimeException("Invalid license!");
        }

        this.context = context;

        mNativeId = JniService.nextId();
    }

    native private DetectionResult detect_native(BitmapWithMetadata image);

    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentDetection.finalize()");
        }

        super.finalize();
        // Native detection state is freed only on finalization; no explicit release method exists.
        removeNativeDocumentDetection();
    }

    /**
     * Detects the edges of the document in the given image.
     *
     * @param image
     *        The image for the document detection.
     *
     * @return The edges of the document in the given image.
     */
    public DetectionResult detect(BitmapWithMetadata image) {
        // The result comes directly from native code and may have null points; check isValid()
        // before scaling.
        return detect_native(image);
    }

    native private void removeNativeDocumentDetection();

}
