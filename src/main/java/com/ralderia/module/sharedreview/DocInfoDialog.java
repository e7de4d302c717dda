/*
 * Builds and fills a dialog that shows a shared-review document's file tag, name, received time,
 * deadline, status and reviewer list. The header values come from the positional string list
 * infoValues, and the rows come from reviewers through the inner ReviewerAdapter. If no header
 * values were set before initView runs, initView loads cached strings and reviewers from
 * SharedReviewManager. updateDisplay stores the display mode first and then rebuilds everything
 * through initView. In compact mode the deadline row is hidden, the history row of each list item
 * is hidden, and each list item counts three row heights instead of four.
 */
package com.ralderia.module.sharedreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.view.common.UIMarqueeTextView;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * dialog showing shared document information
 */
public class DocInfoDialog extends BaseSelectView{

	/**
	 * Backing list for the adapter. setReviewers refills this same instance in place, so the
	 * adapter always reads the current contents.
	 */
	ArrayList<ReviewerInfo> reviewers = new ArrayList<ReviewerInfo>();
	ReviewerAdapter adapter = new ReviewerAdapter();
	ListView reviewerList;

	/**
	 * Height in pixels of one reviewer item, set by initView: four row heights, or three in
	 * compact mode.
	 */
	int listHeight;
	View contentView;

	/**
	 * Positional values: 0 file tag, 1 document name (also passed as the file path when opening),
	 * 2 received timestamp, 3 deadline, 4 status as a decimal string. initView reads all five
	 * indexes, so fewer than five entries throws IndexOutOfBoundsException.
	 */
	private ArrayList<String> infoValues = new ArrayList<String>();

	private int statusCode;
	/**
	 * Read by initView and whenever the adapter builds a new item view, so it must be set before
	 * either runs.
	 */
	private boolean compactMode;

	public DocInfoDialog(Context context) {
		super(context);
	}

	/**
	 * Stored as the tag of each item's wrapper layout, so a recycled row can be rebound without
	 * repeating the findViewById lookups.
	 */
	class ReviewerViewHolder {
		public TextView emailText, nameText, dutyText, identityText, historyText;
	}

	class ReviewerAdapter extends BaseAdapter {
		/**
		 * Holds the most recently inflated item layout; it is only used while a new row is being
		 * built.
		 */
		View itemView;

		@Override
		public int getCount() {
			// Drives both the number of list rows and the list height that initView computes.
			return reviewers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReviewerViewHolder holder;
			ReviewerInfo info = reviewers.get(position);

			// A new row inflates the item layout inside a fresh LinearLayout and tags that wrapper
			// with the holder. A recycled row reads the holder back from the tag.
			if(convertView == null){
				LinearLayout itemLayout = new LinearLayout(AppCore.getInstance().getAppContext());
				convertView = itemLayout;
				holder = new ReviewerViewHolder();

				itemView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "rv_sharereview_docinfo_listitem", R.layout._30500_rv_sharereview_docinfo_listitem),null);
				holder.emailText = (TextView) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_email", R.id.rv_sharereview_doclist_email));

				holder.nameText = (TextView) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_name_value", R.id.rv_sharereview_doclist_name_value));
				holder.dutyText = (TextView) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_duty_value", R.id.rv_sharereview_doclist_duty_value));
				holder.identityText = (TextView) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_identity_value", R.id.rv_sharereview_doclist_identity_value));
				holder.historyText = (TextView) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_history_value", R.id.rv_sharereview_doclist_history_value));

				LinearLayout emailLinear = (LinearLayout) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_emailline_ly", R.id.rv_sharereview_doclist_emailline_ly));
				LinearLayout nameLinear = (LinearLayout) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_nameline_ly", R.id.rv_sharereview_doclist_nameline_ly));
				LinearLayout jobLinear = (LinearLayout) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_jobline_ly", R.id.rv_sharereview_doclist_jobline_ly));
				LinearLayout historyLinear = (LinearLayout) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_history_ly", R.id.rv_sharereview_doclist_history_ly));

