package com.pellenia.android.appframework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Handles all image related processing and is responsible for all processing steps.
 * <br />
 * <br />
 * The {@link ImageProcessor} works with {@link BitmapWithMetadata} bitmaps and is responsible for the following processing tasks:
 * <ul>
 * <li>image rotation,</li>
 * <li>crop of document,</li>
 * <li>colorspace,</li>
 * <li>brightness setting,</li>
 * <li>contrast setting,</li>
 * <li>page format.</li>
 * </ul>
 *
 */
public class ImageProcessor {

    private ImageProcessorListener listener;
    @SuppressWarnings("unused")
    private int mNativeId;
    private static final String TAG = "ImageProcessor";

    /**
     * Creates a new instance of an {@link ImageProcessor}.
     */
    public ImageProcessor() {
        super();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor()");
        }

        // The native id must exist before register_native, which binds this object to native
        // state.
        mNativeId = JniService.nextId();

        register_native();
    }

    private native void computePreview_native();

    private native void computeResult_native();

    private native void register_native();

    private native void rotate_native(int direction);

    private native void setBrightnessLevel_native(int level);

    private native void setColorspace_native(int colorspace, boolean applyWhiteBalance);

    private native void setComputeLowResPreview_native(boolean computeLowResPreview);

    private native void setContrastLevel_native(int level);

    private native void setDetectionResult_native(DetectionResult detectionResult);

    private native void setInputImage_native(BitmapWithMetadata bitmap);

    private native void setPageFormat_native(int pageFormatIndex, int orientationIndex);

    private native void setPageFormatMachtingThreshold_native(float threshold);

    private native void unregister_native();


    public static enum Colorspace {
        UNDEFINED(0, false),
        BITONAL(1, false),
        GRAYSCALE(2, false),
        RGB(3, false),
        /** RGBA without white balance */
        RGBA(4, false),
        /** same as RGBA, but enables white-balance */
        RGBA_WB(4, true);

        private int colorspace;
        private boolean applyWhiteBalance;
        private Colorspace(int colorspace, boolean applyWhiteBalance){
            this.colorspace = colorspace;
            this.applyWhiteBalance = applyWhiteBalance;
        }
        public int getColorspace(){
            return colorspace;
        }
        public boolean isApplyWhiteBalance(){
            return applyWhiteBalance;
        }
    }

    /**
     * Possible directions for image rotation.
     */
    public static enum RotationDirection {
        /** Clockwise rotation */
        CW,
        /** Counterclockwise rotation */
        CCW
    }

    /**
     * Close and destroy the native ImageProcessor.
     */
    public void close() {
        // No guard prevents running twice, so an explicit close followed by finalize unregisters
        // again.
        unregister_native();
    }

    /**
     * Computes a preview for the current configuration.
     *
     * @see #computeResult()
     * @see #setComputeLowResPreview(boolean)
     */
    public void computePreview() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.computePreview()");
        }

        computePreview_native();
    }

    /**
     * Computes a new image based on the current configuration.
     * <p>
     * The resulting image is delivered asynchronously to the {@link ImageProcessorListener}.
     * </p>
     *
     * @see #computePreview()
     */
    public void computeResult() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.computeResult()");
        }

        computeResult_native();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Rotates the images by the specified direction within this {@link ImageProcessor}.
     *
     * @param direction
     *            The direction ({@link RotationDirection#CW} or {@link RotationDirection#CCW}).
     */
    public void rotate(RotationDirection direction) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.rotate(" + direction + ")");
        }

        // Native rotation codes: 0 for clockwise; any other value, including null, becomes 1.
        rotate_native(direction == RotationDirection.CW ? 0 : 1);
    }

    /**
     * Sets the image brightness level within this {@link ImageProcessor}.
     *
     * @param level
     *            The level of the brightness.
     */
    public void setBrightnessLevel(int level) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setBrightnessLevel(" + level + ")");
        }

        setBrightnessLevel_native(level);
    }

    /**
     * Sets the colorspace used in the output bitmap.
     *
     * @param colorspace
     *            Colorspace which applies to following output images.
     */
    public void setColorspace(Colorspace colorspace) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setColorspace(" + colorspace + ")");
        }

        // A null colorspace throws NullPointerException here.
        setColorspace_native(colorspace.getColorspace(), colorspace.isApplyWhiteBalance());
    }

    /**
     * Calculates lowres previews or not.
     *
     * @param computeLowResPreview
     *            If true, lowres previews are enabled.
     */
    public void setComputeLowResPreview(boolean computeLowResPreview) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setComputeLowResPreview(" + computeLowResPreview + ")");
        }

        setComputeLowResPreview_native(computeLowResPreview);
    }

    /**
     * Sets the image contrast level within this {@link ImageProcessor}.
     *
     * @param level
     *            The level of the contrast.
     */
    public void setContrastLevel(int level) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setContrastLevel(" + level + ")");
        }

        setContrastLevel_native(level);
    }

    /**
     * Sets the detected document edges to crop an image within this {@link ImageProcessor}.
     *
     * @param detectionResult
     *            The detected edges of a document.
     */
    public void setDetectionResult(DetectionResult detectionResult) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setDetectionResult(" + detectionResult + ")");
        }

        setDetectionResult_native(detectionResult);
    }

    /**
     * Adds or removes the {@link ImageProcessorListener} that will receive processing events and the
     * resulting images.
     *
     * @param listener
     *            The listener to set. May be null.
     */
    public void setImageProcessorListener(ImageProcessorListener listener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setImageProcessorListener(" + listener + ")");
        }

        this.listener = listener;
    }

    /**
     * Sets the input image for processing within this {@link ImageProcessor}.
     *
     * The parameter {@code bm} must not be null.
     *
     * @param bm
     *            The {@link BitmapWithMetadata} to process.
     */
    public void setInputImage(BitmapWithMetadata bm) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setInputImage(" + bm + ")");
        }

        // Rejects a null wrapper or a wrapper without a bitmap before native code sees it.
        if (bm == null || bm.getBitmap() == null) {
            throw new IllegalArgumentException("Bitmap must not be null!");
        }

        setInputImage_native(bm);
    }

    /**
     * Sets a page format within this {@link ImageProcessor}.
     *
     * @param pageformat
     *            The page format value passed to the native layer.
     * @param orientation
     *            The orientation value passed to the native layer.
     */
    public void setPageFormat(int pageformat, int orientation) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setPageFormat(" + pageformat + ", " + orientation + ")");
        }

        setPageFormat_native(pageformat, orientation);
    }

    /**
     * Sets the threshold for matching the result to the set page format.
     *
     * @param PageFormatThreshold
     *            The matching threshold.
     */
    public void setPageFormatMachtingThreshold(float PageFormatThreshold) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ImageProcessor.setPageFormatMachtingThreshold(" + PageFormatThreshold + ")");
        }

        setPageFormatMachtingThreshold_native(PageFormatThreshold);
    }

    /**
     * Called from native code; the result is delivered on the main thread, but only if a listener
     * is set at the time of the call.
     */
    private void jni_ResultReady(final BitmapWithMetadata bm) {
        final ImageProcessorListener currentListener = listener;
        if (currentListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format("jni_ResultReady: resolution=%d, %d", bm.getResolution().first, bm.getResolution().second));
                    }

                    currentListener.onDoneComputingImage(ImageProcessor.this, bm);
                }
            });
        }
    }

    private void jni_StartedComputing() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "jni_StartedComputing");
        }

        final ImageProcessorListener currentListener = listener;
        if (currentListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onStartedProcessingImage(ImageProcessor.this);
                }
            });
        }
    }

}
