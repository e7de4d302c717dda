/*
 * Runs a camera screen that captures document pages and appends them to a DocumentSession passed
 * in through the hosting activity's intent. Live detection results from the CaptureService are
 * drawn as an outline when the AUTO_DETECT preference is on. Each captured image becomes an
 * ImageProcessor in a FIFO queue, and only the head of the queue computes at a time.
 * onDoneComputingImage adds the page, removes that processor and starts the next one; in
 * SINGLE_SNAP mode it instead hands the session to EditPDFActivity. Closing with unsaved pages
 * saves them as images under a timestamp name, and onFinishedAction then registers the document
 * and finishes. Gallery imports and page-format choices come back through onActivityResult.
 */
package com.ralderia.home.photo2pdf.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.event.ScreenListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppResource.R2;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.home.photo2pdf.HM_ScanerConstants;
import com.ralderia.home.photo2pdf.activity.EditPDFActivity;
import com.ralderia.home.photo2pdf.activity.FormatActivity;
import com.ralderia.home.photo2pdf.format.PageFormat;
import com.ralderia.home.photo2pdf.uil.UilLocalAlbum;
import com.ralderia.home.photo2pdf.uil.UilLocalImageHelper;
import com.ralderia.home.photo2pdf.uil.UilPhoto;
import com.ralderia.home.photo2pdf.utils.FileUtils;
import com.ralderia.home.photo2pdf.views.CameraSurfaceView;
import com.ralderia.home.photo2pdf.views.DetectionResultView;
import com.ralderia.home.photo2pdf.views.ProgressBarView;
import com.ralderia.home.photo2pdf.views.ResultMessageView;
import com.ralderia.home.photo2pdf.views.ScannerPreviewBarView;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CaptureService;
import com.pellenia.android.appframework.CaptureServiceResultListener;
import com.pellenia.android.appframework.CaptureServiceShutterListener;
import com.pellenia.android.appframework.CaptureServiceUpdateListener;
import com.pellenia.android.appframework.CompressionParameter;
import com.pellenia.android.appframework.DetectionResult;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.DocumentSession;
import com.pellenia.android.appframework.DocumentSessionProgressListener;
import com.pellenia.android.appframework.ImageProcessor;
import com.pellenia.android.appframework.ImageProcessor.RotationDirection;
import com.pellenia.android.appframework.ImageProcessorListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener for clicks, capture results, shutter events, capture updates,
 * session progress and image processing, so every callback below lands on this one instance and
 * shares its fields.
 */
@SuppressLint("NewApi")
public class ScannerCameraFragment extends Fragment implements OnClickListener,CaptureServiceResultListener, CaptureServiceShutterListener,CaptureServiceUpdateListener,DocumentSessionProgressListener,ImageProcessorListener {

	private final static String TAG = "ScannerCameraFragment";

	/** true, if ImageLoader is initialized */
	static boolean mUilInited;
	
	/**
	 * The page-size picker is started with the literal request code 3, and the album with the
	 * literal 1, which equals REQ_PHOTO_LIBRARY; onActivityResult matches on those values.
	 */
	private static final int REQ_SCANNER_CAMERA = 0;
	private static final int REQ_PHOTO_LIBRARY = 1;
	private static final int REQ_DOCUMENT_LIST= 2;
	private TextView mTorchLightBtn;
	private TextView mSignalShotBtn;
	private TextView mAutoDetectBtn;
	private TextView mPageSizeBtn;
	private TextView mPhotoCountTextView;
	private ImageView mChoosePhotoBtn;
	private ImageView mPhotoCountImageView;
	private ImageView mCloseActBtn;

