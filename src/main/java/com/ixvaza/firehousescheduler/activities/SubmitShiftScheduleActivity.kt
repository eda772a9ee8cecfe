/*
 * Collects country, state, department name and type through a form, then posts them to the members
 * department-shift-schedules endpoint along with a shift pattern, start date and shift type data
 * taken from the launching intent. The submit button validates the form, shows a progress dialog
 * and starts SubmitShiftScheduleAsyncTask on the thread pool. The task runs the HTTP call in the
 * background and keeps the response text in responseBody, then hands the response and text back on
 * the main thread. There a successful response is parsed and saved as a
 * DepartmentShiftScheduleEntity, and a dialog finishes the activity when dismissed.
 */
package com.ixvaza.firehousescheduler.activities

import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.ViewGroup
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.DepartmentShiftScheduleEntity
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.joda.time.DateTime
import timber.log.Timber

class SubmitShiftScheduleActivity : FormActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_edit)
        val rootView = findViewById<ViewGroup>(R.id.activity_generic_edit)
        attachForm(rootView)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val section = form.createSection("")

        // Each tag given here must match the tag passed to findInputByTag in onValid, or the `!!`
        // there throws.
        val countryText = TextInput("Country", FORM_TAG_COUNTRY)
        countryText.validator = Validation.required("Country is required")
        section.addInput(countryText)

        val stateText = TextInput("State", FORM_TAG_STATE)
        stateText.validator = Validation.required("State is required")
        section.addInput(stateText)

        val departmentText = TextInput("Department Name", FORM_TAG_DEPARTMENT)
        departmentText.validator = Validation.required("Department name is required")
        section.addInput(departmentText)

        // The label and button use tag 0 because their values are never read back.
        val departmentHelpText = LabelInput("Please spell out the full department name, do not abbreviate", 0)
        section.addInput(departmentHelpText)

        val typeSelect = SelectInput("Type", FORM_TAG_TYPE)
        // Each pair supplies the same text twice, so the selected value read later as a String is
        // one of "Fire", "Police" or "Other".
        typeSelect.options = listOf(Pair("Fire", "Fire"), Pair("Police", "Police"), Pair("Other", "Other"))
        typeSelect.validator = Validation.required("Type is required")
        section.addInput(typeSelect)

        val submitButton = ButtonInput("Submit Shift Schedule", 0)
        submitButton.onClick = {
            submitShiftSchedule()
        }
        section.addInput(submitButton)

        return form
    }

    private fun submitShiftSchedule() {
        // onValid runs only after the form's validators pass, so the required fields have been
        // checked before anything is read.
        FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
            override fun onValid() {
                val progressDialog = Util.showProgressDialog(this@SubmitShiftScheduleActivity, "Submitting", "Please wait...")

                // make sure we have the start date and shift type data
                val startDate = startDate ?: return
                // If either the start date or the shift type data extra is missing, the handler
                // returns here and nothing is submitted.
                val shiftTypeData = shiftTypeData ?: return

                // The cast requires each text and select input to hold a String value.
                val country = form.findInputByTag(FORM_TAG_COUNTRY)!!.value as String
                val state = form.findInputByTag(FORM_TAG_STATE)!!.value as String
                val departmentName = form.findInputByTag(FORM_TAG_DEPARTMENT)!!.value as String
                val type = form.findInputByTag(FORM_TAG_TYPE)!!.value as String
                // The shift pattern may be null; the task then sends an empty string for it.
                val shiftPattern = shiftPattern

                SubmitShiftScheduleAsyncTask(country,
                    state,
                    departmentName,
                    type,
                    shiftPattern,
                    startDate,
                    shiftTypeData) { response, body ->
                    progressDialog.dismiss()

                    // A null response means doInBackground caught an exception, so there is no
                    // body to show.
                    if (response == null) {
                        Util.showAlert(this@SubmitShiftScheduleActivity, "Error", "An error occurred")
                    } else if (response.isSuccessful) {
                        // save to local DB
                        try {
                            // A parse failure, a missing field or a null start_date hitting the
                            // `!!` below throws here and is caught further down.
                            val json = SafeJsonObject(JsonParser().parse(body).asJsonObject)
                            // The two trailing lambdas passed to transaction do nothing, so the
                            // outcome of the save is not reported.
                            db().transaction({
                                val item = DepartmentShiftScheduleEntity()
                                // The stored values come from the server's echoed template.data,
                                // not from the form, so the location is the combined "state,
                                // country" string.
                                item.setPropertyValues(hashMapOf(
                                    "location" to json.string("template.data.location"),
                                    "type" to json.string("template.data.type"),
                                    "departmentName" to json.string("template.data.department_name"),
                                    "shiftPattern" to json.string("template.data.shift_pattern"),
                                    "startDate" to DateUtils.parseSystemDate(json.string("template.data.start_date")!!),
                                    "shiftTypeData" to json.string("template.data.shift_type_data")
                                ))
                                item.save()
                            },
                            {
                                // no op
                            },
                            { _ ->
                                // no op
                            })
                        } catch (e: Exception) {
                            // A failed local save is only logged; the success dialog below is
                            // still shown because the server accepted the submission.
                            Timber.e(e)
                        }

                        // The activity finishes only when this dialog is dismissed.
                        Util.showAlert(this@SubmitShiftScheduleActivity, "Success", "Your shift schedule has been saved. Once it has been approved by an administrator, it will be available for others to use. Thank you for supporting Spark!", false, onDismiss = {
                            finish()
                        })
                    } else {
                        // body is non-null here because doInBackground sets responseBody before it
                        // returns a non-null response.
                        Util.handleApiError(this@SubmitShiftScheduleActivity, response, body!!)
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        })
    }

    /**
     * Holds the submission values and the callback that is invoked with the response and its text
     * once the request completes.
     */
    class SubmitShiftScheduleAsyncTask(private val country: String,
                                       private val state: String,
                                       private val departmentName: String,
                                       private val type: String,
                                       private val shiftPattern: String?,
                                       private val startDate: DateTime,
                                       private val shiftTypeData: String,
                                       private val onFinished: (response: Response?, body: String?) -> Unit)
        : AsyncTask<Void, Void, Response?>() {
        // variables
        var responseBody: String? = null

        /**
         * Example: with state "Ohio" and country "USA", location is sent as "Ohio, USA".
         */
        override fun doInBackground(vararg params: Void): Response? {
            // submit
            return try {
                val formBody = Util.createDefaultFormBodyBuilder()
                    .add("location", "$state, $country")
                    .add("department_name", departmentName)
                    .add("type", type)
                    .add("shift_pattern", shiftPattern ?: "")
                    .add("start_date", DateUtils.formatSystemDateTime(startDate))
                    .add("shift_type_data", shiftTypeData)
                    .build()

                // The URL is Config.API_URL with the path segments "members" and
                // "department-shift-schedules" appended.
                val request = Util.createDefaultHttpRequestBuilder()
                    .url(Uri.parse(Config.API_URL).buildUpon().appendPath("members").appendPath("department-shift-schedules").toString())
                    .post(formBody)
                    .build()

                val httpClient = Util.createDefaultHttpClientBuilder().build()
                val response = httpClient.newCall(request).execute()
                // The body is read into a String here on the background thread, so the main-thread
                // callback never does network I/O.
                responseBody = response.body!!.string()
                response
            } catch (e: Exception) {
                Timber.e(e, "Error submitting department schedule")
                // On any exception the task returns null and leaves responseBody null.
                null
            }
        }

        override fun onPostExecute(response: Response?) {
            // AsyncTask calls this on the main thread, so the callback can dismiss dialogs and
            // show alerts.
            onFinished.invoke(response, responseBody)
        }
    }

    /**
     * These lazy values read the intent on first access, which happens inside onValid.
     */
    private val shiftPattern: String? by lazy { intent.getStringExtra(EXTRA_KEY_SHIFT_PATTERN) }

    private val startDate: DateTime? by lazy {
        val startDateString = intent.getStringExtra(EXTRA_KEY_START_DATE)
        // The extra is parsed as an RFC 3339 string; when it is absent the value is null and
        // submission is skipped.
        if (startDateString != null) DateUtils.fromRFC3339String(startDateString) else null
    }

    private val shiftTypeData: String? by lazy { intent.getStringExtra(EXTRA_KEY_SHIFT_TYPE_DATA) }

    companion object {

        // extras
        const val EXTRA_KEY_SHIFT_PATTERN = "shiftPattern"
        /**
         * Callers that launch this activity put the start date, shift type data and optional shift
         * pattern under these keys.
         */
        const val EXTRA_KEY_START_DATE = "startDate"
        const val EXTRA_KEY_SHIFT_TYPE_DATA = "shiftTypeData"

        // form fields
        private const val FORM_TAG_COUNTRY = 10
        /**
         * The tags are distinct so that each findInputByTag lookup finds exactly its own input.
         */
        private const val FORM_TAG_STATE = 20
        private const val FORM_TAG_DEPARTMENT = 30
        private const val FORM_TAG_TYPE = 40
    }
}
