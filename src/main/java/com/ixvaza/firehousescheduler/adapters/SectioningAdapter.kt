/*
 * Maps flat RecyclerView positions to section and item indexes. Subclasses describe their sections
 * through the open count and header/footer methods and supply the create and bind hooks. From
 * those counts the adapter builds a cached array of section start positions, which drives the item
 * count, view types and binding. Only notifyAllSectionsDataSetChanged clears that cache, so
 * changes to section data must go through it rather than through notifyDataSetChanged alone.
 */
package com.ixvaza.firehousescheduler.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter of sections. Each section lays out as: header, ghost header (both only
 * when the section has a header), its items, then its footer if it has one. The ghost header keeps
 * the header's place in the list, so StickyHeaderLayoutManager can pin the header itself.
 */
abstract class SectioningAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    open class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    open class GhostHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    open class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** The section this item was last bound in. */
        var section: Int = 0
            /**
             * Only the adapter sets it, during binding.
             */
            internal set
    }

    /**
     * These are the adapter's own view types. Every user type passed to the create and bind hooks
     * is 0.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_GHOST_HEADER = 1
        private const val TYPE_ITEM = 2
        private const val TYPE_FOOTER = 3
    }

    // The first adapter position of every section, plus the item count at the end. Rebuilt on
    // first use after notifyAllSectionsDataSetChanged.
    private var sectionStarts: IntArray? = null

    // SECTIONS (override these)
    open fun getNumberOfSections(): Int = 0

    open fun getNumberOfItemsInSection(sectionIndex: Int): Int = 0

    open fun doesSectionHaveHeader(sectionIndex: Int): Boolean = false

    open fun doesSectionHaveFooter(sectionIndex: Int): Boolean = false

    abstract fun onCreateItemViewHolder(parent: ViewGroup, itemUserType: Int): ItemViewHolder

    abstract fun onCreateHeaderViewHolder(parent: ViewGroup, headerUserType: Int): HeaderViewHolder

    open fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder? = GhostHeaderViewHolder(View(parent.context))

    open fun onCreateFooterViewHolder(parent: ViewGroup, footerUserType: Int): FooterViewHolder = FooterViewHolder(View(parent.context))

    abstract fun onBindItemViewHolder(viewHolder: ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemUserType: Int)

    abstract fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder?, sectionIndex: Int, headerUserType: Int)

    open fun onBindFooterViewHolder(viewHolder: FooterViewHolder?, sectionIndex: Int, footerUserType: Int) {}

    // POSITIONS
    private fun sectionStarts(): IntArray {
        // The cached layout is reused until notifyAllSectionsDataSetChanged clears it.
        sectionStarts?.let { return it }
        val sectionCount = getNumberOfSections()
        val starts = IntArray(sectionCount + 1)
        for (s in 0 until sectionCount) {
            // Each section adds its items, 2 for a header with its ghost header, and 1 for a
            // footer. For example, a section of 3 items with a header and a footer, followed by a
            // section of 2 items with neither, gives [0, 6, 8], so the item count is 8.
            starts[s + 1] = starts[s] + getNumberOfItemsInSection(s) +
                (if (doesSectionHaveHeader(s)) 2 else 0) + (if (doesSectionHaveFooter(s)) 1 else 0)
        }
        sectionStarts = starts
        return starts
    }

    fun getSectionForAdapterPosition(adapterPosition: Int): Int {
        val starts = sectionStarts()
        // An empty section has equal bounds and is skipped. A position at or past the item count
        // gives -1.
        for (s in 0 until starts.size - 1) {
            if (adapterPosition < starts[s + 1]) return s
        }
        return -1
    }

    /**
     * The item's index within its section. Header and ghost header positions give -2 and -1.
     */
    fun getPositionOfItemInSection(sectionIndex: Int, adapterPosition: Int): Int {
        // With starts [0, 6, 8], position 2 in section 0 gives 0 and position 7 in section 1 gives
        // 1. A footer position gives an index equal to the section's item count.
        return adapterPosition - sectionStarts()[sectionIndex] - (if (doesSectionHaveHeader(sectionIndex)) 2 else 0)
    }

    fun notifyAllSectionsDataSetChanged() {
        sectionStarts = null
        notifyDataSetChanged()
    }

    // RECYCLERVIEW
    override fun getItemCount(): Int = sectionStarts().last()

    override fun getItemViewType(position: Int): Int {
        val sectionIndex = getSectionForAdapterPosition(position)
        val itemIndex = getPositionOfItemInSection(sectionIndex, position)
        return when {
            itemIndex == -2 -> TYPE_HEADER
            itemIndex == -1 -> TYPE_GHOST_HEADER
            // The footer takes the section's last position. Without a footer, that position is an
            // ordinary item.
            position == sectionStarts()[sectionIndex + 1] - 1 && doesSectionHaveFooter(sectionIndex) -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> onCreateHeaderViewHolder(parent, 0)
            // Any section with a header needs a ghost holder, so an override must not return null
            // here or this throws.
            TYPE_GHOST_HEADER -> onCreateGhostHeaderViewHolder(parent)!!
            TYPE_FOOTER -> onCreateFooterViewHolder(parent, 0)
            else -> onCreateItemViewHolder(parent, 0)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sectionIndex = getSectionForAdapterPosition(position)
        // GhostHeaderViewHolder matches no branch, so ghost rows are never bound.
        when (holder) {
            is HeaderViewHolder -> onBindHeaderViewHolder(holder, sectionIndex, 0)
            is FooterViewHolder -> onBindFooterViewHolder(holder, sectionIndex, 0)
            is ItemViewHolder -> {
                // This is set before the subclass bind, so the holder already reports its current
                // section inside onBindItemViewHolder.
                holder.section = sectionIndex
                onBindItemViewHolder(holder, sectionIndex, getPositionOfItemInSection(sectionIndex, position), 0)
            }
        }
    }
}
