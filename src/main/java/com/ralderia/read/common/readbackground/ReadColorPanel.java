/*
 * Builds one colour-choice panel: a custom swatch that previews the colour from an RD_ColorPicker,
 * plus four fixed preset swatches. The constructor inflates the layout, adds the picker, then
 * wires the swatch clicks, and that order matters because each step uses views made by the one
 * before. Two colours are kept: displayColor is what the custom swatch shows, and selectedColor is
 * what getSelectedColor reports, which may be a preset while the preview keeps the picker colour.
 * The chosen swatch is marked by giving its parent view a highlight background after every other
 * parent is cleared.
 */
package com.ralderia.read.common.readbackground;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.readdle.PDFExpert5.R;

public class ReadColorPanel {
    private View rootView;
    private ImageView customColorView;
    private ImageView defaultColorView1;
    private ImageView defaultColorView2;
    private ImageView defaultColorView3;
    private ImageView defaultColorView4;
    private RelativeLayout pickerContainer;
    private RD_ColorPicker colorPicker;
    /**
     * Colour drawn in the custom swatch, always stored with full alpha; highlightColor compares
     * against it to decide whether the custom swatch is the match.
     */
    private int displayColor;
    /**
     * Colour returned to callers; every path that writes it forces the alpha byte to 0xFF, so a
     * caller never gets a transparent result.
     */
    private int selectedColor;

    public ReadColorPanel(Context context) {
        initViews(context);
        initColorPicker(context);
        bindClicks();
    }

    /**
     * Pad and phone layouts differ but must both define the five swatch ids and the picker
     * container, or the lookups below return null and later calls fail.
     */
    private void initViews(Context context) {
        if (AppCore.getInstance().getDisplay().isPad()) {
            rootView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_50100_read_select_color_layout_pad", R.layout._50100_read_select_color_layout_pad), null);
        } else {
            rootView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_50100_read_select_color_layout_phone", R.layout._50100_read_select_color_layout_phone), null);
        }
        customColorView = rootView.findViewById(R.id.read_custom_color_custom_view);
        defaultColorView1 = rootView.findViewById(R.id.read_custom_color_def_view1);
        defaultColorView2 = rootView.findViewById(R.id.read_custom_color_def_view2);
        defaultColorView3 = rootView.findViewById(R.id.read_custom_color_def_view3);
        defaultColorView4 = rootView.findViewById(R.id.read_custom_color_def_view4);
        pickerContainer = rootView.findViewById(R.id.read_select_color_picker_layout);
    }

    /**
     * Needs pickerContainer from initViews, so it must run after it.
     */
    private void initColorPicker(Context context) {
        colorPicker = new RD_ColorPicker(context);
        pickerContainer.addView(colorPicker);
        colorPicker.setListener(new RD_ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // The picker value is stored with its alpha forced to opaque, then shown in the
                // preview, then used to pick the highlight.
                selectedColor = (0xFF000000 | color);
                setPreviewColor(selectedColor);
                // Passes the raw picker value, but setPreviewColor has just set displayColor to
                // the same value with full alpha, so a fully opaque picker colour always matches
                // the custom swatch first, even when it equals a preset such as 0xFFFFFFFF.
                highlightColor(color);
            }
        });
    }

    private void bindClicks() {
        // Re-selects whatever the picker currently holds instead of a stored value, so picking a
        // preset and then tapping here restores the picker colour.
        customColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler ends early when AppUtil.isRepeatedClick() reports true, so a rapid
                // second tap changes nothing.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                selectedColor = (0xFF000000 | colorPicker.getSelectedColor());
                setPreviewColor(selectedColor);
                highlightIndex(0);
            }
        });
        defaultColorView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Presets set only selectedColor; the preview keeps the last picker colour, and
                // the picker is told it has no selection so it no longer shows a chosen point.
                selectedColor = 0xFFFFFFFF;
                highlightIndex(1);
                colorPicker.setHasSelection(false);
            }
        });
        defaultColorView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                selectedColor = 0xFFD8D8D8;
                highlightIndex(2);
                colorPicker.setHasSelection(false);
            }
        });
        defaultColorView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                selectedColor = 0xFFB0B0B0;
                highlightIndex(3);
                colorPicker.setHasSelection(false);
            }
        });
        defaultColorView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                selectedColor = 0xFF000000;
                highlightIndex(4);
                colorPicker.setHasSelection(false);
            }
        });
    }

    /**
     * Checks the custom preview first, then the four preset values; a colour matching none of them
     * leaves every swatch unmarked after the clear.
     */
    private void highlightColor(int color) {
        clearHighlights();
        if (color == displayColor) {
            ((View) customColorView.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (color == 0xFFFFFFFF) {
            ((View) defaultColorView1.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (color == 0xFFD8D8D8) {
            ((View) defaultColorView2.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (color == 0xFFB0B0B0) {
            ((View) defaultColorView3.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (color == 0xFF000000) {
            ((View) defaultColorView4.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        }
    }

    /**
     * Index 0 is the custom swatch and 1 to 4 are the presets in layout order; any other index
     * only clears the highlights.
     */
    private void highlightIndex(int index) {
        clearHighlights();
        if (index == 0) {
            ((View) customColorView.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (index == 1) {
            ((View) defaultColorView1.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (index == 2) {
            ((View) defaultColorView2.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (index == 3) {
            ((View) defaultColorView3.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        } else if (index == 4) {
            ((View) defaultColorView4.getParent()).setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30500_pb_color_bg", R.drawable._9_30500_pb_color_bg));
        }
    }

    /**
     * Resets all five parent backgrounds to transparent so that at most one swatch is marked; each
     * swatch's parent must be a View for the casts here and in the highlight methods.
     */
    private void clearHighlights() {
        ((View) customColorView.getParent()).setBackgroundColor(0);
        ((View) defaultColorView1.getParent()).setBackgroundColor(0);
        ((View) defaultColorView2.getParent()).setBackgroundColor(0);
        ((View) defaultColorView3.getParent()).setBackgroundColor(0);
        ((View) defaultColorView4.getParent()).setBackgroundColor(0);
    }

    public View getView() {
        return rootView;
    }

    /**
     * The order matters: the preview is set before highlightColor runs, so when both arguments are
     * the same colour, as the dialog passes them, the custom swatch is the one marked.
     */
    public void setColors(int selectedColor, int previewColor) {
        this.selectedColor = 0xFF000000 | selectedColor;
        setPreviewColor(previewColor);
        colorPicker.setSelectedColor(previewColor);
        highlightColor(this.selectedColor);
    }

    /**
     * ORing with 0xFF000000 keeps the RGB bits and makes the swatch opaque; for example 0x00336699
     * becomes 0xFF336699.
     */
    private void setPreviewColor(int color) {
        displayColor = 0xFF000000 | color;
        customColorView.setImageDrawable(new ColorDrawable(displayColor));
    }

    public int getSelectedColor() {
        return this.selectedColor;
    }
}
