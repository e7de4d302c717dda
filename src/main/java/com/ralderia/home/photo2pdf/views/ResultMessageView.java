/*
 * Text view that turns a scanner detection result into one hint for the user, chosen by a fixed
 * order of checks so that only the first problem found is reported.
 */
package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pellenia.android.appframework.DetectionResult;
import com.readdle.PDFExpert5.R;

public class ResultMessageView extends TextView {
    
    public ResultMessageView(Context context) {
        super(context);
        initComponent();
    }
    
    public ResultMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }
    
    protected void initComponent() 	{
    	Activity activity = (Activity) getContext();
        Resources resources = getResources();
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

	public void setDetectionResult(DetectionResult detectionResult) 	{
		
		// A null result leaves the current text unchanged.
		if (detectionResult == null) {
			return;
		}
		
		Integer messageResId = null;

		// The order decides which message wins: a result that is both too dark and too small shows
		// the too-dark message, and "hold still" is shown only when every check passes.
		if(!detectionResult.isValid()) {
			messageResId = R.string.scanner_message_no_detection;
		} else if (detectionResult.isTooDark()) {
			messageResId = R.string.scanner_message_too_dark;
		} else if (!detectionResult.isLargeEnough()) {
			messageResId = R.string.scanner_message_move_closer;
		} else if (detectionResult.hasGlare()) {
			messageResId = R.string.scanner_message_glare;
		} else {
			messageResId = R.string.scanner_message_hold_still;
		}
		
		setText(messageResId != null ? getContext().getResources().getString(messageResId) : "");
		
	}
}
