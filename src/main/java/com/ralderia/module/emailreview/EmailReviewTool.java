/*
 * Coordinates an email-based shared review of the open PDF. When a document is shown,
 * syncReviewState reads review registration XML from a document script, or else falls back to the
 * document's first ID, and keeps reviews in an XML sync file on external storage keyed by reviewID
 * and mapped to the path of the master copy. When the open document is another copy of a known
 * review, the user is asked to merge: the code locates the master, passes an annotation file path
 * to the IOPort module, raises a preference flag and opens the master, whose own sync then
 * consumes that flag. exportReview has the tool manager write the document to a temp folder,
 * encrypts it when the RMS handler is in use, and hands it to the share manager's email.
 * isFunctionReady is false while an export or locate step is pending, and pushCommentsFlag gates
 * clearTempDirectory and resetReview.
 */
package com.ralderia.module.emailreview;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.ViewTool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.ioport.IOP_Module;
import com.ralderia.module.sharedreview.DocInfoDialog;
import com.ralderia.module.sharedreview.ReviewerInfo;
import com.ralderia.module.sharedreview.SharedReviewManager;
import com.ralderia.read.ReaderCore;
import com.ralderia.security.rms.RmsPlugin;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.EmailReviewWarningDialog;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileOperations;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Implements the viewer Tool contract only nominally: the touch, draw, lifecycle and JNI hooks do
 * nothing. The class is driven instead by its public methods (syncReviewState, exportReview,
 * promptLocateFile, clearTempDirectory, resetReview) together with the ReviewCallback set through
 * setCallback.
 */
public class EmailReviewTool implements Tool {
    /**
     * In-memory record of the detected review. It is cleared at the start of each syncReviewState
     * and by resetReview. fillReviewInfo fills it, while the document-ID fallback sets only
     * reviewId.
     */
    private ReviewInfo reviewInfo;
    private PreferenceStore reviewPrefs;
    /**
     * Supplies the review root path and the XML read, save and node-text helpers used for the sync
     * file.
     */
    private SharedReviewManager collabHelper;
    /**
     * Fixed at construction from external storage. The path contains a double slash
     * ("…/ZalteroSharedReview//CollabSyncData.xml"), which java.io.File normalises, so every read
     * and write targets the same file.
     */
    private final String collabCfgPath;
    private ReaderCore readCore;
    DocInfoDialog reviewDialog;
    /**
     * Must be set through setCallback before importReviewXml or the merge dialog runs, because
     * both call it without checking for null.
     */
    private ReviewCallback callback;
    /**
     * Reviewer email from preferences. Null means no identity is stored, which makes both
     * detection branches show EmailIdentityDialog before going on.
     */
    private String reviewEmail;
    /**
     * Becomes true once syncReviewState finds a review script or a document ID. isReviewSynced
     * returns it, and clearTempDirectory and resetReview return at once while it is false.
     */
    private boolean pushCommentsFlag;
    private EmailIdentityDialog emailIdentityDialog;
    private MergeDialog mergeConflictDialog;
    private final String mergeTag = "ER_MergeDLG";
    private final String warningTag = "ER_WarningDLG";
    private final String emailTag = "ER_IdentityDLG";
    private final String docInfoTag = "emailreview_docinfo_dlg";
    /**
     * Drops to false while exportReview or the locate-and-open sequence is pending. Each of their
     * completion, failure and cancel branches sets it back to true, and isReady returns it.
     */
    private boolean isFunctionReady;
    /**
     * Path of the master copy to open. promptLocateFile sets it from the sync file, and
     * exportFdfAndOpen replaces it when the user picks a file.
     */
    private String pathName;
    /**
     * Author string built by loadPreferences and set on the app settings before an import or a
     * merge prompt.
     */
    private String reviewerIdentity;
    /**
     * Copy of the NeedImportFDF preference, refreshed by each loadPreferences call.
     */
    private boolean importdFdfFlag;
    /**
     * Name of the temp folder under the review root that clearTempDirectory clears; other methods
     * spell the same folder name inline.
     */
    public final String TEMP_PARENT_PATH = "ReviewTemp";

    /**
     * Takes the reader module and preference store from AppCore, so AppCore must be set up before
     * construction. The sync file path is fixed here and never reassigned.
     */
    public EmailReviewTool() {
        readCore = AppCore.getInstance().getReadModule();
        reviewPrefs = AppCore.getInstance().getPreferences();
        reviewInfo = new ReviewInfo();
        collabHelper = new SharedReviewManager();
        String rootPath = Environment.getExternalStorageDirectory()
                + "/Zaltero/ZalteroSharedReview/";
        collabCfgPath = rootPath + "/CollabSyncData.xml";
    }

    /**
     * Fields are held as strings because appendSyncRecord writes them straight into text nodes of
     * the sync file.
     */
    class ReviewInfo { // 协作审阅信息

        public ReviewInfo() {
            type = "EmailReview";
        }

