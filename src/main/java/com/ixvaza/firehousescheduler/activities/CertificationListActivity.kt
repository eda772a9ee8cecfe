/*
 * Lists every stored certification with its formatted expiration date and opens the edit screen
 * when a row or the add button is tapped. The query and the adapter are rebuilt in onResume, so
 * changes made on the edit screen appear as soon as the user returns. When nothing is stored, the
 * adapter shows one placeholder row with id 0, and the click listener sends no id for that row so
 * the edit screen opens in add mode.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericListBinding
import org.joda.time.DateTime

class CertificationListActivity : BaseActivity() {

    private lateinit var binding: ActivityGenericListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericListBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()

        // Queried again on every resume; the adapter below reads this list by index.
        val certifications = EntityQueryBuilder(CertificationEntity::class).all()

        if (certifications.isNotEmpty()) {
            // The header text switches between the non-empty and empty messages to match the rows
            // shown below.
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderYourCertifications)
        } else {
            binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderNoCertifications)
        }

        val listItems = object : BaseAdapter() {
            override fun getCount(): Int {
                // Never zero rows: an empty list still yields one placeholder row.
                return Math.max(1, certifications.size)
            }

            override fun getItem(position: Int): Any {
                return if (certifications.isEmpty()) "Add a Certification" else certifications[position]
            }

            override fun getItemId(position: Int): Long {
                // The placeholder returns id 0, which the click listener checks to decide whether
                // to pass an id.
                return if (certifications.isEmpty()) 0 else certifications[position].id!!
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                if (certifications.isEmpty()) {
                    // The placeholder uses a different layout, so convertView is not reused here.
                    val view = LayoutInflater.from(this@CertificationListActivity).inflate(R.layout.list_item_simple_1, parent, false)
                    view.findViewById<TextView>(R.id.text1).text = "Add a Certification"
                    return view
                }

                // Recycled views come from this same adapter, whose list is never empty on this
                // path, so they always use the two-line layout.
                val view = convertView ?: LayoutInflater.from(this@CertificationListActivity).inflate(R.layout.list_item_simple_2, parent, false)

                view.findViewById<TextView>(R.id.text1).text = certifications.get(position).name
                val text2 = view.findViewById<TextView>(R.id.text2)
                // A missing expiration date is passed to formatDate as null rather than skipped.
                text2.text = DateUtils.formatDate(if (certifications.get(position).expirationDate != null) DateTime(certifications[position].expirationDate!!) else null)
                text2.setTextColor(ContextCompat.getColor(this@CertificationListActivity, R.color.medium))

                return view
            }
        }

        binding.listView.adapter = listItems
        // The listener is set again on each resume along with the new adapter.
        binding.listView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this@CertificationListActivity, CertificationEditActivity::class.java)
            // Id 0 is the "Add a Certification" placeholder row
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
        if (item.itemId == R.id.addButton) {
            // No extras are added, so the edit screen opens in add mode.
            val intent = Intent(this, CertificationEditActivity::class.java)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
