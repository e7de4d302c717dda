/*
 * Lists withdrawal history as a header row holding the total amount, followed by one row per
 * withdrawal record. setRecord swaps in the data, and getItemViewType marks position 0 as the
 * header. onCreateViewHolder picks the matching layout, and onBindViewHolder fills it, offsetting
 * record rows by one.
 */
package com.ralderia.userinfo.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.userinfo.entity.ExtractRecordDetailEntity;
import com.ralderia.userinfo.entity.ExtractRecordEntity;
import com.readdle.PDFExpert5.R;

/**
 *
 * 提现记录的适配器
 */
public class ExtractRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setRecord is called; while it or its withdrawRecord list is null, the adapter
     * reports no rows at all, not even the header.
     */
    private ExtractRecordEntity record;
    private LayoutInflater inflater;

    public ExtractRecordAdapter(Context context){


        inflater = LayoutInflater.from(context);
    }

    public void setRecord(ExtractRecordEntity record) {
        this.record = record;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 means the header; every other type gets the record row layout.
        if (viewType == 0) {
            View headerView = inflater.inflate(R.layout.item_extract_record_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View itemView = inflater.inflate(R.layout.item_extract_record_list, parent, false);
            return new RecordViewHolder(itemView);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Amounts are stored in hundredths of a unit and shown by dividing by 100.0, so an
        // addUpPrice of 1550 displays as 15.5.
        if (getItemViewType(position) == 0) {
            ((HeaderViewHolder)holder).totalMoney.setText(record.addUpPrice / 100.0 + "");
        } else {
            RecordViewHolder recordHolder = (RecordViewHolder) holder;
            // Position 0 is the header, so row p reads withdrawRecord index p - 1.
            ExtractRecordDetailEntity recordDetail = record.withdrawRecord.get(position - 1);
            recordHolder.account.setText(recordDetail.alipayAccount);
            recordHolder.time.setText(recordDetail.createTime);
            // The shown amount is net of the service charge, so 3000 - 500 = 2500 displays as
            // 25.0.
            double f = recordDetail.withdrawPrice - recordDetail.serviceCharge;
            recordHolder.money.setText(f / 100.0 + "");

            // Only states 1 to 6 set the status text; states 1, 2 and 4 show the extra message
            // row, while 3, 5 and 6 hide it.
            if (recordDetail.state == 1) {
                recordHolder.status.setText("已发起提现，审核中");
            recordHolder.otherMsgLayout.setVisibility(View.VISIBLE);
                recordHolder.otherMsg.setText("预计" + recordDetail.estimateTime + "到账");
            } else if (recordDetail.state == 2) {
                recordHolder.status.setText("正在提现");
            recordHolder.otherMsgLayout.setVisibility(View.VISIBLE);
                recordHolder.otherMsg.setText("预计" + recordDetail.estimateTime + "到账");
            } else if (recordDetail.state == 3) {
                recordHolder.status.setText("提现成功");
            recordHolder.otherMsgLayout.setVisibility(View.GONE);
            } else if (recordDetail.state == 4) {
                recordHolder.status.setText("提现失败");
            recordHolder.otherMsgLayout.setVisibility(View.VISIBLE);
                recordHolder.otherMsg.setText("收款信息有误或其他原因");
            } else if (recordDetail.state == 5) {
                recordHolder.status.setText("订单存疑，人工审核中");
            recordHolder.otherMsgLayout.setVisibility(View.GONE);
            } else if (recordDetail.state == 6) {
                recordHolder.status.setText("订单失效");
            recordHolder.otherMsgLayout.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        if (record == null || record.withdrawRecord == null) {
            return 0;
        }
        return record.withdrawRecord.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }




}
