/*
 * Walks the user through a three-step password reset (email, then emailed code, then new
 * password), with one fragment shown in the single container per step. Each fragment reports its
 * input through a listener, which starts a blocking form POST on a new thread while a progress
 * dialog is shown. Results come back through runOnUiThread. Only a successful response saves the
 * value into the activity's email or resetCode field and moves to the next fragment, so later
 * requests resend the values from earlier steps. A successful reset logs the user in, posts an
 * authentication event, and finishes with RESULT_PASSWORD_RESET.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.os.Bundle
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityForgotPasswordBinding
import com.ixvaza.firehousescheduler.events.UserAuthenticated
import com.ixvaza.firehousescheduler.fragments.ForgotPasswordCodeFragment
import com.ixvaza.firehousescheduler.fragments.ForgotPasswordEmailFragment
import com.ixvaza.firehousescheduler.fragments.ForgotPasswordResetFragment
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.IOException

class ForgotPasswordActivity : BaseActivity() {
    private lateinit var binding: ActivityForgotPasswordBinding
    /**
     * Set only after the server accepts the address in step one, then resent with steps two and
     * three.
     */
    private var email = ""
    /**
     * Set only after the server accepts the code in step two, then resent with the new password in
     * step three.
     */
    private var resetCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Finishing here sets no result, so the caller gets the platform default of
        // RESULT_CANCELED rather than RESULT_PASSWORD_RESET.
        binding.backToLoginButton.setOnClickListener { finish() }

        // The flow always begins at the email step; this first transaction has no custom
        // animation, unlike the later steps.
        showEmailFragment()
    }

    private fun showEmailFragment() {
        val ft = supportFragmentManager.beginTransaction()
        val fragment = ForgotPasswordEmailFragment(object : ForgotPasswordEmailFragment.InteractionListener {
            override fun onEmailSubmitted(email: String) {
                submitForgotPassword(email)
            }
        })
        ft.replace(R.id.fragmentContainer, fragment)
        ft.commit()
    }

    private fun showCodeFragment() {
        val ft = supportFragmentManager.beginTransaction()
        val fragment = ForgotPasswordCodeFragment(object : ForgotPasswordCodeFragment.InteractionListener {
            override fun onCodeSubmitted(code: String) {
                verifyPasswordResetCode(code)
            }
        })
        // Custom animations must be set before replace() so that they apply to this replacement.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
        ft.replace(R.id.fragmentContainer, fragment)
        ft.commit()
    }

    private fun showResetFragment() {
        val ft = supportFragmentManager.beginTransaction()
        val fragment = ForgotPasswordResetFragment(object : ForgotPasswordResetFragment.InteractionListener {
            override fun onPasswordResetSubmitted(password: String) {
                submitPasswordReset(password)
            }
        })
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
        ft.replace(R.id.fragmentContainer, fragment)
        ft.commit()
    }

    private fun submitForgotPassword(email: String) {
        // The dialog is indeterminate and is dismissed on the UI thread in every branch of the
        // request below.
        val progressDialog = ProgressDialog.show(this, "Submitting", "Please wait", true)

        val activity = this
        // execute() blocks, so the request runs on its own thread and every UI change is posted
        // back with runOnUiThread.
        object : Thread() {
            override fun run() {
                val client = Util.createDefaultHttpClientBuilder().build()
                val formBody = Util.createDefaultFormBodyBuilder()
                        .add("email", email)
                        .build()
                val request = Util.createDefaultHttpRequestBuilder()
                        .url(resources.getString(R.string.api_url) + "members/send-password-reset-code")
                        .post(formBody)
                        .build()
                try {
                    val response = client.newCall(request).execute()

                    // The body is read before the status check so the error handler also receives
                    // the server's text for failed responses.
                    val responseString = response.body!!.string()

                    if (!response.isSuccessful) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            when (response.code) {
                                // A 404 here means the address is not registered; every other
                                // failure status goes to Util.handleApiError.
                                404 -> Util.showAlert(this@ForgotPasswordActivity, "Error", "The email address you have entered is not registered")
                                else -> {
                                    Util.handleApiError(this@ForgotPasswordActivity, response, responseString)
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            progressDialog.dismiss()
                            // Inside the thread, email is the method parameter; assigning it to
                            // activity.email here is what makes it available to the later steps.
                            activity.email = email
                            showCodeFragment()
                        }
                    }
                }
                catch (e: IOException) {
                    runOnUiThread{
                        progressDialog.dismiss()
                        Util.showAlert(activity, "Error", "There was an error communicating with the server")
                    }
                }
            }
        }.start()
    }

    private fun verifyPasswordResetCode(resetCode: String) {
        val progressDialog = ProgressDialog.show(this, "Verifying", "Please wait", true)

        val activity = this
        object : Thread() {
            override fun run() {
                val client = Util.createDefaultHttpClientBuilder().build()
                val formBody = Util.createDefaultFormBodyBuilder()
                        .add("email", activity.email)
                        .add("reset_code", resetCode)
                        .build()
                val request = Util.createDefaultHttpRequestBuilder()
                        .url(resources.getString(R.string.api_url) + "members/verify-password-reset-code")
                        .post(formBody)
                        .build()
                try {
                    val response = client.newCall(request).execute()

                    val responseString = response.body!!.string()

                    if ( !response.isSuccessful ) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            when (response.code) {
                                // In this step a 404 is read as a wrong code rather than an
                                // unknown address.
                                404 -> Util.showAlert(this@ForgotPasswordActivity, "Error", "The reset code you have entered is invalid")
                                else -> {
                                    Util.handleApiError(this@ForgotPasswordActivity, response, responseString)
                                }
                            }
                        }

                    } else {
                        runOnUiThread {
                            progressDialog.dismiss()
                            // The code is saved only once verified, so step three always resends a
                            // code the server accepted.
                            activity.resetCode = resetCode
                            showResetFragment()
                        }
                    }
                }
                catch (e: IOException) {
                    runOnUiThread{
                        progressDialog.dismiss()
                        Util.showAlert(activity, "Error", "There was an error communicating with the server")
                    }
                }
            }
        }.start()
    }

    private fun submitPasswordReset(password: String) {
        val progressDialog = ProgressDialog.show(this, "Resetting Password", "Please wait", true)

        val activity = this
        object : Thread() {
            override fun run() {
                val client = Util.createDefaultHttpClientBuilder().build()
                val formBody = Util.createDefaultFormBodyBuilder()
                        .add("email", email)
                        .add("reset_code", activity.resetCode)
                        .add("password", password)
                        .build()
                val request = Util.createDefaultHttpRequestBuilder()
                        .url(resources.getString(R.string.api_url) + "members/reset-password")
                        .post(formBody)
                        .build()
                try {
                    val response = client.newCall(request).execute()

                    val responseString = response.body!!.string()
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            when (response.code) {
                                404 -> Util.showAlert(this@ForgotPasswordActivity, "Error", "The reset code you have entered is invalid")
                                else -> {
                                    Util.handleApiError(this@ForgotPasswordActivity, response, responseString)
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            progressDialog.dismiss()

                            // Parsing runs on the UI thread after the dialog is gone; a missing
                            // key or a wrong type throws and falls to the generic error below.
                            try {
                                val result = JsonParser().parse(responseString).asJsonObject

                                // The expected shape is {"auth_key": ..., "member": {"data":
                                // {"email": ..., "id": <number>}}}, and id is read as a Long.
                                val authToken = result["auth_key"].asString
                                val email = result["member"].asJsonObject["data"].asJsonObject["email"].asString
                                val memberId = result["member"].asJsonObject["data"].asJsonObject["id"].asLong

                                val cloudConnectService = CloudConnectService.INSTANCE
                                // The user is stored in CloudConnectService before the event is
                                // posted, so listeners that react to UserAuthenticated see the new
                                // credentials.
                                cloudConnectService.setUser(memberId, email, authToken)
                                EventBusService.sharedInstance.eventBus.post(UserAuthenticated(memberId, email))

                                // The result is set and the activity finished only when the user
                                // confirms the alert, so the caller receives RESULT_PASSWORD_RESET
                                // after that tap.
                                Util.showAlert(this@ForgotPasswordActivity, "Password Reset", "Your password has been reset and you have been logged in to your Spark account.", false, onOK = { _, _ ->
                                    activity.setResult(RESULT_PASSWORD_RESET)
                                    activity.finish()
                                })
                            }
                            catch ( e: Exception ) {
                                // The progress dialog has already been dismissed above, so only
                                // the alert is needed here.
                                Util.showAlert(this@ForgotPasswordActivity, "Error", "There was an error communicating with the server")
                            }
                        }
                    }
                }
                catch (e: IOException) {
                    runOnUiThread{
                        progressDialog.dismiss()
                        // Only IOException is caught around the request, for example when the
                        // connection fails or times out.
                        Util.showAlert(activity, "Error", "There was an error communicating with the server")
                    }
                }
            }
        }.start()
    }

    companion object {
        /**
         * Custom result code that a launching activity can compare against to tell a completed
         * reset from a plain back-out.
         */
        val RESULT_PASSWORD_RESET = 1000
    }
}
