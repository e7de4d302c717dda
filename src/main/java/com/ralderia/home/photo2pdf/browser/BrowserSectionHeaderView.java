/*
 * Header row for a browser list section. Both constructors inflate the header layout into this
 * frame and cache its title TextView, so setTitle only changes that cached view's text.
 */
package com.ralderia.home.photo2pdf.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class BrowserSectionHeaderView extends FrameLayout {
    private TextView mHeader;

    public BrowserSectionHeaderView(Context context) {
        super(context);
        initView();
    }

    public BrowserSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // The layout is inflated without a root and then added as this frame's only child.
        addView(inflate(getContext(), R.layout._60000_photo2pdf_fragment_browser_list_header, null));
        mHeader = (TextView)findViewById(R.id.browser_header_title);
    }

    public void setTitle(String title) {
        mHeader.setText(title);
    }
}
