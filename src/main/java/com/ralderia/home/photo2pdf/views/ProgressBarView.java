/*
 * Shows a modal progress dialog through the app's dialog manager, using either a spinner dialog
 * whose message can be changed or a circle-style dialog. start picks the dialog by its flag,
 * creates it on first use and reuses it afterwards. progress changes only the spinner dialog's
 * message, and end dismisses whichever of the two is showing. The inflated layout of the view
 * itself starts hidden.
 */
package com.ralderia.home.photo2pdf.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.view.common.CircleProgressDialog;
import com.readdle.PDFExpert5.R;

public class ProgressBarView extends FrameLayout {

    ProgressDialog mProgressDlg;
    CircleProgressDialog mCircleProgressDlg;
    Context mContext;
    private TextView mProgressText;
    private ImageView mProgress;
    private Drawable bg;

    public ProgressBarView(Context context) {
        super(context);
        initComponent(context);
        mContext = context;
    }
    
    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }
    
    private void initComponent(Context context) {
    	
    	LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is attached to this frame, so the findViewById calls below can find its
        // children.
        layoutInflater.inflate(R.layout._60000_photo2pdf_fragment_progress_bar, this, true);
        // Starting invisible keeps the layout off screen, and being clickable means the view takes
        // touches once it is shown.
        setClickable(true);
        setVisibility(INVISIBLE);
        
	    mProgressText = (TextView)findViewById(R.id.progress_text);
        mProgress = (ImageView)findViewById(R.id.progress_bar);
        
        AnimationUtils.loadAnimation(getContext(),R.anim.photo2pdf_rotate_loading);  
        
        bg = mProgressText.getBackground(); 
	}
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void start(Activity activity, boolean inDecodeCancelable) {
        // True selects the ProgressDialog, whose message progress() can update; false selects the
        // circle dialog, which progress() never changes.
        if (inDecodeCancelable) {
			// Each dialog is created once per view and then reused, so it stays bound to the
			// activity passed on the first call that created it.
			if (mProgressDlg == null) {
	            mProgressDlg = new ProgressDialog(activity);
	            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDlg.setCancelable(false);
	            mProgressDlg.setIndeterminate(false);
	        }

			// The message is cleared on every start so text from an earlier run is not shown
			// again.
			mProgressDlg.setMessage("");
			AppCore.getInstance().getDialogManager().showDialog(mProgressDlg, null);
		} else {
		    if (mCircleProgressDlg == null) {
		        mCircleProgressDlg= new CircleProgressDialog(activity);
		        mCircleProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        mCircleProgressDlg.setCancelable(false);
		        mCircleProgressDlg.setIndeterminate(false);
            }
            AppCore.getInstance().getDialogManager().showDialog(mCircleProgressDlg, null);
		}
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void progress(String percetage) {
		// Calls made before start(…, true) has created the spinner dialog do nothing.
		if (mProgressDlg != null) {
	        mProgressDlg.setMessage(percetage);
		}
    }
    
    /**
     * Both dialogs are checked because start may have shown either one; if neither exists or is
     * showing, nothing happens.
     */
    public void end() {
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
        	AppCore.getInstance().getDialogManager().dismissDialog(mProgressDlg);
        }
        
        if (mCircleProgressDlg != null && mCircleProgressDlg.isShowing()) {
            AppCore.getInstance().getDialogManager().dismissDialog(mCircleProgressDlg);
        }
    }

}
