/*
 * Screen that shows the invite-reward rules as one long block of text. onCreate sets the layout,
 * then sets up the shared header with a title and a back button that finishes the screen, fills in
 * the rule text and registers a one-shot layout listener. Once the TextView has been measured,
 * that listener rewraps the text by hand. It inserts explicit line breaks character by character
 * so that every line fits the view's inner width, and it replaces the text only when the result is
 * not empty.
 */
package com.ralderia.ad.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.StringUtils;
import com.ralderia.common.BaseActivity;
import com.readdle.PDFExpert5.R;

public class AdvertiseRuleActivity extends BaseActivity {

    /**
     * Set in initView and read later by the layout listener, so initView must run before the first
     * layout pass.
     */
    TextView ruleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise_rule);

        initHead();
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View view = findViewById(R.id.activity_rule_head);
        RelativeLayout wholeRl = (RelativeLayout) view.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightLl = (LinearLayout) view.findViewById(R.id.common_head_right_ll);
        rightLl.setVisibility(View.INVISIBLE);
        TextView centerTitle = (TextView) view.findViewById(R.id.common_head_center_title); // title
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText("邀请好友使用领现金");
        TextView leftText = (TextView) view.findViewById(R.id.common_head_left_tv); // 文字
        leftText.setVisibility(View.INVISIBLE);
        ImageButton btn = (ImageButton) view.findViewById(R.id.common_head_left_btn);
        btn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows)); // 返回按钮图
        LinearLayout llReturn = (LinearLayout) view.findViewById(R.id.common_head_left_ll);
        llReturn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        ruleText = (TextView) findViewById(R.id.tv_rule_content);
        ruleText.setText("1. 每成功邀请一位新用户（以下或称“好友”）首次下载并使用活动APP（即云帆PDF编辑器），您（以下或称为“邀请者”）有机会获得现金奖励。您可将活动页面通过微信、QQ或者面对面、链接等方式分享给好友，好友首次下载云帆PDF编辑器且在10日内填写邀请码的，视为您邀请好友成功。（备注：邀请码为本平台为每位用户设立的独立ID号，用于邀请好友时使用）。\n\n2.若好友通过您的分享链接下载安装活动App并注册登录账号，您将随机获得最高1元现金奖励；若您的好友使用PDF转换功能，您将最高获得10元现金奖励；若您的好友使用PDF编辑功能，您将一定获得10元现金奖励。即您每邀请1位好友，合计最高可获得21元现金奖励，邀请好友数量无上限，邀请越多奖励越多。\n\n3. 每个新用户只能被邀请一次，同一个登录账号、同一个手机号、同一个设备或同一提现账户，都视为同一个用户。注意：新用户（新手机、新账号）须于首次使用10天内填写邀请码，过期无效。\n\n4. 累计一定现金且达到提现额度后，您可申请支付宝提现，按照提示填写对应信息并提交申请后，该笔奖励将于该申请提交后25个工作日（不含周六、周日）内到达您的支付宝账户，如遇双休日、节假日或提现高峰期，提现到账时间可能会出现延迟，请耐心等待。");
        // The view's width is zero until layout, so the rewrap waits until the TextView has been
        // measured.
        ruleText.getViewTreeObserver().addOnGlobalLayoutListener(new RuleLayoutListener());
    }

    @Override
    public void initData() {

    }

    public class RuleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Removed first so that setting the rewrapped text, which triggers another layout,
            // does not run the wrap again.
            ruleText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String wrappedText = wrapText(ruleText);
            if (!StringUtils.isEmpty(wrappedText)) {
                ruleText.setText(wrappedText);
            }
        }
    }

    /**
     * @param tv TextView控件
     * @return 添加换行符后的文本
     */
    private String wrapText(TextView tv) {
        String text = tv.getText().toString();
        Paint tvPaint = tv.getPaint();
        // The usable width is the view width minus the horizontal padding, and every output line
        // is kept no wider than this.
        float wrappedWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();

        // Carriage returns are dropped and the text is split on newlines, so the existing
        // paragraph breaks, including the blank lines between rules, survive as empty lines.
        String[] oldLines = text.replaceAll("\r", "").split("\n");
        StringBuilder newText = new StringBuilder();

        for (String line : oldLines) {
            // Lines that already fit are copied unchanged.
            if (tvPaint.measureText(line) <= wrappedWidth) {
                newText.append(line);
            } else {
                // Otherwise characters are added one at a time, summing each character's own
                // measured width, so spacing between neighbouring glyphs is not taken into
                // account.
                float lineWidth = 0;
                for (int k = 0; k != line.length(); k++) {
                    char c = line.charAt(k);
                    lineWidth += tvPaint.measureText(String.valueOf(c));
                    if (lineWidth <= wrappedWidth) {
                        newText.append(c);
                    } else {
                        // When a character overflows, a break is written and k is stepped back so
                        // that the same character starts the next line with the width reset to
                        // zero; with a width of 100 and characters 40 wide, each line takes two
                        // characters and the third opens a new line.
                        newText.append("\n");
                        k--; // 指针回退，开始下一行
                        lineWidth = 0;
                    }
                }
            }
            // A newline follows every source line, which restores the separators that the split
            // removed.
            newText.append("\n");
        }
        // The newline added after the last line is removed unless the original text ended with
        // one; empty text therefore comes back as an empty string, which the listener ignores.
        if (!text.endsWith("\n"))
            newText.deleteCharAt(newText.length() - 1);
        return newText.toString();
    }
}
