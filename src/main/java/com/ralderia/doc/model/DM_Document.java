/*
 * Holds the shared state of an opened document and answers permission questions about it. Loading,
 * rendering, search, outline and script work is left to subclasses through abstract methods that
 * report back by TaggedResultListener. The constructor fetches the document and tool managers from
 * the AppCore singleton, so that singleton's read module must already exist. Page count, the page
 * map and page labels are read under the mPpoSyncObj lock. Each can* check first lets the tool
 * manager's view tool, when present, veto using mSignPermissions; then a set security handler
 * decides alone from mSecurityPermissions, and otherwise local rules on mIsOwner and
 * mOrigPermissions bits decide.
 */
package com.ralderia.doc.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.ViewTool;
import com.ralderia.doc.impl.DocumentManagerImpl;
import com.ralderia.doc.impl.ToolManagerImpl;

import java.util.ArrayList;

public abstract class DM_Document extends DocumentBase {
    protected String mCpdfEndPoint;
    protected String mCpdfDocId;
    protected String mCpdfVersionId;
    protected String mCpdfReviewId;
    protected boolean mCpdfReviewType;
    protected boolean mEnforceTracking;
    protected boolean mIsForceUpdate;
    protected DM_Annot mCurAnnot;
    protected DM_Annot mLastAnnot;
    protected int mPageCount;
    protected SparseArray<DM_Page> mPageInfos;
    protected DocumentInfo mDocInfo;
    protected AppParams mModulesData;
    protected AppCore mApp;
    protected DocumentManagerImpl mDocMgr;
    protected ToolManagerImpl mHandlerMgr;

    protected ArrayList<byte[]> mIdArray;
    protected boolean mModified;
    protected boolean mSaveIncrement;

    protected DocumentSettings mFileDescriptor;
    protected ViewTool mSecurityHandler;

    /**
     * Starts at -1. Any check that reads a value of exactly 0 here refuses annotation, assembly
     * and content edits.
     */
    protected int mXfaType = -1;
    protected boolean mIsOwner;
    protected String mSecurityName;
    protected int mSignType;

    protected int mHaveXfaForm;
    protected int mHaveForm;

    /**
     * mOrigPermissions is read only when no security handler is set, mSignPermissions only by the
     * view tool, and mSecurityPermissions only by the security handler.
     */
    protected int mOrigPermissions;
    protected int mSignPermissions;
    protected int mSecurityPermissions;
    protected int mSecurityType;
    protected ArrayList<String> mPageLabels;

    protected ArrayList<PointF> mPageSchemaSizes;

    /**
     * Created with new Integer rather than a cached boxed value such as Integer.valueOf(1), so
     * each document locks its own monitor instead of one shared with unrelated code.
     */
    protected Integer mPpoSyncObj;

    /**
     * One search hit; mRects starts empty and is filled by whoever builds the result.
     */
    public static class SearchResult {
        public int mPageIndex;
        public String mSentence;
        public int mPatternStart;
        public ArrayList<RectF> mRects;

        public SearchResult(int index, String sen, int start) {
            mPageIndex = index;
            mSentence = sen;
            mPatternStart = start;
            mRects = new ArrayList<RectF>();
        }
    }

    public static class OutlineItem {
        public String mTitle;
        public int mPageIndex;

        public float mX;
        public float mY;

        public int mLevel;
        public boolean mHaveChild;
        public ArrayList<OutlineItem> mChildren;
        public boolean mIsExpanded;
        public long mNdkAddr;

        /**
         * A default item has level -1, no title and address 0, and haveChild() returns true for it
         * until mHaveChild is changed.
         */
        public OutlineItem() {
            mTitle = null;
            mPageIndex = 0;
            mX = 0;
            mY = 0;
            mLevel = -1;
            mHaveChild = true;
            mChildren = new ArrayList<OutlineItem>();
            mIsExpanded = false;
            mNdkAddr = 0;
        }

        public OutlineItem(String title, int page, float x, float y, int level, boolean havechild, long addr) {
            mTitle = title;
            mPageIndex = page;
            mX = x;
            mY = y;
            mLevel = level;
            mHaveChild = havechild;
            mChildren = new ArrayList<OutlineItem>();
            mIsExpanded = false;
            mNdkAddr = addr;
        }

        public boolean haveChild() {
            return mHaveChild;
        }
    }

    public static class DocumentInfo {
        public String title;
        public String author;
        public String subject;
        public String keywords;
        public String producer;
        public String creator;
        public String creationDate;
        public String modDate;
        public String trapped;
        public int flags;

        public String language;
        public String encryption;
        public String filter;
        public String dirty;

        public String filePath;
        public String fileName;
        public long fileSize;
        public String lastReadInfo;

