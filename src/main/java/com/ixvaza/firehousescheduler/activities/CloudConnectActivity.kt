/*
 * Shows and controls the cloud sync setting: turning the switch on launches a login screen for a
 * result, and turning it off asks for confirmation and then clears the service's state. A status
 * text and an optional action button reflect the last sync status held by the CloudConnectService
 * singleton. That status is re-read into two cached fields on resume, after a login result and on
 * every CloudConnectSyncStatusUpdated event, which arrives through the event bus registered in
 * onCreate and unregistered in onDestroy. A counter mutes the switch listener whenever the code
 * sets the switch itself, so only user taps start login or the disable flow. Two background tasks
 * call the API: one resends a verification email, and one re-authenticates with a newly typed
 * password and stores the returned member id and token.
 */
package com.ixvaza.firehousescheduler.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.google.common.eventbus.Subscribe
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityCloudConnectBinding
import com.ixvaza.firehousescheduler.events.CloudConnectSyncStatusUpdated
import com.ixvaza.firehousescheduler.events.UserAuthenticated
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectSyncStatus
import java.io.IOException
import okhttp3.Response
import org.joda.time.DateTime
import timber.log.Timber

class CloudConnectActivity : BaseActivity() {
    /**
     * A count rather than a flag, so nested suppression works: two nested calls raise it to 2, and
     * the inner end drops it to 1, so the listener stays muted until the outer call ends.
     */
    private var ignoreSwitchChangeListenerCount = 0

    private lateinit var binding: ActivityCloudConnectBinding

    /**
     * Snapshot copied from the service by loadCloudConnectSettings and read only by
     * updateCloudConnectStatus, so the view renders one consistent pair of values.
     */
    private var lastSyncStatus: CloudConnectSyncStatus? = null
    private var lastSuccessfulSyncDate: DateTime? = null

    private fun startIgnoringSwitchChangeListener() {
        ignoreSwitchChangeListenerCount++
    }

    private fun stopIgnoringSwitchChangeListener() {
        // Floored at zero so an unmatched stop cannot push the count negative, which would make
        // later start calls fail to mute the listener.
        ignoreSwitchChangeListenerCount = Math.max(0, ignoreSwitchChangeListenerCount - 1)
    }

    // Runs body while the switch's change listener is suppressed, so programmatic toggles are not treated as user input
    private fun ignoreSwitchChangeListener(body: () -> Unit) {
        startIgnoringSwitchChangeListener()
        body()
        stopIgnoringSwitchChangeListener()
    }

