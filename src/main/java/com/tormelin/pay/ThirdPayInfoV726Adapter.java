/*
 * Recycler adapter for pay ways. Each row is inflated from one layout, its height forced to the
 * ViewSize in dp, and bound to show the way's channel name. When enabled, the selected way also
 * gets a check.
 */
package com.tormelin.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tormelin.R;
import com.tormelin.frame.FrameUtil;
import com.tormelin.netprotocol.ProtocolData;
import com.tormelin.zone.adapter.AbsRecycleViewAdapter;
import com.tormelin.zone.adapter.AbsRecycleViewHolder;

/**
 * The pay ways as boxes of one height; with showCheck the selected way also shows a check mark.
 */
public class ThirdPayInfoV726Adapter extends AbsRecycleViewAdapter<ProtocolData.ThirdPayInfo, ThirdPayInfoV726Adapter.ViewHolder> {

    public enum ViewSize {
        /**
         * The only size: rows of 48 dp.
         */
        LARGE(48);

        final int heightDp;

        ViewSize(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    private final ViewSize mViewSize;
    private final boolean mShowCheck;

    public ThirdPayInfoV726Adapter(Context context, ViewSize viewSize, boolean showCheck) {
        super(context);
        mViewSize = viewSize;
        mShowCheck = showCheck;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_third_pay_v726, parent, false);
        // Inflating against the parent gives the view layout params to override, and the XML
        // height is replaced: 48 dp at density 3 is 144 px.
        view.getLayoutParams().height = FrameUtil.INSTANCE.dp2px(mViewSize.heightDp);
        return new ViewHolder(view);
    }

    /**
     * An inner class, so bindData can read the adapter's mShowCheck.
     */
    public class ViewHolder extends AbsRecycleViewHolder<ProtocolData.ThirdPayInfo> {
        private final TextView mName;
        private final View mCheck;

        ViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.pay_way_name);
            mCheck = itemView.findViewById(R.id.pay_way_check);
        }

        @Override
        public void bindData(ProtocolData.ThirdPayInfo item, int position) {
            mName.setText(item.payment_Channel);
            // GONE rather than INVISIBLE, so an unchecked row keeps no room for the mark; with
            // showCheck false the mark never shows.
            mCheck.setVisibility(mShowCheck && isSelected(item) ? View.VISIBLE : View.GONE);
        }
    }
}
