/*
 * Base RecyclerView adapter that owns a copy of its items and a selection list, and fills views
 * through the holder's bindData. Each bound view carries its item in its tag and its selection in
 * its selected state, so one shared click listener finds the tapped item from the view's tag.
 * Subclasses create the holders.
 */
package com.tormelin.zone.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items with one selected item. Each item view carries its item as its tag and shows
 * whether it is selected; a tap goes to the item click listener with that view.
 */
public abstract class AbsRecycleViewAdapter<T, VH extends AbsRecycleViewHolder<T>> extends RecyclerView.Adapter<VH> {

    protected final Context mContext;
    private final List<T> mDataArray = new ArrayList<>();
    private final List<T> mSelectItems = new ArrayList<>();
    private View.OnClickListener mItemClickListener;

    public AbsRecycleViewAdapter(Context context) {
        mContext = context;
    }

    public void setDataArray(List<T> dataArray) {
        // The caller's list is copied, so later changes to it do not show; null leaves the adapter
        // empty.
        mDataArray.clear();
        if (dataArray != null) {
            mDataArray.addAll(dataArray);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Makes item the one selected item.
     */
    public void setSelectItem(T item) {
        // Selection is matched with equals, so an equal item in a new data array stays selected.
        mSelectItems.clear();
        mSelectItems.add(item);
    }

    public boolean isSelected(T item) {
        return mSelectItems.contains(item);
    }

    public List<T> getSelectItems() {
        return mSelectItems;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        T item = mDataArray.get(position);
        holder.itemView.setTag(item);
        holder.itemView.setSelected(isSelected(item));
        // Set on every bind because holders are reused for other positions.
        holder.itemView.setOnClickListener(mItemClickListener);
        holder.bindData(item, position);
    }

    @Override
    public int getItemCount() {
        return mDataArray.size();
    }
}
