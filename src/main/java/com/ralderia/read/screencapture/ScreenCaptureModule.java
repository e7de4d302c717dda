/*
 * Lets the reader select a rectangle of the displayed document and either save it to the device
 * gallery or share it as a JPEG. A menu button opens a full-screen capture view that holds a
 * bitmap snapshot of the document view, with a smaller translucent overlay view on top where the
 * user drags out or adjusts the selection. The overlay writes its normalized selection into the
 * shared crop fields every time it draws. The save and share paths cut that region out of the
 * preview's drawing cache, write a file and then remove the views. Document, lifecycle and key
 * listeners set whether the menu button is enabled, lock or restore orientation, and close the
 * capture on back press or when a different document opens.
 */
package com.ralderia.read.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Module hooked into the app core. loadModule must run before any document event arrives, because
 * the listeners below use menuItem, and only loadModule creates it.
 */
public class ScreenCaptureModule implements AppModule {
    /**
     * Display name of the document most recently opened, set in onDocOpened.
     */
    private String docPath;
    /**
     * Copy of docPath taken on each page-range insertion. onDocOpened compares the new name
     * against it to tell that a different document has been opened.
     */
    private String lastDocPath;

    @Override
    public boolean loadModule() {
        AppCore.getInstance().getReadModule().registerLifecycleListener(this.activityListener);
        AppCore.getInstance().getReadModule().registerActivityListener(this.activityEventListener);
        AppCore.getInstance().getEventManager().registerDocEventListener(this.documentListener);
        MenuManager m = AppCore.getInstance().getReadModule().getMainFrame().getMainMenu();
        // Group 1 is added only when it is absent, so a group that already exists is reused rather
        // than added a second time.
        if (m.getGroup(1) == null) {
            m.addGroup(new MenuGroupItem(AppCore.getInstance().getAppContext(), 1, AppResource.getString("rd_menu_file", R.string.rd_menu_file)));
        }
        // Button id 6 in group 1 starts the capture flow. The document listeners later enable or
        // disable it.
        this.menuItem = new MenuButton(AppCore.getInstance().getAppContext(), 6, AppResource.getString("rd_snapshot_screencapture", R.string.rd_snapshot_screencapture), null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton b) {
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_FILE_SCREENCAPTURE");
                // 14 is ActivityInfo.SCREEN_ORIENTATION_LOCKED. It holds the current orientation
                // during selection, because the overlay size and crop offsets are worked out from
                // the screen size at the moment the view is built.
                AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(14);
                AppCore.getInstance().getReadModule().getMainFrame().hideMoreMenu();
                ScreenCaptureModule.this.showCaptureView();
                AppCore.getInstance().getToast().showToast(AppResource.getResourceString(AppResource.R2.string, "rd_snapshot_screencapture_choosearea", R.string.rd_snapshot_screencapture_choosearea));
            }
        });
        m.addButton(1, this.menuItem);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Removes exactly the three listeners that loadModule registered.
        AppCore.getInstance().getReadModule().unregisterLifecycleListener(this.activityListener);
        AppCore.getInstance().getReadModule().unregisterActivityListener(this.activityEventListener);
        AppCore.getInstance().getEventManager().unregisterDocEventListener(this.documentListener);
        return true;
    }

    /**
     * Recomputes the capture button's enabled state on each read-state change, but only while a
     * document is present. It is registered on page-range insertion and removed once a document
     * has loaded.
     */
    private ReadStateListener pageListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int fromState, int toState) {
            if (AppCore.getInstance().getReadModule().getDocViewer().getDoc() != null) {
                // Disabled when the file descriptor's page field is 3, when the document does not
                // allow copying, or when the app's copy permission is off. All three checks must
                // pass to enable the button.
                if (AppCore.getInstance().getReadModule().getDocViewer().getDoc().getFileDescriptor().page == 3 || !AppCore.getInstance().getReadModule().getDocViewer().getDoc().canCopy() || !AppCore.getInstance().getRDPermissions().isCopyEnabled()) {
                    ScreenCaptureModule.this.menuItem.setEnabled(false);
                } else {
                    ScreenCaptureModule.this.menuItem.setEnabled(true);
                }
            }
        }
    };
    /**
     * Assigned in loadModule and null before then, so pageListener and documentListener rely on
     * the module already being loaded.
     */
    private MenuButton menuItem;

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {
        }

        @Override
        public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {
            // Records the current name as the previous one, so a later onDocOpened with a
            // different name can remove a stale capture view.
            ScreenCaptureModule.this.lastDocPath = ScreenCaptureModule.this.docPath;
            // After registering pageListener, the same enable check runs at once, so the button is
            // correct before the first state change.
            AppCore.getInstance().getReadModule().registerStateChangeListener(ScreenCaptureModule.this.pageListener);
            if (AppCore.getInstance().getReadModule().getDocViewer().getDoc().getFileDescriptor().page == 3 || !AppCore.getInstance().getReadModule().getDocViewer().getDoc().canCopy() || !AppCore.getInstance().getRDPermissions().isCopyEnabled()) {
                ScreenCaptureModule.this.menuItem.setEnabled(false);
            } else {
                ScreenCaptureModule.this.menuItem.setEnabled(true);
            }
        }

        @Override
        public void onDocLoaded(DM_Document doc) {
            // Stops following read-state changes once the document has finished loading.
            AppCore.getInstance().getReadModule().unregisterStateChangeListener(ScreenCaptureModule.this.pageListener);
        }

        @Override
        public void onDocOpened(DocumentSettings docSetting) {
            ScreenCaptureModule.this.docPath = docSetting.displayName;
            // Teardown happens only when a previous name exists, it differs from the new one, and
            // a capture view is showing. Example: lastDocPath "a.pdf", new name "b.pdf" and
            // capture open → both views removed. Reopening "a.pdf" keeps the view.
            if (!(ScreenCaptureModule.this.lastDocPath == null || ScreenCaptureModule.this.lastDocPath.equals(ScreenCaptureModule.this.docPath) || ScreenCaptureModule.this.captureView == null)) {
                ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.captureView);
                ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.overlay);
                ScreenCaptureModule.this.captureView = null;
                ScreenCaptureModule.this.overlay = null;
            }
        }
    };
    private LifecycleListener activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreate(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStart(Activity activity) {

        }

        @Override
        public void onActivityResume(Activity activity) {

        }

        @Override
        public void onActivityRestart(Activity activity) {
            // While the capture view exists, records whether the screen is wider than it is tall,
            // for onActivityStop to use.
            if (ScreenCaptureModule.this.captureView != null) {
                if (AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight()) {
                    ScreenCaptureModule.this.landscape = true;
                } else {
                    ScreenCaptureModule.this.landscape = false;
                }
            }
        }

        @Override
        public void onActivityPause(Activity activity) {

        }

        @Override
        public void onActivityStop(Activity activity) {
            // 0 is SCREEN_ORIENTATION_LANDSCAPE and 1 is SCREEN_ORIENTATION_PORTRAIT. While
            // capture is open, this pins the activity to the orientation last stored in landscape.
            if (ScreenCaptureModule.this.captureView != null) {
                if (ScreenCaptureModule.this.landscape) {
                    AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(0);
                } else {
                    AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(1);
                }
            }
        }
    };
    private ActivityListener activityEventListener = new DefaultActivityListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Handles only a first, non-repeated press of key code 4 (KEYCODE_BACK) while capture
            // is open. Every other case returns false, so the key goes on to other handlers.
            if (keyCode != 4 || event.getRepeatCount() != 0 || ScreenCaptureModule.this.captureView == null) {
                return false;
            }
            // Same teardown as the close button: clears the selection, removes both views from the
            // container and nulls them. Then -1 (SCREEN_ORIENTATION_UNSPECIFIED) releases the
            // orientation lock set when capture started. Returning true consumes the back press.
            ScreenCaptureModule.this.hasSelection = false;
            ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.captureView);
            ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.overlay);
            ScreenCaptureModule.this.captureView = null;
            ScreenCaptureModule.this.overlay = null;
            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(-1);
            return true;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration configuration) {
            super.onConfigurationChanged(activity, configuration);
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            super.onLanguageChanged(activity);
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return super.onPrepareOptionsMenu(activity);
        }

        @Override
        public void onUserInteraction(Activity activity) {
            super.onUserInteraction(activity);
        }
    };
    /**
     * Root of the inflated capture layout. Every teardown path sets it back to null, and the
     * listeners treat null as "capture closed".
     */
    private View captureView;
    private View docView;
    /**
     * Static root layout of the main frame, assigned in showCaptureView. Every teardown removes
     * views from it, so showCaptureView must have run first.
     */
    private static RelativeLayout screenContainer;
    private ImageView previewImage;
    private CaptureOverlayView overlay;
    private ImageView closeImage;
    private ImageView closeCircle;
    private ImageView fullscreenImage;
    private ImageView fullscreenCircle;
    private ImageView shareImage;
    private ImageView shareCircle;
    private ImageView saveImage;
    private ImageView saveCircle;
    /**
     * Screen width read when the capture view is built. It sizes the overlay margins and maps crop
     * offsets back to screen x in save and share.
     */
    private float screenWidth;
    // Selected area relative to the preview image
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    /**
     * Orientation flag set on activity restart, or when sharing on a wide screen, and read by
     * onActivityStop.
     */
    private boolean landscape;
    private RelativeLayout fullscreenLayout;
    private RelativeLayout closeLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout saveLayout;

    /**
     * Builds the capture UI on the main thread through the main handler, so it may be called from
     * any thread. Fields are assigned inside the posted Runnable, so they are still unset right
     * after this method returns.
     */
    public void showCaptureView() {
        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ScreenCaptureModule.this.captureView = View.inflate(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), R.layout._30800_rd_screen_capture_view, null);
                ScreenCaptureModule.screenContainer = AppCore.getInstance().getReadModule().getMainFrame().getRootLayout();
                // Both views start out filling the root layout. The overlay is then shrunk by the
                // margins below.
                RelativeLayout.LayoutParams captureViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ScreenCaptureModule.this.screenWidth = AppCore.getInstance().getDisplay().getScreenWidth();
                Rect frame = new Rect();
                AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int visibleBottom = frame.bottom;
                // handleMargin is twice the overlay's handleRadius (r), the same inset the overlay
                // keeps between its edges and its clamp bounds.
                int handleMargin = AppCore.getInstance().getDisplay().dp2px(5.0f) * 2;
                // The margins leave exactly the size CaptureOverlayView computes for itself:
                // screenWidth/10 − 2r left and right, and 4/45 and 1/9 (5/45) of the visible
                // bottom minus 2r above and below. Example: width 1080, visible bottom 1800, r 15
                // → margins 78, 130, 78, 170, leaving 924×1500, which equals 1080·4/5+60 by
                // 1800·4/5+60.
                overlayLP.setMargins(((int) ScreenCaptureModule.this.screenWidth) / 10 - handleMargin, ((visibleBottom * 4) / 45) - handleMargin, ((int) ScreenCaptureModule.this.screenWidth) / 10 - handleMargin, (visibleBottom / 9) - handleMargin);
                ScreenCaptureModule.screenContainer.addView(ScreenCaptureModule.this.captureView, captureViewLP);
                // The capture view consumes every touch, so the document beneath does not react
                // while a selection is made.
                ScreenCaptureModule.this.captureView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                ScreenCaptureModule.this.previewImage = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_cutscreen);
                ScreenCaptureModule.this.previewImage.setImageBitmap(null);
                // The snapshot is taken here, so the preview and any later crop show the document
                // as it looked when capture started.
                ScreenCaptureModule.this.previewImage.setImageBitmap(ScreenCaptureModule.this.captureDocument());
                ScreenCaptureModule.this.previewImage.setEnabled(false);
                ScreenCaptureModule.this.previewImage.setClickable(false);
                // Added after the capture view, so it draws above it in the RelativeLayout. Its
                // translucent background covers its area until a selection exists.
                ScreenCaptureModule.this.overlay = new CaptureOverlayView(AppCore.getInstance().getAppContext());
                ScreenCaptureModule.this.overlay.setBackgroundColor(Color.parseColor("#40666666"));
                ScreenCaptureModule.screenContainer.addView(ScreenCaptureModule.this.overlay, overlayLP);
                ScreenCaptureModule.this.closeImage = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_close);
                ScreenCaptureModule.this.closeCircle = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_close_background_circle);
                ScreenCaptureModule.this.closeLayout = (RelativeLayout) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_close_RL);
                ScreenCaptureModule.this.closeImage.setClickable(true);
                ScreenCaptureModule.this.fullscreenImage = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_fullscreen);
                ScreenCaptureModule.this.fullscreenLayout = (RelativeLayout) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_fullscreen_RL);
                ScreenCaptureModule.this.fullscreenCircle = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_fullscreen_background_circle);
                ScreenCaptureModule.this.fullscreenImage.setClickable(true);
                ScreenCaptureModule.this.shareImage = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_share);
                ScreenCaptureModule.this.shareCircle = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_share_background_circle);
                ScreenCaptureModule.this.shareLayout = (RelativeLayout) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_share_RL);
                ScreenCaptureModule.this.shareImage.setClickable(true);
                ScreenCaptureModule.this.saveImage = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_save);
                ScreenCaptureModule.this.saveCircle = (ImageView) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_save_background_circle);
                ScreenCaptureModule.this.saveLayout = (RelativeLayout) ScreenCaptureModule.this.captureView.findViewById(R.id.read_screen_capture_save_RL);
                ScreenCaptureModule.this.saveImage.setClickable(true);
                ScreenCaptureModule.this.closeImage.setImageResource(R.drawable._30800_rd_snap_screenshot_close_selector);
                ScreenCaptureModule.this.fullscreenImage.setImageResource(R.drawable._30800_rd_snap_screenshot_fullscreen_selector);
                // Share and save start with the "pressed" drawables. The touch handler and the
                // full-screen button switch them to the selector drawables once there is a
                // selection, and save or share without a selection switches them back.
                ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_pressed);
                ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_pressed);
                // Tablets get a different background-circle drawable; otherwise the four buttons
                // are set up the same way.
                if (AppCore.getInstance().getDisplay().isPad()) {
                    ScreenCaptureModule.this.closeCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle_ipad);
                    ScreenCaptureModule.this.fullscreenCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle_ipad);
                    ScreenCaptureModule.this.shareCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle_ipad);
                    ScreenCaptureModule.this.saveCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle_ipad);
                } else {
                    ScreenCaptureModule.this.closeCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle);
                    ScreenCaptureModule.this.fullscreenCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle);
                    ScreenCaptureModule.this.shareCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle);
                    ScreenCaptureModule.this.saveCircle.setImageResource(R.drawable._30800_rd_snap_screenshot_circle);
                }
                // The image, background circle and enclosing layout of each button all use one
                // listener that dispatches on view id, so a tap on any part of a button reaches
                // the same case.
                ScreenCaptureModule.this.closeImage.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.fullscreenImage.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.shareImage.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.saveImage.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.closeCircle.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.fullscreenCircle.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.shareCircle.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.saveCircle.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.closeLayout.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.fullscreenLayout.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.shareLayout.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
                ScreenCaptureModule.this.saveLayout.setOnClickListener(ScreenCaptureModule.this.buttonClickListener);
            }
        });
    }

    /**
     * Snapshots the document display view through its drawing cache. createBitmap runs before
     * destroyDrawingCache, because destroying the cache releases the bitmap that getDrawingCache
     * returned.
     */
    public Bitmap captureDocument() {
        this.docView = AppCore.getInstance().getReadModule().getDocViewer().getDisplayView();
        this.docView.setDrawingCacheEnabled(true);
        this.docView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(this.docView.getDrawingCache());
        this.docView.destroyDrawingCache();
        return bitmap;
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that AppUtil.isRepeatedClick flags are dropped, so a quick second tap does not
            // run an action, such as writing a file, twice.
            if (!AppUtil.isRepeatedClick()) {
                switch (v.getId()) {
                    case R.id.read_screen_capture_close_RL:
                    case R.id.read_screen_capture_close_background_circle:
                    case R.id.read_screen_capture_close:
                        // Close: removes both views, clears the selection and releases the
                        // orientation lock (-1, unspecified).
                        ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.captureView);
                        ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.overlay);
                        ScreenCaptureModule.this.hasSelection = false;
                        ScreenCaptureModule.this.captureView = null;
                        ScreenCaptureModule.this.overlay = null;
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(-1);
                        return;
                    case R.id.read_screen_capture_fullscreen_RL:
                    case R.id.read_screen_capture_fullscreen_background_circle:
                    case R.id.read_screen_capture_fullscreen:
                        ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_selector);
                        ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_selector);
                        // Full screen selects the whole clamp area, from (2r, 2r) to (viewWidth −
                        // 2r, viewHeight − 2r). These are the same bounds the touch handler clamps
                        // to, giving cropX = cropY = 0 and cropWidth = viewWidth − 4r.
                        // setSelection does not redraw, hence the invalidate.
                        ScreenCaptureModule.this.overlay.setSelection(new Rect(AppCore.getInstance().getDisplay().dp2px(5.0f) * 2, AppCore.getInstance().getDisplay().dp2px(5.0f) * 2, ScreenCaptureModule.this.overlay.getViewWidth() - (AppCore.getInstance().getDisplay().dp2px(5.0f) * 2), ScreenCaptureModule.this.overlay.getViewHeight() - (AppCore.getInstance().getDisplay().dp2px(5.0f) * 2)));
                        ScreenCaptureModule.this.hasSelection = true;
                        ScreenCaptureModule.this.overlay.invalidate();
                        return;
                    case R.id.read_screen_capture_share_RL:
                    case R.id.read_screen_capture_share_background_circle:
                    case R.id.read_screen_capture_share:
                        // Releases the orientation lock whether or not a selection existed and the
                        // share went ahead.
                        ScreenCaptureModule.this.shareCapture();
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(-1);
                        return;
                    case R.id.read_screen_capture_save_RL:
                    case R.id.read_screen_capture_save_background_circle:
                    case R.id.read_screen_capture_save:
                        ScreenCaptureModule.this.saveCapture();
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().setRequestedOrientation(-1);
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * True once the selection has non-zero width and height, set on touch up/cancel or by full
     * screen. Save and share act only while it is true, and every teardown resets it.
     */
    private boolean hasSelection;

    /**
     * With a selection, writes the crop to the gallery, shows a toast and closes the capture.
     * Without one, it only resets the share/save drawables and capture stays open. In both cases
     * it ends by reporting the selection rectangle for the current page to the event manager.
     */
    public void saveCapture() {
        if (hasSelection) {
            saveToGallery();
            hasSelection = false;
            AppCore.getInstance().getToast().showToast(AppResource.getResourceString(AppResource.R2.string, "rd_snapshot_screencapture_texteditdialog_text_save", R.string.rd_snapshot_screencapture_texteditdialog_text_save));
            screenContainer.removeView(captureView);
            screenContainer.removeView(overlay);
            captureView = null;
            overlay = null;
        } else {
            shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_pressed);
            saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_pressed);
        }
        DM_RectF rect = new DM_RectF();
        // Maps crop offsets back to screen coordinates. The overlay's left edge sits at
        // screenWidth/10 − 2r and cropX = selection left − 2r, so screenWidth/10 + cropX is the
        // selection's screen x. Example: width 1080, cropX 50 → left 158. Top mirrors the
        // overlay's top margin, using getVisibleHeight in place of the visible frame's bottom.
        float left = screenWidth / 10.0F + cropX;
        float top = AppCore.getInstance().getDisplay().getVisibleHeight() * 4 / 45 + cropY;
        rect.set(left, top, cropWidth + left, cropHeight + top);
        AppCore.getInstance().getEventManager().updatePageRect(AppCore.getInstance().getReadModule().getDocViewer().getDoc(), AppCore.getInstance().getReadModule().getDocViewer().getCurrentPageIndex(), rect);
    }

    /**
     * Writes the selected crop to a JPEG and hands it to the share manager. The capture views are
     * removed only when the share callback reports success. As in saveCapture, the selection
     * rectangle is reported for the current page in every case.
     */
    public void shareCapture() {
        this.previewImage.setDrawingCacheEnabled(true);
        this.previewImage.buildDrawingCache();
        if (hasSelection) {
            // Only ever sets landscape to true here, when the screen is wider than it is tall.
            if (AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight()) {
                landscape = true;
            }
            // Files go into an "Image" folder under the storage root. The folder is created if
            // missing, and each file is named after the current time in milliseconds plus ".jpg".
            File imageDir = new File(new File(AppCore.getInstance().getStorageHelper().getRootPath()), "Image");
            if (!imageDir.exists()) {
                imageDir.mkdir();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            File imageFile = new File(imageDir, fileName);
            try {
                FileOutputStream stream = new FileOutputStream(imageFile);
                // With a zero crop width nothing is compressed, so the file stays empty. If the
                // crop would run past the preview's bottom, the height is cut to height − cropY −
                // 1. Example: preview 1500, cropY 100, cropHeight 1450 → 1399.
                if (cropWidth != 0) {
                    if (cropY + cropHeight > this.previewImage.getHeight()) {
                        cropHeight = this.previewImage.getHeight() - cropY - 1;
                    }
                    // cropX and cropY must be non-negative, and the region must fit inside the
                    // cache bitmap, or createBitmap throws IllegalArgumentException. Only the
                    // height is adjusted above. The JPEG is written at quality 100.
                    Bitmap.createBitmap(this.previewImage.getDrawingCache(), cropX, cropY, cropWidth, cropHeight)
                            .compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }
                stream.flush();
                stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String absolutePath = imageFile.getAbsolutePath();
            // The callback runs only after the share attempt; on success it performs the same
            // teardown as the close button, except for the orientation reset, which the click
            // handler already did.
            AppCore.getInstance().getShareManager().shareFile(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), absolutePath, new MediaScanner.NoOpShareCallback() {
                @Override
                public void result(boolean success) {
                    if (success) {
                        ScreenCaptureModule.this.hasSelection = false;
                        ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.captureView);
                        ScreenCaptureModule.screenContainer.removeView(ScreenCaptureModule.this.overlay);
                        ScreenCaptureModule.this.captureView = null;
                        ScreenCaptureModule.this.overlay = null;
                    }
                }
            });
        } else {
            shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_pressed);
            saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_pressed);
        }
        DM_RectF rect = new DM_RectF();
        float left = this.screenWidth / 10.0F + cropX;
        float top = AppCore.getInstance().getDisplay().getVisibleHeight() * 4 / 45 + cropY;
        rect.set(left, top, cropWidth + left, cropHeight + top);
        AppCore.getInstance().getEventManager().updatePageRect(AppCore.getInstance().getReadModule().getDocViewer().getDoc(), AppCore.getInstance().getReadModule().getDocViewer().getCurrentPageIndex(), rect);
    }

    /**
     * Same file writing as shareCapture, followed by registering the file with MediaStore and
     * asking the media scanner to scan the storage root.
     */
    private void saveToGallery() {
        previewImage.setDrawingCacheEnabled(true);
        previewImage.buildDrawingCache();
        String rootPath = AppCore.getInstance().getStorageHelper().getRootPath();
        Context context = AppCore.getInstance().getAppContext();
        File imageDir = new File(new File(AppCore.getInstance().getStorageHelper().getRootPath()), "Image");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(imageDir, fileName);
        try {
            FileOutputStream stream = new FileOutputStream(imageFile);
            if (cropWidth != 0) {
                if (cropY + cropHeight > previewImage.getHeight()) {
                    cropHeight = previewImage.getHeight() - cropY - 1;
                }
                Bitmap.createBitmap(previewImage.getDrawingCache(), cropX, cropY, cropWidth, cropHeight).compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Inserts the written file into MediaStore images, with the file name as the title and
            // "Test" as the description. A missing file only logs a stack trace.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(), fileName, "Test");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + rootPath)));
    }

    @Override
    public String getName() {
        return "ScreenCapture";
    }

    /**
     * Selection overlay. It keeps two corner points (start and end) in its own coordinates, clamps
     * them to a 2r inset from each edge, and draws the tint, border and four handles. It pushes
     * the normalized rectangle into the module's crop fields on every draw.
     */
    class CaptureOverlayView extends View {
        // 0: drawing a new selection, 1-4: dragging a corner handle
        private int dragMode;
        /**
         * start and end are opposite corners and are not ordered: start may lie right of or below
         * end, and onDraw sorts them. All four at zero means no selection yet.
         */
        private int startX;
        private int startY;
        private int endX;
        private int endY;
        /**
         * Clamp bounds, recomputed on every touch event from the view size and handle radius.
         */
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;
        /**
         * Touch position of the last down press on an existing selection, used only for the corner
         * hit test.
         */
        private int touchX;
        private int touchY;
        private Rect selectionRect = new Rect(0, 0, 0, 0);
        private Paint maskPaint = new Paint();
        private Paint borderPaint = new Paint();
        private Paint handleFillPaint = new Paint();
        private Paint handleStrokePaint = new Paint();
        /**
         * Handle radius r. Twice this value is the inset used by the clamp bounds, the crop
         * offsets and the parent's margins.
         */
        private int handleRadius = AppCore.getInstance().getDisplay().dp2px(5.0F);
        /**
         * 4/5 of the screen width plus 4r. Example: 1080 px and r 15 → 924.
         */
        private int viewWidth = AppCore.getInstance().getDisplay().getScreenWidth() * 4 / 5 + handleRadius * 4;
        private int viewHeight;

        public CaptureOverlayView(Context context) {
            super(context);
            Rect rect = new Rect();
            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Height uses the visible frame's bottom, the same value the parent's vertical margins
            // use, so the two sizes agree. Example: 1800 and r 15 → 1500.
            viewHeight = rect.bottom * 4 / 5 + handleRadius * 4;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        /**
         * Sets both corners and the crop fields directly without redrawing; the caller must
         * invalidate.
         */
        public void setSelection(Rect rect) {
            selectionRect.set(rect.left, rect.top, rect.right, rect.bottom);
            startX = selectionRect.left;
            startY = selectionRect.top;
            endX = selectionRect.right;
            endY = selectionRect.bottom;
            // Subtracting 2r makes the offset count from the overlay's inner edge rather than its
            // outer one, so a selection starting at the clamp bound gives crop offset 0.
            ScreenCaptureModule.this.cropX = selectionRect.left - handleRadius * 2;
            ScreenCaptureModule.this.cropY = selectionRect.top - handleRadius * 2;
            ScreenCaptureModule.this.cropWidth = selectionRect.right - selectionRect.left;
            ScreenCaptureModule.this.cropHeight = selectionRect.bottom - selectionRect.top;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(Color.parseColor("#40666666"));
            maskPaint.setAntiAlias(true);
            maskPaint.setDither(true);
            maskPaint.setStrokeWidth(5.0F);
            handleStrokePaint.setStyle(Paint.Style.STROKE);
            handleStrokePaint.setColor(Color.parseColor("#FF3D97FC"));
            handleStrokePaint.setAntiAlias(true);
            handleStrokePaint.setDither(true);
            handleStrokePaint.setStrokeWidth(5.0F);
            handleFillPaint.setStyle(Paint.Style.FILL);
            handleFillPaint.setColor(-1);
            handleFillPaint.setAntiAlias(true);
            handleFillPaint.setDither(true);
            handleFillPaint.setStrokeWidth(5.0F);
            // Until some corner coordinate is non-zero, only the translucent background shows.
            // After that, the background turns fully transparent and the tint is drawn only inside
            // the clipped selection rectangle.
            if (startX != 0 || startY != 0 || endX != 0 || endY != 0) {
                setBackgroundColor(Color.parseColor("#00000000"));
                // Normalize the selection so that left <= right and top <= bottom
                if (endX < startX) {
                    if (endY < startY) {
                        selectionRect.set(endX, endY, startX, startY);
                    } else {
                        selectionRect.set(endX, startY, startX, endY);
                    }
                } else if (endY < startY) {
                    selectionRect.set(startX, endY, endX, startY);
                } else {
                    selectionRect.set(startX, startY, endX, endY);
                }
                // The crop fields are refreshed on each draw, so they always match the last drawn
                // selection, which is what save and share read.
                ScreenCaptureModule.this.cropX = selectionRect.left - handleRadius * 2;
                ScreenCaptureModule.this.cropY = selectionRect.top - handleRadius * 2;
                ScreenCaptureModule.this.cropWidth = selectionRect.right - selectionRect.left;
                ScreenCaptureModule.this.cropHeight = selectionRect.bottom - selectionRect.top;
                canvas.clipRect(selectionRect);
                canvas.drawRect(new RectF(0.0F, 0.0F, viewWidth, viewHeight), maskPaint);
                // Restoring drops the selection clip, so the border and handles can draw on and
                // outside the selection edge.
                canvas.restore();
                canvas.save();
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(Color.parseColor("#FF3D97FC"));
                borderPaint.setAntiAlias(true);
                borderPaint.setDither(true);
                borderPaint.setStrokeWidth(5.0F);
                canvas.drawRect(selectionRect, borderPaint);
                // Handles are drawn at the raw start and end coordinates, which are the four
                // corners whichever way round the points are.
                canvas.drawCircle(startX, startY, handleRadius, handleFillPaint);
                canvas.drawCircle(startX, startY, handleRadius, handleStrokePaint);
                canvas.drawCircle(startX, endY, handleRadius, handleFillPaint);
                canvas.drawCircle(startX, endY, handleRadius, handleStrokePaint);
                canvas.drawCircle(endX, startY, handleRadius, handleFillPaint);
                canvas.drawCircle(endX, startY, handleRadius, handleStrokePaint);
                canvas.drawCircle(endX, endY, handleRadius, handleFillPaint);
                canvas.drawCircle(endX, endY, handleRadius, handleStrokePaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Example: viewWidth 924 and r 15 → x is clamped to [30, 894].
            minX = handleRadius * 2;
            maxX = viewWidth - handleRadius * 2;
            minY = handleRadius * 2;
            maxY = viewHeight - handleRadius * 2;
            // Action codes follow MotionEvent: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL. Every branch
            // returns true so the gesture keeps coming to this view.
            switch (event.getAction()) {
                case 0:
                    // With no selection, DOWN starts a new one in mode 0 at the touch point,
                    // clamped into bounds. Example: a touch at x = 10 with minX 30 starts at x =
                    // 30.
                    if (startX == 0 && startY == 0 && endX == 0 && endY == 0) {
                        dragMode = 0;
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        if (startX <= minX || startX >= maxX || startY <= minY || startY >= maxY) {
                            if (startX <= minX) {
                                startX = minX;
                            }
                            if (startX >= maxX) {
                                startX = maxX;
                            }
                            if (startY <= minY) {
                                startY = minY;
                            }
                            if (startY >= maxY) {
                                startY = maxY;
                            }
                        }
                    } else {
                        // Otherwise the corners are hit-tested within 100 px on both axes in order
                        // 1 to 4, and a later match overwrites an earlier one. On a small
                        // selection where several corners are in range, the bottom-right wins over
                        // the others. If none match, dragMode keeps the value from the previous
                        // gesture.
                        touchX = (int) event.getX();
                        touchY = (int) event.getY();
                        if (Math.abs(touchX - startX) <= 100.0F && Math.abs(touchY - startY) <= 100.0F) {
                            dragMode = 1;
                        }
                        if (Math.abs(touchX - startX) <= 100.0F && Math.abs(touchY - endY) <= 100.0F) {
                            dragMode = 2;
                        }
                        if (Math.abs(touchX - endX) <= 100.0F && Math.abs(touchY - startY) <= 100.0F) {
                            dragMode = 3;
                        }
                        if (Math.abs(touchX - endX) <= 100.0F && Math.abs(touchY - endY) <= 100.0F) {
                            dragMode = 4;
                        } else {
                            AppLog.debug("test", "dialog");
                        }
                    }
                    return true;
                case 1:
                case 3:
                    // The finger's final position goes to the corner coordinates picked by
                    // dragMode, clamped the same way as during MOVE.
                    if (dragMode == 0) {
                        endX = (int) event.getX();
                        endY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    if (dragMode == 1) {
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        if (startX <= minX) {
                            startX = minX;
                        }
                        if (startX >= maxX) {
                            startX = maxX;
                        }
                        if (startY <= minY) {
                            startY = minY;
                        }
                        if (startY >= maxY) {
                            startY = maxY;
                        }
                    }
                    if (dragMode == 2) {
                        startX = (int) event.getX();
                        endY = (int) event.getY();
                        if (startX <= minX) {
                            startX = minX;
                        }
                        if (startX >= maxX) {
                            startX = maxX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    if (dragMode == 3) {
                        endX = (int) event.getX();
                        startY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (startY <= minY) {
                            startY = minY;
                        }
                        if (startY >= maxY) {
                            startY = maxY;
                        }
                    }
                    if (dragMode == 4) {
                        endX = (int) event.getX();
                        endY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    // A selection counts only when both width and height are non-zero. A tap
                    // without moving leaves start equal to end, which clears hasSelection and
                    // greys out share and save.
                    if (startX != endX && startY != endY) {
                        ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_selector);
                        ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_selector);
                        ScreenCaptureModule.this.hasSelection = true;
                    } else {
                        ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_pressed);
                        ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_pressed);
                        ScreenCaptureModule.this.hasSelection = false;
                    }
                    return true;
                case 2:
                    // The icons here are chosen from the coordinates before this event is applied;
                    // hasSelection is not changed during a move.
                    if (startX != endX && startX != startY && startX != endY && endX != startY && endX != endY && startY != endY) {
                        ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_selector);
                        ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_selector);
                    } else {
                        ScreenCaptureModule.this.shareImage.setImageResource(R.drawable._30800_rd_snap_screenshot_share_pressed);
                        ScreenCaptureModule.this.saveImage.setImageResource(R.drawable._30800_rd_snap_screenshot_save_pressed);
                    }
                    // Mode 0 and mode 4 move the end corner, 1 moves the start corner, 2 moves
                    // startX and endY, and 3 moves endX and startY, each clamped into bounds.
                    if (dragMode == 0) {
                        endX = (int) event.getX();
                        endY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    if (dragMode == 1) {
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        if (startX <= minX) {
                            startX = minX;
                        }
                        if (startX >= maxX) {
                            startX = maxX;
                        }
                        if (startY <= minY) {
                            startY = minY;
                        }
                        if (startY >= maxY) {
                            startY = maxY;
                        }
                    }
                    if (dragMode == 2) {
                        startX = (int) event.getX();
                        endY = (int) event.getY();
                        if (startX <= minX) {
                            startX = minX;
                        }
                        if (startX >= maxX) {
                            startX = maxX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    if (dragMode == 3) {
                        endX = (int) event.getX();
                        startY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (startY <= minY) {
                            startY = minY;
                        }
                        if (startY >= maxY) {
                            startY = maxY;
                        }
                    }
                    if (dragMode == 4) {
                        endX = (int) event.getX();
                        endY = (int) event.getY();
                        if (endX >= maxX) {
                            endX = maxX;
                        }
                        if (endX <= minX) {
                            endX = minX;
                        }
                        if (endY >= maxY) {
                            endY = maxY;
                        }
                        if (endY <= minY) {
                            endY = minY;
                        }
                    }
                    // Redraws, which also refreshes the crop fields from the new corners.
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }
    }
}
