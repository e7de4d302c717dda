/*
 * Handles audio (multimedia "Screen") annotations inside the reader: selecting one shows a
 * property bar, drawing outlines it with eight resize handles and its cover image, touch gestures
 * move or resize its box, and property bar items either play its audio or delete it. The touch
 * code records gesture state in activeHandle, downPoint and movePoint, and drawOnPage and
 * drawOnView read the same fields on every frame, so a drag is drawn live before it is committed.
 * A dragged box is first changed only in memory through modifyAnnotBBox; setAnnotVisible later
 * commits it as an undoable modify event, or puts originBBox back. Playback uses a bound
 * MM_AudioPlayService and a player view inflated when the reader activity is created, and a 100 ms
 * polling runnable keeps the seek bar and time labels in step.
 */
package com.ralderia.annot.multimedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderia.annot.circle.CircleLogger;
import com.ralderia.app.AppCore;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.imp.PropertyBarImp;
import com.ralderia.view.webview.WebViewVipActivity;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio annotation handler for MM_Annot.
 * Listens to document events to set up a playback bar, handles annotation selection,
 * drawing, resizing via handles, and deletion.
 */
public class AudioAnnotHandler implements AnnotHandler {

	// Drawing / interaction constants
	private static float handleRadius = 5;
	/**
	 * Half-width of the square hit box around each handle center in hitHandle; 20 gives a 40 by 40
	 * pixel target.
	 */
	private static float hitSlop = 20;
	/**
	 * Extra margin added around dirty rectangles when repainting during a resize or move.
	 * setAnnotSelected replaces it with its dp2px conversion and setAnnotVisible sets it back to
	 * 20.
	 */
	private static float boundsPadding = 20;
	/**
	 * Stroke width for the handle circles and the dashed outline; also part of the page-edge
	 * padding computed in onTouchPage.
	 */
	private static float strokeWidth = 2;

	// Audio cover image displayed on the annotation frame
	private final String coverFileName = "/MM_DrawCover.png";
	/**
	 * Cover bitmap delivered by the cover load event. It is set to null on every selection before
	 * loading, and drawOnPage draws it only when it is non-null.
	 */
	private Bitmap coverIcon;
	// Temporary directory for downloaded audio files
	private String tmpDir;

	// Playback bar UI
	private View playerView;
	private TextView pastTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageView playButton;
	private ImageView slowButton;
	private ImageView speedButton;
	private ImageView stopButton;
	/**
	 * Step of 5000 ms used by the rewind and fast-forward buttons.
	 */
	private final int seekStepMillis = 5 * 1000;

	// Background audio service
	private MM_AudioPlayService audioService;
	/**
	 * Created in onPageRangeInserted together with serviceIntent and phoneStateReceiver;
	 * onDocLoaded uses all three to stop, unbind and unregister.
	 */
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	private MM_PhoneStateBroadCastReceiver phoneStateReceiver;
	private MultiMediaTool listener;

	/**
	 * 500 * 1024 * 1024 = 524,288,000 bytes, well below the int maximum. playAnnotAudio refuses to
	 * extract embedded audio larger than this.
	 */
	private final int maxFileSize = 500 * 1024 * 1024;

	// Paints for drawing
	private Paint borderPaint;
	private Paint outlinePaint;
	private Paint bitmapPaint;
	private MediaFileHelper audioManager;

	/**
	 * True from an ACTION_DOWN that hits a handle or the box body until ACTION_UP or
	 * ACTION_CANCEL; move and up events are ignored while it is false.
	 */
	private boolean touching = false;
	/**
	 * Raw result of hitHandle at ACTION_DOWN: 1 to 8 for a handle, -1 for none.
	 */
	private int handleIndex = -1;
	/**
	 * Gesture mode read by onTouchPage, drawOnPage, drawOnView and clampRectToPage: 1 to 8 resize
	 * from that handle, 9 moves the whole box, -1 means no gesture.
	 */
	private int activeHandle = -1;
	PointF touchPoint = new PointF(0, 0);
	private com.ralderia.view.propertybar.imp.PropertyBarImp propertyBar;
	/**
	 * Item ids offered by the property bar. The bar is given this same list, and updateShareMenu
	 * refills it in place.
	 */
	private ArrayList<Integer> pendingActions;
	/**
	 * Annotation box recorded at selection. setAnnotVisible compares the current box against it to
	 * decide whether to commit, and assigns it back to discard an uncommitted drag.
	 */
	private DM_RectF originBBox = new DM_RectF();
	private Handler dialogHandler;
	private ProgressDialog progressDialog;
	private DM_Annot currentAnnot;
	/**
	 * Set by the in-memory branch of modifyAnnotBBox. setAnnotVisible reads it to decide between
	 * committing and reverting, then clears it.
	 */
	private boolean needsRefresh;
	/**
	 * downPoint and movePoint are view-space touch positions. Both are reset to (0,0) after each
	 * gesture, so the drawing offset movePoint minus downPoint is then zero.
	 */
	private PointF downPoint;
	private PointF movePoint;
	/**
	 * Annotation whose audio is loading or playing; playAnnotAudio drops repeat requests for it.
	 * hidePlayer clears it, and so does the case where the extracted file is not playable.
	 */
	private DM_Annot pendingAnnot;

	private LifecycleListener readListener;

	// Sets up the audio playback service and stops it again
	private DocListener docListener;
	/**
	 * Annotation box converted at ACTION_DOWN and inset by half a scaled page unit. Its edges stay
	 * fixed as the anchor sides while one handle is dragged.
	 */
	private RectF handleBounds = new RectF(0, 0, 0, 0);
	private Handler handler;
	/**
	 * True only while the user drags the seek bar thumb, so progress changes made by the polling
	 * runnable do not seek the service.
	 */
	private boolean seeking;

	RectF tmpRectF = new RectF();

	/**
	 * During a drag, dirtyRectA holds the box at the previous touch point and dirtyRectB the box
	 * at the new one. Their union, widened by a margin, is the area repainted.
	 */
	private RectF dirtyRectA = new RectF(0, 0, 0, 0);
	private RectF dirtyRectB = new RectF(0, 0, 0, 0);

	/**
	 * Final box computed at ACTION_UP from the gesture mode and the last movePoint.
	 */
	private RectF dragRect = new RectF();
	Path handlePath;
	/**
	 * Size in view pixels of one page unit, taken at ACTION_DOWN from convertScale(1). Half of it
	 * is used to inset boxes by half a stroke.
	 */
	private float pageScale = 0;

	/**
	 * Shared return object of clampRectToPage; callers must read it before the next call
	 * overwrites it.
	 */
	private PointF offsetPoint = new PointF(0, 0);

	private DrawFilter drawFilter;

	private Runnable progressUpdater;
	private ReaderCore docView;
	private Paint dotPaint;
	private Rect tmpRect;
	private RectF drawRect;
	private RectF annotRect;
	private Paint handlePaint;

	// Selected annotation rect
	private RectF currentRect = new RectF(0, 0, 0, 0);
	/**
	 * currentRect and selectionRect are drawOnView's working rectangles for placing the property
	 * bar over the live selection.
	 */
	private RectF selectionRect = new RectF(0, 0, 0, 0);
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	private Context context;
	String coverPath;

	/**
	 * Sets up the paints, player callbacks and seek listener, and registers the activity and
	 * document listeners. Playback needs both the player view from onActivityCreate and the
	 * service bound in onPageRangeInserted.
	 */
	public AudioAnnotHandler() {
		super();
		downPoint = new PointF();
		movePoint = new PointF();
		pendingActions = new ArrayList<Integer>();
		context = AppCore.getInstance().getAppContext();
		dotPaint = new Paint();
		handlePaint = new Paint();
		handlePath = new Path();
		drawRect = new RectF();
		bitmapPaint = new Paint();
		outlinePaint = new Paint();
		borderPaint = new Paint();
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		tmpRect = new Rect();
		annotRect = new RectF();
		this.audioManager = new MediaFileHelper();
		// Embedded audio is extracted into tmpDir plus the annotation NM as a subfolder;
		// clearTmpDir removes the whole tree.
		this.tmpDir = Environment.getExternalStorageDirectory() + "/Acme/MMTmp/";

		docView = AppCore.getInstance().getReadModule();

		// The player view exists only after onActivityCreate runs initPlayerView; hidePlayer and
		// playAudio use playerView directly.
		readListener = new ActivityLifecycleAdapter() {
			@Override
			public void onActivityPause(Activity activity) {
			}

			@Override
			public void onActivityStop(Activity activity) {
				// The runnable returns without reposting when the player is hidden, so starting it
				// here keeps polling only while the player is on screen.
				if (AppCore.getInstance().getReadModule().getReaderView().getDocument() != null
						&& AppCore.getInstance().getReadModule().getReaderView().getDocument().isOpened()) {
					// update progress bar every 100ms
					handler.postDelayed(progressUpdater, 100);
				}
			}

			@Override
			public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
				initPlayerView();
			}
		};

