/*
 * initChoices picks the title and two parallel arrays for the setting, values[i] being stored when
 * the row showing labels[i] is tapped. readValue and writeValue send the five known keys to typed
 * PreferenceSettings accessors and every other key to a raw int preference under
 * PreferenceSettings.prefName. The whole screen, a toolbar with back button and title over the
 * list, is built in code.
 */
package com.ralderia.home.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.readdle.PDFExpert5.R;

/**
 * Choice screen for one integer setting of the settings page. The "settingItemName" extra names
 * the setting (its preference key); a tap on a row stores that row's value and closes the screen,
 * and the settings page shows the new value when it resumes.
 */
public class ST_CPDFCollectActivity extends FragmentActivity
{
	/**
	 * The preference key from the intent; it drives initChoices, readValue and writeValue.
	 */
	private String itemName;
	/**
	 * values and labels have the same length and order; a row's index selects both.
	 */
	private int[] values;
	private int[] labels;
	private int titleRes;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		itemName = getIntent().getStringExtra("settingItemName");
		// A missing extra (null) or an unknown key fails every equals check, so the screen closes
		// before any view is built; the return keeps onCreate from reading the unset arrays.
		if (!initChoices(itemName))
		{
			finish();
			return;
		}

		// dp sizes are scaled by hand, e.g. 8 dp at density 3 is 24 px.
		float density = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getResources().getColor(R.color.ui_color_white));

		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setBackgroundColor(getResources().getColor(R.color.ui_color_blue_ff179cd8));
		top.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable._30500_cloud_back);
		back.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		top.addView(back);
		TextView title = new TextView(this);
		title.setText(titleRes);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		top.addView(title);
		// The toolbar's height comes from a dimension resource; the list below fills the rest.
		root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.ux_toolbar_height_phone)));

		String[] texts = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
			texts[i] = getString(labels[i]);
		final SettingListAdapter adapter = new SettingListAdapter(this, texts);
		int current = readValue();
		// Marks the row whose value matches the stored one, e.g. page_layout_mode 2 marks the
		// second row; a stored value outside values leaves no row marked.
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == current)
				adapter.setSelectedPosition(i);
		}
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				// The value is written before finish, so it is already stored when this screen
				// closes.
				writeValue(values[position]);
				finish();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
	}

	private boolean initChoices(String name)
	{
		if ("volume_key_mode".equals(name))
		{
			titleRes = R.string.setting_volume_key_action;
			values = new int[] {0, 1, 2};
			labels = new int[] {R.string.fx_string_none, R.string.setting_volume_key_action_page_flipping, R.string.setting_volume_key_action_zoom};
		}
		else if ("page_layout_mode".equals(name))
		{
			titleRes = R.string.setting_page_mode;
			values = new int[] {1, 2, 3};
			labels = new int[] {R.string.setting_page_mode_description_single_page, R.string.setting_page_mode_description_continue_page, R.string.setting_page_mode_description_reflow_page};
		}
		else if ("setting_cpdf_collect_type".equals(name) || "setting_cloud_sync_collection".equals(name))
		{
			// The two collection keys share choices but differ in title and in where the value is
			// stored.
			titleRes = "setting_cpdf_collect_type".equals(name) ? R.string.setting_cpdf_collect : R.string.setting_cloudsync_collection;
			values = new int[] {1, 2, 3};
			labels = new int[] {R.string.setting_cpdf_collect_disable, R.string.setting_cpdf_collect_wifi, R.string.setting_cpdf_collect_wifi_cell};
		}
		else if ("setting_cloud_sync_size".equals(name))
		{
			titleRes = R.string.setting_cloudsync_size;
			values = new int[] {10, 20, 50, 100};
			labels = new int[] {R.string.setting_cloudsync_size_10, R.string.setting_cloudsync_size_20, R.string.setting_cloudsync_size_50, R.string.setting_cloudsync_size_100};
		}
		else if ("setting_cpdf_permission".equals(name))
		{
			titleRes = R.string.setting_cpdf_default_permission;
			values = new int[] {0, 1};
			labels = new int[] {R.string.setting_cpdf_permission_all, R.string.setting_cpdf_permission_view};
		}
		else
		{
			return false;
		}
		return true;
	}

	private int readValue()
	{
		PreferenceSettings settings = AppCore.getInstance().getSettings();
		// setting_cpdf_permission has no typed getter and falls through to the raw preference,
		// where an unset value reads 0, the first choice.
		if ("volume_key_mode".equals(itemName))
			return settings.getVolumeKeyMode();
		if ("page_layout_mode".equals(itemName))
			return settings.getPageLayoutMode();
		if ("setting_cpdf_collect_type".equals(itemName))
			return settings.getCpdfCollectType();
		if ("setting_cloud_sync_collection".equals(itemName))
			return settings.getCloudSyncCollection();
		if ("setting_cloud_sync_size".equals(itemName))
			return settings.getCloudSyncSize();
		// Default 0 when the key has never been stored.
		return AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, itemName, 0);
	}

	private void writeValue(int value)
	{
		PreferenceSettings settings = AppCore.getInstance().getSettings();
		// Must name the same keys as readValue, or a value would be written in one place and read
		// from another.
		if ("volume_key_mode".equals(itemName))
			settings.setVolumeKeyMode(value);
		else if ("page_layout_mode".equals(itemName))
			settings.setPageLayoutMode(value);
		else if ("setting_cpdf_collect_type".equals(itemName))
			settings.setCpdfCollectType(value);
		else if ("setting_cloud_sync_collection".equals(itemName))
			settings.setCloudSyncCollection(value);
		else if ("setting_cloud_sync_size".equals(itemName))
			settings.setCloudSyncSize(value);
		else
			AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, itemName, value);
	}
}
