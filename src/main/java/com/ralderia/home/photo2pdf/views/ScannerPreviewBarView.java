/*
 * Preview bar that shows how many pictures have been captured and a thumbnail of one picture.
 * initComponent inflates a phone or tablet layout and gives both the count label and the thumbnail
 * the same square size from a resource. setPictureCount and getPictureCount store the count as the
 * label's text, and setPicture centres the bitmap inside that square.
 */
package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.photo2pdf.utils.PictureUtils;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.readdle.PDFExpert5.R;

public class ScannerPreviewBarView extends RelativeLayout {

	private TextView pictureCount;
	private ImageView iv;
	private Activity activity;
    private int thumbnailSizeInPx;

	public ScannerPreviewBarView(Context context) {
        super(context);
        initComponent(context);
    }
    
    public ScannerPreviewBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }
    
    private void initComponent(Context context) {
    	
    	// The context must be an Activity, or this cast throws ClassCastException.
    	activity = (Activity) getContext();
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
    	
    	View view = null;
    	
    	// tablet devices use the pad variant of the layout
    	if (AppCore.getInstance().getDisplay().isTablet()) {
            // The layout is inflated without a parent and added as a child by the addView call at
            // the end of this method.
            view = layoutInflater.inflate(R.layout._60000_photo2pdf_fragment_scanner_preview_bar_pad, null,
                    false);
    	} else {
            view = layoutInflater.inflate(R.layout._60000_photo2pdf_fragment_scanner_preview_bar, null,
                    false);
    	}
    	
        this.pictureCount = (TextView) view.findViewById(R.id.scan_doc_preview_button);
        // One size is used for both the width and the height, so the thumbnail area is a square.
        this.thumbnailSizeInPx = (int) PictureUtils.getSizeInPx(activity, R.integer.scanner_thumbnail_preview_size);
        this.pictureCount.setWidth(thumbnailSizeInPx);
        this.pictureCount.setHeight(thumbnailSizeInPx);
        this.iv = (ImageView) view.findViewById(R.id.scan_photo_count_imageview);
        this.iv.setMaxWidth(thumbnailSizeInPx);
        this.iv.setMaxHeight(thumbnailSizeInPx);
        addView(view);
	}
    
    public int getPictureCount() {
    	CharSequence text = pictureCount.getText();
		// The count is read back by parsing the label's text, so empty text gives 0 and text that
		// is not a number throws NumberFormatException.
		return text == null || text.length() == 0 ? 0 : Integer.valueOf(text.toString());
    }
    
    public void setPictureCount(int value) {
    	// A count of zero or less hides the label but still writes the number, so getPictureCount
    	// returns that value.
    	if(value > 0) {
    		pictureCount.setVisibility(View.VISIBLE);
    	} else {
    		pictureCount.setVisibility(View.INVISIBLE);
    	}
    	
    	pictureCount.setText(String.valueOf(value));
    }
    
    public void setPicture(BitmapWithMetadata picture) {
		// For a portrait picture the thumbnail is shifted right to centre it horizontally. For
		// example, with a 100 px square and a 600x800 picture, wh is 0.75, offsetx is 25 and x
		// becomes 12.5. The else branch does the same vertically, and a square picture gets no
		// offset.
		if (picture.getWidth() < picture.getHeight()) {
			float wh = (float) (picture.getWidth()) / (picture.getHeight());
			float offsetx = thumbnailSizeInPx - wh * thumbnailSizeInPx;
			iv.setX(offsetx / 2);
			iv.setY(0);
		} else {
			float wh = (float) (picture.getHeight()) / (picture.getWidth());
			float offsety = thumbnailSizeInPx - wh * thumbnailSizeInPx;
			iv.setY(offsety / 2);
			iv.setX(0);
		}
		iv.setImageBitmap(picture.getBitmap());
    }
    
    /**
     * Returns the count label, not an image view.
     */
    public TextView getPreviewPicture() {
    	return pictureCount;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
