/*
 * Shows the withdrawal rules screen: a title bar whose back area closes the activity, and a fixed
 * block of rule text. onCreate sets the layout and then runs initHead, initView and initData in
 * that order. Once the text view has been laid out, a one-shot global layout listener rewraps the
 * text by measuring it against the view's real width. This splits long unbroken runs of Latin
 * letters or digits onto new lines.
 */
package com.ralderia.userinfo.view;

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

/**
 * 提现说明
 *
 */
public class ExtractRuleActivity extends BaseActivity {

    TextView contentView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extract_rule);

        this.initHead();
        this.initView();
        this.initData();
    }

    @Override
    public void initHead() {
        // The header is an included common title bar; the right-hand area and the left text label
        // are hidden, leaving only the centred title and the back button.
        View title = this.findViewById(R.id.activity_rule_head);

        RelativeLayout titleRL = (RelativeLayout) title.findViewById(R.id.common_head_whole_rl);

        LinearLayout titleRight = (LinearLayout) title.findViewById(R.id.common_head_right_ll);
        titleRight.setVisibility(View.INVISIBLE);
        TextView titleCenter = (TextView) title.findViewById(R.id.common_head_center_title);
        titleCenter.setVisibility(View.VISIBLE);
        titleCenter.setText("提现说明");

        TextView leftTV = (TextView) title.findViewById(R.id.common_head_left_tv);
        leftTV.setVisibility(View.INVISIBLE);
        ImageButton leftButton = (ImageButton) title.findViewById(R.id.common_head_left_btn);
        leftButton.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows));
        // The whole left container, not just the button, handles the back click.
        LinearLayout titleBackLL = (LinearLayout) title.findViewById(R.id.common_head_left_ll);
        titleBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }

    @Override
    public void initView() {
        contentView = (TextView) this.findViewById(R.id.tv_rule_content);
        String rules = "1.提现额度分为1元、30元、50元三档，每天仅限提现一次，30元、50元提现每笔需要支付手续费5元，1元免手续费（该额度仅限首次提现）；每次提现时您可以选择所需的一档提现额度，剩余金额可在下次满足前述提现额度时申请提现。\n" +
                "\n" +
                "2.现金奖励将于成功提交提现申请后25个工作日（不含周六、周日）内到账，您理解并同意如遇提现高峰、节假日、提现到账时间会延长。\n" +
                "\n" +
                "3.您理解并同意我们应用先进的人工智能分析您的行为，如发现造假等违规操作，我们有权不受理您的提现申请并清空您获得的现金奖励。若相关现金奖励已成功提现，您应在收到返还通知后及时返还，否则本APP有权采取不限于诉讼的法律途径向您追索该等现金奖励。\n" +
                "具体违规行为包括但不限于以下情形：\n" +
                "（1）使用具有作弊嫌疑的高危手机号；\n" +
                "（2）使用同一个手机反复登录多个账号；\n" +
                "（3）使用同一个手机填写多次邀请码；\n" +
                "（4）使用模拟器；\n" +
                "（5）使用App分身软件；\n" +
                "（6）购买会员后恶意退款。\n" +
                "\n" +
                "4.为保证您顺利提现，提现需按照提现页面规范操作，如您因未按提现要求操作或不符合第三方支付平台的要求等原因导致不能收款（如未进行实名认证、支付账号提交错误或提现前与平台账号解绑等），所获得的现金奖励无法提现的，本APP无需承担任何责任。\n" +
                "\n" +
                "5. 您理解并同意，自账号产生现金奖励之日起30日内总额未达到30元以上（不含30元）的，该等现金奖励自动清零。\n" +
                "\n" +
                "6. 您理解并同意，您账号内的现金奖励余额30日内未发生变动且您未申请提现的，该等余额自动清零。";

        contentView.setText(rules);
        // The view's width is zero until layout, so wrapping is deferred to the layout listener.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new TextLayoutListener());
    }

    private class TextLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removes itself first, so the setText below, which triggers another layout pass, does
            // not run the rewrap a second time.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // 布局完成后宽度已知，按实际宽度重新折行
            String strRet = wrapText(contentView);
            if (!StringUtils.isEmpty(strRet)) {
                contentView.setText(strRet);
            }
        }
    }

    /**
     * 长英文或数字串，不会自动折行，强制分行
     * */
    private String wrapText(TextView textView){
        String content = textView.getText().toString();
        Paint paint = textView.getPaint();

        float width = textView.getWidth()-textView.getPaddingLeft()-textView.getPaddingRight();

        //原始文本按行拆分
        String [] blocks = content.replaceAll("\r", "").split("\n");
        StringBuilder newContent = new StringBuilder();

        for (String block : blocks) {
            //如果产生了新行，行宽度重新计算
            float lineWidth = 0f;
            int len=block.length();
            //如果内容都能显示下，直接追加
            if(paint.measureText(block) <= width){
                newContent.append(block);
            }
            else{

                for(int i=0; i!=len; ++i){
                    char ch= block.charAt(i);
                    //逐个字符测量
                    lineWidth += paint.measureText(String.valueOf(ch));
                    //长度不够，折行
                    if(lineWidth > width){
                        // When a character would overflow, a break is inserted and i is stepped
                        // back so the same character is measured again on the fresh line. With
                        // width 100 and 30-wide characters, the fourth reaches 120, so it starts
                        // the next line at 30.
                        newContent.append("\n");
                        --i;
                        lineWidth = 0;
                        continue;
                    }
                    //累加字符
                    newContent.append(ch);
                }
            }
            // Every block ends with a newline, including the last one.
            newContent.append("\n");
        }

        //把结尾多余的\n去掉
        if (!content.endsWith("\n")) {
            // The loop leaves one newline too many unless the original text ended with one, in
            // which case it is kept.
            newContent.deleteCharAt(newContent.length() - 1);
        }

        return newContent.toString();
    }

    @Override
    public void initData() {

    }
}
