/*
 * Adapts a list of ItemHolder entries to grid cells. getView reuses a recycled cell or inflates
 * the phone or pad layout, then fetches its child views through ViewFinder, which caches them in
 * the cell's tag. The item's title decides whether the cell is a normal entry, a group row or
 * hidden. Known ids get bundled icons through Glide, while other items load a remote icon chosen
 * by screen density. setItems only swaps the list, so a caller must still call
 * notifyDataSetChanged for the grid to redraw.
 */
package com.ralderia.home.application;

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
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.List;

@SuppressLint("NewApi")
public class HomeGridAdapter extends BaseAdapter
{
	/**
	 * May be null, which getCount treats as an empty list.
	 */
	private List<ItemHolder> items;
	private LayoutInflater inflater;
	private Context context;

	public HomeGridAdapter(Context context, List<ItemHolder> itemHolders)
	{
		this.items = itemHolders;
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 这算Inflater的固定写法吧
	}

	@Override
	public int getCount()
	{
		if (items == null || items == null || items == null)
			return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// With a list present, position must be within range or get throws
		// IndexOutOfBoundsException.
		if (items == null || items == null || items == null)
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is just the position, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A null convertView means nothing to recycle; the phone or pad layout is picked only at
		// inflation.
		if (convertView == null)
		{
			if (!AppCore.getInstance().getDisplay().isPad()) // phone
			{ // 缓存优化
				convertView = View.inflate(context,
						R.layout._71000_application_griditem_phone, null);
			} else
			{
				convertView = View.inflate(context,
						R.layout._71000_application_griditem_pad, null);
			}

		}
		// Every lookup goes through ViewFinder, which keeps a SparseArray in the cell's tag, so
		// nothing else may use that tag.
		ImageView icon = (ImageView) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_fb_item_icon);
		TextView name = (TextView) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_fb_item_name);
		TextView subname = (TextView) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_fb_item_subname);
		ImageView hot = (ImageView) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_hot_item_icon);
		View topView = (View) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_top_view);
		topView.setClickable(false);
		View divider = (View) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_divider_line);
		divider.setClickable(false);
		View divider1 = (View) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_divider_line1);
		topView.setClickable(false);
		RelativeLayout commonlayout = (RelativeLayout) ViewFinder.findViewCached(convertView,
				R.id._71000_application_griditem_fb_item_common_layout);
		// The list is non-null here, since the grid asks for views only while getCount is above
		// zero.
		ItemHolder itemHolder = (ItemHolder) getItem(position);

		// The hot badge is shown or hidden on every bind, since a recycled cell may still show it.
		if (itemHolder.getItem().isHot())
		{
			hot.setVisibility(View.VISIBLE);
		} else
		{
			hot.setVisibility(View.GONE);
		}

		// The second divider shows only on the final cell; with 5 items, only position 4 shows it.
		if (position == items.size() - 1)
		{
			divider1.setVisibility(View.VISIBLE);
		} else
		{
			divider1.setVisibility(View.GONE);
		}


		// Three cases: a non-empty title other than isgroup shows the entry; the title isgroup
		// hides the cell and its content but shows topView; a null or empty title hides all three.
		if (!StringUtil2.isEmpty(itemHolder.getItem().getTitle()) && !"isgroup".equals(itemHolder.getItem().getTitle()))
		{
			convertView.setVisibility(View.VISIBLE);
			topView.setVisibility(View.GONE);
			topView.setClickable(false);
			commonlayout.setVisibility(View.VISIBLE);

		} else
		{
			if ("isgroup".equals(itemHolder.getItem().getTitle()))
			{
				convertView.setVisibility(View.GONE);
				topView.setVisibility(View.VISIBLE);
				topView.setClickable(false);
				commonlayout.setVisibility(View.GONE);
			} else
			{
				convertView.setVisibility(View.GONE);
				topView.setVisibility(View.GONE);
				topView.setClickable(false);
				commonlayout.setVisibility(View.GONE);
			}

			// This runs after either non-entry branch and overrides topView: position 0 hides it
			// and any other position shows it, so an empty-title cell at position 3 ends with
			// topView visible inside a hidden cell.
			if (position == 0)
			{
				topView.setVisibility(View.GONE);
			} else
			{
				topView.setVisibility(View.VISIBLE);
			}
		}

		// hideDivider is set through ItemHolder.setLast or setHideDivider.
		if (itemHolder.hideDivider)
		{
			divider.setVisibility(View.GONE);
		} else
		{
			divider.setVisibility(View.VISIBLE);
		}

		// Ids matching a ForceUpdateType constant load a bundled drawable; any other id falls
		// through to the remote icon chosen by density.
		if (ForceUpdateType.SCAN_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable._72000_newlogin_application_scan_icon)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.WIFI_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable._72000_newlogin_application_wifi_icon)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.CLOUD_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable._72000_newlogin_application_cloud_icon)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.MIGU_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable._72000_newlogin_migu_icon)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.PHOTO2PDF_ID == itemHolder.getItem().getId())
		{
			// This icon also serves as its own placeholder.
			Glide.with(context).load(R.drawable._80000_application_photo2pdf_icon)
			.placeholder(R.drawable._80000_application_photo2pdf_icon)
			.into(icon);
		} else if (ForceUpdateType.MIGU_ALT_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable._72000_newlogin_migu_icon)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.ICON_A1_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a1)
			.placeholder(R.drawable._72000_newlogin_application_default_icon)
			.into(icon);
		} else if (ForceUpdateType.ICON_A2_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a2)
				.placeholder(R.drawable._72000_newlogin_application_default_icon)
				.into(icon);
		} else if (ForceUpdateType.ICON_A3_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a3)
				.placeholder(R.drawable._72000_newlogin_application_default_icon)
				.into(icon);
		} else if (ForceUpdateType.ICON_A4_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a4)
				.placeholder(R.drawable._72000_newlogin_application_default_icon)
				.into(icon);
		} else if (ForceUpdateType.ICON_A5_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a5)
				.placeholder(R.drawable._72000_newlogin_application_default_icon)
				.into(icon);
		} else if (ForceUpdateType.ICON_A6_ID == itemHolder.getItem().getId())
		{
			Glide.with(context).load(R.drawable.a6)
				.placeholder(R.drawable._72000_newlogin_application_default_icon)
				.into(icon);
		} else
		{
			// Density levels 1 to 6 pick url1 to url6; for example, level 3 loads url3. A level
			// outside that range, or an empty URL, starts no load and leaves the icon as it was.
			switch (AppCore.getInstance().getDisplay().getDensityLevel())
			{
			case 1:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl1()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl1())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			case 2:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl2()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl2())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			case 3:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl3()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl3())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			case 4:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl4()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl4())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			case 5:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl5()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl5())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			case 6:
				if (StringUtil2.isNotEmpty(itemHolder.getItem().getUrl6()))
				{
					Glide.with(context)
							.load(itemHolder.getItem().getUrl6())
							.placeholder(R.drawable._72000_newlogin_application_default_icon)
							.into(icon);
				}
				break;
			}
		}

		// Set even for group and hidden cells, whose title may be isgroup or null.
		name.setText(itemHolder.getItem().getTitle());
		if (StringUtil2.isNotEmpty(itemHolder.getItem().getSubtext()))
		{
			subname.setVisibility(View.VISIBLE);
			subname.setText("" + itemHolder.getItem().getSubtext());
		} else
		{
			// The text is cleared as well, so a recycled cell does not keep an earlier subtitle.
			subname.setVisibility(View.GONE);
			subname.setText("");
		}
		return convertView;
	}

	/**
	 * Replaces the list without notifying the adapter's observers.
	 */
	public void setItems(List<ItemHolder> items)
	{
		this.items = items;
	}

}
