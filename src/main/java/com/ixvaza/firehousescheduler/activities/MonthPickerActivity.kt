/*
 * Lets the user pick a month from a grid of MiniMonthView cells and returns it as the
 * "selectedDate" extra with RESULT_OK. The adapter offers 1000 months around an anchor month taken
 * from the "initialDate" extra (or the current date). The anchor is moved to an odd-numbered month
 * before the adapter is set up. The grid then scrolls so the anchor month is in view.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.components.MiniMonthView
import com.ixvaza.firehousescheduler.databinding.ActivityMonthPickerBinding
import org.joda.time.DateTime

class MonthPickerActivity : BaseActivity() {
    private lateinit var binding: ActivityMonthPickerBinding
    /**
     * Used as the anchor month when the extra is missing or DateUtils.parseDate returns null.
     */
    private var initialDate = DateTime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMonthPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            initialDate = DateUtils.parseDate(extras.getString("initialDate")) ?: DateTime()
        }

        // Even months move back one, so the anchor is always odd: a June date becomes May, while a
        // March date stays March.
        if (initialDate.monthOfYear % 2 != 1) {
            initialDate = initialDate.minusMonths(1)
        }

        val adapter = MonthPickerAdapter()
        binding.monthPickerGridView.adapter = adapter

        // The initial month sits in the middle of the adapter's range
        binding.monthPickerGridView.setSelection(500)

        val activity = this
        binding.monthPickerGridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val date = adapter.getItem(position) as DateTime
            val intent = Intent()
            intent.putExtra("selectedDate", DateUtils.formatDate(date))
            activity.setResult(RESULT_OK, intent)
            activity.finish()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private inner class MonthPickerAdapter : BaseAdapter() {
        /**
         * Gives 500 months before the anchor (positions 0 to 499) and 499 after it (positions 501
         * to 999).
         */
        private var numberOfMonths = 1000

        override fun getCount(): Int {
            return numberOfMonths
        }

        override fun getItem(position: Int): Any? {
            // The month offset is position minus 500: with a May anchor, position 499 is the April
            // before it and position 512 is May of the next year.
            return DateTime(initialDate).plusMonths(position - numberOfMonths / 2)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled cells are reused and only given a new month, and new cells are created at
            // the full grid width with a height of Util.px(160f).
            var view: MiniMonthView? = convertView as MiniMonthView?
            if (view == null) {
                view = MiniMonthView(this@MonthPickerActivity)
                view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.px(this@MonthPickerActivity, 160f))
            }

            val date = getItem(position) as DateTime
            view.setDisplayDate(date.monthOfYear, date.year)

            return view
        }
    }
}