        /**
         * Only producer, the two dates, trapped and the four fields below start as ""; title,
         * author, subject, keywords, creator and the file fields stay null, so readers must
         * null-check them.
         */
        public DocumentInfo() {
            producer = "";
            creationDate = "";
            modDate = "";
            trapped = "";

            language = "";
            encryption = "";
            filter = "";
            dirty = "";
        }
    }


    /**
     * The manager casts require the read module to return the Impl types, otherwise a
     * ClassCastException is thrown here; incremental saving is on by default.
     */
    public DM_Document() {
        mXfaType = -1;

        mModulesData = new AppParams();
        mSaveIncrement = true;
        mPageLabels = new ArrayList<String>();

        mApp = AppCore.getInstance();
        mDocMgr = (DocumentManagerImpl) mApp.getReadModule().getDocumentManager();
        mHandlerMgr = (ToolManagerImpl) mApp.getReadModule().getToolManager();
        mIdArray = new ArrayList<byte[]>();

        mPpoSyncObj = new Integer(1);
    }


    /**
     * Needs setFileDescriptor to have been called first, since a null descriptor makes this throw
     * a NullPointerException.
     */
    public String getFileId() {
        return mFileDescriptor.filePath;
    }

    public String getConnectReviewId() {
        return mCpdfReviewId;
    }

    public String getCpdfDocId() {
        return mCpdfDocId;
    }

    public String getCpdfVersionId() {
        return mCpdfVersionId;
    }

    public void setCpdfDocId(String docId) {
        mCpdfDocId = docId;
    }

    public void setCpdfVersionId(String versionId) {
        mCpdfVersionId = versionId;
    }

    public boolean isCpdfReviewType() {
        return mCpdfReviewType;
    }

    public void setCpdfReviewType(boolean isPageLevel) {
        mCpdfReviewType = isPageLevel;
    }

    public boolean isEnforceTracking() {
        return mEnforceTracking;
    }

    public boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    public abstract boolean isOpened();

    public abstract boolean isClosing();

    public abstract boolean isClosed();

    public boolean isWaitingKey() {
        return false;
    }

    public abstract boolean isShareReviewFile();

    public abstract boolean isEmailReviewFile();

    public abstract boolean isCloudReadingFile();

    public abstract boolean isCpdfReviewFile();

    public abstract boolean canModifyFile();

    public abstract boolean canSaveAsFile();

    /**
     * Reading under the same monitor that writers hold keeps the count consistent with the page
     * map.
     */
    public int getPageCount() {
        synchronized (mPpoSyncObj) {
            return mPageCount;
        }
    }

    public abstract DM_Page getPage(int index);

    public abstract void getPage(int index, final TaggedResultListener<DM_Page, Void, Void> listener);

    public abstract void getPage(int index, boolean loadForRender, final TaggedResultListener<DM_Page, Void, Void> listener);

    public abstract void removeAllCaches();

    public abstract void removeDirtyCaches(int sleepe, RectF frozenRect);

    public abstract String getPassword();

    public abstract String getShareReviewTitle();

    public abstract void updateSecurityInformation(final int updatePermissions);

    public DocumentInfo getDocumentInfo() {
        return mDocInfo;
    }

    public abstract void getOutlineInfo(final OutlineItem parentItem, final TaggedResultListener<OutlineItem, Void, Void> listener);

    public AppParams getModulesData() {
        return mModulesData;
    }

    public abstract void handleTestTest(int operation, AppParams args, AppParams result);

    /**
     * Returns "" whenever fileAccess is set or displayName is null. Otherwise the owner string
     * wins if it is non-null and differs from displayName: owner "dir/a.pdf" with displayName
     * "a.pdf" returns "dir/a.pdf", while a null or equal owner returns displayName.
     */
    public String getDisplayFilePath() {
        String fileName;
        if (mFileDescriptor.fileAccess == null && mFileDescriptor.displayName != null) {
            if (mFileDescriptor.owner != null && !mFileDescriptor.owner.equals(mFileDescriptor.displayName)) {
                fileName = mFileDescriptor.owner;
            } else {
                fileName = mFileDescriptor.displayName;
            }
        } else {
            return "";
        }

        return fileName;
    }

    /**
     * Picks the same source string as getDisplayFilePath but ignores fileAccess, then reduces it
     * with AppFileUtil.getFileName; a null displayName gives "" even when owner is set.
     */
    public String getDisplayFileName() {
        String fileName = null;
        if (mFileDescriptor.displayName == null) {
            return "";
        } else {
            if (mFileDescriptor.owner != null && !mFileDescriptor.owner.equals(mFileDescriptor.displayName)) {
                fileName = mFileDescriptor.owner;
                fileName = AppFileUtil.getFileName(fileName);
            } else {
                fileName = mFileDescriptor.displayName;
                fileName = AppFileUtil.getFileName(fileName);
            }
        }

        return fileName;
    }

