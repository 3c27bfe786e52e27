/*
 * Spaces the children of a two-column grid: the first item gets no top offset and, unless it spans
 * the full width, half a gap on its right; later items get a top gap from the second row on and
 * split the column gap by side.
 */
package com.tormelin.bookread.text.readfile.actrecharge.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.R
import com.tormelin.frameutil.DimensionUtils

class ActRechargeItemDecoration(
    private val space: Int = DimensionUtils.getDimension(R.dimen.act_recharge_content_margin).toInt(),
    private val spaceBig: Int = DimensionUtils.getDimension(R.dimen.act_recharge_content_margin_big).toInt(),
) : RecyclerView.ItemDecoration() {

    /**
     * Each side of the column boundary takes half, so adjacent items end up spaceBig apart.
     */
    private val spaceSmall = spaceBig / 2

    /**
     * 第一个Item是否宽度占满父布局
     */
    var isFirstItemFull: Boolean = false

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        var position = parent.getChildLayoutPosition(view)
        outRect.bottom = 0


        if (position == 0) {
            // 第一个Item
            outRect.left = 0
            outRect.top = 0
            outRect.right = if (!isFirstItemFull) spaceSmall else 0
            return
        }


        // 其它Item
        if (isFirstItemFull) {
            // 如果第一个Item宽度占满父布局，那么需要做些校正
            position += 1
        }

        // With a full-width first item, position 1 shifts to 2, so it counts as the left column of
        // row two and gets a top gap.
        outRect.top = if (position > 1) {
            space
        } else 0

        // 两列布局：偶数位置为左列，奇数位置为右列
        val isLeftColumn = position % 2 == 0
        outRect.left = if (isLeftColumn) 0 else spaceSmall
        outRect.right = if (isLeftColumn) spaceSmall else 0
    }
}
