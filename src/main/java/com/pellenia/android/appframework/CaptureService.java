/*
 * Receives camera preview frames and JPEG captures from a CameraHandler, runs native detection on
 * them and reports results to listeners on the main thread. setCamera installs the service as the
 * preview and picture callback and starts the sensor listeners. startPreviewProcessorThread must
 * run before frames arrive, because it creates the condition variable that the preview callback
 * signals. Frames pass through a single pending slot guarded by this object's monitor, and a
 * worker thread detects on them, posts results and returns the buffers. Movement and light sensors
 * suspend the native auto trigger, and captureInProgress keeps triggers from overlapping until
 * resetTakingPicture clears it.
 */
package com.pellenia.android.appframework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;

/**
 * Image processing and detection service. Connects to an already instantiated {@link CameraHandler} and processes taken images.
 *
 */
// tag::CaptureService[]
public class CaptureService
        implements Camera.PictureCallback, Camera.PreviewCallback, LightSensorListener.LightConditionListener, MovementSensorListener.MovementListener, Closeable {
    private static final String TAG = "CaptureService";

    /**
     * Set by manuallyTakePicture or jni_AutoTrigger to refuse a second trigger; only
     * resetTakingPicture clears it, not the picture callback.
     */
    private Boolean               captureInProgress = false;
    /**
     * Sensor-derived states; when either one is true, updateAutoTrigger cancels picture taking and
     * suspends the native auto trigger.
     */
    private boolean               movementDetected;
    private boolean               tooDark;
    /**
     * Summed movement above this value (default 0.3) counts as movement; light below
     * lightThreshold (default 10) counts as too dark.
     */
    private float                 shakeThreshold;
    private int                   lightThreshold;
    /**
     * Remembers the caller's choice so updateAutoTrigger can re-enable the native trigger once
     * movement and darkness end.
     */
    private boolean               autoTriggerEnabled;

    private MovementSensorListener movementDetector;
    private LightSensorListener   lightDetector;
    private Boolean               torchOn           = false;

    private CaptureServiceUpdateListener updateListener;
    private CaptureServiceResultListener resultListener;
    private Context   context;
    private CameraHandler cameraHandler;

    /**
     * Single-slot handoff: onPreviewFrame stores the newest frame and opens frameAvailable, and
     * the processing thread takes it. processing is the loop flag that
     * terminatePreviewProcessorThread clears.
     */
    private ConditionVariable frameAvailable;
    private boolean           processing;
    private byte[]            pendingFrame;
    private Camera            pendingCamera;
    private Thread            processingThread;

    /**
     * Id from JniService.nextId for the native side; close sets it to -1, which is the value
     * isClosed checks.
     */
    private int mNativeId;

    public CaptureService(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService()");
        }
        // Construction fails outright when the SDK license check does not pass.
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }

        this.context = context;

        mNativeId = JniService.nextId();

        this.shakeThreshold = 0.3f;
        this.lightThreshold = 10;
        this.movementDetected = false;
        tooDark = false;
    }

    /**
     * The preview size is read from the camera because the byte array alone does not carry the
     * frame dimensions.
     */
    private DetectionResult detectFrame(byte[] frame, Camera cam) {
        Camera.Size s = cam.getParameters().getPreviewSize();
        DetectionResult result = processFrameNative(frame, s.width, s.height, 1);
        return result;
    }

    private void notifyResult(final DetectionResult result) {
        // Fields are copied to locals so a listener or handler changed on another thread after the
        // check cannot become null inside the posted Runnable.
        final CaptureServiceUpdateListener listener = updateListener;
        final CameraHandler ch = cameraHandler;
        // Null results, or a missing listener or handler, are dropped without posting anything.
        if (result != null && listener != null && ch!=null) {
            // Rotation is sampled on the calling thread before posting, so the result is rotated
            // for the angle that was current when the frame was processed.
            final int currentRotation = ch.getRotation();

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Rotation and the too-dark flag are applied on the main thread just before
                    // the listener sees the result.
                    rotateResult(result, currentRotation);
                    result.setTooDark(tooDark);
                    listener.onResultAvailable(CaptureService.this, result);
                }
            });
        }
    }

    /**
     * Only 90 and 270 remap points; 180 and any other angle leave them as detected, and invalid
     * results are left untouched.
     */
    private void rotateResult(DetectionResult result, int angle) {
        if (!result.isValid()) {
            return;
        }

        switch (angle) {
            case 90:
                rotatePoints90(result);
                break;
            case 180:
                break;
            case 270:
                rotatePoints270(result);
                break;
        }
    }

    private boolean isClosed() {
      return mNativeId == -1;
    }

    /**
     * Cancelling at the handler level blocks any picture. The native trigger is toggled only if
     * the caller enabled it, so a disabled trigger is never switched on here.
     */
    private void updateAutoTrigger() {
        cameraHandler.cancelTakePicture(movementDetected || tooDark);
        if (movementDetected || tooDark) {
            // disable auto trigger if it's enabled
            if (autoTriggerEnabled) {
                enableAutoTrigger_native(false);
            }
        } else {
            if (autoTriggerEnabled) {
                enableAutoTrigger_native(true);
            }
        }
    }

    private void rotatePoints90(DetectionResult result) {
        // Points are fetched with height and width swapped, then each (x, y) becomes (width - y,
        // x); with width 640, (10, 20) maps to (620, 10).
        PointF[] points = result.getPoints(result.getImageHeight(), result.getImageWidth());
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(result.getImageWidth() - points[i].y, points[i].x);
        }
        result.setPoints(points);
    }

    private void recycleCallbackBuffer(byte[] buffer, Camera cam) {
        // Any exception from the camera, such as one raised after it is released, is logged rather
        // than propagated to the caller.
        try {
            cam.addCallbackBuffer(buffer);
        }
        catch(Exception e) {
            Log.e(TAG, "addCallbackBuffer error");
        }
    }

    private void rotatePoints270(DetectionResult result) {
        // Each (x, y) becomes (y, height - x); with height 480, (10, 20) maps to (20, 470).
        PointF[] points = result.getPoints(result.getImageHeight(), result.getImageWidth());
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(points[i].y, result.getImageHeight() - points[i].x);
        }
        result.setPoints(points);
    }

    private native void removeNativeCaptureService();

    private native void enableAutoTrigger_native(boolean enable);

    // tag::CaptureService_close[]
    /**
     * Releases the native capture service.
     */
    @Override
    public void close() {
        // The id check makes close idempotent. Callbacks are detached from the handler before the
        // native service is removed, so the camera stops calling into it.
        if (mNativeId >= 0) {
            if (cameraHandler != null) {
                cameraHandler.setPreviewCallback(null);
                cameraHandler.setJpegPictureCallback(null);
            }
            removeNativeCaptureService();
            mNativeId = -1;
        }
    }
    // end::CaptureService_close[]

    /**
     * Updates the too-dark state from a light sensor value.
     */
    @Override
    @Deprecated
    public void detectedLightConditionChange(float current) {
        // With the default threshold of 10, a reading of 8 sets tooDark and cancels picture
        // taking.
        tooDark = current < lightThreshold;
        updateAutoTrigger();
    }

    /**
     * Updates the movement state from movement sensor values.
     */
    @Override
    @Deprecated
    public void detectedMovementChange(float changeX, float changeY, float changeZ) {
        // The three changes are summed as signed values; 0.1 + 0.15 + 0.1 = 0.35 exceeds the
        // default 0.3, so movement is flagged.
        movementDetected = changeX + changeY + changeZ > shakeThreshold;
        updateAutoTrigger();
    }

    // tag::CaptureService_enableAutoTrigger[]
    /**
     * Enables or disables automatic triggering.
     *
     * @param enable whether auto trigger is enabled
     */
    public void enableAutoTrigger(boolean enable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.enableAutoTrigger(" + enable + ")");
        }
        // The flag is stored before the native call so later sensor updates know whether to
        // restore the trigger.
        autoTriggerEnabled = enable;
        enableAutoTrigger_native(enable);
    }
    // end::CaptureService_enableAutoTrigger[]

    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.finalize()");
        }
        // Exceptions from close are swallowed so that super.finalize always runs.
        try {
            close();
        } catch (Throwable e) {
        } finally {
            super.finalize();
        }
    }

    // tag::CaptureService_getShakeThreshold[]
    /**
     * Returns the movement threshold above which auto trigger is suspended.
     * @return shake threshold value
     */
    public float getShakeThreshold() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.getShakeThreshold()");
        }
        return shakeThreshold;
    }
    // end::CaptureService_getShakeThreshold[]

    /**
     * Sends a capture event to the camera.
     *
     */
    // tag::CaptureService_manuallyTakePicture[]
    public void manuallyTakePicture() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.manuallyTakePicture()");
        }

        // The check and the set happen under one lock, so a manual and an automatic trigger cannot
        // both start a capture.
        synchronized (this) {
            if (captureInProgress) {
                return;
            }
            captureInProgress = true;
        }

        Log.d(TAG, "Manual trigger!!!");
        // true requests autofocus before the shot; the auto trigger passes false.
        cameraHandler.manuallyTakePicture(true);
    }
    // end::CaptureService_manuallyTakePicture

    // tag::CaptureService_OnPictureTaken[]
    @Override
    @Deprecated
    public void onPictureTaken(byte[] jpeg, Camera camera) {
        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "CaptureService.onPictureTaken(" + jpeg + "," + camera + ")");
            }
            // The preview restarts after the shot unless close has already run.
            if (!isClosed()) {
                cameraHandler.resume();
            }

            final CaptureServiceResultListener listener = resultListener;
            if (listener != null) {
                // The JPEG is decoded and processed on the callback's thread; only the listener
                // call is posted to the main thread.
                Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                final int rotation = cameraHandler.getRotation();
                // The rotation passed to native processing is also stored in the metadata handed
                // to the listener.
                final DetectionResult result = processBitmap_native(bmp, rotation);
                final BitmapWithMetadata bmetadata = new BitmapWithMetadata();
                bmetadata.setRotation(rotation);
                bmetadata.setBitmap(bmp);

                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageTaken(bmetadata, result);
                    }
                });
            }
        }
        finally {
            // The handler's taking-picture flag is cleared even if decoding or processing throws;
            // this service's captureInProgress stays set until resetTakingPicture runs.
            cameraHandler.resetTakePicture();
        }
    }
    // end::CaptureService_OnPictureTaken[]

    // tag::CaptureService_onPreviewFrame[]
    @Override
    @Deprecated
    public void onPreviewFrame(byte[] frame, Camera cam) {
        synchronized (this) {
            // Only the newest frame is kept: an unprocessed older frame is returned to the camera
            // first, so its buffer is reused rather than lost.
            if (pendingFrame != null && pendingCamera != null) {
                recycleCallbackBuffer(pendingFrame, pendingCamera);
            }
            pendingFrame = frame;
            pendingCamera = cam;
        }
        // Opened outside the lock. frameAvailable exists only after startPreviewProcessorThread,
        // which must therefore run before frames arrive.
        frameAvailable.open();
    }
    // end::CaptureService_onPreviewFrame[]

    /**
     * Called from native code when the auto trigger fires.
     */
    // tag::CaptureService_jni_AutoTrigger[]
    @SuppressWarnings("unused")
    private void jni_AutoTrigger() {
        // Same guard as manuallyTakePicture, so an auto trigger that arrives during a capture is
        // dropped.
        synchronized (this) {
            if (captureInProgress) {
                return;
            }
            captureInProgress = true;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Auto trigger!!!");
        }
        cameraHandler.manuallyTakePicture(false);
    }
    // end::CaptureService_jni_AutoTrigger[]

    // tag::CaptureService_jni_UpdateAutoTriggerProgress[]
    /**
     * Called from native code with the progress of the automatic trigger.
     *
     * @param updateValue current progress
     * @param updateMax total number of progress steps
     */
    @SuppressWarnings("unused")
    private void jni_UpdateAutoTriggerProgress(final int updateValue, final int updateMax) {
        final CaptureServiceUpdateListener listener = updateListener;
        if (listener != null) {
            // Posted to the main looper so the listener runs on the UI thread whatever thread the
            // native side calls from.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAutoTriggerProgressUpdate(updateValue, updateMax);
                }
            });
        }
    }
    // end::CaptureService_jni_UpdateAutoTriggerProgress[]

    // tag::CaptureService_resetTakingPicture[]
    /**
     * Removes flag that controls whether the image was already taken.
     */
    public void resetTakingPicture() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.resetTakingPicture()");
        }
        // Clearing the flag re-arms both manual and automatic triggering after a capture.
        synchronized (captureInProgress) {
            captureInProgress = false;
        }
    }
    // end::CaptureService_resetTakingPicture[]

    private native DetectionResult processBitmap_native(Bitmap bmp, int rotation);

    // tag::CaptureService_setCamera[]
    /**
     * Connects this service to the given camera handler and installs the camera callbacks.
     *
     * @param context       the current context
     * @param cameraHandler the handler where listeners are installed
     */
    public void setCamera(Context context, CameraHandler cameraHandler) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCamera(" + context + "," + cameraHandler + ")");
        }
        this.cameraHandler = cameraHandler;
        // The service itself becomes both the preview callback and the JPEG callback, replacing
        // whatever the handler had before.
        cameraHandler.setPreviewCallback(this);
        cameraHandler.setJpegPictureCallback(this);

        // Auto triggering defaults to on whenever a camera is attached.
        autoTriggerEnabled = true;
        // hook in motion detection
        movementDetector = new MovementSensorListener(context, 0);
        movementDetector.setListener(this);
        lightDetector = new LightSensorListener(context, 0);
        lightDetector.setListener(this);
        cameraHandler.setTorchLight(torchOn);
        cameraHandler.setOrientationMode(context.getResources().getConfiguration().orientation);

        // The context must be an Activity, because it is cast to reach the window manager for the
        // display size.
        Point pt = new Point();
        ((Activity)context).getWindowManager().getDefaultDisplay().getSize(pt);
        cameraHandler.setWindowSize(pt);
    }
    // end::CaptureService_setCamera[]

    /**
     * Sets the listener that receives taken images with their detection results.
     *
     * @param listener a {@link CaptureServiceResultListener} implementation
     */
    // tag::CaptureService_setCaptureResultListener[]
    public void setCaptureServiceResultListener(CaptureServiceResultListener listener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCaptureServiceResultListener(" + listener + ")");
        }
        this.resultListener = listener;
    }
    // end::CaptureService_setCaptureResultListener[]

    /**
     * Sets the listener that receives preview detection results and auto trigger progress.
     *
     * @param listener a {@link CaptureServiceUpdateListener} implementation
     */
    public void setCaptureServiceUpdateListener(CaptureServiceUpdateListener listener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCaptureServiceUpdateListener(" + listener + ")");
        }
        this.updateListener = listener;
    }

    // tag::CaptureService_setShakeThreshold[]
    /**
     * Sets the movement threshold above which auto trigger is suspended.
     *
     * @param shakeThreshold movement threshold
     */
    public void setShakeThreshold(float shakeThreshold) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setShakeThreshold(" + shakeThreshold+")");
        }
        this.shakeThreshold = shakeThreshold;
    }
    // end::CaptureService_setShakeThreshold[]

    // tag::CaptureService_setTorchLight[]
    /**
     * Enables or disables the torch light.
     *
     * @param on torch is enabled, otherwise not
     */
    public void setTorchLight(boolean on) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setTorchLight(" + on+")");
        }
        this.torchOn = on;
        // Without a handler the value is only stored, and setCamera applies it later.
        if (cameraHandler != null) {
            cameraHandler.setTorchLight(on);
        }
    }
    // end::CaptureService_setTorchLight[]

    // tag::CaptureService_startPreviewProcessorThread[]
    /**
     * Creates and starts a separate thread that runs detection on preview frames.
     */
    public void startPreviewProcessorThread() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.startPreviewProcessorThread()");
        }
        processingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass blocks until a frame or the termination signal arrives, then closes
                // the variable so the next pass waits again.
                while (processing) {
                    frameAvailable.block();
                    frameAvailable.close();
                    byte[] frame;
                    Camera cam;
                    // pendingFrame is cleared under the lock so onPreviewFrame does not recycle a
                    // buffer this thread is still using.
                    synchronized (CaptureService.this) {
                        frame = pendingFrame;
                        cam = pendingCamera;
                        pendingFrame = null;
                    }
                    if (frame != null && cam != null) {
                        DetectionResult frameResult = detectFrame(frame, cam);
                        notifyResult(frameResult);
                        // The buffer is returned only after detection finishes, because once
                        // returned the camera may refill it.
                        recycleCallbackBuffer(frame, cam); // return the buffer to the camera
                    }
                }
            }
        });
        processingThread.setName("PreviewProcessorThread");
        // processing and frameAvailable are set before start, so the new thread sees the loop flag
        // as true and a closed condition.
        processing = true;
        frameAvailable = new ConditionVariable();
        frameAvailable.close();
        processingThread.start();
    }
    // end::CaptureService_startPreviewProcessorThread[]

    // tag::CaptureService_terminatePreviewProcessorThread[]
    /**
     * Stops thread that runs detection and preview update.
     */
    public void terminatePreviewProcessorThread() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.terminatePreviewProcessorThread()");
        }
        // Requires setCamera and startPreviewProcessorThread to have run, since the detectors and
        // the thread are dereferenced without checks.
        movementDetector.unregister();
        movementDetector = null;
        lightDetector.unregister();
        lightDetector = null;
        processing = false;
        frameAvailable.open(); // wake the thread so it can exit
        // Polls every 100 ms until the worker leaves its loop, which may take up to one full frame
        // detection.
        while (processingThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        processingThread = null;
    }
    // end::CaptureService_terminatePreviewProcessorThread[]

    private native DetectionResult processFrameNative(byte[] yuvData, int width, int height, int level);
}
// end::CaptureService[]
