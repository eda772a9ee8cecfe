package com.ixvaza.firehousescheduler.cloud

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.LoginActivity
import com.ixvaza.firehousescheduler.activities.SplashActivity
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.NotifierService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.lorribex.fluid.DatabaseRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.CloudStandIn
import java.net.BindException

/** Cloud Connect jobs run against the cloud stand-in on loopback (issues 8 and 14). */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private lateinit var cloud: CloudStandIn
    private val cc get() = CloudConnectService.INSTANCE

    @Before
    fun setUp() {
        ShadowLog.stream = System.out
        val until = System.currentTimeMillis() + 60_000
        while (true) try { cloud = CloudStandIn.start(); break } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
    }

    @After
    fun tearDown() {
        cc.triggerSyncTimer?.cancel()
        synchronized(cc.lockObject) { cc.clearAll() }
        BackgroundService.stop()
        NotifierService.INSTANCE.stop()
        cloud.stop()
        EventBusService.sharedInstance.eventBus.unregister(FirehouseSchedulerApplication.appContext)
        DatabaseRepository.clear()
    }

    /** Runs the main looper until the condition holds (background threads post back to it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> standIn(field: String): T = CloudStandIn::class.java.getDeclaredField(field).let { it.isAccessible = true; it.get(cloud) as T }

    private fun <T : Activity> nextStarted(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    @Test
    fun registersFromTheFirstRunLoginScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = nextStarted(splash, LoginActivity::class.java)
        login.findViewById<android.view.View>(R.id.toggleRegisterButton)!!.performClick()
        login.type(R.id.nameEditText, "Pat Doe"); login.type(R.id.emailEditText, "pat@example.com")
        login.type(R.id.passwordEditText, "secret1"); login.type(R.id.repeatPasswordEditText, "secret1")
        login.findViewById<android.view.View>(R.id.proceedButton)!!.performClick()
        waitFor("signed in") { login.isFinishing }
        assertEquals(1L, cc.user.id)
        assertTrue(BillingManager.INSTANCE.billingAdapter is CloudBillingAdapter)
        waitFor("synced") { cc.lastSuccessfulSyncDate != null }
        waitFor("notifier connected") { standIn<Map<Long, List<*>>>("notifierClients")[1L]?.isNotEmpty() == true }
        assertEquals(SplashActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
