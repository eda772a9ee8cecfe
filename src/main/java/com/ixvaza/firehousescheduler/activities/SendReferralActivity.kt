/*
 * Shows the member's referral code and lets them share it by SMS or e-mail. Each resume first
 * checks Cloud Connect sign-in. Until a code has loaded once, it then shows a progress dialog and
 * runs GetReferralCodeAsyncTask on the thread pool. The task reads the member profile and returns
 * the code, or an unverified flag, through onFinished. That callback stores the code for the share
 * messages and sets hasLoaded.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivitySendReferralBinding
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.IOException
import java.lang.ref.WeakReference
import okhttp3.Response
import timber.log.Timber

class SendReferralActivity : BaseActivity() {
    private lateinit var binding: ActivitySendReferralBinding
    private var referralCode: String? = null

    /**
     * Set only after a non-blank code is shown, so later resumes skip the request and the progress
     * dialog.
     */
    private var hasLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySendReferralBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.referralCodeTextView.text = ""

        binding.shareReferralCodeButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Share Referral Code")
                .setNeutralButton("Cancel", null)
                .setItems(arrayOf("Send Via SMS", "Send via E-Mail")) { di, which ->
                    when (which) {
                        0 -> {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // An sms: URI with no number leaves the recipient for the user to
                            // choose in the messaging app.
                            val smsIntentUri = Uri.parse("sms:")
                            intent.data = smsIntentUri
                            intent.putExtra(
                                "sms_body", "Join me on the Spark calendar app! My referral code " +
                                        "is $referralCode\n${resources.getString(R.string.play_store_url)}"
                            )
                            startActivity(intent)
                        }
                        1 -> {
                            // A mailto URI with an empty address means ACTION_SENDTO matches only
                            // e-mail apps, and the user fills in the recipient.
                            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Join me on the Spark Calendar App")
                            intent.putExtra(
                                Intent.EXTRA_TEXT, "Join me on the Spark calendar app! My referral code " +
                                        "is $referralCode\n\n${resources.getString(R.string.play_store_url)}"
                            )
                            startActivity(Intent.createChooser(intent, "Send Email"))
                        }
                    }
                    di.dismiss()
                }
                .create()
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This check comes before the hasLoaded shortcut, so it runs on every resume: if sign-in
        // is gone later, the alert's callback still finishes the activity.
        if (!CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            Util.showAlert(this, "Error", "You must be signed in to Cloud Connect to earn referral points", false) {
                finish()
            }
            return
        }

        if (hasLoaded) {
            return
        }

        val loadingDialog = Util.showProgressDialog(this, "Loading", "Please wait...")
        // The callback runs on the main thread from onPostExecute. A null or blank code leads to
        // an error alert that finishes the activity, and unverified picks the message. For
        // example, a 480 reply gives (true, null) and the verify message, while a network failure
        // gives (false, null) and the connection message.
        GetReferralCodeAsyncTask(WeakReference(this)) { unverified, referralCode ->
            this.referralCode = referralCode
            loadingDialog.dismiss()
            if (referralCode.isNullOrBlank()) {
                Util.showAlert(this, "Error", "${if (unverified)
                    "You must verify your cloud connect account before you can earn referral points"
                    else "Unable to load your referral code, please check your network connection"}",
                    false) { finish() }
            } else {
                binding.referralCodeTextView.text = referralCode
                hasLoaded = true
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class GetReferralCodeAsyncTask(
        private val context: WeakReference<SendReferralActivity>,
        val onFinished: (Boolean, String?) -> Unit = {_, _ -> }
    ): AsyncTask<Void, Void, Response>() {
        var referralCode: String? = null
        var unverified = false

        override fun doInBackground(vararg params: Void?): Response? {
            val client = Util.createDefaultHttpClientBuilder().build()
            // If the activity is already gone, the request is skipped and onPostExecute still
            // reports (false, null).
            val context = context.get() ?: return null
            val request = Util.createDefaultHttpRequestBuilder()
                .url(context.resources.getString(R.string.api_url) + "members/profile")
                .get()
                .build()

            val resp = try {
                // The body is read and the response closed inside apply. The Response handed on is
                // therefore already closed, and only referralCode and unverified carry the result.
                client.newCall(request).execute().apply {
                    try {
                        if (isSuccessful) {
                            // A parse failure, a missing member or data object, or an absent
                            // referral_code throws here and is only logged, so referralCode stays
                            // null.
                            val jObj = JsonParser().parse(body!!.string()).asJsonObject
                            referralCode = jObj.getAsJsonObject("member").getAsJsonObject("data")["referral_code"].asString
                        } else if (code == 480) {
                            unverified = true
                        }
                    } catch(e: Exception) {
                        Timber.e(e)
                    }
                    close()
                }
            } catch(ignored: IOException) { null }

            return resp
        }

        override fun onPostExecute(resp: Response?) {
            super.onPostExecute(resp)
            onFinished(unverified, referralCode)
        }
    }
}
