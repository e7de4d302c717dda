/*
 * Plugs an e-mail review toolbar into the reader. loadModule wires an EmailReviewTool controller
 * to the reader's page-state, document-event and tool-event channels, and unloadModule removes
 * those same three registrations. The toolbar's send, merge and track icons forward to the
 * controller, first switching read mode 2 to 4. The controller reports back through panelListener,
 * which attaches the toolbar and shows either the send or the merge icon. documentListener
 * detaches the toolbar when pages are removed and asks the controller to resync when pages are
 * inserted into the displayed document; toolbarShown and skipDocEvent are the state these
 * listeners share.
 */
package com.ralderia.module.emailreview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.EmailReviewWarningDialog;
import com.readdle.PDFExpert5.R;

public class EmailReviewModule implements AppModule {
    /**
     * Written as the current module tag while the toolbar is attached, and replaced by an empty
     * tag when pages are removed.
     */
    private final String moduleTag = "emailreview";
    private ViewGroup container;
    /**
     * Set by a controller callback attaching the toolbar and cleared by the next page insert or
     * removal; pageListener only toggles visibility while it is true.
     */
    private boolean toolbarShown;
    private ReaderCore reader;
    private ImageView sendIcon;
    private ImageView mergeIcon;
    /**
     * Holds one pending skip, not a count: an insert into another document sets it and the next
     * removal event consumes it.
     */
    private boolean skipDocEvent;
    private LinearLayout toolbar;
    private ImageView trackIcon;
    private EmailReviewTool controller;

    public EmailReviewModule() {

    }

    @Override
    public boolean loadModule() {
        // reader must be assigned before initToolbar, which takes the host's toolbar container and
        // context from it.
        reader = AppCore.getInstance().getReadModule();
        controller = new EmailReviewTool();
        initToolbar();
        // panelListener and the other listener fields are initialised with the instance, so they
        // are already non-null when registered here.
        controller.setCallback(panelListener);
        reader.registerPageListener(pageListener);
        AppCore.getInstance().getEventManager().registerDocEventListener(documentListener);
        reader.getToolManager().registerEventHandler(controller);
        return true;
    }

    @Override
    public boolean unloadModule() {
        reader.unregisterPageListener(pageListener);
        reader.getToolManager().unregisterEventHandler(controller);
        AppCore.getInstance().getEventManager().unregisterDocEventListener(documentListener);
        return true;
    }

