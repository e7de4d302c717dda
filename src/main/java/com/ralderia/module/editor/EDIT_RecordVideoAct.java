/*
 * Runs a full-screen portrait screen that previews one camera, records MP4 video with microphone
 * audio to a fixed file in the app's temp directory for at most ten minutes, and returns that
 * file's path as result data when done is tapped. The surface callbacks open and release the
 * camera. The record button reopens and unlocks the camera, builds a MediaRecorder around it and
 * starts it. A background thread then ticks once a second and posts to a main-thread handler,
 * which updates the clock and stops recording at the limit. recordState (0 idle, 1 recording)
 * decides what the record button and onDestroy do, and the recording flag ends the ticking thread.
 */
package com.ralderia.module.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.FileOpenUtil;
import com.readdle.PDFExpert5.R;

public class EDIT_RecordVideoAct extends Activity implements SurfaceHolder.Callback{
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	
	private TextView timeText;
	
	private ImageView recordStartButton;
	private View reviewButton;
	private View closeButton;
	private ImageView flashButton;
	private View changeCameraButton;
	private View doneButton;
	
	/**
	 * 0 while idle and 1 while the recorder is running; only startRecording and stopRecording move
	 * it between these values after initViews sets 0.
	 */
	private int recordState;
	
	/**
	 * Every take is written to this same path, so review and done always refer to the latest
	 * recording.
	 */
	private String outputPath;
	
	private Camera camera;
	private MediaRecorder mediaRecorder;
	
	/**
	 * Index handed to Camera.open; the change button flips it between cameraBack (0) and
	 * cameraFront (1).
	 */
	private int cameraId;
	private final int cameraBack = 0;
	private final int cameraFront = 1;
	
	/**
	 * Tracks the torch; it is forced back to false whenever recording stops or the camera is
	 * released.
	 */
	private boolean flashOn;
	/**
	 * Incremented by the timer thread and read on the main thread by timerHandler.
	 */
	private int elapsedSeconds;
	
	/**
	 * Loop condition of timerRunnable; clearing it lets the thread exit once its current
	 * one-second sleep ends.
	 */
	private boolean recording;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView is called further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		// Tablets get a separate layout; both layouts must define every recordvideo_* id that
		// initViews looks up.
		if (AppCore.getInstance().getDisplay().isPad())
			setContentView(R.layout._60500_recordvideo_pad);
		else
			setContentView(R.layout._60500_recordvideo);
		
		outputPath = AppCore.getInstance().getStorageHelper()
				.getTempDir().getPath() + "/testRecord.mp4";

