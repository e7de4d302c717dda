/*
 * Builds a panel for picking one of nine watermark positions, held as one index where position / 3
 * is the horizontal choice (left, center, right) and position % 3 the vertical one (top, center,
 * bottom). In mode 0, two labels show the current vertical and horizontal names. Tapping a label
 * switches to mode 1 or 2, which fills a three-row list through PositionAdapter and marks the
 * current choice. Picking a row rewrites only that axis of the index, notifies the
 * PositionListener and redraws the list. The back item returns to mode 0, which refreshes the
 * labels, and callers place getRootView() in their own layout.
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
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class PositionPanel {
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView label;
        View selectedImage;
    }

    /**
     * Serves the items list to specificList; updateItems refills that list and then notifies this
     * adapter, so rows always read the current contents.
     */
    class PositionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the row indexes.
            return position;
        }

        public PositionItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates a row only when no recycled view is passed in; otherwise it reuses the
            // holder stored on the recycled row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(
                        AppCore.getInstance().getAppContext(),
                        AppResource.resolveResourceId(AppResource.R2.layout, "_50000_rms_watermark_position_item", R.layout._50000_rms_watermark_position_item), null
                );
                holder.label = (TextView) convertView.findViewById(R.id.rms_watermark_position_textview);
                holder.selectedImage = convertView.findViewById(R.id.rms_watermark_position_selected_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(getItemAt(position).label);

            // The selected row shows its check image and blue text. Other rows hide the image with
            // INVISIBLE, which keeps its space so the labels stay aligned.
            if (getItemAt(position).selected) {
                holder.selectedImage.setVisibility(View.VISIBLE);
                holder.label.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8",R.color.ui_color_blue_ff179cd8));
            } else {
                holder.selectedImage.setVisibility(View.INVISIBLE);
                holder.label.setTextColor(AppResource.getColor2("ui_color_grey_ff212121",R.color.ui_color_grey_ff212121));
            }

            return convertView;
        }


    }

    private PositionAdapter adapter;
    /**
     * Holds the three entries for the axis being edited; stays empty until the first label tap.
     */
    private ArrayList<PositionItem> items;
    private TextView horizontalLabel;
    private TextView verticalLabel;
    private View titleView;
    private View backItemView;
    private ListView specificList;
    private View specificTitleView;
    private LinearLayout mainSelectLayout;

    private PositionListener listener;
    private View rootView;
    /**
     * Combined index, horizontal * 3 + vertical; for example, 5 means horizontal center, vertical
     * bottom.
     */
    private int position;
    private int mode; //0 default 1 vertical 2 horizontal

    /**
     * init is the starting combined index. Views must be bound before setupAdapter, which needs
     * specificList. position must be set before setMode(0), because that call reads it to fill the
     * labels.
     */
    public PositionPanel(Context context, int init) {
        bindViews(context);
        setupAdapter();
        this.position = init;
        setMode(0);
        bindListeners();
    }

    private void bindViews(Context context) {
        rootView = View.inflate(
                context,
                AppResource.resolveResourceId(AppResource.R2.layout, "_50000_rms_watermark_location_panel", R.layout._50000_rms_watermark_location_panel), null
        );
        titleView = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_title", R.id.rms_watermark_position_title));
        specificTitleView = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_specific_title"  , R.id.rms_watermark_position_specific_title));
        backItemView = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_specific_title_back_item", R.id.rms_watermark_position_specific_title_back_item));
        mainSelectLayout = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_main_select_layout", R.id.rms_watermark_position_main_select_layout));
        verticalLabel = (TextView) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_vertical", R.id.rms_watermark_position_vertical));
        horizontalLabel = (TextView) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_horizontal", R.id.rms_watermark_position_horizontal));
        specificList = (ListView) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_watermark_position_specific_select_layout", R.id.rms_watermark_position_specific_select_layout));
    }

    public View getRootView() {
        return rootView;
    }

    private void setupAdapter() {
        items = new ArrayList<PositionItem>();
        adapter = new PositionAdapter();
        specificList.setAdapter(adapter);
    }

    /**
     * Mode 0 shows the summary labels and hides the list; modes 1 and 2 do the reverse. Any other
     * value changes the field but no visibility. Labels are refreshed only on entering mode 0, so
     * they catch up with list picks when the back item is used.
     */
    private void setMode(int newMode) {
        this.mode = newMode;
        if (mode == 0) {
            titleView.setVisibility(View.VISIBLE);
            specificTitleView.setVisibility(View.GONE);
            mainSelectLayout.setVisibility(View.VISIBLE);
            specificList.setVisibility(View.GONE);
            updateLabels();
        } else if (mode == 2 || mode == 1) {
            titleView.setVisibility(View.GONE);
            specificTitleView.setVisibility(View.VISIBLE);
            mainSelectLayout.setVisibility(View.GONE);
            specificList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each label tap switches the mode and rebuilds the list for that axis from the current
     * position.
     */
    private void bindListeners() {
        verticalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
                updateItems(1, position);
            }
        });
        horizontalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(2);
                updateItems(2, position);
            }
        });
        backItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });
        specificList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parameter position is the tapped row and shadows the field, which is why the
                // field is read through PositionPanel.this.
                int newPosition = PositionPanel.this.position;

                if (mode == 1) {
                    // Keeps the horizontal part and replaces the vertical one: position 5 with row
                    // 0 (top) gives 5 / 3 * 3 + 0 = 3.
                    newPosition = PositionPanel.this.position / 3 * 3 + position;
                } else if (mode == 2) {
                    // Keeps the vertical part and replaces the horizontal one: position 5 with row
                    // 2 (right) gives 5 % 3 + 2 * 3 = 8.
                    newPosition = PositionPanel.this.position % 3 + position * 3;
                }

                // Tapping the row that is already selected does nothing: no callback and no
                // redraw.
                if (PositionPanel.this.position == newPosition) {
                    return;
                }
                PositionPanel.this.position = newPosition;
                if (listener != null) {
                    listener.onPositionChanged(PositionPanel.this.position);
                }

                // Redraws the list so the check image moves to the new row; the panel stays in the
                // same mode.
                updateItems(mode, PositionPanel.this.position);
            }
        });
    }

    private void updateLabels() {
        // A negative index gives a negative remainder or quotient, and an index above 8 gives a
        // quotient above 2; both fall to the default top or left label.
        int vertical = position % 3;
        int horizontal = position / 3;

        switch (vertical) {
            case 0:
                verticalLabel.setText(R.string.rms_watermark_position_top);
                break;
            case 1:
                verticalLabel.setText(R.string.rms_watermark_position_center);
                break;
            case 2:
                verticalLabel.setText(R.string.rms_watermark_position_bottom);
                break;
            default:
                verticalLabel.setText(R.string.rms_watermark_position_top);
                break;
        }
        switch (horizontal) {
            case 0:
                horizontalLabel.setText(R.string.rms_watermark_position_left);
                break;
            case 1:
                horizontalLabel.setText(R.string.rms_watermark_position_center);
                break;
            case 2:
                horizontalLabel.setText(R.string.rms_watermark_position_right);
                break;
            default:
                horizontalLabel.setText(R.string.rms_watermark_position_left);
                break;
        }
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Clears and refills items with the three labels for the given axis. It then marks the row
     * that matches that axis of currentPosition: position % 3 in mode 1, position / 3 in mode 2.
     * An index outside 0 to 2, such as position 9 in mode 2, leaves every row unselected.
     */
    private void updateItems(int currentMode, int currentPosition) {
        items.clear();
        int index = 0;
        if (currentMode == 1) {
            index = currentPosition % 3;
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_top", R.string.rms_watermark_position_top), 0, false));
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_center", R.string.rms_watermark_position_center), 1, false));
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_bottom", R.string.rms_watermark_position_bottom), 2, false));
        } else if (currentMode == 2) {
            index = currentPosition / 3;
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_left", R.string.rms_watermark_position_left), 0, false));
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_center", R.string.rms_watermark_position_center), 1, false));
            items.add(new PositionItem(AppResource.getAppStringRes("rms_watermark_position_right", R.string.rms_watermark_position_right), 2, false));
        }

        if (index >= 0 && index <= 2) {
            items.get(index).selected = true;
        }

        // Makes specificList reread the refilled items; without this, rows could show stale labels
        // or a stale count.
        adapter.notifyDataSetChanged();
    }
}