    private void initToolbar() {
        container = reader.getHost().getToolbarContainer();
        toolbar = (LinearLayout) View.inflate(reader.getHost().getContext(), AppResource.resolveResourceId(AppResource.R2.layout, "rv_emailreview_tool", R.layout._30500_rv_emailreview_tool), null);
        sendIcon = (ImageView) toolbar.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_er_tool_send_iv", R.id.rv_er_tool_send_iv));
        mergeIcon = (ImageView) toolbar.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_er_tool_merge_iv", R.id.rv_er_tool_merge_iv));
        trackIcon = (ImageView) toolbar.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_er_tool_track_iv", R.id.rv_er_tool_track_iv));
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps that AppUtil treats as repeated, then acts only when the controller
                // reports it is ready.
                if (!AppUtil.isRepeatedClick()) {
                    if (controller.isReady()) {
                        if (reader.getReadMode() == 2) {
                            reader.setReadMode(4);
                        }
                        // Ask before sending a document without any changes
                        if (!reader.getReaderView().getDocument().isModified()) {
                            // The warning's OK button exports anyway and its cancel button only
                            // closes the warning. Both paths are handled by these button
                            // listeners, so the method returns without exporting.
                            final EmailReviewWarningDialog warningDialog = new EmailReviewWarningDialog(reader.getHost().getActivity(), AppResource.getStringRes(reader.getHost().getActivity(), "rv_emailreview_noannotationtosend", R.string.rv_emailreview_noannotationtosend));
                            warningDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    warningDialog.dismissDialog();
                                    controller.exportReview();
                                }
                            });
                            warningDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    warningDialog.dismissDialog();
                                }
                            });
                            warningDialog.showDialog();
                            return;
                        }
                        // A modified document is exported without asking.
                        controller.exportReview();
                    }
                }
            }
        });
        mergeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtil.isRepeatedClick() && controller.isReady()) {
                    if (reader.getReadMode() == 2) {
                        reader.setReadMode(4);
                    }
                    // Merge runs only once the controller is ready, and passes false to
                    // promptLocateFile.
                    controller.promptLocateFile(false);
                }
            }
        });
        trackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike send and merge, this does not check controller.isReady().
                if (!AppUtil.isRepeatedClick()) {
                    if (reader.getReadMode() == 2) {
                        reader.setReadMode(4);
                    }
                    // Opens the dialog with a null status, whereas setStatus passes a
                    // caller-supplied string to the same dialog.
                    controller.showReviewDialog((String) null);
                }
            }
        });
    }

    public void setStatus(String str) {
        controller.showReviewDialog(str);
    }

    @Override
    public String getName() {
        return "EmailReview";
    }

    private EmailReviewTool.ReviewCallback panelListener = new EmailReviewTool.ReviewCallback() {
        @Override
        public void onSynced() {
            // Both callbacks attach the toolbar, set the module tag and switch to read mode 4.
            // They differ only in which icon is visible: after a sync, send is shown and merge is
            // hidden.
            container.addView(toolbar);
            container.setVisibility(View.VISIBLE);
            AppCore.getInstance().getSettings().setCurrentModuleTag(moduleTag);
            toolbarShown = true;
            sendIcon.setVisibility(View.VISIBLE);
            mergeIcon.setVisibility(View.GONE);
            AppCore.getInstance().getReadModule().setReadMode(4);
        }

        @Override
        public void onDismissed() {
            container.addView(toolbar);
            container.setVisibility(View.VISIBLE);
            AppCore.getInstance().getSettings().setCurrentModuleTag(moduleTag);
            toolbarShown = true;
            // After a dismiss the reverse holds: merge is offered and send is hidden.
            sendIcon.setVisibility(View.GONE);
            mergeIcon.setVisibility(View.VISIBLE);
            AppCore.getInstance().getReadModule().setReadMode(4);
        }
    };

    private ReadStateListener pageListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int stateFrom, int stateTo) {
            // All three guards must pass before the container follows the host bars. For example,
            // while toolbarShown is false, hiding the bars leaves the container unchanged.
            if (reader.getReaderView().getDocument() == null) {
                return;
            }
            if (!controller.isReviewSynced()) {
                return;
            }
            if (!toolbarShown) {
                return;
            }
            if (reader.getHost().areBarsVisible()) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    };

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings settings) {
        }

        @Override
        public void onPageRangeRemoved(DM_Document document, int start, int end) {
            // Ignore the event paired with one for another document
            if (skipDocEvent) {
                skipDocEvent = false;
                return;
            }
            toolbarShown = false;
            container.removeAllViews();
            AppCore.getInstance().getSettings().setCurrentModuleTag("");
            // The controller's path name is updated only when the descriptor's page value is 2,
            // and always before the review state is reset.
            if (document.getFileDescriptor().page == 2) {
                controller.updateCurrentPathName(document.getFileDescriptor().displayName);
            }
            controller.resetReview();
        }

        @Override
        public void onPageRangeInserted(DM_Document document, int start, int end) {
            // An insert into a document other than the one on screen is not acted on, and the
            // removal event that follows it is skipped too.
            if (reader.getReaderView().getDocument() != document) {
                skipDocEvent = true;
                return;
            }
            toolbarShown = false;
            // toolbarShown stays false until a controller callback attaches the toolbar again.
            controller.syncReviewState();
        }

        @Override
        public void onDocLoaded(DM_Document document) {
            // Every newly loaded document clears the controller's temporary directory.
            controller.clearTempDirectory();
        }
    };
}
