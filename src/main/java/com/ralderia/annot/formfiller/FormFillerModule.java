/*
 * Plugs form filling into the reader as a loadable module. loadModule must run first: it fetches
 * the app core, reader and doc view, creates the FormFillerTool and the FormFiller handler,
 * registers them along with a back-key listener, a document listener and a read-state listener,
 * and adds a form menu group with import, export and reset buttons. Document and state callbacks
 * then keep the buttons' enabled state and the form navigation in step with the open document.
 * unloadModule reverses the registrations and removes the menu entries. The property bar callbacks
 * do nothing.
 */
package com.ralderia.annot.formfiller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.readdle.PDFExpert5.R;

public class FormFillerModule implements AppModule, PropertyBar.PropertyBarListener {

    private AppCore appContext;

    private ReaderCore readManager;
    private FormFiller formHandler;
    private FormFillerTool formFillerTool;
    private MenuButton importItem;
    private MenuButton exportItem;
    private MenuButton resetItem;
    private MenuGroupItem formMenuGroup;
    /**
     * Recomputed when an inserted page range starts at page 0. It is true only if the app settings
     * enable form filling and the document's canFillForm() agrees, and it is then sent on to the
     * widget handler.
     */
    private boolean formFillable = true;
    private DocView docView;

    /**
     * Only the back key does anything here; the other activity callbacks are empty or return
     * false.
     */
    ActivityListener keyHandler = new DefaultActivityListener() {

        @Override
        public boolean onPrepareOptionsMenu(Activity DmMainActivity) {
            return false;
        }

        @Override
        public void onUserInteraction(Activity DmMainActivity) {

        }

        @Override
        public void onLanguageChanged(Activity DmMainActivity) {

        }

        @Override
        public void onConfigurationChanged(Activity DmMainActivity, Configuration newConfig) {

        }

        @Override
        public boolean onKeyDown(Activity DmMainActivity, int keyCode, KeyEvent event) {
            // getRepeatCount() == 0 ignores the auto-repeats of a held key. When the form handler
            // is the current annot handler, the key clears the current annot and hides the form
            // navigation, and returning true consumes it. Otherwise false leaves back to other
            // listeners or the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readManager.getToolManager().getCurrentAnnotHandler() == formHandler) {
                    docView.getDocument().setCurrentAnnot(null, true);
                    formHandler.hideFormNavigation();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onActivityResult(Activity DmMainActivity, int requestCode, int resultCode, Intent data) {

        }
    };

    /**
     * The null checks let this run before loadModule has created the buttons.
     */
    DocListenerAdapter pageStateListener = new DocListenerAdapter() {

        @Override
        public void onPageRangeUpdated(DM_Document document, int startPageIndex, int endPageIndex, int range) {
            // A range of 0 disables all three form buttons; any other range leaves them as they
            // are.
            if (range == 0) {
                if (importItem != null)
                    importItem.setEnabled(false);
                if (exportItem != null)
                    exportItem.setEnabled(false);
                if (resetItem != null)
                    resetItem.setEnabled(false);
            }

        }

        @Override
        public void onDocWillSave(DM_Document document) {

        }

    };

    DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocLoaded(DM_Document document) {
            // Uses the same exit as the back key, applied on every document load while the form
            // handler is active.
            if (readManager.getToolManager().getCurrentAnnotHandler() == formHandler) {
                docView.getDocument().setCurrentAnnot(null, true);
                formHandler.hideFormNavigation();
            }
        }

        @Override
        public void onPageRangeInserted(DM_Document document, int startPageIndex, int endPageIndex) {
            // Ranges that start anywhere else return early, so this work runs only when page 0 is
            // part of the insertion.
            if (startPageIndex != 0) {
                return;
            }
            formHandler.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
            // Example: form filling is enabled in settings but canFillForm() returns false, so
            // formFillable is false and the widget handler receives false.
            formFillable = appContext.getSettings().isFormFillEnabled() && document.canFillForm();
            // An event of type 46 whose data key 1 holds the flag is dispatched with code 2 to the
            // handler registered as "Widget", against the doc view's current document.
            FF_Event event = new FF_Event();
            event.mType = 46;
            event.mDatas = new AppParams();
            event.mDatas.setValue(1, formFillable);

            readManager.getToolManager().dispatchHandlerEvent(2,
                    "Widget", event, docView.getDocument(), null);
            // Refreshes the buttons after the widget handler has seen the new flag.
            updateMenuState();
        }

        @Override
        public void onPageRangeRemoved(DM_Document document, int startPageIndex, int endPageIndex) {
            // Only removals that start at page 0 hide the form navigation; other ranges are
            // ignored.
            if (startPageIndex != 0) {
                return;
            }
            formHandler.hideFormNavigation();
        }

        @Override
        public void onDocOpened(DocumentSettings docContext) {

        }
    };

    private ReadStateListener pageListener;

