/*
 * Lets the user pick a shift schedule, either a preset template fetched from the server and cached
 * in the local database or a custom schedule given by shifts per day, and hands the choice back as
 * result extras. On the first onStart a background task downloads the templates, upserts them in a
 * transaction and returns the rows still present on the server. Its callback copies them into
 * descriptors and calls refreshFilteredData. That method filters by the search query and the
 * toggle mode, rebuilds visibleSections and notifies the sectioned adapter. Tapping a row sets the
 * result and finishes.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.querybuilder.update
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.adapters.SectioningAdapter
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.DepartmentShiftScheduleEntity
import com.ixvaza.firehousescheduler.databinding.ActivityChooseShiftScheduleTemplateBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.managers.StickyHeaderLayoutManager
import org.joda.time.DateTime
import timber.log.Timber

class ChooseShiftScheduleTemplateActivity : BaseActivity() {

    companion object {
        /**
         * Keys of the result Intent. EXTRA_KEY_TYPE says which others are set: only the number of
         * shifts for a custom pick, and the pattern, shift type data and start date for a
         * template.
         */
        const val EXTRA_KEY_TYPE = "type"
        const val EXTRA_KEY_START_DATE = "startDate"
        const val EXTRA_KEY_PATTERN = "pattern"
        const val EXTRA_KEY_SHIFT_TYPE_DATA = "shiftTypeData"
        const val EXTRA_KEY_NUMBER_OF_SHIFTS = "numberOfShifts"

        const val EXTRA_VALUE_TYPE_TEMPLATE = "template"
        const val EXTRA_VALUE_TYPE_CUSTOM = "custom"

        /**
         * Values of viewFilter. refreshFilteredData fills only the list that matches the current
         * value.
         */
        private const val VIEW_FILTER_PRESET = "preset"
        private const val VIEW_FILTER_CUSTOM = "custom"

        /**
         * Section ids, not display positions. visibleSections maps a displayed section position to
         * one of these, and the adapter handles only these two ids.
         */
        private const val CUSTOM_SECTION_INDEX = 0
        private const val PUBLIC_SECTION_INDEX = 2
    }

    private lateinit var binding: ActivityChooseShiftScheduleTemplateBinding

    /**
     * Makes onStart load only once per activity instance, although onStart runs each time the
     * activity comes back to the foreground.
     */
    private var loaded = false;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private var loadTask: AsyncTask<*, *, *>? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Every template from the last successful load. The filtered lists below are rebuilt from
     * these on each refresh.
     */
    val allPublicTemplates = ArrayList<ShiftScheduleTemplateDescriptor>();

    private val allCustomDescriptors = ArrayList<CustomShiftScheduleDescriptor>();

    private val filteredPublicTemplates = ArrayList<ShiftScheduleTemplateDescriptor>()

    private val filteredCustomDescriptors = ArrayList<CustomShiftScheduleDescriptor>();

    /**
     * Section ids in display order, holding only sections with at least one filtered item. For
     * example, in custom mode with a query matching one name it holds [0], so the adapter reports
     * one section.
     */
    private val visibleSections = ArrayList<Int>();

    /**
     * Starts in preset mode. Until a load finishes, visibleSections is empty and the list shows
     * nothing.
     */
    private var viewFilter = VIEW_FILTER_PRESET;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChooseShiftScheduleTemplateBinding.inflate(layoutInflater)

        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        // Fixed options for the custom view. The second argument is returned as
        // EXTRA_KEY_NUMBER_OF_SHIFTS.
        allCustomDescriptors.add(CustomShiftScheduleDescriptor("24 Hour Shifts (1 shift per day)", 1))
        allCustomDescriptors.add(CustomShiftScheduleDescriptor("10/12/14 Hour Shifts (2 shifts per day)", 2))
        allCustomDescriptors.add(CustomShiftScheduleDescriptor("8 Hour Shifts (3 shifts per day)", 3))

        // Both submitting and every keystroke re-filter at once. Returning true marks the event as
        // handled.
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                refreshFilteredData()
                return true;
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                refreshFilteredData()
                return true;
            }
        })

        binding.listView.layoutManager = StickyHeaderLayoutManager()
        binding.listView.adapter = ShiftScheduleTemplateAdapter()
        binding.listView.addItemDecoration(DividerItemDecoration(this))

        // Flips the mode and relabels the button. The current search text is kept and applied to
        // the newly shown list.
        binding.toggleViewButton.setOnClickListener { view ->
            viewFilter = if (viewFilter == VIEW_FILTER_PRESET) VIEW_FILTER_CUSTOM else VIEW_FILTER_PRESET
            binding.toggleViewButton.text = if (viewFilter == VIEW_FILTER_PRESET) "I don't see my department" else "Back"
            refreshFilteredData()
        };
    }

    override fun onStart() {
        super.onStart()

        if (!loaded) {
            // Set before the load starts, so another onStart during the load does not start a
            // second request.
            loaded = true
            loadShiftScheduleTemplates()
        }
    }

    override fun onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so the callback never touches a destroyed
        // activity. Dismissing the dialog keeps its window from outliving the activity.
        loadTask?.cancel(true)
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private inner class ShiftScheduleTemplateAdapter : SectioningAdapter() {
        override fun getNumberOfSections(): Int {
            return visibleSections.size
        }

        /**
         * Translates the display position into a section id before choosing the list. For example,
         * when only presets are visible, position 0 maps to PUBLIC_SECTION_INDEX and the count is
         * filteredPublicTemplates.size.
         */
        override fun getNumberOfItemsInSection(sectionLookupIndex: Int): Int {
            val sectionIndex = visibleSections[sectionLookupIndex]
            return when (sectionIndex) {
                CUSTOM_SECTION_INDEX -> filteredCustomDescriptors.size
                PUBLIC_SECTION_INDEX -> filteredPublicTemplates.size
                else -> super.getNumberOfItemsInSection(sectionIndex)
            }
        }

        /**
         * Every section gets a header and none gets a footer. The header text is what tells the
         * two sections apart.
         */
        override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
            return true
        }

        override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
            return false
        }

        /**
         * Both sections share one row layout. Binding hides what a section does not use.
         */
        override fun onCreateItemViewHolder(parent: ViewGroup, itemUserType: Int): SectioningAdapter.ItemViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_with_options, parent, false)

            return ItemViewHolder(view)
        }

        /**
         * form_section_header must have a TextView as its root, because HeaderViewHolder casts
         * itemView directly.
         */
        override fun onCreateHeaderViewHolder(parent: ViewGroup, headerUserType: Int): SectioningAdapter.HeaderViewHolder {
            val view = layoutInflater.inflate(R.layout.form_section_header, parent, false)

            return HeaderViewHolder(view)
        }

        override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): SectioningAdapter.GhostHeaderViewHolder {
            return SectioningAdapter.GhostHeaderViewHolder(View(parent.context).apply {
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }

        override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionLookupIndex: Int, headerUserType: Int) {
            val sectionIndex = visibleSections[sectionLookupIndex]
            when (sectionIndex) {
                CUSTOM_SECTION_INDEX -> {
                    (viewHolder as HeaderViewHolder?)?.textView?.text = "Custom Shift Schedule"
                }
                PUBLIC_SECTION_INDEX -> {
                    (viewHolder as HeaderViewHolder?)?.textView?.text = "Preset Shift Schedules"
                }
            }
        }

        /**
         * Subtitle visibility is set in both branches because recycled rows move between sections.
         */
        override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionLookupIndex: Int, itemIndex: Int, itemUserType: Int) {
            val sectionIndex = visibleSections[sectionLookupIndex]
            viewHolder as ItemViewHolder

            when (sectionIndex) {
                CUSTOM_SECTION_INDEX -> {
                    val custom = filteredCustomDescriptors[itemIndex];

                    viewHolder.titleTextView.text = custom.name
                    viewHolder.subtitleTextView.visibility = View.GONE
                }
                PUBLIC_SECTION_INDEX -> {
                    val template = filteredPublicTemplates[itemIndex]

                    viewHolder.titleTextView.text = "${template.departmentName} (${template.type})"
                    viewHolder.subtitleTextView.text = template.location
                    viewHolder.subtitleTextView.visibility = View.VISIBLE
                }
            }

            // This picker offers no per-row options.
            viewHolder.optionsButton.visibility = View.GONE
        }

        inner class ItemViewHolder(itemView: View) : SectioningAdapter.ItemViewHolder(itemView) {
            val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
            val subtitleTextView = itemView.findViewById<TextView>(R.id.subtitleTextView)
            val optionsButton = itemView.findViewById<ImageButton>(R.id.optionsButton)

            init {
                // Turns the tapped row's adapter position into a section position and an item
                // index within the filtered list. It then returns that item through setResult and
                // closes the screen.
                itemView.setOnClickListener {
                    val position = adapterPosition
                    val sectionIndex = getSectionForAdapterPosition(position)
                    val positionInSection = getPositionOfItemInSection(section, position)

                    when (visibleSections[sectionIndex]) {
                        CUSTOM_SECTION_INDEX -> {
                            val custom = filteredCustomDescriptors[positionInSection]

                            setResult(RESULT_OK, Intent().apply {
                                putExtra(EXTRA_KEY_TYPE, EXTRA_VALUE_TYPE_CUSTOM)
                                putExtra(EXTRA_KEY_NUMBER_OF_SHIFTS, custom.shiftsPerDay)
                            })
                            finish()
                        }
                        PUBLIC_SECTION_INDEX -> {
                            val template = filteredPublicTemplates[positionInSection]

                            setResult(RESULT_OK, Intent().apply {
                                putExtra(EXTRA_KEY_TYPE, EXTRA_VALUE_TYPE_TEMPLATE)
                                putExtra(EXTRA_KEY_PATTERN, template.shiftPattern)
                                putExtra(EXTRA_KEY_SHIFT_TYPE_DATA, template.shiftTypeData)
                                // The start date travels as an RFC 3339 string rather than as a
                                // DateTime.
                                putExtra(EXTRA_KEY_START_DATE, DateUtils.toRFC3339String(template.startDate))
                            })
                            finish()
                        }
                    }
                }
            }

        }

        private inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
            val textView = itemView as TextView
        }
    }

    /**
     * Rebuilds both filtered lists from scratch, filling only the one for the current viewFilter
     * so the other section drops out. Matching is a case-insensitive substring test: against
     * location, type or department name for presets, and against the name for custom options. An
     * empty query keeps everything, so in custom mode "8 hour" keeps just the three-shift option.
     */
    fun refreshFilteredData() {
        filteredPublicTemplates.clear()
        filteredCustomDescriptors.clear()

        val searchQueryText = binding.searchView.query

        when (viewFilter) {
            VIEW_FILTER_PRESET ->
                filteredPublicTemplates.addAll(allPublicTemplates.filter { ptd ->
                    searchQueryText.isEmpty() || ptd.location.contains(searchQueryText, ignoreCase = true) ||
                            ptd.type.contains(searchQueryText, ignoreCase = true) ||
                            ptd.departmentName.contains(searchQueryText, ignoreCase = true)
                })
            VIEW_FILTER_CUSTOM ->
                filteredCustomDescriptors.addAll(allCustomDescriptors.filter { csd ->
                    searchQueryText.isEmpty() || csd.name.contains(searchQueryText, ignoreCase = true)
                })
        }

        visibleSections.clear()

        // The custom id is added first, so if both lists held items the custom section would be
        // shown on top.
        if (filteredCustomDescriptors.isNotEmpty()) {
            visibleSections.add(CUSTOM_SECTION_INDEX);
        }

        if (filteredPublicTemplates.isNotEmpty()) {
            visibleSections.add(PUBLIC_SECTION_INDEX);
        }

        // Makes the adapter re-read section and item counts after visibleSections changed.
        val adapter = (binding.listView.adapter as SectioningAdapter)
        adapter.notifyAllSectionsDataSetChanged()
    }

    /**
     * Shows a progress dialog, then runs the task on the thread-pool executor rather than the
     * default serial one, so it does not queue behind other AsyncTasks. The callback runs on the
     * main thread.
     */
    private fun loadShiftScheduleTemplates() {
        val progressDialog = Util.showProgressDialog(this, "Loading Shift Schedules", "Please wait...")
        this.progressDialog = progressDialog

        loadTask = LoadShiftScheduleTemplatesAsyncTask {
            progressDialog.dismiss();

            // Cleared before the result is checked, so a repeated load never duplicates entries.
            allPublicTemplates.clear()

            if (it != null) {
                // The non-null assertions rely on the task having stored these fields from
                // required JSON values. A null here would throw on the main thread.
                allPublicTemplates.addAll(it.map { dbts ->
                    ShiftScheduleTemplateDescriptor(
                            dbts.location!!,
                            dbts.departmentName!!,
                            dbts.type!!,
                            dbts.shiftPattern!!,
                            dbts.startDate!!,
                            dbts.shiftTypeData)
                })

                Log.e("Public Templates", allPublicTemplates.size.toString())
                refreshFilteredData()
            } else {
                // A null result means a non-success HTTP status or an exception in the background
                // step. The list is not refreshed in this branch.
                Util.showAlert(this, "Error", "There was an error loading shift schedule templates from the server")
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * A nested class rather than an inner one, so it reaches the activity only through the
     * callback lambda.
     */
    class LoadShiftScheduleTemplatesAsyncTask(private val onFinished: (List<DepartmentShiftScheduleEntity>?) -> Unit)
        : AsyncTask<Void, Void, List<DepartmentShiftScheduleEntity>?>() {

        /**
         * Issues a synchronous GET to API_URL/members/department-shift-schedules on the worker
         * thread. It returns the cached non-deleted rows on success and null otherwise.
         */
        override fun doInBackground(vararg params: Void?): List<DepartmentShiftScheduleEntity>? {
            try {
                val requestBuilder = Util.createDefaultHttpRequestBuilder()
                val url = Uri.parse(Config.API_URL).buildUpon()
                        .appendPath("members")
                        .appendPath("department-shift-schedules")
                        .toString()

                requestBuilder.url(url).get()

                val httpClient = Util.createDefaultHttpClientBuilder().build()
                val request = requestBuilder.build()
                val response = httpClient.newCall(request).execute()

                if (response.isSuccessful) {
                    // Rows whose serverId already exists are updated in place, and unknown ids
                    // create a new entity. Any cached row missing from the response keeps its
                    // deleted flag.
                    db().transaction({
                        // Flag every cached schedule as deleted; the ones the server still returns are restored below
                        update("department_shift_schedules").set("wasDeleted", "1").execute()

                        // Expects a body shaped like {"templates": {"data": [ ... ]}}. Any other
                        // shape throws, ends in the catch and yields null.
                        val jsonObject = JsonParser().parse(response.body!!.string()).asJsonObject
                        val data = jsonObject.getAsJsonObject("templates").getAsJsonArray("data")

                        for (o in data) {
                            val json = SafeJsonObject(o.asJsonObject)

                            // The lookup matches serverId against the id as a string, while the
                            // stored value below is json.long("id").
                            val dbts = EntityQueryBuilder(DepartmentShiftScheduleEntity::class).where("serverId", json.string("id")!!)
                                    .first() ?: DepartmentShiftScheduleEntity()

                            // shift_type_data is the only optional field. A missing value for any
                            // other field throws and aborts the load.
                            dbts.setPropertyValues(hashMapOf(
                                    "serverId" to json.long("id"),
                                    "location" to json.string("location")!!,
                                    "type" to json.string("type")!!,
                                    "departmentName" to json.string("department_name")!!,
                                    "shiftPattern" to json.string("shift_pattern")!!,
                                    "startDate" to DateUtils.fromRFC3339String(json.string("start_date")!!),
                                    "shiftTypeData" to json.string("shift_type_data")
                            ))

                            dbts.wasDeleted = false;
                            dbts.save();
                        }
                    })

                    // Runs after the transaction and reads only the rows it left unflagged. They
                    // are sorted by department name, which becomes the display order of the preset
                    // list.
                    return EntityQueryBuilder(DepartmentShiftScheduleEntity::class)
                            .where("wasDeleted", "0")
                            .orderBy("departmentName")
                            .all()
                } else {
                    // Closed here because the failure path never reads the body. On success
                    // string() consumes it.
                    response.close()
                }
            } catch (ex: Exception) {
                // The exception is logged and swallowed, so control falls through to the null
                // return.
                Timber.e(ex, "Error querying shift schedule templates")
            }

            return null;
        }

        override fun onPostExecute(result: List<DepartmentShiftScheduleEntity>?) {
            // Runs on the main thread, and only if the task was not cancelled.
            onFinished(result)
        }
    }

    /**
     * Snapshot of a cached row used for display and for the result extras. shiftTypeData is
     * nullable to match the optional JSON field.
     */
    class ShiftScheduleTemplateDescriptor(
            val location: String,
            val departmentName: String,
            val type: String,
            val shiftPattern: String,
            val startDate: DateTime,
            val shiftTypeData: String?);

    private class CustomShiftScheduleDescriptor(val name: String, val shiftsPerDay: Int)

    /**
     * Draws the theme's list divider above every item row except the first in its section. It
     * never draws one above headers.
     */
    private inner class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val divider: Drawable

        init {
            val styledAttributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            // Reads android.R.attr.listDivider from the theme, then recycles the TypedArray as the
            // API requires.
            divider = styledAttributes.getDrawable(0)!!
            styledAttributes.recycle()
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight

            for (childIndex in 0 until parent.childCount) {
                val child = parent.getChildAt(childIndex)

                if (shouldDecorateView(child, parent)) {
                    val params = child.layoutParams as RecyclerView.LayoutParams

                    // Draws inside the top space reserved by getItemOffsets, starting above the
                    // child's top margin.
                    val top = child.top - params.topMargin
                    val bottom = top + divider.intrinsicHeight

                    divider.bounds = Rect(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            if (!shouldDecorateView(view, parent)) {
                return
            }

            // Layout position 0 never gets an offset, whatever shouldDecorateView returned.
            if (parent.getChildLayoutPosition(view) > 0) {
                outRect.top = divider.intrinsicHeight
            }
        }

        /**
         * Decorates a view only if it is an item row that is not the first in its section. For
         * example, the second preset row has itemIndex 1 and gets a divider, the first has 0 and
         * gets none, and a header holder gets none.
         */
        private fun shouldDecorateView(view: View, parent: RecyclerView): Boolean {
            val adapter = parent.adapter as ShiftScheduleTemplateAdapter
            val holder = parent.getChildViewHolder(view)

            val adapterPosition = parent.getChildAdapterPosition(view)
            val sectionIndex = adapter.getSectionForAdapterPosition(adapterPosition)
            val itemIndex = adapter.getPositionOfItemInSection(sectionIndex, adapterPosition)

            return holder is ShiftScheduleTemplateAdapter.ItemViewHolder && itemIndex > 0
        }

    }
}
