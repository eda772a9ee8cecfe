/*
 * Shared base for the app's activities. onCreate finishes the activity with an alert when a
 * subclass requires a subscription or an active calendar that is missing, and it stores the extras
 * of trade request notifications. onResume consumes those stored extras once and opens the "url"
 * field of their JSON "message" in a browsable activity. setContentView(Int) wraps each layout in
 * activity_base and sets up the up button; the back key and the up button both go through onBack,
 * which subclasses may override.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import timber.log.Timber

open class BaseActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Subclasses opt into each check by overriding requiresActiveSubscription or
        // requiresActiveSchedulerCalendar, both false by default. The alert is shown on
        // FirehouseSchedulerApplication.currentActivity, because this activity is finishing.
        if (requiresActiveSubscription() && !BillingManager.INSTANCE.isAppUnlocked) {
            finish()
            Util.showAlert(FirehouseSchedulerApplication.currentActivity as Context, "Subscription Expired", "Your Spark subscription has expired! Purchase a subscription to continue using all features.", true, { _, _ ->
                val intent = Intent(this, BillingActivity::class.java)
                startActivity(intent)
            })
            return
        }

        if (requiresActiveSchedulerCalendar() && CalendarService.sharedInstance.activeSchedulerCalendar == null) {
            finish()
            Util.showAlert(FirehouseSchedulerApplication.currentActivity as Context, "Error", "You have not set up an active calendar")
            return
        }

        // Save if we arrived from a notification
        try {
            val extras = intent.extras
            if (extras != null) {
                // Only trade_request_notification extras are kept; they stay in application-wide
                // state until some activity's onResume consumes them.
                if (extras.containsKey("notification_type")) {
                    if (extras.getString("notification_type") == "trade_request_notification") {
                        FirehouseSchedulerApplication.pendingNotificationExtras = extras
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    // Surround the contents of each activity so that we can use the main layout
    override fun setContentView(layoutResID: Int) {
        // Create base view
        val baseActivity = layoutInflater?.inflate(R.layout.activity_base, null) as RelativeLayout

        // The given layout is inflated into activityContainer. Only this resource-id overload is
        // wrapped, so calls that pass a View go straight to AppCompatActivity.
        val activityContainer = baseActivity.findViewById<ViewGroup>(R.id.activityContainer)
        layoutInflater.inflate(layoutResID, activityContainer, true)

        super.setContentView(baseActivity)
        configureActionBar()
    }

    open fun hidesBackButton(): Boolean {
        return false
    }

    /**
     * Shows the up arrow unless hidesBackButton returns true or there is no action bar.
     */
    open fun configureActionBar() {
        if (!hidesBackButton() && supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    open fun requiresActiveSchedulerCalendar(): Boolean {
        return false
    }

    open fun requiresActiveSubscription(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()

        // If we came from a notification, handle
        val extras = FirehouseSchedulerApplication.pendingNotificationExtras
        if (extras != null) {
            // Cleared before parsing, so the same extras are handled only once, even when parsing
            // fails.
            FirehouseSchedulerApplication.pendingNotificationExtras = null

            if (extras.containsKey("message")) {
                // A "message" that is not a JSON object is logged and ignored.
                val message = try {
                    JsonParser().parse(extras.getString("message")).asJsonObject
                } catch (ex: Exception) {
                    Timber.e(ex)
                    return
                }
                val messageJson = SafeJsonObject(message)
                // When string returns null for "url", nothing is opened.
                val uri = messageJson.string("url")
                if (uri != null) {
                    Timber.d("Opening URL: $uri")
                    val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    startActivity(intent)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // onBack runs before super; the default finish() closes the activity either way.
        onBack()
        super.onBackPressed()
    }

    /**
     * Both the back key and the action bar home button call this, so an override changes both
     * paths.
     */
    open fun onBack() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    protected fun rebuildSplashStack() {
        // Clear the stack and restart at the splash screen
        val intent = Intent(this@BaseActivity, SplashActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, leaving
        // SplashActivity as the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
