/*
 * Lists the pay ways of the return-push coin dialog in a RecyclerView, one row per ThirdPayInfo
 * from the protocol data, showing its payment_Channel as the row's text.
 */
package com.tormelin.bookread.text.readfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tormelin.R;
import com.tormelin.netprotocol.ProtocolData;
import com.tormelin.zone.adapter.AbsRecycleViewAdapter;
import com.tormelin.zone.adapter.AbsRecycleViewHolder;

/**
 * The pay ways of the return-push coin dialog, each a name box.
 */
public class ThirdPayReturnCoinAdapter extends AbsRecycleViewAdapter<ProtocolData.ThirdPayInfo, ThirdPayReturnCoinAdapter.ViewHolder> {

    public ThirdPayReturnCoinAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // adds the row itself; mContext comes from the base adapter.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_third_pay_return_coin, parent, false));
    }

    public static class ViewHolder extends AbsRecycleViewHolder<ProtocolData.ThirdPayInfo> {
        private final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding a recycled row only sets its text.
            mName = itemView.findViewById(R.id.pay_way_name);
        }

        @Override
        public void bindData(ProtocolData.ThirdPayInfo item, int position) {
            mName.setText(item.payment_Channel);
        }
    }
}
