/*
 * Lists every stored exposure with its description, date and type. It opens ExposureEditActivity
 * for the tapped exposure, or for a new one from the placeholder row or the add menu item. The
 * layout is inflated once in onCreate. onResume reloads all exposures, sets the section header
 * text and installs a new adapter and click listener, so edits show on return. With no exposures,
 * the adapter reports one synthetic row whose item id is 0, and the click handler uses that 0 to
 * leave out the id extra.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericListBinding
import org.joda.time.DateTime

class ExposureListActivity : BaseActivity() {

    private lateinit var binding: ActivityGenericListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericListBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()

        // All exposures load on every resume with no ordering set, so rows follow the order all()
        // returns.
        val query = EntityQueryBuilder(ExposureEntity::class)
        val items = query.all()

        if (items.isNotEmpty()) {
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderYourExposures)
        } else {
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderNoExposures)
        }

        val adapter = object : BaseAdapter() {

            override fun getCount(): Int {
                return if (items.isEmpty()) 1 else items.size
            }

            override fun getItem(position: Int): Any {
                return if (items.isEmpty()) "Add an Exposure" else items[position]
            }

            override fun getItemId(position: Int): Long {
                // 0 marks the placeholder row. Real rows expect each loaded entity to carry an id,
                // otherwise !! throws.
                return if (items.isEmpty()) 0 else items[position].id!!
            }

            override fun getView(index: Int, view: View?, parent: ViewGroup): View {
                // The placeholder ignores any recycled view and always inflates a new one.
                if (items.isEmpty()) {
                    val inflater = LayoutInflater.from(this@ExposureListActivity)
                    val itemView = inflater.inflate(R.layout.list_item_simple_1, parent, false)
                    itemView.findViewById<TextView>(R.id.text1).text = "Add an Exposure"
                    return itemView
                } else {
                    // A recycled view is reused when given; list_item_simple_2 supplies both text1
                    // and text2.
                    val itemView = view ?: LayoutInflater.from(this@ExposureListActivity).inflate(R.layout.list_item_simple_2, parent, false)
                    val itemEntity = items[index]
                    itemView.findViewById<TextView>(R.id.text1).text = itemEntity.incidentDescription
                    val text2 = itemView.findViewById<TextView>(R.id.text2)
                    // A DateTime is built only when a date is present, so a missing date reaches
                    // formatDate as null.
                    val date = itemEntity.date?.let { DateTime(it) }
                    // The second line reads as the formatted date, a spaced dash, then the type
                    // data display.
                    text2.text = DateUtils.formatDate(date) + " - " + itemEntity.getTypeDataDisplay()
                    text2.setTextColor(ContextCompat.getColor(this@ExposureListActivity, R.color.medium))
                    return itemView
                }
            }
        }

        binding.listView.adapter = adapter

        binding.listView.setOnItemClickListener { _: AdapterView<*>, _: View, _: Int, id: Long ->
            val intent = Intent(this, ExposureEditActivity::class.java)
            // The extra is skipped for the placeholder's id of 0, so the editor starts without an
            // id, the same as from the add menu item.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.addButton) {
            val intent = Intent(this, ExposureEditActivity::class.java)
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
}
