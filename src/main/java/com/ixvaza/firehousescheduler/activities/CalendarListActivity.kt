/*
 * Shows a three-section list of calendars (the user's Spark scheduler calendars, calendars found
 * on the device, and system calendars) and lets the user choose which ones are shown, storing each
 * choice in UserPreferences. Every change follows one path: a row tap updates the in-memory
 * selection, writes it to UserPreferences, sets visibleCalendarsUpdated and calls
 * refreshCalendarList. That method reloads all lists and selections from CalendarService and
 * UserPreferences and tells the sectioning adapter to rebind. Options buttons on scheduler and
 * system rows store the tapped calendar in a context field, tag the button and open a context menu
 * whose handlers edit, delete or recolor that calendar. The activity listens on the shared event
 * bus from onCreate to onDestroy and posts VisibleCalendarsUpdated in onStop when a selection
 * changed.
 */
package com.ixvaza.firehousescheduler.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.common.eventbus.Subscribe
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.adapters.SectioningAdapter
import com.ixvaza.firehousescheduler.common.ListDialogChoice
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.components.CircleView
import com.ixvaza.firehousescheduler.databinding.ActivityCalendarListBinding
import com.ixvaza.firehousescheduler.data.repositories.SystemCalendarRepository
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.events.VisibleCalendarsUpdated
import com.ixvaza.firehousescheduler.managers.StickyHeaderLayoutManager
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.DeviceCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarObject
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.ixvaza.firehousescheduler.spotlight.RoundedRectangle
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.target.SimpleTarget

import java.io.Serializable

/**
 * Activity for choosing which calendars should be visible to a user.
 * This view is also used to view a list of the users private Spark calendars
 *
 */
class CalendarListActivity : BaseActivity() {

    /**
     * The two options-button constants are stored as view tags and matched in onCreateContextMenu,
     * while the three context-menu constants are menu item ids matched in onContextItemSelected.
     * The two groups are compared in different places, so the shared values 1000 and 1001 do not
     * clash. The request code is only passed to requestPermissions in onStart.
     */
    companion object {
        private val SCHEDULER_CALENDAR_OPTIONS_BUTTON = 1000
        private val SYSTEM_CALENDAR_OPTIONS_BUTTON = 1001
        private val CONTEXT_MENU_SCHEDULER_CALENDAR_EDIT = 1000
        private val CONTEXT_MENU_SCHEDULER_CALENDAR_DELETE = 1001
        private val CONTEXT_MENU_SYSTEM_CALENDAR_CHANGE_COLOR = 1002
        private const val REQUEST_PERMISSION_READ_CALENDER = 1001

    }

    /**
     * Set in onCreate before anything else touches the views; every later method reaches the list
     * through binding.listView.
     */
    private lateinit var binding: ActivityCalendarListBinding

    /** A list of device calendar objects on a user's phone */
    private var deviceCalendars: List<DeviceCalendarObject> = listOf()
    /** A list of calendar ids which are marked as visible for display in the scheduler */
    private var selectedDeviceCalendarIds: MutableList<String> = mutableListOf()
    /** A list of the system calendar objects */
    private var systemCalendars: List<SystemCalendarObject> = listOf()
    /** A list of calendar ids which are marked as visible for display in the scheduler */
    private var selectedSystemCalendarIds: MutableList<String> = mutableListOf()
    /** A list of the scheduler calendars the user may or may not have created whether they choose to view them or not */
    private var schedulerCalendars: List<SchedulerCalendarObject> = listOf()
    /** Id of the scheduler calendar currently selected for display */
    private var selectedSchedulerCalendarId: Long = 0
    /** The scheduler calendar whose options button was tapped */
    private var contextSchedulerCalendar: SchedulerCalendarObject? = null
    /** The system calendar whose options button was tapped */
    private var contextSystemCalendar: SystemCalendarObject? = null
    /** Stores if the user has changed the visible calendars, this determines if an update is posted when leaving */
    private var visibleCalendarsUpdated = false





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCalendarListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Calendars"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The sticky header manager works with the SectioningAdapter set next, whose section and
        // position helpers are what the row listeners and the divider decoration use to locate a
        // row.
        binding.listView.layoutManager = StickyHeaderLayoutManager()
        binding.listView.adapter = CalendarListAdapter()
        binding.listView.addItemDecoration(DividerItemDecoration(this as Context))
        // Registration here pairs with the unregister call in onDestroy, so onEventsUpdated can be
        // called for the whole life of the activity, including while it is stopped.
        EventBusService.sharedInstance.eventBus.register(this)