	/**
	 * Preferences are read again inside each callback rather than cached, so toggling AUTO_DETECT
	 * or SINGLE_SNAP takes effect on the next frame or capture.
	 */
	private PreferenceStore mSp = AppCore.getInstance().getPreferences();
	private FrameLayout mCameraSurfaceFrame;
	private CameraSurfaceView mCameraSurfaceView;
	private CaptureService mCaptureService;
	private ImageView mTakePictureBtn;
	private Context mContext;
	/**
	 * Set in onAttach and returned by getMyActivity; onDetach does not clear it, so the null
	 * checks on getMyActivity only differ from non-null before the first attach.
	 */
	private Activity mActivity;
	/**
	 * Read from the intent in onCreate; onCreateView calls getPageCount on it, so the intent must
	 * carry the session extra.
	 */
	private DocumentSession mDocumentSession;
	/**
	 * Torch state that onClick flips, the screen-off listener forces to false, and setTorchLight
	 * is driven from.
	 */
	private boolean mIsFlashOpen = false;
	/**
	 * FIFO queue of pending processors; index 0 is the one computing, and the rest wait until
	 * onDoneComputingImage starts them.
	 */
	private ArrayList<ImageProcessor> mImageProcessors = new ArrayList<ImageProcessor>();
	private ResultMessageView mHintMessageView;
	private ProgressBarView mProgressView;
	private DetectionResultView mDetectionResultView;
	private ScannerPreviewBarView mPreviewBottomBar;
	/**
	 * Passed through unchanged to EditPDFActivity as the "mFileNameForEditPhoto" extra.
	 */
	private String mFileNameForAddPage;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the session, the processor queue and the torch flag across
		// configuration changes instead of rebuilding them.
		setRetainInstance(true);
		setHasOptionsMenu(false);
		mContext = AppCore.getInstance().getAppContext();
		// With no activity attached yet, the session is not read and the screen listener is not
		// registered.
		if (getMyActivity() == null) {
			return;
		}
		Intent mIntent = getMyActivity().getIntent();
		mDocumentSession = (DocumentSession) mIntent.getSerializableExtra("com.pellenia.android.appframework.DocumentSession");
		mFileNameForAddPage = mIntent.getStringExtra("fileNameForAddPage");
		// Paired with removeListener in onDestroyView.
		AppCore.getInstance().getEventManager().addListener(mPTP_ScreenLockEventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// Returns no view when the fragment is not added, so none of the view fields are assigned
		// on that path.
		if (!isAdded()) {
			return null;
		}
		if(getMyActivity() != null) {
			// The screen is locked to portrait because mirrorAxis assumes a portrait frame over a
			// landscape camera.
			getMyActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	    View mView = null;
	    if (AppCore.getInstance().getDisplay().isTablet()){
			mView = inflater.inflate(R.layout._60000_photo2pdf_camearing_pad, container, false);
		} else {
			mView = inflater.inflate(R.layout._60000_photo2pdf_camearing, container, false);
		}

		mCameraSurfaceFrame = (FrameLayout) mView.findViewById(R.id.scan_camera_surface_frame);
		mCameraSurfaceView = (CameraSurfaceView) mView.findViewById(R.id.scan_camera_surface_view);
		// All three listeners are set on the surface view before its capture service is taken, so
		// callbacks reach this fragment from the first frame.
		mCameraSurfaceView.setShutterCallback(this);
		mCameraSurfaceView.setCaptureServiceResultListener(this);
		mCameraSurfaceView.setCaptureServiceUpdateListener(this);
		mCaptureService = mCameraSurfaceView.getCaptureService();

		mDetectionResultView = (DetectionResultView) mView.findViewById(R.id.scan_auto_detection_result_view);
		mHintMessageView = (ResultMessageView) mView.findViewById(R.id.scan_hint_message_view);
		
		// Hint visibility mirrors the stored AUTO_DETECT flag, and onStartedProcessingImage and
		// the auto-detect toggle keep it in sync afterwards.
		if (mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
			mHintMessageView.setVisibility(View.VISIBLE);
		}else {
			mHintMessageView.setVisibility(View.INVISIBLE);
		}

		mCloseActBtn = (ImageView) mView.findViewById(R.id.scan_close_activity_button);
		if (AppCore.getInstance().getDisplay().isTablet()) {
			mCloseActBtn.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_close_pad_selector", R.drawable._60000_photo2pdf_cameraing_close_pad_selector));
		} else {
			mCloseActBtn.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_close_selector", R.drawable._60000_photo2pdf_cameraing_close_selector));
		}
		mCloseActBtn.setOnClickListener(this);

		mProgressView = (ProgressBarView) mView.findViewById(R.id.scan_progress_bar_view);
		mPreviewBottomBar = (ScannerPreviewBarView) mView.findViewById(R.id.scan_preview_bottom_bar);
		mTakePictureBtn = (ImageView) mView.findViewById(R.id.scan_take_picture_button);
		mTakePictureBtn.setOnClickListener(this);
		mChoosePhotoBtn = (ImageView) mView.findViewById(R.id.scan_choose_image_button);
		if(AppCore.getInstance().getDisplay().isTablet()) {
			mChoosePhotoBtn.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_choosepic_pad_selector", R.drawable._60000_photo2pdf_cameraing_choosepic_pad_selector));
		} else {
			mChoosePhotoBtn.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_choosepic_selector", R.drawable._60000_photo2pdf_cameraing_choosepic_selector));
		}
		mChoosePhotoBtn.setOnClickListener(this);
		mPhotoCountTextView = (TextView) mView.findViewById(R.id.scan_doc_preview_button);
		// The counter starts from the session's existing pages, so adding to an existing document
		// shows its current total.
		int count = mDocumentSession.getPageCount();
		String text = count + "";
		mPhotoCountTextView.setText(text);
		mPhotoCountTextView.setOnClickListener(this);
		mPhotoCountImageView = (ImageView) mView.findViewById(R.id.scan_photo_count_imageview);
		if (AppCore.getInstance().getDisplay().isTablet()) {
			mPhotoCountImageView.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_photocount_pad_selector", R.drawable._60000_photo2pdf_cameraing_photocount_pad_selector));
		} else {
			mPhotoCountImageView.setImageResource(AppResource.getResourceId(R2.drawable, "_future_hm_zaltero_photo2pdf_cameraing_photocount_selector", R.drawable._60000_photo2pdf_cameraing_photocount_selector));
		}
		mTorchLightBtn = (TextView) mView.findViewById(R.id.scan_torchLight_button);
		if (AppCore.getInstance().getDisplay().isTablet()) {
			if (getMyActivity() != null) {
				mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
			}
		} else {
			if (getMyActivity() != null) {
				mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
			}
		}
		mTorchLightBtn.setOnClickListener(this);
		mSignalShotBtn = (TextView) mView.findViewById(R.id.scan_signal_snap_button);
		if(AppCore.getInstance().getDisplay().isTablet()) {
			// SINGLE_SNAP uses light gray when on and white when off, the reverse of the
			// auto-detect button, which is white when on; onClick keeps the same convention.
			if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP",false)) {
				if(getMyActivity() != null) {
					mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
				}		
			} else {
				if(getMyActivity() != null) {
					mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
				}					
			}		
		}else {
			if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP",false)) {
				if(getMyActivity() != null) {
					mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
				}		
			} else {
				if(getMyActivity() != null) {
					mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
				}					
			}
		}
		mSignalShotBtn.setOnClickListener(this);
		mAutoDetectBtn = (TextView) mView.findViewById(R.id.scan_auto_detect_button);
		// Auto-trigger on the capture service follows the stored flag, and both tablet and phone
		// branches pass the same value.
		if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
			if(getMyActivity() != null) {
				mAutoDetectBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
			}		
			if (AppCore.getInstance().getDisplay().isTablet()) {
				mCaptureService.enableAutoTrigger(true);
			} else {
				mCaptureService.enableAutoTrigger(true);
			}
		} else {
			if(getMyActivity() != null) {
				mAutoDetectBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
			}					
			if (AppCore.getInstance().getDisplay().isTablet()) {
				mCaptureService.enableAutoTrigger(false);
			} else {
				mCaptureService.enableAutoTrigger(false);
			}
		}
		mAutoDetectBtn.setOnClickListener(this);
		mPageSizeBtn = (TextView) mView.findViewById(R.id.scan_page_size_button);
		if (AppCore.getInstance().getDisplay().isTablet()) {
		} else {
		}
		// Opens FormatActivity with request code 3; the chosen format is stored in
		// onActivityResult.
		mPageSizeBtn.setOnClickListener(this);
			
		return mView;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(getMyActivity() != null) {
			// Portrait is re-applied on resume in case another activity changed the requested
			// orientation.
			getMyActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unregisters the screen listener added in onCreate so screen-off events stop touching
		// views that no longer exist.
		AppCore.getInstance().getEventManager().removeListener(mPTP_ScreenLockEventListener);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}
	
	/**
	 * Re-enables the shutter button that onClick disabled and lets the capture service accept
	 * another picture; it is called on both the taken and cancelled paths.
	 */
	void resetTakingPicture() {
		mTakePictureBtn.setEnabled(true);
		 	if (mCaptureService != null)
				 mCaptureService.resetTakingPicture();
	}
	
	@Override
	public void onResultAvailable(CaptureService captureService,DetectionResult result) {
		
		// The outline is drawn only while AUTO_DETECT is stored as true; otherwise the result is
		// ignored and the overlay keeps whatever it last showed.
		if (mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
			AppLog.info("photo2pdf", "--- 777 888 999 --- onResultAvailable ---");
			if (getMyActivity() == null) {
				return;
			}
			mHintMessageView.setDetectionResult(result);
			PointF[] points = null;
			// An invalid result leaves points null, and setPoints(null) clears the overlay.
			if (result.isValid()) {
				mDetectionResultView.setDimensions(mCameraSurfaceFrame.getWidth(), mCameraSurfaceFrame.getHeight());
				// Height and width are passed swapped because the camera reports landscape
				// coordinates, and mirrorAxis then turns them into the portrait frame.
				points = mirrorAxis(result.getPoints(mCameraSurfaceFrame.getHeight(), mCameraSurfaceFrame.getWidth()));
			}
			mDetectionResultView.setPoints(points);
		}
	}
	// Maps detected points from the camera's landscape coordinates into the portrait frame.
	private PointF[] mirrorAxis(PointF[] points)
	{
		// Worked example: frame width 720, landscape point (x 100, y 200) becomes (720 - 200, 100)
		// = (520, 100). The array is overwritten in place and returned.
		int h = mCameraSurfaceFrame.getWidth();
		for (int i = 0; i < points.length; i++)
		{
			points[i] = new PointF(h - points[i].y, points[i].x);
		}
		return points;
	}
	
	@Override
	public void onShutter() {
		AppLog.info("photo2pdf", "--- 777 888 999 --- onShutter ---");
		// The progress view is started through the thread manager's post rather than inside the
		// shutter callback itself.
		AppCore.getInstance().getThreadManager().post(new Runnable() {
			
			@Override
			public void run() {
				if (getMyActivity() != null) {
					mProgressView.start(getMyActivity(), false);		
				}
			}
		});
		
	}

	@Override
	public void onImageTaken(final BitmapWithMetadata bitmap, final DetectionResult result) {
		AppLog.info("photo2pdf", "--- 777 888 999 --- onImageTaken ---");
		// Reset happens before the null checks, so the button is usable again even when the result
		// is dropped.
		resetTakingPicture();
		if( (getMyActivity() == null) || result == null)
			return;
		AppLog.info("photo2pdf", "--- 777 888 999 --- onImageTaken valid --- " + result.isValid());
		final ImageProcessor processor = new ImageProcessor();
		// Without auto-detect, no detection result is set on the processor.
		if (mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
			processor.setDetectionResult(result);
		}
		int rotation = bitmap.getRotation();
		// Metadata rotation 90 turns clockwise and 270 counter-clockwise; 0, 180 and any other
		// value leave the image unrotated.
		switch (rotation) {
		case 90:
			processor.rotate(RotationDirection.CW);
			break;
		case 270:
			processor.rotate(RotationDirection.CCW);
			break;
		default:
			break;
		}
		processor.setImageProcessorListener(this);
		processor.setInputImage(bitmap);
		// The page format is read from preferences at capture time, so a format chosen later does
		// not change processors already queued.
		setPageFormat(processor);
		mImageProcessors.add(processor);
		// Only a processor that finds the queue empty starts itself. With three quick shots, the
		// first computes and the second and third wait for onDoneComputingImage.
		if (mImageProcessors.size() == 1) {
			mImageProcessors.get(0).computeResult();
		}
	}

	@Override
	public void onTakePictureCancelled() {
		AppLog.info("photo2pdf", "--- 777 888 999 --- onTakePictureCancelled ---");
		resetTakingPicture();
	}
	
	public void recycleProcessor() {

	}
		
	/**
	 * Public static and mutable; every processor gets the value current when setPageFormat runs.
	 */
	static public float THRESHOLD = 20f;
	private void setPageFormat(ImageProcessor processor) {
		// The format name defaults to the format_original string and is only logged, while width
		// and height default to 0 when no format was ever chosen and are the only values passed to
		// the processor.
		String format = mSp.getString(HM_ScanerConstants.PREFS_NAME, "page_format", getResources().getString(R.string.format_original));
		int width = mSp.getInt(HM_ScanerConstants.PREFS_NAME, "page_format_width", 0);
		int height = mSp.getInt(HM_ScanerConstants.PREFS_NAME, "page_format_height", 0);
		// %03d pads each size to at least three digits, so 0 logs as 000.
		AppLog.debug(TAG, String.format("format: %s (%03d,%03d)", format, width, height));
		processor.setPageFormat(width, height);
		processor.setPageFormatMachtingThreshold(THRESHOLD);
	}
	
	/**
	 * Of the session progress callbacks, only onFinishedAction does work; start, cancel and
	 * progress updates are ignored.
	 */
	@Override
	public void onStartedAction(DocumentSession session, String document) {				
	}
	@Override
	public void onFinishedAction(DocumentSession session, Document document) {
		if(getMyActivity() != null) {
			mProgressView.end();
			// Acts only after the close button started a save (mBackButtonClicked) and the session
			// reports changes; the document is registered with the manager before the broadcast.
			if (mBackButtonClicked && session.hasChanges()) {
				DocumentManager.get().addDocument(document);
				final Intent mIntent = new Intent("photo2pdf");
				// After 300 ms the "photo2pdf" broadcast is sent, the activity finishes and the
				// module's document list is refreshed, in that order.
				AppCore.getInstance().getThreadManager().getHandler().postDelayed(new Runnable() {								
					@Override
					public void run() {					
						getMyActivity().sendBroadcast(mIntent);
						recycleProcessor();
						getMyActivity().finish();
						((HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf")).updateDocumentLst();
					}
				},300l);

			}	
						
		}
	}
	
	@Override
	public void onCanceledAction(DocumentSession session) {
		
	}
	
	@Override
	public void onUpdateProgress(DocumentSession session, int currentPage, int totalPages) {		
	}

	@Override
	public void onStartedProcessingImage(ImageProcessor processor) {

		AppLog.info("photo2pdf", "--- 777 888 999 --- onStartedProcessingImage ---");

		// When processing starts, hint visibility is re-synced with the preference and the live
		// outline is cleared so it does not linger over the captured page.
		if (mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
			mHintMessageView.setVisibility(View.VISIBLE);
		}else {
			mHintMessageView.setVisibility(View.INVISIBLE);
		}
		mDetectionResultView.setPoints(null);
	}

	@Override
	public void onDoneComputingImage(final ImageProcessor processor, final BitmapWithMetadata bitmap) {
		AppLog.info("photo2pdf", "--- 777 888 999 --- onDoneComputingImage ---");
		// Queue changes and view updates run inside this posted runnable rather than directly in
		// the processor callback.
		AppCore.getInstance().getThreadManager().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					
				// A processor no longer in the queue is ignored, but the progress view is still
				// ended below.
				if (mImageProcessors.contains(processor)) {
					CompressionParameter parameters = new CompressionParameter();
					mDocumentSession.addPage(bitmap);
					mPhotoCountTextView.setText("" + mDocumentSession.getPageCount());
					
					mImageProcessors.remove(processor);
					// In continuous mode the next queued processor starts. In single-snap mode the
					// shutter is disabled and the session is handed to EditPDFActivity, so any
					// processors still queued are not started.
					if(!mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP",false)) {
						if (mImageProcessors.size() > 0) {
							mImageProcessors.get(0).computeResult();
						}
					} else {
						
						mTakePictureBtn.setEnabled(false);
						if (getMyActivity() != null) {
							EditPDFFragment.fromWhere = "ScannerCameraFragment";
							Intent mIntent = new Intent(getMyActivity(), EditPDFActivity.class);
							mIntent.putExtra("com.pellenia.android.appframework.DocumentSession", mDocumentSession);
							mIntent.putExtra("mFileNameForEditPhoto", mFileNameForAddPage);
							getMyActivity().setResult(Activity.RESULT_OK, mIntent);									
							startActivity(mIntent);
							getMyActivity().finish();
						}
					}
								
				}
				// The progress view ends on both the normal and the exception path, so a failed
				// page does not leave the spinner running.
				mProgressView.end();
				} catch (Exception e) {
					mProgressView.end();
					LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
				}
			}
		});
	}
	/**
	 * Keeps the text after the last slash with a leading dot, so "image/jpeg" gives ".jpeg"; input
	 * without a slash is returned unchanged and without a dot.
	 */
	private String mimetypeToFileExt(String mimetype) {
		int k = mimetype.lastIndexOf("/");
		if (k != -1)
			return "." + mimetype.substring(k + 1);
		return mimetype;
	}
	/**
	 * Maps the EXIF orientation of the file at imagePath to degrees. Only ROTATE_90, 180 and 270
	 * give non-zero values; normal, flipped or missing tags give 0, and any exception is logged
	 * and also gives 0.
	 */
	private int getCameraPhotoOrientation(ContentResolver resolver, Uri uri, String imagePath) {
		int rotate = 0;
		try {
			resolver.notifyChange(uri, null);
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Log.v(TAG, "Exif orientation: " + orientation);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
		}
		return rotate;
	}

	@SuppressWarnings("unused")
	private int getCameraPhotoOrientationUsingTempFile(Uri photoUri, ContentResolver resolver, String photoPath) throws IOException {
		InputStream photoStream = resolver.openInputStream(photoUri);
		File photoTempFile = FileUtils.storeFileToInternalStorage(getMyActivity(), photoStream, "tempfile." + photoPath);
		int rotation = getCameraPhotoOrientation(resolver, photoUri, photoTempFile.getAbsolutePath());
		Log.d(TAG, "rotation=" + rotation);
		return rotation;
	}

	@SuppressWarnings("unused")
	private Bitmap rotateBitmap(Uri photo, ContentResolver resolver, int rotation) throws IOException {
		Matrix matrix = new Matrix();
		if (rotation != 0f) {
			matrix.preRotate(rotation);
		}

		// Decodes the whole stream at full size and closes the stream before returning the bitmap.
		InputStream photoStream = resolver.openInputStream(photo);
		Bitmap b = BitmapFactory.decodeStream(photoStream);
		photoStream.close();
		return b;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_SCANNER_CAMERA: {
				break;
			}
			case REQ_PHOTO_LIBRARY: {
				break;
			}
			case REQ_DOCUMENT_LIST: {
				break;
			}
			// Result of the page-size picker: name, width and height are stored for setPageFormat
			// to read on the next capture.
			case 3: {
				Bundle bundle = intent.getExtras();
				PageFormat pageFormat = (PageFormat) bundle.getSerializable("RESULT_FORMAT");
				
				int width = pageFormat.getWidth();
				int height = pageFormat.getHeight();
				AppLog.debug(TAG, String.format("format: %s (%03d,%03d)", pageFormat.getName(), width, height));
				
				mSp.putString(HM_ScanerConstants.PREFS_NAME, "page_format", pageFormat.getName());
				mSp.putInt(HM_ScanerConstants.PREFS_NAME, "page_format_width", width);
				mSp.putInt(HM_ScanerConstants.PREFS_NAME, "page_format_height", height);
				
			}
			}

		}

		try {
			// Runs for any result code. The helper's own ok flag decides whether to import, and it
			// is cleared first so a repeated callback does not add the same photos twice.
			if(requestCode == REQ_PHOTO_LIBRARY && UilLocalImageHelper.getmInstance().isResultOk()) {
				UilLocalImageHelper.getmInstance().setResultOk(false);
				List<UilPhoto> mCheckedItems = UilLocalImageHelper.getmInstance().getCheckedItems();
				for(int i = 0; i < mCheckedItems.size(); i++) {
					// Each checked photo is decoded at full size and appended as a page with no
					// rotation or detection applied.
					Bitmap mBitmap = BitmapFactory.decodeFile(mCheckedItems.get(i).getOriginalPath());
					BitmapWithMetadata mBitmapWithMetadata = new  BitmapWithMetadata();
					mBitmapWithMetadata.setBitmap(mBitmap);
					mDocumentSession.addPage(mBitmapWithMetadata);
				}
				mCheckedItems.clear();
				UilLocalImageHelper.getmInstance().setCurrentSize(5);
				UilLocalImageHelper.getmInstance().getCheckedItems().clear();
			}
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
		}
		// The counter is refreshed after every activity result, whatever the request.
		mPhotoCountTextView.setText("" + mDocumentSession.getPageCount());
	}

	/**
	 * Configures the global ImageLoader with 5 threads, a memory cache of a quarter of the max
	 * heap (a 256 MB heap gives 64 MB), a 100 MB disk cache with MD5 file names, LIFO task order
	 * and 5 second connect and read timeouts.
	 */
	private void initUilLibrary(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 4))
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).diskCacheSize(100 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 5 * 1000)).build();
		ImageLoader.getInstance().init(config);

	}

	/**
	 * Set only when the close button starts a save, and it gates the finishing work in
	 * onFinishedAction.
	 */
	boolean mBackButtonClicked = false;	
	String mDocName = "";
	@Override
	public void	onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity for getMyActivity, which the rest of the class uses instead of
		// getActivity.
		mActivity = activity;
	}

	public Activity getMyActivity() {
		return mActivity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Clicks that AppUtil treats as repeated are dropped before any branch runs.
		if (AppUtil.isRepeatedClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.scan_signal_snap_button:{
			if(getMyActivity() != null) {
				if (AppCore.getInstance().getDisplay().isTablet()){
					// Flips SINGLE_SNAP and its color; the new value is read by
					// onDoneComputingImage when the next page finishes.
					if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP",false)) {
						mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
						mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP", false);
					}else {
						mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
						mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP", true);
					}
				} else {
					if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP",false)) {
						mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
						mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP", false);
					}else {
						mSignalShotBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
						mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "SINGLE_SNAP", true);
					}			
				}				
			}
			break;
		}		
		case R.id.scan_auto_detect_button:{
			if(getMyActivity() != null) {
				// Turning auto-detect off hides the hint and overlay and stops auto-trigger;
				// turning it on reverses all three, so they stay in step with the stored flag.
				if ( mSp.getBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT",false)) {
					mAutoDetectBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
					if (AppCore.getInstance().getDisplay().isTablet()) {
					} else {
					}
					mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT", false);
					mHintMessageView.setVisibility(View.INVISIBLE);
					mDetectionResultView.setVisibility(View.INVISIBLE);
					mCaptureService.enableAutoTrigger(false);
				}else {
					mAutoDetectBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
					if (AppCore.getInstance().getDisplay().isTablet()){
					} else {
					}
					mSp.putBoolean(HM_ScanerConstants.PREFS_NAME, "AUTO_DETECT", true);
					mCaptureService.enableAutoTrigger(true);
					mHintMessageView.setVisibility(View.VISIBLE);
					mDetectionResultView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		case R.id.scan_page_size_button: {
			if(getMyActivity() != null) {
				Intent i = new Intent(getMyActivity(), FormatActivity.class);
				startActivityForResult(i, 3);
			}	
			break;
		}
		case R.id.scan_torchLight_button:{
			if(getMyActivity() != null) {
				// The torch is toggled only when the device reports a camera flash and its model
				// name is not the one excluded here; otherwise the button is disabled for the life
				// of this view.
				if (getMyActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && ! Build.MODEL.equals("Nexus 7")) {
					if (AppCore.getInstance().getDisplay().isTablet()) {
						if (mIsFlashOpen) {
							mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
							mIsFlashOpen = false;
						} else {
							mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
							mIsFlashOpen = true;
						}
					} else {
						if (mIsFlashOpen) {
							mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
							mIsFlashOpen = false;
						} else {
							mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.white));
							mIsFlashOpen = true;
						}
					}							
					// The capture service is set to the new flag after the color change, on both
					// tablet and phone.
					mCaptureService.setTorchLight(mIsFlashOpen);
				}else {
					mTorchLightBtn.setEnabled(false);
				}
			}				
			break;
		}
		case R.id.scan_choose_image_button:
			// The static flag makes ImageLoader initialize once per process, before the first
			// album launch.
			if (!mUilInited) {
				initUilLibrary(mContext);
				mUilInited = true;
			}
			if(getMyActivity() != null) {
				Intent i = new Intent(getMyActivity(), UilLocalAlbum.class);
				startActivityForResult(i, 1);
			}			
			break;
		case R.id.scan_doc_preview_button: {
			if(getMyActivity() != null) {
				// Same hand-off as single-snap mode: the static fromWhere is set to this
				// fragment's name, the session and file name go into the intent, the result is set
				// and this activity finishes.
				EditPDFFragment.fromWhere = "ScannerCameraFragment";
				Intent mIntent = new Intent(getMyActivity(), EditPDFActivity.class);
				mIntent.putExtra("com.pellenia.android.appframework.DocumentSession", mDocumentSession);
				mIntent.putExtra("mFileNameForEditPhoto", mFileNameForAddPage);
				getMyActivity().setResult(Activity.RESULT_OK, mIntent);
				startActivity(mIntent);
				getMyActivity().finish();
			}			
			break;
		}
		case R.id.scan_take_picture_button:
			// Disabled until onImageTaken or onTakePictureCancelled calls resetTakingPicture.
			mTakePictureBtn.setEnabled(false);
			mCaptureService.manuallyTakePicture();
       	break;
		case R.id.scan_close_activity_button:

			// An empty or unchanged session finishes without saving and without any broadcast.
			if (mDocumentSession.getPageCount() == 0 || !mDocumentSession.hasChanges()) {
				if (getMyActivity() != null) {
					recycleProcessor();
					getMyActivity().finish();
				}
				

			} else {
				// The name uses year_month_day hour_minute_second, so two saves within the same
				// second produce the same name. If a document with that name already exists, the
				// save is skipped, but the flag and progress view are still set.
				String name = "Scan " + new SimpleDateFormat("yyyy_MM_dd HH_mm_ss").format(new Date(System.currentTimeMillis()));
				mDocName = name;
				if (DocumentManager.get().findDocument(name) == null) {					
					// The progress listener is attached before saveAsImages so that
					// onFinishedAction receives the completion.
					mDocumentSession.setProgressListener(this);
					mDocumentSession.saveAsImages(name);					
				}
				mBackButtonClicked = true;
				if(getMyActivity() != null) {
					mProgressView.start(getMyActivity(), false);
				}
			}
			break;
		}
	}
	
	/**
	 * On screen off, the torch is forced off in both the flag and the capture service and its
	 * label turns gray; screen on and user present do nothing.
	 */
	private ScreenListener mPTP_ScreenLockEventListener = new ScreenListener() {
		@Override
		public void onScreenOn() {	
		}
		@Override
		public void onScreenOff() {
			if (AppCore.getInstance().getDisplay().isTablet()) {
				if (getMyActivity() != null) {
					mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
				}
				mIsFlashOpen = false;							
			} else {
				if (getMyActivity() != null) {
					mTorchLightBtn.setTextColor(getMyActivity().getResources().getColor(R.color.light_gray));
				}
				mIsFlashOpen = false;									
			}
			mCaptureService.setTorchLight(mIsFlashOpen);
		}
		@Override
		public void onUserPresent() {								
		}
	 };

	/**
	 * Auto-trigger progress updates are received but not shown.
	 */
	@Override
	public void onAutoTriggerProgressUpdate(int arg0, int arg1) {
		
	}
}
