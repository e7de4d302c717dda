/*
 * Hosts the create-template screen as two tabs, an add-users panel and a more-options panel, and
 * swaps one panel at a time into contentLayout. The constructor inflates the page and finds the
 * content area. initPages then looks up the tab views, builds both panels and binds tab clicks.
 * Only after that does showTab(1) show the users tab, because showTab needs the underline views
 * and the panels. setPolicy keeps the descriptor's name and description and pushes the same
 * descriptor to both panels.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.readdle.PDFExpert5.R;

public class TemplatePageView implements TemplateHost{

	/**
	 * 1 for the add-users tab, 2 for more options. Tab clicks compare against it to skip redrawing
	 * the visible tab.
	 */
	private int currentTab;
    private PolicyPanel addUsersPage;
    private PermissionPanel moreOptionsPage;

    //views from _30700_rms_create_template_pageview_layout
    private TextView addUsersTab, moreOptionsTab;
    private View tabLayout, shadow;
    private View addUsersUnderline, moreOptionsUnderline;
    private RelativeLayout contentLayout;

	private Context context;
	private View view;
	private String policyName, policyDescription;
	/**
	 * Null until a descriptor is set; isEnabled reports whether one is held.
	 */
	private PolicyDescriptor policy;

	public TemplatePageView() {
		context = AppCore.getInstance().getHomeModule().getContext();
	    view = View.inflate(context, AppResource.resolveResourceId(
				 AppResource.R2.id, "_30700_rms_create_template_pageview_layout", R.layout._30700_rms_create_template_pageview_layout), null);
	    contentLayout = (RelativeLayout)view.findViewById(AppResource.resolveResourceId(
	  			 AppResource.R2.id, "rms_create_template_content_layout", R.id.rms_create_template_content_layout));
		initPages();
	    showTab(1);
	}

	//implement TemplateHost
    @Override
    public void setPolicy(PolicyDescriptor policyDesc) {
        // A null descriptor clears name and description, and both panels receive null too. That
        // resets the users panel to its OWNER-only default.
        if (policyDesc == null) {
            policyName = null;
            policyDescription = null;
        } else {
            policyName = policyDesc.getName();
            policyDescription = policyDesc.getDescription();
        }
        policy = policyDesc;
        addUsersPage.applyPolicy(policyDesc);
        moreOptionsPage.setPolicy(policyDesc);
    }

    @Override
    public PolicyDescriptor createPolicy(String name, String description) {
        // Delegates entirely and changes no state here, so policy keeps its value until setPolicy
        // is called.
        return RmsTemplateManager.getInstance().createPolicy(name, description, this);
    }

    /**
     * Only one panel view is attached at a time. removeAllViews detaches the current panel before
     * the other is added, since a view can have only one parent. An index other than 1 or 2
     * changes no views but is still stored in currentTab.
     */
    public void showTab(int idx) {
        if (idx == 1) {
        	addUsersUnderline.setVisibility(View.VISIBLE);
        	moreOptionsUnderline.setVisibility(View.INVISIBLE);
        	contentLayout.removeAllViews();
        	contentLayout.addView(addUsersPage.getView());
        } else if (idx == 2) {
        	addUsersUnderline.setVisibility(View.INVISIBLE);
        	moreOptionsUnderline.setVisibility(View.VISIBLE);
        	contentLayout.removeAllViews();
        	contentLayout.addView(moreOptionsPage.getView());
        }
        currentTab = idx;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * The picker panel is the add-users page, handed out through the PolicyPanel interface.
     */
    @Override
    public PolicyPanel getPickerPanel() {
        return addUsersPage;
    }

    @Override
    public PermissionPanel getPermissionPanel() {
        return moreOptionsPage;
    }

    /**
     * findViews must run before bindTabClicks, which sets listeners on the tab TextViews that
     * findViews fills in.
     */
    private void initPages() {
    	 findViews();
   	     addUsersPage = new AddUsersView();
         moreOptionsPage = new MoreOptionsPanel();
        bindTabClicks();
    }

    /**
     * Besides finding the views, colors the tabs by display style. The light style uses the
     * ui_color_blue_ff179cd8 resource for tab text and underlines over a white bar. The other
     * style uses ui_color_grey_fffafafa for text and underlines over a blue bar. The shadow is
     * shown in both.
     */
    private void findViews(){
    	tabLayout = view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_tab_layout", R.id.rms_create_template_tab_layout));
    	addUsersTab = (TextView)view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_add_users_textview",R.id.rms_create_template_add_users_textview));
    	moreOptionsTab = (TextView)view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_tab_more_options_textview", R.id.rms_create_template_tab_more_options_textview));
    	addUsersUnderline = view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_add_users_underline", R.id.rms_create_template_add_users_underline));
    	moreOptionsUnderline = view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_tab_more_options_underline", R.id.rms_create_template_tab_more_options_underline));
    	shadow = view.findViewById(AppResource.resolveResourceId(
   			 AppResource.R2.id, "rms_create_template_shadow", R.id.rms_create_template_shadow));
    	//Tab colors depend on the current style
		if (AppCore.getInstance().getDisplay().isLightTabStyle()) {
			addUsersTab.setTextColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
			moreOptionsTab.setTextColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
			addUsersUnderline.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
			moreOptionsUnderline.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
			tabLayout.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_white", R.color.ui_color_white)));
			shadow.setVisibility(View.VISIBLE);
		} else {
			addUsersTab.setTextColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
			moreOptionsTab.setTextColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
			addUsersUnderline.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
			moreOptionsUnderline.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
			tabLayout.setBackgroundColor(context.getResources().getColor(
					AppResource.resolveResourceId(AppResource.R2.color,
							"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
			shadow.setVisibility(View.VISIBLE);
		}
    }

    private void bindTabClicks() {
    	addUsersTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab already shown does nothing, which avoids removing and re-adding
				// the same panel.
				if (currentTab == 1) return;
					showTab(1);
			}
		});
    	moreOptionsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTab == 2) return;
					showTab(2);
			}
		});
    }

    @Override
    public boolean isEnabled() {
        // True exactly when a descriptor is held; setTitle and setDescription do not change this.
        return policy != null;
    }

    @Override
    public PolicyDescriptor getPolicy() {
        return policy;
    }

    @Override
    public String getTitle() {
        return policyName;
    }

    @Override
    public String getDescription() {
        return policyDescription;
    }

    /**
     * Changes only the local name; the descriptor returned by getPolicy is not touched.
     */
    @Override
    public void setTitle(String title) {
        policyName = title;
    }

    @Override
    public void setDescription(String description) {
    	policyDescription = description;
    }

    /**
     * Listener and template both go to the more-options panel only; the users panel takes neither.
     */
    @Override
    public void setListener(PolicyListener listener) {
        moreOptionsPage.setListener(listener);
    }

    @Override
    public void setTemplate(WatermarkTemplate template) {
    	moreOptionsPage.setTemplate(template);
    }

}
