/*
 * Runs the screen where the user reviews and edits the pages of a scanned document session. Page
 * thumbnails are shown in a grid where the user can select, delete, add and rename. The session
 * can then be saved as an image-series document, or exported as PDF to a local path, a cloud
 * folder or a share target. The session arrives as an intent extra and is kept in a static field,
 * and the fragment registers itself as its edit and progress listener and as the document
 * manager's listener. Saving and exporting run as a step machine held in mCurOpStep: each step
 * starts one asynchronous session or manager operation, and the matching callback re-enters
 * saveToImagesFlow or saveToPdfFlow, which reads the step to pick the next action.
 * mBackButtonClicked and mCurOperation decide which of the two flows a callback resumes.
 */
package com.ralderia.home.photo2pdf.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.home.photo2pdf.activity.EditPDFActivity;
import com.ralderia.home.photo2pdf.activity.ScannerCameraActivity;
import com.ralderia.home.photo2pdf.editpdf.BaseDynamicGridAdapterForCount;
import com.ralderia.home.photo2pdf.editpdf.ChooseGridView;
import com.ralderia.home.photo2pdf.editpdf.DraggableDynamicGridView;
import com.ralderia.home.photo2pdf.editpdf.DynamicGridView;
import com.ralderia.home.photo2pdf.editpdf.EditGridThumbAdapter;
import com.ralderia.home.photo2pdf.editpdf.NormalThumbGridAdapter;
import com.ralderia.home.photo2pdf.editpdf.PDFPage;
import com.ralderia.home.photo2pdf.utils.FileUtils;
import com.ralderia.home.photo2pdf.views.ProgressBarView;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.SaveAsDialog;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.selectfile.FileNameDialog;
import com.ralderia.view.filebrowser.list.FileItem;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.DocumentManagerListener;
import com.pellenia.android.appframework.DocumentSession;
import com.pellenia.android.appframework.DocumentSessionEditListener;
import com.pellenia.android.appframework.DocumentSessionProgressListener;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditPDFFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,DocumentManagerListener,DocumentSessionEditListener, DocumentSessionProgressListener{

    private static final String TAG = "EditPDFFragment";

    public  static String fromWhere;
    /** Request codes */
    private static final int REQ_PHOTO_LIBRARY = 1;
    /**
     * Request codes compared in onActivityResult: the photo picker adds one rotated bitmap as a
     * page, and the document list appends every page of a returned session.
     */
    private static final int REQ_DOCUMENT_LIST = 2;
    private static final int REQ_SAVE_DOCUMENT = 3;
    /** Request code for {@link ScannerCameraActivity} */
    private static final int REQ_SCANNER_CAMERA = 0;
    /** Document type */
    protected static final int DOCTYPE_PDF = 0;
    protected static final int DOCTYPE_IMAGE_SERIES = 1;
    /** Define the thumb's width and height */
    static final int GRID_THUMB_WIDTH = 100; // screen compatibility. value[px] represents for px value when the phone ppi is 160.
    /**
     * Only the width takes part in the column count computed in onCreateView.
     */
    static final int GRID_THUMB_HEIGHT = 145;
    private RelativeLayout mNormalContentView;
    private RelativeLayout mEditContentView;
    /**
     * The two grids show the same pages in two modes: the normal grid for browsing and dragging,
     * and the choose grid for multi-selection. onClick copies items between their adapters when
     * switching modes and after a delete.
     */
    private DynamicGridView mNormalGridView;
    private ChooseGridView mEditGridView;
    private NormalThumbGridAdapter mNormalGridViewAdapter;
    private EditGridThumbAdapter mEditGridViewAdapter;
    /**
     * mDocName is the name the save and export flows write under. mOrigDocName is the name the
     * document had when it was opened, and the flows delete it after saving under a different
     * name. Blanking mOrigDocName makes the flows keep the original.
     */
    public String            mDocName;
    public String            mOrigDocName;
    /**
     * Name that becomes the title and mDocName when no FILENAME extra was given but the session
     * already has pages. The add-page button also overwrites it with the current name.
     */
    private String            mFileNameOnlyForAddPage;
    /**
     * Set by saveToImages. While true, session and manager callbacks are routed to
     * saveToImagesFlow instead of saveToPdfFlow, in both onFinishedAction and onDocumentMgrEvent.
     */
    private boolean         mBackButtonClicked = false;
    private ImageView mSaveButton;
    private TextView mSaveTextView;
    private ImageView mNormalEditButton;
    private TextView mNormalTopBarTitleView;
    private ImageView mBackButton;
    private ImageView mAddPageButton;
    private TextView mAddPageTextView;
    private ImageView mShareButton;
    private TextView mShareTextView;
    private ProgressBarView mProgressView;
    private RelativeLayout mProgressBackground;
    /**
     * Static, so it is shared by all instances. Step 1.3/2.4/3.1 of saveToPdfFlow replaces it with
     * a freshly loaded session of the saved document.
     */
    public static DocumentSession mDocSession;

    private TextView mEditDoneButton;
    private ImageView mSelectAllButton;
    public static TextView mSelectCountTextView;
    private ImageView mDeleteButton;
    private TextView mDeleteTextView;

    /**
     * Indices of the pages selected in the edit grid. It is static, so code outside this fragment
     * can see it and it outlives a single instance. Select-all, edit-done and delete clear it or
     * rewrite it.
     */
    public static ArrayList<Integer> mSelectedPageList = new ArrayList<Integer>();

    /**
     * Export target chosen before saveDocRun runs. While it is NONE and mBackButtonClicked is
     * false, callbacks from the session and the manager are ignored.
     */
    enum DOC_OPERATION { NONE, SAVE_TO_LOCAL, SAVE_TO_CLOUD, SHARE_DOCUMENT };
    private DOC_OPERATION mCurOperation = DOC_OPERATION.NONE;
    /**
     * Starts at "0", which matches no case in either flow, so callbacks that arrive before a save
     * begins do nothing.
     */
    private String mCurOpStep = "0"; //1.1, 2.2, 3.1 etc.
    /**
     * For a local save, the full file path picked in FileNameDialog. For a cloud save, the folder
     * path returned by the cloud dialog.
     */
    private String mSaveAsPath;

    /**
     * Supplied by the share manager in sharePdfDoc. Step a.1 adds the exported PDF to the list and
     * runs the runnable to start sharing, and result() clears both.
     */
    private List<String> mShareFileList;
    private Runnable mShareRunnable;
    /**
     * Stored in onAttach and returned by getMyActivity, which every activity check in this class
     * goes through.
     */
    private Activity mActivity;
    public static DocumentSession mSaveAsDocSession;

    /**
     * Common entry point for the export and share operations. It only picks the first step and
     * starts the flow; each later step is driven by callbacks. Example: an unchanged document
     * opened as "Scan" with the title left as is goes straight to a.0, which writes the current
     * session as PDF.
     */
    Runnable saveDocRun = new Runnable(){

        @Override
        public void run() {
            // Nothing new to write: the session is empty or unchanged.
            if (mDocSession.getPageCount() == 0 || (!mDocSession.hasChanges())) {
                if (mDocSession.getEditedDocument() != null){
                    // The pages are unchanged but the title was renamed, so step 3.0 renames the
                    // stored document before the PDF export.
                    if (!AppUtil.isEqualText(mDocSession.getEditedDocument().getDocumentName(), mDocName)) {
                        mDocSession.getEditedDocument().getDocumentName();
                        mCurOpStep = "3.0";
                        saveToPdfFlow(null, null);
                        return;
                    }
                }
                // a.0 exports the current session to PDF without first saving it as a document.
                mCurOpStep = "a.0";
                saveToPdfFlow(null, null);
                return;
            }

            // No document uses the target name yet, so step 1.0 saves the session under it as a
            // new document.
            if (DocumentManager.get().findDocument(mDocName) == null) {
                mCurOpStep = "1.0";
                saveToPdfFlow(null, null);
                return;
            } else {
                // The target name is taken. If it is the original's own name, blanking
                // mOrigDocName stops step 1.2 from deleting the original. getSaveDocName then
                // picks a free name, for example "Scan" becomes "Scan(1)", so the edited copy is
                // saved beside it.
                if (AppUtil.isEqualText(mDocName, mOrigDocName))
                    mOrigDocName = "";
                mDocName = getSaveDocName(mDocName);
                mCurOpStep = "1.0";
                saveToPdfFlow(null, null);
                return;
            }
        }};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must use isAdded before using Activity
        if (!isAdded())
            return null;

        // Columns are the screen width divided by the pixel width of one thumbnail, using integer
        // division. For example, if dp2px(100) returns 300, a 1080-pixel screen gets 1080/300 = 3
        // columns.
        int columnCount = AppCore.getInstance().getDisplay().getScreenWidth() / AppCore.getInstance().getDisplay().dp2px((float) GRID_THUMB_WIDTH);

        if(getMyActivity() == null) {
            return null;
        }
        Intent intent = getMyActivity().getIntent();
        // The launching activity must put the session into this extra. The code below dereferences
        // it without a null check.
        mDocSession = (DocumentSession) intent.getSerializableExtra("com.pellenia.android.appframework.DocumentSession");

        mDocSession.setEditListener(this);
        mDocSession.setProgressListener(this);

        // From here on, document added, removed and updated events arrive in onDocumentAdded,
        // onDocumentRemoved and onDocumentUpdated, which drive the save steps that wait on the
        // manager.
        DocumentManager.get().setDocumentManagerListener(this);

        // Both names start equal. If the intent has no name, the edited document's name is used,
        // so an existing document keeps its name as the save target.
        mDocName = mOrigDocName = intent.getStringExtra("FILENAME");
        mFileNameOnlyForAddPage = intent.getStringExtra("mFileNameForEditPhoto");

        if(AppUtil.isEmpty(mDocName) && mDocSession.getEditedDocument() != null){
            mDocName = mOrigDocName = mDocSession.getEditedDocument().getDocumentName();
        }

        ((EditPDFActivity) getMyActivity()).setFragment(this);

        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout._60000_photo2pdf_fragment_editpdf,container, false);

        mNormalContentView = (RelativeLayout) contentView.findViewById(R.id.scanner_edit_content_normal);
        mNormalContentView.setVisibility(View.VISIBLE);

        mBackButton = (ImageView)contentView.findViewById(R.id.scan_edit_back_button_normal);
        mBackButton.setOnClickListener(this);

        mNormalTopBarTitleView = (TextView)contentView.findViewById(R.id.scanner_edit_top_bar_title_normal);
        mNormalTopBarTitleView.setOnClickListener(this);

        // Chooses the title in this order: the known name, then the add-page name, then a
        // generated "Scan " plus timestamp name. A generated name also becomes mDocName, so saving
        // writes under it. An empty session leaves both empty. onResume repeats the same choice.
        if (mDocName != null && !mDocName.equals("")) {

            mNormalTopBarTitleView.setText(mDocName);
        } else if (mDocSession.getPageCount() != 0){
            if(mFileNameOnlyForAddPage != null && !mFileNameOnlyForAddPage.equals("")){
                mNormalTopBarTitleView.setText(mFileNameOnlyForAddPage);
                mDocName = mFileNameOnlyForAddPage;
            }
            else{
                // The pattern yyyy_MM_dd HH_mm_ss uses underscores between the date parts and
                // between the time parts.
                String time = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss").format(new Date(System.currentTimeMillis()));
                String title = "Scan "+time;
                mNormalTopBarTitleView.setText(title);
                mDocName = title;
            }
        }

        mNormalEditButton = (ImageView)contentView.findViewById(R.id.scanner_edit_edit_button_normal);
        mNormalEditButton.setOnClickListener(this);

        mNormalGridView = (DynamicGridView)contentView.findViewById(R.id.scanner_edit_normal_grid_view);
        // The two trash-can image views are handed to the draggable wrapper of the normal grid.
        new DraggableDynamicGridView(mNormalGridView).setTrashBin((ImageView)contentView.findViewById(R.id.trashCan),(ImageView)contentView.findViewById(R.id.circleTrash));
        // Both adapters start empty. CreateThumbnailsOperation, started in onResume, fills the
        // normal one, and the edit button copies its items into the edit one.
        mNormalGridViewAdapter = new NormalThumbGridAdapter(getMyActivity(), new ArrayList<>(), columnCount);
        mNormalGridView.setAdapter(mNormalGridViewAdapter);
        mNormalGridView.setOnItemClickListener(this);
        mNormalGridView.setNumColumns(columnCount);

        mAddPageButton = (ImageView)contentView.findViewById(R.id.scan_edit_add_page_button);
        mAddPageButton.setOnClickListener(this);

        mAddPageTextView = (TextView)contentView.findViewById(R.id.scanner_edit_add_page_text_view);
        mAddPageTextView.setOnClickListener(this);

        mShareButton = (ImageView)contentView.findViewById(R.id.scanner_edit_share_button);
        mShareButton.setOnClickListener(this);

        mShareTextView = (TextView)contentView.findViewById(R.id.scanner_edit_share_text_view);
        mShareTextView.setOnClickListener(this);

        mSaveButton = (ImageView)contentView.findViewById(R.id.scanner_edit_save_button);
        mSaveButton.setOnClickListener(this);

        mSaveTextView = (TextView)contentView.findViewById(R.id.scanner_edit_save_text_view);
        mSaveTextView.setOnClickListener(this);

        // With no pages, the title, edit, share and save controls are disabled and their labels
        // greyed, because every one of those actions needs at least one page.
        if(mDocSession.getPageCount() == 0){
            mNormalTopBarTitleView.setEnabled(false);
            mNormalEditButton.setEnabled(false);
            mShareButton.setEnabled(false);
            mShareTextView.setEnabled(false);
            mShareTextView.setTextColor(Color.parseColor("#a7a7a7"));
            mSaveButton.setEnabled(false);
            mSaveTextView.setEnabled(false);
            mSaveTextView.setTextColor(Color.parseColor("#a7a7a7"));
        }

        mEditContentView = (RelativeLayout) contentView.findViewById(R.id.scanner_edit_content_edit);
        // The visibility of this view is how stopEditMode tells selection mode from normal mode.
        mEditContentView.setVisibility(View.INVISIBLE);

        mSelectCountTextView = (TextView)contentView.findViewById(R.id.scanner_edit_select_photo_count);
        mSelectCountTextView.setText("0");

        mEditDoneButton = (TextView) contentView.findViewById(R.id.scanner_edit_edit_done_button);
        mEditDoneButton.setOnClickListener(this);

        mSelectAllButton = (ImageView)contentView.findViewById(R.id.scanner_edit_select_all_button);
        mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall);
        mSelectAllButton.setOnClickListener(this);

        mEditGridView = (ChooseGridView) contentView.findViewById(R.id.scanner_edit_edit_grid_view);
        mEditGridViewAdapter = new EditGridThumbAdapter(getMyActivity(), new ArrayList<>(), columnCount);
        mEditGridView.setAdapter(mEditGridViewAdapter);
        mEditGridView.setNumColumns(columnCount);

        mDeleteButton = (ImageView) contentView.findViewById(R.id.scanner_edit_delete_button);
        mDeleteButton.setOnClickListener(this);
        mDeleteTextView = (TextView)contentView.findViewById(R.id.scanner_edit_delete_button_text_view);
        mDeleteTextView.setOnClickListener(this);

        mProgressView = (ProgressBarView) contentView.findViewById(R.id.scanner_edit_progress_bar_view);
        mProgressBackground = (RelativeLayout) contentView.findViewById(R.id.photo2pdf_edit_progress_background);
        mProgressBackground.setVisibility(View.INVISIBLE);

        // The listener reads the selection list's size after a tap and syncs the select-all state
        // with it. Example: in a 5-page document, reaching 5 selected switches to the pressed
        // select-all icon and rewrites the list as 0 through 4.
        mEditGridViewAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                mSelectCountTextView.setText(mSelectedPageList.size()+"");
                if(mSelectedPageList.size() == mDocSession.getPageCount()){
                    mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall_pressed);
                    EditGridThumbAdapter.selectAll = true;
                    mSelectCountTextView.setText(mDocSession.getPageCount() + "");
                    mSelectedPageList.clear();
                    for(int i=0;i<mDocSession.getPageCount();i++){
                        mSelectedPageList.add(i);
                    }
                    mEditGridViewAdapter.notifyDataSetChanged();
                }else if(mSelectedPageList.size() == 0){
                    mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall);
                    EditGridThumbAdapter.selectAll = false;
                    mSelectCountTextView.setText("0");
                    mSelectedPageList.clear();
                    mEditGridViewAdapter.notifyDataSetChanged();
                }else{
                    mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall);
                    EditGridThumbAdapter.selectAll = false;
                }
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the empty-session disabling on every resume, because pages can change while the
        // screen is away.
        if(mDocSession.getPageCount() == 0){
            mNormalEditButton.setEnabled(false);
            mShareButton.setEnabled(false);
            mShareTextView.setEnabled(false);
            mShareTextView.setTextColor(Color.parseColor("#a7a7a7"));
            mSaveButton.setEnabled(false);
            mSaveTextView.setEnabled(false);
            mSaveTextView.setTextColor(Color.parseColor("#a7a7a7"));
            mNormalTopBarTitleView.setEnabled(false);
        }

        // Both the adapter and the shared item list are emptied before thumbnails are rebuilt.
        // Otherwise each resume would append a second copy of every page.
        mNormalGridViewAdapter.clear();
        BaseDynamicGridAdapterForCount.mGetItems.clear();

        // Thumbnails are read off the UI thread and added one at a time through onProgressUpdate.
        new CreateThumbnailsOperation().execute();

        if (mDocName != null && !mDocName.equals("")) {
            mNormalTopBarTitleView.setText(mDocName);
        } else if (mDocSession.getPageCount() != 0){
            if(mFileNameOnlyForAddPage != null && !mFileNameOnlyForAddPage.equals("")){
                mNormalTopBarTitleView.setText(mFileNameOnlyForAddPage);
                mDocName = mFileNameOnlyForAddPage;
            }
            else{
                String time = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss").format(new Date(System.currentTimeMillis()));
                String title = "Scan "+time;
                mNormalTopBarTitleView.setText(title);
                mDocName = title;
            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position,
                            long arg3) {
        // Repeated taps are filtered out, and a tap on a page in the normal grid starts no further
        // action.
        if (AppUtil.isRepeatedClick()) {
            return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results are ignored, so the session is left unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // The picked image is rotated upright using its EXIF orientation and added as a new
            // page. Any exception is logged and the page is skipped.
            case REQ_PHOTO_LIBRARY: {
                try {
                    if(getMyActivity() != null){
                        Uri selectedPicture = data.getData();
                        ContentResolver cr = getMyActivity().getContentResolver();
                        String mimetype = cr.getType(selectedPicture);

                        Log.d(TAG, "type=" + mimetype);
                        // The EXIF orientation is read from a temporary copy of the image, named
                        // with an extension derived from the MIME type.
                        int orientation = getCameraPhotoOrientationUsingTempFile(selectedPicture, cr, mimetypeToFileExt(mimetype));
                        Bitmap rotatedBitmap = rotateBitmap(selectedPicture, cr, orientation);
                        BitmapWithMetadata bmd = new BitmapWithMetadata();
                        bmd.setBitmap(rotatedBitmap);

                        mDocSession.addPage(bmd);
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception","报错啦1！！！"+getClass()+e.getMessage());
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
                break;
            }
            case REQ_DOCUMENT_LIST: {
                // Pages of the returned session are added to this session in their own page order.
                DocumentSession docSession = (DocumentSession) data.getSerializableExtra("com.pellenia.android.appframework.DocumentSession");
                for (int i = 0; i < docSession.getPageCount(); i++) {
                    mDocSession.addPage(docSession.getImageForPage(i));
                }
                mNormalGridViewAdapter.notifyDataSetChanged();
                break;
            }
            // A camera result needs no handling here.
            case REQ_SCANNER_CAMERA: {
                break;
            }
        }
    }


    /**
     * Leaves at once only when nothing would be lost: the session is unchanged, it edits an
     * existing document, and the title still matches that document's name. In every other case the
     * user must confirm discarding.
     */
    void backToDocList() {

        if (!mDocSession.hasChanges() && mDocSession.getEditedDocument() != null
                && AppUtil.isEqualText(mDocSession.getEditedDocument().getDocumentName(), mDocName)) {
            if (getMyActivity() != null) {
                recycleProcessor();
                getMyActivity().finish();
            }
        } else {
            if (getMyActivity() != null) {
                final CommonDialog rmDialog = new CommonDialog(getMyActivity());
                rmDialog.setTitle(R.string.scaner_discard_save_promp_title);
                rmDialog.getPromptView().setText(R.string.scaner_discard_save_promp_promp);
                rmDialog.getInputEditText().setVisibility(View.GONE);

                rmDialog.showDialog();
                rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Confirming discards all edits and unsaved renames by closing the
                        // activity without any save step.
                        rmDialog.dismissDialog();
                        recycleProcessor();
                        getMyActivity().finish();
                    }
                });

                rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rmDialog.dismissDialog();
                    }
                });
            }
        }
    }

    /**
     * Method called when user has clicked export button.
     */
    void onExportButtonClicked() {
        // Builds a two-item chooser: item 0 saves as PDF and item 1 shares as PDF. The labels come
        // from app string resources, falling back to local ones.
        AlertDialog.Builder builder = new AlertDialog.Builder(getMyActivity());
        String items[] = { AppResource.getAppStringRes("scanner_export_save_pdf", R.string.scaner_export_save_pdf), AppResource.getAppStringRes("scanner_export_share_pdf", R.string.scaner_export_share_pdf) };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        exportToPdfDoc();
                        break;
                    }
                    case 1: {
                        sharePdfDoc();
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Handles the save button by writing the session as an image-series document. It closes the
     * screen directly when there is nothing to write.
     */
    void saveToImages() {
        if (mDocSession.getPageCount() == 0 || (!mDocSession.hasChanges())) {
            if (mDocSession.getEditedDocument() != null) {
                if (!AppUtil.isEqualText(mDocSession.getEditedDocument().getDocumentName(), mDocName)) {
                    // The flag is set before the rename starts so that the manager's callback for
                    // it comes back into saveToImagesFlow.
                    mBackButtonClicked = true;
                    mCurOpStep = "3.0";
                    saveToImagesFlow(null, null);
                    return;
                }
            }
            // Unchanged and not renamed, so the screen closes without writing anything.
            if (getMyActivity() != null) {
                recycleProcessor();
                getMyActivity().finish();
            }
            return;
        }

        // From here every callback resumes the image flow, which ends by closing the activity.
        mBackButtonClicked = true;
        if (DocumentManager.get().findDocument(mDocName) == null) {
            mCurOpStep = "1.0";
            saveToImagesFlow(null, null);
            return;
        } else {
            if (AppUtil.isEqualText(mDocName, mOrigDocName))
                mOrigDocName = "";
            mDocName = getSaveDocName(mDocName);
            mCurOpStep = "1.0";
            saveToImagesFlow(null, null);
            return;
        }
    }

    /**
     * Advances the image-save step machine by one step per call. A step either starts an
     * asynchronous operation and returns, waiting for onFinishedAction or onDocumentMgrEvent to
     * call back with the result, or falls through to the next case when there is nothing to wait
     * for.
     */
    void saveToImagesFlow(DocumentSession docSession, Document document) {
        // The progress display is ended at every step. Session operations show it again through
        // onStartedAction.
        mProgressView.end();
        switch (mCurOpStep) {
            // 1.0 writes the session under mDocName. The finished callback delivers the new
            // document at 1.1, which registers it with the manager. The manager's add event then
            // arrives at 1.2.
            case "1.0":
                mCurOpStep = "1.1";
                mDocSession.saveAsImages(mDocName);
                break;
            case "1.1":
                mCurOpStep = "1.2";
                DocumentManager.get().addDocument(document);
                break;
            case "1.2":
                // Deletes the original only when it exists and has a different name. Otherwise
                // execution falls through into 1.3 and the screen closes without waiting.
                if (AppUtil.isEmpty(mOrigDocName) || AppUtil.isEqualText(mOrigDocName, mDocName)) {
                    // pass through if has no origin document yet.
                } else {
                    Document documentOrig = DocumentManager.get().findDocument(mOrigDocName);
                    if (documentOrig != null) {
                        mCurOpStep = "1.3";
                        DocumentManager.get().deleteDocument(documentOrig);
                        return;
                    }
                }
            case "1.3":
                closeActAndRefleshDocList();
                break;
            // 2.x writes under a fixed temporary name, registers that document, deletes the
            // original, then renames the temporary document to the original name. Each step waits
            // for the manager's event.
            case "2.0":
                mCurOpStep = "2.1";
                mDocSession.saveAsImages("21A58E89_B44D_4A94_5441_B3E1269A5021");
                break;
            case "2.1":
                mCurOpStep = "2.2";
                DocumentManager.get().addDocument(document);
                break;
            case "2.2":
                // If the original is not found, 2.2 falls through to 2.3 at once. Likewise, 2.3
                // falls through to 2.4 when the temporary document is missing.
                Document documentOrig = DocumentManager.get().findDocument(mOrigDocName);
                if (documentOrig != null) {
                    mCurOpStep = "2.3";
                    DocumentManager.get().deleteDocument(documentOrig);
                    return;
                }
            case "2.3":
                Document documentTmp = DocumentManager.get().findDocument("21A58E89_B44D_4A94_5441_B3E1269A5021");
                if (documentTmp != null) {
                    mCurOpStep = "2.4";
                    DocumentManager.get().renameDocument(documentTmp, mOrigDocName);
                    return;
                }
            case "2.4":
                closeActAndRefleshDocList();
                break;
            // 3.0 only renames the edited document to mDocName. The manager's event for the rename
            // arrives at 3.1, which closes the screen.
            case "3.0":
                mCurOpStep = "3.1";
                DocumentManager.get().renameDocument(mDocSession.getEditedDocument(), mDocName);
                break;
            case "3.1":
                closeActAndRefleshDocList();
                break;
        }
    }

    /* Steps: 1.x save the session as a new images document and delete the old one,
     *        2.x save through a temporary document and rename it to the original name,
     *        3.x rename the edited document,
     *        a.x reload the document, save it as PDF and hand it to the chosen export target.
     */
    void saveToPdfFlow(DocumentSession docSession, Document document) {
        // Steps before the saved document exists are delegated to saveToImagesFlow, which performs
        // them in the same way. This method takes over once a document under mDocName is in place
        // and then runs the a.x export steps. It also ends the progress display at every step it
        // delegates.
        switch (mCurOpStep) {
            case "1.0":
            case "2.0":
                saveToImagesFlow(docSession, document);
                break;
            case "1.1":
            case "2.1":
            case "2.2":
            case "2.3":
            case "3.0":
                saveToImagesFlow(docSession, document);
                break;
            // 1.2 is repeated here rather than delegated, because saveToImagesFlow's fall-through
            // into 1.3 would close the activity. Here the fall-through leads to reloading the
            // saved document instead.
            case "1.2":
                if (AppUtil.isEmpty(mOrigDocName) || AppUtil.isEqualText(mOrigDocName, mDocName)) {
                    // pass through if has no origin document yet.
                } else {
                    Document documentOrig = DocumentManager.get().findDocument(mOrigDocName);
                    if (documentOrig != null) {
                        mCurOpStep = "1.3";
                        DocumentManager.get().deleteDocument(documentOrig);
                        return;
                    }
                }
            // A new editing session is created on the document now stored under mDocName. Only the
            // progress listener is set on it. When the load finishes, onFinishedAction resumes at
            // a.0.
            case "1.3":
            case "2.4":
            case "3.1":
                mCurOpStep = "a.0";
                Document doc = DocumentManager.get().findDocument(mDocName);
                mDocSession = DocumentSession.createEditingSession();
                mDocSession.setProgressListener(this);
                mDocSession.loadDocument(doc);
                break;
            case "a.0":
                mCurOpStep = "a.1";
                // Writes the session as PDF under a fixed name. The resulting document is
                // delivered to a.1, whose file is copied, moved or shared and then removed.
                mDocSession.saveAsPdf("C8E9AF0A_2056_0076_3F2A_E54D05334DAC");
                break;
            case "a.1":
                mProgressView.end();
                if (mCurOperation == DOC_OPERATION.SAVE_TO_LOCAL) {
                    mCurOpStep = "a.2";
                    // The PDF is copied to the chosen path. When the copy reports back, the
                    // temporary PDF is deleted and the flow jumps to a.4 through
                    // onDocumentMgrEvent rather than waiting on the manager.
                    FileUtils.copyFile(document.getFilename(), mSaveAsPath, true, new TaggedResultAdapter<Object,Void,Void>(){
                        @Override
                        public void onResult(boolean result, Object param1, Void param2,
                                             Void param3) {
                            mCurOpStep = "a.4";
                            AppFileUtil.deleteFile(document.getFilename());
                            onDocumentMgrEvent(document);
                        }
                    });
                } else if (mCurOperation == DOC_OPERATION.SAVE_TO_CLOUD) {
                    // The PDF is renamed within its own folder to mDocName plus ".pdf", so the
                    // uploaded file carries the user's name. For example, the name Report gives
                    // folder/Report.pdf.
                    mCurOpStep = "a.2";
                    final String tempEditedPdf = document.getFilename();
                    final String fnewpath = AppFileUtil.getFileFolder(tempEditedPdf) + "/" + mDocName  + ".pdf";
                    AppFileUtil.renameFile(tempEditedPdf, fnewpath);

                    List<FileItem> fileLst = new ArrayList<FileItem>();
                    FileItem fileItem = new FileItem();
                    fileItem.path = fnewpath;
                    fileLst.add(fileItem);
                    if (getMyActivity() != null) {
                        AppCore.getInstance().getAppInfoPrefs().setEnabled(false);
                        ((CloudManager) AppCore.getInstance().findModule("cloud")).showForFolder(getMyActivity(), mSaveAsPath, fileLst, new CloudManager.ResultCallback(){
                            @Override
                            public void onResult(boolean bSuccess, int error_code, String error_msg) {

                                mCurOpStep = "a.4";
                                AppFileUtil.deleteFile(fnewpath);
                                onDocumentMgrEvent(document);
                            }
                        });
                    }
                } else if (mCurOperation == DOC_OPERATION.SHARE_DOCUMENT && mShareFileList != null && mShareRunnable != null) {
                    mCurOpStep = "a.2";
                    // The copy goes to a "temp" folder under the app folder, which is created
                    // first if it is missing.
                    String tempFolder = AppFileUtil.getZalteroFolderPath() + "/temp";
                    File f = new File(tempFolder);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    final String shareTmpFile = tempFolder + "/" + mDocName + ".pdf";
                    // When the copy reports back, its path is added to the share list and the
                    // share manager's runnable starts the share.
                    FileUtils.copyFile(document.getFilename(), shareTmpFile, new TaggedResultAdapter<Object,Void,Void>(){
                        @Override
                        public void onResult(boolean result, Object param1, Void param2, Void param3) {
                            mShareFileList.add(shareTmpFile);
                            mShareRunnable.run();
                        }
                    });
                    // Right after the copy call, the temporary PDF is deleted and the flow closes
                    // at a.4.
                    mCurOpStep = "a.4";
                    AppFileUtil.deleteFile(document.getFilename());
                    onDocumentMgrEvent(document);
                }
                break;
            // Waiting state while a copy or upload is pending. Callbacks that arrive now are
            // ignored, and the copy or upload callback moves the flow on itself.
            case "a.2":
                break;
            case "a.3":
                mCurOpStep = "a.4";
                DocumentManager.get().deleteDocument(document);
                break;
            // Final step: the module's document list is refreshed and the result is set to -1,
            // which equals Activity.RESULT_OK. After a local save, the reader is opened on the
            // saved path through the "filePath" extra.
            case "a.4":
                if (getMyActivity() != null) {

                    ((HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf")).updateDocumentLst();
                    getMyActivity().setResult(-1);
                    recycleProcessor();
                    getMyActivity().finish();
                    if (mCurOperation == DOC_OPERATION.SAVE_TO_LOCAL) {
                        // open the saved document
                        Intent intent = new Intent();
                        intent.putExtra("filePath", mSaveAsPath);
                        intent.setClass(AppCore.getInstance().getHomeModule().getContext(), RD_ReadActivity.class);
                        getMyActivity().startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Method called when user has decided to save to one single PDF document.
     */
    private void exportToPdfDoc() {
        final List<FileItem> fileLst = new ArrayList<FileItem>();
        FileItem fileItem = new FileItem();
        fileLst.add(fileItem);

        if(getMyActivity() != null){
            // The save-as dialog opens with the current name filled in. Its result code picks the
            // branch: 4 continues to choose a location, and 1 dismisses the dialog.
            final SaveAsDialog dialog = new SaveAsDialog(getMyActivity(), 2);

            dialog.setFileName(mDocName);
            dialog.setFormatFlags(1);
            dialog.showDialog();
            dialog.setResultListener(new RateDialog.DialogCallback() {

                @Override
                public void onResult(long which) {
                    AppUtil.hideSoftInput(dialog.getRootView());

                    if (which == 4L) {
                        // The name typed in the dialog becomes the export name before any location
                        // is chosen. The default save folder plus that name and ".pdf" is offered
                        // as the starting path.
                        mDocName = dialog.getFullFileName();
                        String fullFileName = AppCore.getInstance().getStorageHelper().getDefaultSaveFolder() +"/"+ mDocName + ".pdf";

                        dialog.getFormatMode();
                        // indicates export location.
                        int location = dialog.getLocationMode();
                        // Location mode 1 lets the user pick a local file path. Mode 2 lets the
                        // user pick a cloud folder, and the export runs only if that choice
                        // succeeds.
                        switch(location) {
                            case 1:
                            {
                                new FileNameDialog(getMyActivity(), fullFileName, "pdf", new FileNameDialog.SaveAsDialogListener(){
                                    @Override
                                    public void onCancelClick() {
                                    }
                                    @Override
                                    public void onOkClick(String newPath) {
                                        mCurOperation = DOC_OPERATION.SAVE_TO_LOCAL;
                                        mSaveAsPath = newPath;
                                        saveDocRun.run();
                                    }

                                }).showDialog(true, mDocName);
                                break;
                            }
                            case 2:
                            {
                                ((CloudManager) AppCore.getInstance().findModule("cloud")).showDialog(getMyActivity(), new CloudManager.ResultCallback(){
                                    @Override
                                    public void onResult(boolean bSuccess, int error_code, String disp_Path_name_assist) {
                                        if (bSuccess) {
                                            mCurOperation = DOC_OPERATION.SAVE_TO_CLOUD;
                                            mSaveAsPath = disp_Path_name_assist;
                                            saveDocRun.run();
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    } else if (which == 1L) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onBackClick()	{
                }
            });
        }
    }

    void sharePdfDoc() {
        if (getMyActivity() != null) {
            // No files are passed up front. The share manager calls getFilePaths with the list to
            // fill and the runnable that performs the share, and both are kept until the PDF
            // export produces a file.
            AppCore.getInstance().getShareManager().shareFiles(getMyActivity(), (List)null, new MediaScanner.NoOpShareCallback(){
                @Override
                public void getFilePaths(List<String> fileLst, Runnable shareRun) {
                    mShareFileList = fileLst;
                    mShareRunnable = shareRun;
                    mCurOperation = DOC_OPERATION.SHARE_DOCUMENT;
                    saveDocRun.run();
                }
                @Override
                public void result(boolean bSuccess) {
                    if (mShareFileList != null && mShareFileList.size() > 0) {
                        String tmpFilePath = mShareFileList.get(0);

                    }
                    mShareFileList = null;
                    mShareRunnable = null;
                }
            });
        }
    }


    /**
     * Session operation finished: the resulting document is handed to the running flow. The image
     * flow takes precedence over the export flow, and nothing happens once no activity is
     * attached.
     */
    @Override
    public void onFinishedAction(DocumentSession docSession, Document document) {
        if(getMyActivity() == null) {
            return;
        }
        if (mBackButtonClicked) {
            saveToImagesFlow(docSession, document);
        } else if (mCurOperation == DOC_OPERATION.SAVE_TO_LOCAL || mCurOperation == DOC_OPERATION.SAVE_TO_CLOUD || mCurOperation == DOC_OPERATION.SHARE_DOCUMENT) {
            saveToPdfFlow(docSession, document);
        }
    }

    /**
     * Same routing as onFinishedAction, for document manager events that carry no session.
     */
    void onDocumentMgrEvent(Document document) {
        if (mBackButtonClicked) {
            saveToImagesFlow(null, document);
        } else if (mCurOperation == DOC_OPERATION.SAVE_TO_LOCAL || mCurOperation == DOC_OPERATION.SAVE_TO_CLOUD || mCurOperation == DOC_OPERATION.SHARE_DOCUMENT) {
            saveToPdfFlow(null, document);
        }
    }


    /**
     * The add, remove and update events all resume the flow in the same way. The current step, not
     * the event type, decides what happens next.
     */
    @Override
    public void onDocumentAdded(Document document) {
        onDocumentMgrEvent(document);
    }

    @Override
    public void onDocumentRemoved(Document document) {
       onDocumentMgrEvent(document);
    }

    @Override
    public void onDocumentUpdated(Document document) {
        onDocumentMgrEvent(document);
    }

    /**
     * The screen closes one second later on the main thread, and only if an activity is still
     * attached at that point.
     */
    void closeActAndRefleshDocList() {
        AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (getMyActivity() != null) {
                    ((HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf")).updateDocumentLst();
                    recycleProcessor();
                    getMyActivity().finish();
                }
            }}, 1000);
    }

    /**
     * In normal mode, stops any drag editing on the grid and then follows the leave-screen path
     * with its discard prompt. In selection mode, it only returns to the normal grid.
     */
    public void stopEditMode() {
        if (mEditContentView.getVisibility() == View.INVISIBLE) {
            if (mNormalGridView.isEditMode()) {
                mNormalGridView.stopEditMode();
            }
            mNormalGridViewAdapter.notifyDataSetChanged();
            backToDocList();

        } else {
            mEditContentView.setVisibility(View.INVISIBLE);
            mNormalContentView.setVisibility(View.VISIBLE);
            mNormalGridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Method called when user has clicked on one of the action button.
     *
     * @param view	The clicked button.
     */
    @Override
    public void onClick(View view) {
        if (AppUtil.isRepeatedClick()) {
            return;
        }

        switch (view.getId()) {

            case R.id.scan_edit_back_button_normal:
                backToDocList();
                break;

            case R.id.scanner_edit_top_bar_title_normal:
                renameDocument();
                break;

            // Entering selection mode copies every page of the normal grid into the edit adapter
            // and the shared item list, then resets select-all.
            case R.id.scanner_edit_edit_button_normal:

                if(getMyActivity() != null){
                    mEditGridViewAdapter.clear();
                    mSelectAllButton.setImageDrawable(getMyActivity().getResources().getDrawable(R.drawable._future_photo2pdf_editcount_selectall));
                    for(int i=0;i<mNormalGridViewAdapter.getCount();i++){
                        mEditGridViewAdapter.add(mNormalGridViewAdapter.getItem(i));
                        BaseDynamicGridAdapterForCount.mGetItems.add(mNormalGridViewAdapter.getItem(i));
                    }
                    mEditGridViewAdapter.notifyDataSetChanged();
                    mNormalContentView.setVisibility(View.INVISIBLE);
                    EditGridThumbAdapter.selectAll = false;
                    mEditContentView.setVisibility(View.VISIBLE);
                }
                break;

            // The current session and name are passed to the camera screen, and this activity
            // closes. The camera screen carries the document on from there.
            case R.id.scan_edit_add_page_button:
            case R.id.scanner_edit_add_page_text_view:
                if (getMyActivity() != null) {
                    mFileNameOnlyForAddPage = mDocName;
                    Intent intent = new Intent(getMyActivity(), ScannerCameraActivity.class);
                    intent.putExtra("com.pellenia.android.appframework.DocumentSession", mDocSession);
                    intent.putExtra("fileNameForAddPage",mDocName);
                    startActivityForResult(intent, REQ_SCANNER_CAMERA);
                    recycleProcessor();
                    getMyActivity().finish();
                }
                break;

            case R.id.scanner_edit_share_button:
            case R.id.scanner_edit_share_text_view:
                onExportButtonClicked();
                break;

            // The save controls are disabled first, so a second tap cannot start a parallel save.
            case R.id.scanner_edit_save_button:
            case R.id.scanner_edit_save_text_view:
                mSaveButton.setEnabled(false);
                mSaveTextView.setEnabled(false);

                saveToImages();
                break;

            // Toggles between none and all selected. Selecting all rewrites the list as every
            // index from 0 to pageCount - 1.
            case R.id.scanner_edit_select_all_button:
                if(EditGridThumbAdapter.selectAll){
                    mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall);
                    EditGridThumbAdapter.selectAll = false;
                    mSelectCountTextView.setText("0");
                    mSelectedPageList.clear();
                }else{
                    mSelectAllButton.setImageResource(R.drawable._future_photo2pdf_editcount_selectall_pressed);
                    EditGridThumbAdapter.selectAll = true;
                    mSelectCountTextView.setText(mDocSession.getPageCount()+"");
                    mSelectedPageList.clear();
                    for(int i=0;i<mDocSession.getPageCount();i++){
                        mSelectedPageList.add(i);
                    }
                }

                mEditGridViewAdapter.notifyDataSetChanged();
                break;
            // Returns to the normal grid and clears the selection. The controls are disabled again
            // if deleting left no pages.
            case R.id.scanner_edit_edit_done_button:
                mEditContentView.setVisibility(View.INVISIBLE);
                mNormalContentView.setVisibility(View.VISIBLE);
                if(mDocSession.getPageCount() == 0){
                    mNormalEditButton.setEnabled(false);
                    mShareButton.setEnabled(false);
                    mShareTextView.setEnabled(false);
                    mShareTextView.setTextColor(Color.parseColor("#a7a7a7"));
                    mSaveButton.setEnabled(false);
                    mSaveTextView.setEnabled(false);
                    mSaveTextView.setTextColor(Color.parseColor("#a7a7a7"));
                    mNormalTopBarTitleView.setEnabled(false);
                }
                mSelectedPageList.clear();
                mSelectCountTextView.setText("0");
                break;
            case R.id.scanner_edit_delete_button:
            case R.id.scanner_edit_delete_button_text_view:
                Comparator c = new Comparator() {
                    @Override
                    public int compare(Object o, Object t1) {
                        return (Integer) o > (Integer) t1 ? 1 : -1;
                    }
                };
                // The indices are sorted ascending and removed from the highest down, so each
                // removal leaves the lower indices still to be removed unchanged. Example: with
                // pages 1 and 3 selected, removing 1 first would turn the old page 3 into index 2.
                Collections.sort(mSelectedPageList, c);
                for(int i=mSelectedPageList.size()-1;i>=0;i--){
                    mDocSession.removePage(mSelectedPageList.get(i));
                }

                // The edit grid is rebuilt from the session after the removals, so its positions
                // match the new page indices.
                mEditGridViewAdapter.clear();
                if(getMyActivity() != null){
                    for(int i=0;i<mDocSession.getPageCount();i++){
                        Bitmap thumbnailForPage = mDocSession.getThumbnailForPage(i);
                        PDFPage page = new PDFPage();
                        page.setSession(mDocSession);
                        page.setBitmap(thumbnailForPage);
                        mEditGridViewAdapter.add(i,page);
                    }
                    mSelectCountTextView.setText("0");
                    mSelectAllButton.setImageDrawable(getMyActivity().getResources().getDrawable(R.drawable._future_photo2pdf_editcount_selectall));
                    EditGridThumbAdapter.selectAll = false;
                    mEditGridViewAdapter.notifyDataSetChanged();
                }

                // The normal grid is refilled from the rebuilt edit grid, keeping both modes in
                // step.
                mNormalGridViewAdapter.clear();
                for(int i=0;i<mEditGridViewAdapter.getCount();i++){
                    mNormalGridViewAdapter.add(mEditGridViewAdapter.getItem(i));
                }
                mNormalGridViewAdapter.notifyDataSetChanged();
                mSelectedPageList.clear();
                break;
        }
    }

    /**
     * Loads every page thumbnail in the background and publishes each as a PDFPage.
     * onProgressUpdate appends them to the normal grid in page order.
     */
    private class CreateThumbnailsOperation extends AsyncTask<Document, PDFPage, String> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(Document... params) {
            // Get all the thumbnails
            AppLog.info("photo2pdf---", "jinlai"+mDocSession.getPageCount());
            try {
                // The page count is read on every pass. An exception stops the loop, and pages
                // published before it stay in the grid.
                for (int i = 0; i < mDocSession.getPageCount(); i ++) {

                    Bitmap thumbnailForPage = mDocSession.getThumbnailForPage(i);

                    mDocSession.getPageCount();

                    PDFPage pdfPage = new PDFPage();
                    pdfPage.setSession(mDocSession);
                    pdfPage.setBitmap(thumbnailForPage);
                    // Page titles are numbered from 1, so index 0 is shown as page 1.
                    pdfPage.setTitle(getString(R.string.editpdf_onclick_text,i + 1));
                    publishProgress(pdfPage);
                }

            } catch (Exception e) {

                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(PDFPage... values) {
            mNormalGridViewAdapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(String Page) {

        }
    }

    /**
     * Turns a MIME type into an extension from the text after the last slash: "image/png" gives
     * ".png". A type without a slash is returned unchanged.
     */
    private String mimetypeToFileExt(String type) {
        String fileExtension = type;
        final int end = fileExtension.lastIndexOf("/");
        if (end != -1)
            fileExtension = "." + fileExtension.substring(end + 1);

        return fileExtension;
    }

    /**
     * ExifInterface is constructed here from a file path, so the content stream is first stored as
     * a file in internal storage. Without an attached activity, 0 is returned and no rotation is
     * applied.
     */
    private int getCameraPhotoOrientationUsingTempFile(Uri imageUri, ContentResolver cr, String fileExt) throws IOException {
        int rotation = 0;
        if (getMyActivity() != null) {
            InputStream is = cr.openInputStream(imageUri);
            File tmpFile = FileUtils.storeFileToInternalStorage(getMyActivity(), is, "tempfile." + fileExt);
            String filePath = tmpFile.getAbsolutePath();
            rotation = getCameraPhotoOrientation(cr, imageUri, filePath);
            Log.d(TAG,"rotation="+rotation);
        }
        return rotation;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90, ROTATE_180 and ROTATE_270
     * give 90, 180 and 270. Normal, mirrored, missing or unreadable orientations all give 0.
     */
    private int getCameraPhotoOrientation(ContentResolver cr, Uri imageUri, String filePath) {
        int rotate = 0;
        try {
            cr.notifyChange(imageUri, null);

            File imageFile = new File(filePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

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

            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Decodes the full image from the URI and applies the rotation through a matrix, with
     * filtering on. An orientation of 0 leaves the identity matrix. A 90 or 270 degree turn swaps
     * the dimensions, so a 4000x3000 image becomes 3000x4000.
     */
    @SuppressWarnings("deprecation")
    private Bitmap rotateBitmap(Uri photoUri, ContentResolver cr, int orientation) throws IOException {
        Matrix matrix = new Matrix();
        if (orientation != 0f) {
            matrix.preRotate(orientation);
        }

        InputStream is = cr.openInputStream(photoUri);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Rename the document. */
    private void renameDocument() {
        // The dialog only changes the pending name. The stored document gets the new name later,
        // when a save or export flow writes it or renames it in step 3.0.
        if(getMyActivity() != null){
            final CommonDialog dialog = new CommonDialog(getMyActivity());
            dialog.setTitle(AppResource.resolveResourceId(AppResource.R2.string, "fm_anntlist_author", R.string.hm_photo2pdf_rename));
            final EditText editText = dialog.getInputEditText();

            // Input is capped at 40 characters. The second filter rebuilds each inserted text
            // without the listed punctuation, the two high-surrogate code units, and three further
            // single-unit symbols. Typing "a/b" inserts "ab".
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40), new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    String speChat="、|：“‘；，。《》？/\\[]";
                    String delText="";
                    char[] schar = source.toString().toCharArray();
                    for (int i=0;i<schar.length;i++){
                        char c = schar[i];
                        if (c != '\uD83C' && c != '\uD83D' && c != '\u2693' && c != '\u270C' && c != '\u263A' && !speChat.contains(c+"")) {
                            delText+=c;
                        }
                    }
                    return delText;
                }
            }});

            editText.setText(mDocName);

            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The typed name is trimmed before checking. Empty input just closes the
                    // dialog and keeps the old name.
                    String text = editText.getText().toString().trim();

                    if(text != null && !text.equals("")){
                        if (!AppUtil.isEqualText(text, mDocName)) {
                            // A different name already used by a stored document shows a warning.
                            // The rename dialog stays open so the user can change the name.
                            if (DocumentManager.get().findDocument(text) != null) {

                                final CommonDialog dialog = new CommonDialog(getMyActivity());

                                dialog.setTitle(R.string.fx_string_warnning);
                                dialog.getPromptView().setText(R.string.scaner_prompt_file_exist);
                                dialog.getInputEditText().setVisibility(View.GONE);

                                dialog.getCancelButton().setVisibility(View.GONE);
                                dialog.showDialog();

                                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismissDialog();
                                    }

                                });

                                return;
                            } else {
                                // Only the title and mDocName change here.
                                mNormalTopBarTitleView.setText(text);
                                mDocName = text;
                            }
                        } else if (AppUtil.isEqualText(text, mDocName)) {

                            final CommonDialog dialog = new CommonDialog(getMyActivity());

                            dialog.setTitle(R.string.fx_string_warnning);
                            dialog.getPromptView().setText(R.string.scaner_prompt_file_exist);
                            dialog.getInputEditText().setVisibility(View.GONE);

                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.showDialog();

                            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismissDialog();
                                }

                            });

                            return;
                        }
                    }

                    AppUtil.hideSoftInput(editText);
                    dialog.dismissDialog();
                }
            });

            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtil.hideSoftInput(editText);
                    dialog.dismissDialog();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    AppUtil.hideSoftInput(editText);
                    arg0.dismiss();
                }
            });
            dialog.showDialog();
            // The keyboard is shown as soon as the dialog opens, so the prefilled name can be
            // edited at once.
            AppUtil.showSoftInput2(editText);
        }

    }

    /**
     * Each session operation shows the progress view. The flows end it at their next step.
     */
    @Override
    public void onStartedAction(DocumentSession docSession, String operation) {
        if (getMyActivity() != null) {
            mProgressView.start(getMyActivity(), true);
        }
    }

    @Override
    public void onUpdateProgress(DocumentSession docSession, int progress, int total) {
        if (getMyActivity() != null) {
            // Progress is shown as a formatted "progress of total" text from a string resource,
            // for example 3 of 10 pages.
            mProgressView.progress(getResources().getString(R.string.editpdf_saving, progress, total));
        }
    }

    /**
     * Cancelling an operation closes the screen, so a half-finished save flow is not resumed.
     */
    @Override
    public void onCanceledAction(DocumentSession docSession) {
        if (getMyActivity() != null) {
            mProgressView.end();
            recycleProcessor();
            getMyActivity().finish();
        }
    }

    /**
     * Page changes reported by the session refresh the normal grid from its adapter's current
     * items.
     */
    @Override
    public void onPageAdded(DocumentSession documentSession, int i) {
        mNormalGridViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDidRemovePage(DocumentSession documentSession, int i) {
        mNormalGridViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDidReplacePage(DocumentSession documentSession, int i) {

    }

    @Override
    public void onDidMovePage(DocumentSession documentSession, int i, int i1) {
        mNormalGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * New documents get a name made by formatting the current time with a pattern from a string
     * resource. Otherwise the edited document's name is returned.
     */
    private String getSessionDocumentName() {
        String fileName;
        if (mDocSession.isNewDocument()) {
            Calendar cal = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat(
                    getString(R.string.editpdf_filename), Locale.getDefault());

            fileName = sdf.format(cal.getTime());
        } else {
            fileName = mDocSession.getEditedDocument().getDocumentName();
        }
        return fileName;
    }


    /**
     * A finished thumbnail only triggers a refresh of the module's document list.
     */
    @Override
    public void onThumbnailGenerated(Document document) {
        ((HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf")).updateDocumentLst();
    }

    public void recycleProcessor() {

    }

    /**
     * Probes the base name, then the base name with 1, 2, 3 and so on appended, until the document
     * manager finds no match. That free name is returned.
     */
    String getTempRenameName() {
        String tmpName =  "D8E9AF0A_2056_0076_3F2A_E54D05334DAd";
        Document document = DocumentManager.get().findDocument(tmpName);

        int nCounter = 0;
        while(document != null) {
            nCounter ++;
            tmpName =  "D8E9AF0A_2056_0076_3F2A_E54D05334DAd" + nCounter;
            document = DocumentManager.get().findDocument(tmpName);
        }


        return tmpName;
    }

    /**
     * Repeats until no document has the name. The name must be non-empty, because its last
     * character is read. A trailing "(digits)" counter is incremented, and any other ending gets
     * "(1)" appended. Example: Scan becomes Scan(1), then Scan(2) if Scan(1) is taken too.
     */
    String getSaveDocName(String docName){
        int currentCount =0;
        while(DocumentManager.get().findDocument(docName) != null){
            String strCount = "";
            int startPos = 0;
            int endPos = docName.length() - 1;

            // The digits are scanned backwards from the closing parenthesis. A non-digit, or a "("
            // at index 0, leaves startPos at 0, which means there is no counter. So "Scan(ab)"
            // becomes "Scan(ab)(1)".
            if(docName.charAt(endPos) == ')'){
                endPos--;
                while(endPos >= 0){
                    char c = docName.charAt(endPos);
                    if(c == '('){
                        startPos = endPos--;
                        break;
                    }else if(c < '0' || c > '9'){
                        startPos = 0;
                        break;
                    }
                    endPos--;
                }
            }
            // The parenthesised part may be at most 31 characters. Empty or too-long digits make
            // parseInt throw, so "(1)" is appended instead: "Scan()" becomes "Scan()(1)", and
            // "Scan(99999999999)" becomes "Scan(99999999999)(1)".
            if(startPos > 0 && docName.length() - 1 - startPos < 32){
                strCount = docName.substring(startPos + 1, docName.length() - 1);
                try {
                    currentCount = Integer.parseInt(strCount, 10);
                    currentCount++;
                    docName = docName.substring(0, startPos) + "(" + currentCount + ")";
                } catch (NumberFormatException e) {
                    docName = docName + "(1)";
                }
            }else{
                docName = docName + "(1)";
            }
        }
        return docName;
    }

    /**
     * The activity is kept here because the dialogs and flows in this class reach it through
     * getMyActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    public Activity getMyActivity() {
        return mActivity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
