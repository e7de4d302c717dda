/*
 * Runs the annotation list panel: it loads annotations page by page through asynchronous document
 * callbacks, turns each supported annotation into an AnnotItem, and passes it to AnnotAdapter,
 * which builds and flattens the tree. Annotation add, modify and delete events update the adapter
 * and post Handler messages that refresh the list and the empty view. Check changes collect into
 * selectedItems; startDelete copies them into itemsToDelete, and deleteNextItem removes them one
 * at a time, pausing page loading while it runs. The fields state, currentPage and paused are
 * shared by loading, event handling and deletion, and clearAll resets them.
 */
package com.ralderia.read.panel.annot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.sharedreview.ReviewTracker;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 标注面板逻辑
 */
class AnnotPanel implements View.OnClickListener ,AnnotAdapter.CheckCallback ,AnnotAdapter.ItemCallback {
	
	/**
	 * o must be non-null because toString is called on it.
	 */
	void logDebug(Object o){
		AppLog.debug("RD_AnnotPanel",o.toString());
	}

	/**
	 * loadPage sets LOADING, and the last page sets LOAD_FINISHED. A failed page sets LOAD_ERROR,
	 * a pause sets LOAD_COMPLETED, and clearAll sets LOAD_STOP. DELETING is set only while a
	 * deletion runs before loading has finished.
	 */
	private static final int 		STATE_LOADING = 1;
	private static final int 		STATE_LOAD_STOP = 2;
	private static final int 		STATE_LOAD_COMPLETED = 3;
	private static final int 		STATE_LOAD_FINISHED = 4;
	private static final int 		STATE_LOAD_ERROR = 5;
	private static final int 		STATE_DELETING = 6;
	
	private static final int 		MESS_REFRESH_CONTENT = 1;
	private static final int 		MESS_ANNOT_ADDED = 2;
	private static final int 		MESS_ANNOT_MODIFIED = 3;
	private static final int 		MESS_ANNOT_DELETED = 4;
	
	private View 					panelView;
	private TextView 				notifyText;
	private ProgressDialog 			deleteProgress;
	private CommonDialog 			deleteDialog;
	
	private AnnotAdapter 			adapter;
	
	/**
	 * Holds items in the order they were checked; startDelete sorts it before deleting.
	 */
	private final List<AnnotItem> 	selectedItems;	 // Checked items
	private final List<AnnotItem> 	itemsToDelete;
	/**
	 * Names the review tracker reported before a matching item existed; loadPage marks the
	 * matching item as pending notify and drops the name.
	 */
	private final List<String> 		pendingUids; // 正在添加的标注集合
	
	private int 					state;
	private int 					currentPage;
	private boolean 				paused;
	
