/*
 * Binds a list of ItemHolder entries to grid rows. For each position, getView reuses or inflates a
 * pad or phone layout, finds its child views through ViewFinder, and then sets every visibility
 * explicitly so that recycled rows drop the previous item's state. Group markers and blank names
 * hide the item body, typed entries get bundled drawables, and other entries load a skin-dependent
 * remote icon through Glide. The VIP entry also rewrites its own sub-name from the connected
 * account's VIP flag and validity time before the text fields are filled.
 */
package com.ralderia.module.connectpdf.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.application.ItemHolder;
import com.ralderia.home.application.ViewFinder;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.List;

/**
 * Adapter for the application grid items.
 */
@SuppressLint("NewApi")
public class AppGridAdapter extends BaseAdapter
{
    private List<ItemHolder> items;
    private LayoutInflater   inflater;
    private Context          context;

    public AppGridAdapter(Context context, List<ItemHolder> items)
    {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        // Returns zero for a null list, so the grid shows no rows instead of failing.
        if (items != null)
        {
            if (items != null)
            {
                if (items != null)
                {
                    return items.size();
                }
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        // A null list returns null; a position outside the list throws from List.get.
        if (items != null)
        {
            if (items != null)
            {
                if (items != null)
                {
                    return items.get(position);
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id refers to a different item once the list changes.
        return position;
    }

    /**
     * Swaps the list reference without notifying the grid, so callers must call
     * notifyDataSetChanged for the rows to rebind.
     */
    public void setItems(List<ItemHolder> items)
    {
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // Recycled views keep whichever layout they were first inflated with; the pad or phone
        // choice is made only when a new view is inflated.
        if (convertView != null)
        {
            view = convertView;
        }
        else
        {
        	if(AppCore.getInstance().getDisplay().isPad()){
        		view = View.inflate(context,R.layout._71000_application_griditem_pad, null);
        	}else{
        		view = View.inflate(context,R.layout._71000_application_griditem_phone, null);
        	}
            
        }
        ImageView fbItemIcon = (ImageView) ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_fb_item_icon);
        TextView fbItemName = (TextView) ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_fb_item_name);
        TextView fbItemSuBName = (TextView) ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_fb_item_subname);
        ImageView hotItemIcon = (ImageView) ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_hot_item_icon);
        View groupLayoutTopMarginView = ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_top_view);
        groupLayoutTopMarginView.setClickable(false);
        View dividerIcon = ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_divider_line);
        dividerIcon.setClickable(false);
        View dividerIcon1 = ViewFinder.findViewCached(view,
                R.id._71000_application_griditem_divider_line1);
        groupLayoutTopMarginView.setClickable(false);
        RelativeLayout fbItemLayout = (RelativeLayout) ViewFinder.findViewCached(
                view, R.id._71000_application_griditem_fb_item_common_layout);

        // The cast and the calls below need a non-null ItemHolder with a non-null item at this
        // position.
        ItemHolder holder = (ItemHolder) getItem(position);
        if (holder.getItem().isHot())
            hotItemIcon.setVisibility(View.VISIBLE);
        else
            hotItemIcon.setVisibility(View.GONE);
        
        // Only the last row shows the second divider; with five items, that is position 4.
        if (position == items.size()-1)
            dividerIcon1.setVisibility(View.VISIBLE);
        else
            dividerIcon1.setVisibility(View.GONE);

