/*
 * Both constructors inflate the row layout into this frame and cache its child views, so setItem
 * can fill them at any time afterwards. getDocument returns the last document set, or null before
 * the first setItem.
 */
package com.ralderia.home.photo2pdf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenia.android.appframework.Document;
import com.readdle.PDFExpert5.R;

import java.text.DateFormat;

/**
 * One scanned document in the document list: thumbnail, name, creation date and page count.
 */
public class BrowserItemView extends FrameLayout {

    private Document mDocument;
    private ImageView mThumbnail;
    private TextView mName;
    private TextView mCreated;
    private TextView mPageCount;

    public BrowserItemView(Context context) {
        super(context);
        initView();
    }

    public BrowserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // With this view as root, the layout's views become children of this FrameLayout.
        inflate(getContext(), R.layout._60000_photo2pdf_fragment_browser_item, this);
        mThumbnail = (ImageView) findViewById(R.id.browser_item_thumbnail);
        mName = (TextView) findViewById(R.id.browser_item_name);
        mCreated = (TextView) findViewById(R.id.browser_item_created);
        mPageCount = (TextView) findViewById(R.id.browser_item_page_count);
    }

    /**
     * Each call overwrites every field, so a recycled row shows only the new document.
     */
    public void setItem(Document document) {
        mDocument = document;
        mName.setText(document.getDocumentName());
        // Medium date and short time in the device's default locale; a new formatter is made on
        // each call.
        mCreated.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(document.getDate()));
        mPageCount.setText(String.valueOf(document.getPageCount()));
        mThumbnail.setImageBitmap(document.getThumbnail());
    }

    public Document getDocument() {
        return mDocument;
    }
}