    /**
     * The fields are set first because every listener and menu callback below reads readManager,
     * docView or formHandler. Registration runs in this order: tool, annot handler, key listener,
     * document listener, then the read-state listener. The method returns true on its only path.
     */
    @Override
    public boolean loadModule() {
        appContext = AppCore.getInstance();
        readManager = AppCore.getInstance().getReadModule();
        docView = readManager.getReaderView();

        formFillerTool = new FormFillerTool();
        formHandler = new FormFiller();

        readManager.getToolManager().registerTool(formFillerTool);
        readManager.getToolManager().registerAnnotHandler(formHandler);
        readManager.registerKeyListener(keyHandler);
        AppCore.getInstance().getEventManager().registerDocListener(documentListener);

        // Inside the anonymous listener, this would mean the listener itself, so the module is
        // captured as thisObj. Every reader state change then calls updateMenuState again.
        final FormFillerModule thisObj = this;

        pageListener = new ReadStateListener() {

            @Override
            public void onStateChanged(int oldState, int newState) {
                thisObj.updateMenuState();
            }
        };
        readManager.registerPageListener(pageListener);

        MenuManager menuManager = readManager.getHost().getMenuManager();
        // Group 5 is reused if the menu manager already has it and is created with the form title
        // otherwise; addGroup is called in both cases.
        formMenuGroup = menuManager.findGroup(5);
        if (formMenuGroup == null) {
            formMenuGroup = new MenuGroupItem(AppCore.getInstance().getAppContext(), 5, AppResource.getAppStringRes("menu_more_group_form", R.string.menu_more_group_form));
        }
        menuManager.addGroup(formMenuGroup);
        // Each button is created once per module instance, so a later loadModule reuses the same
        // buttons and listeners. Ids 1, 2 and 0 are the ones unloadModule passes to removeItem.
        if (importItem == null) {
            importItem = new MenuButton(AppCore.getInstance().getAppContext(), 1, AppResource.getAppStringRes("menu_more_item_import", R.string.menu_more_item_import),
                    null, 0, new MenuItemClickListener() {

                @Override
                public void onItemClick(MenuButton item) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_FORM_IMPORT");
                    formHandler.showImportDialog((DM_Event.EventCallback) null);
                }
            });
        }
        if (exportItem == null) {
            exportItem = new MenuButton(AppCore.getInstance().getAppContext(), 2, AppResource.getAppStringRes("menu_more_item_export", R.string.menu_more_item_export),
                    null, 0, new MenuItemClickListener() {

                @Override
                public void onItemClick(MenuButton item) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_FORM_EXPORT");
                    formHandler.exportFdfFromDialog();
                }
            });
        }
        if (resetItem == null) {
            resetItem = new MenuButton(AppCore.getInstance().getAppContext(), 0, AppResource.getAppStringRes("menu_more_item_reset", R.string.menu_more_item_reset),
                    null, 0, new MenuItemClickListener() {

                @Override
                public void onItemClick(MenuButton item) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_FORM_RESET");
                    formHandler.resetForm();
                }
            });
        }
        menuManager.addItem(5, importItem);
        menuManager.addItem(5, exportItem);
        menuManager.addItem(5, resetItem);
        // Runs last, after every registration and menu item is in place.
        formHandler.registerAnnotListener();
        return true;
    }

    @Override
    public boolean unloadModule() {
        // The handler is reset before it is unregistered. Then everything loadModule registered is
        // removed, plus pageStateListener, and items 1, 2 and 0 go before group 5 itself.
        formHandler.reset();
        readManager.getToolManager().unregisterTool(formFillerTool);
        readManager.getToolManager().unregisterAnnotHandler(formHandler);
        readManager.unregisterKeyListener(keyHandler);
        AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(pageStateListener);
        readManager.unregisterPageListener(pageListener);
        MenuManager menuManager = readManager.getHost().getMenuManager();
        menuManager.removeItem(5, 1);
        menuManager.removeItem(5, 2);
        menuManager.removeItem(5, 0);
        menuManager.removeGroup(5);
        return true;
    }

    @Override
    public String getName() {
        return "FormFillerModule";
    }

    /**
     * The three property bar callbacks are empty, so property changes have no effect on this
     * module.
     */
    @Override
    public void onLongIntChanged(long propertyID, int value) {

    }

    @Override
    public void onLongFloatChanged(long propertyID, float value) {

    }

    @Override
    public void onLongStringChanged(long propertyID, String value) {

    }

    /**
     * The steps after the first three calls use the buttons without null checks, so this must run
     * after loadModule has created them.
     */
    private void updateMenuState() {
        // Every call starts from all three buttons disabled, so a button is enabled only if a
        // check below turns it on.
        if (importItem != null)
            importItem.setEnabled(false);
        if (exportItem != null)
            exportItem.setEnabled(false);
        if (resetItem != null)
            resetItem.setEnabled(false);

        // A document with a form that is not a shared review file enables export, and it enables
        // import and reset only when canFillForm() is true. Example: a shared review file leaves
        // all three disabled.
        if (readManager.getReaderView().getDocument() != null && readManager.getReaderView().getDocument().haveForm()) {
            if (!readManager.getReaderView().getDocument().isShareReviewFile()) {
                if (readManager.getReaderView().getDocument().canFillForm()) {
                    importItem.setEnabled(true);
                    resetItem.setEnabled(true);
                }
                exportItem.setEnabled(true);
            }
        }
        // The permission check runs last, so it overrides the document checks. Example: a fillable
        // form opened with editing disallowed ends with all three buttons disabled.
        if (!AppCore.getInstance().getRDPermissions().isEditingAllowed()) {
            importItem.setEnabled(false);
            exportItem.setEnabled(false);
            resetItem.setEnabled(false);
        }
    }
}
