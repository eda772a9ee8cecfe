/*
 * Lets the user pick one of the device's writable calendars and hands the chosen calendarId back
 * to the caller with RESULT_OK. The adapter reads the deviceCalendars field directly. onResume
 * reloads that field and notifies the adapter, so the list stays empty until the first resume. A
 * tap uses the row position to index the same filtered list the adapter shows.
 */
package com.ixvaza.firehousescheduler.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.components.CircleView
import com.ixvaza.firehousescheduler.databinding.ActivityChooseCalendarBinding
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.DeviceCalendarObject

class ChooseCalendarActivity : BaseActivity() {

    private lateinit var binding: ActivityChooseCalendarBinding
    /**
     * Empty until onResume fills it, so the list shows no rows before then.
     */
    private var deviceCalendars = listOf<DeviceCalendarObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChooseCalendarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "Choose Calendar"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.listView.adapter = CalendarListAdapter()
        binding.listView.setOnItemClickListener { parent, view, position, id ->
            val result = Intent()
            // Position matches the index into the filtered list because getItem and getView use
            // the same list.
            result.putExtra("calendarId", deviceCalendars[position].calendarId)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Calendars that cannot be written to are dropped before display.
        deviceCalendars = CalendarService.sharedInstance.getDeviceCalendars(this).toList()
                .filter { it.isWriteable }
        (binding.listView.adapter as CalendarListAdapter).notifyDataSetChanged()
    }

    inner class CalendarListAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return deviceCalendars.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is available; the annotation silences the lint warning
            // about not using a view holder.
            @SuppressLint("ViewHolder")
            val view = convertView ?: layoutInflater.inflate(R.layout.list_item_calendar, parent, false)
            val deviceCalendar = deviceCalendars.get(position)
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            val accountTextView = view.findViewById<TextView>(R.id.subtitleTextView)
            val circleView = view.findViewById<CircleView>(R.id.circleView)
            titleTextView.text = deviceCalendar.title
            accountTextView.text = deviceCalendar.accountName
            circleView.circleColor = deviceCalendar.color
            return view
        }

        override fun getItem(position: Int): Any {
            return deviceCalendars.get(position)
        }

        override fun getItemId(position: Int): Long {
            // The position serves as the id, so an id names a different calendar after the list is
            // reloaded.
            return position.toLong()
        }
    }
}
