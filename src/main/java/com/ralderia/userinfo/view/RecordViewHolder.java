/*
 * Caches the views of one withdrawal record row, looked up once when the holder is created so that
 * binding only sets text and visibility.
 */
package com.ralderia.userinfo.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class RecordViewHolder extends RecyclerView.ViewHolder {

    ImageView icon;
    TextView otherMsg;
    TextView money;
    TextView status;
    TextView account;
    TextView time;
    /**
     * Container around otherMsg; the adapter shows or hides this layout, not the text view itself,
     * depending on the record state.
     */
    LinearLayout otherMsgLayout;

    public RecordViewHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.iv_pic);
        otherMsgLayout = (LinearLayout) itemView.findViewById(R.id.ll_other_msg);
        otherMsg = (TextView) itemView.findViewById(R.id.tv_other_msg);
        money = (TextView) itemView.findViewById(R.id.tv_money);
        status = (TextView) itemView.findViewById(R.id.tv_status);
        account = (TextView) itemView.findViewById(R.id.tv_account);
        time = (TextView) itemView.findViewById(R.id.tv_time);

    }
}