		// Views and listeners must exist before surfaceCreated fires, because openCamera touches
		// flashButton.
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (recordState == 1)
			stopRecording();
		// Stopping first finalizes the recorder while the camera it uses is still open.
		releaseCamera();
	}
	
	private void initViews(){
		recordStartButton = (ImageView)findViewById(R.id.recordvideo_start);
		reviewButton = findViewById(R.id.recordvideo_review);
		closeButton = findViewById(R.id.recordvideo_close);
		flashButton = (ImageView)findViewById(R.id.recordvideo_flash);
		changeCameraButton = findViewById(R.id.recordvideo_change);
		doneButton =  findViewById(R.id.recordvideo_done);
		
		timeText = (TextView)findViewById(R.id.recordvideo_time);
		surfaceView = (SurfaceView)findViewById(R.id.recordvideo_surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		// The camera is opened from surfaceCreated, so nothing is previewed until this holder's
		// surface exists.
		surfaceHolder.addCallback(this);
		
		// Review, done and the clock stay hidden until a take has been recorded.
		reviewButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		timeText.setVisibility(View.INVISIBLE);

		recordStartButton.setOnClickListener(clickListener);
		reviewButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		doneButton.setOnClickListener(clickListener);
		flashButton.setOnClickListener(clickListener);
		changeCameraButton.setOnClickListener(clickListener);
		
		recordState = 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Every time the surface is created again, the screen restarts on the back camera with the
		// flash off.
		cameraId = cameraBack;
		flashOn  = false;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Paired with surfaceCreated, so leaving the screen frees the camera and returning reopens
		// it.
		releaseCamera();
	}
	
	/**
	 * Expects prepareRecorder to have built mediaRecorder on an unlocked camera. All side controls
	 * are hidden so the camera and flash cannot change mid-recording.
	 */
	private void startRecording(){
		recordStartButton.setImageResource(R.drawable._60500_videorecording_stop);
		
		closeButton.setVisibility(View.INVISIBLE);
		flashButton.setVisibility(View.INVISIBLE);
		changeCameraButton.setVisibility(View.INVISIBLE);
		reviewButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		elapsedSeconds = 0;
		timeText.setVisibility(View.VISIBLE);
		
		// Set before the thread starts so its loop condition is already true.
		recording = true;
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			// recordState only becomes 1 if prepare and start both succeed; on failure the
			// recorder is released and recordState stays 0, so the next tap takes the start path
			// again.
			recordState = 1;

			// The timer starts only after the recorder has actually started.
			new Thread(timerRunnable).start();

		} catch (Exception e) {
			e.printStackTrace();
			
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void stopRecording(){
		recordState = 0;
		recording = false;
		recordStartButton.setImageResource(R.drawable._60500_videorecording_start);
		
		closeButton.setVisibility(View.VISIBLE);
		flashButton.setVisibility(View.VISIBLE);
		changeCameraButton.setVisibility(View.VISIBLE);
		reviewButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.INVISIBLE);
		elapsedSeconds = 0;
		
		// The torch is switched off at the end of each take.
		flashOn = false;
		setFlash(flashOn);

		try {
			// MediaRecorder.stop throws if no valid data was captured, for example when stop
			// follows start almost at once; the catch then only clears the reference.
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		} catch (Exception e) {
			e.printStackTrace();
			mediaRecorder = null;
		}
		
	}
	
	/**
	 * 10 * 60 = 600 seconds, that is, ten minutes.
	 */
	private final int maxRecordSeconds = 10*60;
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, and
	 * handleMessage runs on the UI thread where timeText can be changed.
	 */
	private Handler timerHandler = new Handler (){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0){
				// Example: elapsedSeconds 125 gives minute 2 and second 5, shown as "02:05"; 600
				// shows "10:00".
				int minute = (int) (elapsedSeconds / 60);
				int second = elapsedSeconds - minute*60;
				timeText.setText((minute < 10 ? "0"+minute : minute+"") 
						+ ":" + (second < 10 ? "0"+second : second+""));
				
				// At the limit the main thread stops the recording; the timer thread has already
				// left its loop after posting this tick.
				if (elapsedSeconds == maxRecordSeconds){
					stopRecording();
				}
			}
		}
		
	};
	
	/**
	 * Counts whole seconds off the UI thread. recording is checked only after each sleep, so one
	 * more tick can arrive after stopRecording and update the hidden clock.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds = 0;
			while (recording) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				elapsedSeconds++;
				Message message = new Message();
				message.what = 0;
				timerHandler.sendMessage(message);
				
				// Stopping the loop at exactly 600 means the handler's equality check fires once.
				if (elapsedSeconds == maxRecordSeconds) break;
			}

		}
	};
	
	/**
	 * The calls follow MediaRecorder's required order: preview and camera, then sources, then
	 * output format, then encoders and parameters, then output file. prepare() is left to
	 * startRecording, and the caller must already have unlocked the camera.
	 */
	private void prepareRecorder(){
		mediaRecorder = new MediaRecorder();
		mediaRecorder.reset();
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setCamera(camera);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// The 480p profile is only read for its frame rate and to pick a bitrate; the size is
			// fixed below.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			
			mediaRecorder.setAudioEncodingBitRate(44100);
			// Profiles above 2,097,152 bps are capped at that value, and all others get 1,048,576.
			// For example, a profile at 2,500,000 records at 2,097,152, while one at 1,500,000
			// records at 1,048,576.
			if (profile.videoBitRate > 1024*1024*2)
				mediaRecorder.setVideoEncodingBitRate(1024*1024*2);
			else
				mediaRecorder.setVideoEncodingBitRate(1024*1024*1);
			mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			// Tags the file to play rotated 90 degrees, matching the portrait preview; the same
			// hint is used for both cameras.
			mediaRecorder.setOrientationHint(90);
			mediaRecorder.setVideoSize(640, 480);
		mediaRecorder.setOutputFile(outputPath);
		
	}
	
	/**
	 * The flash button is offered only on the back camera. Any failure while opening or starting
	 * the preview is only logged.
	 */
	private void openCamera(){
		if (cameraId == cameraBack)
			flashButton.setVisibility(View.VISIBLE);
		else
			flashButton.setVisibility(View.INVISIBLE);
		
		try{
			camera = Camera.open(cameraId);
			if (camera == null) return;
			
			camera.setPreviewDisplay(surfaceHolder);
			
			// Parameters are applied before startPreview, so preview and recording use them.
			configureCamera();
			
			camera.startPreview();
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The torch is turned off while the camera is still valid, then the preview is stopped and the
	 * camera released. The null check makes repeated calls, from both surfaceDestroyed and
	 * onDestroy, do nothing.
	 */
	private void releaseCamera(){
		AppLog.debug("suyu", "-stopCamera~");
		if (camera != null){
			try{
				flashOn = false;
				setFlash(flashOn);
				
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void configureCamera(){
		if (camera == null) return;
		
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("orientation", "portrait");
		// A 90-degree display rotation makes the preview upright in the forced portrait
		// orientation.
		camera.setDisplayOrientation(90);
		// Continuous video focus is set only for the back camera.
		if (cameraId == cameraBack)
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		parameters.setRecordingHint(true);
		if(parameters.isVideoStabilizationSupported())
			parameters.setVideoStabilization(true);
		camera.setParameters(parameters);
		
	}
	
	/**
	 * Torch mode keeps the light on continuously, which recording needs. With torch on the button
	 * shows the noflash drawable, and with it off the flash drawable. If there is no camera, the
	 * method returns before touching either the mode or the icon.
	 */
	private void setFlash(boolean on){
		if (camera == null) return;
		
		Camera.Parameters parameters = camera.getParameters();
		
		if (on){
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			if (AppCore.getInstance().getDisplay().isPad())
				flashButton.setImageResource(R.drawable._60500_videorecording_noflash_pad_selector);
			else
				flashButton.setImageResource(R.drawable._60500_videorecording_noflash_selector);
			
		}else{
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			if (AppCore.getInstance().getDisplay().isPad())
				flashButton.setImageResource(R.drawable._60500_videorecording_flash_pad_selector);
			else
				flashButton.setImageResource(R.drawable._60500_videorecording_flash_selector);
			
		}
		
		camera.setParameters(parameters);
	}
	
	/**
	 * Back is swallowed, so the screen can only be left through close or done. Other keys return
	 * false without reaching super.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {            
                case KeyEvent.KEYCODE_BACK:
                	return true;
                default:
                	break;
        }
        return false;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (v == recordStartButton) {
				if (recordState == 0) {
					
					// The camera is opened again right before recording so mediaRecorder.setCamera
					// gets the current camera.
					openCamera();
					// Unlocking hands the camera to MediaRecorder; it must happen before setCamera
					// and prepare.
					if (camera != null)
						camera.unlock();
					
					prepareRecorder();
					startRecording();
					
				}else if (recordState == 1){
					stopRecording();
				}
			}else if (v == reviewButton){
				// The file is opened through the reader's main frame activity, not this one.
				FileOpenUtil.openFile(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), outputPath);
			}else if (v == flashButton){
				flashOn = !flashOn;
				setFlash(flashOn);
				
			}else if (v == changeCameraButton) {
				// The current camera is released before the other is opened, since only one is
				// held at a time.
				releaseCamera();
				
				if (cameraId == cameraBack)
					cameraId = cameraFront;
				else
					cameraId = cameraBack;
				
				openCamera();
				
			}else if (v == doneButton){
				Intent intent = new Intent();
				// The result's data is the plain file path parsed as a Uri.
				Uri data = Uri.parse(outputPath);
				intent.setData(data);
				setResult(Activity.RESULT_OK, intent);
				finish();
				
			}else if (v == closeButton){
				finish();
			}
			
		}
	};
	
}
