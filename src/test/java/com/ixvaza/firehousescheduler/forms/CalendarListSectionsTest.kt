/*
 * Fills the database with twelve calendars, opens CalendarListActivity under Robolectric and
 * checks the list its SectioningAdapter builds. It checks which row sits at each adapter position,
 * how positions map to sections and items, and that the first section's header stays pinned at the
 * top after scrolling.
 */
package com.ixvaza.firehousescheduler.forms

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarListActivity
import com.ixvaza.firehousescheduler.adapters.SectioningAdapter
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.lorribex.fluid.DatabaseRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarListSectionsTest {
    @After
    fun tearDown() = DatabaseRepository.clear()

    @Test
    fun showsSectionsWithRightItemAtEachPositionAndPinsTopHeader() {
        // Created in reverse so the list must sort them; the two-digit numbers make text order
        // equal numeric order.
        for (i in 12 downTo 1) CalendarEntity().apply { title = "Station %02d".format(i); save() }
        val activity = Robolectric.buildActivity(CalendarListActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.listView)!!
        val adapter = list.adapter as SectioningAdapter
        fun view(position: Int) = list.findViewHolderForAdapterPosition(position)?.itemView
        fun title(position: Int) = view(position)!!.findViewById<TextView>(R.id.titleTextView)!!.text.toString()

        // Section 0: header, ghost header, the calendars sorted by title, then the "Edit a calendar" row.
        assertEquals("Spark Calendars", (view(0) as TextView).text.toString())
        assertEquals(listOf("Station 01", "Station 02", "Station 03"), (2..4).map { title(it) })
        // Header at 0, ghost header at 1 and twelve calendars at 2 to 13 put the edit row at 14.
        // That row is item 12 of section 0 and the last before section 1 starts at 15.
        assertEquals(0, adapter.getSectionForAdapterPosition(14))
        assertEquals(12, adapter.getPositionOfItemInSection(0, 14))
        assertEquals(1, adapter.getSectionForAdapterPosition(15))

        // Scrolled past its ghost header, the first section keeps its header pinned at the top.
        list.scrollBy(0, view(4)!!.top)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(view(1))
        assertEquals(0, view(4)!!.top)
        assertEquals(0, view(0)!!.top)
    }
}
