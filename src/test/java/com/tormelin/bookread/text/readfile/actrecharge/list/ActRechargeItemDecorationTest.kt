/*
 * Checks the spacing that ActRechargeItemDecoration gives to items in a two-column grid, with and
 * without a first item that spans both columns. The helper builds a real RecyclerView with a
 * GridLayoutManager and a four-item adapter, then measures and lays it out at 400x800. It then
 * asks the decoration for each laid-out child's offsets, and the tests compare left, top and right
 * against fixed lists.
 */
package com.tormelin.bookread.text.readfile.actrecharge.list

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActRechargeItemDecorationTest {

    /** Lays out four items in a two-column grid and returns each item's offsets as [left, top, right]. */
    private fun offsets(firstFull: Boolean): List<List<Int>> {
        val context = RuntimeEnvironment.getApplication()
        // The flag must match the span lookup below, which gives position 0 both spans only when
        // firstFull is true.
        val decoration = ActRechargeItemDecoration().apply { isFirstItemFull = firstFull }
        val parent = RecyclerView(context)
        parent.layoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (firstFull && position == 0) 2 else 1
            }
        }
        parent.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(group: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(group.context).apply { minimumHeight = 50 }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 4
        }
        parent.addItemDecoration(decoration)
        // Layout must run first, because only attached children are read; four rows of 50 fit
        // within 800, so all four items come back.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 800)
        return (0 until parent.childCount).map {
            val rect = Rect()
            decoration.getItemOffsets(rect, parent.getChildAt(it), parent, RecyclerView.State())
            listOf(rect.left, rect.top, rect.right)
        }
    }

    @Test
    fun twoColumnsSplitTheBigGapAndSpaceRowsBelowTheFirst() {
        // 8dp and 12dp at mdpi: the columns share 12 as 6 + 6, rows below the first are 8 apart.
        assertEquals(listOf(listOf(0, 0, 6), listOf(6, 0, 0), listOf(0, 8, 6), listOf(6, 8, 0)), offsets(false))
    }

    @Test
    fun aFullWidthFirstItemTakesNoColumnGapAndShiftsTheOthers() {
        // Position 0 fills its row and gets no gap. Positions 1 and 2 form the second row with the
        // two halves of 12, and position 3 starts a third row on the left, each row 8 below the
        // one above.
        assertEquals(listOf(listOf(0, 0, 0), listOf(0, 8, 6), listOf(6, 8, 0), listOf(0, 8, 6)), offsets(true))
    }
}
