/*
 * Shows a progress spinner and a hint text that follow a pull-to-refresh gesture. setState
 * switches between the pending, done and pull hints as the refresh layout reports its states.
 * onPullOffset flips between the pull and release hints as the content moves. Both methods write
 * the same TextView and share readyToRefresh, so the offset checks know which hint is up.
 */
package com.ralderia.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

/**
 * Header shown above the content of a RefreshLayout; it takes that layout's positive (pull down)
 * states.
 */
public class RefreshHeaderView extends LinearLayout {
    private final TextView hintText;
    private final ProgressBar progressBar;
    /**
     * True while the release hint shows. Only onPullOffset sets it to true; the release-actions
     * and zero states clear it.
     */
    private boolean readyToRefresh;
    /**
     * Starts at a value no state normally takes, so the first setState call always updates the
     * views.
     */
    private int state = Integer.MIN_VALUE;

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        hintText = new TextView(context);
        hintText.setText(R.string.refresh_pull_view);
        addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (state) {
            case RefreshLayout.PENDING:
            case RefreshLayout.PENDING_WITHOUT_SCROLL_BACK:
                hintText.setText(R.string.refresh_pending_view);
                progressBar.setVisibility(VISIBLE);
                break;
            case RefreshLayout.COMPLETED:
                hintText.setText(R.string.refresh_done_view);
                progressBar.setVisibility(GONE);
                break;
            case RefreshLayout.RELEASE_ACTIONS:
            case 0:
                readyToRefresh = false;
                hintText.setText(R.string.refresh_pull_view);
                progressBar.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The offset is the content top, positive while pulling down; past the header's own height
     * the hint asks to let go.
     */
    public void onPullOffset(int offset) {
        // The check switches on either side of the header height. With a measured height of 120,
        // offset 121 shows the release hint and offset 120 brings the pull hint back. Before the
        // header is measured its height is 0, so any positive offset counts as past it.
        if (!readyToRefresh && offset > getMeasuredHeight()) {
            readyToRefresh = true;
            hintText.setText(R.string.refresh_release_view);
        } else if (readyToRefresh && offset <= getMeasuredHeight()) {
            readyToRefresh = false;
            hintText.setText(R.string.refresh_pull_view);
        }
    }
}
