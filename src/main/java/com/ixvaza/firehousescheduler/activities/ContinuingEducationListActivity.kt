/*
 * Shows every continuing-education record in a list and opens the edit screen to add or change
 * one. The records are queried and a new adapter is built in onResume, so records saved or deleted
 * in the edit screen appear on return. With no records, the adapter shows a single "Add a C.E."
 * row with id 0. Clicking that row, or the add menu item, opens the edit screen without an id,
 * which puts it in add mode.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericListBinding

class ContinuingEducationListActivity : BaseActivity() {
    lateinit var binding: ActivityGenericListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericListBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()

        // The query runs in onResume rather than onCreate, so each return to this screen reflects
        // the latest data.
        val list = EntityQueryBuilder(ContinuingEducationEntity::class).all()

        if (list.isNotEmpty()) {
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderYourCEs)
        } else {
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderNoCEs)
        }
        // With an empty list, the adapter reports one placeholder row; otherwise it reports one
        // row per record.
        binding.listView.adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return if (list.isEmpty()) {
                    1
                } else {
                    list.size
                }
            }

            override fun getItem(i: Int): Any {
                return if (list.isEmpty()) {
                    "Add a C.E."
                } else {
                    list[i]
                }
            }

            override fun getItemId(i: Int): Long {
                return if (list.isEmpty()) {
                    // Id 0 marks the placeholder, and the click listener relies on it to tell add
                    // from edit.
                    0
                } else {
                    list[i].id!!
                }
            }

            override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
                var view = view

                // The placeholder uses a different one-line layout, so it is inflated fresh each
                // time. Record rows reuse the recycled view when one is passed in.
                if (list.isEmpty()) {
                    view = LayoutInflater.from(this@ContinuingEducationListActivity).inflate(R.layout.list_item_simple_1, viewGroup, false)
                    view!!.findViewById<TextView>(R.id.text1).text = "Add a C.E."
                    return view
                } else if (view == null) {
                    view = LayoutInflater.from(this@ContinuingEducationListActivity).inflate(R.layout.list_item_simple_2, viewGroup, false)
                }

                val ce = list[i]

                // Shows the name and hours, e.g. name "CPR" with 2.0 hours reads "CPR - 2.0".
                // Hours must be non-null or the !! throws.
                view!!.findViewById<TextView>(R.id.text1).text = "${ce.name} - ${ce.hours!!}"

                view.findViewById<TextView>(R.id.text2).apply {
                    text = ce.typeName
                    setTextColor(ContextCompat.getColor(this@ContinuingEducationListActivity, R.color.medium))
                }

                return view
            }
        }

        binding.listView.setOnItemClickListener { adapterView, view, i, id ->
            val intent = Intent(this, ContinuingEducationEditActivity::class.java)

            // Only a real record's id is passed. For the placeholder the intent carries no extras,
            // so the edit activity opens in add mode.
            if (id != 0L) {
                intent.putExtra("id", id)
            }

            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_add, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Opens the edit screen with no extras, the same as tapping the placeholder row.
            item.itemId == R.id.addButton -> {
                val intent = Intent(this, ContinuingEducationEditActivity::class.java)
                startActivity(intent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
