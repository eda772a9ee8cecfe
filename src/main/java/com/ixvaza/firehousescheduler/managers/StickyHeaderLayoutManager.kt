/*
 * Lays out a SectioningAdapter's positions as one vertical column scrolled by a single pixel
 * offset. onLayoutChildren measures every position once into heights and cumulative tops. After
 * that, scrolling only clamps scrollY and calls fill, which scraps all views and lays out again
 * each one that meets the visible area. A header is placed only after its section's views have
 * been walked, so it is added later and drawn above them. Its top is clamped between the screen
 * top and the section's end.
 */
package com.ixvaza.firehousescheduler.managers

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixvaza.firehousescheduler.adapters.SectioningAdapter

/**
 * A vertical list for a SectioningAdapter. Items and ghost headers scroll in order; each header is
 * drawn over its ghost header, except that the header of the section at the top stays pinned
 * until the next section pushes it up.
 */
class StickyHeaderLayoutManager : RecyclerView.LayoutManager() {
    private var adapter: SectioningAdapter? = null

    // How far the content is scrolled, in pixels from its top.
    private var scrollY = 0
    // Measured height of every adapter position; a ghost header takes its header's height.
    private var heights = IntArray(0)
    // Content offset of every position's top, headers taking no room of their own.
    private var tops = IntArray(1)

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun canScrollVertically(): Boolean = true

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        adapter = view.adapter as SectioningAdapter?
    }

    /**
     * A new adapter restarts at the top with no views; the stored measurements stay until the next
     * onLayoutChildren.
     */
    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        adapter = newAdapter as SectioningAdapter?
        scrollY = 0
        removeAllViews()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        val adapter = adapter
        detachAndScrapAttachedViews(recycler)
        // With no adapter the arrays end up empty except tops[0] = 0, so maxScroll is 0 and fill
        // returns at once.
        val count = if (adapter == null) 0 else state.itemCount
        heights = IntArray(count)
        tops = IntArray(count + 1)
        for (position in 0 until count) {
            val itemIndex = itemIndexOf(position)
            if (itemIndex == -1) {
                // A ghost header (-1) copies the height of the position before it, its header,
                // without being measured.
                heights[position] = heights[position - 1]
            } else {
                val view = recycler.getViewForPosition(position)
                measureChildWithMargins(view, 0, 0)
                heights[position] = decoratedHeight(view)
                recycler.recycleView(view)
            }
            // A header (-2) adds nothing, so it shares its ghost's top: header 40, ghost 40 and
            // item 60 give tops 0, 0, 40, 100.
            tops[position + 1] = tops[position] + (if (itemIndex == -2) 0 else heights[position])
        }
        // Clamped again because the content may have shrunk under the old offset.
        scrollY = scrollY.coerceIn(0, maxScroll())
        fill(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val newScrollY = (scrollY + dy).coerceIn(0, maxScroll())
        val consumed = newScrollY - scrollY
        scrollY = newScrollY
        fill(recycler)
        // Returns only the part of dy actually used: with scrollY 90, max 100 and dy 30 the offset
        // moves to 100 and 10 is returned.
        return consumed
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        val adapter = adapter ?: return
        detachAndScrapAttachedViews(recycler)
        val visibleHeight = height - paddingTop - paddingBottom
        val count = heights.size
        var headerPosition = -1
        var headerSection = -1
        // Runs one step past the last position, with section -1, so the last section's header is
        // placed too.
        for (position in 0..count) {
            val section = if (position < count) adapter.getSectionForAdapterPosition(position) else -1
            // The header is placed once its section's end is known, above the section's views.
            if (headerPosition >= 0 && section != headerSection) {
                val headerHeight = heights[headerPosition]
                // Example with header top 100, height 40 and section end 300: scrollY 50 gives 50,
                // scrollY 200 pins it at 0, and scrollY 280 gives -20, pushed up.
                val top = minOf(maxOf(tops[headerPosition] - scrollY, 0), tops[position] - scrollY - headerHeight)
                if (top + headerHeight > 0 && top < visibleHeight) layoutView(recycler, headerPosition, top)
                headerPosition = -1
            }
            if (position == count) break
            if (itemIndexOf(position) == -2) {
                headerPosition = position
                headerSection = section
            } else if (tops[position + 1] > scrollY && tops[position] < scrollY + visibleHeight) {
                layoutView(recycler, position, tops[position] - scrollY)
            }
        }
        // Scrapped views that were not reused are recycled; a copy is iterated because recycling
        // takes them out of the scrap list.
        for (holder in recycler.scrapList.toList()) {
            recycler.recycleView(holder.itemView)
        }
    }

    private fun layoutView(recycler: RecyclerView.Recycler, position: Int, top: Int) {
        val view = recycler.getViewForPosition(position)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        val viewTop = paddingTop + top
        // Lays out with the height stored by onLayoutChildren, not this new measurement.
        layoutDecoratedWithMargins(view, paddingLeft, viewTop, width - paddingRight, viewTop + heights[position])
    }

    private fun itemIndexOf(position: Int): Int {
        val adapter = adapter!!
        return adapter.getPositionOfItemInSection(adapter.getSectionForAdapterPosition(position), position)
    }

    private fun decoratedHeight(view: View): Int {
        val params = view.layoutParams as RecyclerView.LayoutParams
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
    }

    /**
     * tops.last() is the whole content height: 1000 against a visible height of 600 allows 400,
     * and shorter content allows 0.
     */
    private fun maxScroll(): Int = maxOf(0, tops.last() - (height - paddingTop - paddingBottom))
}
