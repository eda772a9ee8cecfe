/*
 * Drives the app's billing flows through Robolectric: the subscription screen opened from a
 * notification or from the calendar gate, buying and restoring with no usable Play Store, coupons,
 * switching billing adapters on sign-in, and the expiry rules built from the installation date and
 * stored receipts. Tests write UserPreferences and then call startBillingManager, so the
 * BillingManager singleton works from that new state. Screens are built through open and next,
 * which record controllers for tearDown. Local HTTP servers on port 8787 answer the cloud calls,
 * and both server helpers queue their stop in stops.
 */
package com.ixvaza.firehousescheduler.billing

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.IntentFilter
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.anjlab.android.iab.v3.SkuDetails
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BillingActivity
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CalendarEditActivity
import com.ixvaza.firehousescheduler.activities.CalendarListActivity
import com.ixvaza.firehousescheduler.activities.LoginActivity
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.events.BillingDataUpdated
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.NotificationService
import com.ixvaza.firehousescheduler.services.NotifierService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.BillingManager.SubscriptionStatus.*
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.billing.local.LocalBillingAdapter
import com.ixvaza.firehousescheduler.services.billing.local.LocalPurchaseReceipt
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.lorribex.fluid.DatabaseRepository
import com.sun.net.httpserver.HttpServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.CloudStandIn
import java.net.BindException
import java.net.InetSocketAddress
import java.util.concurrent.ThreadPoolExecutor

