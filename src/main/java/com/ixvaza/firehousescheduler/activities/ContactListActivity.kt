/*
 * Lists the trade/swap partners of the active scheduler calendar together with department members,
 * and opens the edit screen for the calendar's own contacts. onCreate asks the cloud service to
 * load department members and redraws when that call returns, and onResume redraws each time the
 * screen comes back, for example after an edit. refreshList queries contacts whose calendarId
 * matches the active calendar or is null, sorted by name, and rebuilds both the adapter and the
 * click handler around that one result. With no rows, a single "Add a Contact" row stands in.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.querybuilder.components.or
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericListBinding
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.Serializable

class ContactListActivity : BaseActivity() {

    lateinit var binding: ActivityGenericListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadDepartmentMembers()
    }

    private fun loadDepartmentMembers() {
        // The callback's argument is ignored; the list is simply re-read from the local store.
        CloudConnectService.INSTANCE.loadDepartmentMembers { _ ->
            refreshList()
        }
    }

    private fun refreshList() {
        val activeSchedulerCalendar = CalendarService.sharedInstance.activeSchedulerCalendar
        if (activeSchedulerCalendar != null) {
            // Matches the active calendar's id as a string, and also takes rows with a null
            // calendarId, which are shown as department members.
            val list = EntityQueryBuilder(ContactEntity::class)
                .where(or().where("calendarId", activeSchedulerCalendar.calendarEntity.id.toString()).whereNull("calendarId"))
                .orderBy("name")
                .all()

            if (list.isNotEmpty()) {
                binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderYourContacts)
            } else {
                binding.sectionHeader.sectionHeader.setText(R.string.sectionHeaderNoContacts)
            }

            // Setup the adapter for the list view
            binding.listView.adapter = object : BaseAdapter() {
                override fun getCount(): Int {
                    // An empty result still reports one row so the placeholder can be shown and
                    // tapped: zero contacts give a count of 1, three contacts give 3.
                    return if (list.isEmpty()) 1 else list.size
                }

                override fun getItem(position: Int): Any {
                    return if (list.isEmpty()) "Add a Contact" else list[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses convertView when offered, so every branch below sets both text fields
                    // to clear what a recycled row held.
                    val view: View = convertView ?: LayoutInflater.from(this@ContactListActivity).inflate(R.layout.list_item_simple_2, parent, false)

                    if (list.isEmpty()) {
                        view.findViewById<TextView>(R.id.text1).setText("Add a Contact")
                        view.findViewById<TextView>(R.id.text2).setText("")
                    } else {
                        // A null calendarId marks a department member, labelled as such and not
                        // editable from this screen.
                        if (list[position].calendarId == null) {
                            view.findViewById<TextView>(R.id.text1).setText(list[position].name)
                            view.findViewById<TextView>(R.id.text2).setText("Department member")
                        } else {
                            view.findViewById<TextView>(R.id.text1).setText(list[position].name)
                            view.findViewById<TextView>(R.id.text2).setText("")
                        }
                    }

                    return view
                }
            }

            // l is the row id, which getItemId makes equal to the position, so it indexes list
            // directly; taps on department-member rows do nothing.
            binding.listView.setOnItemClickListener { _, _, _, l ->
                if (list.isEmpty() || list[l.toInt()].calendarId != null) {
                    // Open the contact edit form. If the list is empty add mode, otherwise an ID was chosen.
                    val intent = Intent(this@ContactListActivity, ContactEditActivity::class.java)
                    if (!list.isEmpty()) {
                        // The cast routes the id through the Serializable overload of putExtra,
                        // and ContactEditActivity reads it back with getLong.
                        intent.putExtra("id", list[l.toInt()].id as Serializable)
                    }

                    startActivity(intent)
                }
            }
        } else {
            // With no active calendar nothing is listed, and confirming the alert closes the
            // screen.
            Util.showAlert(this, "Error", "You have not set up an active calendar", false, { _: DialogInterface, _: Int ->
                finish()
            })
        }
    }

    override fun requiresActiveSchedulerCalendar(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()

        // Re-reads on every resume so saves and deletes made in ContactEditActivity show up; on
        // first display this runs alongside the refresh triggered by the member load.
        refreshList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.addButton) {
            // Starts with no extras, which ContactEditActivity treats as add mode.
            startActivity(Intent(this, ContactEditActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
