/*
 * Manages per-document page bookmarks for the reader. A toolbar button toggles a bookmark on the
 * current page, and a panel tab lists the saved bookmarks with rename, delete, clear-all and
 * jump-to-page actions. Bookmarks are kept through DatabaseHelper: an index table maps each
 * document path to the name of that document's own table, which holds one row per bookmark with
 * its page index and a snapshot of the view state. loadModule() must run first to build the views
 * and register the listeners; each document open then drives loadDocument(), which resolves the
 * table, opens a newest-first cursor and builds the adapter. The shared cursor and the per-row
 * flag lists visibleRows and selectedRows must stay in the same row order, so every insert or
 * delete adjusts the lists before refreshList() requeries the cursor.
 */
package com.ralderia.read.panel.bookmark;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.data.DatabaseHelper;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DefaultPermissionListener;
import com.ralderia.app.event.DocEventListener;
import com.ralderia.app.state.StateController;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.panel.PanelTab;
import com.ralderia.view.panel.ViewCallback;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BookmarkModule implements AppModule, StateController {
    /**
     * Name of the index table, whose rows pair a document path ("path") with the name of that
     * document's bookmark table ("name"). Its length is also the prefix length used when numbering
     * new document tables.
     */
    public static final String bookmarkTable = BookmarkTags.getBookmarkTag();
    
    /**
     * Panel body that holds the list and the empty-list text; it is also handed to
     * BookmarkAdapter.
     */
    private RelativeLayout contentRoot;
    private LinearLayout topBarContainer;
    private RelativeLayout topBarRoot;
    private ImageView closeButton;
    private TextView titleView;
    private TextView clearButton;
    /**
     * These fields are set again each time a rename dialog opens, so showKeyboard() and
     * hideKeyboard() act on the dialog opened last.
     */
    private EditText renameEdit;
    private Button renameOkButton;
    private Button renameCancelButton;
    private InputMethodManager inputMethodManager;
    private ListView listView;
    private TextView emptyView;
    /**
     * Rebuilt on every Clear click and kept in a field so its OK and Cancel handlers can dismiss
     * it.
     */
    private CommonDialog clearDialog;

    private DocView pageController;
    private ReaderCore readContext;
    private PanelManager panelManager;
    /**
     * Panel tab built in loadModule(); unloadModule() removes it from the panel manager.
     */
    private ViewCallback bookmarkTab;
    /**
     * Toolbar toggle. Its selected state shows whether the current page is bookmarked, and its
     * enabled state follows the document path and the modify permission.
     */
    private ITB_BaseItem addButton;

    private FrameLayout topBarView;
    /**
     * Table of the open document as set in onDocumentOpened. Rename, single delete and clear-all
     * use this field, while start(), stop(), isPageBookmarked() and dropEmptyDocTable() use
     * docTableName, which resolveDocTable() sets as well.
     */
    private String docTable;
    private String docTableName = BookmarkTags.getBookmarkSecondaryTag();
    /**
     * Page of the row being renamed, read when the dialog opens. The OK handler updates the rows
     * that match this pageIndex.
     */
    private int editPageIndex = 0;

    /**
     * Newest-first cursor over the document's bookmark table. loadDocument() creates it, and
     * refreshList() requeries it in place instead of replacing it.
     */
    private Cursor bookmarkCursor = null;
    /**
     * Null or empty means there is no bookmarkable document. isPageBookmarked(), updateAddButton()
     * and the tab's onActivated() check it before touching the database.
     */
    private String docPath = null;
    private DatabaseHelper bookmarkDb = null;

    private BookmarkAdapter bookmarkAdapter = null;

    /**
     * Toggles the current page. isActive() reports whether the page already has a bookmark, so a
     * click on an unmarked page calls start() to insert one and a click on a marked page calls
     * stop() to remove it. A repeat reported by AppUtil.isRepeatedClick() returns before anything
     * changes.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtil.isRepeatedClick()) {
                return;
            }
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                    "ADDBOOKMARK_BUTTON");
            AppCore.getInstance().getEventManager().resetCurrentTool();
            if (!isActive()) {
                start();
            } else {
                stop();
            }
            // The window is put back into fullscreen after every toggle.
            readContext.getHost().getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    };

    private DocView.DocumentListener docListener = new DocView.DocumentListener() {
        @Override
        public void onDocumentOpened(DM_Document document) {
            // A missing or empty path disables the add button and returns before any database
            // work, so the docPath field keeps its previous value.
            String docPath = document.getDocumentInfo().filePath;
            if (docPath == null || "".equals(docPath)) {
                addButton.setEnable(false);
                return;
            }
            // Order matters: loadDocument() creates the adapter that bindAdapter() attaches, and
            // docTable has to be set before the rename or delete handlers use it.
            loadDocument(docPath);
            bindAdapter(listView);
            docTable = resolveDocTable();
            updateAddButton();
            // The empty message and the Clear button follow the row count of the freshly loaded
            // cursor.
            if(bookmarkCursor.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                clearButton.setEnabled(true);
            }else{
                emptyView.setVisibility(View.VISIBLE);
                clearButton.setEnabled(false);
            }
        }
        
        @Override
        public void onDocumentClosed(DM_Document document){
            closeDocument();
        }
        
    };
    private DocView.PageListener pageListener = new DocView.PageListener() {
        @Override
        public void onPageSelected(int index) {
        }

        @Override
        public void onPageChanged(int index) {
        }

        // Only a change of the visible page range refreshes the add button; selecting or changing
        // a single page does not.
        @Override
        public void onPageRangeChanged(int start, int end) {
            updateAddButton();
        }
    };
    
    private ActivityListener languageListener = new DefaultActivityListener(){
        // Calls clear() on the adapter and reloads the title and empty-list texts from resources.
        // The title text is skipped on pads, and nothing happens before a page controller exists.
        @Override
        public void onLanguageChanged(Activity act){         
            if(pageController != null){
                if(bookmarkAdapter != null){
                    bookmarkAdapter.clear();
                }
                if(!AppCore.getInstance().getDisplay().isPad()){
                    titleView.setText(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_bookmark_title", R.string.rv_panel_bookmark_title)));
                }
                emptyView.setText(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_bookmark_tips_noinfo", R.string.rv_panel_bookmark_tips_noinfo)));
            }
        }

        @Override
        public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onConfigurationChanged(Activity act, Configuration newConfig) {
        }

        @Override
        public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
            // Returns false so key presses are never consumed here.
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity act) {
            return true;
        }

        @Override
        public void onUserInteraction(Activity act) {
        }
    };

    private AppCore appInstance = AppCore.getInstance();
    private Context context = appInstance.getAppContext();
    /**
     * Per-row flags handed to BookmarkAdapter, one entry per cursor row in the cursor's
     * newest-first order. visibleRows starts all true, and selectedRows starts all false until
     * onMoreClick marks a row.
     */
    private ArrayList<Boolean> visibleRows = new ArrayList<Boolean>();
    private ArrayList<Boolean> selectedRows = new ArrayList<Boolean>();

    /**
     * Prepares the database for the document at path. It makes sure the index table and the
     * document's table exist, opens a newest-first cursor, sizes both flag lists to the row count
     * and builds the adapter with the row-action handlers. resolveDocTable() runs twice: the
     * second call finds the index row the first call may have inserted, so both calls return the
     * same name.
     */
    public void loadDocument(String path) {
        docPath = path;
        bookmarkDb = appInstance.getDatabaseHelper();
        createMainTable();
        createDocTable(resolveDocTable());
        bookmarkCursor = queryBookmarks(resolveDocTable());
        visibleRows.clear();
        selectedRows.clear();
        // Example: a table with 3 bookmarks gives visibleRows [true, true, true] and selectedRows
        // [false, false, false].
        for (int i = 0; i < bookmarkCursor.getCount(); i++) {
            visibleRows.add(true);
        }
        for (int i = 0; i < bookmarkCursor.getCount(); i++) {
            selectedRows.add(false);
        }
        bookmarkAdapter = new BookmarkAdapter(context, bookmarkCursor, contentRoot, visibleRows, selectedRows, new BookmarkAdapter.OnBookmarkActionListener() {
                @Override
                public void onMoreClick(int clickButtonPosition) {
                    // Marks only the tapped row as selected and clears all the others before
                    // refreshing. Example: position 1 of three rows gives [false, true, false].
                    for (int i = 0; i < selectedRows.size(); ++i) {
                        if (i == clickButtonPosition) {
                            selectedRows.set(i, true);
                        } else {
                            selectedRows.set(i, false);
                        }
                    }
                    refreshList();
                }

                @Override
                public void onRename(int position) {
                    // A rapid repeat tap returns before a second dialog is built.
                    if (AppUtil.isRepeatedClick()) {
                        return;
                    }
                    final CommonDialog dialog = new CommonDialog(
                            readContext.getHost().getActivity());
                    dialog.getPromptView().setVisibility(View.GONE);
                    dialog
                            .setTitle(context
                                    .getResources()
                                    .getString(
                                            AppResource
                                                    .resolveResourceId(
                                                            AppResource.R2.string,
                                                            "fx_string_rename",
                                                            R.string.fx_string_rename)));
                    dialog.getDialog().setCanceledOnTouchOutside(false);
                    renameEdit = dialog.getInputEdit();
                    renameOkButton = dialog.getOkButton();
                    renameCancelButton = dialog.getCancelButton();
                    renameEdit.setTextSize(17.3f);                
                    // The length filter caps input at 200 characters; onTextChanged below warns
                    // once the trimmed text passes 199.
                    renameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                    renameEdit.setTextColor(Color.BLACK);
                    inputMethodManager = (InputMethodManager) renameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This local cursor shadows the field. It is the adapter's cursor, moved to
                    // the tapped row to read that row's page and current description.
                    final Cursor bookmarkCursor = getAdapterCursor();
                    bookmarkCursor.moveToPosition(position);
                    editPageIndex = bookmarkCursor.getInt(bookmarkCursor
                            .getColumnIndexOrThrow("pageIndex"));
                    String description = bookmarkCursor.getString(bookmarkCursor
                            .getColumnIndexOrThrow("description"));
                    renameEdit.setText(description);
                    renameEdit.selectAll();
                    renameEdit.addTextChangedListener(new TextWatcher(){
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {  
                            // The trimmed length decides what happens. Over 199 shows a toast and
                            // leaves the OK button as it was, 0 (empty or only spaces) disables
                            // OK, and anything else enables it. Example: 200 typed characters
                            // trigger the toast, and clearing the field greys out OK.
                            if(renameEdit.getText().toString().trim().length() > 199){
                                Toast limitToast = Toast.makeText(context, AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_bookmark_tips_limited", R.string.rv_panel_bookmark_tips_limited), Toast.LENGTH_LONG);
                                limitToast.show();
                                limitToast.setGravity(Gravity.CENTER, 0, 0);
                            }else if(renameEdit.getText().toString().trim().length() == 0){                               
                                renameOkButton.setEnabled(false);
                            }else{                               
                               renameOkButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // strip line breaks from the description
                            for(int index = s.length();index > 0;index--){
                                // Walks from the end toward the start, so removing a character
                                // never shifts the positions that are still to be checked.
                                String editStr = (String) s.subSequence(index - 1, index).toString();
                                if("\n".equals(editStr))
                                s.replace(index - 1, index, "");
                            }
                        }
                        
                    });
                    renameEdit.setOnKeyListener(new View.OnKeyListener(){

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Enter is consumed on key-down and only hides the keyboard; any line
                            // break that still reaches the text is removed in afterTextChanged.
                            if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                                hideKeyboard();
                                return true;
                            }
                            return false;
                        }
                        
                    });
                    renameOkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saves the trimmed text to the docTable rows keyed by
                                // editPageIndex, then requeries so the list shows the new name
                                // before the dialog closes.
                                String newDescription = renameEdit.getText().toString().trim();
                                ContentValues values = new ContentValues();
                                values.put("description", newDescription);
                                updateBookmark(docTable, values, "pageIndex", new String[]{String.valueOf(editPageIndex)});
                                refreshList();
                                hideKeyboard();
                                dialog.dismiss();
                            }
                        });
                    renameCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideKeyboard();
                                dialog.dismiss();
                            }
                        });
                    // Focus and the keyboard are requested only after show(), and showKeyboard()
                    // delays its request by a further 500 ms.
                    dialog.show();
                    renameEdit.setFocusable(true);
                    renameEdit.setFocusableInTouchMode(true);
                    renameEdit.requestFocus();
                    showKeyboard();
                }

                @Override
                public void onDelete(int position) {
                    // Deleting does nothing while the list is not on screen.
                    if(!listView.isShown())
                        return;
                    // Finds the tapped row and passes its pageIndex as the delete key. The flag
                    // entries at the same position are then removed, which keeps both lists
                    // aligned with the requeried cursor.
                    Cursor bookmarkCursor = getAdapterCursor();
                    ArrayList<DbColumn> pageIndexArr = new ArrayList<DbColumn>();
                    for (int i = 0; i < bookmarkCursor.getCount(); i++) {
                        bookmarkCursor.moveToPosition(i);
                        if (i == position) {
                            DbColumn dbColumn = new DbColumn();
                            dbColumn.setName("pageIndex");
                            dbColumn.setValue(String.valueOf(bookmarkCursor.getInt(bookmarkCursor
                                    .getColumnIndexOrThrow("pageIndex"))));
                            pageIndexArr.add(dbColumn);
                            break;
                        }
                    }
                    deleteBookmarks(docTable, pageIndexArr);
                    // position is an int, so these calls remove by list index, not by Boolean
                    // value.
                    visibleRows.remove(position);
                    selectedRows.remove(position);
                    refreshList();
                }
            });
        // Each document load also checks the index for documents whose files are gone.
        purgeStaleEntries();
    }

    /**
     * Wires the module into the reader. It adds the bookmark toggle to the top toolbar, registers
     * the page, document, language, permission and document-event listeners, inflates the top bar
     * and panel body, builds the panel tab, and attaches the click and touch handlers of the close
     * button, the Clear button and the list. It always returns true.
     */
    @Override
    public boolean loadModule() {
        this.readContext = appInstance.getReadModule();
        this.pageController = this.readContext.getReaderView();
        this.panelManager = this.readContext.getHost().getPanelManager();

        addButton = new ToolbarItem(context);
        addButton
                .setTag(ToolbarIds.ITB_ACTION_ID_RV_BOOKMARK_ITEM_ADDBOOKMARK);
        addButton
                .setImageResource(AppResource
                        .resolveResourceId(
                                AppResource.R2.drawable,
                                "_30500_panel_bookmark_topbar_add_selector",
                                R.drawable._30500_panel_bookmark_topbar_add_selector));
        addButton.setOnClickListener(addClickListener);
        this.readContext.getHost().getTopToolbar().addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);
        // Without the modify permission the add button starts disabled.
        if(!AppCore.getInstance().getRDPermissions().canModifyDocument())
        {
            addButton.setEnable(false);
        }
        // The add button follows later policy changes and is enabled only while the updated policy
        // allows modifying the document.
        AppCore.getInstance().getEventManager().registerPermissionListener(new DefaultPermissionListener(){
        
            @Override
            public void onPolicyUpdated() {
                if(!AppCore.getInstance().getRDPermissions().canModifyDocument())
                {
                	 addButton.setEnable(false);
                }else
                {
                	addButton.setEnable(true); 
                }
            }
        });
        // unloadModule() removes these three listeners and the panel tab again.
        pageController.addPageListener(pageListener);
        pageController.addDocumentListener(docListener);
        this.readContext.registerActivityListener(languageListener);

        this.topBarContainer = new LinearLayout(context);
        topBarContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        topBarContainer.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        topBarView = (FrameLayout) inflater.inflate(AppResource.resolveResourceId(
                AppResource.R2.layout, "panel_bookmark_topbar", R.layout._30500_panel_bookmark_topbar), null, false);
        topBarRoot = (RelativeLayout) topBarView.findViewById(AppResource
                .resolveResourceId(AppResource.R2.id, "panel_bookmark_rl_top", R.id.panel_bookmark_rl_top));
        closeButton = (ImageView) topBarView.findViewById(AppResource
                .resolveResourceId(AppResource.R2.id, "panel_bookmark_close", R.id.panel_bookmark_close));
        titleView = (TextView) topBarView.findViewById(AppResource.resolveResourceId(
                AppResource.R2.id, "panel_bookmark_title", R.id.panel_bookmark_title));
        clearButton = (TextView) topBarView.findViewById(AppResource.resolveResourceId(
                AppResource.R2.id, "panel_bookmark_clear", R.id.panel_bookmark_clear));
        topBarContainer.addView(topBarView);
        topBarView.setVisibility(View.VISIBLE);

        // On pads the close button is hidden and the top bar takes the pad toolbar height. On
        // phones the title drops its centering and sits vertically centered 70 dp from the left
        // edge.
        if (AppCore.getInstance().getDisplay().isPad()) {
            closeButton.setVisibility(View.GONE);
            FrameLayout.LayoutParams topbarLayoutParams = (FrameLayout.LayoutParams) topBarRoot.getLayoutParams();
            topbarLayoutParams.height = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
            topBarRoot.setLayoutParams(topbarLayoutParams);

            RelativeLayout.LayoutParams closeLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            closeLayoutParams.leftMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
            closeButton.setLayoutParams(closeLayoutParams);

            RelativeLayout.LayoutParams clearLayoutParams = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
            clearLayoutParams.rightMargin = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
            clearButton.setLayoutParams(clearLayoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView
                    .getLayoutParams();
            // addRule with 0 as the subject removes the CENTER_IN_PARENT rule.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.leftMargin = AppCore.getInstance().getDisplay()
                    .dp2px(70f);
            titleView.setLayoutParams(layoutParams);
        }
        View myContentRoot = LayoutInflater.from(
                context).inflate(
                AppResource.resolveResourceId(AppResource.R2.layout, "panel_bookmark_main",
                        R.layout._30500_panel_bookmark_main), null,
                false);
        contentRoot = (RelativeLayout) myContentRoot.findViewById(AppResource
                .resolveResourceId(AppResource.R2.id, "panel_bookmark_content_root",
                        R.id.panel_bookmark_content_root));
        listView = (ListView) contentRoot.findViewById(AppResource.resolveResourceId(
                AppResource.R2.id, "panel_bookmark_lv", R.id.panel_bookmark_lv));
        emptyView = (TextView) contentRoot.findViewById(AppResource.resolveResourceId(
                AppResource.R2.id, "panel_nobookmark_tv", R.id.panel_nobookmark_tv));

        // The last argument gives the tab type 1, which is the type onPanelStateChanged checks
        // below.
        bookmarkTab = new PanelTab(
                AppResource
                        .resolveResourceId(
                                AppResource.R2.drawable,
                                "_30500_panel_tabimg_bookmark_selector",
                                R.drawable._30500_panel_tabimg_bookmark_selector),
                topBarContainer, contentRoot, 1) {

            @Override
            public void onActivated() {
                if (pageController.getDocument() == null) {
                    addButton.setEnable(false);
                    return;
                }
                if (docPath == null || "".equals(docPath)) {
                    addButton.setEnable(false);
                }else
                {
                    addButton.setEnable(true);
                    if(!AppCore.getInstance().getRDPermissions().canModifyDocument())
                    {
                        addButton.setEnable(false);
                    }
                }
                contentRoot.setVisibility(View.VISIBLE);
                if(docPath == null || "".equals(docPath)) {
                    emptyView.setVisibility(View.VISIBLE);
                    clearButton.setEnabled(false);
                }else{
                    if(getAdapterCursor().getCount() != 0){
                        emptyView.setVisibility(View.GONE);
                        clearButton.setEnabled(true);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                        clearButton.setEnabled(false);
                    }
                }
                updateAddButton();
                refreshList();
                super.onActivated();
            }

            @Override
            public void onDeactivated() {
                super.onDeactivated();
            }
        };
        panelManager.addPanel(bookmarkTab);

        AppCore.getInstance().getEventManager().registerDocEventListener(new DocEventListener(){
         
            @Override
            public void onPanelStateChanged(ViewCallback b) {
                // Mirrors the shown state of any panel of type 1, the type given to the bookmark
                // tab, into the panel manager.
                if (b.getType() == 1) {
                    if (b.isShown()) {
                        panelManager.setPanelShown(1, true);
                    }else{
                        panelManager.setPanelShown(1, false);
                    }
                }
                
            }

            @Override
            public void onDocWillOpen(DM_Document doc) {
            }

            @Override
            public void onPageIndexChanged(DM_Document doc, int pageIndex) {
            }

            @Override
            public void onPagesMoved(DM_Document doc, int fromIndex, int toIndex) {
            }

			@Override
			public void onPageRectChanged(DM_Document doc, int index,
					RectF rect) {
			}

			@Override
			public void onPageRectIndexChanged(DM_Document doc, int doPageIndex,
					RectF rect, int refreshMode) {
			}

			@Override
			public void onPageRectDMChanged(DM_Document doc, int index,
					DM_RectF rect) {
			}

			@Override
			public void onPageStateChanged(DM_Document doc, int pageIndex,
					boolean first, boolean second) {
			}

			@Override
			public void onAnnotEvent(DM_Document doc, DM_Annot annot) {
			}

			@Override
			public void onPageModified(DM_Document doc, DM_Page page) {
			}

			@Override
			public void onDocStringEvent(DM_Document doc, String path) {
			}

			@Override
			public void onDocStringIndexEvent(DM_Document doc, String path,
					int n) {
			}

			@Override
			public void onDocPairEvent(DM_Document doc, String newPath,
					String oldPath) {
			}

			@Override
			public void onDocBoolEvent(DM_Document doc, boolean bChanged) {
			}

			@Override
			public void onDocOpened(DM_Document doc) {
			}

			@Override
			public void onPageInserted(DM_Document doc, int pageIndex) {
			}

			@Override
			public void onPagesInserted(DM_Document doc, int beginIndex,
					int endIndex) {
			}

			@Override
			public void onDocFlagChanged(DM_Document doc, boolean flag) {
			}

			@Override
			public void onDocWillClose(DM_Document doc) {
			}

			@Override
			public void onPageRemoved(DM_Document doc, int pageIndex) {
			}

			@Override
			public void onPagesRemoved(DM_Document doc, int beginIndex,
					int endIndex) {
			}

			@Override
			public void onDocClosed(DM_Document doc) {
			}

			@Override
			public void onPagesRotated(DM_Document doc, int beginIndex,
					int endIndex) {
			}

			@Override
			public void onDocWillSave(DM_Document document) {
			}

			@Override
			public void onDocSaved(DM_Document document) {
			}

			@Override
			public void onDocModified(DM_Document document) {
			}

			@Override
			public void onDocReloaded(DM_Document document) {
			}
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the whole panel host instead of just this tab.
                AppCore.getInstance().getReadModule().getHost().hidePanel();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new confirmation dialog is built on every click; hiding its input field leaves
                // only the title, the prompt and the buttons.
                clearDialog = new CommonDialog(readContext.getHost().getActivity());
                clearDialog.setTitle(AppCore.getInstance().getAppContext()
                        .getResources().getString(
                                AppResource.resolveResourceId(AppResource.R2.string,
                                        "hm_clear", R.string.hm_clear)));
                clearDialog
                        .getPromptView()
                        .setText(
                                AppCore.getInstance()
                                        .getAppContext()
                                        .getResources()
                                        .getString(
                                                AppResource.resolveResourceId(
                                                        AppResource.R2.string,
                                                        "rd_panel_clear_bookmarks",
                                                        R.string.rd_panel_clear_bookmarks)));
                clearDialog.getInputEdit().setVisibility(View.GONE);
                clearDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the list is not visible, the dialog just closes without deleting
                        // anything.
                        if(!listView.isShown()) {
                            clearDialog.dismiss();
                            return;
                        }
                        // Collects the pageIndex of every row and deletes each one, then empties
                        // both flag lists to match the now-empty table.
                        Cursor bookmarkCursor = getAdapterCursor();
                        ArrayList<DbColumn> pageIndexArr = new ArrayList<DbColumn>();
                        for (int i = 0; i < bookmarkCursor.getCount(); i++) {
                            bookmarkCursor.moveToPosition(i);
                            DbColumn dbColumn = new DbColumn();
                            dbColumn.setName("pageIndex");
                            dbColumn
                                    .setValue(String
                                            .valueOf(bookmarkCursor
                                                    .getInt(bookmarkCursor
                                                            .getColumnIndexOrThrow("pageIndex"))));
                            pageIndexArr.add(dbColumn);
                        }
                        deleteBookmarks(docTable, pageIndexArr);
                        visibleRows.clear();
                        selectedRows.clear();
                        refreshList();
                        clearDialog.dismiss();
                    }
                });
                clearDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                    }
                });
                clearDialog.show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long rowId) {
                // Rebuilds a ViewState from the tapped row using the column pairing that start()
                // wrote. Only padding is used: it is filled from the pageIndex column, and that
                // page is scrolled to before the panel hides. Example: a row saved on page index
                // 5, described as page 6, scrolls to index 5.
                Cursor cursor = getAdapterCursor();
                cursor.moveToPosition(position);
                DocView.ViewState saveState = new DocView.ViewState();
                saveState.layoutMode = cursor.getInt(cursor
                        .getColumnIndex("layout"));
                saveState.autoFit = "true".equals(cursor.getString(cursor
                        .getColumnIndex("showImage")));
                saveState.padding = cursor.getInt(cursor
                        .getColumnIndex("pageIndex"));
                saveState.scrollY = cursor.getInt(cursor
                        .getColumnIndex("rotation"));
                saveState.rotation = cursor.getInt(cursor
                        .getColumnIndex("fitMode"));
                saveState.scale = cursor.getFloat(cursor
                        .getColumnIndex("scale"));
                saveState.zoom = cursor
                        .getFloat(cursor.getColumnIndex("reflowScale"));
                saveState.offsetX = cursor.getInt(cursor
                        .getColumnIndex("offsetX"));
                saveState.offsetY = cursor.getInt(cursor
                        .getColumnIndex("offsetY"));
                saveState.pageIndex = cursor.getInt(cursor
                        .getColumnIndex("pageWidth"));
                saveState.pageCount = cursor.getInt(cursor
                        .getColumnIndex("pageHeight"));
                pageController.scrollToPoint(saveState.padding, 0, 0, true);
                AppCore.getInstance().getReadModule().getHost().hidePanel();
            }
        });

        // a touch on the list first collapses an expanded row and swallows the rest of that gesture
        listView.setOnTouchListener(new View.OnTouchListener() {
            // Remembers that this gesture's DOWN collapsed a row, so its UP or CANCEL is swallowed
            // as well.
            private boolean consumeTouch;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    boolean gotExpanded = false;
                    int expandedIndex = 0;
                    // Looks for the first selected row. If one is found it is cleared and the
                    // whole gesture is consumed, so the same tap does not also jump to a bookmark.
                    for (int i = 0; i < bookmarkCursor.getCount(); i++) {
                        selectedRows.add(false);
                        if (selectedRows.get(i)) {
                            gotExpanded = true;
                            expandedIndex = i;
                            break;
                        }
                    }
                    if (gotExpanded) {
                        selectedRows.set(expandedIndex, false);
                        refreshList();
                        consumeTouch = true;
                        return true;
                    }
                // When no row was expanded, ACTION_DOWN falls through to here with consumeTouch
                // false and returns false, so the list handles the touch normally.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (consumeTouch) {
                        consumeTouch = false;
                        return true;
                    }
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public String getName() {
        return "BookmarkModule";
    }

    @Override
    public boolean isActive() {
        // The module counts as active when the current page already has a bookmark; the add button
        // uses this to choose between start() and stop().
        return isPageBookmarked(pageController.getCurrentPage());
    }

    @Override
    public void start() {
        // Inserts a bookmark for the current page into docTableName. The description is the
        // localized page label plus the 1-based page number, and the creation time is local time
        // as yyyy-MM-dd HH:mm:ss. Example: page index 4 is stored with pageIndex 4 and a
        // description ending in " 5".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date savedAt = new Date(System.currentTimeMillis());
        String createTime = dateFormat.format(savedAt);

        ContentValues values = new ContentValues();
        values
                .put(
                        "description",
                        context
                                .getString(
                                        AppResource
                                                .resolveResourceId(
                                                        AppResource.R2.string,
                                                        "rv_panel_bookmark_page",
                                                        R.string.rv_panel_bookmark_page))
                                .toString()
                                + " "
                                + String.valueOf(pageController.getCurrentPage() + 1));
        values.put("createBKTime", createTime);
        values.put("pageIndex", String.valueOf(pageController.getCurrentPage()));
        // Column names do not follow the ViewState fields: rotation holds scrollY, pageWidth holds
        // pageIndex, pageHeight holds pageCount and fitMode holds rotation. The list's item click
        // handler reads them back with the same pairing.
        values.put("rotation", String.valueOf(pageController.getViewState().scrollY));
        values.put("pageWidth", String.valueOf(pageController.getViewState().pageIndex));
        values.put("pageHeight", String.valueOf(pageController.getViewState().pageCount));
        values.put("offsetX", String.valueOf(pageController.getViewState().offsetX));
        values.put("offsetY", String.valueOf(pageController.getViewState().offsetY));
        values.put("fitMode", String.valueOf(pageController.getViewState().rotation));
        values.put("scale", String.valueOf(pageController.getViewState().scale));
        values.put("layout", String.valueOf(pageController.getViewState().layoutMode));
        values.put("showImage", String.valueOf(pageController.getViewState().autoFit));
        values.put("reflowScale", String.valueOf(pageController.getViewState().zoom));
        bookmarkDb.insert(docTableName, values);
        emptyView.setVisibility(View.GONE);
        addButton.setSelected(true);
        // The query orders by _id descending, so the new row becomes row 0 and its flags go to the
        // front of both lists.
        visibleRows.add(0, true);
        selectedRows.add(0, false);
        refreshList();
        AppCore.getInstance().getEventManager().notifyBookmarkAdded(pageController.getDocument(), pageController.getCurrentPage());
    }

    @Override
    public void stop() {
        // Deletes the current page's bookmark rows. It then searches the field cursor for the
        // first row on that page before refreshList() requeries it, and removes that position from
        // both flag lists. position stays -1 when no row matches, and the lists are then left
        // unchanged.
        ArrayList<DbColumn> idList = new ArrayList<DbColumn>();
        idList.add(new DbColumn("pageIndex", String.valueOf(pageController
                .getCurrentPage())));
        deleteBookmarks(docTableName, idList);
        addButton.setSelected(false);
        int position = -1;
        for (int i = 0; i < bookmarkCursor.getCount(); i++) {
            bookmarkCursor.moveToPosition(i);
            int bookmarkPage = bookmarkCursor.getInt(bookmarkCursor
                    .getColumnIndexOrThrow("pageIndex"));
            if (pageController.getCurrentPage() == bookmarkPage) {
                position = i;
                break;
            }
        }
        if (position >= 0 && position < bookmarkCursor.getCount()) {
            visibleRows.remove(position);
            selectedRows.remove(position);
        }
        refreshList();
    }

    /**
     * Deletes each given name/value pair from tableName and sends one removal notification per
     * entry. An entry for the current page also deselects the add button. Values must parse as
     * integers, because Integer.valueOf throws NumberFormatException otherwise.
     */
    public void deleteBookmarks(String tableName, ArrayList<DbColumn> pageIndexArr) {
        for (DbColumn column : pageIndexArr) {
            if (pageController.getCurrentPage() == Integer.valueOf(column.getValue())) {
                addButton.setSelected(false);
            }
            bookmarkDb.delete(tableName, column.getName(), new String[]{column.getValue()});
            AppCore.getInstance().getEventManager().notifyBookmarkRemoved(pageController.getDocument(), Integer.valueOf(column.getValue()));
        }
    }

    public void updateBookmark(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        bookmarkDb.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Returns all columns, newest first by _id. loadDocument() keeps the cursor, and
     * isPageBookmarked() closes its own.
     */
    public Cursor queryBookmarks(String tableName) {
        return bookmarkDb.query(tableName, null, null, null, null, null, "_id desc");
    }

    // once the index holds more than 100 documents, drops the entries and tables of files that no longer exist
    public void purgeStaleEntries() {
        Cursor cursor = bookmarkDb.query(bookmarkTable, null, null, null, null, null, "_id desc");
        // Only a count above 100 starts the scan, so exactly 100 entries are left unchecked. For
        // each path whose file no longer exists, that document's table is dropped if present and
        // its index row is deleted by path.
        if (cursor.getCount() > 100) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String path = cursor.getString(cursor
                        .getColumnIndexOrThrow("path"));
                File file = new File(path);
                if (!file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put("path", path);
                    String name = cursor.getString(cursor
                            .getColumnIndexOrThrow("name"));
                    if (bookmarkDb != null && bookmarkDb.tableExists(name)) {
                        bookmarkDb.dropTable(name);
                    }
                    bookmarkDb.deleteRow(bookmarkTable,values);
                }
            }
        }
        cursor.close();
    }

    /**
     * Columns of one document's bookmark table. showImage stores the autoFit boolean as the text
     * "true" or "false", which the item click handler compares against "true".
     */
    public void createDocTable(String tableName) {
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn("description", "VARCHAR"));
        columns.add(new DbColumn("createBKTime", "VARCHAR"));
        columns.add(new DbColumn("pageIndex", "INTEGER"));
        columns.add(new DbColumn("rotation", "FLOAT"));
        columns.add(new DbColumn("pageWidth", "INTEGER"));
        columns.add(new DbColumn("pageHeight", "INTEGER"));
        columns.add(new DbColumn("offsetX", "INTEGER"));
        columns.add(new DbColumn("offsetY", "INTEGER"));
        columns.add(new DbColumn("fitMode", "INTEGER"));
        columns.add(new DbColumn("scale", "FLOAT"));
        columns.add(new DbColumn("layout", "INTEGER"));
        columns.add(new DbColumn("showImage", "VARCHAR"));
        columns.add(new DbColumn("reflowScale", "FLOAT"));
        bookmarkDb.createTable(tableName, columns);
    }

    public boolean hasDocEntry() {
        // True when the index table has a row whose path equals docPath.
        boolean hasEntry = bookmarkDb.hasRecord(bookmarkTable, "path", new String[]{docPath});
        return hasEntry;
    }

    // looks up the bookmark table of the current document, registering a new one if needed
    public String resolveDocTable() {
        // A new document gets a table numbered one past the newest index row: the digits after the
        // prefix are parsed and incremented. Example: if the newest row names the prefix followed
        // by 7, the new table is the prefix followed by 8. An empty index uses the secondary tag
        // as the first name.
        if (!hasDocEntry()) {
            Cursor cursor = queryBookmarks(bookmarkTable);
            if (cursor.getCount() == 0) {
                docTableName = BookmarkTags.getBookmarkSecondaryTag();
            } else {
                cursor.moveToFirst();
                int prefixLen = getTablePrefixLength();
                String tableName = cursor.getString(cursor
                        .getColumnIndexOrThrow("name"));
                int maxTableSuffix = Integer.valueOf(tableName.substring(prefixLen)) + 1;
               
                docTableName = bookmarkTable + String.valueOf(maxTableSuffix);
            }
            // Recording the new pairing in the index makes later calls for this path take the else
            // branch.
            ContentValues values = new ContentValues();
            values.put("path", docPath);
            values.put("name", docTableName);
            bookmarkDb.insert(bookmarkTable, values);
            cursor.close();
        } else {
            // An already known document reuses the name stored for its path; moveToFirst relies on
            // the row that hasDocEntry() just found.
            Cursor docCursor = bookmarkDb.query(bookmarkTable, new String[] {"name"}, "path = ?", new String[]{docPath}, null, null, null);
            docCursor.moveToFirst();
            docTableName = docCursor.getString(docCursor.getColumnIndexOrThrow("name"));
            docCursor.close();            
        }
        return docTableName;
    }

    public int getTablePrefixLength() {
        // All numbered document tables are built as bookmarkTable plus a number, so this length
        // marks where the number starts.
        return BookmarkTags.getBookmarkTag().toString().length();
    }

    public void createMainTable() {
        // The index table has only the document path and the name of its bookmark table.
        ArrayList<DbColumn> cols = new ArrayList<DbColumn>();
        cols.add(new DbColumn("path", "VARCHAR"));
        cols.add(new DbColumn("name", "VARCHAR"));
        bookmarkDb.createTable(bookmarkTable, cols);
    }

    public Cursor getAdapterCursor() {
        // Null before any document has been loaded and after closeDocument().
        if (bookmarkAdapter == null)
            return null;
        return bookmarkAdapter.getCursor();
    }

    public void refreshList() {
        // Requeries the shared cursor in place, hands it back to the adapter, and sets the empty
        // message and Clear button from the new row count. Callers adjust visibleRows and
        // selectedRows first so the lists match the requeried rows.
        bookmarkCursor.requery();
        bookmarkAdapter.changeCursor(bookmarkCursor);
        if(getAdapterCursor().getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            clearButton.setEnabled(true);
        }else{
            emptyView.setVisibility(View.VISIBLE);
            clearButton.setEnabled(false);   
        }

        listView.invalidate();
        bookmarkAdapter.notifyDataSetChanged();
    }

    public boolean isPageBookmarked(int pageIndex) {
        // With no document path this returns false without touching the database. Otherwise it
        // scans a fresh query of docTableName for the page. The cursor is always closed in
        // finally, and an exception during the scan leaves the answer false.
        if (docPath == null || "".equals(docPath)) {
            return false;
        }
        boolean isBookmarked = false;
        Cursor cursor = null;
        try {
            cursor = queryBookmarks(docTableName);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int bookmarkPage = cursor.getInt(cursor
                        .getColumnIndexOrThrow("pageIndex"));
                if (pageIndex == bookmarkPage) {
                    isBookmarked = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isBookmarked;
    }

    @Override
    public boolean unloadModule() {
        // Removes the panel tab and the page, document and activity listeners that loadModule()
        // registered.
        panelManager.removePanel(bookmarkTab);
        pageController.removePageListener(pageListener);
        pageController.removeDocumentListener(docListener);
        readContext.unregisterActivityListener(languageListener);
        return true;
    }

    public void bindAdapter(ListView listView) {
        // Attaches the adapter that loadDocument() built, so it has to run after that call.
        listView.setAdapter(bookmarkAdapter);
    }

    public void updateAddButton() {
        // The button is selected only when the current page has a bookmark. Without a path,
        // isPageBookmarked() already returns false, so the button is deselected in either branch.
        if (isPageBookmarked(pageController.getCurrentPage())) {
            addButton.setSelected(true);
        } else {
            if (docPath == null || "".equals(docPath)) {
                addButton.setSelected(false);
            }else{
                addButton.setSelected(false);
            }
        }
    }
    
    private void showKeyboard(){
        // Requests the soft keyboard for renameEdit 500 ms later on a java.util.Timer thread; each
        // call creates a new Timer.
        Timer timer = new Timer(); 
        timer.schedule(new TimerTask(){
        @Override
        public void run(){
            inputMethodManager.showSoftInput(renameEdit, 0);
        }
        }, 500);
    }
    
    private void hideKeyboard(){
        // Uses renameEdit's window token, so it depends on a rename dialog having set renameEdit
        // and inputMethodManager.
        inputMethodManager.hideSoftInputFromWindow(renameEdit.getWindowToken(), 0);
    }
    
    public void dropEmptyDocTable(){
        // Drops the document's table when it exists and has no rows, so a document with no
        // bookmarks leaves no table behind. Its index row stays, and the next loadDocument()
        // recreates the table under the same name.
        if(bookmarkDb != null && bookmarkDb.tableExists(docTableName)) {
            Cursor docCursor = bookmarkDb.query(docTableName, null, null, null, null, null, "_id desc");
            if (docCursor.getCount() == 0) {
                bookmarkDb.dropTable(docTableName);
            }
            docCursor.close();
        }
    }
    
    public void closeDocument(){
        // The empty-table check runs first, while docTableName still names this document. The
        // adapter's cursor is then closed, and docPath and the adapter are cleared so the other
        // methods see no open document.
        dropEmptyDocTable();
        if(getAdapterCursor() != null){
            getAdapterCursor().close();
        }
        docPath = null;
        bookmarkAdapter = null;
    }
}
