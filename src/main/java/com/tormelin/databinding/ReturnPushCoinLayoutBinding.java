/*
 * Holds the views of the return-push coin dialog layout, each found once by id under a FrameLayout
 * root. bind is the only way to make one. It casts the given root to FrameLayout, so a root of
 * another type throws ClassCastException. A field is null when the layout lacks its id, since
 * findViewById returns null then.
 */
package com.tormelin.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormelin.R;

/**
 * The views of layout return_push_coin_layout.
 */
public final class ReturnPushCoinLayoutBinding {

    private final FrameLayout rootView;
    public final LinearLayout contentLayout;
    public final View themeDecor;
    public final ImageView btnClose;
    public final TextView titleText;
    public final ViewStub viewStub;
    public final TextView tipText;
    public final RecyclerView payWayList;
    public final TextView btnPay;

    private ReturnPushCoinLayoutBinding(FrameLayout rootView) {
        this.rootView = rootView;
        contentLayout = rootView.findViewById(R.id.content_layout);
        themeDecor = rootView.findViewById(R.id.theme_decor);
        btnClose = rootView.findViewById(R.id.btn_close);
        titleText = rootView.findViewById(R.id.title_text);
        // After a ViewStub inflates it leaves the hierarchy, so this field keeps the stub, not the
        // inflated view.
        viewStub = rootView.findViewById(R.id.view_stub);
        tipText = rootView.findViewById(R.id.tip_text);
        payWayList = rootView.findViewById(R.id.pay_way_list);
        btnPay = rootView.findViewById(R.id.btn_pay);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ReturnPushCoinLayoutBinding bind(View rootView) {
        return new ReturnPushCoinLayoutBinding((FrameLayout) rootView);
    }
}
