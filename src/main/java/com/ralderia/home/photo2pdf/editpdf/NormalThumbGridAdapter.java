/*
 * Grid adapter for the normal page view: each cell shows a page number counted from 1 and the page
 * bitmap. Moving and removing pages goes through the page's session, so grid positions must match
 * the session's page indexes.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

import java.util.List;

public class NormalThumbGridAdapter extends BaseDynamicGridAdapterForCount {
    private static final String TAG = NormalThumbGridAdapter.class.getSimpleName();

    public NormalThumbGridAdapter(Context context, List<PDFPage> items, int columnCount) {
        super(context, items, columnCount);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PDFPageViewHolder holder = null;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout._60000_scanner_normal_grid_view_item, null);
            holder = new PDFPageViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PDFPageViewHolder) convertView.getTag();
        }
        holder.build((PDFPage) getItem(position), position);
        return convertView;
    }

    private class PDFPageViewHolder {

        private TextView titleText;
        private ImageView image;

        private PDFPageViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.item_title);
            image = (ImageView) view.findViewById(R.id.item_img);
        }

        void build(PDFPage item, final int position) {
            // 页码
            titleText.setText(position+1+"");
            image.setImageBitmap(item.getBitmap());
        }
    }

    // 移动item
    public void movePDFPage(int originalPosition, int newPosition) {
        // Only the session's page order changes here; this adapter's own list is not reordered by
        // this method.
        PDFPage pdfPage = (PDFPage) getItem(originalPosition);
        pdfPage.getSession().movePage(originalPosition, newPosition);
        Log.d(TAG, String.format("drag item position changed from %d to %d",originalPosition, newPosition));
    }

    
    /**
     * Removes the page from the session first, by position, then from the grid list, by object, so
     * both must hold this page at the same index; the base remove notifies the grid.
     */
    public void removePDFPage(int originPosition) {
        PDFPage pdfPage = (PDFPage) getItem(originPosition);

        pdfPage.getSession().removePage(originPosition);

        super.remove(pdfPage);

        Log.d(TAG, "Delete item: " + pdfPage.getTitle());
    }

    /**
     * Every item must be a PDFPage for this cast; the page decides whether it can move.
     */
    @Override
    public boolean canReorder(int position) {
        return ((PDFPage) getItems().get(position)).canReorder(position);
    }
}