        //Show coach marks if we haven't shown them before for this class
        if(!UserPreferences.getHasShownCoachMarks(this::class.java.simpleName)){
            // The flag is stored before the delayed call is posted, so the coach marks are offered
            // only once per class name, even if the activity is closed within the one-second
            // delay.
            UserPreferences.setHasShownCoachMarks(this::class.java.simpleName, true)

            //We add a 1 second delay before showing coach marks so everything has time to render before animations begin
            Handler().postDelayed( { showCoachMarks() }, 1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must mirror the register call in onCreate; without it the event bus would keep a
        // reference to this destroyed activity and go on delivering events to it.
        EventBusService.sharedInstance.eventBus.unregister(this)
    }


    override fun onStart() {
        super.onStart()

        // Each of the three permissions is checked separately and only those not yet granted are
        // collected, then asked for in a single request. This runs in every onStart, so a
        // permission still denied is asked for again each time the activity comes back into view.
        // When all three are granted the list stays empty and no dialog appears.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALENDAR)
        }

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CALENDAR)
        }

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions.toTypedArray(),
                    REQUEST_PERMISSION_READ_CALENDER)
        }
    }



    override fun onResume() {
        super.onResume()
        // Reloading here means changes made in CalendarEditActivity, which this screen starts for
        // adding and editing, show up as soon as the user returns.
        refreshCalendarList()
    }


    override fun onStop() {
        super.onStop()

        // Let listeners know the visible calendars have changed
        if (visibleCalendarsUpdated){
            // Posted only when a row tap changed a selection while this activity was open, so
            // listeners do not reload after a visit that changed nothing.
            EventBusService.sharedInstance.eventBus.post( VisibleCalendarsUpdated())
        }
    }

    /**
     * Builds at most one spotlight target, for the add button. findViewById returns null if that
     * view is not present yet, in which case the target list stays empty and Spotlight is started
     * with no targets. The rounded highlight uses the button's measured width and height, which
     * are only meaningful after layout, hence the delay in onCreate.
     */
    private fun showCoachMarks() {
        val targets: ArrayList<SimpleTarget> = ArrayList()

        val addButton = findViewById<View>(R.id.addButton)
        if(addButton != null){
            targets.add(SimpleTarget.Builder(this)
                    .setPoint(addButton)
                    .setShape(RoundedRectangle(addButton.width.toFloat(), addButton.height.toFloat(), 8f, 8f))
                    .setDescription("Tap to add a new shift calendar.")
                    .build()
            )
        }

        Spotlight.with(this)
                .setTargets(targets)
                .setOverlayColor(R.color.coachMarkOverlay)
                .setClosedOnTouchedOutside(true)
                .start()
    }

    @Subscribe
    fun onEventsUpdated(event: EventsUpdated) {
        // Guava's EventBus calls subscribers on the thread that posted the event by default, so
        // the work is moved to the UI thread. Each system calendar object is refreshed first, then
        // the whole list is reloaded and rebound.
        this.runOnUiThread {
            for (calendarObject in systemCalendars){
                calendarObject.refresh()
            }

            refreshCalendarList()
        }
    }


    /**
     * Reloads the list of visible calendars from the device
     * and then reloads the UI
     */
    private fun refreshCalendarList() {

        // A sync is started on every refresh while cloud connect is on, which includes each
        // onResume, each selection tap and every EventsUpdated event.
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled){
            CloudConnectService.INSTANCE.triggerSync()
        }

        // Each list is sorted by title, and the adapter indexes these sorted lists directly, so
        // row positions and list indices agree until the next refresh. Selections are reread from
        // UserPreferences here, which is why every tap handler writes the preference before
        // calling this method.
        deviceCalendars = CalendarService.sharedInstance.getDeviceCalendars(this).toList().sortedBy { it.title }
        selectedDeviceCalendarIds = UserPreferences.getVisibleDeviceCalendarIds().toMutableList()

        systemCalendars = CalendarService.sharedInstance.systemCalendars.toList().sortedBy { it.title }
        selectedSystemCalendarIds = UserPreferences.visibleSystemCalendarIds.toMutableList()

        // selectedSchedulerCalendarId holds one id, matching the rule that only one scheduler
        // calendar is chosen at a time; its default of 0 is replaced by the stored value.
        schedulerCalendars = CalendarService.sharedInstance.getSchedulerCalendars().sortedBy{it.title}
        selectedSchedulerCalendarId = UserPreferences.selectedSchedulerCalendarId
        (binding.listView.adapter as SectioningAdapter).notifyAllSectionsDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_calendar_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Starting CalendarEditActivity without an id extra is the path for creating a calendar;
        // the edit paths below pass the calendar's id under the key id.
        return if (item.itemId == R.id.addButton) {
            val intent = Intent(this, CalendarEditActivity::class.java)
            startActivity(intent)
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Creates the context menu for editing/deleting a scheduler calendar or recoloring a system calendar
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        // The tag is set by the options button listener just before it opens the menu, so it tells
        // which kind of row was tapped. A view with any other tag gets an empty menu.
        if (v?.tag == SCHEDULER_CALENDAR_OPTIONS_BUTTON){
            menu?.setHeaderTitle("Calendar")
            menu?.add(0, CONTEXT_MENU_SCHEDULER_CALENDAR_EDIT, 0, "Edit")
            menu?.add(0, CONTEXT_MENU_SCHEDULER_CALENDAR_DELETE, 0, "Delete")
        }else if (v?.tag == SYSTEM_CALENDAR_OPTIONS_BUTTON){
            menu?.setHeaderTitle("Calendar")
            menu?.add(0, CONTEXT_MENU_SYSTEM_CALENDAR_CHANGE_COLOR, 0, "Change Color")
        }
    }

    /**
     * Every branch relies on contextSchedulerCalendar or contextSystemCalendar having been set by
     * the options button listener before the menu opened; the !! operators throw if a menu item is
     * reached without that.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            CONTEXT_MENU_SCHEDULER_CALENDAR_EDIT -> {
                val intent = Intent(this, CalendarEditActivity::class.java)
                // The id goes in as a Serializable extra under the key id, the same key used by
                // the Edit a calendar list dialog in ItemViewHolder.
                intent.putExtra("id", contextSchedulerCalendar!!.calendarEntity.id as Serializable?)
                startActivity(intent)
                return true
            }
            CONTEXT_MENU_SCHEDULER_CALENDAR_DELETE -> {
                // Nothing is deleted until the user confirms in the alert; the confirm callback is
                // where the transaction starts.
                Util.showAlert(this, "Delete Calendar", "Are you sure you wish to delete this calendar?", true,
                { _: DialogInterface, _: Int ->
                    val calendarEntity = contextSchedulerCalendar!!.calendarEntity
                    // transaction takes three blocks: the work, a block for success and a block
                    // that receives the exception on failure. Both result blocks go through
                    // runOnUiThread before touching views or showing alerts.
                    calendarEntity.connection.transaction(
                    {
                        // Delete the calendar and drop it from the list
                        contextSchedulerCalendar!!.calendarEntity.delete()
                        // The deleted calendar is also dropped from the in-memory list, so the
                        // adapter cannot bind it even before refreshCalendarList reloads the list
                        // from CalendarService.
                        schedulerCalendars = schedulerCalendars.minus(contextSchedulerCalendar!!)

                    },
                    {
                        //Refreshing the UI
                        runOnUiThread {
                            refreshCalendarList()
                            // Posted after the list refresh so other listeners learn that a
                            // calendar was removed; no calendar object is attached to the event.
                            EventBusService.sharedInstance.eventBus.post(CalendarUpdated(null))
                        }
                    },
                    { e ->
                        runOnUiThread {
                            Util.showAlert(this, "Error", "There was an error deleting the calendar")
                        }
                    })
                })
                return true
            }
            CONTEXT_MENU_SYSTEM_CALENDAR_CHANGE_COLOR -> {

                // The color is written only when the user presses Okay; Cancel just dismisses the
                // dialog.
                val builder = ColorPickerDialog.Builder(this)
                builder.setTitle("ColorPicker Dialog")
                builder.setPreferenceName("MyColorPickerDialog")
                builder.setPositiveButton("Okay", ColorEnvelopeListener { envelope, fromUser ->
                    db().transaction({
                        // envelope.hexCode falls back to #cccccc when it is null. The calendar id
                        // comes from contextSystemCalendar, which the !! requires to be set when
                        // Okay is pressed.
                        SystemCalendarRepository().setHexColorForCalendarId(calendarId = contextSystemCalendar?.calendarId!!, hexColor = envelope.hexCode ?: "#cccccc")
                    }, {
                        // The calendar object is refreshed before the list reload, the same order
                        // onEventsUpdated uses.
                        contextSystemCalendar?.refresh()
                        runOnUiThread {
                            refreshCalendarList()
                        }

                    }, { e: Exception ->
                        runOnUiThread {
                            Util.showAlert(this, "Error", "There was an error saving your changes")
                        }
                    })
                })
                builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.dismiss() }
                // Alpha and brightness sliders are attached to the picker, and 12 is passed as the
                // spacing below them.
                builder.attachAlphaSlideBar(true)
                builder.attachBrightnessSlideBar(true)
                builder.setBottomSpace(12)
                builder.show()
            }
            else -> return super.onContextItemSelected(item)

        }

        // Reached only by the color branch, which returns true once the dialog is shown; the edit
        // and delete branches return earlier.
        return true
    }

    /**
     * A section adapter that displays the users Spark calendars, device calendars and system calendars
     */
    private inner class CalendarListAdapter : SectioningAdapter() {

        /**
         * The three section indices set the order on screen: Spark calendars first, then device
         * calendars, then system calendars. getNumberOfSections returns 3 to match, so adding a
         * section means changing both.
         */
        private var SCHEDULER_CALENDAR_SECTION_INDEX = 0
        private val DEVICE_CALENDAR_SECTION_INDEX = 1
        private val SYSTEM_CALENDAR_SECTION_INDEX = 2

        override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
            return true
        }

        override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
            return false
        }


        override fun getNumberOfSections(): Int {
            return 3
        }

        override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
            Log.e("system calendar size", systemCalendars.size.toString())
            // Example: with two scheduler calendars the section has three rows, where indices 0
            // and 1 are calendars and index 2 is the Edit a calendar row; with none it has one
            // row, the set-up prompt.
            return if (sectionIndex == SCHEDULER_CALENDAR_SECTION_INDEX) {
                // We need one more element than there are actual calendars
                // If there are 0 calendars, we'll show a dummy row with items like "tap to add a calendar", etc
                schedulerCalendars.size + 1
            } else if (sectionIndex == DEVICE_CALENDAR_SECTION_INDEX) {
                deviceCalendars.size
            } else if (sectionIndex == SYSTEM_CALENDAR_SECTION_INDEX){
                systemCalendars.size
            } else {
                super.getNumberOfItemsInSection(sectionIndex)
            }
        }

        /**
         * All item rows, in every section, share one layout; onBindItemViewHolder shows or hides
         * its checkbox, subtitle, color circle and options button per section.
         */
        override fun onCreateItemViewHolder(parent: ViewGroup, itemUserType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_checkable_calendar, parent, false)
            return ItemViewHolder(view)
        }

        override fun onCreateHeaderViewHolder(parent: ViewGroup, headerUserType: Int): SectioningAdapter.HeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.form_section_header, parent, false)
            return HeaderViewHolder(view)
        }

        /**
         * Returns a plain empty View wrapped as the ghost header holder; it has no text or
         * children.
         */
        override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder? {
            val view = View(parent.context)
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return GhostHeaderViewHolder(view)
        }

        /**
         * Sets a fixed title for each of the three sections; any other index leaves the header
         * text as it was.
         */
        override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerUserType: Int) {
            if (sectionIndex == SCHEDULER_CALENDAR_SECTION_INDEX) {
                (viewHolder as HeaderViewHolder?)?.textView?.text = "Spark Calendars"
            } else if (sectionIndex == DEVICE_CALENDAR_SECTION_INDEX) {
                (viewHolder as HeaderViewHolder?)?.textView?.text = "Device Calendars"
            } else if (sectionIndex == SYSTEM_CALENDAR_SECTION_INDEX){
                (viewHolder as HeaderViewHolder?)?.textView?.text = "System Calendars"
            }

        }

        override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemUserType: Int) {
            viewHolder as ItemViewHolder
            // Every branch sets the visibility of all the views it uses, because holders are
            // recycled between rows and sections and would otherwise keep the previous row's
            // state.
            if (sectionIndex == SCHEDULER_CALENDAR_SECTION_INDEX) {
                // With no scheduler calendars the section's single row is the set-up prompt, and a
                // tap on it opens CalendarEditActivity.
                if (schedulerCalendars.isEmpty()) {
                    viewHolder.checkbox.visibility = View.INVISIBLE
                    viewHolder.titleTextView.text = "You have not set up a Spark calendar"
                    viewHolder.subtitleTextView.visibility = View.VISIBLE
                    viewHolder.subtitleTextView.text = "Tap to create a new one"
                    viewHolder.circleView.visibility = View.INVISIBLE
                    viewHolder.optionsButton.visibility = View.GONE
                } else if (itemIndex < schedulerCalendars.size) {
                    //schedulerCalendars being listed
                    val calendar = schedulerCalendars[itemIndex]
                    viewHolder.checkbox.visibility = View.VISIBLE
                    viewHolder.titleTextView.text = calendar.title
                    viewHolder.subtitleTextView.visibility = View.GONE
                    viewHolder.circleView.circleColor = calendar.color
                    viewHolder.circleView.visibility = View.VISIBLE
                    // The checkbox only displays state here; taps are handled on the whole row in
                    // ItemViewHolder, which decides what to change from this checked value.
                    viewHolder.checkbox.isChecked = selectedSchedulerCalendarId == calendar.calendarEntity.id
                    viewHolder.optionsButton.visibility = View.VISIBLE
                } else {
                    // There's a special row at the end for editing an existing calendar
                    viewHolder.checkbox.visibility = View.INVISIBLE
                    viewHolder.titleTextView.text = "Edit a calendar"
                    viewHolder.subtitleTextView.visibility = View.VISIBLE
                    viewHolder.subtitleTextView.text = "Tap to edit an existing calendar"
                    viewHolder.circleView.visibility = View.INVISIBLE
                    viewHolder.optionsButton.visibility = View.GONE
                }
            } else if (sectionIndex == DEVICE_CALENDAR_SECTION_INDEX) {
                // Device rows are the only ones with a subtitle, the calendar's account name, and
                // they have no options button, so they cannot be recolored or edited from this
                // screen.
                val calendar = deviceCalendars[itemIndex]
                viewHolder.checkbox.visibility = View.VISIBLE
                viewHolder.titleTextView.text = calendar.title
                viewHolder.subtitleTextView.visibility = View.VISIBLE
                viewHolder.subtitleTextView.text = calendar.accountName
                viewHolder.circleView.circleColor = calendar.color
                viewHolder.circleView.visibility = View.VISIBLE
                viewHolder.checkbox.isChecked = selectedDeviceCalendarIds.contains(calendar.calendarId)
                viewHolder.optionsButton.visibility = View.GONE
            } else if (sectionIndex == SYSTEM_CALENDAR_SECTION_INDEX){
                val calendar = systemCalendars[itemIndex]
                viewHolder.checkbox.visibility = View.VISIBLE
                viewHolder.titleTextView.text = calendar.title
                viewHolder.subtitleTextView.visibility = View.GONE
                viewHolder.circleView.circleColor = calendar.color
                viewHolder.circleView.visibility = View.VISIBLE
                viewHolder.checkbox.isChecked = selectedSystemCalendarIds.contains(calendar.calendarId)
                // System rows show the options button, which leads to the Change Color menu item.
                viewHolder.optionsButton.visibility = View.VISIBLE

            }
        }

        /**
         * The header layout's root view must itself be a TextView, since itemView is cast to one.
         */
        private inner class HeaderViewHolder internal constructor(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
            val textView: TextView = itemView as TextView
        }

        inner class ItemViewHolder(itemView: View) : SectioningAdapter.ItemViewHolder(itemView) {
            val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
            val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
            val checkbox: CheckBox = itemView.findViewById(R.id.itemCheckbox)
            val circleView: CircleView = itemView.findViewById(R.id.circleView)
            var optionsButton: ImageButton = itemView.findViewById(R.id.optionsButton)

            /**
             * Listeners are attached once per holder and look up their row from adapterPosition at
             * tap time, so they stay correct when the holder is rebound to another row.
             */
            init {
                optionsButton.setOnClickListener { v: View? ->

                    val pos = this.adapterPosition
                    // The adapter position is turned into a section and an index within that
                    // section, which is then used directly as an index into the matching sorted
                    // list.
                    val sectionIndex = getSectionForAdapterPosition(pos)
                    val positionInSection = getPositionOfItemInSection(sectionIndex, pos)

                    // In the scheduler section the button is visible only on real calendar rows,
                    // so positionInSection is a valid index there when the list is not empty.
                    if (sectionIndex == SCHEDULER_CALENDAR_SECTION_INDEX) {
                        if (schedulerCalendars.isNotEmpty()) {
                            //Editing an existing calendar
                            contextSchedulerCalendar = schedulerCalendars[positionInSection]
                            optionsButton.tag = SCHEDULER_CALENDAR_OPTIONS_BUTTON
                            // Registering and opening the context menu on the button routes it to
                            // onCreateContextMenu, which reads the tag set just above. The context
                            // field must be set before this call because the menu handlers read
                            // it.
                            this@CalendarListActivity.registerForContextMenu(optionsButton)
                            this@CalendarListActivity.openContextMenu(optionsButton)
                        }
                    }else if (sectionIndex == SYSTEM_CALENDAR_SECTION_INDEX){
                        if (systemCalendars.isNotEmpty()){
                            contextSystemCalendar  = systemCalendars[positionInSection]
                            optionsButton.tag = SYSTEM_CALENDAR_OPTIONS_BUTTON
                            this@CalendarListActivity.registerForContextMenu(optionsButton)
                            this@CalendarListActivity.openContextMenu(optionsButton)
                        }

                    }
                }

                itemView.setOnClickListener { v: View? ->
                    // Figure out which row got tapped
                    val pos = adapterPosition
                    val sectionIndex = getSectionForAdapterPosition(pos)
                    val positionInSection = getPositionOfItemInSection(sectionIndex, pos)

                    if (sectionIndex == SCHEDULER_CALENDAR_SECTION_INDEX) {
                        // The empty case matches the single prompt row bound in
                        // onBindItemViewHolder; otherwise an index below the list size is a
                        // calendar row and anything past it is the Edit a calendar row.
                        if (schedulerCalendars.isEmpty()) {
                            // They have no existing calendars, open the edit view
                            startActivity(Intent(this@CalendarListActivity, CalendarEditActivity::class.java))
                        } else if (positionInSection < schedulerCalendars.size) {
                            // Selecting a the visible scheduler calendar
                            // Only one scheduler calendar can be selected at a time
                            selectedSchedulerCalendarId = schedulerCalendars[positionInSection].calendarEntity.id!!
                            // Written to UserPreferences before the refresh, because
                            // refreshCalendarList rereads selectedSchedulerCalendarId from there.
                            UserPreferences.selectedSchedulerCalendarId = selectedSchedulerCalendarId
                            visibleCalendarsUpdated = true
                            // Device calendar selections are reread from UserPreferences after the
                            // scheduler choice is stored.
                            selectedDeviceCalendarIds = UserPreferences.getVisibleDeviceCalendarIds().toMutableList()

                            refreshCalendarList()
                        } else {
                            // Editing an existing calendar
                            Util.showListDialog(this@CalendarListActivity, "Choose Calendar", schedulerCalendars.map { ListDialogChoice(it.title, it) }, onSelected = { value ->
                                val intent = Intent(this@CalendarListActivity, CalendarEditActivity::class.java)
                                intent.putExtra("id", (value.value as SchedulerCalendarObject).calendarEntity.id as Serializable?)
                                startActivity(intent)
                            }, onDismiss = {})
                        }

                    } else if (sectionIndex == DEVICE_CALENDAR_SECTION_INDEX) {
                        // User is selecting/deselecting a device calendar
                        val tappedCalendar = deviceCalendars[positionInSection]
                        // checked is the state before this tap: an unchecked row is added to the
                        // selection and a checked row is removed. The contains tests keep the list
                        // free of duplicates. Example: tapping an unchecked calendar with id 5
                        // adds 5, and the refresh then rebinds that row as checked.
                        val checked = checkbox.isChecked

                        if (!checked && !selectedDeviceCalendarIds.contains(tappedCalendar.calendarId)) {
                            selectedDeviceCalendarIds.add(tappedCalendar.calendarId)
                        }
                        if (checked && selectedDeviceCalendarIds.contains(tappedCalendar.calendarId)) {
                            selectedDeviceCalendarIds.remove(tappedCalendar.calendarId)
                        }
                        // Stored before the refresh, since refreshCalendarList replaces
                        // selectedDeviceCalendarIds with the stored value.
                        UserPreferences.setVisibleDeviceCalendarIds(selectedDeviceCalendarIds)
                        visibleCalendarsUpdated = true

                        refreshCalendarList()
                    } else if (sectionIndex == SYSTEM_CALENDAR_SECTION_INDEX){
                        val tappedCalendar = systemCalendars[positionInSection]
                        Log.e("System Calendar Event Count", tappedCalendar.events.size.toString())
                        // Same toggle rule as the device branch, applied to
                        // selectedSystemCalendarIds.
                        val checked = checkbox.isChecked

                        if (!checked && !selectedSystemCalendarIds.contains(tappedCalendar.calendarId)){
                            selectedSystemCalendarIds.add(tappedCalendar.calendarId)
                        }

                        if (checked && selectedSystemCalendarIds.contains(tappedCalendar.calendarId)){
                            selectedSystemCalendarIds.remove(tappedCalendar.calendarId)
                        }
                        // Same order as the device branch: store the ids, set the flag, then
                        // refresh.
                        UserPreferences.visibleSystemCalendarIds = selectedSystemCalendarIds
                        visibleCalendarsUpdated = true
                        refreshCalendarList()
                    }
                }
            }

        }// ViewHolder class.
    }

    /**
     * Draws a divider above every list item except the first one of each section
     */
    private inner class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        /**
         * Taken from the theme's listDivider attribute in init; the !! throws if the theme defines
         * no such drawable.
         */
        private val divider: Drawable

        init {
            val styledAttributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            divider = styledAttributes.getDrawable(0)!!
            // The typed array is recycled once the drawable has been read from it.
            styledAttributes.recycle()
        }

        /**
         * Draws a strip across the list's inner width, between the left and right paddings, above
         * each decorated child currently on screen.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)!!
                if (shouldDecorateView(child, parent)) {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    val dividerHeight = divider.intrinsicHeight
                    // The strip ends at the child's top edge outside its top margin and runs
                    // up by the divider height. For example, top 200, margin 0 and height 2 give
                    // rows 198 to 200.
                    val top = child.top - params.topMargin - dividerHeight
                    val bottom = top + dividerHeight
                    divider.setBounds(Rect(left, top, right, bottom))
                    divider.draw(c)
                }
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Reserves space above each decorated row equal to the divider height, so the strip
            // drawn in onDraw fills a gap rather than covering the previous row. Layout position 0
            // never gets the gap.
            if (shouldDecorateView(view, parent) && parent.getChildLayoutPosition(view) > 0) {
                outRect.top = divider.intrinsicHeight
            }
        }

        /**
         * Header rows are excluded by the holder type check; among item rows only the first in
         * each section is excluded, since its positionInSection is 0. Example: in a section with
         * three rows, rows 1 and 2 get a divider and row 0 does not.
         */
        private fun shouldDecorateView(view: View, parent: RecyclerView): Boolean {
            val adapter = parent.adapter as CalendarListAdapter
            val holder = parent.getChildViewHolder(view)
            val adapterPosition = parent.getChildAdapterPosition(view)
            val sectionIndex = adapter.getSectionForAdapterPosition(adapterPosition)
            val positionInSection = adapter.getPositionOfItemInSection(sectionIndex, adapterPosition)
            return holder is CalendarListAdapter.ItemViewHolder && positionInSection > 0
        }
    }
}
