/*
 * Launch screen that runs any pending setup steps and then routes to login or the main screens.
 * onCreate queues a legacy-data migration step when an old database holds calendars and their
 * import was neither done nor skipped. onStart runs again when the user returns from a step and
 * takes the next queued step. Once the queue is empty, proceed closes this screen and opens the
 * next one.
 */
package com.ixvaza.firehousescheduler.activities

import MelriNix.data.Database
import android.content.Intent
import android.os.Bundle
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.ConfigEntity
import com.ixvaza.firehousescheduler.data.repositories.ConfigRepository
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.services.CalendarService

class SplashActivity: BaseActivity() {
    enum class WizardStep {
        LegacyMigration
    }

    //region Actions

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val configRepo = ConfigRepository()

        // If there is a legacy database w/ calendar data in it, but we haven't imported or skipped importing it, do that
        if (Database.hasLegacyDatabase(this) &&
            Database.hasLegacyCalendars(this) &&
            !configRepo.getBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_IMPORTED_LEGACY_DATA, false) &&
            !configRepo.getBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_SKIPPED_LEGACY_IMPORT, false)) {
            initialSetupSteps.add(WizardStep.LegacyMigration)
        }
    }

    override fun hidesBackButton(): Boolean = true

    override fun onStart() {
        super.onStart()
        proceedToNextSetupStep()
    }
    //endregion

    private fun proceedToNextSetupStep() {
        if (initialSetupSteps.size > 0) {
            val nextStep = initialSetupSteps.first()
            // The step is removed before launching, so the onStart after the step's screen returns
            // moves on instead of reopening it.
            initialSetupSteps.removeAt(0)

            when (nextStep) {
                WizardStep.LegacyMigration -> {
                    val intent = Intent(this, MigrateLegacyDataActivity::class.java)
                    intent.putExtra("hideBackButton", true)
                    startActivity(intent)
                }
            }
        } else {
            proceed()
        }
    }

    private fun proceed() {
        // Finishing first keeps the splash out of the back stack of whichever screen opens next.
        finish()

        // Login opens only for a user who has never authenticated and has no calendars stored
        // locally; anyone else gets the default activity stack.
        if (!UserPreferences.hasAuthenticated && !db().hasCalendars) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtra("showBackButton", false)
            startActivity(loginIntent)
        } else {
            val intentList = FirehouseSchedulerApplication.appContext.getDefaultActivityStack(this)
            // With no scheduler calendars, the calendar list is appended last, so it sits on top
            // of the default stack and is shown first.
            if (CalendarService.sharedInstance.getSchedulerCalendars().isEmpty()) {
                intentList.add(Intent(this, CalendarListActivity::class.java))
            }
            startActivities(intentList.toTypedArray())
        }
    }
    //endregion

    //region Properties
    private val initialSetupSteps: ArrayList<WizardStep> = ArrayList()
    //endregion
}