				// Row height and horizontal margins use the same pad-or-phone dimension choices as
				// initView, so list items line up with the dialog's header rows.
				int heightInPixel = AppResource.getDimensionPixelSize2("fx_trackerdocinfo_item_2L_height", AppResource.resolveResourceId(AppResource.R2.dimen, "fx_trackerdocinfo_item_2L_height", R.dimen.fx_trackerdocinfo_item_2L_height));
				int marginLeft, marginRight;
				if (AppCore.getInstance().getDisplay().isPad()) {
					marginLeft = AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
					marginRight = AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad));
				} else { // phone
					marginLeft = AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
					marginRight = AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone));
				}

				// The casts require each row's parent in the item layout to be a LinearLayout. The
				// views' own params objects are modified in place.
				LinearLayout.LayoutParams emailLayoutParam = (LinearLayout.LayoutParams) emailLinear.getLayoutParams();
				emailLayoutParam.height = heightInPixel;
				emailLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
				LinearLayout.LayoutParams nameLayoutParam = (LinearLayout.LayoutParams) nameLinear.getLayoutParams();
				nameLayoutParam.height = heightInPixel;
				nameLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
				LinearLayout.LayoutParams jobLayoutParam = (LinearLayout.LayoutParams) jobLinear.getLayoutParams();
				jobLayoutParam.height = heightInPixel;
				jobLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
				LinearLayout.LayoutParams historyLayoutParam = (LinearLayout.LayoutParams) historyLinear.getLayoutParams();
				historyLayoutParam.height = heightInPixel;
				historyLayoutParam.setMargins(marginLeft, 0, marginRight, 0);

				// The email is capped at two thirds of the screen width, multiplied before
				// dividing; for example, a 1080 px screen gives 2160 / 3 = 720 px.
				int maxWidthEmail = AppCore.getInstance().getDisplay().getScreenWidth() * 2 / 3;
				holder.emailText.setMaxWidth(maxWidthEmail);

				// In compact mode the history row and its divider are hidden, but only when the
				// view is first built.
				if (compactMode) {
					historyLinear.setVisibility(View.GONE);
					LinearLayout historyDivider = (LinearLayout) itemView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_doclist_history_divider", R.id.rv_sharereview_doclist_history_divider));
					historyDivider.setVisibility(View.GONE);
				}

				itemLayout.setTag(holder);

				// The inflated item fills the wrapper's width and wraps its content's height.
				itemLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				holder = (ReviewerViewHolder) convertView.getTag();
			}

			// Binding runs for both new and recycled rows, so every field is overwritten from the
			// reviewer at this position.
			holder.emailText.setText(info.email);
			holder.nameText.setText(info.name);
			holder.dutyText.setText(info.duty);
			// The identity label is the publisher or reviewers string resource followed by a
			// colon.
			if (info.isPublisher) {
				holder.identityText.setText(AppCore.getInstance().getAppContext().getString(R.string.rv_sharereview_docinfo_list_publisher) + ":");
			} else {
				holder.identityText.setText(AppCore.getInstance().getAppContext().getString(R.string.rv_sharereview_docinfo_reviewers) + ":");
			}
			holder.historyText.setText(info.history);

			return convertView;
		}

	}

	/*
	 * initialize dialogue
	 */
	public void initView() {
		// Each call inflates a fresh content view, so a repeated call through updateDisplay
		// rebuilds all views and replaces reviewerList.
		contentView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "rv_sharereview_docinfo", R.layout._30500_rv_sharereview_docinfo),null);

		TextView statusTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_status_value", R.id.rv_sharereview_docinfo_status_value));// status
		TextView docNameTitleTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_docname_tv", R.id.rv_sharereview_docinfo_docname_tv));// document name title
		TextView docNameTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_docname_value", R.id.rv_sharereview_docinfo_docname_value));// document name
		TextView receivedTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_received_value", R.id.rv_sharereview_docinfo_received_value));// received
		TextView deadDateTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_deaddate_value", R.id.rv_sharereview_docinfo_deaddate_value));// deaddate
		UIMarqueeTextView fileTagTV = (UIMarqueeTextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_filetag_tv", R.id.rv_sharereview_docinfo_filetag_tv));// filetag
		TextView reviewersTV = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_reviewers_tv", R.id.rv_sharereview_docinfo_reviewers_tv));// reviewers
		LinearLayout filetagLinear = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_line1_ly", R.id.rv_sharereview_docinfo_line1_ly));
		LinearLayout docnameLinear = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_line2_ly", R.id.rv_sharereview_docinfo_line2_ly));
		LinearLayout deadlineLinear = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_deadline_ly", R.id.rv_sharereview_docinfo_deadline_ly));
		LinearLayout reviewersLinear = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_line4_ly", R.id.rv_sharereview_docinfo_line4_ly));

		int heightInPixel = AppResource.getDimensionPixelSize2("fx_trackerdocinfo_item_2L_height", AppResource.resolveResourceId(AppResource.R2.dimen, "fx_trackerdocinfo_item_2L_height", R.dimen.fx_trackerdocinfo_item_2L_height));
		int marginLeft, marginRight;
		if (AppCore.getInstance().getDisplay().isPad()) {
			marginLeft = AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
			marginRight = AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad));
		} else { // phone
			marginLeft = AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
			marginRight = AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone));
		}

		// One reviewer item stacks four rows (email, name, job, history), so its height is four
		// row heights; compact mode below drops it to three.
		listHeight= heightInPixel * 4;

		// The file tag and reviewers header texts get the same side margins as the rows.
		LinearLayout.LayoutParams tvLayoutParams = (LinearLayout.LayoutParams) fileTagTV.getLayoutParams();
		tvLayoutParams.setMargins(marginLeft, 0, marginRight, 0);
		LinearLayout.LayoutParams tv2LayoutParams = (LinearLayout.LayoutParams) reviewersTV.getLayoutParams();
		tv2LayoutParams.setMargins(marginLeft, 0, marginRight, 0);

		LinearLayout.LayoutParams filetagLayoutParam = (LinearLayout.LayoutParams) filetagLinear.getLayoutParams();
		filetagLayoutParam.height = heightInPixel;
		filetagLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
		LinearLayout.LayoutParams docnameLayoutParam = (LinearLayout.LayoutParams) docnameLinear.getLayoutParams();
		docnameLayoutParam.height = heightInPixel;
		docnameLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
		LinearLayout.LayoutParams deadlineLayoutParam = (LinearLayout.LayoutParams) deadlineLinear.getLayoutParams();
		deadlineLayoutParam.height = heightInPixel;
		deadlineLayoutParam.setMargins(marginLeft, 0, marginRight, 0);
		LinearLayout.LayoutParams reviewersLayoutParam = (LinearLayout.LayoutParams) reviewersLinear.getLayoutParams();
		reviewersLayoutParam.height = heightInPixel;
		reviewersLayoutParam.setMargins(marginLeft, 0, marginRight, 0);

		if (compactMode) {
			listHeight = heightInPixel * 3;
			deadlineLinear.setVisibility(View.GONE);
			LinearLayout deadlineDivider = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_deaddate_divider", R.id.rv_sharereview_docinfo_deaddate_divider));
			deadlineDivider.setVisibility(View.GONE);
		}

		reviewerList = (ListView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_docinfo_lv", R.id.rv_sharereview_docinfo_lv));// list
		reviewerList.setAdapter(adapter);
		reviewerList.setFocusable(false);

		// This fallback must run before the height is set so that the count includes cached
		// reviewers. For example, with a 60 px row and 3 reviewers, normal mode gives 240 × 3 + 60
		// = 780 px and compact mode gives 180 × 3 + 60 = 600 px.
		ViewGroup.LayoutParams listParams = reviewerList.getLayoutParams();
		// Cached data is used only when no header values were set, or an empty list was set;
		// reviewers are replaced only in that case too.
		if(infoValues.size()==0){
			setInfoValues(SharedReviewManager.getCachedStrings());
			setReviewers(SharedReviewManager.getCachedReviews());
		}
		// Sized to show every reviewer without scrolling, plus one extra row height.
		listParams.height = listHeight * adapter.getCount() + heightInPixel;

		fileTagTV.setFocusable(true);
		// Entry 0 of infoValues is shown as the file tag.
		fileTagTV.setText(infoValues.get(0)); // filetag

		// document name
		docNameTV.setText(AppCore.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_docName", ""));
		// This replaces the preference text set just before, so the name shown is always entry 1,
		// the same string used as filePath when opening.
		docNameTV.setText(infoValues.get(1));
		// enable and set click listener of opening doc
		docNameTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		docNameTV.setTextColor(Color.BLUE);
		docNameTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the read module already has a current document, the tap only dismisses the
				// dialog. Otherwise it starts the reader activity from the home module's activity,
				// passing entry 1 as filePath.
				if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
					// a document is already open: just close the dialog
					dismiss();
				} else {
					Intent intent = new Intent();
					intent.putExtra("filePath", infoValues.get(1));
					intent.setClass(DocInfoDialog.this.getContext(), RD_ReadActivity.class);
					AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
				}
			}
		});

		// received time
		String received = infoValues.get(2);
		// A non-empty value is split at character offsets 4, 6, 8, 10 and 12 with separators
		// inserted; for example "12345678901234" becomes "1234-56-78 90:12:34". A non-empty value
		// shorter than 12 characters throws StringIndexOutOfBoundsException. An empty value shows
		// the same "no deadline" string resource used for the deadline.
		if (received.length() > 0) {
			String str0 = received.substring(0, 4)+"-";
			String str1 = received.substring(4, 6)+"-";
			String str2 = received.substring(6, 8)+" ";
			String str3 = received.substring(8, 10)+":";
			String str4 = received.substring(10, 12)+":";
			String str5 = received.substring(12);
			received = str0 + str1 + str2 + str3 + str4 + str5;
		} else {
			received = AppResource.getStringRes(AppCore.getInstance().getAppContext(), "rv_sharereview_docinfo_nodeadline", R.string.rv_sharereview_docinfo_nodeadline);
		}
		receivedTV.setText(received);

		// deadline
		String deadline = infoValues.get(3);
		// Same splitting and empty-value handling as the received time.
		if (deadline.length() > 0) {
			String str0 = deadline.substring(0, 4)+"-";
			String str1 = deadline.substring(4, 6)+"-";
			String str2 = deadline.substring(6, 8)+" ";
			String str3 = deadline.substring(8, 10)+":";
			String str4 = deadline.substring(10, 12)+":";
			String str5 = deadline.substring(12);
			deadline = str0 + str1 + str2 + str3 + str4 + str5;
		} else {
			deadline = AppResource.getStringRes(AppCore.getInstance().getAppContext(), "rv_sharereview_docinfo_nodeadline", R.string.rv_sharereview_docinfo_nodeadline);
		}
		deadDateTV.setText(deadline);

		// parseInt throws NumberFormatException on a non-numeric entry 4. Codes 0 and 1 show
		// active and 2 shows over; any other value leaves the layout's default status text.
		int statusInt = Integer.parseInt(infoValues.get(4));
		switch(statusInt){
		case 0:
		case 1:
			statusTV.setText(AppCore.getInstance().getAppContext().getString(R.string.rv_sharereview_docinfo_status_active));
			break;
		case 2:
			statusTV.setText(AppCore.getInstance().getAppContext().getString(R.string.rv_sharereview_docinfo_status_over));
			break;
		default:
			break;
		}

		// The content view is attached only after all its child views have been configured.
		setContentView(contentView);
		setTitle(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "setting_tracker_joined", R.string.setting_tracker_joined));
		setTitleVisibility(View.VISIBLE);

		// Both a result and a back press simply dismiss the dialog.
		setCallback(new RateDialog.DialogCallback(){

			@Override
			public void onResult(long id) {
				DocInfoDialog.this.dismiss();
			}

			@Override
			public void onBackClick() {
				DocInfoDialog.this.dismiss();
			}

		});

		// Touches outside the dialog do not cancel it.
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * store the status and display mode, then rebuild the dialog
	 * @param statusCode status code
	 * @param compactMode compact mode or not
	 */
	public void updateDisplay(int statusCode, boolean compactMode) {
		this.statusCode = statusCode;
		this.compactMode = compactMode;
		// compactMode is stored before initView because initView and the adapter's new rows both
		// read it.
		initView();
	}

	public void setReviewers(ArrayList<ReviewerInfo> reviewers) {
		// Clearing and refilling keeps the list instance the adapter reads, and the notify call
		// refreshes any attached list.
		this.reviewers.clear();
		this.reviewers.addAll(reviewers);
		adapter.notifyDataSetChanged();
	}

	public void setInfoValues(ArrayList<String> infoValues) {
		// This only copies the values; they appear on screen at the next initView.
		this.infoValues.clear();
		this.infoValues.addAll(infoValues);
	}
}
