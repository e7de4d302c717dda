/*
 * The capture service is made in the constructor and lives until the view leaves the window. The
 * camera handler is made anew in each surfaceCreated and dropped in surfaceDestroyed. The context
 * must be an Activity and the parent a FrameLayout, as both are cast when the surface appears.
 */
package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pellenia.android.appframework.CameraHandler;
import com.pellenia.android.appframework.CaptureService;
import com.pellenia.android.appframework.CaptureServiceResultListener;
import com.pellenia.android.appframework.CaptureServiceShutterListener;
import com.pellenia.android.appframework.CaptureServiceUpdateListener;

/**
 * The camera preview of the scanner. Its capture service exists from the start; the camera is
 * opened while the surface exists (in the FrameLayout that holds this view) and released with it.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private CaptureService mCaptureService;
    private CameraHandler mCameraHandler;
    /**
     * Kept here so the listener can be handed to each new camera handler, since the handler is
     * recreated with every surface.
     */
    private CaptureServiceShutterListener mShutterListener;

    public CameraSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mCaptureService = new CaptureService(context);
        getHolder().addCallback(this);
    }

    public CaptureService getCaptureService() {
        return mCaptureService;
    }

    public void setShutterCallback(CaptureServiceShutterListener listener) {
        mShutterListener = listener;
        // Without a surface there is no handler; the stored listener is applied in surfaceCreated.
        if (mCameraHandler != null) {
            mCameraHandler.setShutterCallback(listener);
        }
    }

    /**
     * The service exists for the whole life of the view, so these listeners may be set before any
     * surface.
     */
    public void setCaptureServiceResultListener(CaptureServiceResultListener listener) {
        mCaptureService.setCaptureServiceResultListener(listener);
    }

    public void setCaptureServiceUpdateListener(CaptureServiceUpdateListener listener) {
        mCaptureService.setCaptureServiceUpdateListener(listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Activity activity = (Activity) getContext();
        mCameraHandler = new CameraHandler();
        mCameraHandler.setShutterCallback(mShutterListener);
        mCameraHandler.open(0, activity);
        mCameraHandler.setPreview((FrameLayout) getParent(), holder);
        mCaptureService.setCamera(activity, mCameraHandler);
        // The processor thread starts only after the service has the camera.
        mCaptureService.startPreviewProcessorThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged comes after surfaceCreated, so the handler is set here.
        mCameraHandler.updatePreview(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview processor thread is stopped before the camera handler it was given is
        // released.
        mCaptureService.terminatePreviewProcessorThread();
        mCameraHandler.release();
        // Cleared so setShutterCallback skips the released handler.
        mCameraHandler = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCaptureService.close();
    }
}
