/*
 * Edits who may use a rights-managed template, as three expandable groups shown in an
 * ExpandableListView: options of type 1, 2 and 4, built over readUsers, changeUsers and
 * fullControlUsers. applyPolicy refills the lists from a PolicyDescriptor through
 * RmsTemplateManager. A tap on a group header opens AddUserDialog, whose OK button feeds moveUser.
 * A child's close button or a header's anyone button edits a group's choices directly. Each path
 * ends with notifyDataSetChanged, so the adapter redraws from each group's choices.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.security.rms.RmsUtils;
import com.ralderia.view.dialog.CommonDialog;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class AddUsersView implements PolicyPanel{
    private Context context;
    private View view;
    private ExpandableListView listView;
    private UserListAdapter adapter;

    /**
     * Groups in display order: index 0 is the type-1 option over readUsers, index 1 the type-2
     * option over changeUsers and index 2 the type-4 option over fullControlUsers. applyPolicy
     * relies on these indexes.
     */
    private ArrayList<TemplateOption> groups;
    /**
     * Entries are addresses or the markers ANYONE and OWNER. When moveUser places an address in
     * one list, it removes that address from the other two.
     */
    private ArrayList<String> readUsers;
    private ArrayList<String> changeUsers;
    private ArrayList<String> fullControlUsers;

    public AddUsersView(){
    	context= AppCore.getInstance().getHomeModule().getContext();
    	view = View.inflate(context, R.layout._30700_rms_create_template_adduser_listview_layout, null);
    	// initGroups must come first, because initListView sets the adapter, which at once asks
    	// groups for counts and children.
    	initGroups();
        initListView();
    }

    //implement PolicyPanel
	@Override
	public void applyPolicy(PolicyDescriptor policy) {
		// A null policy resets to the default: no read or change entries, only the OWNER marker
		// under full control, and the first two groups enabled so users can be added again.
		if (policy == null) {
			readUsers.clear();
			changeUsers.clear();
			fullControlUsers.clear();
			fullControlUsers.add("OWNER");
			groups.get(0).enabled = true;
			groups.get(1).enabled = true;
			adapter.notifyDataSetChanged();
		} else {
			readUsers.clear();
			// The lists are cleared and refilled in place rather than replaced, so the references
			// this class holds stay valid for moveUser's identity checks.
			readUsers.addAll(RmsTemplateManager.getInstance().getNames(policy));
			changeUsers.clear();
			changeUsers.addAll(RmsTemplateManager.getInstance().getValues(policy));
			fullControlUsers.clear();
			fullControlUsers.addAll(RmsTemplateManager.getInstance().getChoices(policy));
			if (readUsers.contains("ANYONE")) {
				groups.get(0).enabled = false;
			} else {
				groups.get(0).enabled = true;
			}
			if (changeUsers.contains("ANYONE")) {
				groups.get(1).enabled = false;
			} else {
				groups.get(1).enabled = true;
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(){
		return view;
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes what this panel
	 * shows.
	 */
	@Override
	public ArrayList<TemplateOption> getOptions(){
		return groups;
	}
	//end implement

	private void initGroups(){
		groups = new ArrayList<TemplateOption>();
		readUsers = new ArrayList<String>();
		changeUsers = new ArrayList<String>();
		fullControlUsers = new ArrayList<String>();
		groups.add(new TemplateOption(AppResource.getAppStringRes("rms_create_template_read_name", R.string.rms_create_template_read_name),
		        AppResource.getAppStringRes("rms_create_template_read_description", R.string.rms_create_template_read_description),
				readUsers, 1));

		groups.add(new TemplateOption(AppResource.getAppStringRes("rms_create_template_change_name", R.string.rms_create_template_change_name),
				AppResource.getAppStringRes("rms_create_template_change_description", R.string.rms_create_template_change_description),
				changeUsers, 2));

		// The full-control option gets an empty description. OWNER is added to its list after the
		// option is built, so a fresh panel starts with the owner listed.
		groups.add(new TemplateOption(AppResource.getAppStringRes("rms_create_template_full_control_name", R.string.rms_create_template_full_control_name),
				"", fullControlUsers, 4));
		fullControlUsers.add("OWNER");
	}

	private void initListView(){
	     listView=(ExpandableListView)view.findViewById(R.id.rms_create_template_adduser_listview);
	     // Hiding the indicator removes the expand arrow. All groups are expanded below, and
	     // header taps are consumed, so the groups stay open.
	     listView.setGroupIndicator(null);
	     adapter=new UserListAdapter();
	     listView.setAdapter(adapter);
	     for(int i=0;i<adapter.getGroupCount();i++){
	          listView.expandGroup(i);
	     }
	     initGroupClickListener();
	}

	private void initGroupClickListener(){
	     listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

	          @Override
	          public boolean onGroupClick(ExpandableListView parentView, View groupView,
	                    final int groupPosition, long groupId) {

	               // Disabled groups ignore the tap. Returning true for every tap consumes it, so
	               // the list never collapses or expands the group itself.
	               if(groups.get(groupPosition).enabled){
	                    new AddUserDialog(context, groups.get(groupPosition).choices).show();
	               }
	               return true;
	          }
	     });
	}

	private void moveUser(String email, ArrayList<String> group){

		if (email.equals(RmsUtils.getAppStoredValue())) {
			return;
		}

		if (group == readUsers) {
			// The contains check keeps a list free of duplicates when the same address is entered
			// twice.
			if (!readUsers.contains(email))
				readUsers.add(email);
			if (changeUsers.contains(email))
				changeUsers.remove(email);
			if (fullControlUsers.contains(email))
				fullControlUsers.remove(email);
		} else if (group == changeUsers) {
			if (!changeUsers.contains(email))
				changeUsers.add(email);
			if (readUsers.contains(email))
				readUsers.remove(email);
			if (fullControlUsers.contains(email))
				fullControlUsers.remove(email);
		} else if (group == fullControlUsers) {
			if (!fullControlUsers.contains(email))
				fullControlUsers.add(email);
			if (readUsers.contains(email))
				readUsers.remove(email);
			if (changeUsers.contains(email))
				changeUsers.remove(email);
		}
		adapter.notifyDataSetChanged();
	}

	class UserListAdapter extends BaseExpandableListAdapter{

	    //implement BaseExpandableListAdapter
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	         return groups.get(groupPosition).choices.get(childPosition);
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	         // Child ids are positions within the group, not tied to the entry, so they shift when
	         // an entry is removed.
	         return childPosition;
	    }

	    @Override
	    public View getChildView(final int groupPosition, final int childPosition,
	              boolean isLastChild, View convertView, ViewGroup parent) {
		     final String choice;
	         ChildViewHolder holder;

	         // View-holder reuse: a recycled row keeps its holder in its tag, so the subview
	         // lookups run only when a row is first inflated.
	         if (convertView == null) {
	        	 convertView = View.inflate(context, AppResource.resolveResourceId(
	     					 AppResource.R2.layout, "_30700_rms_create_template_adduser_list_child_item", R.layout._30700_rms_create_template_adduser_list_child_item), null);
	        	 holder = new ChildViewHolder();
	        	 holder.emailView = (TextView)convertView.findViewById(AppResource.resolveResourceId(
	     					 AppResource.R2.id, "rms_create_template_add_users_child_email",R.id.rms_create_template_add_users_child_email));
	        	 holder.closeView = (ImageView)convertView.findViewById(AppResource.resolveResourceId(
	     					 AppResource.R2.id, "rms_create_template_add_users_child_close", R.id.rms_create_template_add_users_child_close));
	        	 convertView.setTag(holder);
	          } else {
	        	 holder=(ChildViewHolder)convertView.getTag();
	          }

	          // choice is captured final for the close listener below, which removes this exact
	          // string by equality rather than by position.
	          choice = groups.get(groupPosition).choices.get(childPosition);
	          // Markers are shown by meaning. ANYONE shows as a localized label. OWNER shows as
	          // the stored user value when that is non-empty, otherwise as the literal OWNER. Any
	          // other entry shows as is.
	          if(groups.get(groupPosition).choices.get(childPosition).equals("ANYONE")){
	        	   holder.emailView.setText(AppResource.getAppStringRes("rms_create_template_add_user_anyone", R.string.rms_create_template_add_user_anyone));
	          }else if(groups.get(groupPosition).choices.get(childPosition).equals("OWNER")){
	        	   //Show the stored user value in place of "OWNER" when there is one
	        	   if(!AppUtil.isEmpty(RmsUtils.getAppStoredValue()))
	        		   holder.emailView.setText(RmsUtils.getAppStoredValue());
	        	   else
	        		   holder.emailView.setText(choice);
	          }else{
	        	   holder.emailView.setText(choice);
	          }

	          // Close-button rules: in the type-four group, the owner cannot be removed, whether
	          // it appears as the OWNER marker or as the stored value. The type-1 ANYONE row
	          // cannot be removed while changeUsers also holds ANYONE. Every other row can be
	          // removed.
	          if (groups.get(groupPosition).isTypeFour()) {
	        	  if (choice.equals(RmsUtils.getAppStoredValue()) || choice.equals("OWNER"))
	        	   	  holder.closeView.setVisibility(View.GONE);
	        	  else
	        		  holder.closeView.setVisibility(View.VISIBLE);
	          } else if (groups.get(groupPosition).choices.get(childPosition).equals("ANYONE")&& groups.get(groupPosition).type == 1) {
	        	   if(changeUsers.contains("ANYONE"))
	        		   holder.closeView.setVisibility(View.GONE);
	        	   else
	        		   holder.closeView.setVisibility(View.VISIBLE);
	        	} else {
	        		holder.closeView.setVisibility(View.VISIBLE);
	          }

	          // The listener is set on every bind because a recycled row still carries the
	          // previous row's listener. Removing an entry re-enables the group, so after ANYONE
	          // is dropped the header accepts new addresses again.
	          holder.closeView.setOnClickListener(new View.OnClickListener() {

	              @Override
	              public void onClick(View clickedView) {
	                   groups.get(groupPosition).choices.remove(choice);
	                   groups.get(groupPosition).enabled = true;
	                   notifyDataSetChanged();
	              }
	          });
	          return convertView;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	          return true;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	          return groups.get(groupPosition).choices.size();
	    }

	    @Override
	    public int getGroupCount() {
	          return groups.size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	          return getGroupItem(groupPosition);
	    }

	    public TemplateOption getGroupItem(int groupPosition){
	         return groups.get(groupPosition);
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	          // Group ids are the option types 1, 2 and 4 rather than positions.
	          return groups.get(groupPosition).type;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	              ViewGroup parent) {
	         GroupViewHolder holder;
	         final TemplateOption option;

	         if (convertView == null) {
	        	holder = new GroupViewHolder();
	        	convertView = View.inflate(context, AppResource.resolveResourceId(
      					 AppResource.R2.layout, "_30700_rms_create_template_adduser_list_group_item", R.layout._30700_rms_create_template_adduser_list_group_item), null);
	        	holder.nameView = (TextView)convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_add_users_group_name", R.id.rms_create_template_add_users_group_name));
	        	holder.descriptionView = (TextView)convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_add_users_group_description", R.id.rms_create_template_add_users_group_description));
	        	holder.anyoneView = (ImageView)convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_add_users_group_anyone", R.id.rms_create_template_add_users_group_anyone));
	        	holder.textLayout = convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_add_users_group_textlayout", R.id.rms_create_template_add_users_group_textlayout));
	        	holder.divider = convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_add_users_group_divide", R.id.rms_create_template_add_users_group_divide));
	        	holder.underline = convertView.findViewById(AppResource.resolveResourceId(
      					 AppResource.R2.id, "rms_create_template_adduser_group_underline", R.id.rms_create_template_adduser_group_underline));
                convertView.setTag(holder);
	         } else {
	        	holder=(GroupViewHolder)convertView.getTag();
	         }

	         option = getGroupItem(groupPosition);
	         holder.nameView.setText(option.name);
	         holder.descriptionView.setText(option.description);

	         // The type-four group hides its anyone button and divider, so full control cannot be
	         // granted to ANYONE from this header.
	         if(option.isTypeFour()){
	        	holder.divider.setVisibility(View.GONE);
	            holder.anyoneView.setVisibility(View.GONE);
	         }else{
	            holder.divider.setVisibility(View.VISIBLE);
	            holder.anyoneView.setVisibility(View.VISIBLE);
	         }

	         // A disabled group is greyed, its anyone button and text area are disabled, and its
	         // selector background is replaced by plain white, so it shows no press feedback.
	         if(option.enabled){
	        	 holder.nameView.setTextColor(AppResource.getColor2("ui_color_grey_ff212121", R.color.ui_color_grey_ff212121));
	        	 holder.anyoneView.setEnabled(true);
	             holder.textLayout.setEnabled(true);
	        	 holder.textLayout.setBackgroundResource(AppResource.resolveResourceId(
		     					 AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
	         }else{
	        	 holder.nameView.setTextColor(AppResource.getColor2("ui_color_grey_ff9a9a9a", R.color.ui_color_grey_ff9a9a9a));
	        	 holder.anyoneView.setEnabled(false);
	             holder.textLayout.setEnabled(false);
	        	 holder.textLayout.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
	         }

	         // Granting ANYONE replaces every entry in the group with the single marker and
	         // disables the group. That blocks the add dialog until the marker is removed with its
	         // close button.
	         holder.anyoneView.setOnClickListener(new View.OnClickListener() {

	              @Override
	              public void onClick(View paramView) {
	                   option.choices.clear();
	                   option.choices.add("ANYONE");
	                   option.enabled = false;

		               // List.equals compares contents, and option.choices is now exactly
		               // [ANYONE]. So this branch runs when changeUsers holds just that one entry.
		               // The first group whose list content-equals readUsers is then also reset to
		               // ANYONE and disabled.
		               if(option.choices.equals(changeUsers)){
		        		     for(TemplateOption group : groups){
		        		    	 if(group.choices.equals(readUsers)){
		                    		 group.choices.clear();
		                    		 group.choices.add("ANYONE");
		                    		 group.enabled = false;
		                    		 break;
		        		     	}
		        		     }
	        	 	   }
	                   notifyDataSetChanged();
	              }
	         });
	         return convertView;
	    }

	    @Override
	    public boolean hasStableIds() {
	          return false;
	    }
	}

	class AddUserDialog extends CommonDialog{

    	/**
    	 * users is the list of the tapped group. moveUser matches it by identity against the three
    	 * backing lists.
    	 */
    	public AddUserDialog(Context context, final ArrayList<String> users) {
			super(context);
			titleView.setText(AppResource.getAppStringRes("rms_create_template_add_user_dialog_title", R.string.rms_create_template_add_user_dialog_title));
			getPromptView().setText(AppResource.getAppStringRes("rms_create_template_add_user_dialog_prompt", R.string.rms_create_template_add_user_dialog_prompt));
			setInputVisible(true);
			getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			getOkButton().setEnabled(false);
			getOkButton().setOnClickListener(new View.OnClickListener(){
			   @Override
			   public void onClick(View paramView) {
				   // Ignores a tap that AppUtil reports as a repeated click.
				   if(AppUtil.isRepeatedClick())
					   return;
				   // The input text goes to moveUser as typed, with no trimming.
				   moveUser(getInputView().getText().toString(), users);
				   dismiss();
			   }
			});
		}
	}

    /**
     * Caches a group row's subviews in the row's tag, so rebinding skips findViewById.
     */
    static class GroupViewHolder{
		TextView nameView, descriptionView;
		ImageView anyoneView;
		View textLayout, divider, underline;
	}

    static class ChildViewHolder{
    	TextView emailView;
    	ImageView closeView;
	}
}
