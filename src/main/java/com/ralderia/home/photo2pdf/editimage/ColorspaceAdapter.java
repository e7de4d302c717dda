/*
 * Fills a spinner's open dropdown list with rows that each show one colour-space image, set as the
 * row background from the ColorspaceItem's resource id. The item at position 0 is never drawn: it
 * is replaced by a zero-size NothingSelectedView, which leaves a hidden "nothing selected" slot.
 * Only the dropdown is customised; the closed spinner view comes from ArrayAdapter with the given
 * layout.
 */
package com.ralderia.home.photo2pdf.editimage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class ColorspaceAdapter extends ArrayAdapter<ColorspaceItem> {
    private Activity activity;
    private ArrayList<ColorspaceItem> colorspaces;

    public ColorspaceAdapter(Activity context, int resource, ArrayList<ColorspaceItem> colorspaces) {
        super(context, resource, colorspaces);
        this.activity = context;
        this.colorspaces = colorspaces;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return new NothingSelectedView();
        }
        // A recycled placeholder has no colorspace ImageView, so it is discarded and a real row is
        // inflated; reusing it would make findViewById return null.
        if (convertView == null || convertView instanceof NothingSelectedView) {
            LayoutInflater colorspaceInflater = (LayoutInflater) activity
                    .getLayoutInflater();
            convertView = colorspaceInflater.inflate(
                    R.layout._60000_photo2pdf_fragment_editimage_colorspaces_spinner_row, parent, false);
        }

        ColorspaceItem item = colorspaces.get(position);
        ImageView logo = (ImageView) convertView.findViewById(R.id.colorspace);

        logo.setBackgroundResource(item.getResourceId());
        return convertView;
    }

    public class NothingSelectedView extends View {
        public NothingSelectedView() {
            super(activity);
            setLayoutParams(new AbsListView.LayoutParams(0, 0));
        }
    }
}
