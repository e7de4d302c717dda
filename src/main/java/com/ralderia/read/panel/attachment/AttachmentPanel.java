/*
 * Builds and runs a side panel that lists a PDF's file attachments, kept as items tied to a page
 * and items not tied to any page. When the panel tab is activated with a document open, it asks
 * the attachment annotation module for the page-less attachments. It then walks the pages one at a
 * time through asynchronous page callbacks, storing each page's items in a page-indexed map and
 * posting them to a handler that appends them to a flat list. A random tag in mHandleTag is
 * captured when loading starts; page range insertion or removal replaces it and clears the lists,
 * so callbacks from the older chain see a mismatch and stop. Annotation listeners then add or
 * remove single items, turning a page position into a flat list index for the adapter.
 */
package com.ralderia.read.panel.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentAnnotModule;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.AbstractDocumentListener;
import com.ralderia.app.event.DocumentListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.ReadStateListener;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.panel.PanelTab;
import com.ralderia.view.panel.ViewCallback;
import com.microsoft.aad.adal.Logger;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Panel module whose lists, loadStage and mHandleTag are shared between the panel tab, the page
 * callbacks, uiHandler and the document and annotation listeners; loadModule must run first
 * because it creates the adapter and the views they all touch.
 */
public class AttachmentPanel implements AppModule {
    private Context mContext;
    private PanelManager mPanelManager;
    private ReaderCore mReader;
    private ViewCallback tabItem;
    private RelativeLayout mRootView;
    private FrameLayout mTopBarLayout;
    private RelativeLayout mTopLayout;
    private TextView mTopTitle;
    private ImageView mCloseImage;
    private TextView mAddImage;
    private LinearLayout mListLayout;
    private ListView mListView;
    private TextView emptyView;
    private AttachmentAdapter mAdapter;
    /**
     * Set when an ACTION_DOWN was consumed only to clear a row selection, so the UP or CANCEL that
     * ends the same gesture is consumed too.
     */
    private boolean mIsTouched = false;
    //members for asynco loading
    private int loadStage;
    /**
     * Page index to the FileAttachment items found on that page, filled strictly in page order
     * from 0 by loadPageAttachments. Keys therefore run from 0 without gaps, and size() equals the
     * number of pages loaded so far; countItemsThrough, isEmpty and onAnnotAdded depend on this.
     */
    private SparseArray<ArrayList<AttachmentItem>> mPagedAnnotList = new SparseArray<>();
    /**
     * Flat list of all paged items in page order, built by appending each page's list as uiHandler
     * receives it. An item's position here is the item count of earlier pages plus its index on
     * its own page.
     */
    private ArrayList<AttachmentItem> mDisplayedAnnotList = new ArrayList<>();
    /**
     * Items not tied to a page: those delivered by loadCallback, those added through the add
     * button, and those onAnnotAdded reports with isPageAnnot false.
     */
    private ArrayList<AttachmentItem> mUnpagedAnnotList = new ArrayList<>();
    private int displayState;

    /**
     * Values for loadStage. NOT_LOADING lets onActivated start a load, loadAttachments sets
     * LOADING, and the page chain sets LOADED when it passes the last page or finds the document
     * closed.
     */
    private final int STAGE_NOT_LOADING = 0;
    private final int STAGE_LOADING = 1;
    private final int STAGE_LOADED = 2;

    /**
     * The adapter is created before buildView, because buildView attaches it to the list view;
     * deleteListener is a field initializer, so it already exists here. Always returns true.
     */
    @Override
    public boolean loadModule() {
        mReader = AppCore.getInstance().getReadModule();
        mPanelManager = mReader.getHost().getPanelManager();
        this.mContext = AppCore.getInstance().getAppContext();
        mAdapter = new AttachmentAdapter(mContext, deleteListener);
        // The adapter receives the displayed paged list and the unpaged list; removeUnpagedAnnot
        // offsets unpaged positions by the paged count, so unpaged rows follow the paged rows.
        mAdapter.setData(mDisplayedAnnotList, mUnpagedAnnotList);

        //pdf add and remove fileattachment annot listener.
        AppCore.getInstance().getEventManager().registerAnnotListener(annotListener);
        // buildView registers the panel tab, so mContext, mAdapter and mPanelManager must already
        // be set at this point.
        buildView();
        AppCore.getInstance().getEventManager().registerDocListener(documentListener);

        //register key listener
        mReader.registerKeyListener(activityListener);

        //register state listener
        mReader.registerPageListener(toolListener);

        AppCore.getInstance().getEventManager().registerDocListener(docListener);

        return true;
    }

