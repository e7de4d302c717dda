/*
 * Picks one page setting for a new PDF, with the title and the control chosen by type: type 2
 * shows a color panel in place of the list, and any other type shows a single-choice list. The
 * constructor builds the content and keeps the pick locally, then show() wraps it in a
 * BaseSelectView. The pick is reported through ResultListener only when the dialog returns 4. The
 * back key and back click close it without a report.
 */
package com.ralderia.module.createpdf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.home.setting.SettingListAdapter;
import com.ralderia.read.common.readbackground.ReadColorPanel;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.readdle.PDFExpert5.R;

public class CreatePdfSubSettingDialog
{
	private View contentView;
	private int selectedIndex;
	ReadColorPanel colorView;
	// 1 : page size ,2 : page color ,3 : page orientation
	private int type;
	private ResultListener listener;
	private SettingListAdapter settingAdapter;

	/**
	 * selectedIndex is the starting list position, or for type 2 the value handed to the color
	 * panel as both of its colors.
	 */
	public CreatePdfSubSettingDialog( int type, int selectedIndex, String[] content, ResultListener ls)
	{
		this.type = type;
		this.listener = ls;
		this.selectedIndex = selectedIndex;
		contentView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._60000_createpdf_sub_setting, null);
		ListView list = (ListView) contentView.findViewById(R.id.create_sub_list);
		ViewGroup colorGroup = (ViewGroup)contentView.findViewById(R.id.create_sub_color);
		
		// For type 2 settingAdapter stays null; the list is hidden, so its click handler is not
		// reached.
		if(type == 2){
			list.setVisibility(View.GONE);
			colorGroup.setVisibility(View.VISIBLE);
			colorView = new ReadColorPanel(AppCore.getInstance().getHomeModule().getActivity());
			colorView.setColors(selectedIndex, selectedIndex);
			colorGroup.addView(colorView.getView());
		}else{
			settingAdapter = new SettingListAdapter(AppCore.getInstance().getAppContext(), content);
			list.setAdapter(settingAdapter);
			settingAdapter.setSelectedPosition(this.selectedIndex);
		}
		
		

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping the already selected row changes nothing; a new row moves the highlight
				// and becomes the value reported on confirm.
				if (CreatePdfSubSettingDialog.this.selectedIndex != position)
				{
					CreatePdfSubSettingDialog.this.selectedIndex = position;
					settingAdapter.setSelectedPosition(CreatePdfSubSettingDialog.this.selectedIndex);
					settingAdapter.notifyDataSetChanged();
				}

			}
		});
	}

	/**
	 * type echoes the dialog's type; select is the list position or, for type 2, the panel's
	 * selected color.
	 */
	public interface ResultListener
	{
		public void onResult3(Boolean success, int type, int select);
	}

	public void show()
	{
		
		
		final BaseSelectView dialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity());
		if (type == 1)
		{
			dialog.setTitleText(AppResource.getAppStringRes("createpdf_new_pagesize", R.string.createpdf_new_pagesize));
		}
		else if (type == 2)
		{
			dialog.setTitleText(AppResource.getAppStringRes("createpdf_new_pagecolor", R.string.createpdf_new_pagecolor));
		}
		else if (type == 3)
		{
			dialog.setTitleText(AppResource.getAppStringRes("createpdf_new_pageorientation", R.string.createpdf_new_pageorientation));
		}
		dialog.setButtonFlags(5L);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false);
		// The back key is consumed and closes the dialog without calling the listener.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					return true;
				}
				else
				{
					return false;
				}
			}
		});

		dialog.setCallback(new DialogCallback()
		{
			@Override
			public void onResult(long returnValue)
			{
				// Every result closes the dialog; only 4, with a listener set, reports the pick.
				dialog.dismiss();
				if (returnValue == 4 && listener != null)
				{
					if(type == 2){
						listener.onResult3(true, type, colorView.getSelectedColor());
					}else{
						listener.onResult3(true, type, selectedIndex);
					}
				}
			}

			@Override
			public void onBackClick()
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
