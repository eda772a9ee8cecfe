/*
 * Lets the user choose a time zone from every ID Joda-Time knows, and narrows the list as they
 * type in a search box. Query text goes from the SearchView listener into the adapter's filter.
 * The filter's results replace the shared items list and refresh the ListView. Tapping a row saves
 * that zone to UserPreferences, makes it Joda-Time's default zone and closes the activity.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.SearchView
import android.widget.TextView

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.databinding.ActivityTimezoneBinding

import org.joda.time.DateTimeZone

class TimezoneActivity : BaseActivity() {

    private lateinit var binding: ActivityTimezoneBinding

    /**
     * Full, unfiltered list of zone IDs. Every filter pass starts from this list, so a shorter
     * query can widen the results again.
     */
    val timezones = DateTimeZone.getAvailableIDs().toList()
    /**
     * Rows currently shown. Each filter pass replaces this list, and both the adapter and the
     * click handler read from it.
     */
    var items: List<String> = ArrayList(timezones)
    val adapter = TimezoneAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTimezoneBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setViews()
    }

    private fun setViews()
    {
        // Set the drop down search box for searching timezones
        binding.searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting and every keystroke run the same filter. Returning true marks the
                // event as handled.
                adapter.filter.filter(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter.filter.filter(newText)
                return true
            }
        })

        // Populate list with results from search
        binding.listView.adapter = adapter

        // Respond to list item being selected
        binding.listView.setOnItemClickListener { parent, view, position, id ->
            val zone = items[id.toInt()]
            // Row ids equal positions, so the zone comes from the current filtered list. It is
            // saved as the preference and also set as Joda-Time's default, so DateTime values
            // created later without an explicit zone use it.
            UserPreferences.defaultTimeZone = zone
            DateTimeZone.setDefault(DateTimeZone.forID(zone))
            finish()
        }
    }

    inner class TimezoneAdapter : BaseAdapter(), Filterable
    {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        // Row ids are plain positions, and the click listener relies on this to index items.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is passed in and inflates a new one only otherwise.
            var view = convertView ?: LayoutInflater.from(this@TimezoneActivity).inflate(R.layout.list_item_simple_1, parent, false)
            val text = view.findViewById<TextView>(R.id.text1)

            val timezone = items[position]

            text.text = timezone

            return view
        }

        // Created on the first getFilter call and cached, so later queries reuse the same Filter
        // instance.
        private var timezoneFilter: Filter? = null

        override fun getFilter(): Filter {
            return timezoneFilter ?: object : Filter()
            {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()

                    // Case-insensitive substring match over the full list; for example, "york"
                    // keeps "America/New_York".
                    results.values = timezones.filter {
                        it.contains(constraint.toString(), ignoreCase = true)
                    }

                    return results
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Swapping items and then notifying the adapter redraws the list with the new
                    // rows and count.
                    items = results?.values as List<String>
                    (adapter as TimezoneAdapter).notifyDataSetChanged()
                }
            }.also { timezoneFilter = it }
        }

    }
}