/** Subscription screen, trial, receipts and the subscription gate. */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    /**
     * A getter, so every access reads the application context current for the running test instead
     * of a value captured earlier.
     */
    private val app get() = FirehouseSchedulerApplication.appContext
    private val billing get() = BillingManager.INSTANCE
    /**
     * Controllers of every activity built through open, kept so tearDown can pause, stop and
     * destroy them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Stop actions for servers the test started; tearDown runs them only after settle, so
     * background calls still in flight reach a live server.
     */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Destroys the newest screens first; runCatching keeps one controller that fails or is
        // already destroyed from skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Clears the service while holding its lockObject, so the clearing does not interleave
        // with other code that synchronizes on that object.
        synchronized(CloudConnectService.INSTANCE.lockObject) { CloudConnectService.INSTANCE.clearAll() }
        BackgroundService.stop()
        NotifierService.INSTANCE.stop()
        // An empty product list, so the next test has nothing purchasable unless it calls
        // listProducts.
        billing.setProducts(listOf())
        // Waits for AsyncTask work started by the test or by the stops above before the servers
        // shut down and the database is cleared.
        settle()
        stops.forEach { it() }
        // Removes the application from the shared event bus so posts in later tests do not reach
        // it.
        EventBusService.sharedInstance.eventBus.unregister(app)
        DatabaseRepository.clear()
    }

    // ---- helpers ----

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls for up to 20 seconds: each pass first idles the main looper so runnables posted by
        // background threads run, then checks the condition, fails through assertTrue once the
        // deadline has passed, and otherwise sleeps 50 ms.
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) break
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }

    /** Waits until the app's background tasks are done. */
    private fun settle() = (AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor).let { pool ->
        waitFor("background work") { pool.activeCount == 0 && pool.queue.isEmpty() } }

    /** Binds a port other helpers' test runs may hold for a while. */
    private fun <T> onPort(start: () -> T): T {
        // Retries every 500 ms for up to 60 seconds while the port is still bound; only
        // BindException is retried, any other exception propagates at once, and after the deadline
        // the last BindException is rethrown.
        val until = System.currentTimeMillis() + 60_000
        while (true) try { return start() } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
    }

    /**
     * Starts the CloudStandIn server and queues its stop for tearDown.
     */
    private fun cloud() = onPort { CloudStandIn.start() }.also { stops += it::stop }

    /** A server on the app's API port that answers members/subscription/receipts with this subscription_data and checksum. */
    private fun receiptsServer(reply: (String) -> JsonObject) = onPort { HttpServer.create(InetSocketAddress("127.0.0.1", 8787), 0) }.apply {
        // Each request gets the JSON that reply builds from its X-DEVICE-TOKEN header, always with
        // status 200 and the exact body length; tearDown stops the server with no delay.
        createContext("/members/subscription/receipts") { ex ->
            val body = reply(ex.requestHeaders.getFirst("X-DEVICE-TOKEN")).toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start(); stops += { stop(0) }
    }

    /**
     * setup takes the activity through create, start and resume; the controller is recorded for
     * tearDown and the looper is idled so work posted at start-up has run before the test reads
     * the screen.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Takes, and so removes, the next recorded start request of from, checks its target class and
     * builds that activity from the same intent, so extras the app put on it reach the new screen.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /** The showing alert (framework or AppCompat) with this title or message. */
    private fun dialog(text: String): Dialog {
        // Among shown dialogs, picks the last one still showing whose view tree has a TextView
        // with exactly this text; waitFor retries, so alerts posted from background work are found
        // too, and a miss fails after 20 seconds.
        var found: Dialog? = null
        waitFor("dialog '$text'") {
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.all().any { v -> v is TextView && v.text.toString() == text } }
            found != null
        }
        return found!!
    }

    /**
     * Throws if the dialog has no standard message view.
     */
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Clicks the positive button of a framework AlertDialog, else of an AppCompat AlertDialog; any
     * other dialog type fails the cast. The looper is then idled so the click's effects run.
     */
    private fun Dialog.press() {
        ((this as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE) ?: (this as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lazy pre-order walk of this view and all its descendants.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()
    /**
     * Only shown views count, which needs the view and every ancestor visible, so hidden form rows
     * are left out.
     */
    private fun Activity.texts() = window.decorView.all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()
    /**
     * Clicks the view with id button in the layout of the first form input with this exact label;
     * no match throws NoSuchElementException.
     */
    private fun BillingActivity.press(label: String) = form.allInputs().first { it.label == label }.layout!!.findViewById<View>(R.id.button)!!.performClick()

    /**
     * Formats the manager's current expiration date in the medium date-time format; the tests
     * embed it in the sentences they expect on screen.
     */
    private fun expiry() = DateUtils.formatDate(billing.subscriptionExpirationDate, DateUtils.DATETIME_FORMAT_MEDIUM)

    /** Only a test sets a paid receipt. */
    private fun receipt(product: String, purchased: DateTime) = LocalPurchaseReceipt().apply {
        // The receipt id comes from the purchase time in millis, so receipts bought at different
        // instants get different ids.
        receiptId = "r-${purchased.millis}"; productIdentifier = product; purchaseDate = purchased; productPrice = 19.99 }

    /**
     * Preferences are written first and startBillingManager runs last, and the tests read status
     * and expiry right after, from this new state.
     */
    private fun localState(installed: DateTime, vararg receipts: LocalPurchaseReceipt) {
        UserPreferences.installationDate = installed
        UserPreferences.setLocalPurchaseReceipts(receipts.toList())
        app().startBillingManager()
    }

    /** The two products as the Play Store would list them (the query itself needs the store). */
    private fun listProducts() = billing.setProducts(listOf("annualnew01" to "$19.99", "annualextend01" to "$9.99").map { (id, price) ->
        SkuDetails(JSONObject().put("productId", id).put("price", price).put("price_amount_micros", 1_000_000L * price.drop(1).toDouble()).put("price_currency_code", "USD")) })

    /** A Play Store that is installed but never answers; the library then keeps its processor unconnected. */
    private fun playStoreInstalled() = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService").let {
        // Registers the billing service component with its BIND intent filter in the shadow
        // package manager, so an intent for that action resolves to an installed service.
        shadowOf(app.packageManager).addServiceIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForService(it, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
    }

    /**
     * Creates a cloud member under the device token other-install without signing the app in; the
     * parsed reply carries auth_key and member.data.id.
     */
    private fun register(email: String): JsonObject {
        val request = Request.Builder().url("http://127.0.0.1:8787/members/register").header("X-DEVICE-TOKEN", "other-install")
            .post(FormBody.Builder().add("name", "Pat").add("email", email).add("password", "secret1").build()).build()
        // execute blocks until the reply arrives and use closes the response; a missing body
        // throws.
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    // ---- jobs ----

    @Test
    fun billingNotificationOpensTheSubscriptionStatusAndExpiry() {
        // Drains the notification queue so the one enqueued next is the only one CalendarActivity
        // can show.
        while (NotificationService.dequeueNotification() != null) { }
        NotificationService.enqueueNotification(NotificationService.Notification(JsonParser.parseString(
            """{"id":77,"notification_title":"Renew","notification_message":"Your trial ends soon","notification_type":"billing"}""").asJsonObject))
        val home = open(CalendarActivity::class.java)
        dialog("Renew").press()
        val screen = next(home, BillingActivity::class.java)
        assertTrue(screen.texts().containsAll(listOf("Subscription Status", "Active Trial", "Your subscription expires on ${expiry()}", "No purchase history")))
        // The trial ends 30 days after installation, e.g. installed at 10:00 on the 1st gives
        // 10:00 on the 31st; both sides are cut to whole seconds, so sub-second differences do not
        // fail the check.
        assertEquals(UserPreferences.installationDate.plusDays(30).millis / 1000, billing.subscriptionExpirationDate.millis / 1000)
    }

    /**
     * No Play Store service is registered here, so purchase and restore both end at the
     * not-available alert and the status stays trial.
     */
    @Test
    fun buyingGoesThroughTheBillingLibraryWhichIsUnavailableHere() {
        // Each product carries its price as text and as micros: "$19.99" loses the sign, giving
        // 19.99, which becomes 19,990,000 micros.
        listProducts()
        val screen = open(BillingActivity::class.java)
        // The screen offers a new expiry one year after the current one, so a trial ending on day
        // 30 after install gives a year past that day.
        val newExpiry = DateUtils.formatDate(billing.subscriptionExpirationDate.plusYears(1), DateUtils.DATETIME_FORMAT_MEDIUM)
        assertTrue(screen.texts().contains("If you purchase a subscription now, it will expire on $newExpiry"))
        screen.press("Purchase Subscription $19.99")
        dialog("Google Play Store is not available on your device").press()
        screen.findViewById<View>(R.id.restoreButton)!!.performClick()
        // Only looked up, not pressed, so this alert stays open until tearDown destroys the
        // screen.
        dialog("Google Play Store is not available on your device")
        assertEquals(SubscriptionStatusTrialActive, billing.subscriptionStatus)
    }

    @Test
    fun restoreResubmitsReceiptsAndCouponsGoToTheCloudWhenSignedIn() {
        cloud()
        val member = register("pat@example.com")
        // The member id and auth key come from the register reply, at member.data.id and auth_key.
        CloudConnectService.INSTANCE.setUser(member["member"].asJsonObject["data"].asJsonObject["id"].asLong, "pat@example.com", member["auth_key"].asString)
        UserPreferences.hasAuthenticated = true
        // With a signed-in member and hasAuthenticated set, this start submits the local receipts,
        // and the saved cloud billing data is what the wait below looks for.
        app().startBillingManager()
        waitFor("receipts submitted") { UserPreferences.cloudBillingData.isNotBlank() }
        // Registered before the screen opens, unlike in the buying test, where restore only
        // reaches the not-available alert.
        playStoreInstalled()
        val screen = open(BillingActivity::class.java)
        // No coupons: only the redeem controls; an unknown code gets the server's 422 message.
        settle()
        assertFalse(screen.texts().any { it.startsWith("Your coupons are listed below") })
        (screen.form.findInputByTag(BillingActivity.FORM_TAG_COUPON_CODE) as TextInput).setValue(" NOPE ")
        screen.press("Redeem Coupon")
        dialog("The coupon code is invalid.").press()
        // The coupon list reloads (the form is rebuilt) when billing data changes.
        var form = screen.form
        EventBusService.sharedInstance.eventBus.post(BillingDataUpdated())
        waitFor("coupons reloaded") { screen.form !== form }
        // Restore restarts the billing manager with a new cloud adapter, which resubmits the local receipts.
        val adapter = billing.billingAdapter
        // Cleared so the wait below only passes once the new adapter has submitted the receipts
        // again.
        UserPreferences.cloudBillingData = ""
        form = screen.form
        screen.findViewById<View>(R.id.restoreButton)!!.performClick()
        // The rebuilt form and the refilled billing data are checked together, so the wait ends
        // only after both the rebuild and the resubmission.
        waitFor("restored") { screen.form !== form && UserPreferences.cloudBillingData.isNotBlank() }
        assertNotSame(adapter, billing.billingAdapter)
        assertTrue(billing.billingAdapter is CloudBillingAdapter)
        assertEquals(SubscriptionStatusTrialActive, billing.subscriptionStatus)
    }

    @Test
    fun startPicksTheAdapterAndSignedOutBuyerSignsInToTheCloudAdapter() {
        // Never signed in: the local adapter.
        assertTrue(billing.billingAdapter is LocalBillingAdapter)
        // The account exists on the server, but setUser is never called, so the app stays signed
        // out.
        cloud()
        register("sam@example.com")
        // Signed in once, now signed out: the next start picks the cloud adapter, and buying asks to sign in first.
        UserPreferences.hasAuthenticated = true
        app().startBillingManager()
        assertTrue(billing.billingAdapter is CloudBillingAdapter)
        // Kept to show that signing in replaces it.
        val started = billing.billingAdapter
        // With a Play Store present and products listed, the purchase button reaches the sign-in
        // check instead of the not-available alert.
        playStoreInstalled(); listProducts()
        val screen = open(BillingActivity::class.java)
        screen.press("Purchase Subscription $19.99")
        dialog("You must log in to your Cloud Connect account in order to purchase a subscription.").press()
        // Pressing the alert starts LoginActivity, which next checks and builds.
        val login = next(screen, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.emailEditText)!!.setText("sam@example.com")
        login.findViewById<EditText>(R.id.passwordEditText)!!.setText("secret1")
        login.findViewById<View>(R.id.proceedButton)!!.performClick()
        // The login runs off the main thread; the login screen finishing marks success.
        waitFor("signed in") { login.isFinishing }
        // Signing in switches to a new cloud adapter, which takes the stand-in's signed trial.
        assertNotSame(started, billing.billingAdapter)
        assertTrue(billing.billingAdapter is CloudBillingAdapter)
        // Filled once the new adapter has stored billing data from the server.
        waitFor("signed billing data") { UserPreferences.cloudBillingData.isNotBlank() }
    }

    // ---- rules ----

    @Test
    fun statusForTrialAndSubscriptionActiveAndExpired() {
        // Each localState call restarts the manager, so the four cases do not affect one another;
        // the trial is 30 days, so 29 days since install is inside it and 31 is past it.
        val now = DateTime()
        localState(now.minusDays(29))
        assertEquals(SubscriptionStatusTrialActive, billing.subscriptionStatus)
        assertTrue(billing.isAppUnlocked)
        localState(now.minusDays(31))
        assertEquals(SubscriptionStatusTrialExpired, billing.subscriptionStatus)
        assertFalse(billing.isAppUnlocked)
        // Installed 400 days ago, the trial ended 370 days ago; the receipt 300 days ago came
        // after that, so its year counts from purchase and ends about 65 days from now.
        localState(now.minusDays(400), receipt("annualnew01", now.minusDays(300)))
        assertEquals(SubscriptionStatusSubscriptionActive, billing.subscriptionStatus)
        assertTrue(billing.isAppUnlocked)
        // Installed 800 days ago and bought 700 days ago, the year ran out about 335 days ago, so
        // the subscription is expired and the app locked.
        localState(now.minusDays(800), receipt("annualnew01", now.minusDays(700)))
        assertEquals(SubscriptionStatusSubscriptionExpired, billing.subscriptionStatus)
        assertFalse(billing.isAppUnlocked)
    }

    @Test
    fun eachReceiptAddsAYearFromTheCurrentExpiryOrFromItsPurchaseDate() {
        // Fixed dates make the expected expiry exact: the trial runs from 1 January 2024 09:00 to
        // 31 January 2024 09:00.
        val installed = DateTime(2024, 1, 1, 9, 0)
        // Bought in the trial, then extended while active: both years count from the running expiry.
        localState(installed, receipt("annualnew01", installed.plusDays(10)), receipt("annualextend01", installed.plusDays(200)))
        // Day 10 is inside the trial, so the first year runs from 31 January 2024 to 31 January
        // 2025; day 200 falls before that, so the second year runs on to 31 January 2026.
        assertEquals(installed.plusDays(30).plusYears(2), billing.subscriptionExpirationDate)
        // Renewed after it lapsed: the year counts from the purchase date.
        val late = installed.plusDays(30).plusYears(1).plusDays(45)
        localState(installed, receipt("annualnew01", installed.plusDays(10)), receipt("annualextend01", late))
        assertEquals(late.plusYears(1), billing.subscriptionExpirationDate)
    }

    @Test
    fun cloudAdapterTakesSignedBillingDataAndIgnoresAWrongChecksum() {
        // Milliseconds are zeroed so the expected instant still matches after a round trip through
        // the text date format.
        val expires = DateTime().plusMonths(6).withMillisOfSecond(0)
        // A var captured by the reply lambda, so the test can switch between a matching and a
        // wrong checksum between requests; the matching one is Util.sha1 of the data string and
        // the device token joined by a colon.
        var checksumFor: (String, String) -> String = { data, token -> Util.sha1("$data:$token") }
        receiptsServer { token ->
            val data = JsonObject().apply {
                // The installation date and the single receipt are both a year before expiry, so
                // the data describes one year bought at install.
                addProperty("installation_date", DateUtils.formatSystemDateTime(expires.minusYears(1)))
                addProperty("expiration_date", DateUtils.formatSystemDateTime(expires))
                add("receipts", JsonParser.parseString("""{"data":[{"id":"9","product_identifier":"annualnew01","purchase_date":"${DateUtils.formatSystemDateTime(expires.minusYears(1))}","product_price":19.99}]}"""))
            }.toString()
            // subscription_data is sent as a JSON string, not a nested object, so the checksum
            // covers its exact text.
            JsonObject().apply { addProperty("subscription_data", data); addProperty("checksum", checksumFor(data, token)) }
        }
        // Signed in once: the start submits the receipts; the reply's checksum does not match.
        UserPreferences.hasAuthenticated = true
        // The reversed hex string keeps its length and characters but no longer matches.
        checksumFor = { data, token -> Util.sha1("$data:$token").reversed() }
        app().startBillingManager()
        settle()
        // The rejected reply leaves the trial status and stores no billing data.
        assertEquals(SubscriptionStatusTrialActive, billing.subscriptionStatus)
        assertEquals("", UserPreferences.cloudBillingData)
        checksumFor = { data, token -> Util.sha1("$data:$token") }
        (billing.billingAdapter as CloudBillingAdapter).submitAllLocalPurchaseReceipts({}, {})
        // Checked straight after the call, with no wait; the status now comes from the signed
        // data, a year ending six months from now.
        assertEquals(SubscriptionStatusSubscriptionActive, billing.subscriptionStatus)
        assertEquals(expires.millis, billing.subscriptionExpirationDate.millis)
        // Stored: a new adapter reads the same subscription back.
        val stored = CloudBillingAdapter().apply { initialize() }
        assertEquals(expires.millis, stored.subscriptionExpirationDate.millis)
        assertEquals(listOf("annualnew01"), stored.purchaseReceipts.map { it.productIdentifier })
    }

    @Test
    fun gateTurnsAnExpiredSubscriberAwayFromCalendarEditingToTheSubscriptionScreen() {
        val now = DateTime()
        // The same expired case as in the status test, with the year ending about 335 days ago.
        localState(now.minusDays(800), receipt("annualnew01", now.minusDays(700)))
        val list = open(CalendarListActivity::class.java)
        // The list's add button starts CalendarEditActivity, which is already finishing once
        // built, because the subscription has expired.
        shadowOf(list).clickMenuItem(R.id.addButton)
        val edit = next(list, CalendarEditActivity::class.java)
        assertTrue(edit.isFinishing)
        val alert = dialog("Subscription Expired")
        assertEquals("Your Spark subscription has expired! Purchase a subscription to continue using all features.", alert.message())
        // Pressing the alert starts BillingActivity from the finished editor.
        alert.press()
        val screen = next(edit, BillingActivity::class.java)
        // The screen shows the expired heading and the past expiry in the medium format expiry
        // uses.
        assertTrue(screen.texts().containsAll(listOf("Subscription Expired", "Your subscription expired on ${expiry()}")))
    }
}
