/*
 * Sets the horizontal offsets of a RecyclerView's items, giving an outer margin at each end and a
 * fixed gap between items.
 */
package com.tormelin.bookread.text.readfile;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces a horizontal list: edge before the first item, gap between items, end after the last.
 */
public class SimpleHGapItemDecorator extends RecyclerView.ItemDecoration {

    private int mEdge;
    private int mGap;
    private int mEnd;

    public SimpleHGapItemDecorator(int edge, int gap, int end) {
        mEdge = edge;
        mGap = gap;
        mEnd = end;
    }

    /**
     * Sets the space before the first and after the last item.
     */
    public void setEdgeGap(int edgeGap) {
        mEdge = edgeGap;
        mEnd = edgeGap;
    }

    public void setGap(int gap) {
        mGap = gap;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Example with edge 16, gap 8, end 16 and three items: item 0 gets left 16, items 1 and 2
        // get left 8, and item 2 gets right 16. A single item gets both edge and end.
        outRect.left = position == 0 ? mEdge : mGap;
        outRect.right = position == state.getItemCount() - 1 ? mEnd : 0;
    }
}