    public abstract void getJsScript(String name, final TaggedResultListener<String, Void, Void> listener);

    public abstract void jumpToAnnot(int pageIndex, String uid);

    public abstract void renderPage(int index, int pagew, int pageh, int startx, int starty, int sizex, int sizey, final TaggedResultListener<Bitmap, Void, Void> listener);

    public abstract void searchPage(int index, String pattern, final TaggedResultListener<Integer, String, ArrayList<SearchResult>> listener);

    public ArrayList<byte[]> getIdArray() {
        return mIdArray;
    }

    public boolean isModified() {
        return mModified;
    }

    /**
     * Returns the previous flag. fromCache is set to true on every call, even when clearing the
     * flag, but the event manager hears about it only on a real change: setting true while already
     * true sends no event.
     */
    public boolean setModified(boolean modified) {
        boolean result = mModified;
        mModified = modified;
        if (mFileDescriptor != null) {
            mFileDescriptor.fromCache = true;
        }

        if (modified != result) {
            AppCore.getInstance().getEventManager().onModifiedChanged(this);
        }
        return result;
    }

    /**
     * Returns the previous value so a caller can restore it afterwards.
     */
    public boolean setSaveIncrement(boolean increment) {
        boolean result = mSaveIncrement;
        mSaveIncrement = increment;
        return result;
    }

    public boolean isSaveIncrement() {
        return mSaveIncrement;
    }

    @Override
    public abstract boolean haveModifyTasks();

    public DocumentSettings getFileDescriptor() {
        return mFileDescriptor;
    }

    public void setFileDescriptor(DocumentSettings descriptor) {
        mFileDescriptor = descriptor;
    }

    public ViewTool getSecurityHandler() {
        return mSecurityHandler;
    }

    /**
     * Any nonzero stored value counts as having a form.
     */
    public boolean haveXfaForm() {
        return mHaveXfaForm != 0;
    }

    public int getXfaType() {
        return mXfaType;
    }

    public boolean haveForm() {
        return mHaveForm != 0;
    }

