/*
 * Lets a member of a department send a shift trade request to a coworker through the Cloud Connect
 * API. Each onResume first requires an active scheduler calendar and a "Trade" event type, then,
 * if the form is not yet initialized and Cloud Connect is enabled, starts a chain: loadDepartment
 * fetches the member profile on a background task, loadContacts refreshes department members and
 * reads them from the local database, and initializeForm sets hasInitialized and attaches the
 * form. createForm adds inputs only once hasInitialized is true. sendTradeRequest validates the
 * form, reads each value by its tag and posts it with SendTradeRequestAsyncTask, then shows a
 * confirmation or an API error.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import com.google.gson.JsonParser
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityTradeRequestBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.NumberInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import okhttp3.Response
import org.joda.time.DateTime
import timber.log.Timber

class SendTradeRequestActivity : FormActivity() {

    private lateinit var binding: ActivityTradeRequestBinding
    /**
     * Lazy, so the active calendar is read once on first access; later changes in CalendarService
     * are not seen by this activity instance.
     */
    private val activeSchedulerCalendar by lazy { CalendarService.sharedInstance.activeSchedulerCalendar }
    /**
     * Finds the event type named exactly "Trade" in the active calendar; it is null when there is
     * no active calendar or no such row, and the lazy delegate keeps the query from running more
     * than once.
     */
    private val tradeEventTypeEntity by lazy {
        activeSchedulerCalendar?.let {
            EntityQueryBuilder(EventTypeEntity::class)
                .where("calendarId", it.calendarId)
                .where("name", "Trade")
                .first()
        }
    }
    /**
     * Stays false until the department and contacts have loaded; while false, createForm returns
     * an empty form and onResume restarts the loading chain.
     */
    private var hasInitialized = false
    /**
     * Filled by loadContacts and used as the options of the partner select, so it must be
     * populated before initializeForm runs.
     */
    val contacts = ArrayList<ContactEntity>()
    /**
     * Set from the profile response; null is taken to mean the user has not joined a department,
     * which loadContacts turns into a prompt.
     */
    var departmentName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTradeRequestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        // Before initialization the form has no sections, so attaching it shows nothing.
        if (hasInitialized) {
            val section = form.createSection("")

            section.addInput(LabelInput("You can request a shift trade with other members of your department. Choose your coworker, the trade date, the numbesr of hours, and an optional trade back date.", 0))

            val partnerInput = SelectInput("Choose Trade/Swap Partner", FORM_TAG_TRADE_PARTNER).also {
                // Each option pairs the ContactEntity as the value with its name as the label;
                // every contact must have a non-null name or the !! throws while building the
                // form.
                it.options = contacts.map { contact -> Pair(contact, contact.name!!) }
                it.validator = Validation.required("You must choose a trade partner")

                section.addInput(it)
            }

            val directionInput = SelectInput("Type", FORM_TAG_TRADE_DIRECTION).also {
                // The first element of each pair is the value later sent as trade_direction, and
                // the second is the label shown to the user.
                it.options = listOf(Pair("take", "I am working for them"), Pair("give", "They are working for me"))
                it.validator = Validation.required("Trade type is required")

                section.addInput(it)
            }

            val dateInput = DateInput("Trade Date", FORM_TAG_TRADE_DATE).also {
                it.mode = DateInput.Mode.DATE
                it.validator = Validation.required("Trade date is required")
                it.initialValue = DateTime.now()

                section.addInput(it)
            }

            val hoursInput = NumberInput("Hours", true, FORM_TAG_TRADE_HOURS).also {
                it.validator = Validation.custom { value, result ->
                    val hours = value as String

                    if (hours.isEmpty() || (hours.toDoubleOrNull() ?: 0.0) <= 0) {
                        result.addError("Hours is required and must be positive")
                    }

                    result
                }

                section.addInput(it)
            }

            val tradeBackSwitch = SwitchInput("Enter Trade Back Date", FORM_TAG_TRADE_BACK).also {
                it.initialValue = false
                section.addInput(it)
            }

            val tradeBackDateInput = DateInput("Trade Back Date", FORM_TAG_TRADE_BACK_DATE).also {
                it.mode = DateInput.Mode.DATE
                it.validator = Validation.required("Trade back date is required")
                it.initialValue = DateTime.now()
                // Hidden while the trade back switch is off.
                it.hiddenWhen = { !tradeBackSwitch.value }

                section.addInput(it)
            }

            val tradeBackHoursInput = NumberInput("Hours", true, FORM_TAG_TRADE_BACK_HOURS).also {
                it.hiddenWhen = { !tradeBackSwitch.value }
                // Applies the same positive-number rule as the trade hours, with its own message.
                it.validator = Validation.custom { value, result ->
                    val hours = value as String

                    if (hours.isEmpty() || (hours.toDoubleOrNull() ?: 0.0) <= 0) {
                        result.addError("Trade back hours is required and must be positive")
                    }

                    result
                }

                section.addInput(it)
            }

            val sendRequestButton = ButtonInput("Send Trade Request", 0).also {
                it.onClick = { sendTradeRequest() }

                section.addInput(it)
            }
        }

        return form
    }

    override fun onResume() {
        super.onResume()

        // These checks run on every resume; each failure shows an alert whose dismissal finishes
        // the activity.
        if (activeSchedulerCalendar == null) {
            Util.showAlert(this, "Error", "You do not have an active scheduler calendar", false, onDismiss = { finish() })
            return
        }

        if (tradeEventTypeEntity == null) {
            Util.showAlert(this, "Error", "You do not have a Trade event type", false, onDismiss = { finish() })
            return
        }

        // Because hasInitialized stays false until the form is built, returning from
        // DepartmentActivity after joining a department runs loadDepartment again.
        if (!hasInitialized) {
            if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
                loadDepartment()
            } else {
                Util.showAlert(this, "Error",
                        "You must log in to your Cloud Connect account in order to send a trade request.",
                        false, onDismiss = { finish() })
            }
        }
    }

    private fun initializeForm() {
        hasInitialized = true

        // Clears whatever the container held before, so the populated form is the only view
        // attached.
        binding.formContainer.removeAllViews()
        attachForm(binding.formContainer)
    }

    private fun sendTradeRequest() {

        FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
            override fun onValid() {
                val progressDialog = Util.showProgressDialog(this@SendTradeRequestActivity, "Sending Trade Request", "Please wait...")
                // onResume finishes the activity when either of these is null, so by the time the
                // button can be pressed both were found.
                val calendarUuid = activeSchedulerCalendar!!.calendarEntity.uuid!!
                val tradeEventTypeUuid = tradeEventTypeEntity!!.uuid!!
                val partnerEntity = (form.findInputByTag(FORM_TAG_TRADE_PARTNER) as SelectInput).value as ContactEntity
                val directionValue = (form.findInputByTag(FORM_TAG_TRADE_DIRECTION) as SelectInput).value as String
                val dateValue = (form.findInputByTag(FORM_TAG_TRADE_DATE) as DateInput).value!!
                // Validation has already rejected empty or non-positive text, so this conversion
                // receives a positive number.
                val hoursValue = (form.findInputByTag(FORM_TAG_TRADE_HOURS) as NumberInput).value!!.toDouble()
                val hasTradeBackDate = (form.findInputByTag(FORM_TAG_TRADE_BACK) as SwitchInput).value
                var tradeBackDate: DateTime? = null
                if (hasTradeBackDate) {
                    // Read only when the switch is on, because the date input is hidden otherwise.
                    tradeBackDate = (form.findInputByTag(FORM_TAG_TRADE_BACK_DATE) as DateInput).value!!
                }
                // Read whatever the switch state. If the switch is off and the field holds "4",
                // tradeBackHours becomes 4.0, but the task sends an empty trade_back_hours because
                // tradeBackDate is null.
                val tradeBackHoursString = (form.findInputByTag(FORM_TAG_TRADE_BACK_HOURS) as NumberInput).value

                val tradeBackHours: Double = if (tradeBackHoursString != null && tradeBackHoursString!!.isNotEmpty()) tradeBackHoursString.toDouble() else 0.0

                SendTradeRequestAsyncTask(
                    calendarUuid,
                    tradeEventTypeUuid,
                    partnerEntity,
                    directionValue,
                    dateValue,
                    hoursValue,
                    tradeBackDate,
                    tradeBackHours) { response: Response?, responseBody: String? ->

                    progressDialog.dismiss()

                    // A null response means the task caught an exception before getting a reply.
                    if (response == null) {
                        Util.showAlert(this@SendTradeRequestActivity, "Error", "An error occurred")
                    } else {
                        if (response!!.isSuccessful) {
                            Util.showAlert(this@SendTradeRequestActivity, "Confirmation", "Your trade request has been sent. The trade will not appear on your calendar until it has been accepted by your trade partner.", false, onDismiss = { finish() })
                        } else {
                            // responseBody is assigned just before the task returns a non-null
                            // response, so it is present whenever this branch runs.
                            Util.handleApiError(this@SendTradeRequestActivity, response, responseBody!!)
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        })
    }

    private fun loadDepartment() {
        val progressDialog = Util.showProgressDialog(this, "Loading Department", "Please wait...")

        // The callback runs on the main thread after the task finishes; it receives the error flag
        // and the department name, which may be null.
        LoadDepartmentAsyncTask(
        ) { hasErrors, departmentName ->
            progressDialog.dismiss()

            if (hasErrors) {
                Util.showAlert(this, "Error", "There was an error loading your department", false, onDismiss = { finish() })
            } else {
                // A successful request can still yield a null name, and loadContacts then offers
                // to open DepartmentActivity.
                this.departmentName = departmentName

                loadContacts()
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun loadContacts() {
        if (departmentName == null) {
            Util.showConfirmation(this,
                    "Join Department",
                    "You have to join a department in order to send trade requests. Would you like to join a department now?",
                    { _, _ -> startActivity(Intent(this, DepartmentActivity::class.java)) },
                    { _, _ -> finish() })
        } else {
            val progressDialog = Util.showProgressDialog(this, "Loading contacts", "Please wait...")

            // The loaded page count is not used; after the service finishes, contacts are taken
            // from the local database: rows with no calendarId that are not deleted.
            CloudConnectService.INSTANCE.loadDepartmentMembers { pageAppended ->
                progressDialog.dismiss()

                // Cleared first so that repeated loads on later resumes do not duplicate entries.
                contacts.clear()
                contacts.addAll(EntityQueryBuilder(ContactEntity::class)
                    .whereNull("calendarId")
                    .whereNull("deletedDate").all())
                if (contacts.isEmpty()) {
                    Util.showAlert(this, "No Trade Partners", "There are no other members of your department to trade with. Ask your coworkers to join the department in their Spark app in order to send them trade requests.", false, onDismiss = { finish() })
                } else {
                    initializeForm()
                }
            }

        }

    }

    /**
     * Issues a GET to API_URL/members/profile and extracts the department name by a dotted path.
     * The result fields are written on the background thread and passed to onFinished in
     * onPostExecute on the main thread.
     */
    class LoadDepartmentAsyncTask(private val onFinished: (Boolean, String?) -> Unit = { _: Boolean, _: String? -> }) : AsyncTask<Void, Void, Void>() {

        private var hasErrors = false
        private var departmentName: String? = null

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val requestBuilder = Util.createDefaultHttpRequestBuilder()
                val urlString = Uri.parse(Config.API_URL).buildUpon()
                    .appendPath("members")
                    .appendPath("profile").toString()
                val request = requestBuilder
                    .url(urlString)
                    .get()
                    .build()
                val client = Util.createDefaultHttpClientBuilder().build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // OkHttp's string() reads the whole body and closes it, so the success path
                    // needs no explicit close.
                    val jsonObject = JsonParser().parse(response.body!!.string()).asJsonObject
                    departmentName = SafeJsonObject(jsonObject)
                            .string("member.data.department.department_name")

                } else {
                    // The body is not read on failure, so it is closed here to release the
                    // connection.
                    response.close()
                    hasErrors = true
                }

            } catch (ex: Exception) {
                Timber.e(ex, "Error loading department")
                // Any exception, including a JSON parse failure or a missing body, is logged and
                // reported as an error rather than thrown.
                hasErrors = true
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            onFinished(hasErrors, departmentName)
        }
    }

    /**
     * Posts the trade as a form body to API_URL/members/send-trade-request and hands the response
     * and its body text to onFinished on the main thread.
     */
    class SendTradeRequestAsyncTask(
        private val calendarUuid: String,
        private val tradeEventTypeUuid: String,
        private val contact: ContactEntity,
        private val tradeDirection: String,
        private val tradeDate: DateTime,
        private val tradeHours: Double,
        private val tradeBackDate: DateTime?,
        private val tradeBackHours: Double,
        private val onFinished: (Response?, String?) -> Unit = { _: Response?, _: String? -> })
        : AsyncTask<Void, Void, Response>() {

        // Assigned on the background thread, because reading the body is network I/O that must not
        // happen in onPostExecute.
        private var responseBody: String? = null

        override fun doInBackground(vararg params: Void?): Response? {
            try {
                val formBody = Util.createDefaultFormBodyBuilder()
                    .add("source_calendar_uuid", calendarUuid)
                    .add("source_trade_event_type_uuid", tradeEventTypeUuid)
                    .add("target_member_id", if (contact.serverId != null) contact.serverId.toString() else "")
                    .add("trade_direction", tradeDirection)
                    .add("date", DateUtils.toRFC3339String(tradeDate))
                    .add("hours", tradeHours.toString())
                    .add("trade_back_date", if (tradeBackDate != null) DateUtils.toRFC3339String(tradeBackDate) else "")
                    .add("trade_back_hours", if (tradeBackDate != null) tradeBackHours.toString() else "")
                    .build()

                val urlString = Uri.parse(Config.API_URL).buildUpon()
                    .appendPath("members")
                    .appendPath("send-trade-request").toString()

                val request = Util.createDefaultHttpRequestBuilder()
                    .url(urlString)
                    .post(formBody)
                    .build()

                val response = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()

                // string() consumes and closes the body, so onFinished works only with this saved
                // text, not with response.body.
                responseBody = response.body!!.string()

                return response

            } catch (ex: Exception) {
                Timber.e(ex, "Error sending trade request")
            }

            // Reached only when an exception was caught, and this null is what makes the activity
            // show its generic error.
            return null
        }

        override fun onPostExecute(result: Response?) {
            onFinished(result, responseBody)
        }
    }

    companion object {

        /**
         * Tags identify inputs for findInputByTag in sendTradeRequest, so each must be unique
         * within the form; 0 is used for the label and button, which are never looked up.
         */
        private const val FORM_TAG_TRADE_PARTNER = 100
        private const val FORM_TAG_TRADE_DIRECTION = 120
        private const val FORM_TAG_TRADE_DATE = 140
        private const val FORM_TAG_TRADE_HOURS = 160
        private const val FORM_TAG_TRADE_BACK = 180
        private const val FORM_TAG_TRADE_BACK_DATE = 200
        private const val FORM_TAG_TRADE_BACK_HOURS = 220
    }
}
