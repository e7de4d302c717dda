package com.pellenia.android.appframework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

/**
 * Controls the camera through a background camera thread.
 *
 */
// tag::CameraHandler[]
public class CameraHandler {
    private static final String TAG = "CameraHandler";
    private CameraThread        cameraController;

    /**
     * Throws a RuntimeException when the license check fails, so no camera thread is started.
     */
    public CameraHandler() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler()");
        }
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }

        // start camera controller thread
        cameraController = new CameraThread();

        // Sets the default picture size target before the thread starts; setOptimalSize can
        // replace it later.
        cameraController.setPictureSizeRatio(8.3f, 14.75f, 300);
        cameraController.start();
    }

    // get the camera preview size
    private static Point loadPreviewSize(SharedPreferences settings, int index) {
        // -1 marks a missing value; any non-positive stored value also triggers a new calculation.
        Point cpsize = new Point(-1, -1);
        if (settings != null) {
            cpsize.x = settings.getInt("cameraPreviewWidth" + index, -1);
            cpsize.y = settings.getInt("cameraPreviewHeight" + index, -1);
        }

        // calculate if not yet available
        if (cpsize.x <= 0 || cpsize.y <= 0) {
            // Opening the camera here can fail while another part of the app holds it open.
            Camera cc = Camera.open(index);
            if (cc != null) {
                Camera.Parameters cp = cc.getParameters();
                // Uses the same paper size and dpi as the constructor default, so the cached size
                // matches what the camera thread would choose.
                CameraThread.chooseOptimalSizes(cp, 8.3f, 14.75f, 300);
                Camera.Size previewSize = cp.getPreviewSize();
                // Released before the preferences are written so the camera is held as short a
                // time as possible.
                cc.release();
                cpsize.x = previewSize.width;
                cpsize.y = previewSize.height;

                if (settings != null) {
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putInt("cameraPreviewWidth" + index, cpsize.x);
                    edit.putInt("cameraPreviewHeight" + index, cpsize.y);
                    // apply() writes asynchronously, so a later call in the same process may still
                    // read the value from memory.
                    edit.apply();
                }
            } else {
                // no camera, fall back to a fixed size
                cpsize.x = 640;
                cpsize.y = 480;
            }
        }
        return cpsize;
    }

    /**
     * Scales the preview aspect ratio into the window, measured along the long axis, and returns
     * the size in screen orientation.
     */
    static Point calculateCameraImageSize(Point windowSize, int orientation, Point presize) {
        // The preview is landscape-shaped, so in portrait the window axes are swapped before
        // comparing.
        int wv = windowSize.y;
        int hv = windowSize.x;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wv = windowSize.x;
            hv = windowSize.y;
        }
        // A zero preview height gives an infinite or NaN aspect ratio.
        float aspect = (float) presize.x / presize.y;
        int h1 = (int) ((float) hv * aspect);
        // Integer division: f is a whole-number scale factor, and h1 of 0 throws
        // ArithmeticException.
        float f = wv / h1;
        int w1;
        // When the preview is wider than the window, width is fitted; otherwise height is fitted.
        if (aspect > (float) wv / (float) hv) {
            w1 = (int) ((float) wv * (1.0f / aspect));
            // Also integer division; for example, hv 1080 and w1 1000 give f = 1.
            f = hv / w1;
        } else {
            w1 = hv;
            wv = h1;
        }
        int scaledHeight = (int) (wv * f);
        int scaledWidth = (int) (w1 * f);
        // The axes are swapped back for landscape so the Point is in screen x/y.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new Point(scaledWidth, scaledHeight);
        } else {
            return new Point(scaledHeight, scaledWidth);
        }
    }

    // Returns the predicted size of the image on screen for the given window size
    // and orientation, using the preview size stored in SharedPreferences when available.
    public static Point predictScreenSizeOfCameraImage(SharedPreferences settings, int cameraIndex, Point windowSize, int orientation) {
        Point presize = loadPreviewSize(settings, cameraIndex);
        return calculateCameraImageSize(windowSize, orientation, presize);
    }

    // tag::CameraHandler_autoFocusAtPoint[]
    /**
     * Focus the camera on the given area.
     *
     * @param x the x coordinate on the screen
     * @param y the y coordinate on the screen
     */
    public void autoFocusAtPoint(float x, float y) {
        cameraController.autoFocusAtPoint(x, y);
    }
    // end::CameraHandler_autoFocusAtPoint[]

    /**
     * Cancels or allows taking pictures.
     *
     * @param cancelled <code>true</code> to cancel taking pictures
     */
    public void cancelTakePicture(boolean cancelled) {
        cameraController.setTakePictureCancelled(cancelled);
    }

    /**
     * Returns the current rotation angle.
     *
     * @return rotation 0, 90, 180 or 270
     */
    public int getRotation() {
        // The value comes from the camera thread and may change with device orientation.
        return cameraController.getRotation();
    }

    // tag::CameraHandler_isAutoFocusBeforeTakingPicture[]
    /**
     * Whether autofocus is applied before taking a picture
     *
     * @return <code>true</code> if autofocus is applied, otherwise <code>false</code>
     */
    public boolean isAutoFocusBeforeTakingPicture() {
        return cameraController.getAutoFocusAllowed();
    }
    // end::CameraHandler_isAutoFocusBeforeTakingPicture[]

    // tag::CameraHandler_isContinouousAutoFocus[]
    /**
     * Whether permanent autofocus is applied
     *
     * @return <code>true</code> if permanent autofocus is permitted
     */
    public boolean isContinouousAutoFocus() {
        return cameraController.getContinuousFocusAllowed();
    }
    // end::CameraHandler_isContinouousAutoFocus[]

    // tag::CameraHandler_manuallyTakePicture[]
    /**
     * Triggers a capture event from camera to callback {@link CameraHandler#setJpegPictureCallback(android.hardware.Camera.PictureCallback)}
     *
     * @param autoFocusBefore whether to focus before taking the picture
     */
    public void manuallyTakePicture(boolean autoFocusBefore) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.manuallyTakePicture()");
        }
        // The picture arrives through the callback set with setJpegPictureCallback, not as a
        // return value.
        cameraController.takePicture(autoFocusBefore);
    }
    // end::CameraHandler_manuallyTakePicture[]

    /**
     * Opens camera
     *
     * @param preferredCamera index of the camera to open
     * @param activity        current context
     */
    public void open(int preferredCamera, Activity activity) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.open()");
        }
        cameraController.openCamera(preferredCamera, activity);
    }

    // tag::CameraHandler_release[]
    /**
     * Release camera.
     */
    public void release() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.release()");
        }
        cameraController.releaseCamera();
    }
    // end::CameraHandler_release[]

    // tag::CameraHandler_resetTakePicture[]
    /**
     * Removes flag that controls whether the image was already taken.
     */
    public void resetTakePicture() {
        cameraController.clearTakingPicture();
    }
    // end::CameraHandler_resetTakePicture[]

    /**
     * Resumes camera preview.
     */
    public void resume() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.resume()");
        }
        cameraController.resumeCamera();
    }

    // tag::CameraHandler_setAutoFocusAllowed[]
    /**
     * Enable autofocus before taking a picture.
     *
     * @param enable Wheter autofocus is applied before taking a picture
     */
    public void setAutoFocusBeforeTakingPicture(boolean enable) {
        cameraController.setAutoFocusAllowed(enable);
    }
    // end::CameraHandler_setAutoFocusAllowed[]

    // tag::CameraHandler_setContinuousFocusAllowed
    /**
     * Enable continuous autofocus.
     *
     * @param enable Whether camera performs continuous autofocus.
     */
    public void setContinouousAutoFocus(boolean enable) {
        cameraController.setContinuousFocusAllowed(enable);
    }
    // end::CameraHandler_setContinuousFocusAllowed

    // tag::CameraHandler_setJpegPictureCallback[]
    /**
     * Set an own callback for capturing JPEG image.
     * Callback will be called when picture was taken.
     *
     * @param userCallback a {@link android.hardware.Camera.PictureCallback} implementation
     */
    public void setJpegPictureCallback(Camera.PictureCallback userCallback) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setJpegPictureCallback(" + userCallback + ")");
        }
        cameraController.setPictureCallback(userCallback);
    }
    // end::CameraHandler_setJpegPictureCallback[]


    // tag::CameraHandler_setOptimalSize[]
    /**
     * Use a default image size from Camera that is preferably at least as the given size.
     *
     * @param widthPaper    width of paper
     * @param heightPaper   height of paper
     * @param dpi           dots per inch
     */
    public void setOptimalSize(float widthPaper, float heightPaper, int dpi) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setOptimalSize("+widthPaper+" x "+heightPaper+" dpi= "+dpi+")");
        }
        cameraController.setPictureSizeRatio(widthPaper, heightPaper, dpi);
    }
    // end::CameraHandler_setOptimalSize[]

    /**
     * Sets the display orientation mode.
     *
     * @param mode { Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE }
     */
    public void setOrientationMode(int mode) {

        // Takes a Configuration orientation constant, not a rotation in degrees.
        cameraController.setDisplayRotation(mode);
    }

    // tag::CameraHandler_setPreview[]
    /**
     * The app can provide a camera preview by a parent layout and a surface holder of a predefined
     * view (example: Surface View from a layout defined by a xml file) with a call to this method.
     *
     * @see    #setPreviewCallback(android.hardware.Camera.PreviewCallback)
     */
    public void setPreview(FrameLayout cameraLayout, SurfaceHolder holder) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setPreview("+cameraLayout+","+holder+")");
        }
        cameraController.setPreview(cameraLayout, holder);
    }
    // end::CameraHandler_setPreview[]

    // tag::CameraHandler_setPreviewCallback[]
    /**
     * Set an own callback for processing the preview frames provided by the camera.
     *
     * @param userCallback a {@link android.hardware.Camera.PreviewCallback} implementation
     */
    public void setPreviewCallback(Camera.PreviewCallback userCallback) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setPreviewCallback("+userCallback+")");
        }
        cameraController.setPreviewCallback(userCallback);
    }
    // end::CameraHandler_setPreviewCallback[]

    // tag::CameraHandler_setShutterCallback[]
    /**
     * Set an own shutter listener for events about capturing image is going to be performed.
     *
     * @param captureServiceShutterListener a {@link CaptureServiceShutterListener} implementation
     */
    public void setShutterCallback(final CaptureServiceShutterListener captureServiceShutterListener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setShutterCallback("+captureServiceShutterListener+")");
        }
        cameraController.setShutterListener(captureServiceShutterListener);
    }
    // end::CameraHandler_setShutterCallback[]

    // tag::CameraHandler_setTorchLight[]
    /**
     * Enable or disable the torch light.
     *
     * @param enabled Whether light is switched on/off
     */
    public void setTorchLight(boolean enabled) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.setTorchLight("+enabled+")");
        }
        cameraController.setTorch(enabled);
    }
    // end::CameraHandler_setTorchLight[]

    // tag::CameraHandler_setWindowSize[]
    /**
     * Informs handler container about the window size set by parent window container.
     *
     * @param windowSize size of parent view container
     */
    public void setWindowSize(Point windowSize) {
        cameraController.setViewSize(windowSize);
    }
    // end::CameraHandler_setWindowSize[]

    // tag::CameraHandler_stopPreview[]
    /**
     * Stops camera preview.
     */
    public void stopPreview() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.stopPreview()");
        }
        cameraController.stopPreview();
    }
    // end::CameraHandler_stopPreview[]

    // tag::CameraHandler_updatePreview[]
    /**
     * Passes changes of the preview surface to the camera thread.
     *
     * @param surfaceHolder current holder
     */
    public void updatePreview(SurfaceHolder surfaceHolder, int width, int height, int previewSize) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CameraHandler.updatePreview("+surfaceHolder+","+width+","+height+","+previewSize+")");
        }
        cameraController.updatePreview(surfaceHolder, width, height, previewSize);
    }
    // end::CameraHandler_updatePreview[]
}
// end::CameraHandler[]
