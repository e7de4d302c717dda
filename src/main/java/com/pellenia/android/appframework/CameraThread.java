/*
 * Runs a dedicated looper thread that owns an android.hardware.Camera and carries out every camera
 * operation on it. Public methods wrap their work in a Runnable and hand it to runOnCameraThread,
 * which runs it inline on this thread, posts it to the looper from other threads, or drops it once
 * the looper is gone. The expected order is start(), openCamera, setPreview, then updatePreview
 * (which picks sizes, fps, focus and flash and starts the preview), then pictures or focus taps,
 * and finally releaseCamera, which quits the looper. Values stored by plain setters (picture
 * ratio, view size, display rotation, listener, picture callback) are read later by the queued
 * tasks, so set them before the task that needs them.
 */
package com.pellenia.android.appframework;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CameraThread extends Thread implements ErrorCallback { 

	private static final String TAG = CameraHandler.class.getSimpleName();
	private Camera camera;
	private FrameLayout displayFrame;
	/**
	 * True from when run() has its looper until releaseCamera or the loop ends; while false, tasks
	 * from other threads are dropped.
	 */
	private boolean looperAlive;
	private ConditionVariable readyCondition;
	private int scale;
	/**
	 * Display orientation in degrees computed by updateDisplayOrientation and returned by
	 * getRotation.
	 */
	private int rotation;
	/**
	 * Surface rotation given by setDisplayRotation; used only when sizing the preview frame on the
	 * main thread.
	 */
	private int displayRotation;
	private Point viewSize;
	private float widthRatio, heightRatio;
	private Looper looper;
	private CaptureServiceShutterListener shutterListener;
	/**
	 * Set by setTakePictureCancelled; a cancelled request skips the capture unless takePicture is
	 * told to ignore it.
	 */
	private boolean takePictureCancelled;
	/**
	 * Guards the auto-focus capture path against a second shot; stays true until
	 * clearTakingPicture or a failed capture resets it.
	 */
	private boolean takingPicture;
	private PictureCallback pictureCallback;
	/**
	 * Remembered so updatePreview reapplies the torch each time it rebuilds the parameters.
	 */
	private boolean torchOn;
	/**
	 * Caller permissions: a focus mode is used only when it is both allowed and supported by the
	 * camera.
	 */
	private boolean continuousFocusAllowed;
	private boolean autoFocusAllowed;
	/**
	 * Filled by detectFocusModes when the camera opens; false until then.
	 */
	protected boolean autoFocusSupported;
	protected boolean continuousFocusSupported;
	protected boolean fixedFocusSupported;
	
	public CameraThread() {
		setName("CameraThread");
		readyCondition = new ConditionVariable();
		// Kept closed so start() blocks until run() has prepared the looper and opens it.
		readyCondition.close();
		// Default hint: with the swap in configurePicture the desired picture is 300*14.75 by
		// 300*8.3, that is 4425x2490.
		setPictureSizeRatio(8.3f, 14.75f, 300);
		autoFocusAllowed = true;
		continuousFocusAllowed = true;
	}
	
	/**
	 * Converts the display's Surface rotation into the clockwise degrees passed to
	 * setDisplayOrientation and saves them in rotation. Back camera: (sensor orientation - display
	 * degrees + 360) % 360, e.g. sensor 90 with ROTATION_90 gives 0. Front camera: the sum is
	 * negated to undo the mirror, e.g. sensor 270 with ROTATION_0 gives (360 - 270) % 360 = 90. A
	 * value outside the four constants counts as 0 degrees.
	 */
	private void updateDisplayOrientation( int cameraId, int displayOrientation)
	{
		// See android.hardware.Camera.setDisplayOrientation for documentation.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		
		Log.d(TAG, "displayOrientation = " + displayOrientation);
		
		int result = 0;
		
		switch (displayOrientation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		Log.d(TAG, "info.orientation = "+ info.orientation);
		// compute the rotation
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Log.d(TAG, "info.facing = front");
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			Log.d(TAG, "info.facing = back");
			result = (info.orientation - degrees + 360) % 360;
		}
		Log.d(TAG, "setDisplayOrientation = "+ result);
		// Set the display orientation
		rotation = result;
		Log.d(TAG, "mRotation=" + rotation);
		camera.setDisplayOrientation( result);
	}
	
	/**
	 * Takes the range with the highest maximum fps and fixes the preview format to NV21, from
	 * which getPreviewBufferSize later derives the frame buffer size.
	 */
	private void setPreviewFpsAndFormat(Parameters parameters) {
		int[] bestFps = CameraUtil.findBestFpsRange(parameters);
		parameters.setPreviewFpsRange(bestFps[0], bestFps[1]);
		parameters.setPreviewFormat(ImageFormat.NV21);
	}
	
	/**
	 * Sets a picture size and a matching preview size on parameters without applying them to the
	 * camera. Starts from the first supported picture size (an empty list throws) and replaces it
	 * with each later size that isBetterSize prefers, so the result depends on list order.
	 */
	public static void chooseOptimalSizes(Parameters parameters, float widthRatio, float heightRatio, int scale) {
		List<Size> pictureSizes = listPictureSizes(parameters);
		Point desired = new Point((int)(scale * widthRatio), (int)(scale * heightRatio));
		Log.d(TAG, String.format("Chosen optimal size: %04dx%04d", desired.x, desired.y));
		Size currentMax = pictureSizes.get(0);
		for (Size s : pictureSizes) {
			if (isBetterSize(s, currentMax, desired)) {
				Log.d(TAG, String.format("Current best size: %04dx%04d", s.width, s.height));
				currentMax = s;
			}
		}
		parameters.setPictureSize(currentMax.width, currentMax.height);
		Log.d(TAG, String.format("Selected picture size: %04dx%04d", currentMax.width, currentMax.height));
		// The preview must match the chosen picture's aspect ratio within 0.1; among matches the
		// largest area wins, later entries winning ties because of >=. With no match the camera's
		// default preview size stays.
		float ratio = (float)currentMax.width / currentMax.height;
		List<Size> previewSizes = listPreviewSizes(parameters);
		Size currentMaxPreview = null;
		for (Size s : previewSizes) {
			final double TOLERANCE = 0.1;
			float currentRatio = (float)s.width / s.height;
			if (Math.abs(ratio - currentRatio) < TOLERANCE && (currentMaxPreview == null || s.width * s.height >= currentMaxPreview.width * currentMaxPreview.height)) {
				Log.d(TAG, String.format("Current best preview size: %04dx%04d", s.width, s.height));
				currentMaxPreview = s;
			}
		}
		if (currentMaxPreview != null) {
			parameters.setPreviewSize(currentMaxPreview.width, currentMaxPreview.height);
			Log.d(TAG, String.format("Selected preview size: %04dx%04d", currentMaxPreview.width, currentMaxPreview.height));
		} else {
			Log.d(TAG, String.format("Use default preview size: %04dx%04d", parameters.getPreviewSize().width, parameters.getPreviewSize().height));
		}
	}
	
	/**
	 * Posting is asynchronous: the caller returns before the task runs, and a new Handler is made
	 * for each call. Tasks sent from other threads after the looper has quit are logged and
	 * discarded.
	 */
	private void runOnCameraThread(String taskDescription, Runnable task) {
		if (Thread.currentThread() == this) {
			if (Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "dispatch: run immediately: " + taskDescription);
			task.run();
		} else if (looperAlive ){ 
			if (Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "dispatch: post to Looper: " + taskDescription);
			Handler h = new Handler(getLooper());
			h.post(task);
		} else {
			Log.d(TAG, "dispatch: cannot post to dead Looper: " + taskDescription);
		}
	}
	
	/**
	 * A size is better only if it is strictly closer to the ideal in both width and height and its
	 * aspect ratio is no further from the ideal ratio. Example, ideal 4425x2490 (ratio 1.78),
	 * current 1920x1080: 3264x2448 is closer on both sides but its ratio 1.33 is further off, so
	 * 1920x1080 stays.
	 */
	private static boolean isBetterSize(Size newSize, Size currentMax, Point ideal) {
		float newRatio = (float)newSize.width / newSize.height;
		float currentMaxRatio = (float)currentMax.width / currentMax.height;
		float idealRatio = (float)ideal.x / ideal.y;
		float newRatioDiff = Math.abs(newRatio - idealRatio);
		float currentMaxRatioDiff = Math.abs(currentMaxRatio - idealRatio);
		int newXDiff = Math.abs(newSize.width - ideal.x);
		int newYDiff = Math.abs(newSize.height - ideal.y);
		int currentXDiff = Math.abs(currentMax.width - ideal.x);
		int currentYDiff = Math.abs(currentMax.height - ideal.y);
		return newXDiff < currentXDiff && newYDiff < currentYDiff && newRatioDiff <= currentMaxRatioDiff;
	}

	private void configurePicture(Parameters parameters) {
		// The height ratio goes in as the width argument and vice versa, so the desired picture is
		// scale*heightRatio wide and scale*widthRatio high; JPEG is what pictureCallback then
		// receives.
		chooseOptimalSizes(parameters, heightRatio, widthRatio, scale);
		parameters.setPictureFormat(ImageFormat.JPEG);
	}

	private static List<Size> listPictureSizes(Parameters parameters) {
		final boolean LIST_SIZES = true;
		List<Size> pictureSizes;
		Size def = parameters.getPictureSize();
		if (LIST_SIZES)
			Log.d(TAG, String.format("Default Size: %04dx%04d", def.width, def.height));
		pictureSizes = parameters.getSupportedPictureSizes();
		if (LIST_SIZES) {
			for (Size s : pictureSizes) {
				Log.d(TAG, String.format("Supported Size: %04dx%04d", s.width, s.height));
			}
		}
		return pictureSizes;
	}
	
	private static List<Size> listPreviewSizes(Parameters parameters) {
		List<Size> pictureSizes;
		Size def = parameters.getPreviewSize();
		Log.d(TAG, String.format("Default Preview Size: %04dx%04d", def.width, def.height));
		pictureSizes = parameters.getSupportedPreviewSizes();
		for (Size s : pictureSizes) {
			Log.d(TAG, String.format("Supported Preview Size: %04dx%04d", s.width, s.height));
		}
		return pictureSizes;
	}
	
	private byte[] createPreviewBuffer(Parameters params) {
		// Sizes the buffer from the camera's current parameters rather than params, so it must run
		// after setParameters to match the applied preview size and format.
		return new byte[CameraUtil.getPreviewBufferSize(camera.getParameters())];
	}
	
	/**
	 * Only edits params; the caller must pass them to setParameters.
	 */
	private void applyFocusMode(Parameters params) {
		if (useContinuousFocus()) {
			params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			Log.d(TAG, "setFocusMode to FOCUS_MODE_CONTINUOUS_PICTURE");
		} else {			
			applyFallbackFocusMode(params);
		}
	}
	
	// used when continuous focus is not supported or not allowed:
	// auto focus if supported, else fixed focus
	private void applyFallbackFocusMode(Parameters params) {
		// When neither auto nor fixed focus is supported, params keep their current focus mode.
		if (autoFocusSupported) {
			params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			Log.d(TAG, "setFocusMode to FOCUS_MODE_AUTO");
		} else if (fixedFocusSupported){
			params.setFocusMode(Parameters.FOCUS_MODE_FIXED);
			Log.d(TAG, "setFocusMode to FOCUS_MODE_FIXED");
		}
	}
	
	/**
	 * Called once after the camera opens; until then all three flags are false, which disables the
	 * focus calls gated on them.
	 */
	private void detectFocusModes() {
		List<String> supportedFocusMode = camera.getParameters().getSupportedFocusModes();
		continuousFocusSupported = supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		autoFocusSupported = supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO);
		fixedFocusSupported = supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_FIXED);
		Log.d(TAG, String.format("Camera cameraSupportsContinousAutoFocus:%b, cameraSupportsAutoFocus:%b, cameraSupportsFixedFocus:%b",
				continuousFocusSupported, autoFocusSupported, fixedFocusSupported));
	}

	private boolean useContinuousFocus() {
		return continuousFocusSupported && continuousFocusAllowed;
	}
	
	/**
	 * Camera errors are only logged; the camera is neither released nor reopened here.
	 */
	@Override
	public void onError(int error, Camera camera) {
		Log.e(TAG, String.format("onError: Camera reports error %d",error));
	}

	private Looper getLooper() {
		return looper;
	}
	
	/**
	 * Prepares the looper, publishes it and sets looperAlive before opening readyCondition, so
	 * waiting callers see a usable looper.
	 */
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		looperAlive = true;
		readyCondition.open();
		while (looperAlive) {
			try {
				// An exception thrown by a task escapes Looper.loop; it is logged and the loop is
				// re-entered so later tasks still run. A normal quit from releaseCamera returns
				// and ends the thread.
				Looper.loop();
			} catch (Exception e) {
				Log.e(TAG, "Exception from Looper:", e);
				continue;
			}
			break; // the looper has quit normally
		}
		looperAlive = false;
	}

	/**
	 * Blocks the caller until run() has a looper, so tasks can be posted as soon as start()
	 * returns.
	 */
	public void start() {
		super.start();
		waitUntilReady();
	}
	
	public void waitUntilReady() {
		readyCondition.block();
	}

	/**
	 * Initiates an AutoFocus operation at a point of the display frame.
	 */
	public void autoFocusAtPoint(final float x, final float y) {
		runOnCameraThread("autoFocusAtPoint", new Runnable() {
			// Runs when the tap focus finishes, successful or not, and restores the configured
			// focus mode, because run() switched the camera to FOCUS_MODE_AUTO.
			private AutoFocusCallback focusCallback = new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Log.i("tap_to_focus", success ? "success!" : "fail!");
					Parameters params = CameraThread.this.camera.getParameters();		
					applyFocusMode( params);
					CameraThread.this.camera.setParameters(params);
				}		  
			};

			// Returns the left or top edge of a focusAreaSize square centred on coordinate and
			// kept inside -1000..1000. With size 200: 980 gives 800 (square 800..1000), -1000
			// gives -1000, 0 gives -100 (square -100..100).
			private int clampFocusCoordinate(int coordinate, int focusAreaSize) {
				int halfOfFocusArea = focusAreaSize / 2;
				if ((coordinate + halfOfFocusArea) > 1000) {
					return 1000 - focusAreaSize;
				} else if ((coordinate - halfOfFocusArea) < -1000) {
					return -1000;
				} else {
					return (coordinate - halfOfFocusArea);
				}
			}
			
			private Rect computeFocusRect(float newX, float newY) {
				// First translate the origin as it is in the display frame
				// to the origin as it is required for the FocusRect.
				int frameWidth = CameraThread.this.displayFrame.getWidth();
				int frameHeight = CameraThread.this.displayFrame.getHeight();
				// Maps a view coordinate to the camera area range -1000..1000: x = 250 in a
				// 1000-pixel-wide frame gives 250/1000*2000-1000 = -500.
				int translatedX = Float.valueOf((newX / frameWidth * 2000) - 1000).intValue();
				int translatedY = Float.valueOf((newY / frameHeight * 2000) - 1000).intValue();
				// clip the area at the borders of the display frame
				int focusRectSize = 200;
				translatedX = clampFocusCoordinate(translatedX, focusRectSize);
				translatedY = clampFocusCoordinate(translatedY, focusRectSize);
				final Rect targetFocusRect = new Rect(translatedX, translatedY, translatedX + focusRectSize, translatedY + focusRectSize);
				return targetFocusRect;
			}
						
			@Override
			public void run() {
				Log.v("CameraThread RUN", "autoFocusAtPoint");
				// Taps are ignored before a camera is open or when auto focus is unsupported.
				if (camera == null || !autoFocusSupported) return;
				Parameters cameraParameters = camera.getParameters();
				// Cameras reporting no focus areas still run a plain auto focus below, without a
				// target region.
				if (cameraParameters.getMaxNumFocusAreas() > 0) {
					Log.d(TAG, "FocusAreas supports at least one entry");
					Rect targetFocusRect = computeFocusRect(x, y);
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					List<Camera.Area> focusArea = new ArrayList<Camera.Area>(1);
					// A single area with weight 800 within the allowed 1..1000.
					focusArea.add(new Camera.Area(targetFocusRect, 800));
					cameraParameters.setFocusAreas(focusArea);
					camera.setParameters(cameraParameters);
				}
				// Cancels any focus in progress so the new request starts from this tap.
				camera.cancelAutoFocus();
				camera.autoFocus(focusCallback);
			}
		});	
	}
	

	/**
	 * Hint for the expected image size. The picture size closest to
	 * (heightRatio*scale) x (widthRatio*scale) is chosen.
	 * 
	 * @param widthRatio hint for the image width
	 * @param heightRatio hint for the image height
	 * @param scale factor applied to both ratios
	 */
	public void setPictureSizeRatio(float widthRatio, float heightRatio, int scale) {
		this.heightRatio = heightRatio;
		this.widthRatio = widthRatio;
		this.scale = scale;
	}

	public void setDisplayRotation(int rotation) {
		this.displayRotation = rotation;
	}

	public void openCamera(final int cameraId, final Activity activity) {
		// The permission check runs on the caller's thread and throws before anything is queued. A
		// RuntimeException from Camera.open is logged and leaves camera unchanged, so later null
		// checks skip their work.
		if (!AppUtil.permissionGranted(activity, Manifest.permission.CAMERA))
			throw new SecurityException(String.format("openCamera() requires %s permission",Manifest.permission.CAMERA.toString()));
		runOnCameraThread("openCamera", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "openCamera");
				try {
					camera = Camera.open(cameraId);
					camera.setErrorCallback(CameraThread.this);
					// The rotation is read from the activity at open time and feeds only the
					// camera's display orientation; setDisplayRotation feeds frame sizing.
					int displayRotationInt = activity.getWindowManager().getDefaultDisplay().getRotation();
					updateDisplayOrientation(cameraId, displayRotationInt);
					detectFocusModes();
				} catch (RuntimeException e) {
					Log.e(TAG, e.getMessage(), e);
				} 
			}
		});
	}
	
	public void setViewSize(Point viewSize) {
		this.viewSize = viewSize;
	}

	public void setPictureCallback(PictureCallback pictureCallback) {
		this.pictureCallback = pictureCallback;
	}
	
	public void setPreviewCallback(final Camera.PreviewCallback previewCallback) {
		// Requires an opened camera; frames arrive only in buffers queued with addCallbackBuffer,
		// one of which updatePreview adds.
		runOnCameraThread("setPreviewCallback", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "setPreviewCallback");
				camera.setPreviewCallbackWithBuffer(previewCallback);
			}
		});
	}

	public void updatePreview(final SurfaceHolder holder, final int format, final int width, final int height) {
		runOnCameraThread("updatePreview", new Runnable() {
			// Sizes the frame on the main thread from viewSize, displayRotation and the chosen
			// preview size, because displayFrame is a view owned by that thread; the camera thread
			// does not wait for it.
			private void adjustPreviewFrame(Camera.Parameters params) {
				Log.v(TAG, "post to MAIN thread: adjustPreviewFrameKeepAspectRatio");
				Size previewSize = params.getPreviewSize();
				final Point previewSizePoint = new Point(previewSize.width, previewSize.height);
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						Log.v("main thread RUN", "adjustPreviewFrameKeepAspectRatio");
						Point calculatedCameraSize = CameraHandler.calculateCameraImageSize(viewSize, displayRotation, previewSizePoint);
						android.widget.FrameLayout.LayoutParams params =  (android.widget.FrameLayout.LayoutParams) displayFrame.getLayoutParams();
						params.width = calculatedCameraSize.x;
						params.height = calculatedCameraSize.y;
						params.gravity = Gravity.CENTER;
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, String.format("displayFrame.setLayoutParams: w=%d h=%d (was w=%d h=%d)",
								params.width, params.height, displayFrame.getWidth(), displayFrame.getHeight()));
						// Layout params are applied only when width, height or gravity differ,
						// sparing a relayout when nothing changed.
						if (params.width != displayFrame.getWidth() || params.height != displayFrame.getHeight() || params.gravity != displayFrame.getForegroundGravity())
							displayFrame.setLayoutParams(params);
					}
				});
			}
			
			@Override
			public void run() {
				Log.v("CameraThread RUN", "updatePreview");
				if (camera == null) return;
				Camera.Parameters params = camera.getParameters();
				// Order matters: sizes are chosen before adjustPreviewFrame reads the preview
				// size, and all settings are made before setParameters so the buffer below is
				// sized from the applied values.
				setPreviewFpsAndFormat(params);
				configurePicture(params);
				adjustPreviewFrame(params);
				applyFocusMode(params);
				params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				try {
					// On any failure the camera is released and cleared, so openCamera must run
					// again before a preview can start.
					camera.addCallbackBuffer(createPreviewBuffer(params));
					camera.startPreview();
				} catch (Exception e) {
					Log.e(TAG, "Could not start preview", e);
					camera.release();
					camera = null;
				}
			}
		});
	}

	public void setPreview(final FrameLayout frameLayout, final SurfaceHolder holder) {
		// Stored at once on the caller's thread so focus taps and frame sizing can use it; the
		// surface is attached only if a camera is open, otherwise the holder is not kept.
		displayFrame = frameLayout;
		runOnCameraThread("setPreview", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "setPreview");
					if (camera != null) {
						try {
							displayFrame = frameLayout;
							camera.setPreviewDisplay(holder);
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}	
			}
		});
	}

	public void setShutterListener(CaptureServiceShutterListener shutterListener) {
		this.shutterListener = shutterListener;
	}

	public void setTakePictureCancelled(boolean takePictureCancelled) {
		this.takePictureCancelled = takePictureCancelled;
	}

	/**
	 * With auto focus supported and allowed, the shot is taken from the focus callback, otherwise
	 * immediately; ignoreCancel true shoots even after setTakePictureCancelled(true). Requires an
	 * opened camera.
	 */
	public void takePicture(final boolean ignoreCancel) {
		runOnCameraThread("takePicture", new Runnable() {
			private void takePictureIfNotCancelled() {
				Log.d(TAG, "takePictureIfNotCancelled()");
				// A cancelled request reports to the listener instead of shooting.
				if (takePictureCancelled && !ignoreCancel) {
					Log.d(TAG, "shutterCallback.onTakePictureCancelled()");
					shutterListener.onTakePictureCancelled();
				}
				else {
					Log.d(TAG, "takePicture");
					// shutterListener serves as the shutter callback, no raw callback is
					// requested, and pictureCallback receives the JPEG data.
					CameraThread.this.camera.takePicture(shutterListener, null, pictureCallback);
				}
			}

			private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					try {
						// A capture starts only once per focus cycle; clearTakingPicture must be
						// called before the next auto-focused picture.
						if (!takingPicture) {
							takingPicture = true;
							takePictureIfNotCancelled();
							CameraThread.this.camera.autoFocus(null);
						}
					}
					catch(Exception e) {
						// A failed capture clears the flag so a later takePicture can try again.
						takingPicture = false;
						Log.e(TAG, "takePicture failed: "+e.getMessage());
					}
				}
			};

			@Override
			public void run() {
				Log.d("CameraThread RUN", "takePicture");
				if (shouldAutoFocus()) {
					Log.d(TAG, "autoFocus");
					camera.autoFocus(autoFocusCallback);
				} else {
					takePictureIfNotCancelled();
				}
			}
		});
	}	
	
	boolean getContinuousFocusAllowed() {
		return continuousFocusAllowed;
	}

	void setContinuousFocusAllowed(boolean continuousFocusAllowed) {
		this.continuousFocusAllowed = continuousFocusAllowed;
	}

	boolean getAutoFocusAllowed() {
		return autoFocusAllowed;
	}

	void setAutoFocusAllowed(boolean autoFocusAllowed) {
		this.autoFocusAllowed = autoFocusAllowed;
	}
	
	boolean shouldAutoFocus() {
		return autoFocusSupported && autoFocusAllowed;
	}

	/**
	 * Requires an opened camera; restarts the preview before reapplying the current focus mode.
	 */
	public void resumeCamera() {
		runOnCameraThread("resumeCamera", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "resumeCamera");
				camera.startPreview();
				Camera.Parameters params = camera.getParameters();
				applyFocusMode(params);
				camera.setParameters(params);
			}
		});
	}
	
	public void setTorch(final boolean on) {
		runOnCameraThread("setTorchLight", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "setTorchLight");
				// Recorded before the camera call so updatePreview reapplies it; a null flash mode
				// means the camera reports no flash, and the parameters are then left alone.
				torchOn = on;
				Camera.Parameters params = camera.getParameters();
				if (params.getFlashMode() != null) {
					params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
			}
		});
	}

	public void stopPreview() {
		runOnCameraThread("stopPreview", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "stopPreview");
				// Cancels a pending auto focus when supported, then stops the preview; the camera
				// stays open for resumeCamera.
				if (autoFocusSupported) {
					camera.cancelAutoFocus();
				}
				camera.stopPreview();
			}
		});
	}

	public void releaseCamera() {
		// Releases the camera, quits the looper so run() returns, and blocks the caller until the
		// task has cleared camera, polling every 100 ms. On the camera thread itself the task runs
		// inline and the wait ends at once. Afterwards tasks are no longer accepted, and a Thread
		// cannot be restarted, so a new CameraThread is needed.
		runOnCameraThread("releaseCamera", new Runnable() {
			@Override
			public void run() {
				Log.v("CameraThread RUN", "releaseCamera");
				if (camera != null) {
					try {
						if (autoFocusSupported) {
							camera.cancelAutoFocus();
						}
						camera.setPreviewDisplay(null);
						camera.setPreviewCallbackWithBuffer(null);
						camera.release();
					} catch (IOException e) {
		                Log.e(TAG, e.getMessage());
					}
				}
				// Cleared before quitting so runOnCameraThread stops posting to a looper that will
				// no longer run tasks.
				looperAlive = false;
				getLooper().quit();
				// Set last; the polling loop below waits for this assignment.
				camera = null;
			}
		});
		while(camera!=null){
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Re-enables the auto-focus capture path in takePicture once a picture has completed.
	 */
	public void clearTakingPicture() {
		takingPicture = false;
	}
}
