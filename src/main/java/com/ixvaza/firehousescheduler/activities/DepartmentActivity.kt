/*
 * Lets a user signed in to Cloud Connect see the department on their profile, join one by email,
 * or leave the current one. onCreate checks the Cloud Connect state and then calls loadDepartment.
 * That runs LoadDepartmentAsyncTask against members/profile, stores departmentName and
 * departmentPending, and calls refreshForm so that createForm builds either the join layout or the
 * leave layout. The join and leave buttons start tasks that POST in the background and hand the
 * Response and body text back to the main thread, where alerts are shown. On success the activity
 * finishes.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityDepartmentBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import okhttp3.Response
import timber.log.Timber

class DepartmentActivity : FormActivity() {
    private lateinit var binding: ActivityDepartmentBinding

    /**
     * POSTs the entered email to members/join-department off the main thread. The body is read in
     * doInBackground and kept as text, so the callback never reads from the network. A null
     * Response tells the caller that an exception occurred.
     */
    class JoinDepartmentAsyncTask(
        private val email: String,
        private val onFinished: (resp: Response?, responseBody: String?) -> Unit = { _, _ -> }
    ) : AsyncTask<Void, Void, Response?>() {
        // Set only once the call has completed and the body has been read; it stays null when an
        // exception is thrown before that.
        private var responseBody: String? = null

        override fun doInBackground(vararg params: Void?): Response? {
            try {
                val formBody = Util.createDefaultFormBodyBuilder()
                    .add("email", email)
                    .build()

                val request = Util.createDefaultHttpRequestBuilder()
                    .url(
                        Uri.parse(Config.API_URL)
                            .buildUpon()
                            .appendPath("members")
                            .appendPath("join-department")
                            .toString()
                    )
                    .post(formBody)
                    .build()

                // execute() blocks, which is only acceptable because this runs on a background
                // thread. A non-2xx status still returns resp, so callers must check isSuccessful.
                val resp = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
                this.responseBody = resp.body!!.string()
                return resp
            } catch (e: java.lang.Exception) {
                Timber.e(e, "Error joining department")
                return null
            }
        }

        // onPostExecute runs on the main thread, so the callback can dismiss dialogs and show
        // alerts.
        override fun onPostExecute(resp: Response?) {
            this.onFinished(resp, responseBody)
        }
    }

    /**
     * Fetches the member profile and reduces it to three values, which are delivered together
     * through onFinished.
     */
    class LoadDepartmentAsyncTask(
        private val onFinished: (hasErrors: Boolean, departmentName: String?, departmentPending: Boolean) -> Unit = { _, _, _ -> }
    ) : AsyncTask<Void, Void, Void?>() {
        // Becomes true on a non-2xx status or any exception; otherwise it stays false.
        private var hasErrors = false
        private var departmentName: String? = null
        private var departmentPending = false

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val request = Util.createDefaultHttpRequestBuilder()
                    .url(
                        Uri.parse(Config.API_URL)
                            .buildUpon()
                            .appendPath("members")
                            .appendPath("profile")
                            .toString()
                    )
                    .get()
                    .build()

                val resp = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
                if (resp.isSuccessful) {
                    // Whatever data.string returns becomes departmentName. A null there makes
                    // createForm show the join layout.
                    val root = JsonParser().parse(resp.body!!.string()).asJsonObject
                    val data = SafeJsonObject(root)
                    this.departmentName = data.string("member.data.department.department_name")
                    // A missing approval flag counts as approved
                    this.departmentPending = !data.boolean("member.data.department.is_approved", true)
                } else {
                    // The body is never read on this branch, so the response is closed explicitly
                    // to release it.
                    resp.close()
                    this.hasErrors = true
                }
            } catch (e: java.lang.Exception) {
                Timber.e(e, "Error loading department")
                this.hasErrors = true
            }
            // The Void result is unused; the outcome travels through the three fields to
            // onPostExecute.
            return null
        }

        override fun onPostExecute(result: Void?) {
            this.onFinished(this.hasErrors, this.departmentName, this.departmentPending)
        }
    }

    /**
     * Same pattern as the join task. The form has no fields beyond what
     * Util.createDefaultFormBodyBuilder adds.
     */
    class LeaveDepartmentAsyncTask(
        private val onFinished: (resp: Response?, responseBody: String?) -> Unit = { _, _ -> }
    ) : AsyncTask<Void, Void, Response?>() {
        private var responseBody: String? = null

        override fun doInBackground(vararg params: Void?): Response? {
            try {
                val formBody = Util.createDefaultFormBodyBuilder()
                    .build()

                val request = Util.createDefaultHttpRequestBuilder()
                    .url(
                        Uri.parse(Config.API_URL)
                            .buildUpon()
                            .appendPath("members")
                            .appendPath("leave-department")
                            .toString()
                    )
                    .post(formBody)
                    .build()

                val resp = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
                this.responseBody = resp.body!!.string()
                return resp
            } catch (e: java.lang.Exception) {
                Timber.e(e, "Error loading department")
                return null
            }
        }

        override fun onPostExecute(resp: Response?) {
            this.onFinished(resp, responseBody)
        }
    }

    /**
     * Written only by loadDepartment's callback and read by createForm, so it must be set before
     * refreshForm runs.
     */
    internal var departmentName: String? = null
    internal var departmentPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDepartmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The department is loaded only when Cloud Connect is enabled. Otherwise the alert closes
        // the activity when it is dismissed.
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            loadDepartment()
        } else {
            Util.showAlert(this,
                "Error",
                "You must log in to your Cloud Connect account in order to join a department.",
                false,
                onDismiss = { finish() })
        }
    }

    /**
     * Example: with departmentName "Station 5" and pending true, the form shows the info row, the
     * Leave button and the pending label. With null and false, it shows two labels, the email
     * field and the Join button.
     */
    override fun createForm(): Form {
        val form = Form(this, layoutInflater)
        val section = form.createSection("")
        section.hidesHeader = true

        if (this.departmentName != null) {
            section.addInput(
                InfoInput("Department", 0).apply {
                    // The second element of the Pair is left null; only the name is shown.
                    this.initialValue = Pair(this@DepartmentActivity.departmentName, null)
                }
            )

            section.addInput(
                ButtonInput("Leave Department", 0).apply {
                    this.onClick = {
                        this@DepartmentActivity.leaveDepartment()
                    }
                }
            )
        } else {
            section.addInput(LabelInput("To join a department, enter your department email address below", 0))

            section.addInput(
                TextInput("Enter email address", FORM_TAG_EMAIL).apply {
                    this.onConfigure = {
                        (it as EditText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    }
                }
            )

            section.addInput(LabelInput("Make sure to enter your department email address, not your personal email address.", 0))

            section.addInput(
                ButtonInput("Join Department", 0).apply {
                    this.onClick = {
                        this@DepartmentActivity.joinDepartment()
                    }
                }
            )
        }

        // Checked after both branches, so the pending notice can appear under either layout.
        if (departmentPending) {
            section.addInput(LabelInput("This department is currently pending approval", 0))
        }

        return form
    }

    private fun loadDepartment() {
        val dialog = Util.showProgressDialog(this, "Loading", "Please wait...")

        // The callback runs on the main thread. On error the activity closes instead of showing a
        // form built from unloaded values.
        LoadDepartmentAsyncTask { hasErrors, departmentName, departmentPending ->
            dialog.dismiss()

            if (hasErrors) {
                Util.showAlert(this,
                    "Error",
                    "There was an error contacting the server. Please try again later.",
                    false,
                    onDismiss = { finish() })
            } else {
                this.departmentName = departmentName
                this.departmentPending = departmentPending

                // Needed because createForm only reads the fields when the form is rebuilt;
                // setting them alone changes nothing on screen.
                this.refreshForm()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun leaveDepartment() {
        // The leave request starts only from the confirming button. Cancelling sends nothing.
        Util.showConfirmation(this, "Leave Department", "Are you sure you want to leave this department?",
            { dialog, _ ->
                dialog.dismiss()

                val progressDialog = Util.showProgressDialog(this, "Leaving Department", "Please wait...")
                LeaveDepartmentAsyncTask { resp, responseBody ->
                    progressDialog.dismiss()

                    // A null resp means the background call threw, so no status or body is
                    // available.
                    if (resp == null) {
                        Util.showAlert(this, "Error", "An error occurred")
                    } else if (resp.isSuccessful) {
                        Util.showAlert(this, "Confirmation", "You have been removed from your department",
                            false,
                            onDismiss = { finish() })
                    } else {
                        // responseBody is non-null here because the task reads the body before
                        // returning a Response.
                        Util.handleApiError(this, resp, responseBody!!)
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            })
    }

    private fun joinDepartment() {
        val dialog = Util.showProgressDialog(this, "Joining Department", "Please wait...")

        // The cast and lookup rely on the join layout being built. The Join button exists only in
        // that layout, so the input is present whenever this runs.
        val emailTextInput: TextInput = this.form.findInputByTag(FORM_TAG_EMAIL) as TextInput
        // A null value is sent as an empty string. No check happens on this side, so the server
        // decides whether the address is acceptable.
        val email = emailTextInput.value ?: ""
        JoinDepartmentAsyncTask(email) { resp, responseBody ->
            dialog.dismiss()

            if (resp == null) {
                Util.showAlert(this, "Error", "An error occurred")
            } else if (resp.isSuccessful) {
                Util.showAlert(
                    this,
                    "Confirmation",
                    "An email has been sent to you with instructions for joining your department.",
                    false,
                    onDismiss = { finish() })
            } else {
                Util.handleApiError(this, resp, responseBody!!)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    internal fun refreshForm() {
        // Clearing first keeps the previous form from staying stacked above the newly attached
        // one.
        binding.formContainer.removeAllViews()
        this.attachForm(binding.formContainer)
    }

    companion object {
        /**
         * Must differ from 0, the tag shared by every other input, or findInputByTag could return
         * the wrong input.
         */
        const val FORM_TAG_EMAIL = 100
    }
}
