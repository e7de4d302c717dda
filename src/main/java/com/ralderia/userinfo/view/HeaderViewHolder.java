/*
 * Holds the header row of the withdrawal list, caching the total amount text view that the adapter
 * fills on bind.
 */
package com.ralderia.userinfo.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    TextView totalMoney;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        totalMoney = (TextView) itemView.findViewById(R.id.tv_total_money);

    }
}
