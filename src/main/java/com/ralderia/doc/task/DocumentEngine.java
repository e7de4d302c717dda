package com.ralderia.doc.task;

import android.app.ActivityManager;
import android.graphics.Bitmap;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.task.SignalLatch;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.FormatUtil;
import com.ralderia.app.util.NetworkUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.impl.DocumentManagerImpl;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.nativ.DN_Core;
import com.ralderia.doc.nativ.IDN_AppProvider;
import com.ralderia.module.connectpdf.ServiceConfig;

import java.util.Date;

public class DocumentEngine {
    static DocumentEngine instance = null;
    IDN_AppProvider appProvider = new IDN_AppProvider() {
        private ActivityManager.MemoryInfo memoryInfo() {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) AppCore.getInstance().getAppContext().getSystemService("activity")).getMemoryInfo(mi);
            return mi;
        }

        @Override
        public boolean ndkIsLowMemory() {
            return memoryInfo().lowMemory;
        }

        @Override
        public long ndkGetAvailMemory() {
            return memoryInfo().availMem;
        }

        @Override
        public long ndkGetThreshholdMemory() {
            return memoryInfo().threshold;
        }

        @Override
        public long ndkGetRuntimeMemory() {
            return Runtime.getRuntime().maxMemory();
        }


        @Override
        public String ndkGetUuid(boolean isSimple) {
            if (isSimple) return FormatUtil.randomUuid("");
            else return FormatUtil.randomUuid("");
        }

        @Override
        public String ndkGetDiskCacheFolder() {
            return AppFileUtil.getAppCacheDir();
        }

        @Override
        public String ndkGetFilesDir() {
            return AppFileUtil.getAppFilesDir();
        }

        @Override
        public String ndkCurrentToDocumentDate() {
            return FormatUtil.currentPdfDate();
        }

        @Override
        public String ndkCurrentToTDateHHMM() {

            return AppUtil.formatIsoUtc(new Date());
        }

        @Override
        public int ndkHandleEventFromJni(int eventId, String documentMd5, int headerOffset, AppParams in_params, AppParams out_ret) {
            return ((ToolManagerImpl) AppCore.getInstance().getReadModule().getToolManager()).dispatchJniEvent(eventId, documentMd5, headerOffset, in_params, out_ret);
        }

        @Override
        public int ndkFileGetSize(IAppFileAccess pRdr) {
            return pRdr.getSize();
        }

        @Override
        public int ndkFileGetSchema(IAppFileAccess pRdr, AppResult result, String schema) {
            return pRdr.getSchema(result, schema);
        }

        @Override
        public byte[] ndkFileReadBlock(IAppFileAccess pRdr, int offset, int size) {
            byte[] bytes = new byte[size];
            if (pRdr.readBlock(offset, bytes, 0, bytes.length) == size) return bytes;
            return null;
        }

        @Override
        public int ndkAlert(final String title,final String message,final int index,final boolean isApp) {
            final AppResult result = new AppResult();
            result.mResult = 0;
            if (AppCore.getInstance().getThreadManager().isUiThread()) {
                AppUtil.showAlert(AppCore.getInstance().getReadModule().getMainFrame().getActivity(), title, message, index, new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object _result, Object value1, Object value2) {
                        handleResult(success, (Integer) _result, (Void) value1, (Void) value2);
                    }

                    public void handleResult(boolean success, Integer _result, Void value1, Void value2) {
                        result.mResult = _result;
                    }
                });
            } else if (isApp) {
                // Block until the alert on the UI thread has been answered
                final SignalLatch latch = new SignalLatch();
                AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.showAlert(AppCore.getInstance().getReadModule().getMainFrame().getActivity(), title, message, index, new TaggedResultAdapter() {
                            @Override
                            public void onResult(boolean success, Object _result, Object value1, Object value2) {
                                handleResult(success, (Integer) _result, (Void) value1, (Void) value2);
                            }

                            public void handleResult(boolean success, Integer _result, Void value1, Void value2) {
                                result.mResult = _result;
                                latch.countDown();
                            }
                        });
                    }
                });
                latch.await();
            } else {
                AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.showAlert(AppCore.getInstance().getReadModule().getMainFrame().getActivity(), title, message, index, new TaggedResultAdapter() {
                            @Override
                            public void onResult(boolean success, Object _result, Object value1, Object value2) {
                                handleResult(success, (Integer) _result, (Void) value1, (Void) value2);
                            }

                            public void handleResult(boolean success, Integer _result, Void value1, Void value2) {
                                result.mResult = _result;
                            }
                        });
                    }
                });
            }
            return (Integer) result.mResult;
        }

        @Override
        public int ndkGet(AppParams params,AppParams retval)
        {
            if (params==null) return 10;
            Object command=params.getValue(0);
            if (command==null) return 10;
            switch ((String)command)
            {
                case "IsLoadCpdfModule":
                    retval.setValue(0,AppConfig.IS_BETA);
                    return 0;
                case "GetPluginsPath":
                    retval.setValue(0,AppCore.getInstance().getPluginFolders().getPluginsPath());
                    return 0;
                case "GetCurrentPageIndex":
                    retval.setValue(0,AppCore.getInstance().getReadModule().getDocView().getCurrentPageIndex());
                    return 0;
                case "GetLanguage":
                    retval.setValue(0,SystemHelper.getLocaleTag());
                    return 0;
                case "ReadSP":
                    String param1=(String)params.getValue(1);
                    String param2=(String)params.getValue(2);
                    retval.setValue(0, AppCore.getInstance().getPreferences().readString(param1,param2,""));
                    return 0;
                case "WriteSP":
                    param1=(String)params.getValue(1);
                    param2=(String)params.getValue(2);
                    String in=(String)params.getValue(3);
                    AppCore.getInstance().getPreferences().writeString(param1,param2,in);
                    return 0;
                case "GetWaitState":
                    retval.setValue(0,waitState);
                    return 0;
                case "SetWaitState":
                    boolean param=(Boolean)params.getValue(1);
                    waitState=param;
                    return 0;
                case "IsShareUsageData":
                    retval.setValue(0,false);
                    if (AppCore.getInstance().getSettings().isShareUsageEnabled())
                    {
                        int _type=AppCore.getInstance().getSettings().getShareUsageMode();
                        switch (_type)
                        {
                            case 1:
                                break;
                            case 2:
                                if (NetworkUtil.isWifiAvailable(AppCore.getInstance().getAppContext()))
                                {
                                    retval.setValue(0,true);
                                }
                                break;
                            case 3:
                                if (NetworkUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
                                {
                                    retval.setValue(0,true);
                                }
                                break;
                        }
                    }
                    return 0;
                case "IsBusinessVersion":
                    retval.setValue(0,false);
                    return 0;
                case "GetSubscriptionInfo":
                    retval.setValue(0,0);
                    return 0;
                case "GetCpdfBaseUrl":
                    retval.setValue(0, AppConfig.getCpdfBaseUrl());return 0;
                case "GetCWebPdfDomain":
                    retval.setValue(0, ServiceConfig.getInstance().getUrl(""));
                    return 0;
                case "GetFileDuplicateName":
                    String fileName=(String)params.getValue(1);
                    String ret= AppFileUtil.getFileDuplicateName(fileName);
                    retval.setValue(0,ret);
                    return 0;
                case "IsDocumentModified":
                    final String id=(String)params.getValue(1);

                        DM_Document doc = AppCore.getInstance().getReadModule().getDocView().getDocument();
                        if (doc != null)
                            retval.setValue(0, doc.isModified());
                        else
                            retval.setValue(0, false);

                    return 0;
                case "InvalidateRect":
                    final String pname=(String)params.getValue(1);
                    final int pindex=(int)params.getValue(2);
                    final DM_RectF prect=(DM_RectF)params.getValue(3);
                    if (AppCore.getInstance().getReadModule().getDocView().getDocument()!=null) {
                        final com.ralderia.doc.PageView pageView=AppCore.getInstance().getReadModule().getDocView().getPageView(pindex);
                        if (pageView!= null) {
                            AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (prect!=null)
                                    {
                                        android.graphics.RectF rectF=prect.toRectF();
                                        pageView.mapRect(rectF);
                                        pageView.invalidate(rectF,true,true,null);
                                    }
                                    else
                                        pageView.invalidate(null,true,true,null);
                                }
                            });
                        }
                    }
                    return 0;
                case "SetModifyFlag":
                    final String path=(String)params.getValue(1);
                    final boolean modified=(boolean)params.getValue(2);
                    DM_Document doc1=AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc1!=null)
                        doc1.setModified(modified);
                    return 0;
                case "SetCurrentPage":
                    final String pnm=(String)params.getValue(1);
                    final int page_index =(int)params.getValue(2);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppCore.getInstance().getReadModule().getDocView().getDocument()!=null)
                            AppCore.getInstance().getReadModule().getDocView().gotoPage(page_index,0,0,true);
                        }
                    });
                    return 0;
                case "OpenUrl":
                    final String url=(String)params.getValue(1);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppCore.getInstance().getReadModule().getMainFrame().getActivity()!=null)
                            AppUtil.showUrlDialog(AppCore.getInstance().getReadModule().getMainFrame().getActivity(),url);
                        }
                    });
                    return 0;
                case "GetZalteroFolder":
                    retval.setValue(0,AppFileUtil.getZalteroFolderPath());
                    return 0;
                case "IsDocClosing":
                    retval.setValue(0,false);
                    DM_Document doc3=AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc3!=null && doc3.isClosing())
                    {
                        retval.setValue(0,true);
                    }
                    return 0;

                case "GetCurDocFileId":
                    retval.setValue(0,false);
                    retval.setValue(0,AppCore.getInstance().getReadModule().getDocManager().getCurrentFileId());
                    return 0;
                case "OnPageAddedFromJni":
                    final String filekey=(String)params.getValue(1);
                    final Integer pageOffset=(Integer)params.getValue(2);
                    RenderDocument doc4=(RenderDocument) AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc4!=null && !doc4.isClosing())
                    {
                        doc4.insertPage(pageOffset);
                    }
                    return 0;
                case "OnPageRemovedFromJni":
                    final String filekey1=(String)params.getValue(1);
                    final Integer pageOffset1=(Integer)params.getValue(2);
                    RenderDocument doc5=(RenderDocument) AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc5!=null && !doc5.isClosing())
                    {
                        doc5.deletePage(pageOffset1);
                    }
                    return 0;
                case "OnPageSizeModifiedFromJni":
                    final String filekey2=(String)params.getValue(1);
                    final Integer pageOffset2=(Integer)params.getValue(2);
                    final Float pageWidth=(Float)params.getValue(3);
                    final Float pageHeight=(Float)params.getValue(4);
                    final Integer rotation=(Integer)params.getValue(5);
                    RenderDocument doc6=(RenderDocument) AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc6!=null && !doc6.isClosing())
                    {
                        doc6.rotatePage(pageOffset2,pageWidth,pageHeight,rotation);
                    }
                    return 0;
                case "OnPageContentModifiedFromJni":
                    final String filekey4=(String)params.getValue(1);
                    final Integer pageOffset4=(Integer)params.getValue(2);
                    RenderDocument doc8=(RenderDocument) AppCore.getInstance().getReadModule().getDocView().getDocument();
                    if (doc8!=null && !doc8.isClosing())
                    {
                        doc8.refreshPage(pageOffset4);
                    }
                    return 0;
                   case "IsNetworkAvailable":
                    retval.setValue(1,NetworkUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()));
                    return 0;
                case "GetStringRes":
                    final String resName=(String)params.getValue(1);
                    String value="";
                    try {
                        value=AppResource.getAppStringByName(resName);
                    }catch (Exception error)
                    {

                    }
                    retval.setValue(1,value);
                    return 0;
                case "CreateBitmap":
                    final Integer width=(Integer)params.getValue(1);
                    final Integer height=(Integer)params.getValue(2);
                    final Integer color=(Integer)params.getValue(3);
                    Bitmap bitmap=null;
                    try {
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        bitmap.eraseColor(color);
                    }catch (Exception error)
                    {

                    }
                    retval.setValue(1,bitmap);
                    return 0;
                case "openDoc":
                    final String path1=(String)params.getValue(1);
                    if (AppCore.getInstance().getReadModule().getDocView().getDocument()!=null && AppUtil.isEqualText(path1,AppCore.getInstance().getReadModule().getDocView().getDocument().getFileDescriptor().displayName))
                    {
                        retval.setValue(0,2);

                    }
                    else
                        retval.setValue(0,1);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCore.getInstance().getReadModule().getMainFrame().exitAllModes();
                            if (AppCore.getInstance().getReadModule().getDocView().getDocument()==null ||
                            !AppUtil.isEqualText(path1,AppCore.getInstance().getReadModule().getDocView().getDocument().getFileDescriptor().displayName)) {
                                AppCore.getInstance().getHomeModule().openDocument(path1, true);
                            }
                        }
                    });
                    return 0;
                case "closeDoc":
                    final String path2=(String)params.getValue(1);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if (AppCore.getInstance().getReadModule().getDocView().getDocument()==null)
                                    return;
                                AppCore.getInstance().getReadModule().getMainFrame().exitAllModes();
                                DM_Document document=AppCore.getInstance().getReadModule().getDocView().getDocument();
                                if (document!=null && AppUtil.isEqualText(path2,document.getFileId()))
                                {
                                    AppCore.getInstance().getReadModule().closeDocument(path2);
                                }
                                else
                                    AppCore.getInstance().getReadModule().getDocManager().closeDocument(path2,false,null,null);


                        }
                    });
                    return 0;

                default:
                    return 10;
            }
        }
    };

    boolean waitState = false;

    private DN_Core nativeCore = new DN_Core();

    private TaskScheduler taskManager = new TaskScheduler(this);
    private BitmapPool docCache = new BitmapPool();

    /** the core of the application this engine works for (a new application gets its own engine) */
    private final AppCore core = AppCore.getInstance();

    private DocumentEngine() {

    }

    public static DocumentEngine getInstance() {
        if (instance == null || instance.core != AppCore.getInstance()) {
            instance = new DocumentEngine();
        }
        return instance;
    }


    protected BitmapPool getDocCache() {
        return docCache;
    }


    protected ViewTask submitTask(ViewTask task) {
        return taskManager.enqueue(task);
    }

    protected ViewTask submitTaskNow(ViewTask task) {
        return taskManager.runImmediately(task);
    }

    protected ViewTask addTask(ViewTask task) {
        return taskManager.enqueueFirst(task);
    }

    protected void removeTask(ViewTask task) {
        taskManager.cancelTask(task);
    }

    protected void flushTasks() {
        this.taskManager.scheduleNext();
    }

    protected DN_Core getNativeCore() {
        return nativeCore;
    }

    public void handleEvent(int id, String file_key, DM_Event event, DM_Document pdf_doc, final DM_Event.EventCallback call_back) {

        dispatchEvent(id, file_key, event, pdf_doc, call_back, true);
    }

    public void postEvent(int id, String file_key, DM_Event event, DM_Document pdf_doc, final DM_Event.EventCallback call_back) {

        dispatchEvent(id, file_key, event, pdf_doc, call_back, false);
    }

    public void handleEventWithCallback(int id, String file_key, DM_Event event, DM_Document pdf_doc, final DM_Event.EventCallback call_back) {

        this.addTask(new JniEventTask(this, (RenderDocument) pdf_doc, id, file_key, event, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                JniEventTask jniEventTask = (JniEventTask) task;
                if (call_back != null) {
                    call_back.onEvent(jniEventTask.event, jniEventTask.isDone(), jniEventTask.getResultCode(), jniEventTask.page);
                    if (pdf_doc != null) {
                        ((RenderDocument) pdf_doc).trimPageInfos();
                    }
                }
            }
        }));
    }

    public void dispatchEvent(int id, String file_key, DM_Event event, DM_Document pdf_doc, final DM_Event.EventCallback call_back, boolean is_handle) {
        RenderDocument doc = (RenderDocument) pdf_doc;
        final RenderDocument renderDoc = doc;
        final JniEventTask taskx = new JniEventTask(this, doc, id, file_key, event, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                JniEventTask jniEventTask = (JniEventTask) task;
                AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jniEventTask.isDone() && jniEventTask.event.isModifySecurity()) {
                            if (renderDoc != null) {
                                renderDoc.applyLoadParams(jniEventTask);
                            }
                        }
                    }
                });
                if (call_back != null) {
                    call_back.onEvent(jniEventTask.event, jniEventTask.isDone(), jniEventTask.getResultCode(), jniEventTask.page);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (renderDoc != null) {
                                renderDoc.trimPageInfos();
                            }
                        }
                    });
                }
            }
        });
        if (is_handle) {
            submitTask(taskx);
        } else
            submitTaskNow(taskx);
    }

    public void invokeNative(int event_type, AppParams retval, AppParams retval1) {
        nativeCore.testTest(event_type, retval, retval1);
    }


    public DM_Document openDocument(DocumentSettings fileSpec, TaggedResultListener<DM_Document, Integer, Integer> resultListener) {
        final RenderDocument pdfDocument = new RenderDocument(this);
        pdfDocument.setFileDescriptor(fileSpec);
        final TaggedResultListener<DM_Document, Integer, Integer> listener = resultListener;
        OpenDocumentTask openDocumentTask = new OpenDocumentTask(this, pdfDocument, fileSpec, appProvider, null, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                OpenDocumentTask openDocumentTask = (OpenDocumentTask) task;
                boolean success = openDocumentTask.isDone();
                if (success) {
                    pdfDocument.applyDocInfo(openDocumentTask);
                } else {
                    pdfDocument.setState(-1);
                }

                if (listener != null)
                    listener.onResult(success, pdfDocument, openDocumentTask.getResultCode(), openDocumentTask.getResultFlags());
            }
        });

        taskManager.enable();
        submitTask(openDocumentTask);
        return pdfDocument;
    }


    protected void runDocTask(CloseDocumentTask closeDocumentTask) {
        AppCore.getInstance().getEventManager().onDocumentClosing(closeDocumentTask.document);
        if (closeDocumentTask.document == AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument()) {
            taskManager.cancelAll(true);
        }
        submitTask(closeDocumentTask);
        if (closeDocumentTask.document == AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument()) {
            taskManager.disable();
        }
        closeDocumentTask.document.setState(3);
    }


    public void closeDocument(String filePath, boolean takeover, AppParams params, final TaggedResultListener<DM_Document, Integer, Integer> resultListener) {

        final RenderDocument pdfDocument = (RenderDocument) ((DocumentManagerImpl) AppCore.getInstance().getReadModule().getDocManager()).findDocument(filePath);

        String owner = pdfDocument.getFileDescriptor().owner;
        String relatedDocId = pdfDocument.getFileDescriptor().viewMode == 2 && pdfDocument.getFileDescriptor().tag != null ?
                pdfDocument.getFileDescriptor().tag :
                (owner != null ? owner : pdfDocument.getFileDescriptor().displayName);

        CloseDocumentTask closeDocumentTask = new CloseDocumentTask(this, pdfDocument, relatedDocId, takeover, params, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                CloseDocumentTask closeDocumentTask = (CloseDocumentTask) task;
                pdfDocument.finishClosing(closeDocumentTask);

                resultListener.onResult(closeDocumentTask.isDone(), pdfDocument, closeDocumentTask.getResultCode(), closeDocumentTask.getResultFlags());
            }
        });

        runDocTask(closeDocumentTask);
    }

    public void saveDocument(String fileName, boolean p1, final TaggedResultListener<DM_Document, Integer, Integer> resultListener) {
        final RenderDocument pdfDocument = (RenderDocument) ((DocumentManagerImpl) AppCore.getInstance().getReadModule().getDocManager()).findDocument(fileName);

        String owner = pdfDocument.getFileDescriptor().owner;
        String relatedDocId = pdfDocument.getFileDescriptor().viewMode == 2 && pdfDocument.getFileDescriptor().tag != null ?
                pdfDocument.getFileDescriptor().tag :
                (owner != null ? owner : pdfDocument.getFileDescriptor().displayName);

        SaveDocumentTask saveDocumentTask = new SaveDocumentTask(this, pdfDocument, relatedDocId, p1, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                SaveDocumentTask saveDocumentTask = (SaveDocumentTask) task;
                if (resultListener != null)
                    resultListener.onResult(task.isDone(), pdfDocument, saveDocumentTask.getResultCode(), saveDocumentTask.getResultFlags());
            }
        });

        submitTask(saveDocumentTask);
    }


    protected boolean isDocumentReady(DM_Document pdfDoc) {
        return taskManager.hasPendingFor(pdfDoc);
    }

    protected boolean isDocumentClosable(DM_Document pdfDoc) {
        return taskManager.hasTasksFor(pdfDoc);
    }

    boolean isWaiting() {
        return this.waitState;
    }

    public void release() {
    }
}