		// Each message toggles the progress dialog: dismiss if showing, otherwise show it
		dialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Callers pair messages: playAnnotAudio sends one to show the dialog and one more
				// on each exit path or in the extraction callback to dismiss it. An extra or
				// missing message flips the state the other way.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				} else {
					// A new non-cancelable dialog is built on the reader activity for each show.
					progressDialog = new ProgressDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
					progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
					progressDialog.show();
				}
			}
		};
		// The property bar is a shared singleton; it gets this handler's item list here and again
		// on every selection.
		propertyBar = PropertyBarImp.getInstance();
		propertyBar.setItems(pendingActions);

		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(AnnotationUtil.getDashStrokeWidth());
		borderPaint.setPathEffect(AnnotationUtil.getDashPathEffect());

		// Stroke width and color are set on every draw from the page scale and the annotation
		// color.
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setDither(true);

		bitmapPaint.setAntiAlias(true);

		// Dashed paint for the outline segments that run between the handle circles.
		PathEffect pe = AnnotationUtil.getDashPathEffect();
		handlePaint.setPathEffect(pe);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setAntiAlias(true);

		// Fixed file under the app directory; the cover load event is told to write the cover
		// image there.
		this.coverPath = AppCore.getInstance().getStorageHelper().getAppDir() + coverFileName;
		handler = new Handler();
		// Polls the service every 100 ms while the player is visible. When playback has stopped
		// within 1000 ms of the end it counts as finished: for a duration of 60000 and a position
		// of 59200, 59200 + 1000 > 60000, so it pauses, seeks to 0 and resets the labels and bar.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (!playerView.isShown()) {
					return;
				}
				if (!audioService.isPlaying()) {
					playButton.setImageResource(R.drawable._60000_mp_play_selector);
					if (audioService.getPosition() + 1000 > audioService.getDuration()) {
						pastTimeView.setText(formatTime(audioService.getDuration()));
						try {
							audioService.pause();
							audioService.seekTo(0);
							pastTimeView.setText(formatTime(0));
							seekBar.setProgress(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					pastTimeView.setText(formatTime(audioService.getPosition()));
				}
				// The seek bar maximum is the duration in milliseconds set in playAudio, so the
				// position maps directly onto progress.
				seekBar.setProgress(audioService.getPosition());
				handler.postDelayed(progressUpdater, 100);
			}
		};

		seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Seeks to the bar's own progress and reads the service position back for the
				// label.
				if (seeking) {
					audioService.seekTo(AudioAnnotHandler.this.seekBar.getProgress());
					pastTimeView.setText(formatTime(audioService.getPosition()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seeking = false;
			}
		};

		// Of all these callbacks only onPageRangeInserted and onDocLoaded have bodies.
		docListener = new DocListener() {

			@Override
			public void onPageRangeUpdated(DM_Document doc, int updatePageStart,
					int updatePageEnd, int reason) {
			}

			@Override
			public void onPageRangeRemoved(DM_Document doc, int removePageStart,
					int removePageEnd) {
			}

			@Override
			public void onPageRangeInserted(DM_Document doc, int addPageStart,
					int addPageEnd) {

				// With no host activity there is nothing to bind to, so nothing is set up.
				Activity readActivity = AppCore.getInstance().getReadModule().getHost().getActivity();
				if (readActivity == null) {
					return;
				}
				serviceIntent = new Intent(AppCore.getInstance().getReadModule()
						.getHost().getActivity(), MM_AudioPlayService.class);

				// audioService is assigned only in onServiceConnected; until then it is null, and
				// hidePlayer and the extraction callback check for that before using it.
				serviceConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName className,
							IBinder service) {

						MM_AudioPlayService.LocalBinder binder = (MM_AudioPlayService.LocalBinder) service;
						audioService = binder.getService();

						// The phone-state receiver is given the service and registered on the
						// reader activity for phone state broadcasts.
						phoneStateReceiver = new MM_PhoneStateBroadCastReceiver();
						phoneStateReceiver.setService(audioService);
						AppCore.getInstance().getReadModule().getHost().getActivity().registerReceiver(phoneStateReceiver,
								new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

					}

					public void onServiceDisconnected(ComponentName className) {

					}
				};

				// A failed bind is swallowed, which leaves audioService null.
				try {
					AppCore.getInstance().getReadModule()
							.getHost().getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
				}

				// Makes the hardware volume keys control the music stream while this activity is
				// in front.
				AppCore.getInstance().getReadModule().getHost().getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

			}

			@Override
			public void onDocWillSave(DM_Document doc) {
			}

			@Override
			public void onDocSaved(DM_Document doc) {
			}

			@Override
			public void onDocReleased(DM_Document doc) {
			}

			@Override
			public void onDocRangeChanged(
					com.ralderia.doc.DocumentSettings settings, int first, int last) {
			}

			@Override
			public void onDocPrepared(DM_Document doc) {
			}

			@Override
			public void onDocOpened(com.ralderia.doc.DocumentSettings settings) {
			}

			@Override
			public void onDocLoaded(DM_Document doc) {
				// Hides and resets the player, then stops the service and unbinds it only if an
				// intent was created earlier. Unbind and unregister errors, such as for a receiver
				// that was never registered, are swallowed.
				hidePlayer();

				if (serviceIntent != null) {
					AppCore.getInstance().getReadModule()
							.getHost().getActivity().stopService(serviceIntent);
					try {
						AppCore.getInstance().getReadModule()
								.getHost().getActivity().unbindService(serviceConnection);
						AppCore.getInstance().getReadModule().getHost().getActivity().unregisterReceiver(phoneStateReceiver);
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onDocClosed(DM_Document doc) {
			}

			@Override
			public void onDocAttached(DM_Document doc) {
			}

			@Override
			public void onPageRemoved(DM_Document doc, int index) {
			}

			@Override
			public void onPageAdded(DM_Document doc, int index) {
			}
		};
		docView.registerActivityListener(readListener);
		AppCore.getInstance().getEventManager().registerDocListener(docListener);
	}

	// ---- Audio file handling ----

	public void setListener(MultiMediaTool l) {
		// Stores the multimedia tool; this class does not read it again.
		listener = l;
	}

	public void unregisterReceiver() {
		docView.unregisterActivityListener(readListener);
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public void clearTmpDir() {
		// Deletes the temp directory itself along with everything extracted under it.
		File dir = new File(tmpDir);
		deleteRecursive(dir);
	}

	// Recursively deletes a file or directory tree
	private void deleteRecursive(File fileOrDirectory) {
		// Deletes depth-first: a plain file at once, a directory's children before the directory.
		// If listFiles returns null the directory is left in place.
		if (!fileOrDirectory.exists()) {
			return;
		}
		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
			return;
		}

		File[] files = fileOrDirectory.listFiles();
		if (null == files) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			deleteRecursive(files[i]);
		}
		fileOrDirectory.delete();
	}

	// ---- AnnotHandler interface ----

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		// Box in page coordinates, as stored on the annotation.
		return annot.getBBox();
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		// onTouchPage passes the touch point through pageView.isPointOnPage before calling this.
		return getBounds(annot).contains(point.x, point.y);
	}

	// Builds the property bar actions for an annotation
	public void updateShareMenu(DM_Annot annot) {
		// Rebuilds the item list shown on the property bar. Without both copy permissions the list
		// stays empty.
		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		pendingActions.clear();
		if (!doc.canCopy() || !doc.canCopyForAssess()) {
			return;
		}

		// Item 3 is added unless the file descriptor's page field equals 3. Item 2 is added only
		// when annotations may be added and the annotation is not a locked one in a share-review
		// file; an editable file that is not share-review gives [3, 2].
		if (!doc.canAddAnnot()) {
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
				pendingActions.add(3);
		} else {
			if (doc.isShareReviewFile() && PdfUtil.isAnnotLocked(AppCore.getInstance()
					.getReadModule().getReaderView().getDocument(), annot)) {
				if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
					pendingActions.add(3);
			} else {
				if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
					pendingActions.add(3);
				pendingActions.add(2);
			}
		}
	}

	// Called when an annotation is selected: setup property bar, render, load cover icon
	@Override
	public void setAnnotSelected(DM_Annot annot, boolean recalculate) {
		// Sets the display user from the share-review module, rebuilds the bar items, installs
		// their click handler, repaints the box, shows the bar, records originBBox and starts
		// loading the cover image.
		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// use the share-review user name for the annotation
		String showName = ((ShareReviewModule) AppCore.getInstance().findModule("ShareReviewModule")).getUserName(annot.getNM());
		annot.setCuserId(showName);
		currentAnnot = annot;
		updateShareMenu(annot);
		propertyBar.setItems(pendingActions);
		propertyBar.setItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClick(int nItemId) {
				if (nItemId == 3) {
					// Clears the document's current annotation before playing, so playback runs
					// with nothing selected.
					AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
					playAnnotAudio(annot);
				} else if (nItemId == 2) {
					// Deleting requires login and then VIP status; either check starts its
					// activity and returns without deleting.
					if (AppCore.getInstance().getConnectAccount().needsLogin()) {
						Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(),
								VipLoginActivity.class);
						AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
						return;
					}
					if (!AppCore.getInstance().getConnectAccount().isVip()) {
						Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(),
								WebViewVipActivity.class);
						intent2.putExtra("UMENG_URL", ApiUtil.getVipPageUrl() + "&MD=admorepage");
						intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
						AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent2);
						return;
					}
					// Deletion is asynchronous; deleteAnnot clears the selection and repaints when
					// the event succeeds.
					deleteAnnot(annot, true, false, null, null);
				}
			}
		});
		RectF rectf = annot.getBBox().toRectF();
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView()
				.getPageView(annot.getPage().getPageIndex());
		// With no page view, for example when the page is not laid out, state is kept without
		// rendering.
		if (pageView == null) {
			currentAnnot = annot;
		} else {
			pageView.intersects(rectf);
			Rect rect = new Rect();
			// Rounded outward to whole pixels so the repaint covers fractional edges.
			rectf.roundOut(rect);
			AppCore.getInstance().getReadModule().getReaderView()
					.isRectInPage(pageView.getPageIndex(), rectf);

			pageView.renderRect(rect, recalculate, false,
					new DM_Event.EventCallback() {
						@Override
						public void onEvent(DM_Event _event, boolean success, int errorCode, final DM_Page page) {
							// Re-sets currentAnnot only if this annotation is still the document's
							// current one when rendering finishes, so a selection that changed in
							// the meantime is not overwritten.
							if (annot == doc.getCurrentAnnot()) {
								currentAnnot = annot;
							}

						}
					});
		}
		propertyBar.show(rectf);

		handleRadius = AppCore.getInstance().getDisplay().dp2px(handleRadius);
		boundsPadding = AppCore.getInstance().getDisplay().dp2px(boundsPadding);

		originBBox = annot.getBBox();
		// Cleared before the asynchronous load so the previous annotation's cover is not drawn
		// over this one.
		coverIcon = null;
		setAnnotSelectedLoad(annot);
	}

	private void setAnnotSelectedLoad(DM_Annot annot) {
		// Key 2 of the returned event data carries the loaded Bitmap.
		sendPlayEvent((MM_Annot) annot, coverPath, new DM_Event.EventCallback() {
			public void onEvent(DM_Event _event, boolean success, int errorCode, DM_Page page) {
				AppLog.debug("jdoe", String.format("load Icon: %b", success));
				if (success) {
					AppParams resultParams = _event.mDatas;
					coverIcon = (Bitmap) resultParams.getValue(2);

				} else {
					coverIcon = null;
				}
			}
		});
	}

	// Clears selection state and refreshes the original annotation rect
	@Override
	public void setAnnotVisible(DM_Annot annot, final boolean autofill) {
		// Puts the handle and padding sizes back, dismisses the bar, then commits or reverts an
		// in-memory drag and repaints. currentAnnot and needsRefresh are cleared when rendering
		// finishes, or right away if there is no page view.
		handleRadius = 5;
		boundsPadding = 20;
		propertyBar.dismiss();
		// An expired page is not touched; only the selection state is dropped.
		if (annot.getPage().isExpiried()) {
			currentAnnot = null;
			needsRefresh = false;
			return;
		}

		final PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
		// When autofill is set and a drag changed the box, it is committed as an undoable modify
		// event only if it differs from originBBox; an unchanged box takes the in-memory branch
		// instead.
		if (autofill && needsRefresh) {
			if (!originBBox.equals(annot.getBBox())) {
				modifyAnnotBBox(annot, annot.getBBox(), false, null, true);
			} else {
				modifyAnnotBBox(annot, annot.getBBox(), false, null, false);
			}
		} else if (needsRefresh) {
			AppLog.debug("jdoe", "Modify ---- setBBox");
			annot.setBBox(originBBox);
		}

		if (pageView != null) {
			RectF rectf = annot.getBBox().toRectF();
			pageView.intersects(rectf);
			Rect rect = new Rect();
			rectf.roundOut(rect);

			pageView.renderRect(rect, autofill, false,
					new DM_Event.EventCallback() {
						@Override
						public void onEvent(DM_Event _event, boolean success, int errorCode, final DM_Page page) {
							currentAnnot = null;
							needsRefresh = false;
						}
					});
		} else {
			currentAnnot = null;
			needsRefresh = false;
		}
	}

	// Handles touch events: taps to play, start/end of drag to modify annot bounds
	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent e0, MotionEvent e1, int action, PointF pointF, DM_Annot annot) {
		// Dispatches on action: DOWN starts a resize or move on the selected annotation, MOVE
		// updates the preview and repaints, UP or CANCEL turns the gesture into a new box, 101
		// selects an unselected annotation, and 100 plays an unselected annotation's audio without
		// selecting it.
		float x = pointF.x;
		float y = pointF.y;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// 判断是否点击到注释
				if (annot == docView.getReaderView().getDocument().getCurrentAnnot()) {
					// Touches on a different page than the annotation are not handled.
					if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
						return false;
					}
					// Copied so converting the point does not change the caller's pointF.
					touchPoint = new PointF(pointF.x, pointF.y);
					pageView.isPointOnPage(touchPoint);
					// One page unit in view pixels; the outline is stroked at this width and boxes
					// are inset by half of it.
					pageScale = pageView.convertScale(1);
					RectF bounds = annot.getBBox().toRectF();
					pageView.intersects(bounds);
					handleBounds.set(annot.getBBox().left, annot.getBBox().top,
							annot.getBBox().right, annot.getBBox().bottom);
					// 判断是否点击在hand原点上，如果在hand原点上，则进入resize的处理
					pageView.intersects(handleBounds);
					// Handle ids from hitHandle follow getHandlePoints order plus one: 1 left-top,
					// 2 top-center, 3 right-top, 4 right-center, 5 right-bottom, 6 bottom-center,
					// 7 left-bottom, 8 left-center.
					handleBounds.inset(pageScale / 2, pageScale / 2);
					handleIndex = hitHandle(bounds, x, y);
					downPoint.set(x, y);
					movePoint.set(x, y);
					// Each handle branch starts a resize from that handle and consumes the event,
					// so later move and up events reach this handler.
					if (handleIndex == 1) {
						touching = true;
						activeHandle = 1;
						return true;
					} else if (handleIndex == 2) {
						touching = true;
						activeHandle = 2;
						return true;
					} else if (handleIndex == 3) {
						touching = true;
						activeHandle = 3;
						return true;
					} else if (handleIndex == 4) {
						touching = true;
						activeHandle = 4;
						return true;
					} else if (handleIndex == 5) {
						touching = true;
						activeHandle = 5;
						return true;
					} else if (handleIndex == 6) {
						touching = true;
						activeHandle = 6;
						return true;
					} else if (handleIndex == 7) {
						touching = true;
						activeHandle = 7;
						return true;
					} else if (handleIndex == 8) {
						touching = true;
						activeHandle = 8;
						return true;
					} else {
						// 判断是否点击在声音原点上，如果在原点上，则进入移动声音框的处理
						if (hitTest(annot, touchPoint)) {
							// A touch inside the box but on no handle starts a whole-box move,
							// mode 9.
							touching = true;
							activeHandle = 9;
							return true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
					return false;
				}
				if (touching
						&& (annot == docView.getReaderView().getDocument()
								.getCurrentAnnot())) {
					// Work is done only when both coordinates changed; a purely horizontal or
					// vertical step leaves movePoint where it was until both differ.
					if (x != movePoint.x && y != movePoint.y) {
						RectF bounds = annot.getBBox().toRectF();
						pageView.intersects(bounds);

						// Margin kept between the box and the page view edges so handles stay on
						// screen; with the starting values 2 + 5 * 2 + 2 = 14 pixels.
						float padding = strokeWidth + handleRadius * 2 + 2;
						if (activeHandle == 1) {// left-top

							if (x != movePoint.x && y != movePoint.y) {
								// Left-top resize: the right and bottom edges stay at handleBounds
								// while the corner follows the finger; A is the previous corner
								// position and B the new one.
								dirtyRectA.set(movePoint.x, movePoint.y, handleBounds.right, handleBounds.bottom);
								dirtyRectB.set(x, y, handleBounds.right, handleBounds.bottom);

								// Sorting fixes inverted rectangles when the finger crosses the
								// opposite edge, so union and the repaint area stay valid.
								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								// Widened by a page unit plus padding so handle circles and stroke
								// just outside the box are repainted too.
								dirtyRectA.inset(-pageScale - boundsPadding, -pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								// Clamps dirtyRectB in place and returns how far it was pushed
								// back. Offsetting movePoint by that amount keeps the drawn corner
								// inside the page: left 5 with padding 14 gives offset 9, so x 5
								// becomes 14.
								PointF off = clampRectToPage(pageView, dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								// The bar is hidden during the drag; the UP branch shows it again
								// at the final box.
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 2) {// top-center

							if (x != movePoint.x && y != movePoint.y) {
								// Top-center resize: only the top edge follows the finger's y.
								dirtyRectA.set(handleBounds.left, movePoint.y,
										handleBounds.right, handleBounds.bottom);
								dirtyRectB.set(handleBounds.left, y,
										handleBounds.right, handleBounds.bottom);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);

								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 3) {// right-top

							if (x != movePoint.x && y != movePoint.y) {
								// Right-top resize: top follows y and right follows x; left and
								// bottom stay fixed.
								dirtyRectA.set(handleBounds.left, movePoint.y,
										movePoint.x, handleBounds.bottom);
								dirtyRectB.set(handleBounds.left, y, x,
										handleBounds.bottom);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 4) {// right-center

							if (x != movePoint.x && y != movePoint.y) {
								// Right-center resize: only the right edge follows x.
								dirtyRectA.set(handleBounds.left, handleBounds.top,
										movePoint.x, handleBounds.bottom);
								dirtyRectB.set(handleBounds.left, handleBounds.top,
										x, handleBounds.bottom);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 5) {// right-bottom

							if (x != movePoint.x && y != movePoint.y) {
								// Right-bottom resize: right and bottom follow the finger; left
								// and top stay fixed.
								dirtyRectA.set(handleBounds.left, handleBounds.top,
										movePoint.x, movePoint.y);
								dirtyRectB.set(handleBounds.left, handleBounds.top,
										x, y);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 6) {// bottom-center

							if (x != movePoint.x && y != movePoint.y) {
								// Bottom-center resize: only the bottom edge follows y.
								dirtyRectA.set(handleBounds.left, handleBounds.top,
										handleBounds.right, movePoint.y);
								dirtyRectB.set(handleBounds.left, handleBounds.top,
										handleBounds.right, y);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 7) {// left-bottom

							if (x != movePoint.x && y != movePoint.y) {
								// Left-bottom resize: left follows x and bottom follows y.
								dirtyRectA.set(movePoint.x, handleBounds.top,
										handleBounds.right, movePoint.y);
								dirtyRectB.set(x, handleBounds.top,
										handleBounds.right, y);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}
						} else if (activeHandle == 8) {// left-center

							if (x != movePoint.x && y != movePoint.y) {
								// Left-center resize: only the left edge follows x.
								dirtyRectA.set(movePoint.x, handleBounds.top,
										handleBounds.right, handleBounds.bottom);
								dirtyRectB.set(x, handleBounds.top,
										handleBounds.right, handleBounds.bottom);

								dirtyRectA.sort();
								dirtyRectB.sort();
								dirtyRectA.union(dirtyRectB);
								dirtyRectA.inset(-pageScale - boundsPadding,
										-pageScale - boundsPadding);
								Rect rect = PdfUtil.toRect(dirtyRectA);
								pageView.updateBounds(rect);
								PointF off = clampRectToPage(pageView,
										dirtyRectB, padding);
								docView.getReaderView()
										.isRectInPage(pageView.getPageIndex(),
												dirtyRectB);
								if (propertyBar.isShowing()) {
									propertyBar.dismiss();
									propertyBar.update(dirtyRectB);
								}
								movePoint.set(x, y);
								movePoint.offset(off.x, off.y);
							}

						} else if (activeHandle == 9) {
							// Whole-box move: both boxes are translated from the down point, for
							// example bounds 100 to 200 with down x 150 and finger x 180 moves B
							// to 130 to 230.
							dirtyRectA.set(bounds);
							dirtyRectB.set(bounds);

							dirtyRectA.offset(movePoint.x - downPoint.x,
									movePoint.y - downPoint.y);
							dirtyRectB.offset(x - downPoint.x, y - downPoint.y);

							// Clamped before the union so the repaint covers the clamped position;
							// this mode widens by the full handle padding rather than the page
							// unit.
							PointF off = clampRectToPage(pageView, dirtyRectB,
									padding);

							dirtyRectA.union(dirtyRectB);
							dirtyRectA.inset(-padding - boundsPadding, -padding
									- boundsPadding);

							Rect rect = PdfUtil.toRect(dirtyRectA);
							pageView.updateBounds(rect);
							CircleLogger.log("menu", "move : "
									+ dirtyRectB.left + " " + dirtyRectB.top
									+ " " + dirtyRectB.right + " "
									+ dirtyRectB.bottom);
							docView.getReaderView()
									.isRectInPage(pageView.getPageIndex(), dirtyRectB);
							if (propertyBar.isShowing()) {
								propertyBar.dismiss();
								propertyBar.update(dirtyRectB);
							}
							movePoint.set(x, y);
							movePoint.offset(off.x, off.y);

						}
					}

					// Every move during an active gesture is consumed, even when the point did not
					// change.
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The gesture is turned into a box only if it is still on the annotation's page
				// and the annotation is still selected; otherwise state is reset below without
				// consuming the event.
				if (touching
						&& (annot == docView.getReaderView().getDocument()
								.getCurrentAnnot())
						&& pageView.getPageIndex() == annot.getPage().getPageIndex()) {
					RectF bounds = annot.getBBox().toRectF();
					pageView.intersects(bounds);
					// Same half-unit inset as handleBounds at ACTION_DOWN, so the fixed edges line
					// up with the preview.
					bounds.inset(pageScale / 2, pageScale / 2);

					// Each handle branch needs the finger to have moved; mode 9 always derives
					// dragRect from the offset, which is zero when it did not move.
					if ((activeHandle == 1) && !downPoint.equals(movePoint.x, movePoint.y)) { // left_top
						dragRect.set(movePoint.x, movePoint.y, bounds.right,
								bounds.bottom);
					} else if ((activeHandle == 2) && !downPoint.equals(movePoint.x, movePoint.y)) { // top_center
						dragRect.set(bounds.left, movePoint.y, bounds.right,
								bounds.bottom);
					} else if ((activeHandle == 3) && !downPoint.equals(movePoint.x, movePoint.y)) { // right_top
						dragRect.set(bounds.left, movePoint.y, movePoint.x,
								bounds.bottom);
					} else if ((activeHandle == 4) && !downPoint.equals(movePoint.x, movePoint.y)) {// right_center
						dragRect.set(bounds.left, bounds.top, movePoint.x,
								bounds.bottom);
					} else if ((activeHandle == 5) && !downPoint.equals(movePoint.x, movePoint.y)) {// right_bottom
						dragRect.set(bounds.left, bounds.top, movePoint.x,
								movePoint.y);
					} else if ((activeHandle == 6) && !downPoint.equals(movePoint.x, movePoint.y)) {// bottom_center
						dragRect.set(bounds.left, bounds.top, bounds.right,
								movePoint.y);
					} else if ((activeHandle == 7) && !downPoint.equals(movePoint.x, movePoint.y)) {// left_bottom
						dragRect.set(movePoint.x, bounds.top, bounds.right,
								movePoint.y);
					} else if ((activeHandle == 8) && !downPoint.equals(movePoint.x, movePoint.y)) { // left_center
						dragRect.set(movePoint.x, bounds.top, bounds.right,
								bounds.bottom);
					} else if (activeHandle == 9) {
						dragRect.set(bounds);
						dragRect.offset(movePoint.x - downPoint.x,
								movePoint.y - downPoint.y);
					}
					// A gesture without movement leaves the box unchanged: only the bar is shown
					// again and the gesture state is reset.
					if (activeHandle == -1 || downPoint.equals(movePoint.x, movePoint.y)) {
						RectF rf = new RectF(dragRect.left, dragRect.top,
								dragRect.right, dragRect.bottom);
						rf.inset(-pageView.convertScale(1) / 2,
								-pageView.convertScale(1) / 2);
						docView.getReaderView()
								.isRectInPage(pageView.getPageIndex(),
										rf);
						if (propertyBar.isShowing()) {
							propertyBar.update(rf);
						} else {
							propertyBar.show(rf);
						}
						touching = false;
						downPoint.set(0, 0);
						movePoint.set(0, 0);
						activeHandle = -1;
						handleIndex = -1;
						return true;
					}
					// 根据范围修改注释的位置
					RectF rf = new RectF(dragRect.left, dragRect.top,
							dragRect.right, dragRect.bottom);
					// Expanding by half a unit reverses the inset applied above, before the box is
					// converted back through intersectsView.
					rf.inset(-pageView.convertScale(1) / 2,
							-pageView.convertScale(1) / 2);
					DM_RectF rect = new DM_RectF();
					CircleLogger.log("--viewDrawBox", "left : " + rf.left
							+ ",top:" + rf.top + ",right: " + rf.right + ",bottom: " + rf.bottom);
					pageView.intersectsView(rf);
					rect.left = rf.left;
					rect.right = rf.right;
					rect.top = rf.top;
					rect.bottom = rf.bottom;
					// In-memory update only; the undoable commit happens later in setAnnotVisible,
					// when needsRefresh is set.
					modifyAnnotBBox(annot, rect, false, null, false);

					// Converted again for placing the property bar at the new box.
					pageView.intersects(rf);
					docView.getReaderView()
							.isRectInPage(pageView.getPageIndex(), rf);
					if (propertyBar.isShowing()) {
						propertyBar.update(rf);
					} else {
						propertyBar.show(rf);
					}
					// Reset so drawOnPage and drawOnView go back to drawing the stored box.
					touching = false;
					downPoint.set(0, 0);
					movePoint.set(0, 0);
					activeHandle = -1;
					handleIndex = -1;
					return true;
				} else {
					// Not consumed, so other handlers can process the release.
					touching = false;
					downPoint.set(0, 0);
					movePoint.set(0, 0);
					activeHandle = -1;
					handleIndex = -1;
				}
				touching = false;
				break;
			case 101:
				// Selection action: an unselected annotation becomes current and the event is
				// consumed; a selected one consumes it only when hit on its own page.
				touchPoint = new PointF(pointF.x, pointF.y);
				pageView.isPointOnPage(touchPoint);
				pageScale = pageView.convertScale(1);
				handleBounds.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
				pageView.intersects(handleBounds);
				handleBounds.inset(pageScale / 2, pageScale / 2);

				// 判断手否选择当前对象
				if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot()) {
					if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
						return false;
					}
					// 判断是否点击到注释
					if (hitTest(annot, touchPoint)) {
						return true;
					}
				} else {
					AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(annot, true);
					return true;
				}
				break;
			case 100:
				// Play action: an unselected annotation starts playback directly; a selected one
				// only consumes a hit on its own page.
				if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot()) {
					touchPoint = new PointF(pointF.x, pointF.y);
					pageView.isPointOnPage(touchPoint);
					// 判断是否点击到注释
					if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
						return false;
					}
					if (hitTest(annot, touchPoint)) {
						return true;
					}
				} else {
					playAnnotAudio(annot);
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchView(DocView view, MotionEvent e0, MotionEvent e1, int action, PointF pointF) {
		// View-level touches are not handled here.
		return false;
	}

	// Draws the selection outline with resize handles on the page
	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {

		// Draws only the selected annotation on its own page: the box, then handles and dashed
		// outline, then the cover scaled into the box. During a handle drag the box is rebuilt
		// from movePoint; for a move or no gesture it is the stored box shifted by movePoint minus
		// downPoint.
		if (annot == null) {
			return;
		}

		if (currentAnnot != annot) {
			return;
		}
		if (annot.getPage().getPageIndex() != pageView.getPageIndex()) {
			return;
		}

		canvas.save();
		canvas.setDrawFilter(drawFilter);
		float scale = pageView.convertScale(1);
		outlinePaint.setColor(PdfUtil.getDisplayColor(annot.getColor()));
		// One page unit wide, matching the pageScale used in touch handling.
		outlinePaint.setStrokeWidth(scale);
		annotRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
		pageView.intersects(annotRect);
		// Inset by half the stroke so the outer edge of the stroke lies on the box.
		annotRect.inset(scale / 2, scale / 2);
		if (activeHandle == 1) { // left-top
			drawRect.set(movePoint.x, movePoint.y, annotRect.right,
					annotRect.bottom);
		} else if (activeHandle == 2) { // top_center
			drawRect.set(annotRect.left, movePoint.y, annotRect.right,
					annotRect.bottom);
		} else if (activeHandle == 3) { // right_top
			drawRect.set(annotRect.left, movePoint.y, movePoint.x,
					annotRect.bottom);
		} else if (activeHandle == 4) { // right_center
			drawRect.set(annotRect.left, annotRect.top, movePoint.x,
					annotRect.bottom);
		} else if (activeHandle == 5) { // right_bottom
			drawRect.set(annotRect.left, annotRect.top, movePoint.x,
					movePoint.y);
		} else if (activeHandle == 6) { // bottom_center
			drawRect.set(annotRect.left, annotRect.top, annotRect.right,
					movePoint.y);
		} else if (activeHandle == 7) { // left_bottom
			drawRect.set(movePoint.x, annotRect.top, annotRect.right,
					movePoint.y);
		} else if (activeHandle == 8) {// left_center
			drawRect.set(movePoint.x, annotRect.top, annotRect.right,
					annotRect.bottom);
		}

		// Reverses the half-stroke inset for the edges taken from annotRect.
		drawRect.inset(-scale / 2, -scale / 2);
		// With both points reset to (0,0) after a gesture, mode -1 draws the stored box with zero
		// shift.
		if ((activeHandle == 9) || activeHandle == -1) {
			drawRect = annot.getBBox().toRectF();
			pageView.intersects(drawRect);
			float dx = 0, dy = 0;
			dx = movePoint.x - downPoint.x;
			dy = movePoint.y - downPoint.y;
			drawRect.offset(dx, dy);
		}
		canvas.drawRect(drawRect, outlinePaint);
		if (annot == docView.getReaderView().getDocument()
				.getCurrentAnnot()) {
			drawHandles(canvas, drawRect, PdfUtil
					.getDisplayColor(annot.getColor()));
			drawOutline(canvas, drawRect, PdfUtil
					.getDisplayColor(annot.getColor()));
		}

		if (coverIcon != null) {
			// A null source rectangle draws the whole bitmap scaled into the box.
			canvas.drawBitmap(coverIcon, null, drawRect, bitmapPaint);
		}
		canvas.restore();

	}

	// Updates the property bar position to track the selected annotation rect
	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		// Repeats drawOnPage's box calculation in view space on each view draw so the property bar
		// follows the live drag. It returns when the current annotation belongs to another handler
		// or its page has no view.
		DM_Annot annot = AppCore.getInstance().getReadModule()
				.getReaderView().getDocument().getCurrentAnnot();
		if (annot == null || annot.getAnnotHandler() != this) {
			return;
		}

		PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
		if (pageView == null) {
			return;
		}
		currentRect.set(annot.getBBox().toRectF());
		float scale = pageView.convertScale(1);
		pageView.intersects(currentRect);

		docView.isRectInPage(pageView.getPageIndex(), currentRect);
		currentRect.inset(scale / 2, scale / 2);
		if (activeHandle == 1) { // left-top
			selectionRect.left = movePoint.x;
			selectionRect.top = movePoint.y;
			selectionRect.right = currentRect.right;
			selectionRect.bottom = currentRect.bottom;
		} else if (activeHandle == 2) { // top_center
			selectionRect.left = currentRect.left;
			selectionRect.top = movePoint.y;
			selectionRect.right = currentRect.right;
			selectionRect.bottom = currentRect.bottom;
		} else if (activeHandle == 3) { // right_top
			selectionRect.left = currentRect.left;
			selectionRect.top = movePoint.y;
			selectionRect.right = movePoint.x;
			selectionRect.bottom = currentRect.bottom;
		} else if (activeHandle == 4) { // right_center
			selectionRect.left = currentRect.left;
			selectionRect.top = currentRect.top;
			selectionRect.right = movePoint.x;
			selectionRect.bottom = currentRect.bottom;
		} else if (activeHandle == 5) { // right_bottom
			selectionRect.left = currentRect.left;
			selectionRect.top = currentRect.top;
			selectionRect.right = movePoint.x;
			selectionRect.bottom = movePoint.y;
		} else if (activeHandle == 6) { // bottom_center
			selectionRect.left = currentRect.left;
			selectionRect.top = currentRect.top;
			selectionRect.right = currentRect.right;
			selectionRect.bottom = movePoint.y;
		} else if (activeHandle == 7) { // left_bottom
			selectionRect.left = movePoint.x;
			selectionRect.top = currentRect.top;
			selectionRect.right = currentRect.right;
			selectionRect.bottom = movePoint.y;
		} else if (activeHandle == 8) {// left_center
			selectionRect.left = movePoint.x;
			selectionRect.top = currentRect.top;
			selectionRect.right = currentRect.right;
			selectionRect.bottom = currentRect.bottom;
		}

		// Undoes the half-stroke inset, matching drawOnPage.
		selectionRect.inset(-scale / 2, -scale / 2);
		if ((activeHandle == 9) || activeHandle == -1) {
			selectionRect = annot.getBBox().toRectF();
			pageView.intersects(selectionRect);
			float dx = 0, dy = 0;
			dx = movePoint.x - downPoint.x;
			dy = movePoint.y - downPoint.y;
			selectionRect.offset(dx, dy);
		}

		docView.isRectInPage(pageView.getPageIndex(), selectionRect);
		propertyBar.update(selectionRect);
	}

	// Loads and plays the audio file for the given annotation
	private void playAnnotAudio(final DM_Annot annot) {
		// Ignore duplicate requests for the same annotation
		if (pendingAnnot != null && pendingAnnot.getNM() == annot.getNM()) {
			// Repeat requests for the annotation already pending are dropped until hidePlayer or
			// the not-playable branch clears it.
			return;
		}
		// Embedded audio (empty local path) is first extracted into the temp directory by an event
		// and then played; a local path is checked and played directly. Files the media helper
		// cannot play are passed to its open method instead.
		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		if (!doc.canCopy() || !doc.canCopyForAssess()) {
			return;
		}
		pendingAnnot = annot;
		// Shows the progress dialog; each path below sends one more message to dismiss it.
		dialogHandler.sendMessage(new Message());
		final MM_Annot im = (MM_Annot) annot;
		String path = im.getLocalPath();
		if (AppUtil.isEmpty(path)) {
			int fieSize = im.getFileSize();
			// Extraction is refused above 524,288,000 bytes or above the free storage; a 600 MB
			// file dismisses the dialog and returns.
			if (fieSize > maxFileSize || fieSize > SystemHelper.getAvailableStorage()) {
				// dismiss the progress dialog shown above
				dialogHandler.sendMessage(new Message());
				return;
			}

			String extension = im.getFileName();
			// Target is tmpDir, then the annotation NM as a folder, then the stored file name.
			path = getTmpDir() + annot.getNM() + "/";
			File dir = new File(path);
			final String filePath = path + extension;
			// Canonical paths resolve ".." and links, so an NM or file name that would land
			// outside its folder is refused; a name "../x.mp3" resolves one level up and fails the
			// second check.
			if (!isInsideDir(new File(getTmpDir()), dir) || !isInsideDir(dir, new File(filePath))) {
				// dismiss the progress dialog shown above
				dialogHandler.sendMessage(new Message());
				return;
			}
			dir.mkdirs();

			sendAudioEvent(filePath, annot, new DM_Event.EventCallback() {
				public void onEvent(DM_Event _event, boolean success, int errorCode, DM_Page page) {
					AppLog.debug("jdoe", String.format("saveConment %b", success));
					dialogHandler.sendMessage(new Message());
					// A failed extraction only dismisses the dialog.
					if (success) {
						if (audioManager.isPlayable(filePath)) {
							if (audioService != null) {
								// Resets any earlier track before loading the new file.
								audioService.reset();
							}

							playAudio(filePath);
						} else {
							// Cleared so the same annotation can be requested again after the file
							// has been handed off.
							pendingAnnot = null;
							audioManager.open(docView.getHost().getActivity(),
									filePath);
						}
					}
				}
			});
		} else {
			// dismiss the progress dialog shown above
			dialogHandler.sendMessage(new Message());
			// Missing or unreadable local files show a toast and stop.
			File file = new File( path);
			if (!file.exists() || !file.canRead()) {
				AppCore.getInstance().getToast().showToast(R.string.rv_document_open_failed);
				return;
			}

			if (audioManager.isPlayable(path)) {
				playAudio(path);
			} else {
				audioManager.open(docView.getHost().getActivity(),
						path);
			}
		}
	}

	// Returns whether the file resolves to the base directory or a location below it
	private boolean isInsideDir(File base, File file) {
		// Appending the separator keeps a sibling such as base/ab from matching base/a; the base
		// itself also counts as inside. An IOException while resolving counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = file.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Sends an event that saves the annotation's audio to the given path
	public void sendAudioEvent(String filePath, DM_Annot annot, DM_Event.EventCallback eventCallback) {
		// Asks the "Screen" tool to write this annotation's audio to filePath, sent as key 1 of
		// the event data; the result comes back through eventCallback.
		MM_Event event = new MM_Event();
		event.mType = 4;
		event.mPageIndex = annot.getPage().getPageIndex();
		event.mNM = annot.getNM();
		event.mDatas = new AppParams();
		event.mDatas.setValue(1, filePath);

		docView.getToolManager().sendEvent(2, "Screen", event, docView.getReaderView().getDocument(), eventCallback);

	}

	// Sends a Modify event to update annotation bounds, with optional undo recording
	public void modifyAnnotBBox(final DM_Annot annot, DM_RectF newRect,
			boolean sync,  final AppParams eventParams, boolean flush) {

		// Two modes. With flush it sends an undoable modify event carrying the annotation's media
		// path, cover, file name, extension and the new box, and on success notifies the page,
		// marks the document modified and repaints the whole page view. Without flush it only sets
		// the box and modified date in memory and raises needsRefresh.
		if (flush) {
			final DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
			final DM_Page page = annot.getPage();
			// The page is retained while the event is sent and released afterward; the callback
			// takes and releases its own reference.
			page.retain();
			MM_ModifyUndoItem undoItem = new MM_ModifyUndoItem();
			undoItem.setCurrentValue(annot);
			MM_Annot myAnnot = (MM_Annot) annot;
			undoItem.mPath = myAnnot.getPath();
			undoItem.mCoverPath = myAnnot.getCoverPath();
			undoItem.mFileName = myAnnot.getFileName();
			undoItem.mExtension = myAnnot.getExtensionName();

			undoItem.mBBox = newRect;
			MM_ModifyEvent event = new MM_ModifyEvent(undoItem);
			docView.getToolManager().sendEvent(2, "Screen", event, doc, sync, new DM_Event.EventCallback() {
				public void onEvent(DM_Event _event, boolean success, int errorCode, DM_Page page) {
					if (success) {
						page.retain();
						page.javaAnnotModified(annot, eventParams);
						docView.getReaderView().getDocument().setModified(true);
						PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
						if (pageView != null) {
							RectF rectf = new RectF();
							rectf.set(0, 0, pageView.getWidth(), pageView.getHeight());
							Rect rect = PdfUtil.toRect(rectf);
							pageView.renderRect(rect, true, false, null);
						}
						page.release();
					}
				}
			});
			page.release();
		}
		else {
			annot.setBBox(newRect);
			annot.setModifiedDate(PdfUtil.currentDate());

			needsRefresh = true;
		}
	}

	// Sends a Delete event to remove the annotation, with optional callback
	public void deleteAnnot(final DM_Annot annot, final Boolean isRefresh, boolean sync, final DM_Event.EventCallback eventCallback,final  AppParams eventParams) {
		// Clears the selection without a refresh, then sends an undoable delete event with the
		// annotation's media details. On success it removes the annotation from the page, marks
		// the document modified with a full rather than incremental save, and repaints the old
		// box. eventCallback is forwarded whether or not deletion succeeded.
		final DM_Document doc = AppCore.getInstance().getReadModule()
				.getReaderView().getDocument();
		if (annot == doc.getCurrentAnnot()) {
			doc.setCurrentAnnot(null, false);
		}
		final DM_Page page = annot.getPage();
		page.retain();
		MM_DeleteUndoItem undoItem = new MM_DeleteUndoItem();
		undoItem.setCurrentValue(annot);
		MM_Annot myAnnot = (MM_Annot) annot;
		undoItem.mPath = myAnnot.getPath();
		undoItem.mCoverPath = myAnnot.getCoverPath();
		undoItem.mFileName = myAnnot.getFileName();
		undoItem.mExtension = myAnnot.getExtensionName();
		MM_DeleteEvent event = new MM_DeleteEvent(undoItem);
		docView.getToolManager().sendEvent(2, "Screen", event, doc, sync, new DM_Event.EventCallback() {
			public void onEvent(DM_Event _event, boolean success, int errorCode, DM_Page page) {

				page.retain();
				if (success) {
					page.removeJavaAnnot(annot,eventParams);
					doc.setModified(true);
					doc.setSaveIncrement(false);
					isRefresh.booleanValue();
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView()
							.getPageView(annot.getPage().getPageIndex());
					if (pageView != null) {
						RectF rect = annot.getBBox().toRectF();
						pageView.intersects(rect);
						pageView.renderRect(PdfUtil.toRect(rect), true, false, null);
					}
				}
				if(eventCallback != null){
					eventCallback.onEvent(_event,success,errorCode,page);
				}
				page.release();
			}
		});
		page.release();
	}

	// Shows the playback view and plays the given audio file
	private void playAudio(final String audioFile) {
		// Runs on the UI thread because it changes views. It shows the player, loads the file,
		// sizes the seek bar to the duration in milliseconds and starts polling; any exception
		// hides the player again.
		AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
			public void run() {
				AppLog.debug("jdoe", "playAudio");
				playerView.setVisibility(View.VISIBLE);
				try {
					audioService.load(audioFile);

					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(0);
					totalTimeView.setText(formatTime(audioService.getDuration()));
					handler.post(progressUpdater);
					audioService.load(null);
					playButton.setImageResource(R.drawable._60000_mp_pause_selector);
				} catch (Exception e) {
					AppLog.debug("jdoe", "playAudio exception~");
					e.printStackTrace();
					playerView.setVisibility(View.GONE);
				}
			}
		});
	}

	// Hide and reset the audio player
	public void hidePlayer() {
		// Requires initPlayerView to have run. Clearing pendingAnnot lets the same annotation be
		// played again.
		if (audioService != null) {
			audioService.reset();
		}
		playerView.setVisibility(View.GONE);
		pendingAnnot = null;
	}

	@Override
	public int handleEvent(int type, AppParams appParams1, AppParams appParams2) {
		// No event types are handled; 0 is returned for all.
		return 0;
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		// Accepts every annotation passed to it.
		return true;
	}

	@Override
	public String getName() {
		// Same tool name used in every sendEvent call in this class.
		return "Screen";
	}

	@Override
	public void onDocEvent(int eventType, AnnotProperties properties, boolean sync, boolean success, DM_Event.EventCallback callback, AppParams appParams) {

	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean success, boolean sync, DM_Event.EventCallback callback, AppParams appParams) {

	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean sync, boolean success, DM_Event.EventCallback callback, AppParams appParams) {

	}

	// Inflates the audio player view and wires up its controls
	private void initPlayerView() {
		// Adds a 260 by 100 dp player to the host content view, centered at the bottom and
		// starting hidden, and wires its controls to the bound service.
		AppLog.debug("jdoe", "media player init.");

		ViewGroup parent = docView.getHost().getContentView();

		playerView = View.inflate(context, R.layout._60000_read_mp_view, null);

		int width = AppCore.getInstance().getDisplay().dp2px(260);
		int height = AppCore.getInstance().getDisplay().dp2px(100);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		/* Show in the center at the bottom */
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Pads use the toolbar height plus 16 dp as the bottom margin, phones a fixed 110 dp.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		/* Bottom margin differs between pad and phone layouts */
		if (AppCore.getInstance().getDisplay().isPad()) {
			params.setMargins(0, 0, 0, (int) AppResource.getDimension("ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad) + AppCore.getInstance().getDisplay().dp2px(16));
		} else {
			params.setMargins(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(110));
		}
		parent.addView(playerView, params);
		playerView.setVisibility(View.GONE);
		pastTimeView = (TextView) playerView.findViewById(R.id.media_player_pasttime);
		totalTimeView = (TextView) playerView.findViewById(R.id.media_player_totaltime);
		playButton = (ImageView) playerView.findViewById(R.id.media_player_play);
		slowButton = (ImageView) playerView.findViewById(R.id.media_player_slow);
		speedButton = (ImageView) playerView.findViewById(R.id.media_player_speed);
		stopButton = (ImageView) playerView.findViewById(R.id.media_player_stop);
		seekBar = (SeekBar) playerView.findViewById(R.id.media_player_seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		// wire up button actions
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between pause and resume; resume seeks to the current position first and
				// swaps the icon before calling load.
				if (audioService.isPlaying()) {
					playButton.setImageResource(R.drawable._60000_mp_play_selector);
					audioService.pause();
				} else {
					playButton.setImageResource(R.drawable._60000_mp_pause_selector);
					audioService.seekTo(audioService.getPosition());
					try {
						audioService.load(null);
					} catch (Exception e) {
						AppLog.debug("jdoe", "playAudio exception 2 ~");
						e.printStackTrace();
					}
				}
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePlayer();
			}
		});
		slowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// rewind
				int newPos = audioService.getPosition() - seekStepMillis;
				// Rewind clamps at zero: position 3000 minus 5000 gives 0.
				if (newPos < 0) newPos = 0;
				audioService.seekTo(newPos);
			}
		});
		speedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// fast forward
				int newPos = audioService.getPosition() + seekStepMillis;
				// Fast-forward clamps at the duration: position 58000 plus 5000 in a 60000 track
				// gives 60000.
				if (newPos > audioService.getDuration()) newPos = audioService.getDuration();
				audioService.seekTo(newPos);
			}
		});
	}

	// Formats millisecond duration as "MM:SS"
	public static String formatTime(long duration) {
		// Minutes are truncated and the leftover seconds rounded: 125400 ms gives 2 minutes and
		// 5.4 rounded to 5, so "02:05". Values under 10 get a leading zero and larger ones keep
		// every digit, so 6,000,000 ms gives "100:00".
		long millis = duration;
		long minutes = millis / 1000 / 60;
		long seconds = Math.round(millis % (1000 * 60) / 1000.0f);

		String time = "";
		time += minutes < 10 ? "" + "0" + minutes : minutes;
		time += ":";
		time += seconds < 10 ? "0" + seconds : seconds;

		return time;
	}

	// ---- Cover icon loading ----

	// Sends an event that loads the annotation's cover image into the given path
	private void sendPlayEvent(MM_Annot annot, String _coverPath, final DM_Event.EventCallback callback) {
		// Asks the "Screen" tool to load the annotation's cover image, with key 1 of the event
		// data naming the target path. Only successful results reach callback, so after a failure
		// coverIcon keeps the null set at selection.
		MM_Event event = new MM_Event();
		event.mType = 5;
		event.mPageIndex = annot.getPage().getPageIndex();
		event.mNM = annot.getNM();

		event.mDatas = new AppParams();
		event.mDatas.setValue(1, _coverPath);

		docView.getToolManager().sendEvent(2, "Screen", event,
				docView.getReaderView().getDocument(), new DM_Event.EventCallback() {
					public void onEvent(DM_Event _event, boolean success, int errorCode, DM_Page page) {
						if (success) {
							if (null != callback) {
								callback.onEvent(_event, success, errorCode, page);
							}
						}
					}
				});

	}

	// ---- Drawing helpers ----

	// Draw the eight resize handles (circles) around the annotation
	private void drawHandles(Canvas canvas, RectF rect, int color) {
		// Each handle is filled white first, then stroked in the annotation color at handleRadius.
		PointF[] pts = getHandlePoints(rect);

		dotPaint.setStrokeWidth(strokeWidth);

		for (PointF pt : pts) {
			dotPaint.setColor(Color.WHITE);
			dotPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(pt.x, pt.y, handleRadius, dotPaint);

			dotPaint.setColor(color);
			dotPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(pt.x, pt.y, handleRadius, dotPaint);
		}
	}

	// Computes the eight handle center points around the sorted bounding rect
	private PointF[] getHandlePoints(RectF rect) {
		// Sorts the passed rectangle in place, so callers see it normalized. Points lie outside
		// the box by handleRadius plus half the stroke, clockwise from left-top; a box from 100 to
		// 200 with radius 5 and stroke 2 gives left-top (94,94) and top-center (150,94).
		rect.sort();
		tmpRectF.set(rect);
		tmpRectF.inset(-handleRadius - strokeWidth / 2, -handleRadius - strokeWidth / 2);
		PointF[] results = new PointF[8];

		results[0] = new PointF(tmpRectF.left, tmpRectF.top);
		results[1] = new PointF((tmpRectF.right + tmpRectF.left) / 2, tmpRectF.top);
		results[2] = new PointF(tmpRectF.right, tmpRectF.top);
		results[3] = new PointF(tmpRectF.right, (tmpRectF.bottom + tmpRectF.top) / 2);

		results[4] = new PointF(tmpRectF.right, tmpRectF.bottom);
		results[5] = new PointF((tmpRectF.right + tmpRectF.left) / 2, tmpRectF.bottom);
		results[6] = new PointF(tmpRectF.left, tmpRectF.bottom);
		results[7] = new PointF(tmpRectF.left, (tmpRectF.bottom + tmpRectF.top) / 2);

		return results;
	}

	// Draws lines connecting adjacent handles to form an outline
	private void drawOutline(Canvas canvas, RectF rect, int color) {
		// Each segment is shortened by handleRadius at both ends so the dashed line stops at the
		// circle edges instead of crossing them.
		PointF[] pts = getHandlePoints(rect);
		handlePaint.setStrokeWidth(strokeWidth);
		handlePaint.setColor(color);

		handlePath.reset();
		addSegment(handlePath, pts[0].x + handleRadius, pts[0].y, pts[1].x - handleRadius, pts[1].y);
		addSegment(handlePath, pts[1].x + handleRadius, pts[1].y, pts[2].x - handleRadius, pts[2].y);
		addSegment(handlePath, pts[2].x, pts[2].y + handleRadius, pts[3].x, pts[3].y - handleRadius);
		addSegment(handlePath, pts[3].x, pts[3].y + handleRadius, pts[4].x, pts[4].y - handleRadius);
		addSegment(handlePath, pts[4].x - handleRadius, pts[4].y, pts[5].x + handleRadius, pts[5].y);
		addSegment(handlePath, pts[5].x - handleRadius, pts[5].y, pts[6].x + handleRadius, pts[6].y);
		addSegment(handlePath, pts[6].x, pts[6].y - handleRadius, pts[7].x, pts[7].y + handleRadius);
		addSegment(handlePath, pts[7].x, pts[7].y - handleRadius, pts[0].x, pts[0].y + handleRadius);
		canvas.drawPath(handlePath, handlePaint);
	}

	// Adds a line segment to the given path
	private void addSegment(Path path, float x1, float y1, float x2, float y2) {
		// Each segment is its own subpath, so no joins are drawn between them.
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
	}

	// Returns the handle index (1-8) under the touch point, or -1
	private int hitHandle(RectF rect, float x, float y) {
		// The loop does not stop at the first match, so where boxes overlap on a small rectangle
		// the later handle wins: with a 10-pixel-wide box a point in both left-top and top-center
		// returns 2.
		CircleLogger.log("ctrl", "x :" + x + "  y :" + y);
		PointF[] pts = getHandlePoints(rect);
		RectF tmp = new RectF();
		int handleIndex = -1;
		for (int i = 0; i < pts.length; i++) {
			PointF pt = pts[i];
			tmp.set(pt.x, pt.y, pt.x, pt.y);
			tmp.inset(-hitSlop, -hitSlop);
			CircleLogger.log("ctrl", "left :" + tmp.left + "  top :" + tmp.top + " right :" + tmp.right + " bottom :" + tmp.bottom);
			if (tmp.contains(x, y)) {
				handleIndex = i + 1;
			}
		}
		return handleIndex;
	}

	// Clamps the rect to page bounds and returns the offset correction needed
	private PointF clampRectToPage(PageView pageView, RectF rect, float padding) {
		// Except in move mode the box is first widened by half a unit. Each edge is then checked
		// against the padding and moved back inside, and the shift is recorded; a right or bottom
		// correction replaces any left or top one. For width 1000, padding 14 and right 995 the
		// offset is -9 and right becomes 986.
		if (activeHandle != 9) {
			rect.inset(-pageScale / 2, -pageScale / 2);
		}

		float xOffset = 0;
		float yOffset = 0;
		// The int cast truncates, so a left edge of 13.7 reads as 13 and is clamped when the
		// padding is 14.
		if ((int) rect.left < padding) {
			xOffset = rect.left * -1 + padding;
			rect.left = padding;
		}
		if ((int) rect.top < padding) {
			yOffset = rect.top * -1 + padding;
			rect.top = padding;
		}
		if ((int) rect.right > (pageView.getWidth() - padding)) {
			xOffset = (pageView.getWidth() - rect.right - padding);
			rect.right = (pageView.getWidth() - padding);
		}
		if ((int) rect.bottom > (pageView.getHeight() - padding)) {
			yOffset = (pageView.getHeight() - rect.bottom - padding);
			rect.bottom = (pageView.getHeight() - padding);
		}
		offsetPoint.set(xOffset, yOffset);
		return offsetPoint;
	}
}
