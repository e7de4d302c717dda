/*
 * Shows a list of protection choices (a no-protection row, a create-custom row, server templates
 * and saved custom policies) and reports the user's pick through callbacks. pickTemplate or
 * pickPolicy must run first: it stores the callbacks, marks the preselected entry, loads saved
 * policies from RmsTemplateManager, rebuilds mItems and attaches the adapter and the row-click
 * handler. showPolicy, replacePolicy and the row menus then edit mItems and mCustomPolicies in
 * place and refresh the adapter. Each row carries two flags, selected (description shown) and
 * locked (edit/delete menu shown), and the adapter keeps at most one row with each flag set.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TemplatePickerView implements TemplatePicker {

	public TemplatePickerView() {
	}
	
	@Override
	public void pickTemplate(List<TemplateDescriptor> templates, TemplateDescriptor selectedTemplate, 
			ResultCallback<RMS_PolicyPickerResult> callback, PickerCallback listener) {
		
		// Both callbacks are read later by confirmSelection, editPolicy and the click handler, so
		// they must be set before the list is shown.
		mCallback = callback;
		mListener = listener;
		
		// Initialize templates
		mTemplates = ProtectionTemplate.ofTemplates(templates);
		
		// Initialize selection template
		mSelectedItem = null;
		// A null preselection is left null here; buildItems then points it at the no-protection
		// row.
		if (selectedTemplate != null) {
			mSelectedItem  = new ProtectionTemplate(selectedTemplate);
		}

		// Initialize custom policies
		loadCustomPolicies();
		
		// Build items
		buildItems();
	    
	    // Initialize the list view
	    mListView.setAdapter(mAdapter);
	    // Items must be built before the adapter is attached, because getCount reads mItems
	    // directly.
	    setupItemClick();
	}
	
	@Override
	public void pickPolicy(List<TemplateDescriptor> templates, PolicyDescriptor selectedPolicy,
			ResultCallback<RMS_PolicyPickerResult> callback, PickerCallback listener) {
		
		mCallback = callback;
		mListener = listener;
		
		// Initialize templates
		mTemplates = ProtectionTemplate.ofTemplates(templates);
		
		// Initialize selection template
		mSelectedItem = null;
		// Same flow as pickTemplate, except that the preselection is wrapped from a policy rather
		// than a template.
		if (selectedPolicy != null) {
			mSelectedItem  = new ProtectionTemplate(selectedPolicy);
		}
		
		// Initialize custom policies
		loadCustomPolicies();
		
		// Build items
		buildItems();
	    
	    // Initialize the list view
	    mListView.setAdapter(mAdapter);
	    setupItemClick();
	}
	
	// Add a custom policy to the list
	@Override
	public void showPolicy(PolicyDescriptor policy) {
		// The custom title is appended only when absent, which happens when no saved policies
		// existed at build time. The custom block then sits at the end of mItems.
		if (!mItems.contains(mCustomTitleItem)) {
			mItems.add(mCustomTitleItem);
		}
		
		// Removing the custom entries and re-adding the whole list keeps them together at the end
		// without duplicates: with [..., title, c1], adding c2 gives [..., title] and then [...,
		// title, c1, c2].
		mItems.removeAll(mCustomPolicies);
		mCustomPolicies.add(new ProtectionTemplate(policy));
		mItems.addAll(mCustomPolicies);
		mAdapter.notifyDataSetChanged();
	}
	
	// Update edited custom policy
	@Override
	public void replacePolicy(PolicyDescriptor policy, PolicyDescriptor newPolicy) {
		// Entries are matched by the old policy's name, so only the first entry with that name is
		// updated in each list.
		for (ProtectionTemplate custom : mCustomPolicies) {
			if (custom.name.equals(policy.getName())) {
				custom.name = newPolicy.getName();
				custom.description = newPolicy.getDescription();
				custom.policy = newPolicy;
				break;
			}
		}

		// mItems holds the same objects that buildItems or showPolicy copied in from
		// mCustomPolicies, so this loop matches only a saved-custom row that still has the old
		// name.
		for (ProtectionTemplate item : mItems) {
			if (item.isSavedCustom() && item.name.equals(policy.getName())) {
				item.name = newPolicy.getName();
				item.description = newPolicy.getDescription();
				item.policy = newPolicy;
				break;
			}
		}

		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View getView() {
		return mRootView;
	}
	
	// Member variables start
	private Context mContext = AppCore.getInstance().getReadModule().getMainFrame().getContext();
	private View mRootView = View
			.inflate(mContext, AppResource.resolveResourceId(AppResource.R2.layout, "_30700_rms_picker_template_listview_layout", R.layout._30700_rms_picker_template_listview_layout), null);
	private ListView mListView = (ListView) mRootView.findViewById(R.id.rms_picker_template_listview);
	/**
	 * Flat list the adapter renders and the click handler indexes by position.
	 */
	private ArrayList<ProtectionTemplate> mItems = new ArrayList<ProtectionTemplate>();
	private ArrayList<ProtectionTemplate> mTemplates;
	/**
	 * Stays null until loadCustomPolicies runs, so showPolicy and replacePolicy depend on a prior
	 * pick call.
	 */
	private ArrayList<ProtectionTemplate> mCustomPolicies;
	private ProtectionTemplate mNoneItem;
	private ProtectionTemplate mDefaultItem;
	private ProtectionTemplate mOfficeTitleItem;
	private ProtectionTemplate mCustomTitleItem;
	/**
	 * Entry drawn in yellow. confirmSelection compares a tapped row with it.
	 */
	private ProtectionTemplate mSelectedItem;
	
	/**
	 * Created empty at construction. It shows rows only after buildItems fills mItems.
	 */
	private ItemAdapter mAdapter = new ItemAdapter();
	
	private ResultCallback<RMS_PolicyPickerResult> mCallback;
	private PickerCallback mListener;
	// Member variables end
	
	void buildItems() {
		// mNoneItem holds the create-custom row and mDefaultItem the no-protection row. The title
		// rows are rebuilt on every call, so the references used by showPolicy and removePolicy
		// always match the current list.
		mNoneItem = ProtectionTemplate.createCustomPermissions(mContext);
		mDefaultItem = ProtectionTemplate.noProtection(mContext);
		mOfficeTitleItem = ProtectionTemplate.title(
				AppResource.getAppStringRes("rms_picker_template_list_office_title", R.string.rms_picker_template_list_office_title));
		mCustomTitleItem = ProtectionTemplate.title(
				AppResource.getAppStringRes("rms_picker_template_list_custom_title", R.string.rms_picker_template_list_custom_title));
		
		// Row order is fixed: no-protection, create-custom, office title, templates, then the
		// custom title and policies only when at least one policy is saved.
		mItems.clear();
		mItems.add(mDefaultItem);
		mItems.add(mNoneItem);
		mItems.add(mOfficeTitleItem);
		mItems.addAll(mTemplates);
		
		if (mCustomPolicies.size() != 0) {
			mItems.add(mCustomTitleItem);
			mItems.addAll(mCustomPolicies);
		}
		
		// Without a preselection the no-protection row becomes the highlighted one.
		if (mSelectedItem == null) {
			mSelectedItem = mDefaultItem;
		}
	}
	
	private void loadCustomPolicies() {
		mCustomPolicies = ProtectionTemplate.ofPolicies(RmsTemplateManager.getInstance().getPolicies());
	}
	
	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		public ProtectionTemplate getItemAt(int position) {
			return mItems.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, so the click handler can index mItems by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled row views keep their looked-up children in a ViewHolder tag, so the lookups
			// run once per inflated view.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = View.inflate(mContext, AppResource.resolveResourceId(AppResource.R2.layout,
						"_30700_rms_picker_template_listview_item", R.layout._30700_rms_picker_template_listview_item), null);
				holder.nameText = (TextView) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_name", R.id.rms_picker_template_item_name));
				holder.nameLayout = (RelativeLayout) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_name_rootlayout", R.id.rms_picker_template_item_name_rootlayout));
				holder.descriptionText = (TextView) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_description", R.id.rms_picker_template_item_description));
				holder.infoButton = (ImageView) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_info", R.id.rms_picker_template_info));
				holder.menuButton = (ImageView) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_menu_item", R.id.rms_picker_template_menu_item));
				holder.menuLayout = (LinearLayout) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_menu_layout", R.id.rms_picker_template_menu_layout));
				holder.deleteLayout = (LinearLayout) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_delete_layout", R.id.rms_picker_template_item_delete_layout));
				holder.editLayout = (LinearLayout) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_edit_layout", R.id.rms_picker_template_item_edit_layout));
				holder.openInfoLayout = (LinearLayout) convertView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
						"rms_picker_template_item_openinfo_layout", R.id.rms_picker_template_item_biginfo_layout));
				holder.cuttingLine = convertView
						.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
								"rms_picker_template_item_cutting_line", R.id.rms_picker_template_item_cutting_line));
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ProtectionTemplate item = getItemAt(position);
			holder.nameText.setText(item.getName());
			holder.descriptionText.setText(item.getDescription());
			holder.descriptionText.setTextColor(AppResource.getColor2("ui_color_grey_ff9a9a9a", R.color.ui_color_grey_ff9a9a9a));
			// The default background is set for every row because a recycled view may have held a
			// title and kept its white background.
			convertView.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
			
			// Title rows hide every control and return early, so the highlight, flag and listener
			// steps below are skipped for them.
			if (item.isTitle()) {
				holder.nameText.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
				holder.menuLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				holder.menuButton.setVisibility(View.GONE);
				holder.descriptionText.setVisibility(View.GONE);
				holder.cuttingLine.setVisibility(View.GONE);
				convertView.setClickable(false);
				convertView.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
				
				return convertView;
			} else if (item.isNoProtection() || item.isCreateCustom()) {
				holder.menuLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				holder.menuButton.setVisibility(View.GONE);
				holder.descriptionText.setVisibility(View.GONE);
				holder.cuttingLine.setVisibility(View.VISIBLE);
			}
			
			// Each row kind sets every control's visibility because recycled views keep the
			// visibility from the row they last showed.
			if (item.isRealPolicy()) {
				holder.menuLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.VISIBLE);
				holder.menuButton.setVisibility(View.GONE);
				holder.descriptionText.setVisibility(View.GONE);
				holder.cuttingLine.setVisibility(View.VISIBLE);
			}
			
			if (item.isSavedCustom()) {
				holder.menuLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				holder.menuButton.setVisibility(View.VISIBLE);
				holder.descriptionText.setVisibility(View.GONE);
				holder.cuttingLine.setVisibility(View.VISIBLE);
			}
			
			// The create-custom row is also highlighted when the selected entry's name equals the
			// literal "Restricted Access".
			if (item.isSameTemplate(mSelectedItem)) {
				holder.nameText.setTextColor(AppResource.getColor2("ui_color_yellow_ffffba00", R.color.ui_color_yellow_ffffba00));
			} else {
				if ( mSelectedItem != null && 
					 item.isCreateCustom() && 
					 "Restricted Access".equals(mSelectedItem.getName())) {
					holder.nameText.setTextColor(AppResource.getColor2("ui_color_yellow_ffffba00", R.color.ui_color_yellow_ffffba00));
				}
				else {
					holder.nameText.setTextColor(AppResource.getColor2("ui_color_grey_ff212121", R.color.ui_color_grey_ff212121));
				}
			}
			
			// The selected and locked flags are applied last, so they override the description and
			// menu visibility set by the row kind.
			if (item.selected) {
				holder.descriptionText.setVisibility(View.VISIBLE);
			} else {
				holder.descriptionText.setVisibility(View.GONE);
			}
			
			if (item.locked) {
				holder.menuLayout.setVisibility(View.VISIBLE);
			} else {
				holder.menuLayout.setVisibility(View.GONE);
			}
			
			// Listeners are attached on every bind so that they capture this position's item and
			// not the one the recycled view last showed. Each one returns early when AppUtil
			// reports a repeated click.
			holder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}
					
					expandInfo(item);
				}
			});
			
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}
					
					expandMenu(item);
				}
			});
			
			holder.editLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}
					
					editPolicy(item);
				}
			});
			
			holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}
					
					removePolicy(item);
				}
			});
			
			holder.openInfoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()) {
						return;
					}
					
					// Clearing locked swaps the open menu for the expanded description on the same
					// row.
					item.locked = false;
					expandInfo(item);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Clearing the flag on every row first leaves exactly one expanded row. expandMenu follows
		 * the same pattern for the menu.
		 */
		private void expandInfo(ProtectionTemplate item) {
			for (int i = 0; i < mItems.size(); i++) {
				ProtectionTemplate item2 = mItems.get(i);
				item2.selected = false;
			}
			item.selected = true;
			
			this.notifyDataSetChanged();
		}
		
		private void expandMenu(ProtectionTemplate item) {
			for (int i = 0; i < mItems.size(); i++) {
				ProtectionTemplate item2 = mItems.get(i);
				item2.locked = false;	
			}
			item.locked = true;
			
			this.notifyDataSetChanged();
		}
	}
	
	static class ViewHolder
	{
		TextView nameText;
		RelativeLayout nameLayout;
		TextView descriptionText;
		ImageView infoButton;
		ImageView menuButton;
		LinearLayout menuLayout;
		LinearLayout editLayout;
		LinearLayout deleteLayout;
		LinearLayout openInfoLayout;
		View cuttingLine;
	}
	
	/**
	 * The custom title is dropped along with the last policy, so an empty section never shows.
	 * RmsTemplateManager is passed the removed policy with null as the second argument.
	 */
	private void removePolicy(ProtectionTemplate item) {
		item.locked = false;
		item.selected = false;
		mCustomPolicies.remove(item);
		mItems.remove(item);
		if (mCustomPolicies.size() == 0) {
			mItems.remove(mCustomTitleItem);
		}
		
		RmsTemplateManager.getInstance().refreshPolicy(item.policy, null);
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only the flags are cleared. The row stays in the list until the listener reports back, for
	 * example through replacePolicy.
	 */
	private void editPolicy(ProtectionTemplate item) {
		item.locked = false;
		item.selected = false;
		
		mListener.onSelect(item.policy);
	}
	
	private void confirmSelection(ProtectionTemplate template) {
		// Tapping the entry that is already selected does nothing: the picker is not dismissed and
		// no result is sent.
		if (template.isSameTemplate(mSelectedItem)) {
			// Don't confirm if the selected item already points to the same policy
			return;
		}
		mListener.onDismiss();
		
		// A saved custom policy is reported as Custom with its policy. The no-protection row is
		// reported as Template with both fields null. Any other row is reported as Template with
		// its template.
		RMS_PolicyPickerResult r = new RMS_PolicyPickerResult();
		if (template.isSavedCustom()) {
			r.template = null;
			r.policy = template.policy;
			r.type = RMS_PolicyPickerResult.PolicyPickerResultType.Custom;
		} else if (template.isNoProtection()) {
			r.template = null;
			r.policy = null;
			r.type = RMS_PolicyPickerResult.PolicyPickerResultType.Template;
		} else {
			r.template = template.template;
			r.policy = null;
			r.type = RMS_PolicyPickerResult.PolicyPickerResultType.Template;
		}
		
		mCallback.onResult(r);
	}
	
	private void setupItemClick() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are taken from mItems by list position, which matches the adapter's
				// positions and ids.
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				ProtectionTemplate item = mItems.get(position);
				// The create-custom row goes to onConfirm instead of producing a result. Rows
				// whose kind is 2 ignore taps.
				if (item.isCreateCustom()) {
					mListener.onConfirm();
				} else if (item.kind == 2) {
					return;
				} else {
					// Dismiss menu
					boolean needNotifyListener = false;
					// A tap while any edit/delete menu is open only closes the menus. For example,
					// with c1's menu open, tapping a template row closes that menu, and a second
					// tap on the row confirms it.
					for (Iterator<ProtectionTemplate> i = mItems.iterator(); i.hasNext();) {
						ProtectionTemplate item2 = i.next();
						if (item2.locked) {
							needNotifyListener = true;
							item2.locked = false;
						}
					}
					
					if (needNotifyListener) {
						mAdapter.notifyDataSetChanged();
					} else {
						confirmSelection(item);
					}
				}
			}
		});
	}
}