        // A name of isgroup marks a group separator, which shows the top spacer and hides the item
        // body, while an empty name hides both. Every branch sets all three views, so a recycled
        // row never keeps an earlier row's state.
        if (StringUtil2.isEmpty(holder.getItem().getName())
                || "isgroup".equals(holder.getItem().getName()))
        {
            if ("isgroup".equals(holder.getItem().getName()))
            {
                view.setVisibility(View.GONE);
                groupLayoutTopMarginView.setVisibility(View.VISIBLE);
                groupLayoutTopMarginView.setClickable(false);
                fbItemLayout.setVisibility(View.GONE);
            }
            else
            {
                view.setVisibility(View.GONE);
                groupLayoutTopMarginView.setVisibility(View.GONE);
                groupLayoutTopMarginView.setClickable(false);
                fbItemLayout.setVisibility(View.GONE);
            }
        }
        else
        {

            view.setVisibility(View.VISIBLE);
            groupLayoutTopMarginView.setVisibility(View.GONE);
            groupLayoutTopMarginView.setClickable(false);
            fbItemLayout.setVisibility(View.VISIBLE);
        }
        // This per-holder flag controls the main divider independently of the last-row divider
        // above.
        if (holder.hideDivider)
        {
            dividerIcon.setVisibility(View.GONE);
        }
        else
        {
            dividerIcon.setVisibility(View.VISIBLE);
        }
    	// Typed entries use bundled drawables. Integer.valueOf selects Glide's resource-id load
    	// overload, and the default icon shows until the load finishes.
    	if (ForceUpdateType.SETTING == holder.getItem()
				.getType())
		{
    		Glide.with(context).load(Integer.valueOf(R.drawable._72000_newlogin_mine_setting_icon))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);
		}
    	else if (ForceUpdateType.HELP == holder.getItem()
				.getType())
		{
    		Glide.with(context).load(Integer.valueOf(R.drawable._72000_newlogin_mine_help_icon))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);
		}
    	else if (ForceUpdateType.MANAGER == holder.getItem()
				.getType())
		{
    		Glide.with(context).load(Integer.valueOf(R.drawable._82000_foxitcloud_mine_manager_icon))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);
		}
    	else if (ForceUpdateType.TRANSFER_HISTORY == holder.getItem()
				.getType())
		{
    		Glide.with(context).load(Integer.valueOf(R.drawable._84000_fx_transfer_history_icon))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);
		}
    	else if (ForceUpdateType.INVITE_FRIEND == holder.getItem()
				.getType())
		{
    		Glide.with(context).load(Integer.valueOf(R.drawable.icon_invite_friend))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);
		}
    	else if (ForceUpdateType.VIP == holder.getItem().getType()){
    		Glide.with(context).load(Integer.valueOf(R.drawable._81000_zaltero_vip_icon))
    		.placeholder(R.drawable._72000_newlogin_application_default_icon).into(fbItemIcon);

    		// The sub-name is written back into the item model, so it is rebuilt on every bind of
    		// this row and stays on the item afterwards.
    		if(AppCore.getInstance().getConnectAccount().isVipUser()){
            	try{
            		// Keeps the text before the first space of the validity time and appends the
            		// expiry suffix. A value of x y gives x followed by the suffix, and an empty
            		// value gives the suffix alone.
            		holder.getItem().setSubName(AppCore.getInstance().getConnectAccount().getValidTime().split(" ")[0]+"到期");
                }catch (Exception e) {
                	// Any failure, such as a null validity time, sets the sub-name to a single
                	// space instead.
                	LogUtil.log("Exception","报错啦1！！！"+getClass()+e.getMessage());
    				holder.getItem().setSubName(" ");
    			}
            }else{
            	// Non-VIP users see a fixed tip string from the application context instead of an
            	// expiry value.
            	holder.getItem().setSubName(AppCore.getInstance().getAppContext()
        				.getString(R.string.string_zaltero_not_vip_tip));

            }
    	
    	}
    	else
        {

            // icon url depends on the current skin
            switch (AppCore.getInstance().getDisplay().getSkinType())
            {
                // Skin types 1 to 6 select the grey, blue, brown, green, purple and red icon URLs
                // in turn. An empty URL skips the load, leaving whatever image the view already
                // holds.
                case 1:
                    if (StringUtil2.isNotEmpty(holder.getItem().getGreyIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getGreyIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                case 2:
                    if (StringUtil2.isNotEmpty(holder.getItem().getBlueIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getBlueIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                case 3:
                    if (StringUtil2.isNotEmpty(holder.getItem().getBrownIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getBrownIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                case 4:
                    if (StringUtil2.isNotEmpty(holder.getItem().getGreenIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getGreenIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                case 5:
                    if (StringUtil2.isNotEmpty(holder.getItem().getPurpleIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getPurpleIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                case 6:
                    if (StringUtil2.isNotEmpty(holder.getItem().getRedIconUrl()))
                        Glide.with(context)
                                .load(holder.getItem().getRedIconUrl())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(fbItemIcon);
                    break;
                // Other skin types load no icon.
                default:
                    break;
            }
        }
    	
        // The texts are set last, so the sub-name written by the VIP branch is the one displayed.
        fbItemName.setText(holder.getItem().getName());
        fbItemSuBName.setText(holder.getItem().getSubName());
        return view;
    }

}
