/*
 * Builds the recent-files pane as a RelativeLayout holding a centred "no record" label, a
 * caller-supplied content view, and an ad panel pinned to the bottom. A self-reposting Runnable
 * swaps the ad's two alternate layouts every 10 seconds while the ad is shown. The swap loop is
 * started in the constructor, restarted on attach only while the ad is still a child, and stopped
 * on detach or when either close button removes the ad. Tapping either layout opens a dialog from
 * the "adfoxit" module, with index 0 or 1.
 */
package com.ralderia.home.recent;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.ad.ProductAdModule;
import com.readdle.PDFExpert5.R;

/**
 * Callers should add the list view through addAboveAd so that it sits above the ad panel rather
 * than behind it.
 */
class RecentAdView extends RelativeLayout {

    private TextView emptyText;

    private View    adView;
    private View    closeButton1;
    private View    closeButton2;

    private View    phantomSdkLayout;
    private View    sdkPhantomLayout;

    private TextView adIntroText;

    private Handler flipHandler = new Handler();
    /**
     * Swaps the layouts, then reposts itself 10000 ms later, so one post keeps the swap going
     * until removeCallbacks stops it.
     */
    private Runnable flipRunnable = new Runnable() {
        public void run() {
            toggleAdPhantom();

            flipHandler.postDelayed(this, 10000);
        }
    };

    public RecentAdView(Context context) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyText = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The label is centred over the whole pane and stays hidden until setEmptyVisible(true).
        params.addRule(CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
        emptyText.setLayoutParams(params);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setTextColor(getResources().getColor(R.color.ui_color_black));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyText.setText(R.string.fm_history_no_record);
        emptyText.setVisibility(GONE);
        addView(emptyText);

        initAdView(context);
        // Starts swapping right away; the first run makes phantomSdkLayout visible.
        flipHandler.post(flipRunnable);
    }

    public void addAboveAd(View view) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // With the ABOVE rule, the view fills the space above the ad; without the ad, it fills the
        // whole pane.
        if (adView != null)
            params.addRule(ABOVE, adView.getId());
        addView(view, params);
    }

    public void setEmptyVisible(boolean show) {
        emptyText.setVisibility(show ? VISIBLE : GONE);
    }

    private void initAdView(Context context) {
        // Picks the tablet or phone ad layout based on the display type.
        if (AppCore.getInstance().getDisplay().isPad())
            adView = View.inflate(context, R.layout._60000_ad_zaltero_recent_pad,
                null);
        else
            adView = View.inflate(context, R.layout._60000_ad_zaltero_recent,
                null);
        // The fixed id is what the ABOVE rule in addAboveAd points to.
        adView.setId(R.id.recent_adview);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM, LayoutParams.MATCH_PARENT);

        closeButton1 = adView.findViewById(R.id.ad_zaltero_recent_close1);
        closeButton2 = adView.findViewById(R.id.ad_zaltero_recent_close2);

        phantomSdkLayout = adView.findViewById(R.id.ad_zaltero_recent_phantom_sdk_ly);
        sdkPhantomLayout = adView.findViewById(R.id.ad_zaltero_recent_sdk_phantom_ly);

        adIntroText = (TextView) adView.findViewById(R.id.ad_zaltero_recent_sdk_intro);
        String description = getResources().getString(R.string.ad_zaltero_bottom_description_sdk);
        // Colours the first "10" in the description yellow (two characters, from index to
        // index+2); if the string has no "10", the text from the layout stays.
        int index = description.indexOf("10");
        if (index != -1) {
            SpannableString style = new SpannableString(description);
            style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.ui_color_yellow_fffc9a3a)), index, index + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adIntroText.setText(style);
        }

        addView(adView, params);

        // Both alternates start hidden, so nothing shows until the first swap.
        phantomSdkLayout.setVisibility(GONE);
        sdkPhantomLayout.setVisibility(GONE);

        closeButton1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideAdView();
            }
        });

        closeButton2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideAdView();
            }
        });

        phantomSdkLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The module is looked up on each tap and used without a null check.
                ProductAdModule module = (ProductAdModule) AppCore.getInstance().findModule("adfoxit");
                module.showDialog(0);
            }
        });

        sdkPhantomLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ProductAdModule module = (ProductAdModule) AppCore.getInstance().findModule("adfoxit");
                module.showDialog(1);
            }
        });
    }

    /**
     * Once the ad is removed, toggleAdPhantom returns early and onAttachedToWindow no longer
     * restarts the loop.
     */
    private void hideAdView() {
        adView.setVisibility(GONE);

        removeView(adView);
        flipHandler.removeCallbacks(flipRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting leaves only one repost chain running, since the constructor may
        // already have started one.
        flipHandler.removeCallbacks(flipRunnable);
        if (adView != null && adView.getParent() == this)
            flipHandler.post(flipRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        flipHandler.removeCallbacks(flipRunnable);
        super.onDetachedFromWindow();
    }

    public void toggleAdPhantom() {
        // isShown is false when this view or any ancestor is hidden or detached, so the swap is
        // skipped then.
        if (adView == null || !adView.isShown())
            return;

        // Whichever layout is visible is hidden and the other is shown; if both are hidden,
        // phantomSdkLayout is shown.
        if (phantomSdkLayout.isShown()) {
            phantomSdkLayout.setVisibility(GONE);
            sdkPhantomLayout.setVisibility(VISIBLE);
        } else {
            phantomSdkLayout.setVisibility(VISIBLE);
            sdkPhantomLayout.setVisibility(GONE);
        }
    }
}