    /**
     * Removes the tab and unregisters the listeners that loadModule registered itself; always
     * returns true.
     */
    @Override
    public boolean unloadModule() {
        mPanelManager.removePanel(tabItem);
        AppCore.getInstance().getEventManager().unregisterListener(annotListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
        mReader.unregisterKeyListener(activityListener);
        mReader.unregisterPageListener(toolListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(docListener);
        return true;
    }

    /**
     * Inflates the top bar from a layout and builds the body in code: a centered empty-state text
     * with a list inside a vertical LinearLayout on top of it. Both are wrapped in a PanelTab and
     * registered. The empty view starts visible and is hidden by the first code path that finds an
     * item.
     */
    private void buildView() {
        mTopBarLayout = (FrameLayout) LayoutInflater.from(AppCore.getInstance().getAppContext()).inflate
                (AppResource.resolveResourceId(AppResource.R2.layout, "_50200_panel_attachment_topbar",
                        R.layout._50200_panel_attachment_topbar), null, false);
        mTopLayout = (RelativeLayout) mTopBarLayout.findViewById(R.id.panel_attachment_topbar);
        mTopTitle = (TextView) mTopBarLayout.findViewById(R.id.panel_attachment_topbar_title);
        mCloseImage = (ImageView) mTopBarLayout.findViewById(R.id.panel_attachment_topbar_close);
        mAddImage = (TextView) mTopBarLayout.findViewById(R.id.panel_attachment_topbar_add);
        mAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // A negative position means no row is selected; any selection is cleared before
                // the add flow starts.
                int selection = mAdapter.getSelectedPos();
                if (selection>=0){
                    mAdapter.deselect(selection);
                }

                //invoke add annot annotmodule
                addAttachment();
            }
        });

