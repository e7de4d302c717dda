/*
 * Runs a timed page-turn mode on top of the reader: a change reported by the property bar for
 * property 9 saves the current read mode, switches to mode 7, hides the host toolbars, shows this
 * module's own top bar and bottom progress overlay, and starts a background counting thread. That
 * thread raises progressValue by one per sleep of at least a millisecond until it reaches
 * maxValue, mirrors it on the progress bar, then posts a next-page turn to the app handler and
 * starts over. The add and reduce buttons change maxValue in steps of 10000 within 20000 to
 * 100000. The back item or the Back key clears running, hides the controls and restores the saved
 * mode. Views and the property listener are set up each time a document opens, so that must happen
 * before the mode can start.
 */
package com.ralderia.read.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocView.DocumentListener;
import com.ralderia.doc.DocView.PageListener;
import com.ralderia.doc.DocView.TouchListener;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.BaseBarImpl;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class AutoFlipModule implements AppModule {
    private AppCore                 app;
    private ReaderCore              reader;
    private Context                 context;
    private PropertyBar             propertyBar;
    /**
     * Holds the latest counting thread; startFlipThread makes a new one on every start and nothing
     * here joins or interrupts it.
     */
    private Thread flipThread;
    /**
     * Ticks counted toward the next page turn; scaled when maxValue changes so the bar keeps the
     * same fraction.
     */
    private int                     progressValue;
    /**
     * Ticks per page, 60000 on every start and moved only by the add and reduce buttons between
     * 20000 and 100000.
     */
    private int                     maxValue;
    /**
     * Read by the counting thread and by each posted page turn; clearing it ends both loops after
     * the current sleep and cancels any turn still queued.
     */
    private boolean                 running;
    /**
     * Read mode in force before auto flip began, put back by the back item and the Back key.
     */
    private int                     previousMode;

    private ITB_BaseItem backItem;
    private ITB_BaseItem titleItem;

    private ITB_BaseBar             toolBar;
    private View                    overlayView;
    private ProgressBar             progressBar;
    private ImageView               addIcon;
    private LinearLayout            addLayout;
    private ImageView               reduceIcon;
    private LinearLayout            reduceLayout;
    private TextView                addText;
    private TextView                reduceText;

    /**
     * Static, so it is shared by all instances; it gates the Back key handling, the tap toggle and
     * the re-showing of controls on page changes.
     */
    public static boolean           autoFlipActive = false;

    @Override
    public boolean loadModule() {
        app = AppCore.getInstance();
        reader = app.getReadModule();
        context = app.getAppContext();
        propertyBar = reader.getHost().getPropertyBar();
        // Two separate page listeners are added: scrollListener restarts the count, pageListener
        // re-shows the controls.
        reader.getReaderView().addPageListener(scrollListener);
        reader.getReaderView().addDocumentListener(documentListener);
        reader.registerKeyListener(activityListener);
        reader.getReaderView().addTouchListener(touchListener);
        reader.getReaderView().addPageListener(pageListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Removes the same five listeners loadModule added; the property listener and the added
        // views are left in place.
        reader.getReaderView().removePageListener(scrollListener);
        reader.getReaderView().removeDocumentListener(documentListener);
        reader.unregisterKeyListener(activityListener);
        reader.getReaderView().removeTouchListener(touchListener);
        reader.getReaderView().removePageListener(pageListener);
        return true;
    }

    private DocumentListener            documentListener    = new DocumentListener() {
        @Override
        public void onDocumentOpened(DM_Document document) {
            // Views are rebuilt for each opened document because onDocumentClosed takes the top
            // bar out of the root layout.
            initViews();
            // Registered here rather than in loadModule because propertyListener uses overlayView
            // and toolBar, which exist only after initViews.
            registerPropertyListener();
        }

        @Override
        public void onDocumentClosed(DM_Document document) {
            reader.getHost().getRootLayout().removeView(toolBar.getContentView());
        }
    };

    private void initViews() {
        // Any exception while inflating or attaching views is logged and swallowed, so fields
        // assigned after the failing step keep their previous values.
        try {

            toolBar = new BaseBarImpl(context);

            overlayView = View.inflate(reader.getHost().getActivity(), R.layout._50300_zaltero_autoread_progressbar, null);
            addIcon = (ImageView) overlayView.findViewById(R.id.ml_iv_autoflip_add);
            reduceIcon = (ImageView) overlayView.findViewById(R.id.ml_iv_autoflip_reduce);
            addText = (TextView) overlayView.findViewById(R.id.ml_tv_autoflip_add);
            reduceText = (TextView) overlayView.findViewById(R.id.ml_tv_autoflip_reduce);

            // Large screens get 40 dp icons and 24 dp labels; other screens get 36 dp and 20 dp.
            if (AppCore.getInstance().getDisplay().isLargeScreen()) {
                addIcon.setMaxHeight(AppCore.getInstance().getDisplay().dpToPx(40.0F));
                reduceIcon.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(40.0F));
                addText.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(24.0F));
                reduceText.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(24.0F));
            } else {
                addIcon.setMaxHeight(AppCore.getInstance().getDisplay().dpToPx(36.0F));
                reduceIcon.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(36.0F));
                addText.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(20.0F));
                reduceText.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(20.0F));
            }

            // Giving the overlay a click listener makes it clickable, so taps on its empty area
            // stop at the overlay instead of reaching the page below.
            overlayView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramAnonymousView) {
                }
            });
            progressBar = ((ProgressBar) overlayView.findViewById(R.id._50300_autoflip_progressBar));
            addLayout = ((LinearLayout) overlayView.findViewById(R.id.ml_ll_autoflip_add));
            reduceLayout = ((LinearLayout) overlayView.findViewById(R.id.ml_ll_autoflip_reduce));
            backItem = new ToolbarItem(context);
            titleItem = new ToolbarItem(context);

            setupToolbarItems();
            setupClickListeners();

            // Back arrow then title, both in the left-top slot, so the back item sits first.
            toolBar.addView(backItem, ITB_BaseBar.TB_Position.Position_LT);
            toolBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);
            toolBar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            overlayView.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
            // The root layout is given RelativeLayout params: the top bar is pinned to the parent
            // top and the overlay to the parent bottom.
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            reader.getHost().getRootLayout().addView(toolBar.getContentView(), topParams);
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            reader.getHost().getRootLayout().addView(overlayView, bottomParams);

            // Both stay hidden until propertyListener reports a value change and shows them.
            toolBar.getContentView().setVisibility(View.INVISIBLE);
            overlayView.setVisibility(View.INVISIBLE);
        } catch (Exception localException) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + localException.getMessage());
            localException.printStackTrace();
        }
    }

    private void setupToolbarItems() {
        backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
        titleItem.setText(AppResource.getStringRes(context, "rd_autoflip_topbar_title", R.string.rd_autoflip_topbar_title));
        // The title dimension is read in pixels and converted back to dp before being passed to
        // setTextSize.
        titleItem.setTextSize(AppCore.getInstance().getDisplay().pxToDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.ux_text_height_title)));
        titleItem.setTextColorResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
    }

    private void setupClickListeners() {

        // Faster flipping: shorten the time per page, keeping the relative progress
        addLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Allowed only while maxValue is above 20000 and at most 100000. Example: max
                // 60000 with progress 30000 gives f = 50000/60000 ≈ 0.833, so progress becomes
                // 25000 of 50000, still halfway.
                if (maxValue <= 100000 && maxValue > 20000) {
                    float f = (maxValue - 10000) * 1.0F / (maxValue * 1.0F);
                    progressValue = (int) (progressValue * f);
                    maxValue -= 10000;
                    // Reaching 20000 disables and greys the add control, since another step would
                    // go below the minimum.
                    if (maxValue == 20000) {
                        addIcon.setEnabled(false);
                        addText.setTextColor(Color.parseColor("#a7a7a7"));
                    }
                    // Any step faster makes a slower step possible again, so the reduce control is
                    // re-enabled.
                    reduceIcon.setEnabled(true);
                    reduceText.setTextColor(Color.parseColor("#000000"));
                    progressBar.setMax(maxValue);
                    progressBar.setProgress(progressValue);
                }
            }
        });

        // Slower flipping: lengthen the time per page, keeping the relative progress
        reduceLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Allowed only from 20000 up to below 100000. Example: max 60000 with progress
                // 30000 gives f = 70000/60000 ≈ 1.167, so progress becomes 35000 of 70000.
                if (maxValue < 100000 && maxValue >= 20000) {
                    float f = (maxValue + 10000) * 1.0F / (maxValue * 1.0F);
                    progressValue = (int) (progressValue * f);
                    maxValue += 10000;
                    // Reaching 100000 disables and greys the reduce control at the upper limit.
                    if (maxValue == 100000) {
                        reduceIcon.setEnabled(false);
                        reduceText.setTextColor(Color.parseColor("#a7a7a7"));
                    }
                    addIcon.setEnabled(true);
                    addText.setTextColor(Color.parseColor("#000000"));
                    progressBar.setMax(maxValue);
                    progressBar.setProgress(progressValue);
                }
            }
        });

        // Ends auto flip the same way as the Back key in activityListener; keep the two in step
        // when changing either.
        backItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                overlayView.setVisibility(View.INVISIBLE);
                toolBar.getContentView().setVisibility(View.INVISIBLE);
                try {
                    reader.getHost().showToolbars();
                } catch (Exception localException) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + localException.getMessage());
                    localException.printStackTrace();
                }
                autoFlipActive = false;

                progressBar.setProgress(0);

                // Stops the counting thread after its current tick; a page turn already posted
                // sees running false and does nothing.
                running = false;

                // Puts back the mode saved in propertyListener before mode 7 was set.
                reader.setReadMode(previousMode);
            }
        });
    }

    private PageListener                scrollListener      = new PageListener() {
        @Override
        public void onPageSelected(int pageIndex) {
        }

        @Override
        public void onPageRangeChanged(int first, int last) {
            // Whenever the visible range spans more than one page, the count for the current page
            // restarts from zero.
            if (first != last)
                progressValue = 0;
        }

        @Override
        public void onPageChanged(int oldPageIndex) {
        }
    };

    private void registerPropertyListener() {
        propertyBar.addPropertyChangeListener(propertyListener);
    }

    private PropertyBar.PropertyChangeListener propertyListener = new PropertyBar.PropertyChangeListener() {
        @Override
        public int getSupportedProperty() {
            // Only notifications for property 9 are meant for this listener.
            return 9;
        }

        @Override
        public void onValueChanged(int id, Object value) {
            // Neither id nor value is checked; any notification starts the mode, saving the
            // current read mode first so it can be restored on exit.
            previousMode = reader.getReadMode();
            autoFlipActive = true;
            reader.setReadMode(7);
            reader.getHost().hideToolbars();
            overlayView.setVisibility(View.VISIBLE);
            toolBar.getContentView().setVisibility(View.VISIBLE);
            // Each start resets the speed to 60000 ticks, dropping earlier add or reduce steps.
            maxValue = 60000;
            progressBar.setMax(maxValue);
            startFlipThread();
        }

        @Override
        public void onValueChangeFinished() {
        }
    };

    private void startFlipThread() {
        // Set before the thread starts so its outer loop is entered on the first check.
        running = true;
        flipThread = new Thread(new Runnable() {
            public void run() {
                while (AutoFlipModule.this.running) {
                    // Initialize the progress
                    progressValue = 0;
                    // Each pass sleeps at least one millisecond, so 60000 ticks take at least 60
                    // seconds before a page turn.
                    while (progressValue < maxValue && running) {

                        // On the last page the progress stays at zero
                        if (AppCore.getInstance().getReadModule().getReaderView().getDocument() != null && AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount() == AppCore.getInstance().getReadModule().getReaderView().getCurrentPage() + 1) {
                            progressBar.setProgress(0);
                        } else {
                            progressBar.setProgress(progressValue);
                        }

                        try {
                            // Paces the ticks; an interrupt is only printed and the loop carries
                            // on.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        progressValue += 1;
                    }
                    // The turn is posted to the app's handler so gotoNextPage runs there rather
                    // than on the counting thread; running is checked again in case the mode ended
                    // meanwhile.
                    AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {
                        public void run() {
                            if (running) {
                                AppCore.getInstance().getReadModule().getReaderView().gotoNextPage(true);
                            }
                        }
                    });
                }
            }
        });
        flipThread.start();
    }

    private ActivityEventListener       activityListener    = new DefaultActivityListener() {
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
        }

        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            super.onConfigurationChanged(activity, newConfig);
        }

        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent paramKeyEvent) {
            // Handles only the first Back press, not key repeats, and only while auto flip is
            // active; it returns false either way, so this listener never reports the key as
            // handled.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (paramKeyEvent.getRepeatCount() == 0) && autoFlipActive) {
                overlayView.setVisibility(View.INVISIBLE);
                toolBar.getContentView().setVisibility(View.INVISIBLE);
                try {
                    reader.getHost().showToolbars();
                } catch (Exception localException) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + localException.getMessage());
                    localException.printStackTrace();
                }

                progressBar.setProgress(0);

                running = false;

                autoFlipActive = false;
                reader.setReadMode(previousMode);
                return false;
            }
            return false;
        }

        public void onLanguageChanged(Activity activity) {
            super.onLanguageChanged(activity);
        }

        public boolean onPrepareOptionsMenu(Activity activity) {
            return super.onPrepareOptionsMenu(activity);
        }

        public void onUserInteraction(Activity activity) {
            super.onUserInteraction(activity);
        }
    };

    private TouchListener               touchListener       = new TouchListener() {
        public boolean onConsumeTouch(MotionEvent event) {
            return false;
        }

        public void onTouchDown(MotionEvent event) {

        }

        public boolean onInterceptTouch(MotionEvent event) {
            // A touch-down while active flips both controls between visible and invisible; false
            // is returned in every case, so the touch is never intercepted.
            if (autoFlipActive) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (overlayView.getVisibility() == View.VISIBLE) {
                            overlayView.setVisibility(View.INVISIBLE);
                            toolBar.getContentView().setVisibility(View.INVISIBLE);
                        } else {
                            overlayView.setVisibility(View.VISIBLE);
                            toolBar.getContentView().setVisibility(View.VISIBLE);
                        }
                }
                return false;
            }
            return false;
        }
    };

    private PageListener                pageListener        = new PageListener() {
        @Override
        public void onPageSelected(int pageIndex) {
        }

        @Override
        public void onPageRangeChanged(int firstVisiablePageIndex, int lastVisiablePageIndex) {
            // Keep the auto-flip controls shown while pages change
            if (autoFlipActive) {
                // This also re-shows controls a tap had hidden whenever the visible page range
                // changes.
                overlayView.setVisibility(View.VISIBLE);
                toolBar.getContentView().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageChanged(int oldPageIndex) {
        }
    };

    @Override
    public String getName() {
        return "AutoFlip";
    }
}
