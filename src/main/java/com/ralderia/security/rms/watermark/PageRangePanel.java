/*
 * Shows a four-row list of page-range choices for a watermark, one of which carries an editable
 * text field, and keeps it in step with a WatermarkParams object. A tap on a row, its radio image
 * or the field first clears every selected flag and marks one row. applyPageRange then encodes
 * that row into the params' left, top and text values and tells the SettingsListener.
 * updateSelection decodes those values back into the flags and refreshes the list. Text typed into
 * the field is stored on the second row and re-applied through the same path, and the params
 * object is shared with the caller and changed in place.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class PageRangePanel {
    private ListView listView;
    private PageRangeAdapter adapter;
    private View rootView;
    /**
     * Always four rows whose type equals their list position; position 1 is the row with the text
     * field, and the code reaches it by that fixed index.
     */
    private ArrayList<PageRangeItem> items;
    private WatermarkParams pageRange;
    private SettingsListener listener;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing is written while there is no params object to write into.
            if (s == null || s.toString() == null || pageRange == null) {
                return;
            }

            // Skips text that already matches the params, such as text set back into the field
            // when a row is rebound. The text is kept on row 1 whatever is selected, but
            // applyPageRange copies it into the params only when row 1 is the selected row;
            // otherwise the current choice is simply re-sent to the listener.
            if (pageRange.getText() == null || !pageRange.getText().equals(s.toString())) {
                PageRangeItem item = items.get(1);
                item.text = s.toString();
                applyPageRange(pageRange);
            }
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter hides the soft keyboard, and returning true consumes the key so the field
            // itself does not handle it.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard(rootView);
                return true;
            }
            return false;
        }
    };

    /**
     * Order matters: listView must exist before the adapter is set, and both the adapter and
     * pageRange must exist before updateSelection, which reads the params and calls
     * notifyDataSetChanged.
     */
    public PageRangePanel(Context context, WatermarkParams pageRange) {
        initView(context);
        setupAdapter();
        this.pageRange = pageRange;
        updateSelection(this.pageRange);
        setupItemClick();
    }

    public View getRootView() {
        return rootView;
    }

    private void initView(Context context) {
        rootView = View.inflate(context,
                AppResource.getResourceId(AppResource.R2.layout, "_50000_rms_watermark_page_range_panel",
                        R.layout._50000_rms_watermark_page_range_panel), null);
        listView = (ListView) rootView.findViewById(R.id.rms_watermark_position_page_range_options_listview);

        // When the display is not a tablet, the root view's bottom padding follows the soft
        // keyboard height while it is shown and returns to zero when it hides.
        if (!AppCore.getInstance().getDisplay().isTablet()) {
            KeyboardUtil.setKeyboardListener(AppCore.getInstance().getReadModule().getMainFrame().getContentView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardShown(int height) {
                    rootView.setPadding(0, 0, 0, height);
                }

                @Override
                public void onKeyboardHidden() {
                    rootView.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void setupAdapter() {
        initItems();
        adapter = new PageRangeAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Rows start unselected with empty text, and updateSelection marks the right one afterwards.
     * Types 0 to 3 match positions, which the click handler relies on when it selects by position.
     */
    private void initItems() {
        items = new ArrayList<>();
        items.add(new PageRangeItem(
                AppResource.getAppStringRes("rms_watermark_all_pages", R.string.rms_watermark_all_pages),
                "", false, 0));
        items.add(new PageRangeItem(
                AppResource.getAppStringRes("rms_watermark_pages", R.string.rms_watermark_pages),
                "", false, 1));
        items.add(new PageRangeItem(
                AppResource.getAppStringRes("rms_watermark_even_pages", R.string.rms_watermark_even_pages),
                "", false, 2));
        items.add(new PageRangeItem(
                AppResource.getAppStringRes("rms_watermark_odd_pages", R.string.rms_watermark_odd_pages),
                "", false, 3));
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clearing every flag first leaves exactly one row selected.
                for (PageRangeItem item : items) {
                    item.selected = false;
                }
                items.get(position).selected = true;
                applyPageRange(pageRange);
                // Rebuilds the flags from the params just written, so the list shows what the
                // params actually hold.
                updateSelection(pageRange);
            }
        });
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Decodes left and top into one selected row and, in every branch, copies the params' text
     * into row 1 before refreshing. For example, left 0 with top 1 selects row 2, left 0 with top
     * 2 selects row 3, and left 2 selects row 1 whatever top is. Left 1, or left 0 with top 5,
     * leaves no row selected.
     */
    private void updateSelection(WatermarkParams pageRange) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
        }

        switch (pageRange.getLeft()) {
            case 0:
                switch (pageRange.getTop()) {
                    case 0:
                        items.get(0).selected = true;
                        items.get(1).text = pageRange.getText();
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        items.get(2).selected = true;
                        items.get(1).text = pageRange.getText();
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        items.get(3).selected = true;
                        items.get(1).text = pageRange.getText();
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        items.get(1).text = pageRange.getText();
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
            case 2:
                // Left 2 stands for the typed range; the text copy below is shared with every
                // other left value.
                items.get(1).selected = true;
                // fall through
            default:
                items.get(1).text = pageRange.getText();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private void applyPageRange(WatermarkParams pageRange) {
        // Leaving the text row closes the keyboard.
        if (!items.get(1).selected) {
            PageRangePanel.hideKeyboard(rootView);
        }

        // Only the first selected row is encoded, and the listener is told once; with no row
        // selected nothing changes and no one is notified. Row 1, for example, writes left 2, top
        // 0 and its text, with a null text first turned into an empty string.
        for (PageRangeItem item : items) {
            if (item.selected) {
                switch (item.type) {
                    case 0:
                        pageRange.setLeft(0);
                        pageRange.setTop(0);
                        break;
                    case 1:
                        pageRange.setLeft(2);
                        pageRange.setTop(0);
                        if (item.text == null) {
                            item.text = "";
                        }
                        pageRange.setText(item.text);
                        break;
                    case 2:
                        pageRange.setLeft(0);
                        pageRange.setTop(1);
                        break;
                    case 3:
                        pageRange.setLeft(0);
                        pageRange.setTop(2);
                        break;
                }
                if (listener != null) {
                    listener.onSettingsChanged(pageRange);
                }
                break;
            }
        }
    }

    private static void hideKeyboard(View view) {
        // A null view has no window token to hide the keyboard from.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Binds rows straight from the panel's items list, so flag and text changes appear after
     * notifyDataSetChanged.
     */
    class PageRangeAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PageRangeItem getEntry(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PageRangeItem item;
            ViewHolder holder;

            // A recycled row keeps its looked-up child views in its tag, so inflation and lookups
            // run once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AppCore.getInstance().getAppContext(),
                        AppResource.getResourceId(AppResource.R2.layout, "_50000_rms_watermark_page_range_item",
                                R.layout._50000_rms_watermark_page_range_item),
                        null);
                holder.textView = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id,
                        "rms_watermark_page_range_textview", R.id.rms_watermark_page_range_textview));
                holder.editText = (EditText) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id,
                        "rms_watermark_page_range_edittext", R.id.rms_watermark_page_range_edittext));
                holder.imageView = (ImageView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id,
                        "rms_watermark_page_range_selected_img", R.id.rms_watermark_page_range_selected_img));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            item = getEntry(position);
            holder.textView.setText(item.label);

            // Only row 1 shows the text field; the other rows hide it so it takes no space.
            if (item.type == 1) {
                holder.editText.setVisibility(View.VISIBLE);
                // Empty text is set explicitly so a reused row shows none of its previous text.
                if (!AppUtil.isEmpty(item.text)) {
                    holder.editText.setText(item.text);
                } else {
                    holder.editText.setText("");
                }
                // A touch on the field of an unselected row selects that row and is consumed, so
                // it goes no further. Once the row is selected the touch is passed on and the
                // field can be edited.
                holder.editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev) {
                        if (item.selected) {
                            return false;
                        }
                        for (PageRangeItem i : items) {
                            i.selected = false;
                        }
                        item.selected = true;
                        applyPageRange(pageRange);
                        updateSelection(pageRange);
                        return true;
                    }
                });
                holder.editText.addTextChangedListener(textWatcher);
                holder.editText.setOnKeyListener(keyListener);
            } else {
                holder.editText.setVisibility(View.GONE);
            }

            // The radio image selects its row the same way; touching an already selected row does
            // nothing here.
            holder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (item.selected) {
                        return false;
                    }
                    for (PageRangeItem i : items) {
                        i.selected = false;
                    }
                    item.selected = true;
                    applyPageRange(pageRange);
                    updateSelection(pageRange);
                    return true;
                }
            });

            // The image shows the checked drawable only for the selected row.
            if(item.selected){
				holder.imageView.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30700_rd_circle_checked",
						R.drawable._30700_rd_circle_checked));
			}else{
				holder.imageView.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30700_rd_circle_normal",
						R.drawable._30700_rd_circle_normal));
			}

            return convertView;
        }
    }

    static class ViewHolder {
        TextView textView;
        EditText editText;
        ImageView imageView;
    }
}
