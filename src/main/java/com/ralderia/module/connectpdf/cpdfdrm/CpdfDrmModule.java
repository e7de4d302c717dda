/*
 * Adds DRM actions to the reader's menu for the open document: saving an offline copy protected by
 * a password or by the device identity, removing encryption, and viewing permissions. loadModule
 * builds three menu buttons whose click handlers open dialogs or the offline option popup, and
 * registers the DRM handler and listeners; unloadModule unregisters them. Saving and removing both
 * build a DM_Event whose isModifySecurity returns true and send it through the tool manager under
 * the "CPDFDrm" tag, with a progress dialog shown until the callback runs. A successful callback
 * marks the document unmodified, clears undo history, refreshes the menu items' enabled state and
 * re-applies the current read mode.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.IntListener;
import com.ralderia.app.event.ValueListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.selectfile.FileNameDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class CpdfDrmModule implements AppModule {
	/**
	 * Registered with the tool manager on load; it supplies the security flags, offline
	 * capability, online state, tracking rule and offline duration that updateMenuState and
	 * saveWithDrm read.
	 */
	private CpdfDrmHandler drmManager;
	
	/**
	 * When false, updateMenuState disables both the offline copy and the permission items whatever
	 * the document's security type is.
	 */
	private boolean drmSupported;
	
	private MenuButton offlineCopyItem;
	private MenuButton removeEncryptionItem;
	private MenuButton viewPermissionItem;
	
	private DocListener eventListener;
	private ReadStateListener documentListener;
	private ValueListener fileListener;
	IntListener moduleListener;
	private OfflineProgressDialog progressDialog;
	
	/**
	 * Supplies the host activity, tool manager and document for the save, remove and progress
	 * methods.
	 */
	ReaderCore reader;
	@Override
	public boolean loadModule() {
		drmManager = new CpdfDrmHandler();
		
		// Clicking logs a statistics event, then opens the option popup; the chosen mode either
		// opens a password dialog (2) or builds a device description (3), and both paths end in
		// promptAndSave.
		offlineCopyItem = new MenuButton(AppCore.getInstance().getAppContext(), 3, AppResource.getAppStringRes("connected_pdf_menu_drm_encrypt", R.string.connected_pdf_menu_drm_encrypt), null,
				0, new MenuItemClickListener() {

					@Override
					public void onMenuItemClick(MenuButton item) {
						Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_SAVEOFFLINECOPY");
						PermissionOptionListener listener = new PermissionOptionListener() {						
							@Override
							public void onSelect(int mode) {
								// 2: password based, 3: device based
								if(mode == 2){
									final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
									
									dialog.setTitle(AppResource.getAppStringRes("rv_password_dialog_title", R.string.rv_password_dialog_title));
									dialog.getDialog().setCanceledOnTouchOutside(false);
									dialog.getMessageView().setText(AppResource.getAppStringRes("connected_pdf_please_enter_a_password", R.string.connected_pdf_please_enter_a_password));
									
									dialog.getPositiveButton().setEnabled(false);

									dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// The typed password becomes the single element of the
											// values list stored in the event's data slot 4.
											final ArrayList<String> datas = new ArrayList<String>();
											datas.add(dialog.getInputEdit().getText().toString());
											promptAndSave(2, datas);
										}
									});
									dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									dialog.show();
								}else if(mode == 3){
									final ArrayList<String> datas = new ArrayList<String>();
									// Builds one string of key:value pairs, each ended by a
									// semicolon, e.g.
									// "deviceName:N;deviceModel:M;mac:A;os:Android;", and passes
									// it as the only list element.
									final StringBuilder data = new StringBuilder();
									data.append("deviceName:");data.append(DeviceInfo.getDeviceName());data.append(";");
									data.append("deviceModel:");data.append(DeviceInfo.getDeviceModel());data.append(";");
									data.append("mac:");data.append(DeviceInfo.getMacAddress(AppCore.getInstance().getReadModule().getHost().getActivity()));data.append(";");
									data.append("os:");data.append("Android");data.append(";");
									datas.add(data.toString());
									promptAndSave(mode, datas);
								}
							}
						};
						// The popup calls onSelect(3) for its first row and onSelect(2) for its
						// second.
						DrmOfflinePopups.showOfflinePopup(listener);
					}});
		
		// Asks for confirmation in a dialog with the text input hidden; only the positive button
		// runs removeEncryption.
		removeEncryptionItem = new MenuButton(AppCore.getInstance().getAppContext(), 8, AppResource.getAppStringRes("menu_more_item_remove_encrytion", R.string.menu_more_item_remove_encrytion), null,
				0, new MenuItemClickListener() {

					@Override
					public void onMenuItemClick(MenuButton item) {
						final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
						
						dialog.setTitle(AppCore.getInstance().getAppContext().getString(R.string.rv_doc_encrpty_standard_remove));
						dialog.getMessageView().setText(AppCore.getInstance().getAppContext().getString(R.string.rv_doc_encrpty_standard_removepassword_confirm));
						dialog.getInputEdit().setVisibility(View.GONE);
						
						dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								removeEncryption();
							}
						});
						dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}});
		
		viewPermissionItem = new MenuButton(AppCore.getInstance().getAppContext(), 2, AppResource.getAppStringRes("connected_pdf_menu_view_permission", R.string.connected_pdf_menu_view_permission), null,
				0, new MenuItemClickListener() {

					@Override
					public void onMenuItemClick(MenuButton item) {
						Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CONNECT_VIEWPERMISSION");
						drmManager.showDrmView();
					}});

		// Both items start disabled, and only updateMenuState turns them on for a qualifying
		// document.
		offlineCopyItem.setEnabled(false);
		viewPermissionItem.setEnabled(false);
		
		AppCore.getInstance().getReadModule().getToolManager().registerDrmHandler(drmManager);
		AppCore.getInstance().getEventManager().registerDocListener(eventListener);
		AppCore.getInstance().getReadModule().registerPageListener(documentListener);
		AppCore.getInstance().getEventManager().registerValueListener(fileListener);
		AppCore.getInstance().getEventManager().registerIntListener(moduleListener);
		
		return true;
	}
	
	@Override
	public boolean unloadModule() {
		
		// Mirrors the registrations made in loadModule, so each listener and the handler are
		// removed on unload.
		AppCore.getInstance().getEventManager().unregisterDocListener(eventListener);
		
		AppCore.getInstance().getReadModule().getToolManager().unregisterDrmHandler(drmManager);
		AppCore.getInstance().getReadModule().unregisterPageListener(documentListener);
		AppCore.getInstance().getEventManager().unregisterValueListener(fileListener);
		AppCore.getInstance().getEventManager().unregisterIntListener(moduleListener);
		
		return true;
	}
	
	@Override
	public String getName() {
		return "CpdfDrmModule";
	}

	/**
	 * If the document can be saved under a new name but not modified in place, the user picks the
	 * target path; otherwise the path is derived as name + "_offline.pdf" and passed through
	 * getFileDuplicateName. Example: "/docs/report.pdf" becomes "/docs/report_offline.pdf". The
	 * derived branch needs a dot in the path, because lastIndexOf returns -1 without one and
	 * substring then throws.
	 */
	private void promptAndSave(final int mode, final ArrayList<String> values){
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument() != null && 
				AppCore.getInstance().getReadModule().getReaderView().getDocument().canSaveAsFile()
				&& !AppCore.getInstance().getReadModule().getReaderView().getDocument().canModifyFile() ) {

			FileNameDialog dialog = new FileNameDialog(
					reader.getHost().getActivity(), 
					reader.getReaderView().getDocument().getDocumentInfo().filePath, 
					"pdf", 
					new FileNameDialog.SaveAsDialogListener() {

						@Override
						public void onOkClick(String strFilePath) {
							saveWithDrm(strFilePath, mode, values);
						}

						@Override
						public void onCancelClick() {

						}
					});
			dialog.show();
			
		} else {
			String filePath =  AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath;
			String newFilePath = filePath.substring(0, filePath.lastIndexOf("."))+ "_offline.pdf";
			newFilePath = AppFileUtil.getFileDuplicateName(newFilePath);
			saveWithDrm(newFilePath, mode, values);
		}
	}
	
	/**
	 * Makes sure menu group 2 exists, adds both items, then sets their state. Offline copy is
	 * enabled only when drmSupported is set, the security type equals the handler's flags, the
	 * file is not a cloud-reading file, and the handler can open offline while online. View
	 * permission needs the same first three conditions and no enforced tracking. A null document
	 * leaves the menu unchanged.
	 */
	private void updateMenuState() {
		MenuManager menuManager = AppCore.getInstance().getReadModule().getHost().getMenuManager();
		if (menuManager.findItem(2) == null) {
			MenuGroupItem groupItem = new MenuGroupItem(AppCore.getInstance().getAppContext(), 2, AppResource.getAppStringRes("connected_pdf_menu_group", R.string.connected_pdf_menu_group));
			menuManager.addGroup(groupItem);
		}

		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		if (doc != null) {
			menuManager.addItem(2, offlineCopyItem);
			menuManager.addItem(2, viewPermissionItem);
			if (drmSupported){
				if (doc.getSecurityType() == drmManager.getFlags() && !doc.isCloudReadingFile()) {
					if ((drmManager.canOpenOffline() && drmManager.isOnlineMode())){
						offlineCopyItem.setEnabled(true);
					}else{
						offlineCopyItem.setEnabled(false);
					}
					if(drmManager.isTrackingEnforced()){
						viewPermissionItem.setEnabled(false);
					}else{
						viewPermissionItem.setEnabled(true);
					}
				} else {
					offlineCopyItem.setEnabled(false);
					viewPermissionItem.setEnabled(false);
				}
			}else{
				offlineCopyItem.setEnabled(false);
				viewPermissionItem.setEnabled(false);
			}
		}
	}
	
	/**
	 * Sends a type 2 security event for the whole document (page index -1); reloadFileDescriptor
	 * returns null, so no new descriptor is supplied.
	 */
	private void removeEncryption() {
		
		DM_Event event = new DM_Event() {
			@Override
			public boolean isModifySecurity() {
				return true;
			}

			@Override
			public DocumentSettings reloadFileDescriptor() {
				return null;
			}
		};
		event.mPageIndex = -1;
		event.mType = 2;
		showProgress();
		reader.getToolManager().sendEvent(3,
				"CPDFDrm", event, reader.getReaderView()
						.getDocument(), new DM_Event.EventCallback() {

					@Override
					public void onEvent(DM_Event event, boolean success,
							int errorCode, DM_Page page) {
						if (success) {
							// Only on success is the document marked unmodified with its undo/redo
							// history cleared; setReadMode with the current mode re-applies it.
							reader.getReaderView().getDocument().setModified(false);
							reader.getReaderView().getDocument().clearUndoRedo();
							updateMenuState();
							
							AppCore.getInstance().getReadModule().setReadMode(
									AppCore.getInstance().getReadModule().getReadMode());
						}
						// Runs on failure as well, so the progress dialog is closed either way.
						hideProgress();
					}

				});
	}
	
	/**
	 * Sends a type 3 security event. reloadFileDescriptor returns the document's current
	 * descriptor with displayName set to the new path, or null when the path is null.
	 */
	private void saveWithDrm(final String newFilePath, final int mode, final ArrayList<String> values) {
		
		DM_Event event = new DM_Event() {
			@Override
			public boolean isModifySecurity() {
				return true;
			}

			@Override
			public DocumentSettings reloadFileDescriptor() {
				if (newFilePath != null) {
					DocumentSettings docSettings = reader.getReaderView().getDocument().getFileDescriptor();
					docSettings.displayName = newFilePath;
					return docSettings;
				}
				return null;
			}
		};
		event.mPageIndex = -1;
		event.mType = 3;
		// Data slots: 1 says whether a target path exists, 2 is the path, 3 the mode (2 password,
		// 3 device), 4 the values list, 5 the current permissions, 6 the handler's offline
		// duration.
		event.mDatas.setValue(1, newFilePath != null);
		event.mDatas.setValue(2, newFilePath);
		event.mDatas.setValue(3, mode);
		event.mDatas.setValue(4, values);
		event.mDatas.setValue(5, AppCore.getInstance().getReadModule().getReaderView().getDocument().getSecurityPermissions());
		event.mDatas.setValue(6, drmManager.getOfflineDuration());
		showProgress();
		reader.getToolManager().sendEvent(3,
				"CPDFDrm", event, reader.getReaderView()
						.getDocument(), new DM_Event.EventCallback() {

					@Override
					public void onEvent(DM_Event event, boolean success,
							int errorCode, DM_Page page) {
						if (success) {
							reader.getReaderView().getDocument().setModified(false);
							reader.getReaderView().getDocument().clearUndoRedo();
							// The mode is stored in the handler before updateMenuState runs, and
							// listeners are then told of the document change together with the
							// mode.
							drmManager.setMode(mode);
							updateMenuState();
							
							AppCore.getInstance().getReadModule().setReadMode(
									AppCore.getInstance().getReadModule().getReadMode());
							AppCore.getInstance().getEventManager().notifyDocumentChanged(AppCore.getInstance().getReadModule().getReaderView().getDocument(), mode);
						}
						hideProgress();
					}

				});
	}
	
	/**
	 * Posts to the UI thread, creates the dialog only when none is held, and shows it.
	 */
	public void showProgress() {
		reader.getHost().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new OfflineProgressDialog(
							reader.getHost().getActivity(),
							ScreenUtil.getScreenInfo());
					progressDialog.getWindow().setBackgroundDrawableResource(
							AppResource.resolveResourceId(AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
				}
				progressDialog.show();
			}
		});
	}
	
	/**
	 * Dismisses the dialog and drops the reference, so the next showProgress builds a new dialog.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