    /**
     * True while any suppression is active, meaning the count is above zero.
     */
    private val ignoreSwitchChangeListener: Boolean
        get () {
            return ignoreSwitchChangeListenerCount > 0
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCloudConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Hidden until updateCloudConnectStatus finds an error that the user can act on.
        binding.actionButton.visibility = View.GONE

        // The tag set by updateCloudConnectStatus picks the action: 1000 resends the verification
        // email and 1001 opens the password dialog. Any other tag does nothing.
        binding.actionButton.setOnClickListener { view ->
            if (view.tag == ACTION_BUTTON_VERIFICATION_TAG) {
                resendVerificationEmail()
            } else if (view.tag == ACTION_BUTTON_PASSWORD_TAG) {
                showUpdatePasswordDialog()
            }
        }

        binding.switchView.setOnCheckedChangeListener { button, isChecked ->
            if (!ignoreSwitchChangeListener) {
                if (isChecked) {
                    // The switch is put back to off until login really succeeds. A successful
                    // result then reloads the settings, and that reload sets the switch on when
                    // the service reports sync enabled.
                    ignoreSwitchChangeListener {
                        button.isChecked = false
                    }
                    val intent = Intent(this@CloudConnectActivity, LoginActivity::class.java)
                    intent.putExtra("shouldReturnResult", true)
                    // onActivityResult reloads the settings only for result codes 1000 or 1001 on
                    // this request code.
                    startActivityForResult(intent, REQUEST_LOG_IN)
                } else {
                    // The switch already shows off while this dialog is open. Confirming clears
                    // the service state; cancelling sets the switch back on under suppression, so
                    // that reset does not reopen this dialog.
                    Util.showConfirmation(this@CloudConnectActivity, "Disable Cloud Connect", "If you disable Cloud Connect, your data will no longer be backed up online or synced to your other devices. Are you sure you want to disable Cloud Connect?", { dialogInterface, i ->
                        disableCloudConnect()
                    }, { dialogInterface, i ->
                        ignoreSwitchChangeListener {
                            binding.switchView.isChecked = true
                        }
                    })
                }
            }
        }

        // Needed for the @Subscribe handler below to receive sync status events.
        EventBusService.sharedInstance.eventBus.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The refresh item appears only while sync is enabled. updateRefreshButton invalidates the
        // menu so that this check runs again after each state change.
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            menuInflater.inflate(R.menu.menu_generic_refresh, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.refreshButton) {
            val progress = Util.showProgressDialog(this, "Syncing", "Please wait...")
            // The progress dialog stays up until the service invokes this callback.
            CloudConnectService.INSTANCE.triggerSync {
                progress.dismiss()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onCloudConnectSyncStatusUpdated(event: CloudConnectSyncStatusUpdated) {
        // Guava's EventBus delivers events on the posting thread, which may not be the UI thread,
        // so the view work is moved there.
        runOnUiThread {
            loadCloudConnectSettings()
        }
    }

    private fun resendVerificationEmail() {
        val progress = Util.showProgressDialog(this, "Sending Verification Email", "Please wait...")

        // The network call runs on a pool thread in doInBackground, and onPostExecute handles the
        // result on the main thread.
        @SuppressLint("StaticFieldLeak") val task: AsyncTask<Void, Void, Response> = object : AsyncTask<Void, Void, Response>() {
            override fun doInBackground(vararg params: Void): Response? {
                val client = Util.createDefaultHttpClientBuilder().build()
                val request = Util.createDefaultHttpRequestBuilder()
                    .url(resources.getString(R.string.api_url) + "members/send-verification-email").post(Util.createDefaultFormBodyBuilder().build()).build()

                var response: Response? = null
                try {
                    response = client.newCall(request).execute()
                    // Only outcomes whose body is never read are closed here. Other status codes
                    // keep their body open so onPostExecute can pass it to handleApiError. An
                    // IOException leaves response null, which produces the generic server error
                    // alert.
                    if (response.isSuccessful || response.code == 410) response.close()
                } catch (ex: IOException) {
                }

                return response
            }

            override fun onPostExecute(response: Response?) {
                super.onPostExecute(response)

                progress.dismiss()

                if (response != null) {
                    if (response.isSuccessful) {
                        Util.showAlert(this@CloudConnectActivity, "Email Sent", "An email containing instructions for verifying your account has been sent to your email address.")
                    } else if (response.code == 410) {
                        Util.showAlert(this@CloudConnectActivity, "Already Verified", "Your account has already been verified.")
                    } else {
                        // The error body is read here and handed to handleApiError together with
                        // the response.
                        val responseBody = response.body!!.string()
                        Util.handleApiError(this@CloudConnectActivity, response, responseBody)
                    }
                } else {
                    Util.showAlert(this@CloudConnectActivity, "Error", "There was an error communicating with the server")
                }
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * An empty password shows an alert whose callback reopens this dialog, so the user gets
     * another try. A non-empty password is posted with the stored email to members/authenticate on
     * a pool thread.
     */
    fun showUpdatePasswordDialog() {
        val email = CloudConnectService.INSTANCE.user.email

        val input = EditText(this)
        input.hint = "Enter Password"
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setTitle("Log In")
            .setMessage("Please enter the password for your Spark account: $email")
            .setView(input)
            .setPositiveButton("Update") { dialog, which ->
                val password = input.text.toString()
                if (password.isEmpty()) {
                    Util.showAlert(this, "Error", "You must enter your password", false, { dialogInterface, i ->
                        runOnUiThread { showUpdatePasswordDialog() }
                    })
                } else {
                    val progress = Util.showProgressDialog(this, "Authenticating", "Please wait...")
                    @SuppressLint("StaticFieldLeak") val task: AsyncTask<Void, Void, Response> = object : AsyncTask<Void, Void, Response>() {
                        override fun doInBackground(vararg params: Void): Response? {
                            val client = Util.createDefaultHttpClientBuilder().build()
                            val formBody = Util.createDefaultFormBodyBuilder()
                                .add("email", email)
                                .add("password", password)
                                .build()
                            val request = Util.createDefaultHttpRequestBuilder().url(resources.getString(R.string.api_url) + "members/authenticate").post(formBody).build()

                            var response: Response? = null
                            try {
                                response = client.newCall(request).execute()
                                // Buffers the whole body on the worker thread, so the later
                                // body.string() in onPostExecute reads from memory instead of the
                                // network on the main thread.
                                response.body?.source()?.request(Long.MAX_VALUE)
                            } catch (ex: IOException) {
                                // The response stays null, and onPostExecute reports that as a
                                // communication error.
                                Timber.e(ex, "Error executing request")
                            }
                            return response
                        }

                        override fun onPostExecute(response: Response?) {
                            super.onPostExecute(response)

                            progress.dismiss()


                            // The block yields true once the response is dealt with, whether it
                            // succeeded or an API error was shown. It yields null when the
                            // response is null or when any exception is thrown, such as
                            // unparseable JSON or a missing id or auth_key under the !! operators.
                            val handledResponse = response?.run {
                                try {
                                    val responseBody = body!!.string()
                                    if (isSuccessful) {
                                        val responseBodyJson = JsonParser().parse(responseBody).asJsonObject
                                        val memberJsonObject = Util.getSafeJsonObject(responseBodyJson, "member")
                                        val memberDataJsonObject = Util.getSafeJsonObject(memberJsonObject?.asJsonObject, "data")
                                        val now = DateTime()
                                        // Replaces the earlier error status with ERROR_WAITING,
                                        // stamped with the current time.
                                        CloudConnectService.INSTANCE.lastSyncStatus = CloudConnectSyncStatus(CloudConnectSyncStatus.ERROR_WAITING, "Waiting to sync", now)

                                        val memberId = Util.getSafeJsonLong(memberDataJsonObject, "id")!!
                                        val authToken = Util.getSafeJsonString(responseBodyJson, "auth_key")!!
                                        // Stores the new credentials before posting
                                        // UserAuthenticated, so subscribers see the updated user.
                                        CloudConnectService.INSTANCE.setUser(memberId, email, authToken)

                                        EventBusService.sharedInstance.eventBus.post(UserAuthenticated(memberId, email))
                                    } else {
                                        // A 404 from the authenticate endpoint is read as a wrong
                                        // password. Every other failure goes to handleApiError
                                        // with the already-read body.
                                        if (code == 404) {
                                            Util.showAlert(this@CloudConnectActivity, "Error", "The password you have entered is incorrect")
                                        } else {
                                            Util.handleApiError(this@CloudConnectActivity, this, responseBody)
                                        }
                                    }
                                    true
                                } catch (ex: Exception) {
                                    null
                                }
                            }

                            // Covers both a null response and any exception thrown in the handling
                            // block above.
                            if (handledResponse == null) {
                                Util.showAlert(this@CloudConnectActivity, "Error", "There was an error communicating with the server")
                            }
                        }
                    }
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
            .setNegativeButton("Cancel") { _, _ -> }
            .show()
    }

    public override fun onResume() {
        super.onResume()

        // Re-read on every resume so that changes made while this screen was paused are shown.
        loadCloudConnectSettings()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_LOG_IN) {
            // Other result codes leave the screen as it is, with the switch still off from the
            // earlier reset.
            if (resultCode == 1000 || resultCode == 1001) {
                loadCloudConnectSettings()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadCloudConnectSettings() {
        lastSyncStatus = CloudConnectService.INSTANCE.lastSyncStatus
        lastSuccessfulSyncDate = CloudConnectService.INSTANCE.lastSuccessfulSyncDate

        updateCloudConnectStatus()
    }

    /**
     * The action button is hidden first, so it becomes visible again only when the current error
     * calls for it. For example, ERROR_AUTHENTICATION adds a red message and an "Update Password"
     * button tagged 1001, and tapping it opens showUpdatePasswordDialog.
     */
    private fun updateCloudConnectStatus() {
        binding.actionButton.visibility = View.GONE

        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            // Set under suppression so that syncing the switch to the service state does not
            // launch the login screen.
            ignoreSwitchChangeListener {
                binding.switchView.isChecked = true
            }

            val user = CloudConnectService.INSTANCE.user

            val spans: MutableList<Spanned> = mutableListOf()
            spans.add(Util.fromHtml("You are currently logged in as <b>${user.email}</b><br><br>"))

            // A local copy lets the nullable mutable property be smart-cast.
            val lastSyncStatus = this.lastSyncStatus
            if (lastSyncStatus != null) {
                // A null errorCode means the last sync succeeded, so the text shows the last sync
                // date and whether more data is still pending.
                if (lastSyncStatus.errorCode == null) {
                    lastSuccessfulSyncDate?.let {
                        spans.add(Util.fromHtml("<br><br>Data last synced at <b>${DateUtils.formatDate(it, DateUtils.DATETIME_FORMAT_MEDIUM)}</b><br><br>"))
                    }

                    if (lastSyncStatus.hasMoreData) {
                        spans.add(Util.fromHtml("Cloud Connect is still syncing additional data<br><br>"))
                    }

                } else {
                    if (lastSyncStatus.errorCode == CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED) {
                        spans.add(Util.fromHtml("<font color='red'>You still need to verify your Spark account. Please click on the link in the verification email that was sent to you.</font>"))
                        binding.actionButton.text = "Resend Verification Email"
                        binding.actionButton.tag = ACTION_BUTTON_VERIFICATION_TAG
                        binding.actionButton.visibility = View.VISIBLE
                    } else if (lastSyncStatus.errorCode == CloudConnectSyncStatus.ERROR_AUTHENTICATION) {
                        spans.add(Util.fromHtml("<font color='red'>We are having trouble authenticating your account.</font>"))
                        binding.actionButton.text = "Update Password"
                        binding.actionButton.tag = ACTION_BUTTON_PASSWORD_TAG
                        binding.actionButton.visibility = View.VISIBLE
                    } else if (lastSyncStatus.errorCode == CloudConnectSyncStatus.ERROR_NETWORK) {
                        spans.add(Util.fromHtml("<font color='red'>There was a problem communicating with the server, your device may not have network connectivity.</font>"))
                    } else if (lastSyncStatus.errorCode == CloudConnectSyncStatus.ERROR_DATA_VERSION) {
                        spans.add(Util.fromHtml("<font color='red'>Your Spark application is out of date, please update to continue using Cloud Connect.</font>"))
                    } else if (lastSyncStatus.errorCode == CloudConnectSyncStatus.ERROR_WAITING) {
                        spans.add(Util.fromHtml("Cloud Connect will attempt to sync shortly."))
                    } else {
                        // Any unrecognised error code falls through to this branch, which shows
                        // the status's own description.
                        spans.add(Util.fromHtml("<font color='red'>An error occurred while attemping to sync with Cloud Connect. ${lastSyncStatus.errorDescription}</font>"))
                    }

                    // Even when there is an error, the last successful sync date is appended after
                    // the message.
                    lastSuccessfulSyncDate?.let {
                        spans.add(Util.fromHtml("<br><br>Data last synced at <b>${DateUtils.formatDate(it, DateUtils.DATETIME_FORMAT_MEDIUM)}</b><br><br>"))
                    }
                }
            } else {
                // No status has been recorded yet, so no date or error can be shown.
                spans.add(Util.fromHtml("Cloud Connect has not synced any data yet."))
            }

            // Concatenating the Spanned pieces keeps their bold and colour styling in the text
            // view.
            binding.statusTextView.text = TextUtils.concat(*spans.toTypedArray())
        } else {
            // Set under suppression so that showing the disabled state does not open the disable
            // confirmation.
            ignoreSwitchChangeListener {
                binding.switchView.isChecked = false
            }

            binding.statusTextView.text = "Cloud Connect is currently disabled"
        }

        // Rebuilds the menu so that the refresh item matches the enabled state just rendered.
        updateRefreshButton()
    }

    private fun updateRefreshButton() {
        invalidateOptionsMenu()
    }

    fun disableCloudConnect() {
        // Clears the service's state, then reloads so the screen shows whatever state the service
        // holds afterwards.
        CloudConnectService.INSTANCE.clearAll()

        loadCloudConnectSettings()

        updateRefreshButton()
    }

    companion object {
        /**
         * Used as a request code, while the two tags below are view tags; the shared value 1000 is
         * compared in separate places, so the two never meet.
         */
        val REQUEST_LOG_IN = 1000
        val ACTION_BUTTON_VERIFICATION_TAG = 1000
        val ACTION_BUTTON_PASSWORD_TAG = 1001
    }
}
