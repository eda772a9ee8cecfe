/*
 * Runs Cloud Connect work end to end against the CloudStandIn server on a loopback port:
 * registration and sign-in through the login screens, sync push and pull, calendar transfer,
 * departments and trade requests, referrals, shift schedule templates, remote notifications,
 * system calendars and Firebase messaging. Each test starts the server, retrying while the port is
 * busy, opens screens with open() so they can be destroyed later, and uses waitFor() to drain the
 * main looper until a condition holds. The server's private state is read by reflection through
 * field(), standIn() and member(), and api() calls it directly as another device. tearDown and
 * freshInstall reset the shared singletons, services, database and stored data so later steps
 * start clean.
 */
package com.ixvaza.firehousescheduler.cloud

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.common.eventbus.Subscribe
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CalendarEditActivity
import com.ixvaza.firehousescheduler.activities.CalendarListActivity
import com.ixvaza.firehousescheduler.activities.CalendarTransferActivity
import com.ixvaza.firehousescheduler.activities.ChooseShiftScheduleTemplateActivity
import com.ixvaza.firehousescheduler.activities.CloudConnectActivity
import com.ixvaza.firehousescheduler.activities.DepartmentActivity
import com.ixvaza.firehousescheduler.activities.ForgotPasswordActivity
import com.ixvaza.firehousescheduler.activities.LoginActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.activities.SendReferralActivity
import com.ixvaza.firehousescheduler.activities.SendTradeRequestActivity
import com.ixvaza.firehousescheduler.activities.SplashActivity
import com.ixvaza.firehousescheduler.activities.SubmitShiftScheduleActivity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.components.CalendarMonthView
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.DeletedEntityEntity
import com.ixvaza.firehousescheduler.data.entities.DepartmentShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.RemoteNotificationEntity
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.events.RemoteNotificationReceived
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormFragment
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SegmentedInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.fragments.CalendarEditShiftScheduleFragment
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.NotificationService
import com.ixvaza.firehousescheduler.services.NotifierService
import com.ixvaza.firehousescheduler.services.SparkFirebaseMessagingService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.BillingManager.SubscriptionStatus
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectSyncStatus
import com.ixvaza.firehousescheduler.services.cloudconnect.SyncTransaction
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.CloudStandIn

