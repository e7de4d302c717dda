/*
 * Footer for RefreshLayout's pull-up load-more gesture, made of a hint text and a progress bar.
 * RefreshLayout passes it the layout's states negated, such as -RELEASE_ACTIONS or -PENDING,
 * through setState, which picks the text and whether the bar shows. While the user is still
 * pulling, onPullOffset receives the content view's current top and swaps the hint when the pull
 * crosses the footer's own height.
 */
package com.ralderia.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class LoadMoreFooterView extends RelativeLayout {
    private TextView hintText;
    private ProgressBar progressBar;

    public static final int GET_MORE_PREPARE = 0;
    /**
     * Equals -RefreshLayout.PENDING, so the layout's load-more pending state lands in this case.
     */
    public static final int GET_MORE_PENDING = -2;
    /**
     * Equals -RefreshLayout.PENDING_WITHOUT_SCROLL_BACK.
     */
    public static final int LOAD_FINISHED = -3;
    private boolean readyToLoad;

    /**
     * MIN_VALUE so the first setState call is never skipped by the equality check.
     */
    private int state = Integer.MIN_VALUE;

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout._82000_refresh_footer_view, this);

        hintText = (TextView) findViewById(R.id.tv);
        progressBar = (ProgressBar) findViewById(R.id.pb);
    }

    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (state) {
            // -4 is the layout's load-more COMPLETED state, shown like pending with the bar
            // visible.
            case -RefreshLayout.COMPLETED:
            case GET_MORE_PENDING: {
                hintText.setText("加载中...");
                progressBar.setVisibility(VISIBLE);
                break;
            }
            case LOAD_FINISHED: {
                hintText.setText("加载完成");
                progressBar.setVisibility(INVISIBLE);
                break;
            }
            case -RefreshLayout.RELEASE_ACTIONS:
            case GET_MORE_PREPARE: {
                hintText.setText("上拉加载更多");
                progressBar.setVisibility(INVISIBLE);
                break;
            }
            default:
                break;
        }
    }

    public void onPullOffset(int offset) {
        if (!readyToLoad) {
            // The offset is negative when the content is pulled up; with a 120px footer, a top of
            // -130 arms the release hint and a later -100 disarms it.
            if (offset < -getMeasuredHeight()) {
                readyToLoad = true;
                hintText.setText("释放立即加载");
            }
        }
        else {
            if (offset >= -getMeasuredHeight()) {
                readyToLoad = false;
                hintText.setText("上拉加载更多");
            }
        }
    }
}
