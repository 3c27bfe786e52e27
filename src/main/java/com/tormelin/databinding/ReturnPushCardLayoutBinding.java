/*
 * Holds the views of the return-push card dialog layout, each found once by id under a FrameLayout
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
 * The views of layout return_push_card_layout.
 */
public final class ReturnPushCardLayoutBinding {

    private final FrameLayout rootView;
    public final LinearLayout panelBg;
    public final View dayModeDecor;
    public final ImageView closeButton;
    public final TextView title;
    public final ViewStub cardMain;
    public final TextView extPercent;
    public final RecyclerView payWayList;
    public final TextView payButton;

    private ReturnPushCardLayoutBinding(FrameLayout rootView) {
        this.rootView = rootView;
        panelBg = rootView.findViewById(R.id.panel_bg);
        dayModeDecor = rootView.findViewById(R.id.day_mode_decor);
        closeButton = rootView.findViewById(R.id.close_button);
        title = rootView.findViewById(R.id.title);
        // After a ViewStub inflates it leaves the hierarchy, so this field keeps the stub, not the
        // inflated view.
        cardMain = rootView.findViewById(R.id.card_main);
        extPercent = rootView.findViewById(R.id.ext_percent);
        payWayList = rootView.findViewById(R.id.pay_way_list);
        payButton = rootView.findViewById(R.id.pay_button);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ReturnPushCardLayoutBinding bind(View rootView) {
        return new ReturnPushCardLayoutBinding((FrameLayout) rootView);
    }
}