/** Cloud Connect jobs run through the app's screens and services against the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    /**
     * Reassigned by startStandIn, including after withStatus has replaced the server for a while,
     * so it is read fresh on every use.
     */
    private lateinit var cloud: CloudStandIn
    /**
     * A getter, so each use reads the singleton as it is at that moment.
     */
    private val cc get() = CloudConnectService.INSTANCE
    /**
     * Also a getter; freshInstall calls onTerminate and onCreate on this same object.
     */
    private val app get() = FirehouseSchedulerApplication.appContext
    /**
     * Every screen opened through open() is recorded here so tearDown and freshInstall can pause,
     * stop and destroy it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Sends Android log calls to the console.
        ShadowLog.stream = System.out
        startStandIn()
    }

    /** Another test JVM may still hold the ports for a moment. */
    private fun startStandIn() {
        // Retries every 500 ms for up to 60 seconds while binding fails, then rethrows the last
        // BindException; any other exception is not caught.
        val until = System.currentTimeMillis() + 60_000
        while (true) try { cloud = CloudStandIn.start(); break } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
    }

    /** Ends what the singletons keep across tests (as the app's onTerminate), then stops the stand-in. */
    @After
    fun tearDown() {
        // Newest screens go first; runCatching skips controllers that are already destroyed or
        // that fail in a lifecycle step, so the rest of the cleanup still runs.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // The sync timer is cancelled first so no new sync starts while the state is cleared.
        cc.triggerSyncTimer?.cancel()
        // Cleared while holding the service's lockObject, so it does not interleave with other
        // code that holds the same lock.
        synchronized(cc.lockObject) { cc.clearAll() }
        // The background and notifier services keep running across tests unless stopped here.
        BackgroundService.stop()
        NotifierService.INSTANCE.stop()
        cloud.stop()
        // The shared event bus outlives the test, so the application object is removed from it.
        EventBusService.sharedInstance.eventBus.unregister(app)
        DatabaseRepository.clear()
    }

    // ---- helpers ----

    /** Runs the main looper until the condition holds (the app's background threads post back to it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A 20-second limit per wait.
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            // Drains the looper before each check, so results posted by background threads count
            // in this round.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) break
            // The timeout assert is only reached after a failed check; its message names what was
            // awaited.
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            // Gives background threads time to make progress between rounds.
            Thread.sleep(50)
        }
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Removes the intent it returns; a second call for the same start gets the next one or
        // null.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /**
     * The !! in these helpers fails the test when the current layout has no view with that id.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** The showing android.app.AlertDialog with this title. */
    private fun dialog(title: String): AlertDialog {
        var found: AlertDialog? = null
        waitFor("dialog '$title'") {
            // Searches the shown dialogs from the newest, skips dismissed ones and those that are
            // not android.app.AlertDialog, and needs an exact title match.
            found = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing && shadowOf(it).title?.toString() == title } as AlertDialog?
            found != null
        }
        // Never null here, because waitFor only returns once a match was found.
        return found!!
    }

    private fun AlertDialog.message() = shadowOf(this).message.toString()
    /**
     * Idles after the click so the button's handler and anything it posts run before the next
     * step.
     */
    private fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(obj: Any, name: String): T = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
        .first { c -> c.declaredFields.any { it.name == name } }.getDeclaredField(name).let { it.isAccessible = true; it.get(obj) as T }
    private fun <T> standIn(name: String): T = field(cloud, name)
    /**
     * members is keyed by id; the member is found by its email field, and first() throws if none
     * matches.
     */
    private fun member(email: String): Any = standIn<Map<Long, Any>>("members").values.first { field<String>(it, "email") == email }
    private fun notifierDevices(memberId: Long): List<String> =
        synchronized(standIn<Any>("notifierClients")) { standIn<Map<Long, List<Array<Any>>>>("notifierClients")[memberId]?.map { it[0] as String } ?: listOf() }

    /** A request to the stand-in on behalf of another member or device. */
    private fun api(path: String, form: Map<String, String>, authKey: String? = null, device: String = "other-install"): JsonObject {
        // The default device token differs from this install's, so the server sees the call as
        // coming from another device.
        val request = Request.Builder().url("http://127.0.0.1:8787/$path").header("X-DEVICE-TOKEN", device)
            .post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        // The auth header is sent only when a key is given, as for registration.
        authKey?.let { request.header("X-AUTH-KEY", it) }
        // The response is closed by use; the body must parse as a JSON object or the call throws.
        return OkHttpClient().newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Registers a member and verifies the email through the link the stand-in prints. */
    private fun register(name: String, email: String, password: String = "secret1") =
        api("members/register", mapOf("name" to name, "email" to email, "password" to password))
            .also { reply -> openLink(verificationLink { api("members/send-verification-email", mapOf(), reply["auth_key"].asString) }) }

    /** The verification link the stand-in prints (its log goes to System.out) while [action] runs. */
    private fun verificationLink(action: () -> Unit): String {
        val printed = ByteArrayOutputStream(); val out = System.out
        // System.out is swapped only while action runs and restored in finally, even if action
        // throws.
        System.setOut(PrintStream(printed, true))
        try { action() } finally { System.setOut(out) }
        // Takes the first run of non-space characters after "verification link for <address>: ";
        // the !! fails when nothing of that form was printed.
        return Regex("verification link for \\S+: (\\S+)").find(printed.toString())!!.groupValues[1]
    }

    /**
     * Any status other than 200 fails the test.
     */
    private fun openLink(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }

    /** Signs in on the login screen the Cloud Connect switch opens. */
    private fun signIn(email: String, password: String = "secret1") {
        // The login screen is opened with shouldReturnResult set, and the wait below ends when it
        // finishes.
        val login = open(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("shouldReturnResult", true))
        login.type(R.id.emailEditText, email); login.type(R.id.passwordEditText, password)
        login.click(R.id.proceedButton)
        waitFor("signed in") { login.isFinishing }
    }

    /**
     * The member id sits at member.data.id in the registration reply.
     */
    private fun JsonObject.memberId() = this["member"].asJsonObject["data"].asJsonObject["id"].asLong
    /**
     * Copies the member's list while holding the server object's monitor; a member with no
     * transactions gives an empty list.
     */
    private fun transactions(memberId: Long): List<Any> = synchronized(cloud) { standIn<Map<Long, List<Any>>>("transactions")[memberId]?.toList() ?: listOf() }
    /**
     * Keeps the order the server received them in, which the push-order assertion relies on.
     */
    private fun pushedUuids(memberId: Long): List<String> = transactions(memberId).map { field<String>(it, "uuid") }

    private fun Form.input(label: String) = allInputs().first { it.label == label }
    /**
     * Clicks the R.id.button inside the input's layout, the view that form buttons click through.
     */
    private fun Form.press(label: String) = input(label).layout!!.findViewById<View>(R.id.button)!!.performClick()
    /**
     * Reading form can fail while the form is not yet built; runCatching turns that into null so
     * waitFor can poll.
     */
    private fun FormActivity.formOrNull(): Form? = runCatching { form }.getOrNull()

    /**
     * Depth-first: the view itself, then each child's subtree in child order.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()
    /**
     * Only a TextView that is shown and whose text matches exactly counts.
     */
    private fun Activity.shows(text: String) = window.decorView.all().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Clicks the list row that shows this text. */
    private fun Activity.clickRow(text: String) {
        waitFor("row '$text'") { shows(text) }
        // The first TextView with the text, shown or not, is the start of the walk.
        var row = window.decorView.all().first { it is TextView && it.text.toString() == text }
        // Walks up until the parent is the RecyclerView, so the row's item view is clicked rather
        // than its text.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks an item of the showing androidx AlertDialog list. */
    private fun pickItem(which: Int) {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        list.performItemClick(null, which, which.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A calendar with the default event types (Trade among them) and one event, made the active one. */
    private fun calendarWithEvent(title: String): Pair<CalendarEntity, EventEntity> {
        val calendar = CalendarEntity().apply { this.title = title }
        lateinit var event: EventEntity
        // Calendar, types and event are saved in one transaction, so they all commit together.
        db().transaction({
            calendar.save()
            // onEach returns the saved types, so the event can use the first of them.
            val types = CalendarService.getDefaultEventTypes().onEach { it.calendar.attach(calendar); it.save() }
            val start = DateTime(2026, 12, 20, 8, 0)
            event = EventEntity().apply {
                this.title = "Drill"; startDate = start; endDate = start.plusHours(2)
                // Saved inside the same transaction as its calendar and type.
                this.calendar.attach(calendar); eventType.attach(types.first()); save()
            }
        })
        // Selected after the commit, so screens opened later work on this calendar.
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        return calendar to event
    }

    /** Another install of the app: the process ends, its data is cleared, and the Application starts again. */
    private fun freshInstall() {
        // The steps run in order: screens end first, then onTerminate, then the sync state,
        // database, preferences and files, and only then onCreate, so the restarted Application
        // finds no data.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        app.onTerminate()
        cc.triggerSyncTimer?.cancel()
        // Cleared under lockObject, as in tearDown.
        synchronized(cc.lockObject) { cc.clearAll() }
        DatabaseRepository.clear()
        // Both the open repository registration and the database file go, so nothing of the first
        // install's data survives.
        app.deleteDatabase("firehouse_scheduler.db")
        // Each preferences file is cleared through its editor by name (nameWithoutExtension drops
        // the .xml), so any cached SharedPreferences object also sees the empty values.
        File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { app.getSharedPreferences(it.nameWithoutExtension, 0).edit().clear().commit() }
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // The Application starts again on the same context object, now without data.
        app.onCreate()
    }

    // ---- jobs ----

    @Test
    fun registersFromTheFirstRunLoginScreenAndStartsCloudBillingSyncAndNotifier() {
        val splash = open(SplashActivity::class.java)
        // On first run the splash screen sends the user to the login screen.
        val login = next(splash, LoginActivity::class.java)
        login.click(R.id.toggleRegisterButton)
        login.type(R.id.nameEditText, "Pat Doe"); login.type(R.id.emailEditText, "pat@example.com")
        login.type(R.id.passwordEditText, "secret1"); login.type(R.id.repeatPasswordEditText, "secret1")
        login.click(R.id.proceedButton)
        // The login screen finishes once the server has accepted the registration.
        waitFor("registered") { login.isFinishing }

        // The id comes from the server's own record, to compare with the app's signed-in user.
        val id = field<Long>(member("pat@example.com"), "id")
        assertEquals("Pat Doe", field<String>(member("pat@example.com"), "name"))
        assertEquals(id, cc.user.id)
        assertTrue(UserPreferences.hasAuthenticated)
        // After registering, the login screen starts the splash screen again.
        assertEquals(SplashActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // UserAuthenticated: the cloud billing adapter takes the stand-in's signed reply, which is the 30-day trial.
        val billing = BillingManager.INSTANCE
        assertTrue(billing.billingAdapter is CloudBillingAdapter)
        // Waits until the signed billing reply has been stored in preferences.
        waitFor("signed billing data stored") { UserPreferences.cloudBillingData.isNotBlank() }
        assertEquals(SubscriptionStatus.SubscriptionStatusTrialActive, billing.subscriptionStatus)
        assertTrue(billing.purchaseReceipts.isEmpty())
        // Expiry is the installation date plus 30 days, compared in whole seconds so the
        // millisecond parts are ignored.
        assertEquals(billing.billingAdapter.installationDate.plusDays(30).millis / 1000, billing.subscriptionExpirationDate.millis / 1000)
        // ... starts the notifier for this device, and syncs once the email is verified.
        waitFor("notifier connected") { notifierDevices(id) == listOf(UserPreferences.deviceToken) }
        // Sync is refused until the email is verified, and the status keeps that reason.
        waitFor("sync refused") { cc.lastSyncStatus?.errorCode == CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED }
        val screen = open(CloudConnectActivity::class.java)
        assertTrue(screen.text(R.id.statusTextView).contains("You still need to verify your Spark account."))
        // The resend link is captured while the action button is pressed and the "Email Sent"
        // alert dismissed.
        val link = verificationLink {
            screen.click(R.id.actionButton)
            dialog("Email Sent").press()
        }
        open(SendReferralActivity::class.java)
        // The referral screen also refuses an unverified account.
        assertEquals("You must verify your cloud connect account before you can earn referral points", dialog("Error").message())
        // Opening the link verifies the account, so the manual refresh that follows can sync.
        openLink(link)
        shadowOf(screen).clickMenuItem(R.id.refreshButton)
        waitFor("synced") { cc.lastSuccessfulSyncDate != null && screen.text(R.id.statusTextView).contains("Data last synced at") }
        val referral = open(SendReferralActivity::class.java)
        // The screen shows the code the server holds for this member.
        waitFor("code shown") { referral.text(R.id.referralCodeTextView) == field<String>(member("pat@example.com"), "referralCode") }
    }

    @Test
    fun cloudConnectScreenSignsInSyncsReauthenticatesResendsVerificationAndSignsOut() {
        val id = register("Sam Roe", "sam@example.com").memberId()
        val screen = open(CloudConnectActivity::class.java)
        // Before sign-in the screen reports Cloud Connect as off.
        assertEquals("Cloud Connect is currently disabled", screen.text(R.id.statusTextView))

        // The switch opens the login screen for a result; a wrong password gets the app's message.
        screen.click(R.id.switchView)
        // The switch starts the login screen; its intent is kept to hand the result back later.
        val loginIntent = shadowOf(screen).nextStartedActivity
        val login = open(LoginActivity::class.java, loginIntent)
        login.type(R.id.emailEditText, "sam@example.com"); login.type(R.id.passwordEditText, "wrong")
        login.click(R.id.proceedButton)
        // A wrong password gets the app's message in an "Error" alert; the screen stays open.
        assertEquals("The email address or password you have entered is incorrect", dialog("Error").message())
        dialog("Error").press()
        login.type(R.id.passwordEditText, "secret1")
        login.click(R.id.proceedButton)
        waitFor("signed in") { login.isFinishing }
        // Only the result code is handed back, with no data.
        shadowOf(screen).receiveResult(loginIntent, shadowOf(login).resultCode, null)
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).resultCode)
        assertTrue(screen.text(R.id.statusTextView).startsWith("You are currently logged in as sam@example.com"))
        // Signing in through this screen also connects the notifier.
        waitFor("notifier connected") { notifierDevices(id).isNotEmpty() }

        // Manual sync from the refresh item.
        waitFor("first sync") { cc.lastSuccessfulSyncDate != null }
        // Kept so the wait below can tell a new sync from the first one.
        val firstSync = cc.lastSuccessfulSyncDate
        shadowOf(screen).clickMenuItem(R.id.refreshButton)
        waitFor("synced") { cc.lastSuccessfulSyncDate != firstSync && screen.text(R.id.statusTextView).contains("Data last synced at") }

        // The stored key is no longer accepted: the screen offers to re-enter the password.
        cc.setUser(id, "sam@example.com", "expired-key")
        shadowOf(screen).clickMenuItem(R.id.refreshButton)
        // An authentication failure makes the action button offer "Update Password".
        waitFor("authentication error") { screen.text(R.id.actionButton) == "Update Password" && screen.findViewById<View>(R.id.actionButton)!!.isShown }
        screen.click(R.id.actionButton)
        (shadowOf(dialog("Log In")).view as EditText).setText("secret1")
        dialog("Log In").press()
        // A new key replaces the rejected one and the screen syncs again.
        waitFor("re-authenticated and synced") { cc.user.authToken != "expired-key" && screen.text(R.id.statusTextView).contains("Data last synced at") }
        // The action button is hidden again once sync succeeds.
        assertFalse(screen.findViewById<View>(R.id.actionButton)!!.isShown)

        // A sync refused with 480 offers to resend the verification e-mail; this member is already verified (410).
        cc.lastSyncStatus = CloudConnectSyncStatus(CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED, "Account verification required")
        waitFor("verification button") { screen.text(R.id.actionButton) == "Resend Verification Email" }
        // The member was already verified by register(), so the resend gets the already-verified
        // reply.
        screen.click(R.id.actionButton)
        assertEquals("Your account has already been verified.", dialog("Already Verified").message())
        dialog("Already Verified").press()

        // Sign out: UserLoggedOut stops the notifier.
        screen.click(R.id.switchView)
        // Signing out needs this confirmation; afterwards the screen reports Cloud Connect as off.
        dialog("Disable Cloud Connect").press()
        assertEquals("Cloud Connect is currently disabled", screen.text(R.id.statusTextView))
        assertFalse(cc.isCloudConnectEnabled)
        // Signing out removes this member's devices from the notifier.
        waitFor("notifier disconnected") { notifierDevices(id).isEmpty() }
    }

    @Test
    fun forgotPasswordResetsThePasswordAndSignsIn() {
        register("Lee Poe", "lee@example.com", "old-pass")
        // A login screen opened with showBackButton set to false.
        val login = open(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("showBackButton", false))
        login.click(R.id.forgotPasswordButton)
        val forgotIntent = shadowOf(login).nextStartedActivity
        val forgot = open(ForgotPasswordActivity::class.java, forgotIntent)
        forgot.type(R.id.emailEditText, "lee@example.com")
        forgot.click(R.id.proceedButton)
        // The screen switches to the code step once the server accepts the email; the wait is for
        // the code field to appear.
        waitFor("code step") { forgot.findViewById<View>(R.id.codeEditText) != null }
        forgot.type(R.id.codeEditText, "bad-code")
        forgot.click(R.id.proceedButton)
        // A wrong code gets the app's message and the screen stays on the code step.
        assertEquals("The reset code you have entered is invalid", dialog("Error").message())
        dialog("Error").press()
        // The right code is read from the server's record of the member.
        forgot.type(R.id.codeEditText, field(member("lee@example.com"), "resetCode"))
        forgot.click(R.id.proceedButton)
        // After the code is accepted, the screen shows the new-password fields.
        waitFor("reset step") { forgot.findViewById<View>(R.id.repeatPasswordEditText) != null }
        forgot.type(R.id.passwordEditText, "new-pass"); forgot.type(R.id.repeatPasswordEditText, "new-pass")
        forgot.click(R.id.proceedButton)
        dialog("Password Reset").press()
        // Dismissing "Password Reset" sets the result the login screen acts on.
        assertEquals(ForgotPasswordActivity.RESULT_PASSWORD_RESET, shadowOf(forgot).resultCode)
        // Handing the reset result back makes the login screen finish with the member signed in.
        shadowOf(login).receiveResult(forgotIntent, shadowOf(forgot).resultCode, null)

        assertTrue(login.isFinishing)
        // The server now holds the new password.
        assertEquals("new-pass", field<String>(member("lee@example.com"), "password"))
        assertEquals(field<Long>(member("lee@example.com"), "id"), cc.user.id)
        assertTrue(UserPreferences.hasAuthenticated)
    }

    @Test
    fun savedEntitiesPushAfterCommitPullIntoAFreshInstallAndTheNotifierPullsADeletion() {
        val id = register("Kim Loe", "kim@example.com").memberId()
        signIn("kim@example.com")
        waitFor("first sync") { cc.lastSuccessfulSyncDate != null }
        val (calendar, event) = calendarWithEvent("B Shift")
        // Both uuids reach the server only after the transaction in calendarWithEvent has
        // committed.
        waitFor("pushed after the commit") { pushedUuids(id).containsAll(listOf(calendar.uuid, event.uuid)) }

        // A second install signed in as the same member pulls the calendar with its event.
        freshInstall()
        // After freshInstall the database is empty, so anything found later came from the pull.
        assertEquals(0, EntityQueryBuilder(CalendarEntity::class).all().size)
        signIn("kim@example.com")
        waitFor("pulled") { EntityQueryBuilder(EventEntity::class).where("uuid", event.uuid!!).first() != null }
        val pulled = EntityQueryBuilder(EventEntity::class).where("uuid", event.uuid!!).first()!!
        assertEquals("Drill", pulled.title)
        // The start survives the push and pull to the millisecond.
        assertEquals(event.startDate!!.millis, pulled.startDate!!.millis)
        assertEquals("B Shift", pulled.calendar.get()!!.title)
        assertEquals(calendar.uuid, pulled.calendar.get()!!.uuid)
        // References arrive by uuid and point to the pulled local rows.
        assertEquals(event.eventType.get()!!.uuid, pulled.eventType.get()!!.uuid)

        // Another install deletes the event: the stand-in's notifier says "sync" and this install pulls the deletion.
        waitFor("notifier connected") { notifierDevices(id).contains(UserPreferences.deviceToken) }
        // A deletion-only payload: no entities and one deleted event with its type, uuid and a
        // transaction date.
        val deleted = """{"entities":[],"deleted":[{"entity_type":"event","entity_uuid":"${event.uuid}","transaction_date":"${DateUtils.toRFC3339String(DateTime())}"}]}"""
        // Sent as another device with this member's key, so the change does not come from this
        // install.
        api("sync", mapOf("data_version" to "3", "data" to deleted), cc.user.authToken)
        waitFor("deletion pulled") { EntityQueryBuilder(EventEntity::class).where("uuid", event.uuid!!).first() == null }
        // Only the event is gone; its calendar stays.
        assertEquals(1, EntityQueryBuilder(CalendarEntity::class).all().size)
    }

    @Test
    fun calendarTransferCodeImportsOnAnotherInstallAndAnUnknownCodeIsRefused() {
        val (calendar, _) = calendarWithEvent("C Shift")
        val create = open(CalendarTransferActivity::class.java)
        fun tab(screen: CalendarTransferActivity, tab: Int) = screen.supportFragmentManager.fragments
            .filterIsInstance<FormFragment>().first { it.requireArguments().getInt("tab") == tab }.let { field<Form>(it, "form") }
        // The create tab preselects the active calendar.
        assertEquals(calendar.id, tab(create, 0).input("Select Calendar").value)
        tab(create, 0).press("Submit")
        var code = ""
        waitFor("transfer code") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title?.toString() }
            ?.also { code = it.substringAfter("Your code is ") }?.startsWith("Transfer Complete!") == true }

        freshInstall()
        val import = open(CalendarTransferActivity::class.java)
        (tab(import, 1).input("Transfer Code") as TextInput).setValue("NOPE99")
        tab(import, 1).press("Import")
        // An unknown code is refused with the app's message, and the import tab stays usable.
        assertEquals("Transfer code 'NOPE99' does not exist", dialog("Error").message())
        dialog("Error").press()
        (tab(import, 1).input("Transfer Code") as TextInput).setValue(code)
        tab(import, 1).press("Import")
        dialog("Success").press()
        val imported = EntityQueryBuilder(CalendarEntity::class).where("title", "C Shift").first()!!
        // The import creates new rows with new uuids rather than reusing the sender's.
        assertTrue(imported.uuid != calendar.uuid)
        assertEquals(listOf("Drill"), imported.events.select().all().map { it.title })
        // The imported calendar gets as many event types as the defaults.
        assertEquals(CalendarService.getDefaultEventTypes().size, imported.eventTypes.select().all().size)
    }

    @Test
    fun joinsADepartmentSendsATradeRequestToAMemberAndLeaves() {
        val other = register("Ray Coe", "ray@example.com")
        // The other member joins the department by email directly through the API.
        api("members/join-department", mapOf("email" to "station9@fire.example.org"), other["auth_key"].asString)
        val id = register("Kim Loe", "kim@example.com").memberId()
        signIn("kim@example.com")
        val (calendar, _) = calendarWithEvent("A Shift")

        // Without a department the trade screen offers to join one.
        val trade = open(SendTradeRequestActivity::class.java)
        // The trade screen asks to join a department first; confirming starts DepartmentActivity.
        dialog("Join Department").press()
        val department = next(trade, DepartmentActivity::class.java)
        // The join form appears only after the screen has loaded, so the wait polls for its email
        // input.
        waitFor("join form") { department.formOrNull()?.findInputByTag(DepartmentActivity.FORM_TAG_EMAIL) != null }
        (department.form.findInputByTag(DepartmentActivity.FORM_TAG_EMAIL) as TextInput).setValue("Station9@fire.example.org")
        department.form.press("Join Department")
        dialog("Confirmation").press()
        assertTrue(department.isFinishing)
        // The mixed-case email typed above is stored in lower case.
        assertEquals("station9@fire.example.org", field<String>(member("kim@example.com"), "department"))

        // Back on the trade screen: the department member is the partner to choose.
        controllers.first { it.get() === trade }.pause().resume()
        waitFor("trade form") { trade.formOrNull()?.findInputByTag(100) != null }
        // The department's other member is stored locally as the only contact with no deletion
        // date.
        val ray = EntityQueryBuilder(ContactEntity::class).whereNull("deletedDate").all().single()
        assertEquals("Ray Coe", ray.name)
        (trade.form.input("Choose Trade/Swap Partner") as SelectInput).value = (trade.form.input("Choose Trade/Swap Partner") as SelectInput).options.single().first
        (trade.form.input("Type") as SelectInput).value = "give"
        // A lone decimal point is refused with the form's message.
        (trade.form.input("Hours") as TextInput).setValue(".")
        trade.form.press("Send Trade Request")
        // Hours "." is refused with the form's message before any request is sent.
        assertEquals("Hours is required and must be positive", dialog("Validation Error").message())
        dialog("Validation Error").press()
        (trade.form.input("Hours") as TextInput).setValue("12")
        trade.form.press("Send Trade Request")
        dialog("Confirmation").press()
        // The server keeps each sent request as a map of string fields.
        val sent = standIn<List<Map<String, String>>>("tradeRequests").single()
        assertEquals(other.memberId().toString(), sent["target_member_id"])
        assertEquals(id.toString(), sent["from_member_id"])
        assertEquals(calendar.uuid, sent["source_calendar_uuid"])
        // The request names this calendar's "Trade" event type by uuid.
        assertEquals(calendar.eventTypes.select().where("name", "Trade").first()!!.uuid, sent["source_trade_event_type_uuid"])
        assertEquals("give", sent["trade_direction"])
        // Hours "12" is sent as "12.0".
        assertEquals("12.0", sent["hours"])

        // Leaving the department, from its settings entry.
        val menu = open(MenuActivity::class.java)
        (menu.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat).findPreference<Preference>("department")!!.performClick()
        val again = next(menu, DepartmentActivity::class.java)
        waitFor("department shown") { again.formOrNull()?.allInputs()?.any { it.label == "Leave Department" } == true }
        again.form.press("Leave Department")
        dialog("Leave Department").press()
        assertEquals("You have been removed from your department", dialog("Confirmation").message())
        // Leaving clears the department on the server.
        assertEquals(null, field<String?>(member("kim@example.com"), "department"))
    }

    @Test
    fun sharesTheProfileReferralCodeBySmsAndEmail() {
        register("Kim Loe", "kim@example.com")
        signIn("kim@example.com")
        val code = field<String>(member("kim@example.com"), "referralCode")
        val screen = open(SendReferralActivity::class.java)
        waitFor("code shown") { screen.text(R.id.referralCodeTextView) == code }
        screen.click(R.id.shareReferralCodeButton)
        // Item 0 of the share list sends by SMS; item 1, below, by email.
        pickItem(0)
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals("sms:", sms.data.toString())
        // The SMS body carries the member's referral code.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("My referral code is $code"))
        screen.click(R.id.shareReferralCodeButton)
        pickItem(1)
        // The started intent carries the mail intent in EXTRA_INTENT, and the mail intent is read
        // from there.
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.data.toString())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("My referral code is $code"))
    }

    @Test
    fun customScheduleSubmittedFromTheCalendarEditorIsListedAmongDepartmentTemplates() {
        register("Kim Loe", "kim@example.com")
        signIn("kim@example.com")
        // A new calendar opens the template chooser; the department list is empty, so a custom schedule is chosen.
        val edit = open(CalendarEditActivity::class.java)
        // A new calendar's editor starts the template chooser at once.
        val chooseIntent = shadowOf(edit).nextStartedActivity
        val choose = open(ChooseShiftScheduleTemplateActivity::class.java, chooseIntent)
        choose.click(R.id.toggleViewButton)
        choose.clickRow("24 Hour Shifts (1 shift per day)")
        // Handing the chooser's result back fills the editor's shift schedule fragment.
        shadowOf(edit).receiveResult(chooseIntent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        // Lets the fragment finish building its form before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Two work days, shift A then off, from December 1st.
        val scheduleForm = field<Form>(edit.supportFragmentManager.fragments.filterIsInstance<CalendarEditShiftScheduleFragment>().single(), "form")
        (scheduleForm.findInputByTag(1) as DateInput).value = DateTime(2026, 12, 1, 0, 0)
        // Two presses add two work days.
        scheduleForm.press("Add a Work Day"); scheduleForm.press("Add a Work Day")
        (scheduleForm.allInputs().filterIsInstance<SegmentedInput>().first()).segments[0].performClick()
        // The first day's segment opens a list; item 0 gives it shift A, and the second day stays
        // off, so the pattern is "A,-".
        pickItem(0)
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        // Saving asks about the shift schedule; confirming starts the submit screen.
        dialog("Save Shift Schedule").press()

        val submitIntent = shadowOf(edit).nextStartedActivity
        // One comma-separated entry per work day, with "-" for a day off.
        assertEquals("A,-", submitIntent.getStringExtra("shiftPattern"))
        val submit = open(SubmitShiftScheduleActivity::class.java, submitIntent)
        (submit.form.input("Country") as TextInput).setValue("USA")
        (submit.form.input("State") as TextInput).setValue("Ohio")
        (submit.form.input("Department Name") as TextInput).setValue("Springfield Fire Department")
        (submit.form.input("Type") as SelectInput).value = "Fire"
        submit.form.press("Submit Shift Schedule")
        dialog("Success").press()
        assertTrue(submit.isFinishing)
        // Read under the server object's monitor; single() proves exactly one template was stored.
        val stored = synchronized(cloud) { standIn<List<JsonObject>>("templates").single() }
        // Location is stored as state then country.
        assertEquals("Ohio, USA", stored["location"].asString)
        // The start is stored as a date only.
        assertEquals("2026-12-01", stored["start_date"].asString)
        // The submitted schedule is also saved locally.
        assertEquals("A,-", EntityQueryBuilder(DepartmentShiftScheduleEntity::class).first()!!.shiftPattern)

        // The template chooser now lists it, and choosing it returns its pattern and shift types.
        val again = open(ChooseShiftScheduleTemplateActivity::class.java)
        again.clickRow("Springfield Fire Department (Fire)")
        // Choosing a template sets the chooser's result.
        val chosen = shadowOf(again).resultIntent
        assertEquals("A,-", chosen.getStringExtra("pattern"))
        // The start date comes back as RFC 3339 text and must match the submitted day to the
        // millisecond.
        assertEquals(DateTime(2026, 12, 1, 0, 0).millis, DateUtils.fromRFC3339String(chosen.getStringExtra("startDate")!!).millis)
        // The shift types come back as JSON keyed by shift code.
        assertEquals("A", JsonParser.parseString(chosen.getStringExtra("shiftTypeData")).asJsonObject["A"].asJsonObject["name"].asString)
    }

    class Polls { @Volatile var count = 0; @Subscribe fun on(event: RemoteNotificationReceived) { count++ } }

    @Test
    fun polledRemoteNotificationShowsOnceOnTheCalendarScreen() {
        while (NotificationService.dequeueNotification() != null) { } // left in the singleton by earlier tests
        // Registered so each completed poll can be counted.
        val polls = Polls().also { EventBusService.sharedInstance.eventBus.register(it) }
        val home = open(CalendarActivity::class.java)
        // Restarting the background service makes it poll again; the wait is for the total number
        // of events seen so far.
        fun poll(times: Int) { BackgroundService.stop(); BackgroundService.start(); waitFor("poll") { polls.count >= times } }
        val message = "Your shift calendar now syncs between your devices."
        // Dialogs whose message view shows the notification text.
        fun shown() = ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
        poll(1)
        waitFor("notification dialog") { shown().size == 1 }
        // The notification is stored locally with its id.
        assertEquals(1L, EntityQueryBuilder(RemoteNotificationEntity::class).all().single().notificationId)
        // The next poll returns the same notification; it is not shown again, here or on the next resume.
        poll(2)
        controllers.first { it.get() === home }.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // After a second poll and a resume, only one dialog with the text has been shown.
        assertEquals(1, shown().size)
        // Unregistered so the counter does not outlive this test.
        EventBusService.sharedInstance.eventBus.unregister(polls)
    }

    @Test
    fun systemCalendarsFromTheStandInAreListedAndShownInTheMonthViewWhenVisible() {
        CalendarService.sharedInstance.systemCalendars = listOf()
        // Clears the in-memory list and the last update date, so the fetch below starts from
        // nothing.
        UserPreferences.lastSystemCalendarUpdateDate = null
        CalendarService.sharedInstance.fetchSystemCalendars()
        waitFor("fetched") { CalendarService.sharedInstance.systemCalendars.isNotEmpty() }
        // The fetched list is also cached in a file under filesDir.
        assertTrue(File(app.filesDir, "cache--system-calendars.json").exists())

        val list = open(CalendarListActivity::class.java)
        list.clickRow("US Holidays")
        // Tapping the row makes that calendar visible, stored by its id.
        assertEquals(listOf("us-holidays"), UserPreferences.visibleSystemCalendarIds.toList())
        val home = open(CalendarActivity::class.java)
        // The month screen holds exactly one month view.
        val monthView = home.window.decorView.all().filterIsInstance<CalendarMonthView>().single()
        // events is private and read by reflection until a "Christmas Day" event from the visible
        // calendar appears.
        waitFor("month events") { field<List<CalendarMonthView.CalendarEvent>>(monthView, "events").any { it.title == "Christmas Day" } }
    }

    @Test
    fun firebaseMessagingRegistersTheTokenAndPostsATradeRequestNotification() {
        register("Kim Loe", "kim@example.com")
        signIn("kim@example.com")
        // Only created; the service is driven by handleIntent with the platform's Firebase intent
        // actions.
        val service = Robolectric.buildService(SparkFirebaseMessagingService::class.java).create().get()
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"))
        assertEquals("fcm-token-1", UserPreferences.fcmToken)
        // The new token is also sent to the server for this member.
        assertEquals(listOf("fcm-token-1"), field<List<String>>(member("kim@example.com"), "fcmTokens"))

        // A message of type trade_request_notification with a title and body.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
            putString("google.message_id", "m-1"); putString("notification_type", "trade_request_notification")
            putString("message", """{"url":"http://127.0.0.1:8787/trades/1"}""")
            putString("gcm.n.e", "1"); putString("gcm.notification.title", "Trade Request"); putString("gcm.notification.body", "Ray wants to trade")
        }))
        // single() proves exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The trade request type puts it on the trade requests channel.
        assertEquals(SparkFirebaseMessagingService.NOTIFICATION_CHANNEL_TRADE_REQUESTS, posted.channelId)
        assertEquals("Trade Request", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ray wants to trade", posted.extras.getString(Notification.EXTRA_TEXT))
        // Its tap opens the splash screen, and the next screen opens the message's link.
        val tap = shadowOf(posted.contentIntent).savedIntent
        val splash = open(SplashActivity::class.java, tap)
        // nextStartedActivity returns null when none remain, which ends the sequence, so every
        // started intent is collected.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.toList()
        // One of them opens the link from the message.
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == "http://127.0.0.1:8787/trades/1" })
    }

    // ---- rules ----

    @Test
    fun syncPushesTheCommitWindowWithUuidReferencesAndAppliesPulledPagesSavesBeforeDeletes() {
        val id = register("Kim Loe", "kim@example.com").memberId()
        signIn("kim@example.com")
        waitFor("first sync") { cc.lastSuccessfulSyncDate != null }

        // Push: entities in the order of syncableEntityClasses, references by uuid, dates in RFC 3339 (stored by the stand-in in UTC).
        val (calendar, event) = calendarWithEvent("D Shift")
        waitFor("pushed") { pushedUuids(id).contains(event.uuid) }
        val pushed = transactions(id)
        // The calendar is pushed before the event that refers to it.
        assertTrue(pushedUuids(id).indexOf(calendar.uuid) < pushedUuids(id).indexOf(event.uuid))
        val eventData = field<JsonObject>(pushed.first { field<String>(it, "uuid") == event.uuid }, "data")
        // References go up as uuids under "<field>__UUID" keys.
        assertEquals(calendar.uuid, eventData["calendar__UUID"].asString)
        assertEquals(event.eventType.get()!!.uuid, eventData["eventType__UUID"].asString)
        assertEquals("Drill", eventData["title"].asString)
        // A transaction's date is the entity's lastUpdatedDate formatted by formatSystemDateTime.
        assertEquals(DateUtils.formatSystemDateTime(event.lastUpdatedDate!!), field<String>(pushed.first { field<String>(it, "uuid") == event.uuid }, "date"))
        // A deletion goes up as a tombstone, which is dropped once the push is accepted; unchanged entities are not sent again.
        db().transaction({ event.delete() })
        waitFor("deletion pushed") { transactions(id).any { field<Boolean>(it, "deleted") && field<String>(it, "uuid") == event.uuid } }
        // The local tombstone is removed once the server accepts the deletion.
        waitFor("tombstone dropped") { EntityQueryBuilder(DeletedEntityEntity::class).all().isEmpty() }
        // The calendar went up once, although a second push followed.
        assertEquals(1, pushedUuids(id).count { it == calendar.uuid })

        // Pull: another install's 101 contacts and more come back in two pages; within a page saves run before deletes,
        // a delete of an unknown uuid is ignored, and a save whose reference is missing is skipped.
        val now = DateUtils.toRFC3339String(DateTime())
        // A saved entity as the server sends it, with uuid and lastUpdatedDate inside
        // transaction_data.
        fun save(type: String, uuid: String, data: String) = """{"transaction_date":"$now","entity_type":"$type","entity_uuid":"$uuid","transaction_data":{"uuid":"$uuid","lastUpdatedDate":"$now",$data}}"""
        // A deletion has no transaction_data.
        fun delete(type: String, uuid: String) = """{"transaction_date":"$now","entity_type":"$type","entity_uuid":"$uuid"}"""
        // 101 contacts of the calendar, one contact deleted in the same page, and an event type
        // whose calendar does not exist.
        val entities = (1..101).map { save("contact", "member-$it", """"name":"Member $it","calendar__UUID":"${calendar.uuid}"""") } +
            save("contact", "gone", """"name":"Gone"""") + save("event_type", "orphan", """"name":"Orphan","calendar__UUID":"no-such-calendar"""")
        // The second deletion names a uuid no install has.
        val deleted = listOf(delete("contact", "gone"), delete("contact", "no-such-contact"))
        api("sync", mapOf("data_version" to "3", "data" to """{"entities":[${entities.joinToString(",")}],"deleted":[${deleted.joinToString(",")}]}"""), cc.user.authToken)
        // Waits for all 101 contacts and for the status to report no further pages.
        waitFor("both pages applied") { EntityQueryBuilder(ContactEntity::class).all().size == 101 && cc.lastSyncStatus?.hasMoreData == false }
        val contacts = EntityQueryBuilder(ContactEntity::class).all()
        // The last pulled id is that of the newest transaction from the other device.
        assertEquals(field<Long>(transactions(id).last { field<String>(it, "deviceToken") == "other-install" }, "id"), cc.lastSyncTransactionId)
        // The last contact's reference resolves to the local calendar.
        assertEquals(calendar.id, contacts.first { it.uuid == "member-101" }.calendar.get()!!.id)
        // The event type with a missing calendar was skipped.
        assertEquals(null, EntityQueryBuilder(EventTypeEntity::class).where("uuid", "orphan").first())
        assertEquals(null, cc.lastSyncStatus!!.errorCode)
        assertFalse(cc.lastSyncStatus!!.hasMoreData)

        // Pulled transaction dates are the server's "yyyy-MM-dd HH:mm:ss" in UTC; only transaction_data may be absent.
        val pulled = SyncTransaction.fromJson(JsonParser.parseString(delete("contact", "x").replace(now, "2026-12-17 20:30:00")
            .replace("{", """{"transaction_id":7,""")).asJsonObject, SyncTransaction.Operation.DELETE)
        // The date is read as UTC, so 20:30 stays 20:30 UTC whatever the default zone.
        assertEquals(DateTime(2026, 12, 17, 20, 30, org.joda.time.DateTimeZone.UTC).millis, pulled.transactionDate.millis)
        // A deletion parsed without transaction_data keeps it null.
        assertEquals(null, pulled.transactionData)
        // EntityMapper: one id per class and key, from a counter shared by all classes.
        val mapper = EntityMapper()
        // calendar gets 1, the contact 2, and calendar again 1, so repeated calls for the same
        // entity return its first id.
        assertEquals(listOf(1L, 2L, 1L), listOf(mapper.generateIdForEntity(calendar), mapper.generateIdForEntity(contacts[0]), mapper.generateIdForEntity(calendar)))
    }

    /** Answers every request with one status, for the codes the stand-in never sends; then the stand-in comes back. */
    private fun <T> withStatus(status: Int, body: () -> T): T {
        // The CloudStandIn server is stopped first so this one can bind the same port.
        cloud.stop()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8787), 0)
        // Every request gets the given status and no body, since a length of -1 sends none.
        server.createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
        server.start()
        // finally stops this server and restarts CloudStandIn, even if body throws.
        try { return body() } finally { server.stop(0); startStandIn() }
    }

    @Test
    fun apiErrorsGetTheAppsMessagesAndSyncErrorCodes() {
        // 422: the server's field messages, joined.
        register("Kim Loe", "kim@example.com")
        val login = open(LoginActivity::class.java)
        login.click(R.id.toggleRegisterButton)
        login.type(R.id.nameEditText, "Kim Two"); login.type(R.id.emailEditText, "kim@example.com")
        login.type(R.id.passwordEditText, "secret1"); login.type(R.id.repeatPasswordEditText, "secret1")
        login.click(R.id.proceedButton)
        // Registering an email that is already taken gets the server's field message.
        assertEquals("The email has already been taken.", dialog("Validation Error").message())
        // The failed registration leaves Cloud Connect off.
        assertFalse(cc.isCloudConnectEnabled)

        // Sync status codes: 480 verification, 409 data version, other 4xx authentication, 5xx general.
        signIn("kim@example.com")
        for ((status, code) in listOf(480 to CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED, 409 to CloudConnectSyncStatus.ERROR_DATA_VERSION,
                401 to CloudConnectSyncStatus.ERROR_AUTHENTICATION, 500 to CloudConnectSyncStatus.ERROR_GENERAL)) {
            // Push and pull are called directly against the fixed-status server.
            val (push, pull) = withStatus(status) { cc.pushSyncData(JsonObject()) to cc.pullSyncData(0) }
            assertFalse(push.success || pull.success)
            // Both calls map the same status to the same error code.
            assertEquals(code, push.syncErrorCode)
            assertEquals(code, pull.syncErrorCode)
        }
        // A 480 on the profile: the referral screen asks for verification.
        withStatus(480) {
            open(SendReferralActivity::class.java)
            // A 480 on the profile gets the same verification message as before verification.
            assertEquals("You must verify your cloud connect account before you can earn referral points", dialog("Error").message())
        }
    }
}