	/**
	 * A Handler built with no arguments is bound to the Looper of the thread that creates the
	 * panel, so the list refreshes posted by the listeners run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESS_REFRESH_CONTENT:
				// 刷新标注列表中的批注内容的简要信息
				if (adapter != null) {
					adapter.refreshContents();
				}
				
				break;
				
			case MESS_ANNOT_ADDED:
				// 添加标注
				// 刷新ListView
				adapter.notifyDataSetChanged();
				host.hideEmptyView();
				break;
				
			case MESS_ANNOT_MODIFIED:
				// 刷新ListView
				DM_Annot modifiedAnnot = (DM_Annot) msg.obj;
				adapter.updateAnnot(modifiedAnnot);
				adapter.notifyDataSetChanged();
				break;
				
			// The empty view is shown only after the full load, so a list that is still filling
			// page by page is not reported as empty.
			case MESS_ANNOT_DELETED:
				// 刷新ListView
				adapter.notifyDataSetChanged();
				
				if (state == STATE_LOAD_FINISHED
											&& adapter.getCount() == 0) {
					host.showEmptyView();
				}
				break;
			}
		}
	};
	
	public void requestRefresh() {
		handler.sendEmptyMessage(MESS_REFRESH_CONTENT);
	}
	
	private AnnotListener annotListener = new AnnotListener() {		
	
		@Override
		public void onAnnotDeleted(DM_Page page, DM_Annot annot, AppParams params) {
			if (page == null || annot == null) {
				return;
			}
			
			logDebug("onAnnotDeleted:" + page.getPageIndex() +" annot type:" + annot.getType());
            
			logDebug("onAnnotDeleted:" + annot.getNM());
			
			if (!AnnotationUtil.isAnnotSupported(annot.getType())) {
				return;
			}
			
			// 隐藏的标注不处理
			if ((annot.getFlags() & 2) != 0) {
				return;
			}
			
			if (!isPageLoaded(page)) {
				return;
			}
			
			// The loop runs backwards because onCheckChanged removes entries from selectedItems;
			// items that are the deleted annotation or descend from it are unchecked.
			for (int i = selectedItems.size() - 1; i > -1; i-- ){
				AnnotItem item = selectedItems.get(i);
				if (item.getAnnotName().equals(annot.getNM())) {
					item.setChecked(false);
					AnnotPanel.this.onCheckChanged(false, item);
				}
				// 祖先节点被删除时也取消选中
				AnnotItem readyDeleteItem = item.getParent();
				while (readyDeleteItem != null) {
					if (readyDeleteItem.getAnnotName().equals(annot.getNM())) {
						item.setChecked(false);
						AnnotPanel.this.onCheckChanged(false, item);
						break;
					}
					readyDeleteItem = readyDeleteItem.getParent();
				}
			}
			
			// 删除节点
			adapter.removeNode(page.getPageIndex(), annot.getNM());
			// The flattened list is rebuilt after the tree change so the adapter's positions match
			// the tree again.
			adapter.rebuildItems();
            
			
			handler.sendEmptyMessage(MESS_ANNOT_DELETED);
		}
		
		@Override
		public void onAnnotModified(DM_Page page, DM_Annot dmAnnot, AppParams extParams) {
			if(page == null || dmAnnot == null) {
                return;
            }
            
			logDebug("onAnnotModified:" + page.getPageIndex()  +" annot type:" + dmAnnot.getType());
            
			if (!AnnotationUtil.isAnnotSupported(dmAnnot.getType())) {
				return;
			}
			
			if ((dmAnnot.getFlags() & 2) != 0) {
				return;
			}
			
			if (!isPageLoaded(page)) {
				return;
			}
			
			// The annotation travels in msg.obj so the Handler can call adapter.updateAnnot with
			// it.
			Message msg = Message.obtain();
			msg.what = MESS_ANNOT_MODIFIED;
			msg.obj = dmAnnot;
			handler.sendMessage(msg);
		}
		
		@Override
		public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams extParams) { 
            if(page == null || annot == null) {
                return;
            }
            
			if (!AnnotationUtil.isAnnotSupported(annot.getType())) {
				return;
			}
			
			if ((annot.getFlags() & 2) != 0) {
				return;
			}
			
			logDebug("onAnnotAdded:" + page.getPageIndex() +" annot type:" + annot.getType());
            
			logDebug("onAnnotAdded:" + annot.getNM());
			
			// Group replies are skipped here just as the page loader skips them.
			if (annot.getReplyType() != null && "Group".equalsIgnoreCase(annot.getReplyType())) {
				return;
			}
			
			if (!isPageLoaded(page)) {
				return;
			}
			 // 如果节点已经在List里了就不再添加
			if (adapter.findNodeOnPage(page.getPageIndex(), annot.getNM()) == null) {
				logDebug("onAnnotAdded:" + annot.getNM());
				AnnotItem annotItem = new AnnotItem(page.getPageIndex(), annot.getNM(), annot.getReplyTo());
				annotItem.setReplyType(annot.getReplyType());
				annotItem.setAuthor(annot.getAuthor());
				annotItem.setType(annot.getType());
				annotItem.setContents(annot.getContents());
				annotItem.setUserId(annot.getCuserId());
				
				// The displayed date prefers the modified date and falls back to the creation date
				// when the modified date formats to empty.
				String date = PdfUtil.formatPdfDate(annot.getModifiedDate());
				
				if (date == null || date.equals("")) {
					date = PdfUtil.formatPdfDate(annot.getCreationDate());
				}
				
				annotItem.setDisplayDate(date);
				annotItem.setCreationDate(PdfUtil.formatPdfDate(annot.getCreationDate()));
				annotItem.setModifiedDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));
				
				ShareReviewModule module = (ShareReviewModule)AppCore.getInstance().findModule("ShareReviewModule");
				// module==null该功能没有打开
				
				if (module == null) {
					annotItem.setReviewerName("");
				}
				else {
					String mail = module.getUserEmail(annot.getNM());
					
					if (mail == null) {
						annotItem.setReviewerName("");
					}
					else {
						annotItem.setReviewerName(mail);
					}
				}
				
				// When PdfUtil reports the annotation as not owned by the user, the item is
				// neither editable nor deletable; deletable also needs a legacy markup type.
				boolean canModify = PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot);
				
				annotItem.setEditable(!canModify);
				annotItem.setDeletable(!canModify && AnnotationUtil.isMarkupTypeLegacy(annot.getType()));
				annotItem.setExpanded(AnnotationUtil.isMarkupType(annot.getType()));
				annotItem.setIntent(annot.getIntent());
				
				adapter.addNode(annotItem);
			}
			adapter.rebuildItems();
			handler.sendEmptyMessage(MESS_ANNOT_ADDED);
		}
		
		@Override
		public void onAnnotReplaced(DM_Annot newAnnot, DM_Annot oldAnnot) {
		    
		}
		
	};
	// 监听文档事件
	private DocListener documentListener = new DocListenerAdapter() {
		
		@Override
		public void onPageRangeUpdated(DM_Document dmDocument, int oldRange, int newRange, int isSuccess) {
			if (isSuccess == 0) {
				clearAll();
			}
		}
		
		@Override
		public void onDocWillSave(DM_Document dmDocument) {}
	};
	
	/**
	 * host is assigned before initViews, and the adapter gets checkArrays together with this panel
	 * as its check and item callback.
	 */
	AnnotPanel(AnnotPanelHost host, View view, ArrayList<Boolean> checkArrays) {
		this.host = host;
		panelView = view;
		selectedItems = new ArrayList<AnnotItem>();
		itemsToDelete = new ArrayList<AnnotItem>();
		pendingUids = new ArrayList<String>();
		adapter = new AnnotAdapter(panelView.getContext(),checkArrays);
		adapter.setCheckListener(this);
		adapter.setItemListener(this);
		initViews();
	}
	
