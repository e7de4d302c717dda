/*
 * Adds connected-PDF features to the reader. On load it registers the tool handler and a set of
 * activity, key, event and page listeners with the home and read modules, builds a menu group of
 * four hidden items, and starts loading the service configuration. Unload removes every one of
 * those registrations and unbinds the task service. Menu visibility is recomputed by
 * updateMenuVisibility when a document is reported ready, when the read state changes, or when a
 * connect status arrives. A status of 0 or 1 binds and starts CTP_TaskService, and the connection
 * callback passes the service to the tool handler. The register-new-version item first makes sure
 * the user is logged in. It then runs a chain of HTTP lookups on a background thread and reports
 * one result on the main thread through a TaggedResultListener.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.IntListener;
import com.ralderia.app.event.IntListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as its own ServiceConnection, so the same instance is passed to bindService and
 * unbindService.
 */
public class ConnectPdfModule2 implements ServiceConnection, AppModule {
    /**
     * Starts false and is set only by the connect status listener; while it is false,
     * updateMenuVisibility hides all four items, including the tutorial.
     */
    private boolean connectEnabled = false;

    @Override
    public boolean loadModule() {
        // The tool handler's result handler is registered as a key listener with both modules, and
        // its document, state, annotation and file listeners with the event manager. unloadModule
        // must mirror each of these calls.
        reader.getToolManager().registerToolHandler(toolHandler);
        AppCore.getInstance().getHomeModule().registerActivityListener(lifecycleListener);
        AppCore.getInstance().getReadModule().registerActivityListener(lifecycleListener);
        AppCore.getInstance().getReadModule().registerKeyListener(toolHandler.getResultHandler());
        AppCore.getInstance().getHomeModule().registerKeyListener(toolHandler.getResultHandler());
        AppCore.getInstance().getEventManager().registerListener(toolHandler.documentListener);
        AppCore.getInstance().getEventManager().registerListener(connectStatusListener);
        AppCore.getInstance().getEventManager().registerListener(toolHandler.documentStateListener);
        AppCore.getInstance().getEventManager().registerListener(toolHandler.annotListener);
        AppCore.getInstance().getEventManager().registerListener(toolHandler.fileStateListener);
        AppCore.getInstance().getReadModule().registerPageListener(mDocumentListener);

        // The menu item fields must exist before any callback reaches updateMenuVisibility,
        // because that method dereferences all four of them without null checks.
        initMenuItems();
        // The callback is posted to the main handler, so menu visibility changes on the main
        // thread whichever thread reports the document. The connect status listener later replaces
        // this listener with null.
        toolHandler.setResultListener(new DocumentCallback() {
            @Override
            public void onDocumentReady(final DM_Document doc) {
                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateMenuVisibility(doc);
                    }
                });
            }
        });

        // Starts the configuration load with no callbacks; each click handler then waits on
        // getUrlAsync for the one URL key it needs.
        ServiceConfig.getInstance().loadConfigAsync(null, null);

        return true;
    }

    @Override
    public boolean unloadModule() {
        // Android throws IllegalArgumentException when this connection was never bound, for
        // example when no status of 0 or 1 ever arrived. The exception is caught so that the
        // unregistration below still runs.
        try {
            AppCore.getInstance().getAppContext().unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // With binder cleared, a later connect status of 0 or 1 binds the service again.
        binder = null;
        reader.getToolManager().unregisterToolHandler(toolHandler);
        AppCore.getInstance().getHomeModule().unregisterActivityListener(lifecycleListener);
        AppCore.getInstance().getReadModule().unregisterActivityListener(lifecycleListener);
        AppCore.getInstance().getReadModule().unregisterKeyListener(toolHandler.getResultHandler());
        AppCore.getInstance().getHomeModule().unregisterKeyListener(toolHandler.getResultHandler());
        AppCore.getInstance().getEventManager().unregisterListener(toolHandler.documentListener);
        AppCore.getInstance().getEventManager().unregisterListener(connectStatusListener);
        AppCore.getInstance().getEventManager().unregisterListener(toolHandler.documentStateListener);
        AppCore.getInstance().getEventManager().unregisterListener(toolHandler.annotListener);
        AppCore.getInstance().getEventManager().unregisterListener(toolHandler.fileStateListener);
        AppCore.getInstance().getReadModule().unregisterPageListener(mDocumentListener);
        return true;
    }

    /**
     * Reuses menu group 2 when the menu manager already has it, and creates each item only while
     * its field is null, so repeated calls add no duplicates. Every item ends hidden until
     * updateMenuVisibility decides.
     */
    private void initMenuItems() {
        MenuManager menuManager = reader.getHost().getMenuManager();
        connectMenuGroup = menuManager.getGroup(2);
        if (connectMenuGroup == null) {
            connectMenuGroup = new MenuGroupItem(AppCore.getInstance().getAppContext(), 2,
                    AppResource.getAppStringRes("connected_pdf_menu_group", R.string.connected_pdf_menu_group));
            menuManager.addGroup(connectMenuGroup);
        }

        if (updateDocIdMenuItem == null) {
            updateDocIdMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 0,
                    AppResource.getAppStringRes("connected_pdf_menu_update_docid", R.string.connected_pdf_menu_update_docid),
                    null, 0, new MenuItemClickListener() {
                @Override
                public void onItemClick(MenuButton menuItem) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_CONVERT2CPDF");
                    // Once the "fcp_documents" URL is available, the callback runs whatever
                    // errCode it receives.
                    ServiceConfig.getInstance().getUrlAsync("fcp_documents", new ServiceConfig.ServiceCallback() {
                        @Override
                        public void onResult(int errCode, String errMsg) {
                            // Clears any version left pending by the register-new-version flow, so
                            // that the conversion carries no version request.
                            toolHandler.setPendingVersionRequest(null);
                            toolHandler.convertToCpdf();
                        }
                    }, true);
                }
            });
            menuManager.addItem(2, updateDocIdMenuItem);
        }

        if (registerVersionMenuItem == null) {
            registerVersionMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 1,
                    AppResource.getAppStringRes("connected_pdf_menu_register_new_version", R.string.connected_pdf_menu_register_new_version),
                    null, 0, new MenuItemClickListener() {
                @Override
                public void onItemClick(MenuButton menuItem) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_REGISTERNEWVERSION");
                    // The statistics event is logged before the repeated-click check, so a quick
                    // second tap is counted but does not start a second login or lookup.
                    if (AppUtil.isRepeatedClick()) return;

                    // The listener receives success with the current version id in res2 and its
                    // title in res3. On failure it receives an explanatory message String in res1,
                    // or null when a request or parse failed.
                    ensureLoggedIn(new TaggedResultAdapter() {
                        @Override
                        public void onResult(boolean success, Object res1, Object res2, Object res3) {
                            // Dismisses the progress dialog that fetchRegisterInfo showed; this
                            // listener is reached only after that method has run.
                            hideProgressDialog();

                            if (success) {
                                // The dialog is seeded with the current version's id and title,
                                // which are empty strings when the version lookup failed. On
                                // confirm, the chosen VersionInfo is stored as the pending request
                                // before generateNewVersion runs.
                                RegisterNewVersionDialog dlg = new RegisterNewVersionDialog(
                                        AppCore.getInstance().getReadModule().getHost().getActivity(), res2, res3,
                                        new VersionCallback() {
                                            @Override
                                            public void onReceive(final VersionInfo version) {
                                                ServiceConfig.getInstance().getUrlAsync("fcp_documents_versions", new ServiceConfig.ServiceCallback() {
                                                    @Override
                                                    public void onResult(int errCode, String errMsg) {
                                                        toolHandler.setPendingVersionRequest(version);
                                                        toolHandler.generateNewVersion();
                                                    }
                                                }, true);
                                            }
                                        });
                                dlg.show();
                            } else if (res1 instanceof String) {
                                final CommonDialog dialog = new CommonDialog(reader.getHost().getActivity());
                                dialog.setTitle(AppResource.getAppStringRes("connected_pdf_menu_register_new_version", R.string.connected_pdf_menu_register_new_version));
                                dialog.getPromptView().setVisibility(View.GONE);
                                dialog.getContentView().setText((String) res1);
                                dialog.getCancelButton().setVisibility(View.GONE);
                                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (AppUtil.isRepeatedClick()) {
                                            return;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                // A null res1 means an empty response, a non-zero ret or an
                                // exception, all of which are reported as a connection error.
                                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cpdf_internet_connection_err));
                            }
                        }
                    });
                }
            });
            menuManager.addItem(2, registerVersionMenuItem);
        }

        if (homepageMenuItem == null) {
            homepageMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 4,
                    AppResource.getAppStringRes("connected_pdf_menu_document_homepage", R.string.connected_pdf_menu_document_homepage),
                    null, 0, new MenuItemClickListener() {
                @Override
                public void onItemClick(MenuButton menuItem) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_DOCHOMEPAGE");
                    // Waits for the "fcp_access_homepage" URL and then opens the homepage, passing
                    // null, whatever errCode comes back.
                    ServiceConfig.getInstance().getUrlAsync("fcp_access_homepage", new ServiceConfig.ServiceCallback() {
                        @Override
                        public void onResult(int errCode, String errMsg) {
                            toolHandler.showHomepage(null);
                        }
                    }, true);
                }
            });
            menuManager.addItem(2, homepageMenuItem);
        }

        if (tutorialMenuItem == null) {
            tutorialMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 5,
                    AppResource.getAppStringRes("connected_pdf_menu_tutorial", R.string.connected_pdf_menu_tutorial),
                    null, 0, new MenuItemClickListener() {
                @Override
                public void onItemClick(MenuButton menuItem) {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_TUTORIAL");
                    toolHandler.showTutorial();
                }
            });
            menuManager.addItem(2, tutorialMenuItem);
        }

        // Every item starts hidden; only updateMenuVisibility makes items visible.
        updateDocIdMenuItem.setVisible(false);
        registerVersionMenuItem.setVisible(false);
        homepageMenuItem.setVisible(false);
        tutorialMenuItem.setVisible(false);
    }

    @SuppressWarnings("unchecked")
    private void ensureLoggedIn(final TaggedResultListener listener) {
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            ZalteroAccountModule.getInstance().showLoginDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter<Void, Void, Void>() {
                @Override
                public void onResult(boolean success, Void res1, Void res2, Void res3) {
                    if (success) {
                        fetchRegisterInfo(listener);
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("connected_pdf_register_new_version_not_zaltero_user", R.string.connected_pdf_register_new_version_not_zaltero_user));
                    }
                }
            });
        } else {
            fetchRegisterInfo(listener);
        }
    }

    /**
     * Shows the progress dialog on the calling thread and performs every HTTP request in the
     * background. Each outcome posts one result to the listener through the main handler.
     */
    private void fetchRegisterInfo(final TaggedResultListener listener) {
        showProgressDialog();

        AppCore.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                // The permission request identifies the current document by its cpdf doc id and
                // sends the stored access token as a query parameter.
                String serviceUrl = ServiceConfig.getInstance().getUrl("fcp_documents_appe_doc_permission");
                String params = "?cDocID=" + reader.getReaderView().getCurrentDoc().getCpdfDocId()
                        + "&access-token=" + ZalteroAccountModule.getInstance().getAccessToken();
                String url = serviceUrl + params;

                String serverResponse = HttpRequestUtil.get("fcp_documents_appe_doc_permission", url, null);
                // An empty response is reported as a plain failure with a null message, which the
                // caller turns into a connection-error toast.
                if (AppUtil.isEmpty(serverResponse)) {
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResult(false, null, null, null);
                            }
                        }
                    });
                    return;
                }

                try {

                    JSONObject root = (JSONObject) new JSONTokener(serverResponse).nextValue();
                    // A ret of 0 marks success; any other ret falls through to the plain failure
                    // at the end of this block.
                    if (0 == root.getInt("ret")) {

                        JSONObject data = root.isNull("data") ? null : root.getJSONObject("data");
                        // newVersion is true only when data holds newVersion equal to 1. In that
                        // case the current version is fetched for the dialog; otherwise the
                        // document's owner is looked up to explain the refusal.
                        boolean newVersion = data.isNull("newVersion") ? false : data.getInt("newVersion") == 1 ? true : false;
                        if (newVersion) {
                            TextBuilder sb = new TextBuilder();
                            sb.appendText("?access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
                            sb.appendText("&cVersionID=").appendText(reader.getReaderView().getCurrentDoc().getCpdfVersionId());
                            String apiUrl = ServiceConfig.getInstance().getUrl("fcp_documents_versions") + sb.toString();
                            // Holds the version id and title, defaulting to empty strings. A
                            // non-zero ret or a parse error still lets the dialog open, with empty
                            // fields.
                            final String[] info = new String[]{"", ""};
                            try {

                                String value = HttpRequestUtil.get("fcp_documents_versions", apiUrl, null);
                                if (AppUtil.isEmpty(value)) {
                                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onResult(false, null, null, null);
                                            }
                                        }
                                    });
                                    return;
                                }
                                JSONObject versionRoot = (JSONObject) new JSONTokener(value).nextValue();

                                // On success, "data" is an array whose first element is itself an
                                // array; the first object of that inner array holds sVersionId and
                                // title.
                                if (0 == versionRoot.getInt("ret")) {
                                    // without a "data" entry the permission data is read instead
                                    JSONObject versionObj = versionRoot.isNull("data") ? data
                                            : versionRoot.getJSONArray("data").getJSONArray(0).getJSONObject(0);

                                    // A JSON null or missing field becomes an empty string rather
                                    // than the text "null".
                                    info[0] = versionObj.isNull("sVersionId") ? "" : versionObj.getString("sVersionId");
                                    info[1] = versionObj.isNull("title") ? "" : versionObj.getString("title");
                                }
                            } catch (Exception e) {
                                // This catch only logs, so the success result below is still
                                // posted with whatever info holds.
                                LogUtil.log("Exception", "报错啦1！！！" + super.getClass() + e.getMessage());
                            }

                            AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onResult(true, null, info[0], info[1]);
                                    }
                                }
                            });
                        } else {
                            // No permission to add a version, so the document record is fetched to
                            // find the owner's user id.
                            TextBuilder sb = new TextBuilder();
                            sb.appendText("?cDocID=").appendText(reader.getReaderView().getCurrentDoc().getCpdfDocId());
                            sb.appendText("&access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
                            String apiUrl1 = ServiceConfig.getInstance().getUrl("fcp_documents") + sb.toString();
                            String value = HttpRequestUtil.get("fcp_documents", apiUrl1, null);
                            if (AppUtil.isEmpty(value)) {
                                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(false, null, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            JSONObject versionRoot1 = (JSONObject) new JSONTokener(value).nextValue();

                            if (0 != versionRoot1.getInt("ret")) {
                                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(false, null, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            JSONArray versionData1 = versionRoot1.getJSONArray("data");
                            JSONObject versionObj1 = versionData1.getJSONObject(0);
                            // getString throws when cUserID is absent, which sends control to the
                            // outer catch and a plain failure. An empty id gives the no-owner
                            // message instead.
                            String cUserId = versionObj1.getString("cUserID");
                            if (AppUtil.isEmpty(cUserId)) {
                                final String tip = AppResource.getAppStringRes("cpdf_no_owner_doc_register_new_version_failed", R.string.cpdf_no_owner_doc_register_new_version_failed);
                                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(false, tip, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            TextBuilder sb1 = new TextBuilder();
                            sb1.appendText("?cUserID=").appendText(cUserId);
                            sb1.appendText("&access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
                            // Fetches the owner's user record so the failure message can name the
                            // owner's email.
                            String apiUrl2 = ServiceConfig.getInstance().getUrl("fcp_users") + sb1.toString();
                            String value1 = HttpRequestUtil.get("fcp_users", apiUrl2, null);
                            if (AppUtil.isEmpty(value1)) {
                                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(false, null, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            JSONObject UserRoot = (JSONObject) new JSONTokener(value1).nextValue();
                            if (0 != UserRoot.getInt("ret")) {
                                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(false, null, null, null);
                                        }
                                    }
                                });
                                return;
                            }
                            JSONArray userArray = UserRoot.getJSONArray("data");
                            JSONObject UserData = userArray.getJSONObject(0);
                            // A missing userEmail throws here and ends in the outer catch as a
                            // plain failure.
                            final String ownerEmail = UserData.getString("userEmail");
                            String ownerName = "";
                            // The instanceof String checks skip JSON null values. For example,
                            // firstname "Ana" with a null lastname yields "Ana"; a null firstname
                            // falls back to lastname, then to fullname. A key that is missing
                            // altogether makes get throw.
                            if (UserData.get("firstname") instanceof String) {
                                ownerName = UserData.getString("firstname");
                                if (UserData.get("lastname") instanceof String) {
                                    ownerName += " " + UserData.getString("lastname");
                                }
                            } else if (UserData.get("lastname") instanceof String) {
                                ownerName = UserData.getString("lastname");
                            } else if (UserData.get("fullname") instanceof String) {
                                ownerName = UserData.getString("fullname");
                            }
                            ownerName = AppUtil.isEmpty(ownerName) ? "" : ownerName.trim();
                            // The placeholder address in the string resource is replaced with the
                            // owner's email. The result is still a failure, so the caller shows
                            // the text in a dialog rather than the register dialog.
                            final String tip = AppResource.getAppStringRes("cpdf_doc_register_new_version_failed", R.string.cpdf_doc_register_new_version_failed).replace("ssss@xxx.com", ownerEmail);
                            AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onResult(false, tip, null, null);
                                    }
                                }
                            });
                        }
                    } else {
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onResult(false, null, null, null);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any JSON, cast or HTTP exception in the chain ends here as a plain failure,
                    // so the listener is still called and the progress dialog gets hidden.
                    LogUtil.log("Exception", "报错啦1！！！" + super.getClass() + e.getMessage());
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResult(false, null, null, null);
                            }
                        }
                    });
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Only statuses 0 and 1 are handled; any other value leaves the binding, connectEnabled and
     * the menu as they are.
     */
    IntListener connectStatusListener = new IntListenerAdapter() {
        @Override
        public void onIntValue(final int value) {
            if (value == 0 || value == 1) {
                AppCore.getInstance().getThreadManager().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the document-ready callback set in loadModule. From then on, menu
                        // visibility is refreshed only by this listener and the read-state
                        // listener.
                        toolHandler.setResultListener(null);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Binds only while no binder is held. BIND_AUTO_CREATE creates the
                                // service if needed, and startService keeps it started
                                // independently of this binding.
                                if (binder == null) {
                                    Intent local = new Intent().setClass(AppCore.getInstance().getAppContext(), CTP_TaskService.class);
                                    AppCore.getInstance().getAppContext().bindService(local, ConnectPdfModule2.this, Context.BIND_AUTO_CREATE);
                                    AppCore.getInstance().getAppContext().startService(local);
                                    AppLog.debug("Service", "startService");
                                }

                                if (value != -1 && value != 0 && value != 1) {
                                    connectEnabled = false;
                                } else {
                                    connectEnabled = true;
                                }

                                // The current document can be null when none is open, in which
                                // case the menu stays as it is until the next state change.
                                DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getCurrentDoc();
                                if (doc != null)
                                    updateMenuVisibility(doc);
                            }
                        });
                    }
                });

            }

        }
    };

    /**
     * An OFD file (file type 3) or cloud reading hides everything except the tutorial. A
     * document without a cpdf id can only be converted, and only when the tool handler has its own
     * id. A document with an id shows the register-version and homepage items.
     */
    private void updateMenuVisibility(DM_Document doc) {
        // When disabled, all four items, including the tutorial, are hidden; when enabled, the
        // tutorial is always shown and the other three follow the document.
        if (connectEnabled) {
            tutorialMenuItem.setVisible(true);
            if (doc.getFileDescriptor().page == 3 || doc.isCloudReadingFile()) {
                updateDocIdMenuItem.setVisible(false);
                registerVersionMenuItem.setVisible(false);
                homepageMenuItem.setVisible(false);
            } else if (AppUtil.isEmpty(doc.getCpdfDocId())) {
                // Example: a document with an empty cpdf doc id shows only the tutorial and the
                // convert item, and the convert item appears only if getCpdfAppId is non-empty.
                if (!AppUtil.isEmpty(toolHandler.getCpdfAppId()))
                    updateDocIdMenuItem.setVisible(true);
                else
                    updateDocIdMenuItem.setVisible(false);
                registerVersionMenuItem.setVisible(false);
                homepageMenuItem.setVisible(false);
            } else {
                updateDocIdMenuItem.setVisible(false);
                registerVersionMenuItem.setVisible(true);
                homepageMenuItem.setVisible(true);
            }
        } else {
            tutorialMenuItem.setVisible(false);
            updateDocIdMenuItem.setVisible(false);
            registerVersionMenuItem.setVisible(false);
            homepageMenuItem.setVisible(false);
        }
    }

    // for service
    private IBinder binder;
    /**
     * Set in onServiceConnected; the activity-create handler restarts its task and
     * onServiceDisconnected stops it.
     */
    private CTP_TaskService taskService;

    /**
     * Acts only for the CTP_TaskService component. The cast to LocalBinder gives direct access to
     * the service object, which then gets onDocClosed, then startTask, and is then handed to the
     * tool handler.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLog.debug("CTP_Service", "onServiceConnected");
        if (name.getShortClassName().endsWith("CTP_TaskService")) {
            try {
                binder = service;
                taskService = ((CTP_TaskService.LocalBinder) binder).getService();
                taskService.onDocClosed();
                taskService.startTask();
                toolHandler.setTaskService(taskService);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + super.getClass() + e.getMessage());
                if (e.getMessage() != null) {
                    final String msg = e.getMessage();
                    AppCore.getInstance().getThreadManager().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            FileLogger.writeLog("CTP_onServiceConnected_err:", "msg:" + msg);
                        }
                    });

                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by Android when the bound service's process goes away; it stops the running task on
     * the service instance from the last connection.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.debug("CTP_Service", "onServiceDisconnected");
        taskService.stopTask();
    }

    private MenuGroupItem connectMenuGroup;
    private MenuButton updateDocIdMenuItem;
    private MenuButton registerVersionMenuItem;
    private MenuButton homepageMenuItem;
    private MenuButton tutorialMenuItem;

    /**
     * These are initialized when the module object is constructed, so AppCore must already provide
     * the read module and the application context at that time.
     */
    protected AppCore app = AppCore.getInstance();
    protected ReaderCore reader = app.getReadModule();
    protected Context context = app.getAppContext();
    /**
     * The tool handler's listeners and result handler are the objects registered in loadModule and
     * removed in unloadModule.
     */
    protected CTP_ToolHandler toolHandler = new CTP_ToolHandler();

    /**
     * Registered with both the home and read modules. Creating either activity restarts the
     * service task by stopping it and starting it again, and resuming either activity refreshes
     * the tool handler's account.
     */
    private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            if (taskService != null) {
                taskService.stopTask();
                taskService.startTask();
            }
        }

        @Override
        public void onActivityResume(Activity activity) {
            toolHandler.refreshAccount();
        }

        @Override
        public void onActivityPause(Activity activity) {
        }
    };

    /**
     * Holds the most recently created dialog; hideProgressDialog dismisses it but does not clear
     * the field.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds a new dialog only when none exists or the last one is no longer showing, so repeated
     * calls don't stack dialogs. The read host's activity is used, with the home module's activity
     * as a fallback, and the dialog cannot be cancelled by the user.
     */
    void showProgressDialog() {
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            Activity a = AppCore.getInstance().getReadModule().getHost().getActivity();
            if (a == null) {
                a = AppCore.getInstance().getHomeModule().getActivity();
            }
            progressDialog = new ProgressDialog(a);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
            progressDialog.show();
        }
    }

    /**
     * Dismisses only the most recent dialog; afterwards it reports not showing, so the next
     * showProgressDialog creates a fresh one.
     */
    void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public String getName() {
        // Returns the name under which the module is identified, which differs from the class
        // name.
        return "ConnectPdfModule";
    }

    /**
     * Registered as a page listener in loadModule. It ignores both state values and recomputes
     * visibility for the current document on every change.
     */
    ReadStateListener mDocumentListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int state) {
            DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getCurrentDoc();
            if (doc != null)
                updateMenuVisibility(doc);
        }
    };

    /**
     * Implemented in loadModule and passed to the tool handler through setResultListener to report
     * a document whose menu state should be refreshed.
     */
    interface DocumentCallback {
        void onDocumentReady(DM_Document doc);
    }
}