        public String type; // 协作审阅的文件类型
        public String sender; // 协作审阅的发布者
        public String reviewId; // 协作审阅的reviewID
        public String pathName; // 协作审阅的文档路径
        /**
         * Semicolon-separated recipient list; fillReviewerEntries splits it into one reviewer
         * entry per part.
         */
        public String invitees;
        public String carbonCopy;
        public String sentDate;
        /**
         * Set only in importReviewXml: "TRUE" when the stored reviewer email equals the sender,
         * otherwise "FALSE".
         */
        public String initiatorFlag;
        /**
         * fillReviewInfo sets this to "1", and it is written as the workstate element.
         */
        public String workState;
        public String reviewerCount;

        /**
         * Restores type to "EmailReview" rather than null, so a later appendSyncRecord still
         * writes a type; every other field goes back to null.
         */
        public void clearFields() {
            type = "EmailReview";
            sender = null;
            reviewId = null;
            pathName = null;
            invitees = null;
            carbonCopy = null;
            reviewerCount = null;
            sentDate = null;
            initiatorFlag = null;
            workState = null;
        }
    }

    /**
     * Runs when a document is shown. It resets the flags and the review record, reloads
     * preferences, then settles any pending annotation transfer before looking for review data in
     * the document.
     */
    public void syncReviewState() {
        isFunctionReady = true;
        pushCommentsFlag = false;
        reviewInfo.clearFields();
        loadPreferences();
        // The flag is cleared before the export starts, so a later reopen does not repeat the
        // transfer even if this export fails. The path given to exportFile is the same
        // ReviewTemp/annotFPF path that exportFdfAndOpen passed to importFile before opening this
        // master copy.
        if (importdFdfFlag) {
            reviewPrefs.putBoolean("EmailReview", "NeedImportFDF", false);
            ((IOP_Module) AppCore.getInstance().findModule("IOPortModule")).exportFile(
                    collabHelper.getRootPath() + "ReviewTemp/annotFPF",
                    new TaggedResultAdapter<Integer, Void, Void>() {
                        @Override
                        public void onResult(boolean success,
                                Integer fileCount, Void arg1, Void arg2) {
                            // Only a toast reports the outcome; the detection below runs right
                            // away and does not wait for this result.
                            if (success) {
                                AppCore.getInstance().getToast()
                                        .showMessage(AppResource
                                                .getStringRes(
                                                        readCore.getHost()
                                                                .getContext(),
                                                        "rv_emailreview_import_successfully",
                                                        R.string.rv_emailreview_import_successfully));
                            } else {
                                AppCore.getInstance()
                                        .getToast()
                                        .showMessage(AppResource
                                                .getStringRes(
                                                        readCore.getHost()
                                                                .getContext(),
                                                        "rv_emailreview_import_failed",
                                                        R.string.rv_emailreview_import_failed));
                            }
                        }
                    });
        }
        // Cloud-read documents skip detection entirely, leaving pushCommentsFlag false and
        // reviewInfo empty.
        if (!readCore.getReaderView().getDocument().isCloudReadingFile()) {
            readCore.getReaderView().getDocument()
                    .getJsScript("___RDPHEMAILS___", new TaggedResultListener<String, Void, Void>() {
                        @Override
                        public void onResult(boolean success, final String jsEmails, Void data,
                                Void data2) {

                            // Success with a non-null value means the document carries the review
                            // script. A failed lookup falls through to the document-ID branch, and
                            // success with null does nothing.
                            if (success) {
                                if (jsEmails != null) {
                                    // The sync file has to exist before importReviewXml and
                                    // lookupPathName open it.
                                    ensureSyncFile();
                                    pushCommentsFlag = true;
                                    // Keeps the text strictly between the first and last double
                                    // quote of the script; for example x =
                                    // "<regeister>…</regeister>"; yields the XML element. Despite
                                    // its name, path holds XML text, which importReviewXml parses
                                    // rather than opens.
                                    final String path = jsEmails.substring(
                                            jsEmails.indexOf('"') + 1, jsEmails.lastIndexOf('"'));

                                    // Without a stored email, the import waits for the identity
                                    // dialog; cancelling that dialog closes the document.
                                    if (reviewEmail == null) {
                                        emailIdentityDialog = new EmailIdentityDialog(readCore
                                                .getHost().getActivity(),
                                                0);
                                        emailIdentityDialog
                                                .setListener(new EmailIdentityDialog.IdentityListener() {
                                                    @Override
                                                    public void onCancel() {
                                                        readCore.requestCloseDocument();
                                                    }

                                                    @Override
                                                    public void onConfirm() {
                                                        importReviewXml(path);
                                                    }

                                                });
                                        emailIdentityDialog.show();
                                    } else {
                                        importReviewXml(path);
                                    }
                                }
                            } else {
                                // no review script: find the review by the document's ID
                                ArrayList<byte[]> idArray = readCore.getReaderView()
                                        .getDocument()
                                        .getIdArray();
                                // With no ID there is nothing to match, so the method stops here
                                // with pushCommentsFlag still false.
                                if (idArray == null || idArray.size() < 1) {
                                    return;
                                }
                                byte[] bIds = idArray.get(0);
                                // The first ID is hex-encoded and becomes the review key; for
                                // example bytes {0x3C, 0x0A} give "3C0A".
                                reviewInfo.reviewId = bytesToHex(bIds);
                                pushCommentsFlag = true;

                                // This branch only reads the sync file and never appends to it, so
                                // a document found by ID but not yet recorded stays untracked.
                                final String pathName = lookupPathName(reviewInfo.reviewId);
                                if (pathName != null) {
                                    // A record pointing at another path marks this document as a
                                    // separate copy of a known review, so a merge is offered. When
                                    // the paths match, nothing more happens and no callback runs.
                                    if (!pathName.equals(readCore
                                            .getReaderView().getDocument().getDocumentInfo().filePath)) {
                                        if (reviewEmail == null) {
                                            emailIdentityDialog = new EmailIdentityDialog(readCore
                                                    .getHost().getActivity(),
                                                    0);
                                            emailIdentityDialog
                                                    .setListener(new EmailIdentityDialog.IdentityListener() {

                                                        @Override
                                                        public void onCancel() {
                                                            readCore.requestCloseDocument();
                                                        }

                                                        @Override
                                                        public void onConfirm() {
                                                            showConflictDialog(pathName);
                                                        }
                                                    });
                                            emailIdentityDialog.show();
                                        } else {
                                            showConflictDialog(pathName);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void setTag(long m_tag) {
                        }

                    });
        }

    }

    // Parses review XML taken from the document without resolving external entities
    private Document parseReviewXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        // Each external entity or DTD reference is answered with an empty source instead of being
        // fetched, so only the given string is parsed.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // A malformed string raises DocumentException, which importReviewXml only logs.
        return reader.read(new StringReader(xml));
    }

    /**
     * Parses the registration XML and records this document as the review's path. Depending on the
     * sync file, it then warns, only signals, or appends a record and signals.
     */
    private void importReviewXml(String path) {
        loadPreferences();
        // Reloading refreshes reviewEmail for the initiator check below and sets the app author to
        // the identity string.
        AppCore.getInstance().getSettings().setAuthor(reviewerIdentity);
        String curDocPath = readCore.getReaderView().getDocument().getDocumentInfo().filePath;
        try {
            Document reviewXml = parseReviewXml(path);
            fillReviewInfo(reviewXml, reviewInfo);
            // The lookup runs before reviewInfo.pathName is overwritten with the current path, so
            // the stored master path can still be compared with this document.
            String pathName = lookupPathName(reviewInfo.reviewId);
            reviewInfo.pathName = curDocPath;
            // If the stored email equals the initiator from the XML, this user is recorded as the
            // review's initiator ("TRUE").
            if (reviewEmail.equals(reviewInfo.sender)) {
                reviewInfo.initiatorFlag = "TRUE";
            } else {
                reviewInfo.initiatorFlag = "FALSE";
            }

            if (pathName != null) {
                // Another path already holds this review: the caller is dismissed and a
                // single-button warning appears. Returning here skips onSynced and writes nothing.
                if (!pathName.equals(curDocPath)) {
                    callback.onDismissed();
                    final CommonDialog dlg = new CommonDialog(readCore.getHost().getActivity());
                    dlg.getEditView().setVisibility(View.GONE);
                    dlg.getMessageView().setText(
                            AppResource
                                    .getStringRes(readCore.getHost().getContext(),
                                            "rv_emailreview_mastorfile_recorded",
                                            R.string.rv_emailreview_mastorfile_recorded));
                    dlg.setTitleText(AppResource.getStringRes(readCore.getHost()
                                    .getContext(),
                            "rv_emailreview_warningdlg_title",
                            R.string.rv_emailreview_warningdlg_title));
                    dlg.getCancelButton().setVisibility(View.GONE);
                    dlg.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismissDialog();
                        }
                    });
                    dlg.showDialog();
                    return;
                }
            } else {
                // Only a review not yet in the sync file is appended, so syncing the same copy
                // again adds no duplicate record.
                appendSyncRecord(reviewInfo);
            }
            // Reached both for a newly appended review and for a known review whose stored path
            // equals this document.
            callback.onSynced();
        } catch (DocumentException e) {
            // A parse failure is logged, and neither callback runs.
            e.printStackTrace();
        }
    }

    /**
     * Offers three outcomes for a copy of a known review. Cancel closes the document, confirm
     * dismisses the caller and locates the master copy with isEmailMod true, and keep separate
     * only dismisses the caller.
     */
    private void showConflictDialog(String pathName) {
        // Reloads preferences and sets the author as importReviewXml does, since the document-ID
        // branch never goes through importReviewXml.
        loadPreferences();
        AppCore.getInstance().getSettings().setAuthor(reviewerIdentity);
        mergeConflictDialog = new MergeDialog(readCore.getHost().getActivity(),
                0);
        mergeConflictDialog.setListener(new MergeDialog.MergeListener() {

            @Override
            public void onCancel() {
                readCore.requestCloseDocument();
            }

            @Override
            public void onConfirm() {
                callback.onDismissed();
                promptLocateFile(true);
            }

            @Override
            public void onKeepSeparate() {
                callback.onDismissed();
            }
        });
        mergeConflictDialog.show();

    }

    /**
     * Refreshes reviewEmail, the pending-import flag and the author string from preferences. For
     * example, ID "r1" with no stored email gives the author "r1()", while reviewEmail stays null.
     */
    private void loadPreferences() {
        reviewEmail = reviewPrefs.getString("ShareReviewModule", "ReviewEmail", null);
        importdFdfFlag = reviewPrefs.getBoolean("EmailReview", "NeedImportFDF", false);
        reviewerIdentity = reviewPrefs.getString("ShareReviewModule", "ReviewerID", "")
                + "(" + reviewPrefs.getString("ShareReviewModule", "ReviewEmail", "") + ")";

    }

    /**
     * Copies registration fields from the XML root element named regeister. workState and
     * reviewerCount get fixed values rather than XML values, and pathName and initiatorFlag are
     * left for the caller to set.
     */
    private void fillReviewInfo(Document reviewXml, ReviewInfo reviewInfo) {
        reviewInfo.reviewId = collabHelper.getNodeText(reviewXml, "/regeister/reviewID");
        reviewInfo.type = "EmailReview";
        reviewInfo.sentDate = collabHelper.getNodeText(reviewXml, "/regeister/sentDate");
        reviewInfo.sender = collabHelper.getNodeText(reviewXml, "/regeister/initiator");
        reviewInfo.invitees = collabHelper.getNodeText(reviewXml, "/regeister/invitees");
        reviewInfo.carbonCopy = collabHelper.getNodeText(reviewXml, "/regeister/cc");
        reviewInfo.workState = "1";
        reviewInfo.reviewerCount = "0";
    }

    /**
     * Runs only when the file is missing: it creates the parent folders and a file whose only
     * content is an empty CollabSyncData root. An existing file is left untouched.
     */
    private void ensureSyncFile() {
        File cfgFile = new File(collabCfgPath);
        if (!cfgFile.exists()) {
            File file = cfgFile.getParentFile();
            if (!file.exists()) {
                file.mkdirs();
            }
            Document xmlDoc = DocumentHelper.createDocument();
            xmlDoc.addElement("CollabSyncData");
            collabHelper.saveXml(cfgFile, xmlDoc);
        }
    }

    /**
     * Scans SyncData records in document order and returns the pathName of the first one whose
     * reviewID equals the argument, or null when none matches. reviewId must not be null, since
     * equals is called on it.
     */
    private String lookupPathName(String reviewId) {
        File xmlFile = new File(collabCfgPath);
        FileInputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Document xmlDoc = collabHelper.readXml(is);

        if (xmlDoc != null) {
            // The double cast turns dom4j's raw node list into elements; the XPath selects only
            // SyncData elements, so each cast holds.
            List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : nodes) {
                String id = node.elementText("reviewID");

                if (reviewId.equals(id)) {
                    return node.elementText("pathName");
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole sync file, adds one SyncData record at the end of the root and saves the
     * whole document back, rewriting every earlier record unchanged.
     */
    private void appendSyncRecord(ReviewInfo reviewInfo) {
        File xmlFile = new File(collabCfgPath);
        FileInputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Document xmlDoc = collabHelper.readXml(is);

        if (xmlDoc != null) {
            List<Node> nodes = xmlDoc.selectNodes("/CollabSyncData/SyncData");
            // The new index is the number of records already present; for example, two existing
            // records give index "2".
            int indexValue = nodes == null ? 0 : nodes.size();
            Element root = xmlDoc.getRootElement();
            Element resultElement = root.addElement("SyncData");
            Element tmpElement = resultElement.addElement("index");
            tmpElement.setText(String.valueOf(indexValue));
            // commentServer, commentSource and deadDate are added empty, so every appended record
            // has the same set of child elements.
            tmpElement = resultElement.addElement("commentServer");
            tmpElement = resultElement.addElement("type");
            tmpElement.setText(reviewInfo.type);
            tmpElement = resultElement.addElement("commentSource");
            tmpElement = resultElement.addElement("reviewID");
            tmpElement.setText(reviewInfo.reviewId);
            tmpElement = resultElement.addElement("pathName");
            tmpElement.setText(reviewInfo.pathName);
            tmpElement = resultElement.addElement("sentDate");
            tmpElement.setText(reviewInfo.sentDate);
            tmpElement = resultElement.addElement("deadDate");
            tmpElement = resultElement.addElement("from");
            // The from, to and cc elements are added even when their value is null, just without
            // text.
            if (reviewInfo.sender != null)
                tmpElement.setText(reviewInfo.sender);
            tmpElement = resultElement.addElement("to");
            if (reviewInfo.invitees != null)
                tmpElement.setText(reviewInfo.invitees);
            tmpElement = resultElement.addElement("cc");
            if (reviewInfo.carbonCopy != null)
                tmpElement.setText(reviewInfo.carbonCopy);
            tmpElement = resultElement.addElement("numReviewers");
            tmpElement.setText(String.valueOf(reviewInfo.reviewerCount));
            tmpElement = resultElement.addElement("workstate");
            tmpElement.setText(String.valueOf(reviewInfo.workState));
            tmpElement = resultElement.addElement("isInitiator");
            tmpElement.setText(reviewInfo.initiatorFlag);
            collabHelper.saveXml(xmlFile, xmlDoc);
        }
    }

    /**
     * Rewrites the pathName of the first record matching reviewId and saves only when the stored
     * path differs. The scan stops at that first match whether or not it saved.
     */
    private void updatePathName(String pathName, String reviewId) {
        File xmlFile = new File(collabCfgPath);
        FileInputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Document xmlDoc = collabHelper.readXml(is);

        if (xmlDoc != null) {
            List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : nodes) {
                String id = node.elementText("reviewID");
                if (reviewId.equals(id)) {
                    String origPath = node.elementText("pathName");
                    if (!pathName.equals(origPath)) {
                        node.element("pathName").setText(pathName);
                        collabHelper.saveXml(xmlFile, xmlDoc);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Same scan as lookupPathName, but it returns an empty string instead of null when nothing
     * matches. That lets promptLocateFile build a File from the result without a null argument.
     */
    private String lookupPathByReview(String reviewId) {
        String path = "";
        File xmlFile = new File(collabCfgPath);
        FileInputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Document xmlDoc = collabHelper.readXml(is);

        if (xmlDoc != null) {
            List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : nodes) {
                String id = node.elementText("reviewID");
                if (reviewId.equals(id)) {
                    String origPath = node.elementText("pathName");
                    path = origPath;
                    break;
                }
            }
        }
        return path;
    }

    /**
     * Both touch handlers return false, so every touch is left to other handlers.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent e, MotionEvent e2, int tool_type,
            PointF position) {
        return false;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent e,
            int tool_type, PointF pdfPoint) {
        return false;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * Same string that exportReview passes as the tool name to the tool manager's sendEvent.
     */
    @Override
    public String getName() {
        return "EmailReviewTool";
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public int handleEventFromJni(int e, AppParams param, AppParams result) {
        return 0;
    }

    /**
     * Takes the folder part of a path, creates that folder if missing and deletes each entry in
     * it. For example, "root/ReviewTemp/annotFPF" clears everything in root/ReviewTemp, including
     * other documents' exports.
     */
    private void clearDirectoryOf(String origPath) {
        // The path must contain '/', otherwise lastIndexOf returns -1 and substring throws.
        File file = new File(origPath.substring(0, origPath.lastIndexOf('/')));
        if (!file.exists()) {
            file.mkdirs();
        }
        for (File tmp : file.listFiles()) {
            // A subfolder that still has content is not removed, since File.delete returns false
            // for it.
            tmp.delete();
        }
    }

    /**
     * Asks the tool manager to write the current document into ReviewTemp under the review root,
     * then emails that file to the review sender. When the document uses the RMS security handler,
     * the file is encrypted first.
     */
    public void exportReview() {
        isFunctionReady = false;
        final String docPath = readCore.getReaderView().getDocument().getDocumentInfo().filePath;
        // Example: a document at "/sdcard/docs/plan.pdf" gives getRootPath() +
        // "ReviewTemp/plan.pdf", because the substring keeps the leading slash.
        final String destPath = collabHelper.getRootPath() + "ReviewTemp"
                + docPath.substring(docPath.lastIndexOf('/'), docPath.length());
        // Emptying the folder first removes earlier exports, including any pending annotFPF file
        // that sits in the same folder.
        clearDirectoryOf(destPath);
        DM_Event event = new DM_Event();
        // The event carries only the destination path, stored under key 1 of its data.
        event.mType = 1;
        event.mDatas = new AppParams();
        event.mDatas.setValue(1, destPath);

        readCore.getToolManager().sendEvent(1,
                "EmailReviewTool", event, readCore.getReaderView().getDocument(),
                new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean isSuccess, int what, DM_Page page) {
                        if (isSuccess) {
                            final ViewTool securityHandler = readCore.getReaderView()
                                    .getDocument().getSecurityHandler();
                            // The encrypted copy goes to destPath plus "encrypt", e.g.
                            // plan.pdfencrypt. On success the plain file is deleted and the
                            // encrypted one is copied back to destPath, so both branches attach
                            // the same path.
                            if (securityHandler != null
                                    && securityHandler.getName().equals("MicrosoftRms")) {
                                final RmsPlugin rmPlugin = (RmsPlugin) securityHandler;
                                final File dstFile = new File(destPath + "encrypt");
                                try {
                                    // The target file is created empty before encryptFile writes
                                    // to it; a failure to create it is only logged.
                                    dstFile.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                rmPlugin.getHandler().encryptFile(destPath, destPath + "encrypt", destPath,
                                        new TaggedResultListener<Integer, Void, Void>() {
                                            @Override
                                            public void onResult(boolean success, Integer data,
                                                    Void data2, Void data3) {
                                                if (success) {
                                                    FileOperations.delete(destPath);
                                                    final File dest = new File(destPath);

                                                    if (FileOperations.copyFile(dstFile, dest)) {
                                                        isFunctionReady = true;
                                                        // The email is posted through the main-thread
                                                        // handler here, while the unencrypted branch calls
                                                        // sendEmail directly from the event callback.
                                                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The attachment is addressed to reviewInfo.sender,
                                                                // and the remaining arguments are empty strings.
                                                                AppCore.getInstance().getShareManager().sendEmail(readCore.getHost().getActivity(),
                                                                        destPath, reviewInfo.sender, "", "", "", "");
                                                            }
                                                        });
                                                    } else {
                                                        isFunctionReady = true;
                                                        AppCore.getInstance().getToast()
                                                                .showMessage(AppResource.getStringRes(
                                                                        AppResource.R2.string,
                                                                        "rv_emailreview_copyfile_faild",
                                                                        R.string.rv_emailreview_copyfile_faild));
                                                    }
                                                } else {
                                                    isFunctionReady = true;
                                                    AppCore.getInstance()
                                                            .getToast()
                                                            .showMessage(AppResource
                                                                    .getStringRes(
                                                                            AppResource.R2.string,
                                                                            "rv_emailreview_copyfile_faild",
                                                                            R.string.rv_emailreview_copyfile_faild));
                                                }
                                            }

                                            @Override
                                            public void setTag(long lTag) {
                                            }

                                        });
                            } else {
                                isFunctionReady = true;
                                AppCore.getInstance().getShareManager().sendEmail(readCore.getHost().getActivity(),
                                        destPath, reviewInfo.sender, "", "", "", "");
                            }
                        } else {
                            // Any failure, including a failed export event, clears the busy state
                            // and shows the same copy-failure toast.
                            isFunctionReady = true;
                            AppCore.getInstance().getToast()
                                    .showMessage(AppResource.getStringRes(AppResource.R2.string,
                                            "rv_emailreview_copyfile_faild",
                                            R.string.rv_emailreview_copyfile_faild));
                        }
                    }
                });
    }

    public void setCallback(ReviewCallback callback) {
        this.callback = callback;
    }

    /**
     * onSynced follows a successful import. onDismissed runs before a warning, before the locate
     * step and on keep-separate.
     */
    interface ReviewCallback {
        void onSynced();

        void onDismissed();
    }

    public boolean isReviewSynced() {
        return pushCommentsFlag;
    }

    /**
     * Rewrites the stored master path of the current review in the sync file.
     */
    public void updateCurrentPathName(String path) {
        updatePathName(path, reviewInfo.reviewId);
    }

    /**
     * Runs only for a detected review. It is skipped while NeedImportFDF is set, so the pending
     * annotation file in ReviewTemp survives until the next document's sync consumes it.
     */
    public void clearTempDirectory() {
        if (!pushCommentsFlag) {
            return;
        }
        loadPreferences();
        String curDocPath = readCore.getReaderView().getDocument().getDocumentInfo().filePath;
        // Example: "/sdcard/docs/plan.pdf" leads to clearing the folder of ReviewTemp/plan.pdf,
        // which is the whole temp folder.
        if (curDocPath.contains("/") && !importdFdfFlag) {
            String parentPath = collabHelper.getRootPath()
                    + TEMP_PARENT_PATH
                    + curDocPath.substring(curDocPath.lastIndexOf('/'),
                            curDocPath.length());
            clearDirectoryOf(parentPath);
        }
    }

    /**
     * Forgets the review, the email cached in memory and the author. The stored email preference
     * is untouched, so the next loadPreferences restores it.
     */
    public void resetReview() {
        if (!pushCommentsFlag) {
            return;
        }
        pushCommentsFlag = false;
        reviewEmail = null;
        reviewInfo.clearFields();
        AppCore.getInstance().getSettings().setAuthor("");
    }

    /**
     * Finds the master copy recorded for the current review and opens it after the annotation
     * transfer. If the recorded file is gone, a warning lets the user pick a replacement PDF or
     * give up.
     */
    public void promptLocateFile(final boolean isEmailMod) {
        isFunctionReady = false;
        pathName = null;
        ((FragmentActivity) readCore.getHost().getActivity())
                .getSupportFragmentManager();

        // An unknown review yields an empty string, whose File never exists, so the user is sent
        // to the picker.
        pathName = lookupPathByReview(reviewInfo.reviewId);
        final File targetFile = new File(pathName);
        if (!targetFile.exists()) {
            final EmailReviewWarningDialog dlg = new EmailReviewWarningDialog(
                    readCore.getHost().getActivity(), AppResource.getStringRes(readCore.getHost().getActivity(),
                            "rv_emailreview_mastorfile_notfound",
                            R.string.rv_emailreview_mastorfile_notfound));
            dlg.showDialog();

            dlg.getOkButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismissDialog();
                    final CloudSelectFileView fileBrowser = new CloudSelectFileView(
                            readCore.getHost().getActivity(), AppFileUtil.getSDPath());
                    // Hidden or unreadable entries are filtered out. Folders stay visible for
                    // navigation, and files pass only with a pdf extension in any letter case,
                    // e.g. Notes.PDF passes and notes.txt does not.
                    fileBrowser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isHidden() || !pathname.canRead()) {
                                return false;
                            }
                            String m_filename = pathname.getName();
                            String m_strSubffix = m_filename.substring(
                                    m_filename.lastIndexOf('.') + 1, m_filename.length());
                            if (pathname.isFile() && !m_strSubffix.equalsIgnoreCase("pdf")) {
                                return false;
                            }
                            return true;
                        }
                    }, true);
                    fileBrowser.setTitleText(AppResource.getStringRes(AppCore.getInstance().getAppContext(),
                            "rv_emailreview_filebrowser_title",
                            R.string.rv_emailreview_filebrowser_title));
                    fileBrowser.setButtons(5L);
                    fileBrowser.setButtonEnabled(false, 4L);
                    fileBrowser.setResultCallback(new RateDialog.DialogCallback() {
                        @Override
                        public void onResult(long button) {
                            // Button 4 takes the first selected item as the new master, stores it
                            // in the sync file and opens it. Button 1 only closes the picker and
                            // clears the busy state.
                            if (button == 4) {
                                fileBrowser.dismiss();
                                String path = ((FileItem) fileBrowser.getFileItems().get(0)).path;
                                updateCurrentPathName(path);
                                exportFdfAndOpen(path);
                            } else if (button == 1) {
                                fileBrowser.dismiss();
                                isFunctionReady = true;
                            }
                        }

                        @Override
                        public void onBackClick() {
                        }
                    });
                    // Returning true consumes every key; only Back closes the picker and clears
                    // the busy state.
                    fileBrowser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                fileBrowser.dismiss();
                                isFunctionReady = true;
                            }
                            return true;
                        }
                    });
                    fileBrowser.show();

                }
            });

            // Giving up during an email merge (isEmailMod true) also closes the document, matching
            // the cancel paths of the earlier dialogs.
            dlg.getCancelButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isFunctionReady = true;
                    dlg.dismissDialog();
                    if (isEmailMod)
                        readCore.requestCloseDocument();
                }
            });
            // Dismissing the warning by other means behaves like its cancel button.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    isFunctionReady = true;
                    dlg.dismissDialog();
                    if (isEmailMod)
                        readCore.requestCloseDocument();
                }
            });
        } else {
            // The recorded file exists, so pathName keeps the looked-up path.
            exportFdfAndOpen(null);
        }
    }

    /**
     * Empties ReviewTemp and hands its annotFPF path to the IOPort module's importFile for the
     * open document. On success it raises NeedImportFDF and opens the master copy, whose
     * syncReviewState then passes the same path to exportFile.
     */
    private void exportFdfAndOpen(String path) {
        if (path != null) {
            pathName = path;
        }
        final String filePath = collabHelper.getRootPath() + "ReviewTemp" + "/annotFPF";
        clearDirectoryOf(filePath);
        ((IOP_Module) AppCore.getInstance().findModule("IOPortModule")).importFile(
                filePath,
                new TaggedResultAdapter<Void, Void, Void>() {
                    @Override
                    public void onResult(boolean success,
                            Void arg0, Void arg1, Void arg2) {
                        if (success) {
                            // The flag is written before openDocument, so it is already set when
                            // the master copy's sync reads it.
                            reviewPrefs.putBoolean("EmailReview", "NeedImportFDF", true);
                            isFunctionReady = true;
                            // The content-file check on the chosen path supplies the second
                            // openDocument argument.
                            boolean m_bContentFile = AppFileUtil.isContentFile(pathName);
                            readCore
                                    .openDocument(pathName,
                                            m_bContentFile);
                        } else {
                            isFunctionReady = true;
                            AppCore.getInstance()
                                    .getToast()
                                    .showMessage(AppResource
                                            .getStringRes(
                                                    AppResource.R2.string,
                                                    "rv_emailreview_export_faild",
                                                    R.string.rv_emailreview_export_faild));
                        }
                    }
                });
    }

    /**
     * Builds the reviewer and info lists, stores them in SharedReviewManager's cache and shows
     * them in a DocInfoDialog.
     */
    public void showReviewDialog(String pathName) {
        ArrayList<String> infoList = new ArrayList<String>();
        ArrayList<ReviewerInfo> reviewerList = buildReviewerList(pathName, infoList);

        SharedReviewManager.setCachedLists(infoList, reviewerList);
        reviewDialog = new DocInfoDialog(readCore.getHost().getActivity());
        reviewDialog.setReviewers(reviewerList);
        reviewDialog.setInfoValues(infoList);
        if (pathName != null) {
            reviewDialog.updateDisplay(1, true);
        } else {
            reviewDialog.updateDisplay(1, true);
        }
        reviewDialog.show();
    }

    /**
     * Chooses the data source. Nothing is returned when neither a path argument nor a review ID is
     * known. The in-memory review is used when no path is given but the current review has a path.
     * Otherwise the sync file record whose reviewID equals reviewInfo.reviewId is used, not one
     * matched on the pathName argument.
     */
    private ArrayList<ReviewerInfo> buildReviewerList(String pathName, ArrayList<String> infoList) {
        ArrayList<ReviewerInfo> reviewerList = new ArrayList<ReviewerInfo>();
        if (pathName == null && reviewInfo.reviewId == null) {
            return reviewerList;
        } else if (pathName == null && reviewInfo.pathName != null) {
            fillReviewerEntries(reviewerList, infoList, null);
            return reviewerList;
        }
        File xmlFile = new File(collabCfgPath);
        FileInputStream is = null;
        try {
            is = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Document xmlDoc = collabHelper.readXml(is);

        if (xmlDoc != null) {
            List<Node> nodes = xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Node node : nodes) {
                Element element = (Element) node;
                String id = element.elementText("reviewID");
                // Only the first matching record is used; with no match, both lists stay empty.
                if (reviewInfo.reviewId.equals(id)) {
                    fillReviewerEntries(reviewerList, infoList, element);
                    break;
                }
            }
        }

        return reviewerList;
    }

    /**
     * Fills the lists in a fixed order: the publisher first, then one entry per
     * semicolon-separated recipient. The info list gets five values: file name without folder or
     * extension, full path, sent date, an empty slot and the work state.
     */
    private void fillReviewerEntries(ArrayList<ReviewerInfo> reviewerList,
            ArrayList<String> infoList, Element element) {
        ReviewerInfo info;
        if (element == null) {
            info = new ReviewerInfo();
            info.email = reviewInfo.sender;
            info.isPublisher = true;
            reviewerList.add(info);
            String recipients = reviewInfo.invitees;
            if (recipients != null && recipients.length() > 0) {
                int pos1 = recipients.indexOf(';', 0);
                int pos2 = 0;
                String content = "";
                // Example: for "a;b;c" the loop adds "a" and "b", and the tail after the last
                // semicolon adds "c". A list with no semicolon yields a single entry.
                while (pos1 > 0) {
                    content = recipients.substring(pos2, pos1);
                    info = new ReviewerInfo();
                    info.isPublisher = false;
                    info.email = content;
                    reviewerList.add(info);
                    pos2 = pos1 + 1;
                    pos1 = recipients.indexOf(';', pos2);
                }
                content = recipients.substring(pos2, recipients.length());
                info = new ReviewerInfo();
                info.isPublisher = false;
                info.email = content;
                reviewerList.add(info);
            }
            // Example: "/sdcard/docs/plan.pdf" gives "plan". The path needs a '.' after its last
            // '/', otherwise substring throws.
            infoList.add(reviewInfo.pathName.substring(
                    reviewInfo.pathName.lastIndexOf('/') + 1,
                    reviewInfo.pathName.lastIndexOf('.')));
            infoList.add(reviewInfo.pathName);
            infoList.add(reviewInfo.sentDate);
            infoList.add("");
            infoList.add(reviewInfo.workState);
        } else {
            info = new ReviewerInfo();
            info.email = element.elementText("from");
            info.isPublisher = true;
            reviewerList.add(info);

            String recipients = element.elementText("to");
            if (recipients != null && recipients.length() > 0) {
                int pos1 = recipients.indexOf(';', 0);
                int pos2 = 0;
                String content = "";
                while (pos1 > 0) {
                    content = recipients.substring(pos2, pos1);
                    info = new ReviewerInfo();
                    info.isPublisher = false;
                    info.email = content;
                    reviewerList.add(info);
                    pos2 = pos1 + 1;
                    pos1 = recipients.indexOf(';', pos2);
                }
                content = recipients.substring(pos2, recipients.length() - 1);
                info = new ReviewerInfo();
                info.isPublisher = false;
                info.email = content;
                reviewerList.add(info);
            }
            String pathName = element.elementText("pathName");
            infoList.add(pathName.substring(pathName.lastIndexOf('/') + 1, pathName.lastIndexOf('.')));
            infoList.add(pathName);
            infoList.add(element.elementText("sentDate"));
            infoList.add("");
            infoList.add(element.elementText("workstate"));
        }
    }

    /**
     * Turns each byte into two upper-case hex digits, high nibble first. The masks keep negative
     * bytes in range, e.g. -1 (0xFF) gives "FF".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = {
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };
        // Two characters per byte, so the result is twice the array length; an empty array gives
        // an empty string.
        char[] hexChars = new char[bytes.length << 1];
        for (int i = 0, j = 0; i < bytes.length; i++) {
            hexChars[j++] = hexArray[(bytes[i] & 0xF0) >>> 4];
            hexChars[j++] = hexArray[bytes[i] & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * False while an export or locate step is pending, and also before the first syncReviewState,
     * since the field starts false.
     */
    public boolean isReady() {
        return isFunctionReady;
    }
}