	/**
	 * Does nothing unless toggleAllSelected returns true. A status of 1 asks for confirmation
	 * first, a status of 2 only shows a toast, and a status of 0 deletes right away.
	 */
	void startDelete() {
		// 检测功能选择的情况下才会执行所谓的删除操作
		boolean checked = adapter.toggleAllSelected();
		
		if(!checked) {
			return;
		}
		
		final Activity activity = AppCore.getInstance().getReadModule().getHost().getActivity();
		
		dismissDeleteProgress();
		// deleteNextItem takes items from the end, so after this sort later pages and deeper
		// replies are deleted first.
		Collections.sort(selectedItems);
		
		//分享模式的情况分享下让用户确认再执行删除

		if (computeDeleteStatus() == 1) { // share mode删除别人的批注跳出confirm提示
			// The dialog is reused unless its owner activity is gone; the confirm listener is set
			// again on every call.
			if (deleteDialog == null || deleteDialog.getDialog().getOwnerActivity() == null ) {
				
				deleteDialog = new CommonDialog(activity);
				deleteDialog.getContentView().setText(R.string.rv_panel_annot_delete_tips);
				deleteDialog.setConfirmText(R.string.cloud_delete_tv);
				deleteDialog.getCancelButton().setVisibility(View.GONE);
			}
			
			deleteDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
					deleteProgress = new ProgressDialog(activity);
					deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					deleteProgress.setCancelable(false);
					deleteProgress.setIndeterminate(false);
					deleteProgress.setMessage(activity.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_annot_deleting", R.string.rv_panel_annot_deleting)));
					deleteProgress.show();
					// itemsToDelete is a snapshot, so later check changes during deletion do not
					// change what is removed.
					itemsToDelete.clear();
					itemsToDelete.addAll(selectedItems);
					deleteNextItem();
				}
			});
			deleteDialog.show();
		}
		else if (computeDeleteStatus() == 2){
			AppCore.getInstance().getToast().showToast("Failed...");
		}
		else { // 自己的批注，不需要提示直接做删除处理
			deleteProgress = new ProgressDialog(activity);
			deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			deleteProgress.setCancelable(false);
			deleteProgress.setIndeterminate(false);
			deleteProgress.setMessage(activity.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_panel_annot_deleting", R.string.rv_panel_annot_deleting)));
			deleteProgress.show();
			itemsToDelete.clear();
			itemsToDelete.addAll(selectedItems);
			deleteNextItem();
		}
		adapter.notifyDataSetChanged();
	}
	
	private boolean isPageLoaded(DM_Page page) {
		
		if (page == null) {
			return false;
		}
		// Example: with currentPage 5, an event on page 3 is handled, while one on page 5 or 7 is
		// left for the loader.
		return page.getPageIndex() < currentPage  || state == STATE_LOAD_FINISHED;
	}
	
	/**
	 * currentPage and state are set before the document check, so a null document leaves state at
	 * LOADING. Each page callback calls loadPage for the next page, and the chain ends on failure,
	 * pause, deletion, LOAD_STOP or the last page.
	 */
	public void loadPage(final int pageIndex) {
		state = STATE_LOADING;
		currentPage = pageIndex;
		
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument() == null) {
			return;
		}
		
		AppCore.getInstance().getReadModule().getReaderView().getDocument().getPage(pageIndex, new TaggedResultAdapter() {
			
			@Override
			public void onResult(boolean success, Object result, Object tag, Object extraParam) {
				DM_Page loadedPage = (DM_Page) result; 
				
					final int pageCount = AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount();

					if (!success) { // 加载pdf页面失败的情况
						state = STATE_LOAD_ERROR;
						
						host.updateLoadProgress(pageIndex + 1, pageCount);
						return;
					}
					if (paused) {
						host.onLoadStopped(pageIndex);
						state = STATE_LOAD_COMPLETED;
						return;
	            	}
					
					// The load stops here while a deletion runs; deleteNextItem calls loadPage
					// again for currentPage once its list is empty.
					if(state == STATE_DELETING) {
						host.onLoadStopped(pageIndex);
						return;
	            	}
					
					host.updateLoadProgress(pageIndex + 1, pageCount);
					
					// The page is retained while its annotations are read and released afterwards,
					// on pages with or without annotations.
					loadedPage.retain();
					
					final int count = loadedPage.getAnnotCount();
					
					if(count > 0) {
						for (int j = 0; j < count; j++) {
							final DM_Annot annot = loadedPage.getAnnot(j);
							
							if (annot != null) {
								logDebug("page:" + pageIndex +" annot type:" + annot.getType());
								
								if ((annot.getFlags() & 2) != 0) {
									continue;
								}
								if(!AnnotationUtil.isAnnotSupported(annot.getType())){
									continue;
								}
								if (annot.getReplyType() != null && "Group".equalsIgnoreCase(annot.getReplyType())) {
									continue;
								}
								
								AnnotItem annotItem = new AnnotItem(pageIndex, annot.getNM(), annot.getReplyTo());
								
								annotItem.setReplyType(annot.getReplyType());
								annotItem.setAuthor(annot.getAuthor());
								annotItem.setType(annot.getType());
								annotItem.setContents(annot.getContents());
								annotItem.setUserId(annot.getCuserId());
								
								ShareReviewModule module = (ShareReviewModule) AppCore.getInstance().findModule("ShareReviewModule");
								
								if (module == null) {
									annotItem.setReviewerName("");
								}
								else {
									String mail = module.getUserEmail(annot.getNM());
									
									if (mail == null) {
										annotItem.setReviewerName("");
									}
									else {
										annotItem.setReviewerName(mail);
									}
								}
								
								String date = PdfUtil.formatPdfDate(annot.getModifiedDate());
								
								if (date == null || date.equals("")) {
									date = PdfUtil.formatPdfDate(annot.getCreationDate());
								}
								
								annotItem.setDisplayDate(date);
								annotItem.setCreationDate(PdfUtil.formatPdfDate(annot.getCreationDate()));
								annotItem.setModifiedDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));
								
								boolean notUser = PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot);
								annotItem.setEditable(!notUser);
								annotItem.setDeletable(!notUser && AnnotationUtil.isMarkupTypeLegacy(annot.getType()));
								annotItem.setExpanded(AnnotationUtil.isMarkupType(annot.getType()));
								
								// This consumes a name the review tracker reported before this
								// item existed.
								if (pendingUids.size() > 0 && pendingUids.contains(annot.getNM())) {
									annotItem.setPendingNotify(true);
									pendingUids.remove(annot.getNM());
								}
								annotItem.setIntent(annot.getIntent());
								
								adapter.addNode(annotItem);
							}
						}
						
						adapter.rebuildItems();
						adapter.notifyDataSetChanged();
					}
					
					loadedPage.release();
					
					// 继续加载下一页，直到最后一页
					if (pageIndex < pageCount - 1) {
						if (state != STATE_LOAD_STOP) {
							loadPage(pageIndex + 1);
						}
					} else {
						state = STATE_LOAD_FINISHED;
						host.updateLoadProgress(0, 0);
					}				
				
			}
		});
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public AnnotListener getAnnotListener() {
		return annotListener;
	}
	
	public DocListener getDocumentListener() {
		return documentListener;
	}
	
	AnnotPanelHost host;	
	
	private ReviewTracker.ReviewCallback reviewListener = new ReviewTracker.ReviewCallback() {
		
		@Override
		public void onCounts(int newItemCount, int updatedItemCount, int removedItemCount) {
			if (newItemCount == 0 && updatedItemCount == 0 && removedItemCount == 0) {
				notifyText.setVisibility(View.GONE);
			}
			else {
				Context context = AppCore.getInstance().getReadModule().getHost().getContext();	
				String textFormat = (String) context.getText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_add", R.string.rv_sharereview_updatepopup_add))
						+ ":"
						+ newItemCount
						+ " "
						+ (String) context.getText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_modify", R.string.rv_sharereview_updatepopup_modify))
						+ ":"
						+ updatedItemCount
						+ " "
						+ (String) context.getText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_del", R.string.rv_sharereview_updatepopup_del))
						+ ":"
						+ removedItemCount;
				
				notifyText.setText(textFormat);
				notifyText.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public boolean onItemFound(String annotId) {
			if (adapter != null) {
				logDebug("AnnotNew uid:" + annotId);
				AnnotItem item = adapter.findNodeByName(annotId);
				
				if (item != null && !item.isChainVisible()) {
					logDebug("AnnotNew success!");
					item.setPendingNotify(true);
					adapter.notifyDataSetChanged();
					return true;
				}
				else {
					pendingUids.add(annotId);
					
					logDebug("AnnotNew redundant");
				}
				
			}
			return false;
		}
		
		@Override
		public void onToggled(boolean on) {
			host.onReviewToggled(on);
		}
	};
	
	
	/**
	 * 初始化标注面板逻辑
	 * 设置面板响应回调
	 */
	private void initViews() {
		// Trap all touch events on panel 
		panelView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		notifyText = (TextView) panelView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_panel_annot_notify", R.id.rv_panel_annot_notify));
		notifyText.setVisibility(View.GONE);
		ReviewTracker.getInstance().setCallback(reviewListener);
	}
	
	@Override
	public void onClick(View v) {
		if (AppUtil.isRepeatedClick()) {
			return;
		}
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	private void dismissDeleteProgress() {
		if (deleteProgress != null) {
			AppCore.getInstance().getDialogManager().dismissDialog(deleteProgress);
			deleteProgress = null;
		}
	}
	
	/**
	 * Works through itemsToDelete one item at a time through callbacks and delayed reposts. When
	 * the list is empty, loading resumes from currentPage if a deletion had interrupted it.
	 */
	private void deleteNextItem() {
		final int size = itemsToDelete.size();
		logDebug("delete size:"+size);
		if (size == 0) {
			if (state == STATE_DELETING) {
				loadPage(currentPage);
			}
			dismissDeleteProgress();
			
			if(adapter.countVisible() == 0) {
				host.showEmptyView();
			}
			
			// 更新列表
			adapter.notifyDataSetChanged();
			return;
		}

		// Setting DELETING makes the next page callback of a running load stop instead of
		// continuing.
		if(state != STATE_LOAD_FINISHED){
			state = STATE_DELETING;
		}
		
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument() == null) {
			return;
		}
		
		// 删除前退出橡皮擦工具
		if(AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != null){
			if(AppCore.getInstance().getReadModule().getToolManager().getCurrentTool().getName() == "EraserToolHandler"){
				AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
			}		
		}
		
		// delete annot
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument().haveModifyTasks()) {			
			AppCore.getInstance().getThreadManager().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					deleteNextItem();
				}
			}, 500);
			return;
		}
		
		AnnotItem item = itemsToDelete.get(size - 1);
		
		// Null and root items are dropped without a delete call, and non-editable items are
		// unchecked and dropped.
		if (item == null || item.isRootItem()) {
			itemsToDelete.remove(item);
			deleteNextItem();
		}
		else if(!item.isEditable()){
			item.setChecked(false);
			onCheckChanged(false,item); // Remove from selection
			itemsToDelete.remove(item);
			deleteNextItem();
		}
		else {
			// On failure the progress dialog is closed and the rest of itemsToDelete stays queued
			// with no further attempt.
			adapter.deleteNode(item, new AnnotAdapter.RemoveCallback() {
				@Override
				public void onRemoved(boolean success,AnnotItem item) {
					if (success) {
						itemsToDelete.remove(item);
						onCheckChanged(false,item);// Remove from selection
						deleteNextItem();
					}
					else {
						dismissDeleteProgress();
					}
				}
			});
		}
	}
	
	/**
	* 	0 : 删除自己所有的可以删除的批注 2: 有不可删除的批注，返回提示。1 share mode拥有删除别人批注的权限，会有确定框
	*/
	private int computeDeleteStatus() {
		//非share模式默认都可以删除自己
		if (!AppCore.getInstance().getReadModule().getReaderView().getDocument().isShareReviewFile()
				|| AppCore.getInstance().getReadModule().getReaderView().getDocument().isEmailReviewFile()) {				
			return 0;
		}
		int status = 0;
		for(AnnotItem item : selectedItems ) {
			if(!item.isEditable()) 
			{
				AnnotItem currentItem = item.getParent();
				while(true){
					if(currentItem == null){
						status = 2; //一直查到根节点都返回不通过
						break;
					}
					if(currentItem.isChecked() && currentItem.isEditable()){
						status = 1;
						break;
					}
					//查找更上层
					currentItem = currentItem.getParent();
				}
				AppLog.info("==/checkDeleteStatus", "status"+status);
				if(status == 2) return status; 
			}
			
		}
		return status; 
	} 

	@Override
	public void onCheckChanged(boolean checked, AnnotItem item) {
		if (checked) {
			if (!selectedItems.contains(item)) {
				selectedItems.add(item);
			}
		}
		else {
			selectedItems.remove(item);
		}
		
		if (selectedItems.size() == 0) {
			return;
		}
	}
	
	public void invalidateAdapter() {
		adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * 返回全部项目个数
	 */
	public int getItemCount() {
		return adapter.getCount();
	}
	
	public int getState() {
		return state;
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void onSelected(AnnotItem item) {
		ReviewTracker.getInstance().removeItem(item.getAnnotName());
		item.setPendingNotify(false);
		adapter.notifyDataSetChanged();
	}
	
	public boolean onItemClick(int position) {
		AnnotItem item = (AnnotItem) adapter.getItem(position);
		
		if (item == null) {
			return false;
		}
		
		// Clicking a pending item clears its notice and removes it from the review tracker.
		if (item.isPendingNotify()) {
			onSelected(item);
		}
		
		// 只能点击找到top item
		if (!item.isRootItem() && item.isTopLevel()) {
			if (!AppUtil.isEmpty(item.getAnnotName())) {
				AppCore.getInstance().getReadModule().getReaderView().getDocument().jumpToAnnot(item.getPageIndex(), item.getAnnotName());
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	public void reset() {
		clearAll();
	}
	
	/**
	 * Besides clearing the list, this closes any delete progress dialog and drops the dialog so
	 * the next delete builds a new one.
	 */
	public void release() {
		clearAll();
		dismissDeleteProgress();
		deleteDialog = null;
	}
	
	public void clearAll()
	{
		notifyText.setVisibility(View.GONE);
		host.hideEmptyView();
		// LOAD_STOP makes an in-flight page callback end the load chain instead of loading the
		// next page.
		state = STATE_LOAD_STOP;
		paused = false;
		currentPage = 0;
		selectedItems.clear();
		pendingUids.clear();
		
		adapter.clear();
		adapter.notifyDataSetChanged();
	}

}
