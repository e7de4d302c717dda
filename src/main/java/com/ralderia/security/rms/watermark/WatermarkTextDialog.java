/*
 * Shows a titled list of twelve dynamic watermark fields and, when a row is tapped, passes the
 * matching $NAME$ placeholder token to the registered TextSelectListener and then dismisses the
 * dialog. The constructor does the setup in a fixed order: tablet margins, title, the label list,
 * list binding, and finally a height cap. The adapter reads the labels by position, and
 * insertPlaceholder maps that same position to a token, so the label order and the switch cases
 * must stay aligned. Until setListener supplies a listener, taps do nothing.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.view.dialog.BaseDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class WatermarkTextDialog extends BaseDialog {
    private ListView listView;
    /**
     * Labels shown in the list, where each index equals a case in insertPlaceholder. This stays
     * null until fillItems runs in the constructor.
     */
    private ArrayList<String> items;
    /**
     * While this is null, onItemClick returns early, so taps neither emit a token nor close the
     * dialog.
     */
    private TextSelectListener listener;
    
    /**
     * The field initializer runs before the constructor body, but the adapter only touches items
     * once the ListView asks for rows. That happens after fillItems has already populated it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }
        
        // This is not a BaseAdapter override; both getItem and getView use it to read the label at
        // a position.
        public String getItemText(int position) {
            return items.get(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // A fresh row is inflated and its TextView is cached in a ViewHolder stored as the
            // view tag. A recycled convertView reuses that holder, so findViewById is not repeated
            // on each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(AppCore.getInstance().getAppContext(), AppResource.getIdByLayoutId(AppResource.R2.layout,
                        "_50000_rms_dynamic_text_item", R.layout._50000_rms_dynamic_text_item), null);
                holder.textView = (TextView) view.findViewById(AppResource.getIdByLayoutId(AppResource.R2.id,
                        "rms_dynamic_textview", R.id.rms_dynamic_textview));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            holder.textView.setText(getItemText(position));
            // With twelve labels only index 11 gets the dialog-button selector, and every other
            // row gets the menu-item selector. Both branches set the background because a recycled
            // view may previously have been the last row.
            if (position == items.size() - 1) {
                view.setBackgroundResource(AppResource.getIdByLayoutId(AppResource.R2.drawable,
                        "dialog_button_background_selector", R.drawable._30500_dialog_button_background_selector));
            } else {
                view.setBackgroundResource(AppResource.getIdByLayoutId(AppResource.R2.drawable,
                        "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
            }
            return view;
        }
    };

    public WatermarkTextDialog(Context context) {
        super(context, AppResource.getIdByLayoutId(AppResource.R2.layout, "_30700_screen_lock_dialog",
                R.layout._30700_screen_lock_dialog), 
                ScreenUtil.getDialogTheme(), AppCore.getInstance().getDisplay().getDialogStyle());
        // Title margins are widened only on tablet displays.
        if(AppCore.getInstance().getDisplay().isPad()){
        	setListMargins();
        }
        setTitle(AppResource.getString("rms_watermark_dynamic_text_title", R.string.rms_watermark_dynamic_text_title));
        // Runs before setupListView so the adapter's getCount has a list to read.
        fillItems();
        listView = (ListView) contentView.findViewById(AppResource.getIdByLayoutId(AppResource.R2.id,
                "rd_screen_lock_listview", R.id.rd_screen_lock_listview));
        setupListView();

        // 控制对话框的高度
        contentView.measure(0, 0);
        // measure(0, 0) passes an unspecified spec, so the measured height is the content's
        // natural height. If that exceeds two thirds of the screen, the height is capped. For
        // example, a 1800 px screen gives a 1200 px limit, so 1500 px of content is set to 1200.
        if (contentView.getMeasuredHeight() > AppCore.getInstance().getDisplay().getScreenHeight() * 2 / 3f) {
            contentView.getLayoutParams().height = (int) (AppCore.getInstance().getDisplay()
                    .getScreenHeight() * 2 / 3f);
        }
    }
    /**
     * 平板设备上调整左右边距
     */
    private void setListMargins(){
        // Both casts assume the title sits in a LinearLayout. Any other params type throws
        // ClassCastException, which is caught and logged, and the margins stay unchanged. Each
        // side gets 24 dp converted to pixels.
        try {
			((LinearLayout.LayoutParams) titleView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dp2px(24);
			((LinearLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dp2px(24);
		} catch (Exception e) {
			LogUtil.log("Exception" , "报错啦1！！！" + getClass() + e.getMessage() );
			// getMessage can return null, so a fixed text is logged in that case.
			if(e.getMessage()!= null){
				AppLog.error( "RMS_Template_Save_As_Dialog", e.getMessage());
			}else{
				AppLog.error( "RMS_Template_Save_As_Dialog", "usePadDimes_has_an_error");
			}
		}
    }
    private void fillItems() {
        // The order of these adds defines the positions that insertPlaceholder maps to tokens.
        // Reordering or inserting here shifts which token each label sends.
        items = new ArrayList<String>();
        items.add(AppResource.getString("rms_watermark_dynamic_text_content_id", R.string.rms_watermark_dynamic_text_content_id));
        items.add(AppResource.getString("rms_watermark_dynamic_text_document_title",
                R.string.rms_watermark_dynamic_text_document_title));
        items.add(AppResource.getString("rms_watermark_dynamic_text_author", R.string.rms_watermark_dynamic_text_author));
        items.add(AppResource.getString("rms_watermark_dynamic_text_current_user",
                R.string.rms_watermark_dynamic_text_current_user));
        items.add(AppResource.getString("rms_create_template_more_options_permissions_date",
                R.string.rms_create_template_more_options_permissions_date));
        items.add(AppResource.getString("rms_day", R.string.rms_day));
        items.add(AppResource.getString("rms_month", R.string.rms_month));
        items.add(AppResource.getString("rms_year", R.string.rms_year));
        items.add(AppResource.getString("rms_create_template_more_options_permissions_time",
                R.string.rms_create_template_more_options_permissions_time));
        items.add(AppResource.getString("rms_watermark_dynamic_text_hour", R.string.rms_watermark_dynamic_text_hour));
        items.add(AppResource.getString("rms_watermark_dynamic_text_minute", R.string.rms_watermark_dynamic_text_minute));
        items.add(AppResource.getString("rms_watermark_dynamic_text_second", R.string.rms_watermark_dynamic_text_second));
    }
    
    private void setupListView() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped when no listener is set or when AppUtil reports a repeated
                // click, which keeps a fast double tap from sending the token twice.
                if (listener == null || AppUtil.isRepeatedClick()) {
                    return;
                }

                insertPlaceholder(position);
            }
        });
    }
    
    private void insertPlaceholder(int position) {
        // Each case sends one token and then dismisses. A position outside 0 to 11 hits default,
        // which sends nothing and leaves the dialog open.
        switch (position) {
            case 0:
                listener.onTextSelected("$CONTENTID$");
                dialog.dismiss();
                break;
            case 1:
                listener.onTextSelected("$DOCUMENTTITLE$");
                dialog.dismiss();
                break;
            case 2:
                listener.onTextSelected("$AUTHOR$");
                dialog.dismiss();
                break;
            case 3:
                listener.onTextSelected("$CURRENTUSER$");
                dialog.dismiss();
                break;
            case 4:
                listener.onTextSelected("$DATE$");
                dialog.dismiss();
                break;
            case 5:
                listener.onTextSelected("$DAY$");
                dialog.dismiss();
                break;
            case 6:
                listener.onTextSelected("$MONTH$");
                dialog.dismiss();
                break;
            case 7:
                listener.onTextSelected("$YEAR$");
                dialog.dismiss();
                break;
            case 8:
                listener.onTextSelected("$TIME$");
                dialog.dismiss();
                break;
            case 9:
                listener.onTextSelected("$HOUR$");
                dialog.dismiss();
                break;
            case 10:
                listener.onTextSelected("$MINUTE$");
                dialog.dismiss();
                break;
            case 11:
                listener.onTextSelected("$SECOND$");
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns taps into no-ops.
     */
    public void setListener(TextSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the row's TextView so rebinding a recycled row only updates the text and background.
     */
    static class ViewHolder {
        TextView textView;
    }
}