    /**
     * Without a security handler, mIsOwner grants printing regardless of the bits, otherwise bit
     * 0x4 decides.
     */
    public boolean canPrint() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isEnabledFor(mSignPermissions)) {
                return false;
            }
        }


        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isEnabledFor(mSecurityPermissions);
        } else {
            if (mIsOwner) {
                return true;
            }

            return (mOrigPermissions & 0x4) != 0;
        }
    }

    /**
     * Uses isAllowed instead of isEnabledFor. In the fallback branch either bit 0x800 or bit 0x4
     * is enough, so any document canPrint accepts by bits is accepted here too.
     */
    public boolean canPrintHighQuality() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isAllowed(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isAllowed(mSecurityPermissions);
        } else {
            if (mIsOwner) {
                return true;
            }

            return ((mOrigPermissions & 0x800) != 0 ||
                    (mOrigPermissions & 0x4) != 0);
        }
    }

    /**
     * Needs canModifyFile or canSaveAsFile first. In the fallback branch the share-file test comes
     * before mIsOwner, so even an owner is refused on such a file; otherwise any one of bits
     * 0x100, 0x20 or 0x8 suffices.
     */
    public boolean canFillForm() {
        if (!canModifyFile() && !canSaveAsFile()) {
            return false;
        }

        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isLockedFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isLockedFor(mSecurityPermissions);
        } else {
            if (isShareReviewFile())
                return false;

            if (mIsOwner) {
                return true;
            }

            return ((mOrigPermissions & 0x100) != 0 ||
                    (mOrigPermissions & 0x20) != 0 ||
                    (mOrigPermissions & 0x8) != 0);
        }
    }

    /**
     * Unlike canFillForm, there is no share-file test, so an owner may add annotations to a share
     * file; otherwise only bit 0x20 grants it.
     */
    public boolean canAddAnnot() {
        int xfaType = getXfaType();
        if (xfaType == 0) {
            return false;
        }

        if (!canModifyFile() && !canSaveAsFile()) {
            return false;
        }

        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isPendingFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isPendingFor(mSecurityPermissions);
        } else {
            if (mIsOwner) {
                return true;
            }

            return (mOrigPermissions & 0x20) != 0;
        }
    }

    /**
     * Same gates as canAddAnnot plus the share-file refusal, which, as in canFillForm, is checked
     * before ownership.
     */
    public boolean canAssemble() {
        int xfaType = getXfaType();
        if (xfaType == 0) {
            return false;
        }

        if (!canModifyFile() && !canSaveAsFile()) {
            return false;
        }

        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isActiveFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isActiveFor(mSecurityPermissions);
        } else {
            // Apart from the owner, assembly needs bit 0x400 or bit 0x8.
            if (isShareReviewFile())
                return false;

            if (mIsOwner) {
                return true;
            }

            return ((mOrigPermissions & 0x400) != 0 ||
                    (mOrigPermissions & 0x8) != 0);
        }
    }

    /**
     * In the fallback branch only bit 0x8 grants content edits.
     */
    public boolean canModifyContents() {
        int xfaType = getXfaType();
        if (xfaType == 0) {
            return false;
        }

        if (!canModifyFile() && !canSaveAsFile()) {
            return false;
        }

        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isSupportedFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isSupportedFor(mSecurityPermissions);
        } else {
            if (isShareReviewFile())
                return false;

            if (mIsOwner) {
                return true;
            }

            return (mOrigPermissions & 0x8) != 0;
        }
    }

    /**
     * Accepts bit 0x200 or 0x10, while canCopy accepts only 0x10, so by bits canCopy implies this
     * check passes.
     */
    public boolean canCopyForAssess() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isSelectedFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isSelectedFor(mSecurityPermissions);
        } else {
            if (mIsOwner) {
                return true;
            }

            return ((mOrigPermissions & 0x200) != 0 ||
                    (mOrigPermissions & 0x10) != 0);
        }
    }

    public boolean canCopy() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isVisibleFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isVisibleFor(mSecurityPermissions);
        } else {
            if (mIsOwner) {
                return true;
            }

            return (mOrigPermissions & 0x10) != 0;
        }
    }

    /**
     * With no security handler, signing is allowed when any of canAddAnnot, canFillForm or
     * canModifyContents passes; each of those runs its own view-tool check and gates again.
     */
    public boolean canSigning() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().isCheckedFor(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.isCheckedFor(mSecurityPermissions);
        } else {
            if (isShareReviewFile())
                return false;

            if (canAddAnnot())
                return true;

            if (canFillForm())
                return true;

            if (canModifyContents())
                return true;

            return false;
        }
    }

    /**
     * A set security handler replaces mIsOwner entirely, and a view tool that refuses canHandle
     * hides ownership in both branches.
     */
    public boolean isOwner() {
        if (mApp.getReadModule().getToolManager().getViewTool() != null) {
            if (!mApp.getReadModule().getToolManager().getViewTool().canHandle(mSignPermissions)) {
                return false;
            }
        }

        if ((mSecurityHandler != null)) {
            return mSecurityHandler.canHandle(mSecurityPermissions);
        } else {
            return mIsOwner;
        }
    }

    public int getSecurityPermissions() {
        return mSecurityPermissions;
    }

    public int getSignaturePermisisons() {
        return mSignPermissions;
    }

    public int getSecurityType() {
        return mSecurityType;
    }

    public boolean isSigned() {
        return mSignType != 0;
    }

    /**
     * Without a security handler there is nothing to upgrade through, so this is false.
     */
    public boolean canUpgradeToOwner() {
        if (mSecurityHandler != null) {
            return mSecurityHandler.isReady();
        } else {
            return false;
        }
    }

    /**
     * Without a handler the listener is told of failure at once on the calling thread; the
     * listener must be non-null there.
     */
    public void upgradeToOwner(final TaggedResultListener<Void, Void, Void> listener) {
        if (mSecurityHandler != null) {
            mSecurityHandler.runTask(listener);
        } else {
            listener.onResult(false, null, null, null);
        }
    }

    public abstract void setCurrentAnnot(final DM_Annot annot, boolean isShow);

    protected DM_Annot getLastAnnot() {
        return mLastAnnot;
    }

    public DM_Annot getCurrentAnnot() {
        return mCurAnnot;
    }

    /**
     * Holds the page lock while asking every cached page to drop its Java-side annotations,
     * walking the map from its last entry.
     */
    protected void _removeAllJavaAnnots() {
        synchronized (mPpoSyncObj) {
            for (int i = mPageInfos.size() - 1; i >= 0; i--) {
                mPageInfos.valueAt(i)._removeAllJavaAnnots();
            }
        }
    }

    /**
     * Negative indexes clamp to 0, and indexes past the label list fall back to the decimal index:
     * with three labels, index 5 returns "5" and index -2 returns the first label.
     */
    public String getPageLabel(int index) {
        synchronized (mPpoSyncObj) {
            if (index < 0) {
                index = 0;
            }
            if (index < mPageLabels.size()) {
                return mPageLabels.get(index);
            } else {
                return "" + index;
            }
        }
    }
}
