/*
 * Adds a signature tool to the reader and wires it into the app. loadModule creates a
 * SignatureTool, registers it with the tool manager, and attaches listeners for reader state,
 * activity keys, the more panel, tool changes and document opening. It also subscribes to
 * EventBus, and unloadModule detaches each of these. Users reach the tool through the sign button,
 * more-panel action 16 or a Setting event with value 1; each path first requires an open document
 * whose canAddAnnot is true. Entering the tool rebuilds the top and bottom toolbars, and the share
 * item saves signatures, saves the document if it is modified, then shares the file and leaves the
 * tool once sharing succeeds.
 */
package com.ralderia.module.signature;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.status.Setting;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.ITB_IndexedItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignatureModule implements AppModule {
    /**
     * The single tool instance created in loadModule; every listener decides its branch by
     * comparing the tool manager's current tool against this reference.
     */
    private SignatureTool signaturePanel;
    /**
     * Sign entry button created in initSignButton; document opening and reader state changes
     * update its enabled flag, and unloadModule removes it from the more-tools bar.
     */
    private ITB_IndexedItem signButton;
    /**
     * Rebuilt each time addBottomBarItems runs; its own layout callback reads this field to get
     * the button's on-screen rectangle.
     */
    private ITB_BaseItem signListButton;
    /**
     * Acts only on transitions into or out of the signature tool; a switch between two other
     * tools, or from the tool to itself, does nothing.
     */
    private DocChangeListener modeChangeListener = new DocChangeListener() {

        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            if (oldTool == signaturePanel && newTool != signaturePanel) {
                final DocView pdfView = AppCore.getInstance().getReadModule().getDocView();
                if (pdfView != null) {
                    // Clears the focus rectangle on the current page only, once the signature tool
                    // is no longer active; other pages are not touched.
                    pdfView.getPageView(pdfView.getCurrentPage()).setFocusRect((Rect) null);
                }
            }

            if (oldTool != signaturePanel && newTool == signaturePanel) {
                // Both bar builders start with removeAllItems, so entering the tool replaces
                // whatever items the previous tool left on the top and bottom bars.
                initTopBar();
                addBottomBarItems();
                // Set again on every entry into the tool, so that dismissing the more panel is
                // reported to the signature tool while it is active.
                AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().setDismissListener(new MorePanel.DismissListener() {
                    @Override
                    public void onDismiss() {
                        signaturePanel.onPanelDismissed();
                    }
                });
            }
        }
    };

    private DocView.DocumentListener documentListener = new DocView.DocumentListener() {

        @Override
        public void onDocumentOpened(DM_Document document) {
            // More-panel item 16 is re-enabled on every document open whatever canAddAnnot
            // returns; only signButton follows canAddAnnot here.
            AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().setItemEnabled(16, true);
            if (signButton != null) {
                // Example: a document whose canAddAnnot is false leaves the button disabled, while
                // item 16 stays enabled and its click handler then returns without switching
                // tools.
                if (document.canAddAnnot()) {
                    signButton.setEnable(true);
                } else {
                    signButton.setEnable(false);
                }
            }
        }

        @Override
        public void onDocumentClosed(DM_Document document) {
        }
    };

    /**
     * Handles more-panel action 16 with the same gate as the sign button: an open document,
     * canAddAnnot true, then a tool switch.
     */
    private MorePanel.MorePanelListener propertyBarListener = new MorePanel.MorePanelListener() {
        @Override
        public int getActionId() {
            return 16;
        }

        @Override
        public void onItemClick(int actionId) {
            if (actionId == 16) {
                if (AppCore.getInstance().getReadModule().getDocView().getDocument() == null)
                    return;
                if (!AppCore.getInstance().getReadModule().getDocView().getDocument().canAddAnnot())
                    return;

                // Switching only when the tool is not already current keeps a repeated tap from
                // re-entering the tool and rebuilding the toolbars.
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != signaturePanel) {
                    AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(signaturePanel);
                }
            }
        }
    };

    private ReadStateListener readerStateListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            // oldState and newState are ignored; availability is recomputed from the current
            // document on every state change, and nothing changes when no document is open.
            final DM_Document document = AppCore.getInstance().getReadModule().getDocView().getDocument();
            if (document != null) {
                // A descriptor page value of 3 disables both item 16 and the sign button whatever
                // canAddAnnot returns. Any other value re-enables item 16 and sets the button from
                // canAddAnnot.
                if (document.getFileDescriptor().page == 3) {
                    AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().setItemEnabled(16, false);
                    if (signButton != null) {
                        signButton.setEnable(false);
                    }
                } else {
                    AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().setItemEnabled(16, true);
                    if (signButton != null) {
                        if (AppCore.getInstance().getReadModule().getDocView().getDocument().canAddAnnot()) {
                            signButton.setEnable(true);
                        } else {
                            signButton.setEnable(false);
                        }
                    }
                }
            }
        }
    };
    private ActivityListener keyEventListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first event of a back press (repeat count 0) is handled, so holding the key
            // does not call onBackPressed repeatedly. It is consumed only while the signature tool
            // is current; otherwise false lets others handle it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == signaturePanel) {
                    signaturePanel.onBackPressed();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Returns true while any other tool is current and false while the signature tool is
            // active.
            if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != signaturePanel) {
                return true;
            }

            return false;
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            // Guards the case where the language changes before loadModule has created the tool.
            if (signaturePanel != null) {
                signaturePanel.onLanguageChanged();
            }
        }
    };

    @Override
    public boolean loadModule() {
        try {
            // Registration is what lets onMoonEvent receive Setting events; a failure is only
            // logged, and loading continues without that entry path.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        // Must run before the registrations below, since every listener compares against this
        // instance.
        signaturePanel = new SignatureTool();
        AppCore.getInstance().getReadModule().getToolManager().registerTool(signaturePanel);
        AppCore.getInstance().getReadModule().addReadStateListener(readerStateListener);
        AppCore.getInstance().getReadModule().addActivityListener(keyEventListener);
        AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().addListener(propertyBarListener);
        AppCore.getInstance().getEventManager().registerDocChangeListener(modeChangeListener);
        AppCore.getInstance().getReadModule().getDocView().addDocumentListener(documentListener);
        // Runs after the listeners are registered and is the only place signButton is assigned,
        // which is why the listeners check it for null.
        initSignButton();
        return true;
    }

    @Override
    public boolean unloadModule() {
        try {
            // Errors are logged rather than rethrown, so the remaining cleanup below still runs.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        // Each call undoes one registration from loadModule; the signaturePanel and signButton
        // fields themselves stay set.
        AppCore.getInstance().getReadModule().getToolManager().unregisterTool(signaturePanel);
        AppCore.getInstance().getReadModule().removeReadStateListener(readerStateListener);
        AppCore.getInstance().getReadModule().removeActivityListener(keyEventListener);
        AppCore.getInstance().getReadModule().getMainFrame().getMorePanel().removeListener(propertyBarListener);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(modeChangeListener);
        AppCore.getInstance().getReadModule().getDocView().removeDocumentListener(documentListener);
        AppCore.getInstance().getReadModule().getMainFrame().getMoreToolsBar().removeItem(signButton);
        return true;
    }

    @Override
    public String getName() {
        return "SignatureModule";
    }

    /**
     * Builds the sign button: image, label, background, text metrics and colour come from resource
     * IDs resolved by name, and the click handler switches to the signature tool.
     */
    private void initSignButton() {
        signButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
        signButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_bar_setting_selector", R.drawable._50200_sg_selector));
        signButton.setText(AppResource.getAppStringRes("sg_read_signer", R.string.sg_read_signer));
        signButton.setRelation(13);

        int backgroundResId = AppResource.resolveResourceId(AppResource.R2.drawable, "rd_bar_circle_bg_selector", R.drawable._30500_rd_bar_circle_bg_selector);
        // Read as whole pixels here and converted to sp when applied below, so the label follows
        // the toolbar text-height dimension.
        int textHeightToolbar = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_toolbar", R.dimen.ux_text_height_toolbar));
        int textColor = AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ff212121", R.color.ui_color_grey_ff212121);
        int vertInterval = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_button_icon_text_vert_interval", R.dimen.ux_toolbar_button_icon_text_vert_interval));
        signButton.setBackgroundResId(backgroundResId);
        signButton.setInterval(vertInterval);
        signButton.setTextSize(AppCore.getInstance().getDisplay().toSpSize(textHeightToolbar));
        signButton.setTextColorResource(textColor);
        signButton.setTag(ToolbarIds.ACTION_ID_304);
        signButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps before any document checks run.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Same gate as more-panel action 16 and the Setting event: no document, or
                // canAddAnnot false, means no switch.
                if (AppCore.getInstance().getReadModule().getDocView().getDocument() == null)
                    return;
                if (!AppCore.getInstance().getReadModule().getDocView().getDocument().canAddAnnot())
                    return;
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != signaturePanel) {
                    AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(signaturePanel);
                    { // 统计首屏工具点击
                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNATURE_BUTTON");
                    }
                }
            }
        });
    }

    /**
     * Clears the bottom bar and fills it with a signature-list item and a share item, both
     * centred; new item objects are created on every tool entry.
     */
    private void addBottomBarItems() {
        AppCore.getInstance().getReadModule().getMainFrame().getBottomToolbar().removeAllItems();
        AppCore.getInstance().getReadModule().getMainFrame().getBottomToolbar().setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
        AppCore.getInstance().getReadModule().getMainFrame().getBottomToolbar().setButtonInterval(AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "rd_bottombar_button_space", R.dimen.rd_bottombar_button_space)));
        signListButton = new ToolbarItem(AppCore.getInstance().getAppContext()) {
            @Override
            public void onItemLayout(int l, int t, int r, int b) {
                // On tablets, while the signature tool is current and the main-frame popup is
                // showing, each layout pass re-anchors the popup to the list button's visible
                // screen rectangle so it stays attached to the button.
                if (AppCore.getInstance().getDisplay().isTablet() && signaturePanel == AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() && AppCore.getInstance().getReadModule().getMainFrame().getPopup().isShowing()) {
                    final Rect contentRect = new Rect();
                    signListButton.getContentView().getGlobalVisibleRect(contentRect);
                    AppCore.getInstance().getReadModule().getMainFrame().getPopup().updateAnchor(new RectF(contentRect));
                }
            }
        };
        signListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50200_sg_list_selector", R.drawable._50200_sg_list_selector));
        signListButton.setText(AppResource.getAppStringRes("rv_sign_model", R.string.rv_sign_model));
        signListButton.setRelation(13);
        signListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's global visible rectangle, converted to RectF, becomes the anchor
                // passed to showSignatureList.
                Rect contentRect = new Rect();
                signListButton.getContentView().getGlobalVisibleRect(contentRect);
                signaturePanel.showSignatureList(new RectF(contentRect));
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNATURE_LIST");
            }
        });
        ITB_BaseItem shareItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        shareItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_hm_share_selector", R.drawable._30500_hm_share_selector));
        shareItem.setText(AppResource.getAppStringRes("cloud_toolbar_share", R.string.cloud_toolbar_share));
        shareItem.setRelation(13);
        shareItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeat taps are dropped so the save-and-share sequence is not started twice.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // When signatures are saved asynchronously, the callback decides whether to share
                if (signaturePanel.saveSignatures(new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object t, Object t2, Object t3) {
                        if (success) {
                            saveAndClose();
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("sg_signer_share_failed", R.string.sg_signer_share_failed));
                        }
                    }
                }) == true) {

                } else {
                    // A false return from saveSignatures runs saveAndClose immediately. With a
                    // true return, the adapter above runs it on success or shows a failure toast;
                    // the share statistic is recorded in both cases before any asynchronous save
                    // finishes.
                    saveAndClose();
                }
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNATURE_SHARE");
            }
        });

        // Added in this order, so the list item comes before the share item in the centre group.
        AppCore.getInstance().getReadModule().getMainFrame().getBottomToolbar().addView(signListButton, ITB_BaseBar.TB_Position.Position_CENTER);
        AppCore.getInstance().getReadModule().getMainFrame().getBottomToolbar().addView(shareItem, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    /**
     * Replaces the top bar's items with a back button and a title, both placed in the left/top
     * position.
     */
    private void initTopBar() {
        ITB_BaseBar topBar = AppCore.getInstance().getReadModule().getMainFrame().getTopToolbar();
        topBar.removeAllItems();
        topBar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));

        ITB_BaseItem backItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_reflow_back_selecter", R.drawable._30500_rd_reflow_back_selecter));
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                // Leaving through the back button clears the current tool before the reader state
                // is changed to 1, the same exit sequence used after a successful share.
                AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
                AppCore.getInstance().getReadModule().changeState(1);
            }
        });

        ITB_BaseItem titleItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        titleItem.setText(AppResource.getAppStringRes("sg_signer_title", R.string.sg_signer_title));
        // Unlike the sign button, this uses the float dimension value before converting it to sp.
        titleItem.setTextSize(AppCore.getInstance().getDisplay().toSpSize(AppCore.getInstance().getAppContext().getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_subhead", R.dimen.ux_text_height_subhead))));
        titleItem.setTextColor(AppResource.getColor2("ui_color_grey_ff212121", R.color.ui_color_grey_ff212121));

        topBar.addView(backItem, ITB_BaseBar.TB_Position.Position_LT);
        topBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);
    }

    private void saveAndClose() {
        // Requires an open document, because getDocument() is dereferenced here without a null
        // check. A modified document is saved before sharing; an unmodified one is shared
        // directly.
        if (AppCore.getInstance().getReadModule().getDocView().getDocument().isModified()) {
            final ProgressDialog progressDialog = new ProgressDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, so the spinner stays until the save callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);

            AppCore.getInstance().getDialogManager().showDialog(progressDialog, null);
            AppCore.getInstance().getReadModule().getDocManager().saveDocument(AppCore.getInstance().getReadModule().getDocView().getDocument().getFileId(), new TaggedResultAdapter<DM_Document, Integer, Integer>() {
                @Override
                public void onResult(boolean b, DM_Document t, Integer t1, Integer t2) {
                    {
                        // Dismisses the spinner only if it is still showing. Sharing then starts
                        // whatever the save callback's success flag is, provided a document is
                        // still open.
                        if (progressDialog.isShowing()) {
                            AppCore.getInstance().getDialogManager().dismissDialog(progressDialog);
                        }
                        if (AppCore.getInstance().getReadModule().getDocView().getDocument() != null) {
                            AppCore.getInstance().getShareManager().shareFile(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppCore.getInstance().getReadModule().getDocView().getDocument().getDocumentInfo().filePath, new MediaScanner.NoOpShareCallback() {
                                @Override
                                public void result(boolean success) {
                                    // Leaves the tool only if it is still current when sharing
                                    // reports success, so a tool chosen in the meantime is left
                                    // alone.
                                    if (success) {
                                        if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == signaturePanel) {
                                            AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
                                            AppCore.getInstance().getReadModule().changeState(1);
                                        }
                                    }

                                }
                            });
                        }
                    }

                }
            });
        } else {
            // Unmodified path: shares the file directly and uses the same exit rule as the saving
            // path.
            AppCore.getInstance().getShareManager().shareFile(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppCore.getInstance().getReadModule().getDocView().getDocument().getDocumentInfo().filePath, new MediaScanner.NoOpShareCallback() {
                @Override
                public void result(boolean success) {
                    if (success) {
                        if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == signaturePanel) {
                            AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
                            AppCore.getInstance().getReadModule().changeState(1);
                        }
                    }

                }
            });
        }
    }


    /**
     * 埋点，签名，签名
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(Setting setting) {
        // A Setting event with value 1 is a further entry point that mirrors the sign button
        // click, including its statistic; other values are ignored. ThreadMode.MAIN delivers it on
        // the main thread, where the tool manager is also used by the click handlers.
        if (setting.value == 1) {
            if (AppCore.getInstance().getReadModule().getDocView().getDocument() == null)
                return;
            if (!AppCore.getInstance().getReadModule().getDocView().getDocument().canAddAnnot())
                return;

            if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != signaturePanel) {
                AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(signaturePanel);
                { // 统计首屏工具点击
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNATURE_BUTTON");
                }
                // Logged only when a tool switch actually happened, not when the tool was already
                // current.
                LogUtil.log("fx_sp16_sign", "执行了签名的功能.............");
            }
        }
    }
}
