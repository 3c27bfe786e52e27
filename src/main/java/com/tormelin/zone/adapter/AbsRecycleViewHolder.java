/*
 * The adapter calls bindData after it has set the item view's tag, selected state and click
 * listener.
 */
package com.tormelin.zone.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbsRecycleViewHolder<T> extends RecyclerView.ViewHolder {

    public AbsRecycleViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(T item, int position);
}
