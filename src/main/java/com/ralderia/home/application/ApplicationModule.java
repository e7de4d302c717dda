/*
 * Builds and runs the home screen's grid of tool modules. loadModule registers the grid with the
 * home module. loadHomeModule creates the toolbar, the grid and an adapter over the shared items
 * list, and fills that list last. A tap maps the grid position to its item, and openItem picks the
 * target module by the item's id and looks it up by name in AppCore. show, goBack and backToHome
 * all make this grid the active home page again.
 */
package com.ralderia.home.application;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.home.HomeModule;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.migu.MiguModule;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.home.wifi.WifiHomeModule;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "application" tab of the home screen: a grid of the tools that are modules of their own
 * (Wi-Fi transfer, cloud, photo to PDF, and the bookstore where it is loaded). A tap opens the
 * module; the modules come back here through goBack or backToHome.
 */
public class ApplicationModule implements AppModule, HomeModule
{
	private TB_DefaultBar topToolbar;
	private ToolbarItem titleItem;
	private GridView gridView;
	private HomeGridAdapter adapter;
	/**
	 * Shared with the adapter and refilled in place, so the adapter sees every change without
	 * being replaced.
	 */
	private final List<ItemHolder> items = new ArrayList<ItemHolder>();

	@Override
	public String getName()
	{
		return "application";
	}

	@Override
	public String getTag()
	{
		return "HM_APPLICATION";
	}

	@Override
	public boolean loadModule()
	{
		return AppCore.getInstance().getHomeModule().addModule(this);
	}

	@Override
	public boolean unloadModule()
	{
		return AppCore.getInstance().getHomeModule().removeModule(this);
	}

	@Override
	public void loadHomeModule(Context context)
	{
		topToolbar = new TB_DefaultBar(context);
		topToolbar.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
		titleItem = new ToolbarItem(context);
		titleItem.setText(R.string.hm_application_title);
		titleItem.setTextColor(Color.WHITE);
		topToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);

		gridView = new GridView(context);
		// Four columns on a pad-sized display, three otherwise.
		gridView.setNumColumns(AppCore.getInstance().getDisplay().isPad() ? 4 : 3);
		gridView.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
		adapter = new HomeGridAdapter(context, items);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes items directly because the adapter was built over this same
				// list.
				openItem(items.get(position).getItem());
			}
		});
		// Must run after the adapter exists, since buildItems ends by notifying it.
		buildItems(context);
	}

	@Override
	public void unloadHomeModule(Context context)
	{
	}

	/**
	 * One entry per module that is there to open; the bookstore only where it was loaded.
	 */
	private void buildItems(Context context)
	{
		// Clearing first keeps a repeated load from adding the same entries twice.
		items.clear();
		addItem(context, ForceUpdateType.WIFI_ID, R.string.hm_application_wifi, R.string.hm_application_wifi_sub);
		addItem(context, ForceUpdateType.CLOUD_ID, R.string.hm_application_cloud, R.string.hm_application_cloud_sub);
		addItem(context, ForceUpdateType.PHOTO2PDF_ID, R.string.hm_application_photo2pdf, R.string.hm_application_photo2pdf_sub);
		// the bookstore module loads itself only on a CN locale
		if (AppCore.getInstance().findModule("migu") != null
				&& "CN".equals(context.getResources().getConfiguration().locale.getCountry()))
		{
			addItem(context, ForceUpdateType.MIGU_ID, R.string.migu_navi_item, R.string.hm_application_migu_sub);
		}
		// Only the final holder is flagged, which is the fourth when the bookstore entry is
		// present and the third otherwise. The empty check keeps the index from becoming -1.
		if (!items.isEmpty())
			items.get(items.size() - 1).setLast(true);
		adapter.notifyDataSetChanged();
	}

	private void addItem(Context context, long id, int titleRes, int subRes)
	{
		HomeItem item = new HomeItem();
		item.setId(Long.valueOf(id));
		item.setTitle(context.getString(titleRes));
		item.setSubtext(context.getString(subRes));
		ItemHolder holder = new ItemHolder();
		holder.setItem(item);
		items.add(holder);
	}

	private void openItem(HomeItem item)
	{
		// The value is compared against each ForceUpdateType constant in turn, and a value
		// matching none of them opens nothing.
		long id = item.getType();
		if (id == ForceUpdateType.WIFI_ID)
		{
			((WifiHomeModule) AppCore.getInstance().findModule("wifi")).activate();
		}
		else if (id == ForceUpdateType.CLOUD_ID)
		{
			((CloudManager) AppCore.getInstance().findModule("cloud")).openCloud();
		}
		else if (id == ForceUpdateType.PHOTO2PDF_ID)
		{
			HM_Photo2PDFModule photo2PDFModule = (HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf");
			// The photo-to-PDF module is opened only when the lookup by name finds it.
			if (photo2PDFModule != null)
				photo2PDFModule.initMoudle("HM_ApplicationModule");
		}
		else if (id == ForceUpdateType.MIGU_ID)
		{
			((MiguModule) AppCore.getInstance().findModule("migu")).show();
		}
	}

	@Override
	public View getTopToolbar(Context context)
	{
		// Both views are created in loadHomeModule, so these getters return usable views only
		// after it has run.
		return topToolbar.getContentView();
	}

	@Override
	public View getContentView(Context context)
	{
		return gridView;
	}

	@Override
	public boolean isNewVersion()
	{
		return false;
	}

	@Override
	public void onActivated()
	{
	}

	@Override
	public void onDeactivated()
	{
	}

	@Override
	public boolean onWillDestroy()
	{
		return false;
	}

	/**
	 * Makes the grid the active page of the home screen.
	 */
	public void show()
	{
		AppCore.getInstance().getHomeModule().setActiveModule(this);
	}

	/**
	 * Back from a module opened from the grid.
	 */
	public void goBack()
	{
		show();
	}

	public void backToHome()
	{
		// Both back paths end in show, so either one makes the grid the active home page again.
		goBack();
	}
}
