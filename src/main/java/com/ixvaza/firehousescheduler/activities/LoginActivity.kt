/*
 * Shows one screen that switches between logging in and registering a member, checks the form
 * locally, then posts the details to the server's authenticate or register endpoint on a
 * background thread. A successful reply is parsed for an auth key and the member's id and email,
 * stored through CloudConnectService, and passed on the UI thread to userAuthenticated. That
 * method posts events and then either returns a result code to the caller or finishes and calls
 * rebuildSplashStack. The isLogin flag decides which fields are shown and checked; it and the two
 * launch options from the intent extras are kept across recreation through the saved-instance
 * bundle. Failures dismiss the progress dialog and show an alert or pass the response to
 * Util.handleApiError.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityLoginBinding
import com.ixvaza.firehousescheduler.events.UserAuthenticated
import com.ixvaza.firehousescheduler.events.UserRegistered
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Request

class LoginActivity : BaseActivity() {

    /**
     * Tells userAuthenticated which events to post and which result code to set.
     */
    enum class UserAuthenticationType {
        REGISTERED,
        LOGGED_IN
    }

    companion object {
        /**
         * Result codes set only when the caller asked for a result: RESULT_REGISTERED for a new
         * account, RESULT_LOGGED_IN for a login or a completed password reset.
         */
        const val RESULT_REGISTERED = 1000
        const val RESULT_LOGGED_IN = 1001
        const val REQUEST_FORGOT_PASSWORD = 1000

        /**
         * These keys are read from the launch intent and also reused as keys in the saved-instance
         * bundle.
         */
        const val EXTRA_KEY_SHOW_BACK_BUTTON = "showBackButton"
        const val EXTRA_KEY_SHOULD_RETURN_RESULT = "shouldReturnResult"
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * When true, authentication ends with setResult and finish; when false, it ends with finish
     * and rebuildSplashStack.
     */
    private var shouldReturnResult: Boolean = false
    /**
     * Defaults to true, so the back button shows unless the launcher passes false.
     */
    private var showBackButton: Boolean = true
    /**
     * True shows the login form and false shows the registration form; toggleRegisterButton flips
     * it.
     */
    private var isLogin: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An extra is applied only when its key is present, so an absent key keeps the field's
        // default.
        intent.extras?.let {
            if (it.containsKey(EXTRA_KEY_SHOW_BACK_BUTTON)) {
                showBackButton = it.getBoolean(EXTRA_KEY_SHOW_BACK_BUTTON)
            }
            if (it.containsKey(EXTRA_KEY_SHOULD_RETURN_RESULT)) {
                shouldReturnResult = it.getBoolean(EXTRA_KEY_SHOULD_RETURN_RESULT)
            }
        }

        // Runs after the extras so that saved values win on recreation; onSaveInstanceState always
        // writes all three keys.
        savedInstanceState?.let {
            isLogin = it.getBoolean("isLogin")
            shouldReturnResult = it.getBoolean(EXTRA_KEY_SHOULD_RETURN_RESULT)
            showBackButton = it.getBoolean(EXTRA_KEY_SHOW_BACK_BUTTON)
        }

        binding.toggleRegisterButton.setOnClickListener {
            isLogin = !isLogin
            updateRegisterForm()
        }

        binding.forgotPasswordButton.setOnClickListener {
            startActivityForResult(Intent(this, ForgotPasswordActivity::class.java), REQUEST_FORGOT_PASSWORD)
        }

        binding.aboutButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.about_url)))
            startActivity(intent)
        }

        binding.privacyPolicyButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.privacy_policy_url)))
            startActivity(intent)
        }

        binding.proceedButton.setOnClickListener {
            proceed()
        }

        // Prefills the email last submitted by authenticateUser or registerUser.
        binding.emailEditText.setText(UserPreferences.lastUsedEmail)

        // Applies the initial or restored mode to the views.
        updateRegisterForm()
    }

    /**
     * Hook from BaseActivity; the value is inverted because the extra is phrased as "show".
     */
    override fun hidesBackButton(): Boolean {
        return !showBackButton
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isLogin", isLogin)
        outState.putBoolean(EXTRA_KEY_SHOULD_RETURN_RESULT, shouldReturnResult)
        outState.putBoolean(EXTRA_KEY_SHOW_BACK_BUTTON, showBackButton)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a password reset reported by ForgotPasswordActivity counts as a login. The id and
        // email come from the user currently held by CloudConnectService, not from the data
        // intent. Other results only reach super.
        if ((requestCode == REQUEST_FORGOT_PASSWORD) && (resultCode == ForgotPasswordActivity.RESULT_PASSWORD_RESET)) {
            userAuthenticated(UserAuthenticationType.LOGGED_IN, CloudConnectService.INSTANCE.user.id, CloudConnectService.INSTANCE.user.email)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Name and email are trimmed, while passwords are kept as typed, so spaces count. Every check
     * runs so that all errors show at once, and a request is sent only if none fail. For example,
     * in register mode with a blank name, password "a" and repeat "b", both the name and repeat
     * fields get errors and nothing is sent.
     */
    private fun proceed() {
        val name = binding.nameEditText.text.toString().trim()
        val email = binding.emailEditText.text.toString().trim()
        val password = binding.passwordEditText.text.toString()
        val repeatPassword = binding.repeatPasswordEditText.text.toString()
        val referralCode = binding.referralCodeEditText.text.toString()

        clearFormErrors()
        var hasErrors = false

        // The name and the repeat password are checked only in register mode; the referral code is
        // never checked and may be empty.
        if (!isLogin && name.isEmpty()) {
            binding.nameEditText.error = "Name is required"
            hasErrors = true
        }

        if (email.isEmpty()) {
            binding.emailEditText.error = "Email is required"
            hasErrors = true
        }
        else if (!Util.isValidEmail(email)) {
            binding.emailEditText.error = "Invalid email address"
            hasErrors = true
        }

        if (password.isEmpty()) {
            binding.passwordEditText.error = "Password is required"
            hasErrors = true
        }

        if (!isLogin) {
            if (repeatPassword.isEmpty()) {
                binding.repeatPasswordEditText.error = "You must enter your password again"
                hasErrors = true
            }
            else if (repeatPassword != password) {
                binding.repeatPasswordEditText.error = "The two entered password do not match"
                hasErrors = true
            }
        }

        if (!hasErrors) {
            if (isLogin) {
                authenticateUser(email, password)
            }
            else {
                registerUser(name, email, password, referralCode)
            }
        }
    }

    /**
     * Called before validation and on every mode switch so that messages from the other mode don't
     * linger; the referral code field never gets an error, so it isn't cleared.
     */
    private fun clearFormErrors() {
        binding.nameEditText.error = null
        binding.emailEditText.error = null
        binding.passwordEditText.error = null
        binding.repeatPasswordEditText.error = null
    }

    /**
     * Hidden fields keep their text; proceed uses the name, repeat password and referral code only
     * in register mode.
     */
    private fun updateRegisterForm() {
        clearFormErrors()

        if (isLogin) {
            binding.nameEditText.visibility = View.GONE
            binding.repeatPasswordEditText.visibility = View.GONE
            binding.referralCodeEditText.visibility = View.GONE
            binding.titleTextView.text = "Log In"
            binding.proceedButton.text = "Login"
            binding.forgotPasswordButton.visibility = View.VISIBLE
            binding.toggleRegisterButton.text = "Don't have an account?"
        }
        else {
            binding.nameEditText.visibility = View.VISIBLE
            binding.repeatPasswordEditText.visibility = View.VISIBLE
            binding.referralCodeEditText.visibility = View.VISIBLE
            binding.titleTextView.text = "Create An Account"
            binding.proceedButton.text = "Create Account"
            binding.forgotPasswordButton.visibility = View.GONE
            binding.toggleRegisterButton.text = "Already have an account?"
        }
    }

    /**
     * The email is saved before the request, so it is remembered even if the login fails. The
     * network work runs on a new thread, and every UI step (dismissing the dialog, alerts,
     * userAuthenticated) goes through runOnUiThread. Each call builds its own client.
     */
    private fun authenticateUser(email: String, password: String) {
        UserPreferences.lastUsedEmail = email

        val progressDialog = Util.showProgressDialog(this, "Authenticating", "Please wait")

        val thread = Thread {
            val client = Util.createDefaultHttpClientBuilder().build()

            val formBody: FormBody = Util.createDefaultFormBodyBuilder()
                .add("email", email)
                .add("password", password)
                .build()

            val request: Request = Util.createDefaultHttpRequestBuilder()
                .url(resources.getString(R.string.api_url) + "members/authenticate")
                .post(formBody)
                .build()

            try {
                val response = client.newCall(request).execute()
                // The body is read as a string before the success check, so the error path can
                // pass the text to handleApiError.
                val responseBody = response.body!!.string()

                if (response.isSuccessful) {
                    try {
                        // The reply must have the shape {auth_key, member: {data: {email, id}}}.
                        // Any missing or wrongly typed field throws and is reported as a
                        // communication error, so setUser runs only when all three values parse.
                        val obj = JsonParser().parse(responseBody).asJsonObject
                        val key = obj["auth_key"].asString
                        val userEmail = obj["member"].asJsonObject["data"].asJsonObject["email"].asString
                        val userId = obj["member"].asJsonObject["data"].asJsonObject["id"].asLong

                        // Stored before the UI callback, so the user is set before
                        // userAuthenticated posts its events.
                        CloudConnectService.INSTANCE.setUser(userId, userEmail, key)

                        runOnUiThread {
                            progressDialog.dismiss()
                            userAuthenticated(UserAuthenticationType.LOGGED_IN, userId, userEmail)
                        }
                    }
                    catch (ex: Exception) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            Util.showAlert(this@LoginActivity, "Error", "There was an error communicating with the server")
                        }
                    }
                }
                else {
                    runOnUiThread {
                        progressDialog.dismiss()
                        // A 404 is shown as wrong credentials; every other non-success code goes
                        // to handleApiError with the body.
                        if (response.code == 404) {
                            Util.showAlert(this@LoginActivity, "Error", "The email address or password you have entered is incorrect")
                        } else {
                            Util.handleApiError(this@LoginActivity, response, responseBody)
                        }
                    }
                }
            }
            catch (ex: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Util.showAlert(this@LoginActivity, "Error", "There was an error communicating with the server")
                }
            }
        }
        thread.start()
    }

    /**
     * Works like authenticateUser, but adds the name and referral_code form fields, calls
     * members/register and reports success as REGISTERED.
     */
    private fun registerUser(name: String, email: String, password: String, referralCode: String) {
        UserPreferences.lastUsedEmail = email

        val progressDialog = Util.showProgressDialog(this, "Registering", "Please wait")

        val thread = Thread {
            val client = Util.createDefaultHttpClientBuilder().build()

            val formBody: FormBody = Util.createDefaultFormBodyBuilder()
                .add("name", name)
                .add("email", email)
                .add("password", password)
                .add("referral_code", referralCode)
                .build()

            val request: Request = Util.createDefaultHttpRequestBuilder()
                .url(resources.getString(R.string.api_url) + "members/register")
                .post(formBody)
                .build()

            try {
                val response = client.newCall(request).execute()
                val responseBody = response.body!!.string()

                if (response.isSuccessful) {
                    try {
                        val obj = JsonParser().parse(responseBody).asJsonObject
                        val key = obj["auth_key"].asString
                        val userEmail = obj["member"].asJsonObject["data"].asJsonObject["email"].asString
                        val userId = obj["member"].asJsonObject["data"].asJsonObject["id"].asLong

                        CloudConnectService.INSTANCE.setUser(userId, userEmail, key)

                        runOnUiThread {
                            progressDialog.dismiss()
                            userAuthenticated(UserAuthenticationType.REGISTERED, userId, userEmail)
                        }
                    }
                    catch (ex: Exception) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            Util.showAlert(this@LoginActivity, "Error", "There was an error communicating with the server")
                        }
                    }
                }
                else {
                    runOnUiThread {
                        progressDialog.dismiss()
                        // Non-success handling is the same as in authenticateUser.
                        if (response.code == 404) {
                            Util.showAlert(this@LoginActivity, "Error", "The email address or password you have entered is incorrect")
                        } else {
                            Util.handleApiError(this@LoginActivity, response, responseBody)
                        }
                    }
                }
            }
            catch (ex: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Util.showAlert(this@LoginActivity, "Error", "There was an error communicating with the server")
                }
            }
        }
        thread.start()
    }

    /**
     * A registration posts UserRegistered and then UserAuthenticated, so subscribers to
     * UserAuthenticated hear about both logins and new accounts.
     */
    private fun userAuthenticated(userAuthenticationType: UserAuthenticationType, userId: Long, userEmail: String) {
        if (userAuthenticationType == UserAuthenticationType.REGISTERED) {
            EventBusService.sharedInstance.eventBus.post(UserRegistered(userId, userEmail))
            EventBusService.sharedInstance.eventBus.post(UserAuthenticated(userId, userEmail))
        }
        else {
            EventBusService.sharedInstance.eventBus.post(UserAuthenticated(userId, userEmail))
        }

        // The caller decides the exit: return a result code, or close this screen and rebuild the
        // splash stack.
        if (shouldReturnResult) {
            if (userAuthenticationType == UserAuthenticationType.REGISTERED) {
                setResult(RESULT_REGISTERED)
            }
            else {
                setResult(RESULT_LOGGED_IN)
            }
            finish()
        }
        else {
            // finish is called first, then rebuildSplashStack.
            finish()
            rebuildSplashStack()
        }
    }
}
