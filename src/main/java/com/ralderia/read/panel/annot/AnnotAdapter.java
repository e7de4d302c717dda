/*
 * Keeps the annotations of the open PDF document in per-page reply trees and shows them in a list:
 * a page header row, then each thread with its replies indented below it. addNode, removeNode,
 * deleteNode and updateAnnot change the per-page lists in itemsByPage and the parent-child links.
 * rebuildItems then flattens those lists into items, which is the list the ListView adapter
 * methods read. checkedStates is a list shared with the caller and parallel to items; it records
 * which row has its action strip (reply, comment, delete) open. rebuildItems resets it, so it has
 * to run after the trees change and before getView uses the new positions. getView decides each
 * row's actions from whether the current document can take new annotations, the annotation type
 * and whether another author made it. It wires those actions to popups and to page edits that
 * finish in asynchronous page callbacks.
 */
package com.ralderia.read.panel.annot;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows come only from items. itemsByPage holds every item added, including those left out of the
 * rows. The selection counts and the name lookups walk itemsByPage.
 */
public class AnnotAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Rows in display order: a page header, then each qualifying top-level item followed
	 * depth-first by its shown descendants. It is filled only by rebuildItems.
	 */
	private final List<AnnotItem> items;
	/**
	 * Keys are zero-based page indexes, because getView displays pageIndex + 1. SparseArray keeps
	 * its keys ascending, so rebuildItems lays pages out in page order. Each list is re-sorted
	 * after every addNode.
	 */
	private final SparseArray<List<AnnotItem>> itemsByPage; // page -> items
	/**
	 * Optional. When it is null, selection notifications are skipped.
	 */
	private ItemCallback itemListener;
	private CheckCallback checkListener;
	/**
	 * Index i says whether row i has its action strip open. A click on a more button leaves at
	 * most one entry true. getView reads checkedStates.get(position), so the list must be at least
	 * as long as items; rebuildItems guarantees this.
	 */
	private ArrayList<Boolean> checkedStates;

	/**
	 * Writes msg.toString() under a fixed debug tag.
	 */
	void logDebug(Object msg) {
		AppLog.debug("RD_AnnotAdapter", msg.toString());
	}

	public interface ItemCallback
	{
		void onSelected(AnnotItem item);
	}

	/**
	 * success carries the result of the page lookup or of the document removal event. deleteNode
	 * also reports true when the item was not in its page list.
	 */
	public interface RemoveCallback
	{
		void onRemoved(boolean success, AnnotItem item);
	}

	public interface CheckCallback
	{
		void onCheckChanged(boolean checked, AnnotItem item);
	}

	public void setCheckListener(CheckCallback listener)
	{
		checkListener = listener;
	}

	public void setItemListener(ItemCallback listener)
	{
		itemListener = listener;
	}

	/**
	 * checkedStates is stored by reference. clear and rebuildItems therefore modify the caller's
	 * own list.
	 */
	public AnnotAdapter(Context context, ArrayList<Boolean> checkedStates) {
		super();
		this.context = context;
		this.checkedStates = checkedStates;
		this.items = new ArrayList<AnnotItem>();
		this.itemsByPage = new SparseArray<List<AnnotItem>>();
	}

	/**
	 * Fills missing reviewer names from the share-review module, keyed by annotation name. The
	 * list is re-sorted and redrawn only when at least one name was filled. Any visible comments
	 * popup is refreshed in every case.
	 */
	public void refreshContents() {
		if (items != null) {
			boolean hasUpdate = false;
			for (int i = 0; i < items.size(); i++) {
				AnnotItem item = items.get(i);
				// Only items whose reviewer name is null or empty are looked up, so names already
				// set are never queried again.
				if (item.getReviewerName() == null || "".equals(item.getReviewerName())) {
					// get reviewer name
					ShareReviewModule shareReviewModule = (ShareReviewModule) AppCore.getInstance().findModule(
							"ShareReviewModule");
					// If the module is not registered, the names stay empty and no re-sort
					// happens.
					if (shareReviewModule != null) {
						String userEmail = shareReviewModule.getUserEmail(item.getAnnotName());
						if (userEmail != null && !"".equals(userEmail)) {
							item.setReviewerName(userEmail);
							hasUpdate = true;
						}
					}
				}
			}

			if (hasUpdate) {
				Collections.sort(items);
				notifyDataSetChanged();
			}
		}
		// refresh comment popup
		FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame()
				.getAttachedActivity();
		// The main frame may have no attached activity. In that case the popup refresh is skipped.
		if (activity != null) {
			AnnotPopupHelper.CommentsFragment cmtPopup = (AnnotPopupHelper.CommentsFragment) activity
					.getSupportFragmentManager().findFragmentByTag("CommentsFragment");
			// The fragment is refreshed only when it is visible and its comments view exists.
			if (cmtPopup != null && cmtPopup.isVisible() && cmtPopup.getCommentsView() != null) {
				cmtPopup.getCommentsView().refresh();
			}
		}
	}

	/**
	 * Flattens itemsByPage into rows and does not call notifyDataSetChanged, so callers must do
	 * that afterwards, as deleteNode does. Example: page index 2 holds A (top level), B (a reply
	 * to A, with A displayed) and C (top level but chain visible). The rows become header(2,
	 * sortKey 1), A, B. C is skipped, and B is reached only through addChildren(A).
	 */
	public void rebuildItems() {
		items.clear();
		for (int i = 0; i < itemsByPage.size(); i++) {
			List<AnnotItem> list = itemsByPage.get(itemsByPage.keyAt(i));
			if (list != null) {
				if (list.size() > 0) {
					// find page header position in all items and if it should
					// be displayed
					int pageHeaderPos = items.size();
					boolean pageHeaderNeedDisplay = false;
					int topLevelCount = 0;
					for (AnnotItem item : list) {
						// Only top-level items whose chain is not visible start a thread. Replies
						// are reached through addChildren, so a reply is not added a second time
						// from the page list.
						if (item.isTopLevel() && !item.isChainVisible()) {
							items.add(item);
							topLevelCount++;
							// display children recursively (depth-first)
							addChildren(item);
							pageHeaderNeedDisplay = true;
						}
					}

					// A page with no qualifying top-level item gets no header, so such a page
					// takes up no rows.
					if (pageHeaderNeedDisplay) {
						AnnotItem pageItem = new AnnotItem(itemsByPage.keyAt(i));
						// sortKey carries the number of threads on the page; getView prints it in
						// the header's count view.
						pageItem.sortKey = topLevelCount;
						items.add(pageHeaderPos, pageItem);
					}

				}
			}
		}

		// reset checking status
		checkedStates.clear();
		for (int i = 0; i < items.size(); i++) {
			checkedStates.add(i, false);
		}
	}

	// recursively add child items on tree
	private void addChildren(AnnotItem annotItem) {
		// Stops at leaves and at items whose shouldDisplay is false. Such an item is still listed
		// by its caller, but its whole subtree is left out. The recursion depth equals the reply
		// nesting depth.
		if (annotItem.isLeaf() || !annotItem.shouldDisplay())
			return;

		List<AnnotItem> children = annotItem.getChildren();
		for (AnnotItem child : children) {
			items.add(child);
			addChildren(child);
		}
	}

	// remove all items and all collections
	public void clear() {
		// Empties the rows, the strip states, each page list and then the map, and redraws an
		// empty list.
		items.clear();
		checkedStates.clear();
		for (int i = 0; i < itemsByPage.size(); i++) {
			List<AnnotItem> list = itemsByPage.get(itemsByPage.keyAt(i));
			if (list != null) {
				list.clear();
			}
		}
		itemsByPage.clear();
		this.notifyDataSetChanged();
	}

	// First check refid and then name
	public void addNode(AnnotItem annotItem) {
		// find collection of page from item
		List<AnnotItem> list = itemsByPage.get(annotItem.getPageIndex());
		if (list == null) {
			list = new ArrayList<AnnotItem>();
			itemsByPage.put(annotItem.getPageIndex(), list);
		}

		if (list.contains(annotItem)) { // should not contain item
			return;
		}

		// Assumes getReplyTo() and getAnnotName() never return null. An item with neither a reply
		// target nor a name is silently dropped.
		if (annotItem.getReplyTo().equals("") && annotItem.getAnnotName().equals("")) {
			return;
		}
		// collect child and parent info
		boolean notFound = !annotItem.getReplyTo().equals("");

		// Each existing item is tested two ways. It may be the new item's parent, or it may be an
		// earlier reply to the new item. Example: R (replyTo "A") was added before A. When A
		// arrives, R is linked as A's child. continue keeps the item that just became the parent
		// from also being tested as a child.
		for (AnnotItem item : list) {
			if (notFound && item.getAnnotName().equals(annotItem.getReplyTo())) {
				// set parent
				annotItem.setParent(item);
				item.addChild(annotItem);
				notFound = false;
				continue;
			}

			// set child
			if (!item.getReplyTo().equals("")) {
				// skip children of the group reply type
				if (item.getReplyTo().equals(annotItem.getAnnotName())
						&& ((item.getReplyType() == null) || !("Group".equalsIgnoreCase(item.getReplyType())))) {
					item.setParent(annotItem);
					annotItem.addChild(item);
				}
			}
		}

		// Only the page list changes here. The rows are not updated until rebuildItems runs.
		list.add(annotItem);
		Collections.sort(list);
		AppLog.info("==/wz/node","ServerTime:" + annotItem.getReviewerName() + ", Author:"
				+ annotItem.getAuthor() + ", Content:" + annotItem.getContents() + ", CreateDate:" +
				annotItem.getCreationDate() + ", ModifyDate:" + annotItem.getModifiedDate());

	}

	/**
	 * Copies author, contents and dates from the document annotation to the item with the same
	 * name on that annotation's page. Assumes annot.getPage() is non-null. The row shows the
	 * creation date when the modified date formats to null or empty. modifiedDate still stores the
	 * formatted modified date, which may be empty.
	 */
	public void updateAnnot(DM_Annot annot) {
		if (annot == null || annot.getNM().equals(""))
			return;

		List<AnnotItem> list = itemsByPage.get(annot.getPage().getPageIndex());
		if (list == null)
			return;

		for (AnnotItem item : list) {
			if (item.getAnnotName().equals(annot.getNM())) {
				item.setAuthor(annot.getAuthor());
				item.setContents((CharSequence) annot.getContents());
				String displayDate = PdfUtil.formatPdfDate(annot.getModifiedDate());
				if (displayDate == null || displayDate.equals("")) {
					displayDate = PdfUtil.formatPdfDate(annot.getCreationDate());
				}
				item.setDisplayDate(displayDate);
				item.setModifiedDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));
				// Redraws once for every matching item.
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Changes only the model. There is no document edit, no rebuild and no redraw. Children lose
	 * their parent link but stay in the page list.
	 */
	public void removeNode(int pageIndex, String annotName) {
		if (annotName == null || annotName.equals(""))
			return;
		// find collection of page from item
		List<AnnotItem> list = itemsByPage.get(pageIndex);
		if (list == null)
			return;

		// Scans from the end and stops after the first match. If two items share a name, only the
		// later one in the sorted list is removed.
		for (int i = list.size() - 1; i >= 0; i--) {
			AnnotItem item = list.get(i);

			if (item.getAnnotName().equals(annotName)) {
				list.remove(item);
				// reset parent of children
				if (item.getChildren() != null) {
					for (int j = item.getChildren().size() - 1; j >= 0; j--)
						item.getChildren().get(j).setParent(null);

					item.clearChildren();
				}

				if (item.getParent() != null)
					item.getParent().removeChild(item);
				break;
			}
		}
	}

	/**
	 * Detaches the item's children right away, then fetches the page asynchronously. On success it
	 * removes the item from its page list and from its parent, rebuilds and redraws, and then
	 * removes the annotation from the document. callback fires after the document removal event.
	 * An item not found in its page list gets callback(true) immediately, with no document change.
	 */
	public void deleteNode(final AnnotItem annotItem, final RemoveCallback callback) {
		List<AnnotItem> list = itemsByPage.get(annotItem.getPageIndex());
		if (list != null && list.contains(annotItem)) {
			// reset parent of children
			if (annotItem.getChildren() != null) {
				for (int j = annotItem.getChildren().size() - 1; j >= 0; j--)
					annotItem.getChildren().get(j).setParent(null);
				annotItem.clearChildren();
			}

			final List<AnnotItem> pageList = list;
			AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getPage(annotItem.getPageIndex(), new TaggedResultAdapter() {
				@Override
				public void onResult(boolean success, Object page, Object param1, Object param2) {
					onPageResult(success, (DM_Page) page, (Void) param1, (Void) param2);
				}

				public void onPageResult(boolean success, DM_Page page, Void param1, Void param2) {
					// When the page lookup fails, the item stays in the page list and callback
					// gets false.
					if (!success) {
						if (callback != null)
							callback.onRemoved(success, annotItem);
						return;
					}

					pageList.remove(annotItem);
					if (annotItem.getParent() != null) {
						annotItem.getParent().removeChild(annotItem);
					}
					// Rows are rebuilt before the document removal, so the row disappears whatever
					// the removal event later reports.
					rebuildItems();
					notifyDataSetChanged();
					logDebug("removeNode:"+page.getPageIndex()+" annot type:"+annotItem.getType());
					// Each retain in this path is matched by a release: this one by the release
					// after removeAnnot returns, and the inner one before the inner check ends.
					page.retain();
					page.removeAnnot(annotItem.getAnnotName(), true, false, new DM_Event.EventCallback() {
						@Override
						public void onEvent(DM_Event event, boolean success, int event_id, DM_Page page) {
							if (!success){
								logDebug("removeNode faild "+page.getPageIndex()+" annot type:"+annotItem.getType());
							}
							// also delete the grouped initial annot of a replace caret
							if("Caret".equals(annotItem.getType()) && "Replace".equalsIgnoreCase(annotItem.getIntent())){
								page.retain();
								DM_Annot initialCaret=null;
								if("Caret".equals(annotItem.getType())){
									for(int i=0;i<page.getAnnotCount();i++){
										if(page.getAnnot(i).getReplyType()!=null && "Group".equalsIgnoreCase(page.getAnnot(i).getReplyType()) && page.getAnnot(i).getReplyTo()!=null && annotItem.getAnnotName()!=null && page.getAnnot(i).getReplyTo().equals(annotItem.getAnnotName())){
											initialCaret = page.getAnnot(i);
										}
									}
								}
								if(initialCaret!=null) page.removeAnnot(initialCaret.getNM(), false, false, null, null);
								page.release();
							}
							// Reports the success of the caret's own removal event.
							if (callback != null)
								callback.onRemoved(success, annotItem);
						}
					}, null);
					page.release();

				}
			});
		} else {
			// The item is not in the model, so there is nothing to remove, and this counts as
			// success.
			if (callback != null)
				callback.onRemoved(true, annotItem);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the rows give null instead of throwing.
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the row position, so it changes whenever rebuildItems reorders rows.
		return position;
	}

	/**
	 * Caches a row's child views in the inflated view's tag, so the lookups and size setup run
	 * once per inflated view, not on every bind.
	 */
	private static final class ViewHolder {
		public RelativeLayout mainLayout;
		public View contentLayout;
		public ImageView iconView;
		public ImageView redIconView;
		public TextView contentsView;
		public TextView authorView;
		public TextView dateView;
		public View pageLayout;
		public TextView pageNumView;
		public TextView pageCountView;
		public ImageView moreView;
		public LinearLayout moreLayout;

		public LinearLayout replyLayout;
		public ImageView replyIcon;
		public TextView replyText;

		public LinearLayout commentLayout;
		public ImageView commentIcon;
		public TextView commentText;

		public LinearLayout deleteLayout;
		public ImageView deleteIcon;
		public TextView deleteText;
	}

	/**
	 * Binds either a page header row or an annotation row. An annotation row gets date, author,
	 * text, icon, action-strip contents and listeners, highlight colour, indent and strip
	 * visibility. Listeners capture the item and store the position in view tags, so they act on
	 * the row as it was bound.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View rootView;
		if (convertView == null) {
			holder = new ViewHolder();
			// Sizes and margins are set only when a view is inflated. Recycled views keep them,
			// because the pad or phone choice does not change between rows.
			rootView = View.inflate(context, R.layout._30500_panel_annot_item, null);

			// root layout
			holder.pageLayout = rootView.findViewById(R.id.rv_panel_annot_item_page_layout);
			holder.pageNumView = (TextView) holder.pageLayout.findViewById(R.id.rv_panel_annot_item_page_tv);
			holder.pageCountView = (TextView) rootView.findViewById(R.id.rv_panel_annot_item_page_count_tv);

			// items layout
			holder.mainLayout = (RelativeLayout) rootView.findViewById(R.id.rd_panel_rl_main);
			holder.contentLayout = rootView.findViewById(R.id.rv_panel_annot_item_main_layout);
			holder.authorView = (TextView) holder.contentLayout.findViewById(R.id.rv_panel_annot_item_author_tv);
			holder.contentsView = (TextView) holder.contentLayout.findViewById(R.id.rv_panel_annot_item_contents_tv);
			holder.dateView = (TextView) holder.contentLayout.findViewById(R.id.rv_panel_annot_item_date_tv);
			holder.iconView = (ImageView) holder.contentLayout.findViewById(R.id.rv_panel_annot_item_icon_iv);
			holder.redIconView = (ImageView) holder.contentLayout.findViewById(R.id.rv_panel_annot_item_icon_red);
			holder.moreView = (ImageView) holder.contentLayout.findViewById(R.id.rd_panel_annot_item_more);
			holder.moreLayout = (LinearLayout) rootView.findViewById(R.id.rd_annot_item_moreview);

			holder.replyLayout = (LinearLayout) rootView.findViewById(R.id.rd_annot_item_ll_reply);
			holder.replyIcon = (ImageView) rootView.findViewById(R.id.rd_annot_item_reply);
			holder.replyText = (TextView) rootView.findViewById(R.id.rd_annot_item_tv_reply);

			holder.commentLayout = (LinearLayout) rootView.findViewById(R.id.rd_annot_item_ll_comment);
			holder.commentIcon = (ImageView) rootView.findViewById(R.id.rd_annot_item_comment);
			holder.commentText = (TextView) rootView.findViewById(R.id.rd_annot_item_tv_comment);

			holder.deleteLayout = (LinearLayout) rootView.findViewById(R.id.rd_annot_item_ll_delete);
			holder.deleteIcon = (ImageView) rootView.findViewById(R.id.rd_annot_item_delete);
			holder.deleteText = (TextView) rootView.findViewById(R.id.rd_annot_item_tv_delete);

			LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) holder.mainLayout.getLayoutParams();
			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
			LinearLayout.LayoutParams tvparams = (LinearLayout.LayoutParams) holder.contentsView.getLayoutParams();
			// The pad and phone branches differ only in which dimension resources they read. In
			// both, contentLeftMargin and tvLeftMargin come from the same resource.
			if (AppCore.getInstance().getDisplay().isPad()) {
				itemParams.height = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_pad",
								R.dimen.ux_list_item_height_2l_pad));
				int contentLeftMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad",
								R.dimen.ux_horz_left_margin_pad));
				int tvLeftMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad",
								R.dimen.ux_horz_left_margin_pad));
				holder.pageLayout
						.setPadding(contentLeftMargin, holder.pageLayout.getPaddingTop(), tvLeftMargin,
								holder.pageLayout.getPaddingBottom());

				contentParams.leftMargin = contentLeftMargin;
				tvparams.rightMargin = tvLeftMargin;

				int rightMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad",
								R.dimen.ux_horz_right_margin_pad));

				holder.moreView.setPadding(holder.moreView.getPaddingLeft(), holder.moreView.getPaddingTop(), rightMargin,
						holder.moreView.getPaddingBottom());

			} else {
				itemParams.height = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_phone",
								R.dimen.ux_list_item_height_2l_phone));
				int contentLeftMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone",
								R.dimen.ux_horz_left_margin_phone));
				int tvLeftMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone",
								R.dimen.ux_horz_left_margin_phone));
				holder.pageLayout
						.setPadding(contentLeftMargin, holder.pageLayout.getPaddingTop(), tvLeftMargin,
								holder.pageLayout.getPaddingBottom());

				contentParams.leftMargin = contentLeftMargin;
				tvparams.rightMargin = tvLeftMargin;
				int rightMargin = (int) context.getResources().getDimension(
						AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone",
								R.dimen.ux_horz_right_margin_phone));

				holder.moreView.setPadding(holder.moreView.getPaddingLeft(), holder.moreView.getPaddingTop(), rightMargin,
						holder.moreView.getPaddingBottom());

			}

			holder.mainLayout.setLayoutParams(itemParams);
			holder.contentLayout.setLayoutParams(contentParams);
			holder.contentsView.setLayoutParams(tvparams);

			rootView.setTag(holder);
		} else {
			rootView = convertView;
			holder = (ViewHolder) rootView.getTag();
		}

		final AnnotItem item = (AnnotItem) items.get(position);

		// Header rows hide the annotation parts and return before any listener is set. A recycled
		// header view gets mainLayout shown again further down.
		if (item.isRootItem())
		// page header
		{
			holder.mainLayout.setVisibility(View.GONE);
			holder.moreLayout.setVisibility(View.GONE);
			holder.pageLayout.setVisibility(View.VISIBLE);
			// Shows the thread count kept in sortKey and a one-based page number; for example,
			// pageIndex 0 is displayed as 1.
			holder.pageCountView.setText(item.sortKey + "");
			holder.pageNumView.setText(
					AppResource.getAppStringRes("rv_panel_annot_item_pagenum", R.string.rv_panel_annot_item_pagenum)
							+ " " + (item.getPageIndex() + 1));
			return rootView;
		}

		holder.mainLayout.setVisibility(View.VISIBLE);
		holder.pageLayout.setVisibility(View.GONE);

		// update indent level
		int itemDepth = item.getDepth();

		// update date
		if (item.getDisplayDate() != null && !"".equals(item.getDisplayDate())
				&& item.getDisplayDate().length() >= 3) {
			holder.dateView.setText(item.getDisplayDate().substring(0, item.getDisplayDate().length() - 3));
		} else {
			holder.dateView.setText(item.getDisplayDate());
		}

		// update content
		holder.authorView.setText(item.getAuthor());
		holder.contentsView.setText(item.getContents());

		// The icon key is refined by intent only for top-level items. Example: type Line with
		// intent LineArrow uses the LineArrow icon. Replies always get the reply icon, and anntype
		// keeps the plain type for them.
		String anntype = item.getType();
		if (item.isTopLevel()) {
			if ("Line".equals(anntype)) {
				if ("LineArrow".equals(item.getIntent())) {
					anntype = "LineArrow";
				}

				if ("LineDimension".equals(item.getIntent())) {
					anntype = "LineDimension";
				}
			}
			if ("Caret".equals(anntype) && "Replace".equals(item.getIntent())) {
				anntype = "Replace";
			}
			if("Polygon".equals(anntype)){
				if("PolygonCloud".equals(item.getIntent())){
					anntype="PolygonCloud";
				}
				if("PolygonDimension".equals(item.getIntent())){
					anntype="PolygonDimension";
				}
			}
			if("PolyLine".equals(anntype)){
				if("PolyLineDimension".equals(item.getIntent())){
					anntype="PolyLineDimension";
				}
			}
			int resId = AnnotationUtil.getAnnotIconRes(anntype);
			holder.iconView.setImageResource(resId);
		} else {
			holder.iconView.setImageResource(R.drawable._30500_annot_reply_selector);
		}
		// Caret and Replace rows label the comment action with the edit string instead of the
		// comment string.
		if ("Caret".equals(anntype) || "Replace".equals(anntype))
			holder.commentText
					.setText(context.getResources().getString(
							AppResource.resolveResourceId(AppResource.R2.string, "setting_tracker_edit",
									R.string.setting_tracker_edit)));
		else
			holder.commentText.setText(context.getResources().getString(
					AppResource.resolveResourceId(AppResource.R2.string, "fx_string_comment",
							R.string.fx_string_comment)));

		// Starts visible; the branches below may hide it.
		holder.moreView.setVisibility(View.VISIBLE);

		if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() != null) {
			// Document cannot take new annotations. Legacy markup types, when the file
			// descriptor's page value is not 3 and the type is not FileAttachment, get a
			// comment-only strip. Every other item hides its more button.
			if (!AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().canAddAnnot()) {
				DM_Document doc = AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument();

				if (AnnotationUtil.isMarkupTypeLegacy(item.getType()) && doc.getFileDescriptor().page != 3) {
					if("FileAttachment".equals(item.getType())){
						holder.moreView.setVisibility(View.INVISIBLE);
					}
					else{
						holder.commentLayout.setVisibility(View.VISIBLE);
						holder.replyLayout.setVisibility(View.GONE);
						holder.deleteLayout.setVisibility(View.GONE);

						// The tag holds the position so the click can clear this row's strip
						// state.
						holder.commentLayout.setTag(position);
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (AppUtil.isRepeatedClick()) {
									return;
								}
								if (item.isPendingNotify() && itemListener != null)
									itemListener.onSelected(item);

								// Hides the strip (the clicked layout's parent) at once and clears
								// the matching checkedStates entry, so later binds keep it closed.
								LinearLayout ll = (LinearLayout) v.getParent();
								ll.setVisibility(View.GONE);
								int index = (int) v.getTag();
								checkedStates.set(index, false);
								// The first argument is false here, the value the contents click
								// calls allowEdit when editing is not allowed.
								AnnotPopupHelper.show(false, AnnotPopupHelper.COMMENT_MODE, new AnnotPopupHelper.PopupCallback() {
									@Override
									public String getInitialText() {
										return (String) item.getContents();
									}
									@Override
									public void onTextChanged(String text) { }
								});
							}
						};
						holder.commentLayout.setOnClickListener(onClickListener);
					}
				}
				else {
					holder.moreView.setVisibility(View.INVISIBLE);
				}
			} else {
				// Document can take annotations. For legacy types, another author's item offers
				// reply only, and the more button is hidden when the page value is 3 or the type
				// is FileAttachment. The user's own item offers reply, comment and delete, or
				// delete only when the page value is 3. A non-legacy item shows delete only if it
				// is the user's own; otherwise the more button is hidden.
				if (AnnotationUtil.isMarkupTypeLegacy(item.getType())) {
					DM_Document doc = AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument();
					if (PdfUtil.isAnnotFromOtherAuthor(AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument(), item.getAuthor(),
							item.getUserId(), item.getAnnotName())) {
						if (doc.getFileDescriptor().page == 3) {
							holder.moreView.setVisibility(View.INVISIBLE);
						}
						else if("FileAttachment".equals(item.getType())){
							holder.moreView.setVisibility(View.INVISIBLE);
						}
						else{
							holder.moreView.setVisibility(View.VISIBLE);
							holder.replyLayout.setVisibility(View.VISIBLE);
							holder.commentLayout.setVisibility(View.GONE);
							holder.deleteLayout.setVisibility(View.GONE);
						}
					} else {
						holder.moreView.setVisibility(View.VISIBLE);
						if (doc.getFileDescriptor().page == 3) {
							holder.replyLayout.setVisibility(View.GONE);
							holder.commentLayout.setVisibility(View.GONE);
						}else if("FileAttachment".equals(item.getType())){
							holder.moreView.setVisibility(View.INVISIBLE);
						}
						else {
							holder.replyLayout.setVisibility(View.VISIBLE);
							holder.commentLayout.setVisibility(View.VISIBLE);
						}
						holder.deleteLayout.setVisibility(View.VISIBLE);
					}

					holder.replyLayout.setTag(position);
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (AppUtil.isRepeatedClick()) {
								return;
							}
							LinearLayout ll = (LinearLayout) v.getParent();
							ll.setVisibility(View.GONE);
							int index = (int) v.getTag();
							checkedStates.set(index, false);

							// After text is entered, the page is fetched, the annotation is looked
							// up by name, and a reply with a fresh UUID is added at that
							// annotation's bounding box. A failed page fetch or a missing
							// annotation ends it silently.
							AnnotPopupHelper.show(true, AnnotPopupHelper.REPLY_MODE, new AnnotPopupHelper.PopupCallback() {
								@Override
								public void onTextChanged(final String text) {
									AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getPage(item.getPageIndex(), new TaggedResultAdapter() {
										@Override
										public void onResult(boolean success, Object page, Object param1, Object param2) {
											onPageResult(success, (DM_Page) page, (Void) param1, (Void) param2);
										}

										public void onPageResult(boolean success, DM_Page page, Void param1, Void param2) {
											if (!success) { return; }
											DM_Annot annot = page.getAnnot(item.getAnnotName());
											if (annot == null) { return; }
											final DM_Annot replyAnnot = annot;
											String uuid = PdfUtil.randomUuid(null);
											AnnotPopupHelper.addReply(replyAnnot.getBBox(), item.getPageIndex(), uuid, item.getAnnotName(), text, null);
										}
									});
								}
								@Override
								public String getInitialText() {
									return null;
								}
							});
						}
					};
					holder.replyLayout.setOnClickListener(onClickListener);

					holder.commentLayout.setTag(position);
					View.OnClickListener onClickListener1 = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (AppUtil.isRepeatedClick()) {
								return;
							}
							if (item.isPendingNotify() && itemListener != null)
								itemListener.onSelected(item);

							LinearLayout ll = (LinearLayout) v.getParent();
							ll.setVisibility(View.GONE);
							int index = (int) v.getTag();
							checkedStates.set(index, false);

							// Editing is allowed unless the type is Polygon or PolyLine, compared
							// ignoring case, or the item is from another author.
							AnnotPopupHelper.show( "Polygon".equalsIgnoreCase(item.getType())||"PolyLine".equalsIgnoreCase(item.getType()) || PdfUtil.isAnnotFromOtherAuthor(AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument(), item.getAuthor(),
									item.getUserId(),item.getAnnotName()) ? false : true, AnnotPopupHelper.COMMENT_MODE, new AnnotPopupHelper.PopupCallback() {
								@Override
								public void onTextChanged(final String text) {
									AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getPage(item.getPageIndex(), new TaggedResultAdapter() {
										@Override
										public void onResult(boolean success, Object page, Object param1, Object param2) {
											onPageResult(success, (DM_Page) page, (Void) param1, (Void) param2);
										}

										public void onPageResult(boolean success, DM_Page page, Void param1, Void param2) {
											if (!success) { return; }
											DM_Annot annot1 = page.getAnnot(item.getAnnotName());
											if (annot1 == null) { return; }
											final DM_Annot annot = annot1;
											// The editor reports the current document's author
											// name, so the edited annotation is credited to the
											// current user. The contents click instead keeps the
											// annotation's own author.
											page.modifyAnnot(annot, new AnnotPopupHelper.AnnotEditor(annot, text) {
												@Override
												public String getAuthor() { return AnnotationUtil.getAuthorName(AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument()); }
											}, true, false, new DM_Event.EventCallback() {
												@Override
												public void onEvent(DM_Event event, boolean success, int id, DM_Page page) {
													// On success the item takes the annotation's author
													// and dates plus the new text, and the list is
													// redrawn. A failed edit leaves the item unchanged.
													if (!success) { return; }
													item.setAuthor(annot.getAuthor());
													String displayDate = PdfUtil.formatPdfDate(annot.getModifiedDate());
													if (displayDate == null || displayDate.equals("")) {
														displayDate = PdfUtil.formatPdfDate(annot.getCreationDate());
													}
													item.setDisplayDate(displayDate);
													item.setModifiedDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));
													item.setContents((CharSequence) text);
													notifyDataSetChanged();
												}
											}, null);
										}
									});
								}
								@Override
								public String getInitialText() {
									return (String) item.getContents();
								}
							});
						}
					};
					holder.commentLayout.setOnClickListener(onClickListener1);
				}
				else {
					if (PdfUtil.isAnnotFromOtherAuthor(AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument(),
							item.getAuthor(), item.getUserId(),item.getAnnotName())) {
						holder.moreView.setVisibility(View.INVISIBLE);
					} else {
						holder.moreView.setVisibility(View.VISIBLE);
						holder.replyLayout.setVisibility(View.GONE);
						holder.commentLayout.setVisibility(View.GONE);
						holder.deleteLayout.setVisibility(View.VISIBLE);
					}
				}
				// Set on every row in this branch, even when deleteLayout is hidden.
				holder.deleteLayout.setTag(position);
				View.OnClickListener onDeleteListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppUtil.isRepeatedClick()) {
							return;
						}
						LinearLayout ll = (LinearLayout) v.getParent();
						ll.setVisibility(View.GONE);
						int index = (int) v.getTag();
						checkedStates.set(index, false);
						// deleteNode rebuilds and redraws on its own. This extra redraw runs once
						// the document removal reports success.
						deleteNode(item, new RemoveCallback() {
							@Override
							public void onRemoved(boolean success, AnnotItem annotItem) {
								if (!success) { return; }
								notifyDataSetChanged();
							}
						});
					}
				};
				holder.deleteLayout.setOnClickListener(onDeleteListener);
			}
			// Hides reply whenever the file carries shared info, overriding the choices above.
			if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getFileDescriptor().sharedInfo != null)
				holder.replyLayout.setVisibility(View.GONE);

			holder.contentsView.setBackgroundResource(R.color.ui_color_translucent);
			holder.contentsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}

					// Scans as many entries as there are rows; after rebuildItems both lists have
					// the same length.
					boolean isAnyChecked = false;
					for (int i = 0; i < items.size(); i++) {
						if ((boolean) checkedStates.get(i)) {
							isAnyChecked = true;
							break;
						}
					}

					// With any strip open, a click on the text only closes every strip.
					if (isAnyChecked) {
						for (int i = 0; i < checkedStates.size(); i++) {
							checkedStates.set(i, false);
						}
						notifyDataSetChanged();
					} else {
						if (item.isPendingNotify() && itemListener != null)
							itemListener.onSelected(item);
						// Stays false for Polygon, PolyLine and FileAttachment, when the document
						// cannot take annotations, when the page value is 3, and for another
						// author's item.
						boolean allowEdit = false;
						if(!"Polygon".equalsIgnoreCase(item.getType())&&!"PolyLine".equalsIgnoreCase(item.getType()) && !"FileAttachment".equals(item.getType())){
							DM_Document doc = AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument();
							if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().canAddAnnot()&& doc.getFileDescriptor().page != 3) {
								allowEdit = PdfUtil.isAnnotFromOtherAuthor(
										AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument(), item.getAuthor(),
										item.getUserId(),item.getAnnotName()) ? false : true;
							}
						}
						if (item != null) {
							// Deletable items open the comment popup. A non-deletable top-level
							// item with a name jumps to its annotation and hides the panel.
							if (item.isDeletable()) {
								AnnotPopupHelper.show(allowEdit, AnnotPopupHelper.COMMENT_MODE, new AnnotPopupHelper.PopupCallback() {
									@Override
									public void onTextChanged(final String text) {
										AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getPage(item.getPageIndex(), new TaggedResultAdapter() {
											@Override
											public void onResult(boolean success, Object page, Object param1, Object param2) {
												onPageResult(success, (DM_Page) page, (Void) param1, (Void) param2);
											}

											public void onPageResult(boolean success, DM_Page page, Void param1, Void param2) {
												if (!success) { return; }
												DM_Annot annot1 = page.getAnnot(item.getAnnotName());
												if (annot1 == null) { return; }
												final DM_Annot annot = annot1;
												page.modifyAnnot(annot, new AnnotPopupHelper.AnnotEditor(annot, text) {
													@Override
													public String getAuthor() { return annot.getAuthor(); }
												}, true, false, new DM_Event.EventCallback() {
													@Override
													public void onEvent(DM_Event event, boolean success, int id, DM_Page page) {
														if (!success) { return; }
														item.setAuthor(annot.getAuthor());
														String displayDate = PdfUtil.formatPdfDate(annot.getModifiedDate());
														if (displayDate == null || displayDate.equals("")) {
															displayDate = PdfUtil.formatPdfDate(annot.getCreationDate());
														}
														item.setDisplayDate(displayDate);
														item.setModifiedDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));
														item.setContents((CharSequence) text);

														notifyDataSetChanged();
													}
												}, null);
											}
										});
									}
									@Override
									public String getInitialText() {
										return (String) item.getContents();
									}
								});
							} else if (!item.isRootItem() && item.isTopLevel()) {
								if (AppUtil.isEmpty(item.getAnnotName()))
									return;
								AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().jumpToAnnot(item.getPageIndex(), item.getAnnotName());
								AppCore.getInstance().getReadModule().getMainFrame().hidePanel();
							}
						}
					}
				}
			});
		}

		// Items with a pending notification show red text and the red marker icon.
		if (item.isPendingNotify()) {
			holder.contentsView.setTextColor(Color.RED);
			holder.redIconView.setVisibility(View.VISIBLE);
		} else {
			holder.contentsView.setTextColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ff212121",
							R.color.ui_color_grey_ff212121)));
			holder.redIconView.setVisibility(View.GONE);
		}

		// Indents 37 dp per depth level, capped at two levels; depth 3 gets 74 dp, converted to
		// pixels.
		int indentWidth = AppCore.getInstance().getDisplay().dpToPx(37.0F);
		if (itemDepth > 0) {
			int numOfIndentLevels = Math.min(itemDepth, 2);
			holder.contentLayout.setPadding(indentWidth * numOfIndentLevels, 0, 0, 0);
		} else {
			holder.contentLayout.setPadding(0, 0, 0, 0);
		}

		RelativeLayout.LayoutParams replayParams = (RelativeLayout.LayoutParams) holder.moreLayout.getLayoutParams();
		replayParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		holder.moreLayout.setLayoutParams(replayParams);
		holder.moreView.setTag(position);
		// Opens only this row's strip by setting its entry true and every other entry false. The
		// redraw then applies that to every row.
		holder.moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (int) v.getTag();
				for (int i = 0; i < checkedStates.size(); i++) {
					if (i == index) {
						checkedStates.set(i, true);
					} else {
						checkedStates.set(i, false);
					}
				}
				notifyDataSetChanged();
			}
		});

		// set more layout visibility
		if (checkedStates.get(position)) {
			holder.moreLayout.setVisibility(View.VISIBLE);
		} else {
			holder.moreLayout.setVisibility(View.GONE);
		}
		// Runs last, so Screen items never show the more button whatever the branches above
		// decided. Assumes getType() is non-null.
		if(item.getType().equals("Screen"))
		{
			holder.moreView.setVisibility(View.INVISIBLE);
		}
		return rootView;
	}

	/**
	 * Works on the items' checked flags, not on checkedStates. If the checked count equals the
	 * count of items whose chain is not visible, those items are unchecked and false is returned.
	 * Otherwise they are all checked and true is returned. Example: 5 such items with 3 checked:
	 * the other 2 are checked and the call returns true. A second call sees 5 == 5, unchecks all 5
	 * and returns false. The listener hears about each flag that actually changes.
	 */
	public boolean toggleAllSelected() {
		int count1 = countVisible();
		int count2 = countSelected();
		if (count2 == count1) {
			for (int i = 0; i < itemsByPage.size(); i++) {
				List<AnnotItem> pageList = itemsByPage.get(itemsByPage.keyAt(i));
				if (pageList != null) {
					for (AnnotItem item : pageList) {
						if (!item.isChainVisible() && item.isChecked()) {
							item.setChecked(false);
							if (checkListener != null)
								checkListener.onCheckChanged(false, item);
						}
					}
				}
			}
			return false;
		} else {
			for (int i = 0; i < itemsByPage.size(); i++) {
				List<AnnotItem> pageList = itemsByPage.get(itemsByPage.keyAt(i));
				if (pageList != null) {
					for (AnnotItem item : pageList) {
						if (!item.isChainVisible() && !item.isChecked()) {
							item.setChecked(true);
							if (checkListener != null)
								checkListener.onCheckChanged(true, item);
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Counts checked items in every page list, including items whose chain is visible.
	 */
	public int countSelected() {
		int count = 0;
		for (int i = 0; i < itemsByPage.size(); i++) {
			List<AnnotItem> pageList = itemsByPage.get(itemsByPage.keyAt(i));
			if (pageList != null) {
				for (AnnotItem item : pageList) {
					if (item.isChecked())
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Counts items whose chain is not visible, rows or not; these are the items toggleAllSelected
	 * acts on.
	 */
	public int countVisible() {
		int count = 0;
		for (int i = 0; i < itemsByPage.size(); i++) {
			List<AnnotItem> pageList = itemsByPage.get(itemsByPage.keyAt(i));
			if (pageList != null) {
				for (AnnotItem item : pageList) {
					if (!item.isChainVisible()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Returns the first item on that page with the given name, in sorted order. Returns null for
	 * an empty name or a page with no list.
	 */
	public AnnotItem findNodeOnPage(int pageIndex, String annotName) {
		if (annotName == null || annotName.equals(""))
			return null;
		// find collection of page from item
		List<AnnotItem> pageList = itemsByPage.get(pageIndex);
		if (pageList == null)
			return null;

		for (AnnotItem item : pageList) {
			if (item.getAnnotName().equals(annotName))
				return item;
		}
		return null;
	}

	/**
	 * Searches pages in ascending page order and returns the first item with the given name.
	 */
	public AnnotItem findNodeByName(String annotName) {
		if (annotName == null || annotName.equals(""))
			return null;

		for (int i = 0; i < itemsByPage.size(); i++) {
			List<AnnotItem> pageList = itemsByPage.get(itemsByPage.keyAt(i));
			if (pageList == null)
				return null;

			for (AnnotItem item : pageList) {
				if (item.getAnnotName().equals(annotName))
					return item;
			}
		}
		return null;
	}

}