        // On a tablet the close button is hidden, and the bar height and close margin use the pad
        // dimensions. On a phone the close button stays, and the title leaves the centered rule:
        // addRule with 0 drops CENTER_IN_PARENT, then the title is centered vertically with a 70
        // dp left margin.
        if (AppCore.getInstance().getDisplay().isPad()) {
            mCloseImage.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
            layoutParams.height = (int) mContext.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen,"ux_toolbar_height_pad",R.dimen.ux_toolbar_height_pad));
            mTopLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParamsClose = (RelativeLayout.LayoutParams) mCloseImage.getLayoutParams();
            layoutParamsClose.leftMargin = (int) mContext.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen,"ux_horz_left_margin_pad",R.dimen.ux_horz_left_margin_pad));
            mCloseImage.setLayoutParams(layoutParamsClose);
        }else{
            mCloseImage.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParamsTitle = (RelativeLayout.LayoutParams) mTopTitle.getLayoutParams();
            layoutParamsTitle.addRule(RelativeLayout.CENTER_IN_PARENT,0);
            layoutParamsTitle.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParamsTitle.leftMargin = AppCore.getInstance().getDisplay().dp2px(70.0F);
            mTopTitle.setLayoutParams(layoutParamsTitle);
        }

        mCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the host's panel; the lists are kept as they are.
                AppCore.getInstance().getReadModule().getHost().hidePanel();
            }
        });

        mRootView = new RelativeLayout(mContext);
        mRootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mRootView.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
        emptyView = new TextView(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyView.setLayoutParams(lp);
        emptyView.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
        emptyView.setText(mContext.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string,"rv_panel_attachment_noinfo",R.string.rv_panel_attachment_noinfo)));
        // Text colour and size come straight from R here, while the text itself goes through
        // AppResource like the other resources.
        emptyView.setTextColor(mContext.getResources().getColor(R.color.ui_color_grey_ff212121));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.ux_text_height_body2));
        emptyView.setVisibility(View.VISIBLE);
        mRootView.addView(emptyView);

        mListLayout = new LinearLayout(mContext);
        mListLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        mListLayout.setOrientation(LinearLayout.VERTICAL);
        mRootView.addView(mListLayout);

        mListView = new ListView(mContext);
        mListView.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mListView.setCacheColorHint(mContext.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color,"ui_color_translucent",R.color.ui_color_translucent)));
        mListView.setDivider(mContext.getResources().getDrawable(AppResource.resolveResourceId(AppResource.R2.color,"ui_color_grey_ffe1e1e1",R.color.ui_color_grey_ffe1e1e1)));
        // One-pixel dividers take their drawable from the grey colour resource; the list is not
        // focusable and has no fast scroll.
        mListView.setDividerHeight(1);
        mListView.setFastScrollEnabled(false);
        mListView.setFocusable(false);
        mListLayout.addView(mListView);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap on a row passes the row position to the adapter's saveAttachment.
                mAdapter.saveAttachment(position);
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A first touch while a row is selected only clears that selection and is
                // consumed. mIsTouched then makes the UP or CANCEL of the same gesture be consumed
                // as well, so neither end of the gesture reaches the list as a tap.
                final int action = MotionEventCompat.getActionMasked(e);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        int selection = mAdapter.getSelectedPos();
                        if( selection != -1 ) {
                            mAdapter.deselect(selection);
                            mIsTouched = true;
                            return true;
                        }
                        // without a selection, fall through to release a consumed touch
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Also reached from ACTION_DOWN when nothing is selected. The flag is
                        // reset here, so only the single closing event after a consumed DOWN is
                        // swallowed and the next gesture starts clean.
                        if( mIsTouched ) {
                            mIsTouched = false;
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        // The value 4 passed here is the same panel type this file checks in onViewEvent,
        // setPanelEnabled and getPanel.
        tabItem = new PanelTab(AppResource.resolveResourceId(AppResource.R2.drawable, "_50200_panle_tabimg_attachment_seletor",
                R.drawable._50200_panle_tabimg_attachment_seletor), mTopBarLayout, mRootView, 4) {
            @Override
            public void onActivated() {
                super.onActivated();

                // active, should update
                Logger.v("jdoe","FAT12 Attachment panel activated!");
                // Loads once per document. loadStage leaves NOT_LOADING here and returns to it
                // only on page range insertion or removal, so later activations reuse the lists
                // already built.
                if (loadStage == STAGE_NOT_LOADING && AppCore.getInstance().getReadModule().getReaderView().getDocument() != null) {
                    loadAttachments();
                }
            }

            @Override
            public void onDeactivated() {
                super.onDeactivated();


            }
        };
        mPanelManager.addPanel(tabItem);

        AppCore.getInstance().getEventManager().registerDocumentListener(new AbstractDocumentListener() {
            @Override
            public void onViewEvent(ViewCallback ic) {
                // Copies the enabled flag of any view event of type 4 onto this panel's tab; every
                // other callback of this listener is left empty.
                if (ic.getType() == 4) {
                    if (ic.isEnabled()) {
                        mPanelManager.setPanelEnabled(4, true);
                    } else {
                        mPanelManager.setPanelEnabled(4, false);
                    }
                }
            }

            @Override
            public void onDocumentOpened(DM_Document document) {

            }

            @Override
            public void onDocPageEvent(DM_Document document, int i) {

            }

            @Override
            public void onDocPageRange(DM_Document document, int i, int i1) {

            }

            @Override
            public void onPageRectChanged(DM_Document document, int i, RectF rectF) {

            }

            @Override
            public void onPageRectIndexChanged(DM_Document document, int i, RectF rectF, int i1) {

            }

            @Override
            public void onPageRectDMChanged(DM_Document document, int i, DM_RectF dmRectF) {

            }

            @Override
            public void onPageFlagsChanged(DM_Document document, int i, boolean b, boolean b1) {

            }

            @Override
            public void onAnnotEvent(DM_Document document, DM_Annot dmAnnot) {

            }

            @Override
            public void onPageChanged(DM_Document document, DM_Page dmPage) {

            }

            @Override
            public void onDocStringEvent(DM_Document document, String s) {

            }

            @Override
            public void onDocStringIndexEvent(DM_Document document, String s, int i) {

            }

            @Override
            public void onDocPairEvent(DM_Document document, String s, String s1) {

            }

            @Override
            public void onDocFlagChanged(DM_Document document, boolean b) {

            }

            @Override
            public void onDocSavedAs(DM_Document document) {

            }

            @Override
            public void onPageEventB(DM_Document document, int i) {

            }

            @Override
            public void onPageRangeEventB(DM_Document document, int i, int i1) {

            }

            @Override
            public void onDocBoolEvent(DM_Document document, boolean b) {

            }

            @Override
            public void onDocSaveFinished(DM_Document document) {

            }

            @Override
            public void onPageEventC(DM_Document document, int i) {

            }

            @Override
            public void onPageRangeEventC(DM_Document document, int i, int i1) {

            }

            @Override
            public void onDocRefresh(DM_Document document) {

            }

            @Override
            public void onPageRangeMoved(DM_Document document, int i, int i1) {

            }

            @Override
            public void onDocEventE(DM_Document document) {

            }

            @Override
            public void onDocEventF(DM_Document document) {

            }

            @Override
            public void onDocEventG(DM_Document document) {

            }

            @Override
            public void onDocEventH(DM_Document document) {

            }
        });
    }

    private void addAttachment(){
        // Looks up the attachment annotation module by name; when none is registered, the tap does
        // nothing. fillPanel receives the unpaged list and reports back through onAttachmentAdded.
        AppModule annotModule = AppCore.getInstance().findModule("FileAttachmentAnnot");
        if (annotModule != null){
            ((FileAttachmentAnnotModule)annotModule).fillPanel(mUnpagedAnnotList, new AttachmentCallback() {
                @Override
                public void onAttachmentsLoaded(ArrayList<ArrayList<String>> names) {}

                @Override
                public void onAttachmentAdded(boolean success, DM_Annot annot, String tag) {
                    //update the panel once a fileAttachment annot is added.
                    if (success){
                        // On success the document is flagged modified. The new item is appended to
                        // the unpaged list and gets isAnnotItem when it is the first one.
                        // adjustSelection gets the item's index within the unpaged list, and the
                        // empty view is hidden.
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                        AttachmentItem item = new AttachmentItem(annot);
                        mUnpagedAnnotList.add(item);
                        if (mUnpagedAnnotList.indexOf(item) == 0) {
                            item.isAnnotItem = true;
                        }
                        mAdapter.adjustSelection(0,mUnpagedAnnotList.indexOf(item));
                        mAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public String getName() {
        return "FileAttachmentAnnot";
    }

    /**
     * Receives the page-less attachments as lists of four strings: file name, description,
     * modification text and size. The size must parse as a decimal integer, or Integer.valueOf
     * throws NumberFormatException; an entry shorter than four strings throws
     * IndexOutOfBoundsException. Each entry becomes a FAT_Annot with a null first argument and
     * icon type -1, wrapped in an item appended to the unpaged list.
     */
    private AttachmentCallback loadCallback = new AttachmentCallback() {
        @Override
        public void onAttachmentsLoaded(ArrayList<ArrayList<String>> names) {
            for (ArrayList<String> one_filename:names){
                //1.construct annot
                FAT_Annot annot = new FAT_Annot(null,"FileAttachment");
                annot.setIconType(-1);
                annot.setFileName(one_filename.get(0));
                annot.setDesc(one_filename.get(1));
                annot.setModification(one_filename.get(2));
                annot.setFileSize(Integer.valueOf(one_filename.get(3)));

                //2.construt attachment item
                AttachmentItem item = new AttachmentItem(annot);
                mUnpagedAnnotList.add(item);
                // Only the item that lands at the head of the unpaged list gets isAnnotItem.
                if ( mUnpagedAnnotList.indexOf(item) == 0 ) {
                    item.isAnnotItem = true;
                }
            }
            // One what=1 message covers the whole batch. uiHandler then hides the empty view if
            // the unpaged list holds anything, and marks displayState loaded.
            Message msg = new Message();
            msg.what = 1;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onAttachmentAdded(boolean success, DM_Annot annot, String tag) {}
    };
    /**
     * Interface for delivering annots.
     */
    public interface AttachmentCallback {
        /**
         * Deliver annots.
         *
         */
        void onAttachmentsLoaded(ArrayList<ArrayList<String>> names);

        /**
         * Reports the outcome of an add flow started through fillPanel; the receiver here uses
         * annot only when success is true.
         */
        void onAttachmentAdded(boolean success, DM_Annot annot, String tag);
    }

    /**
     * Forwards the adapter's file-removed notice to removeUnpagedAnnot, which matches the item by
     * file name.
     */
    AttachmentAdapter.AttachmentListener deleteListener = new AttachmentAdapter.AttachmentListener() {
        @Override
        public void onFileRemoved(String filename) {
            removeUnpagedAnnot(filename);
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs this panel. Message what 0 carries a page index in arg1 and appends that page's
     * stored items to the flat list. Messages are handled in the order sent, and pages are sent in
     * page order, so the flat list keeps page order.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    for (AttachmentItem one_item:mPagedAnnotList.get(msg.arg1)){
                        mDisplayedAnnotList.add(one_item);
                    }
                    mAdapter.adjustSelection(-1,0);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // With an empty unpaged list the empty view is left as it is, because paged
                    // items may already have hidden it.
                    if (mUnpagedAnnotList.size()>0){
                        emptyView.setVisibility(View.GONE);
                    }
                    displayState = STAGE_LOADED;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts a full load. Both stages become LOADING, the current mHandleTag is captured so later
     * steps can tell whether the chain has been superseded, loadCallback is bound so the module
     * can deliver page-less attachments, and the page chain starts at page 0. mHandleTag must be
     * non-null here; onPageRangeInserted assigns it.
     */
    private void loadAttachments() {
        loadStage = STAGE_LOADING;
        displayState = STAGE_LOADING;

        Logger.v("jdoe","++ load Attachment start...  ");
        final String tag = mHandleTag;
        if (!tag.equals(mHandleTag))
            return;

        // The page count is read once; pages inserted later are outside this chain, and
        // onPageRangeInserted replaces the tag anyway, which ends it.
        final int pageCount = AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount();
        if (!tag.equals(mHandleTag))
            return;

        AppModule m_annotModule = AppCore.getInstance().findModule("FileAttachmentAnnot");
        if ( m_annotModule!=null ) {
            ((FileAttachmentAnnotModule) m_annotModule).bindPanel(loadCallback);
        }

        loadPageAttachments(0, pageCount, tag);
    }

    /**
     * Requests one page and, from inside that page's result callback, requests the next one. Pages
     * are therefore read strictly one after another, from pageIndex up to pageCount - 1. Each step
     * stops silently once tag differs from mHandleTag. Example: with pageCount 3, pages 0, 1 and 2
     * are read, and loadStage becomes LOADED in page 2's callback.
     */
    private void loadPageAttachments(final int pageIndex, final int pageCount, final String tag) {
        if (!tag.equals(mHandleTag)) {
            AppLog.debug("jdoe", "++ mHandleTag changed");

            return;
        }

        AppLog.debug("jdoe", "++ getpage.. " + pageIndex);
        AppCore.getInstance().getReadModule().getReaderView().getDocument().getPage(pageIndex,
                new TaggedResultListener<DM_Page, Void, Void>() {
                    @Override
                    public void onResult(boolean success, DM_Page page, Void void1, Void void2) {

                        AppLog.debug("jdoe", "++ getpage callback");
                        ArrayList<AttachmentItem> itemset = new ArrayList<>();
                        // A failed fetch still stores an empty list for that page, so
                        // mPagedAnnotList keys stay contiguous and the chain goes on to the next
                        // page.
                        if (success) {
                            page.retain();
                            int annotCount = page.getAnnotCount();
                            DM_Annot annot = null;
                            for (int i=0; i<annotCount;++i){
                                annot = page.getAnnot(i);
                                // Null annotations are skipped, and only type strings equal to
                                // FileAttachment become items; the first item on the page gets
                                // isAnnotItem.
                                if (annot != null && annot.getType().equals("FileAttachment")) {
                                    AttachmentItem item = new AttachmentItem(annot);
                                    itemset.add(item);
                                    if ( itemset.indexOf(item) == 0 ) {
                                        item.isAnnotItem = true;
                                    }
                                }
                            }
                            page.release();
                        }

                        // Checked again after the page work, since the result may arrive after a
                        // reset; nothing from a superseded chain is stored or posted.
                        if (!tag.equals(mHandleTag)) {
                            AppLog.debug("jdoe", "++ mHandleTag changed");
                            return;
                        }

                        //set invisible view
                        if ( itemset.size() > 0 ) {
                            emptyView.setVisibility(View.GONE);
                        }

                        Message msg = new Message();
                        msg.what = 0;
                        if (!tag.equals(mHandleTag)) {
                            AppLog.debug("jdoe", "++ mHandleTag changed");
                            return;
                        }
                        // The page list is stored before the message is sent, so uiHandler can
                        // fetch it by the index in arg1.
                        mPagedAnnotList.put(pageIndex, itemset);
                        msg.arg1 = pageIndex;
                        uiHandler.sendMessage(msg);

                        AppLog.debug("jdoe", "++ <recall search>");
                        // The chain also ends early when the document is gone or no longer open.
                        // loadStage still becomes LOADED in that case, so reactivating the panel
                        // does not resume the remaining pages.
                        if (pageIndex < pageCount - 1 && AppCore.getInstance().getReadModule().getReaderView().getDocument() != null
                                && AppCore.getInstance().getReadModule().getReaderView().getDocument().isOpened()) {
                            loadPageAttachments(pageIndex + 1, pageCount, tag);
                        } else {
                            loadStage = STAGE_LOADED;
                        }
                    }

                    @Override
                    public void setTag(long tag) {

                    }
                });
    }

    /**
     * Identifies the current load chain. Page range insertion sets a fresh random id and removal
     * sets an empty string; each asynchronous step compares its captured copy against this value.
     */
    private String mHandleTag;

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocLoaded(DM_Document document) {

        }

        @Override
        public void onDocOpened(DocumentSettings documentSettings) {

        }

        // Acts only for the document the reader is showing. Both stages are reset so the next
        // activation reloads. The add button is enabled only when the document allows content and
        // file changes, is not a cloud reading file, and its descriptor's page field is not 3. All
        // lists are then cleared, and a new tag ends any running chain.
        @Override
        public void onPageRangeInserted(DM_Document dmDocument,int start,int count) {
            if (mReader.getReaderView().getDocument() == null || mReader.getReaderView().getDocument()!=dmDocument) {
                return;
            }
            loadStage = STAGE_NOT_LOADING;
            displayState = STAGE_NOT_LOADING;
            if (dmDocument.canModifyContents() && dmDocument.canModifyFile()
                    && !dmDocument.isCloudReadingFile() && dmDocument.getFileDescriptor().page != 3) {
                mAddImage.setEnabled(true);
                // The button text is white when adding is allowed and grey when it is not.
                mAddImage.setTextColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_white));
            }else{
                mAddImage.setEnabled(false);
                mAddImage.setTextColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_grey_ffb1b1b1));
            }
            clearLists();
            mHandleTag = PdfUtil.randomUuid(null);
        }

        @Override
        public void onPageRangeRemoved(DM_Document dmDocument, int start, int count) {
            // Same reset as insertion, except the tag becomes empty rather than new; a load
            // started after this captures that empty tag.
            if (mReader.getReaderView().getDocument() != dmDocument) {
                return;
            }
            loadStage = STAGE_NOT_LOADING;
            displayState = STAGE_NOT_LOADING;
            mHandleTag = "";
            clearLists();
            mAdapter.notifyDataSetChanged();
        }
    };

    /** Empties the page lists and the adapter, and shows the empty view. */
    private void clearLists() {
        // Callers that need the list redrawn, onPageRangeRemoved and onPageRangeUpdated, call
        // notifyDataSetChanged after this.
        emptyView.setVisibility(View.VISIBLE);
        mPagedAnnotList.clear();
        mDisplayedAnnotList.clear();
        mUnpagedAnnotList.clear();
        mAdapter.clear();
    }

    /**
     * Only onLanguageChanged does work: it reloads the empty-state text so it follows the new
     * locale. onKeyDown returns false for every key, and onPrepareOptionsMenu returns true.
     */
    private ActivityListener activityListener = new DefaultActivityListener() {
        @Override
        public void onActivityResult(Activity activity, int i, int i1, Intent intent) {

        }

        @Override
        public boolean onKeyDown(Activity activity, int i, KeyEvent keyEvent) {
            return false;
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            emptyView.setText(AppCore.getInstance().getAppContext().getResources()

                    .getString(AppResource.resolveResourceId(AppResource.R2.string,"rv_panel_attachment_noinfo",R.string.rv_panel_attachment_noinfo)));
        }

        @Override
        public void onUserInteraction(Activity activity) {

        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return true;
        }

        @Override
        public void onConfigurationChanged(final Activity activity, Configuration newConfig) {

        }
    };

    /**
     * Removes this panel's tab when the second state argument is 2 and adds it back for any other
     * value. getPanel(4) is checked first, so the tab is never removed or added twice.
     */
    private ReadStateListener toolListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int i, int i1) {
            if (i1 == 2) {
                if (AppCore.getInstance().getReadModule().getHost().getPanelManager().getPanel(4) != null) {
                    AppCore.getInstance().getReadModule().getHost().getPanelManager().removePanel(tabItem);
                }
            }else {
                if (AppCore.getInstance().getReadModule().getHost().getPanelManager().getPanel(4) == null) {
                    AppCore.getInstance().getReadModule().getHost().getPanelManager().addPanel(tabItem);
                }
            }
        }
    };

    /**
     * Sums the item counts of pages 0 through border inclusive. Each page in that range must
     * already be loaded, or get returns null. Example: counts 1, 0, 4 with border 2 give 5.
     */
    private int countItemsThrough(int border){
        int base = 0;
        for(int i=0; i<=border; ++i){
            base += mPagedAnnotList.get(i).size();
        }
        return base;
    }

    //page of the item beginning if didn't it fallback to the end of previous page
    private int countItemsBefore(int border){
        // Sums pages 0 through border - 1 and stops at the first page not loaded yet; border 0
        // gives 0. Example: counts 1, 0, 3 with border 2 give 1, the flat index where page 2's
        // items begin.
        if ( border-1 < 0 ) {
            return 0;
        }
        int base = 0;
        for(int i=0; i<=border-1; ++i){
            if (mPagedAnnotList.get(i) == null) {
                break;
            }
            base += mPagedAnnotList.get(i).size();
        }
        return base;
    }

    private AnnotListener annotListener = new AnnotListener() {
        @Override
        public void onAnnotAdded(DM_Page dmPage, DM_Annot dmAnnot, AppParams appParams) {

            // Only FileAttachment annotations are handled. The empty view is hidden even when the
            // item is then not stored because its page has not been loaded.
            if (dmAnnot == null || !dmAnnot.getType().equals("FileAttachment")){
                return;
            }
            emptyView.setVisibility(View.GONE);
            int pageIndex = dmPage.getPageIndex();
            AttachmentItem item = new AttachmentItem(dmAnnot);
            if (item.isPageAnnot) {
                // A page index below mPagedAnnotList.size() means the page is already loaded,
                // since keys run from 0 without gaps. An item on a later page is not stored here;
                // the load chain reads that page itself when it gets there.
                if (pageIndex < mPagedAnnotList.size()) {
                    ArrayList<AttachmentItem> thisPageList = mPagedAnnotList.get(pageIndex);
                    thisPageList.add(item);//adjust list data
                    if ( thisPageList.indexOf(item) == 0 ) {
                        item.isAnnotItem = true;
                    }
                    // The item was appended to its page, so the count through that page minus one
                    // is its flat slot. Example: counts 1, 0, 3, with the new item on page 2, give
                    // 1 + 0 + 4 - 1 = 4, right after page 2's older rows.
                    int indexInAll = countItemsThrough(pageIndex) - 1;
                    mDisplayedAnnotList.add(indexInAll, item);
                    mAdapter.adjustSelection(0,indexInAll);
                    mAdapter.notifyDataSetChanged();
                }
            } else{
                // An item not tied to a page goes to the end of the unpaged list, and the
                // selection shift uses its unpaged index.
                mUnpagedAnnotList.add(item);
                if ( mUnpagedAnnotList.indexOf(item) == 0 ) {
                    item.isAnnotItem = true;
                }
                mAdapter.adjustSelection(0,mUnpagedAnnotList.indexOf(item));
                mAdapter.notifyDataSetChanged();
            }
        }

        // An update of a FileAttachment annotation removes its row: paged items are matched by the
        // annotation's NM name on that page, and unpaged items by file name.
        @Override
        public void onAnnotUpdated(DM_Page dmPage, DM_Annot dmAnnot, AppParams appParams) {
            if (dmAnnot == null || !dmAnnot.getType().equals("FileAttachment")){
                return;
            }
            AttachmentItem item = new AttachmentItem(dmAnnot);
            if (item.isPageAnnot) {
                int pageIndex = dmPage.getPageIndex();
                String name = dmAnnot.getNM();
                removeAnnotOnPage(pageIndex,name);
            } else{
                removeUnpagedAnnot(item.fileName);
            }
        }

        @Override
        public void onAnnotReplaced(DM_Annot dmAnnot, DM_Annot dmAnnot1) {

        }

        @Override
        public void onAnnotRemoved(DM_Page dmPage, DM_Annot dmAnnot, AppParams appParams) {

        }
    };

    /*
    * remove item from list
    * */
    private void removeAnnotOnPage(int pageIndex,String name) {
        // The flat index starts at the item count of the earlier loaded pages and then adds the
        // match's index on its page. Example: counts 1, 0, 3, removing page 2's second item, give
        // 1 + 1 = 2. Nothing happens when the page is not loaded or no item there has that name.
        // Only the first match is removed, and the new head of the page list gets isAnnotItem.
        int indexInAll = countItemsBefore(pageIndex);
        boolean found = false;
        if (pageIndex < mPagedAnnotList.size()) {
            ArrayList<AttachmentItem> thisList = mPagedAnnotList.get(pageIndex);
            for( int i = 0; i < thisList.size(); ++i ) {
                if ( thisList.get(i).annotName.equals(name) ) {
                    indexInAll += i;
                    thisList.remove(i);
                    if ( thisList.size() > 0 ) {
                        thisList.get(0).isAnnotItem = true;
                    }
                    found = true;
                    break;
                }
            }
            // This removal is done only when a name matched on the page.
            if (!found) {
                return;
            }
            // The flat list and the adapter selection are updated with the same index.
            mDisplayedAnnotList.remove(indexInAll);
            mAdapter.adjustSelection(1,indexInAll);
            mAdapter.notifyDataSetChanged();

            if (isEmpty()){
                //show empty view
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes the first unpaged item with that file name. The loop breaks right after remove,
     * because continuing a for-each over an ArrayList after removing from it can throw
     * ConcurrentModificationException. The adapter position adds mDisplayedAnnotList.size(): with
     * 5 paged rows, unpaged index 1 becomes row 6. With no match, only the head flag, the refresh
     * and the empty check run.
     */
    private void removeUnpagedAnnot(String filename) {
        for (AttachmentItem item:mUnpagedAnnotList){
            if ( item.fileName.equals(filename) ) {
                int idx = mUnpagedAnnotList.indexOf(item);
                mUnpagedAnnotList.remove(item);
                mAdapter.adjustSelection(1,idx+mDisplayedAnnotList.size());
                break;
            }
        }
        if ( mUnpagedAnnotList.size() > 0 ) {
            mUnpagedAnnotList.get(0).isAnnotItem = true;
        }
        mAdapter.notifyDataSetChanged();

        if (isEmpty()){
            //show empty view
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only when the unpaged list is empty and every loaded page list is empty. Pages are read
     * by index from 0 to size() - 1, which relies on the keys being contiguous.
     */
    private boolean isEmpty(){
        boolean isEmpty = mUnpagedAnnotList.size() <= 0;
        int listSize = mPagedAnnotList.size();
        for (int i=0; i<listSize; ++i){
            if (mPagedAnnotList.get(i).size() > 0 ){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Clears and redraws the list only for updates whose last argument is 0; loadStage and
     * mHandleTag are left unchanged here.
     */
    private DocListener docListener = new DocListenerAdapter() {
        @Override
        public void onDocWillSave(DM_Document dmDocument) {

        }

        @Override
        public void onPageRangeUpdated(DM_Document dmDocument, int i, int i1, int i2) {
            if (i2 != 0) {
                return;
            }
            if (mAdapter != null) {
                clearLists();
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
