/*
 * Grid adapter for page thumbnails in selection mode: each cell shows its page number and bitmap.
 * Tapping a thumbnail toggles a check mark and adds or removes the page position in
 * EditPDFFragment.mSelectedPageList, a static list shared with the fragment. The static selectAll
 * flag takes priority over that list when cells are drawn. Moving a page updates its session and
 * renumbers the stored positions; removing a page updates EditPDFFragment.mDocSession and the grid
 * items.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.home.photo2pdf.fragment.EditPDFFragment;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class EditGridThumbAdapter extends BaseDynamicGridAdapterForCount{

    AdapterView.OnItemClickListener mItemClickListener;

    /**
     * Because this flag is static, it applies to every instance; while it is true, each drawn cell
     * shows the check mark whatever the list holds.
     */
    public static boolean selectAll=false;

    public EditGridThumbAdapter(Context context, List<?> items, int columnCount) {
        super(context, items, columnCount);
    }

    private ArrayList<Integer> newRemovePage = new ArrayList<>();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PageCountsViewHolder holder = null;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout._60000_scanner_edit_grid_item, null);
            holder = new PageCountsViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PageCountsViewHolder) convertView.getTag();
        }
        holder.build((PDFPage) getItem(position), position);
        return convertView;
    }

    private class PageCountsViewHolder {
        private TextView titleText;
        private ImageView image;

        private ImageView chooseImage;

        private PageCountsViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.scanner_edit_grid_page_number);
            chooseImage = (ImageView) view.findViewById(R.id.scanner_edit_grid_item_chose);
            image = (ImageView) view.findViewById(R.id.scanner_edit_grid_thumb);
        }

        void build(PDFPage item, final int position) {
            // 页码
            titleText.setText(position+1+"");
            image.setImageBitmap(item.getBitmap());

            chooseImage.setImageResource(R.drawable._future_photo2pdf_editcount_select);

            // The mark is hidden by default so a recycled view never keeps an old mark; with
            // selectAll off and an empty list, it stays hidden.
            chooseImage.setVisibility(View.INVISIBLE);

            if (selectAll){
                chooseImage.setVisibility(View.VISIBLE);
            }else if (EditPDFFragment.mSelectedPageList.size() != 0){
                // Selection is kept as page positions in the fragment's static list; movePDFPage
                // remaps them when pages are moved.
                if (!EditPDFFragment.mSelectedPageList.contains(position)){
                        chooseImage.setVisibility(View.INVISIBLE);
                }else {
                    chooseImage.setVisibility(View.VISIBLE);
                }
            }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle reads the mark's current visibility, not the list, so tapping a
                    // cell marked only through selectAll unmarks it and removes its position if
                    // that position is present.
                    if (chooseImage.getVisibility()==View.INVISIBLE) {
                        chooseImage.setVisibility(View.VISIBLE);
                        if (!EditPDFFragment.mSelectedPageList.contains(position)){
                            EditPDFFragment.mSelectedPageList.add(position);
                        }
                    }
                    else {
                        chooseImage.setVisibility(View.INVISIBLE);
                        // remove(i) takes the index i, not the value; the add above skips
                        // positions already present, so at most one entry matches.
                        for (int i = 0;i < EditPDFFragment.mSelectedPageList.size();i++){
                            if (position == EditPDFFragment.mSelectedPageList.get(i)){
                                EditPDFFragment.mSelectedPageList.remove(i);
                            }
                        }
                    }
                    // The listener gets null views and a zero position and id, so it works only as
                    // a change signal.
                    if (mItemClickListener!=null){
                        mItemClickListener.onItemClick(null,null,0,0);
                    }
                }
            });


        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        mItemClickListener = listener;
    }

    // 移动item
    public void movePDFPage(int originalPosition, int newPosition) {
        PDFPage pdfPage = (PDFPage) getItem(originalPosition);
        // The session and the selected positions are updated; the grid list is reordered by the base adapter.
        pdfPage.getSession().movePage(originalPosition, newPosition);
        // Shifts the stored positions the same way the move shifts pages: moving 1 to 3 turns [1,
        // 2, 4] into [3, 1, 4], and moving 3 to 1 turns [3, 1, 2] into [1, 2, 3].
        for (int i = 0; i < EditPDFFragment.mSelectedPageList.size(); i++) {
            int p = EditPDFFragment.mSelectedPageList.get(i);
            if (p == originalPosition) {
                p = newPosition;
            } else if (originalPosition < newPosition && p > originalPosition && p <= newPosition) {
                p--;
            } else if (originalPosition > newPosition && p >= newPosition && p < originalPosition) {
                p++;
            }
            EditPDFFragment.mSelectedPageList.set(i, p);
        }
        return;
    }

    // 删除item
    public void removePDFPage(int originPosition, int Num, int insertNum) {
        // The page is looked up through getItem(int, int), which reads the shared static
        // mGetItems. The session index is originPosition - insertNum + 1, for example 5 - 3 + 1 =
        // 3, and the grid then drops that page object.
        PDFPage pdfPage = (PDFPage) getItem(originPosition, Num);
        int removeNum = originPosition - insertNum + 1;
        EditPDFFragment.mDocSession.removePage(removeNum);
        super.remove(pdfPage, originPosition);
        return;
    }

    /**
     * Every item must be a PDFPage or the cast throws; the page itself decides whether it may
     * move.
     */
    @Override
    public boolean canReorder(int position) {
        return ((PDFPage) getItems().get(position)).canReorder(position);
    }

}
