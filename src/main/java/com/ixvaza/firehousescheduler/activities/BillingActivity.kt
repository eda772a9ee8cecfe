/*
 * Shows a billing screen built as a form: subscription status, coupon entry and the user's
 * coupons, a purchase button priced from Google Play, and purchase history, all read from
 * BillingManager.INSTANCE. User actions and billing callbacks each start one of the nested
 * AsyncTasks on the thread pool. Each task does its network or billing work in doInBackground and
 * reports through an onFinished lambda from onPostExecute, where the activity redraws the form
 * with refreshBillingStatus. The lazy progressDialog and activityIndicatorCount are shared by
 * those tasks, so a single dialog stays up until the last one finishes. BillingDataUpdated events
 * posted after purchases or restores reach onBillingDataUpdated, which reloads coupons.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails
import com.google.common.eventbus.Subscribe
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityBillingBinding
import com.ixvaza.firehousescheduler.events.BillingDataUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import okhttp3.Response
import timber.log.Timber

/**
 * Implements IBillingHandler so the BillingProcessor created in onCreate reports initialization,
 * purchases, restored history and errors back to this activity.
 */
class BillingActivity :
    FormActivity(),
    BillingProcessor.IBillingHandler {

    lateinit var binding: ActivityBillingBinding
    /**
     * Stays null when the in-app billing service is unavailable, and is set back to null in
     * onDestroy; every billing path checks for null before using it.
     */
    private var billingProcessor : BillingProcessor? = null
    /**
     * Number of running tasks that asked for the shared dialog; only changed inside
     * synchronized(progressDialog).
     */
    private var activityIndicatorCount = 0
    /**
     * Created on first use and reused afterwards; it also serves as the lock object for
     * activityIndicatorCount.
     */
    private val progressDialog by lazy {
        Util.showProgressDialog(this, "Loading", "Please wait...")
    }
    /**
     * Replaced wholesale by the loadCoupons callback; it is empty until the first load finishes,
     * so the first render has no coupon rows.
     */
    private var coupons = listOf<Coupon>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBillingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Billing"

        // Without the service, billingProcessor stays null and the purchase and restore actions
        // show an alert instead.
        if(!BillingProcessor.isIabServiceAvailable(this)) {
            Timber.i("Billing service not available")
        } else {
            Timber.i("Initializing billing service")
            // Passing this as the handler routes onBillingInitialized, and from there
            // queryProducts, back to this activity.
            billingProcessor = BillingProcessor(this, null, this)
        }

        binding.restoreButton.setOnClickListener {
            restorePurchases()
        }

        // Renders once right away from whatever BillingManager already holds; loadCoupons and
        // queryProducts render again when their tasks finish.
        refreshBillingStatus()
        loadCoupons()
        // Pairs with the unregister in onDestroy, so the bus holds no reference to a destroyed
        // activity.
        EventBusService.sharedInstance.eventBus.register(this)
    }

    override fun onDestroy() {
        billingProcessor?.release()
        billingProcessor = null
        EventBusService.sharedInstance.eventBus.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onBillingDataUpdated(event : BillingDataUpdated) {
        // The subscriber may be called on the posting thread, which can be a background thread, so
        // the reload is moved to the main thread where the dialog and AsyncTask can be used.
        runOnUiThread { loadCoupons() }
    }

    /**
     * Builds the sections in a fixed order: Subscription, Coupons, Purchase (only when a
     * purchasable product is known), then History.
     */
    override fun createForm() = Form(this, layoutInflater).apply {
        val subscriptionStatus = BillingManager.INSTANCE.subscriptionStatus
        // Either expired status switches the footer to past tense, e.g. "Your subscription expired
        // on ..." instead of "expires on ...".
        val expired = subscriptionStatus == BillingManager.SubscriptionStatus.SubscriptionStatusTrialExpired ||
                subscriptionStatus == BillingManager.SubscriptionStatus.SubscriptionStatusSubscriptionExpired

        val purchasableProduct = BillingManager.INSTANCE.purchasableProduct
        val expirationDate = BillingManager.INSTANCE.subscriptionExpirationDate
        // Derived by BillingManager from the current expiration date; it is only shown in the
        // Purchase section footer.
        val newExpirationDate =
            BillingManager.calculateSubscriptionExpirationDateWithNewSubscription(expirationDate)
        val initialSubscriptionProduct = BillingManager.INSTANCE.initialSubscriptionProduct
        val extendSubscriptionProduct = BillingManager.INSTANCE.extendSubscriptionProduct

        val subscriptionSection = FormSection("Subscription", this)
        // Covers all four statuses without an else, so a new status value would need a branch here
        // and in the purchase label below.
        val subscriptionStatusText = when(subscriptionStatus) {
            BillingManager.SubscriptionStatus.SubscriptionStatusTrialActive -> "Active Trial"
            BillingManager.SubscriptionStatus.SubscriptionStatusTrialExpired -> "Trial Expired"
            BillingManager.SubscriptionStatus.SubscriptionStatusSubscriptionActive -> "Active Subscription"
            BillingManager.SubscriptionStatus.SubscriptionStatusSubscriptionExpired -> "Subscription Expired"
        }
        subscriptionSection.hidesFooter = false
        subscriptionSection.footerText = "Your subscription expire${if(expired) 'd' else 's'} on ${DateUtils.formatDate(expirationDate, DateUtils.DATETIME_FORMAT_MEDIUM)}"
        // The pricing paragraph is added only when both the initial and the extend products are
        // known, since it quotes both prices.
        if(initialSubscriptionProduct != null && extendSubscriptionProduct != null) {
            subscriptionSection.footerText += "\n\nAccess to all features of the application requires an annual subscription. The initial annual subscription cost is ${initialSubscriptionProduct.priceText}. After the initial subscription, the annual renewal cost is ${extendSubscriptionProduct.priceText}"
        }
        addSection(subscriptionSection)
        subscriptionSection.addInput(InfoInput("Subscription Status", FORM_TAG_SUBSCRIPTION_STATUS).apply {
            initialValue = Pair(subscriptionStatusText, null)
        })

        val couponsSection = FormSection("Coupons", this)
        addSection(couponsSection)
        // Rows with tag 0 are never looked up by tag; only the coupon text field needs its own
        // tag.
        couponsSection.addInput(LabelInput("If you have a coupon code, enter it below", 0))
        couponsSection.addInput(TextInput("Enter coupon code", FORM_TAG_COUPON_CODE))
        couponsSection.addInput(ButtonInput("Redeem Coupon", 0).apply {
            onClick = {
                redeemCoupon()
            }
        })
        // The explanation label appears only when at least one coupon exists; each coupon row
        // shows its description with the code as its value.
        if(coupons.isNotEmpty()) {
            couponsSection.addInput(LabelInput("Your coupons are listed below. The next time you purchase a subscription, one of your coupons will be automatically applied and you will receive an additional year on your subscription", 0))
        }
        coupons.forEach {
            couponsSection.addInput(
                InfoInput(it.couponDescription, 0).apply {
                    initialValue = Pair(it.couponCode, null)
                }
            )
        }

        // The whole Purchase section is left out until BillingManager reports a purchasable
        // product, which depends on the product query having filled it.
        if(purchasableProduct != null) {
            val purchaseSection = FormSection("Purchase", this)
            purchaseSection.hidesFooter = false

            val purchaseButton = ButtonInput("Purchase Subscription ${purchasableProduct.priceText}", FORM_TAG_PURCHASE_BUTTON).apply {
                // Trial statuses keep the "Purchase" wording, an active subscription reads
                // "Extend" and an expired one reads "Renew"; each also sets a footer with
                // newExpirationDate.
                when (subscriptionStatus) {
                    BillingManager.SubscriptionStatus.SubscriptionStatusTrialActive, BillingManager.SubscriptionStatus.SubscriptionStatusTrialExpired ->{
                        label = "Purchase Subscription ${purchasableProduct.priceText}"
                        purchaseSection.footerText = "If you purchase a subscription now, it will expire on ${DateUtils.formatDate(newExpirationDate,
                            DateUtils.DATETIME_FORMAT_MEDIUM)}"
                    }
                    BillingManager.SubscriptionStatus.SubscriptionStatusSubscriptionActive ->{
                        label = "Extend Subscription ${purchasableProduct.priceText}"
                        purchaseSection.footerText = "If you extend your subscription now, your new expiration will be ${DateUtils.formatDate(newExpirationDate,
                            DateUtils.DATETIME_FORMAT_MEDIUM)}"
                    }
                    BillingManager.SubscriptionStatus.SubscriptionStatusSubscriptionExpired ->{
                        label = "Renew Subscription ${purchasableProduct.priceText}"
                        purchaseSection.footerText = "If you renew your subscription now, your new expiration will be ${DateUtils.formatDate(newExpirationDate,
                            DateUtils.DATETIME_FORMAT_MEDIUM)}"
                    }
                    else -> {
                    }
                }
                // Checks run in order: no Play billing shows an error, a user who has
                // authenticated but has Cloud Connect disabled is offered the login screen, and
                // otherwise the purchase flow starts.
                onClick = {
                    if (billingProcessor == null) {
                        Util.showAlert(
                            this@BillingActivity,
                            "Error",
                            "Google Play Store is not available on your device"
                        )
                    } else if (UserPreferences.hasAuthenticated && !CloudConnectService.INSTANCE.isCloudConnectEnabled) {
                        Util.showConfirmation(this@BillingActivity,
                            "Error",
                            "You must log in to your Cloud Connect account in order to purchase a subscription.",
                            { _, _ ->
                                startActivity(Intent(this@BillingActivity, LoginActivity::class.java))
                            })
                    } else {
                        // The result comes back through onProductPurchased or onBillingError, not
                        // from this call.
                        billingProcessor?.purchase(
                            this@BillingActivity,
                            purchasableProduct.productId
                        )
                    }
                }
            }
            addSection(purchaseSection)
            purchaseSection.addInput(purchaseButton)
        }

        // True here means the receipt list is empty, which selects the "No purchase history"
        // footer instead of receipt rows.
        val hadHistory = BillingManager.INSTANCE.purchaseReceipts.isEmpty()

        if(hadHistory) {
            val section = FormSection("History", this)
            section.hidesFooter = false
            section.footerText = "No purchase history"
            addSection(section)
        } else {
            val section = FormSection("History", this)
            addSection(section)

            // Rows appear in the order purchaseReceipts returns them; no sorting happens here.
            val sortedReceipts = BillingManager.INSTANCE.purchaseReceipts
            sortedReceipts.forEach {
                // Each receipt is labelled by whether its product is the initial subscription
                // product; any other product id is shown as a renewal.
                val description = if(BillingManager.isInitialSubscriptionProduct(it.productIdentifier)) "Initial Subscription" else "Subscription Renewal"
                val rowText = "${DateUtils.formatDate(it.purchaseDate, DateUtils.DEFAULT_DATE_FORMAT)} $description"
                section.addInput(InfoInput(rowText, FORM_TAG_RECEIPT_ROW).apply {
                    // The first "$" is literal, so a price of 19.99 displays as "$19.99".
                    initialValue = Pair("$${it.productPrice}", null)
                })
            }
        }
    }

    /* COUPONS */
    private fun redeemCoupon() {
        // The cast relies on the input tagged FORM_TAG_COUPON_CODE being the TextInput added in
        // createForm.
        val couponCodeTextInput = (form.findInputByTag(FORM_TAG_COUPON_CODE) as TextInput)
        val couponCode = couponCodeTextInput.value
        // A null value does nothing, a blank value shows an alert, and otherwise the trimmed code
        // is sent, e.g. " ABC " becomes "ABC".
        if(couponCode != null) {
            if(couponCode.isBlank()) {
                Util.showAlert(this, "Error", "You must enter a coupon code")
            } else {
                // Uses its own dialog rather than the counted indicator, so it is dismissed
                // directly in the callback.
                val progressDialog = Util.showProgressDialog(this, "Redeeming Coupon", "Please wait...")
                RedeemCouponAsyncTask(couponCode.trim()) { hasErrors, response, responseBody ->
                    progressDialog.dismiss()
                    // An exception or a missing response gives a generic error; a successful reply
                    // reloads coupons so the redeemed one appears in the list.
                    if(hasErrors || response == null) {
                        Util.showAlert(this, "Error", "An error occurred")
                    } else if(response.isSuccessful) {
                        loadCoupons()
                    } else {
                        // Non-success replies are passed with their body (empty when none was
                        // read) to the shared API error handler.
                        Util.handleApiError(this, response, responseBody ?: "")
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Counts toward the shared dialog, replaces coupons with the task's result, and redraws the
     * form; a failed load yields an empty list that replaces any earlier coupons.
     */
    internal fun loadCoupons() {
        showActivityIndicator()
        LoadCouponsAsyncTask {
            coupons = it
            hideActivityIndicator()
            refreshBillingStatus()
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /* HELPERS */
    // The progress dialog is reference-counted so overlapping tasks share a single dialog
    private fun showActivityIndicator() {
        // Only the transition from 0 to 1 shows the dialog, so two overlapping tasks give counts 1
        // and 2 with one dialog.
        synchronized(progressDialog) {
            if (activityIndicatorCount == 0) {
                progressDialog.show()
            }
            activityIndicatorCount += 1
            Timber.i("showActivityIndicator: $activityIndicatorCount")
        }
    }

    private fun hideActivityIndicator() {
        synchronized(progressDialog) {
            activityIndicatorCount -= 1
            // Dismisses only when the count reaches zero; an extra hide that would make it -1 is
            // clamped back to 0.
            if (activityIndicatorCount <= 0) {
                progressDialog.dismiss()
                activityIndicatorCount = 0
            }
            Timber.i("hideActivityIndicator: $activityIndicatorCount")
        }
    }

    /* BILLING */
    private fun restorePurchases() {
        // Returns before the indicator is shown, so the counter is not raised for work that never
        // starts.
        if(billingProcessor == null) {
            Util.showAlert(this, "Error", "Google Play Store is not available on your device")
            return
        }

        showActivityIndicator()

        // The null check above returns first, so billingProcessor is non-null when the task is
        // created.
        RestorePurchasesAsyncTask(billingProcessor!!) { hasErrors ->
            refreshBillingStatus()
            hideActivityIndicator()
            // Posting lets onBillingDataUpdated reload coupons after a restore, whether or not it
            // reported errors.
            EventBusService.sharedInstance.eventBus.post(BillingDataUpdated())
            if(hasErrors) {
                Util.showAlert(this@BillingActivity, "Alert", "If you do not see your Subscription or Billing History, completely close the app, start the app, and hit Restore Purchases again. If this still does not work, restart your phone and try again. Contact us by opening support ticket in the menu if you still have problems.")
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Products are only queried after the processor reports it is initialized.
     */
    override fun onBillingInitialized() {
        queryProducts()
    }

    private fun queryProducts() {
        if(billingProcessor == null) { return }

        showActivityIndicator()

        // When the task finishes, the form is redrawn so the Purchase section and prices reflect
        // any products stored by then.
        QueryProductsAsyncTask(billingProcessor!!) {
            refreshBillingStatus()
            hideActivityIndicator()
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun refreshBillingStatus() {
        // Old views are removed first so attaching the form again does not stack a second copy in
        // the container.
        binding.formContainer.removeAllViews()
        super.attachForm(binding.formContainer)
    }

    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        // A purchase without details is ignored, so no indicator is shown and no event is posted.
        if(billingProcessor == null || details == null) { return }
        showActivityIndicator()
        ConsumePurchaseAsyncTask(
            productId,
            details,
            billingProcessor!!
        ) { hasErrors ->
            refreshBillingStatus()
            hideActivityIndicator()
            // Posted after the redraw so subscribers, including this activity, reload coupons that
            // the purchase may have used.
            EventBusService.sharedInstance.eventBus.post(BillingDataUpdated())
            if(hasErrors) {
                Util.showAlert(
                    this@BillingActivity,
                    "Error",
                    "An error occurred while processing your transaction.  If you do not see your purchase in the Billing History list, try tapping the Restore Purchases button."
                )
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onPurchaseHistoryRestored() {
        Timber.i("onPurchaseHistoryRestored")
    }

    /**
     * The Play error code is included in the message; the throwable is not shown.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        runOnUiThread {
            Util.showAlert(this, "Error", "An error occurred communicating with the Google Play Store (ERROR $errorCode)")
        }
    }

    /* ASYNC TASKS */
    class ConsumePurchaseAsyncTask(
        private val productId: String,
        private val details: PurchaseInfo,
        private val billingProcessor: BillingProcessor,
        private val onFinished: (Boolean) -> Unit = {}

    ) : AsyncTask<Void, Void, Void>() {
        // Set from the failure callback during doInBackground and read on the main thread in
        // onPostExecute.
        private var hasErrors = false

        override fun doInBackground(vararg params: Void?): Void? {
            // On success only the extend product is consumed, which on Google Play lets a managed
            // product be bought again; the initial product stays owned.
            BillingManager.INSTANCE.processTransaction(
                details,
                onSuccess = {
                    if (BillingManager.isExtendSubscriptionProduct(productId)) {
                        billingProcessor.consumePurchaseAsync(productId, null)
                    }
                },
                onFailure = {
                    hasErrors = true
                }
            )

            // Always return null.  We use the onFinished callback function instead.
            return null
        }

        // Runs on the main thread, so the activity's callback can update views.
        override fun onPostExecute(result: Void?) {
            onFinished(hasErrors)
        }
    }

    class RestorePurchasesAsyncTask(
        private val billingProcessor: BillingProcessor,
        private val onFinished: (Boolean) -> Unit = {}
    ) : AsyncTask<Void, Void, Void>() {
        private var hasErrors = false

        override fun doInBackground(vararg p0: Void?): Void? {
            // Starts the billing manager before BillingManager.INSTANCE is used. With a
            // CloudBillingAdapter, local receipts are submitted first, and then each product owned
            // on Google Play is processed again. With any other adapter nothing is submitted and
            // hasErrors stays false.
            app().startBillingManager()

            // Submit local receipts first, then reprocess the purchases owned on Google Play
            if (BillingManager.INSTANCE.billingAdapter is CloudBillingAdapter) {
                (BillingManager.INSTANCE.billingAdapter as CloudBillingAdapter).submitAllLocalPurchaseReceipts(
                    success = {
                        billingProcessor.loadOwnedPurchasesFromGoogleAsync(null)
                        val skus = billingProcessor.listOwnedProducts()!!
                        skus.forEach { sku ->
                            val details = billingProcessor.getSubscriptionPurchaseInfo(sku)
                            // Products without subscription purchase info are skipped silently.
                            if (details != null) {
                                // Same handling as ConsumePurchaseAsyncTask: extend products are
                                // consumed on success and any failure marks the restore as having
                                // errors.
                                BillingManager.INSTANCE.processTransaction(
                                    details,
                                    onSuccess = {
                                        if (BillingManager.isExtendSubscriptionProduct(sku)) {
                                            billingProcessor.consumePurchaseAsync(sku, null)
                                        }
                                    },
                                    onFailure = {
                                        hasErrors = true
                                    }
                                )
                            }
                        }
                    },
                    error = {
                        hasErrors = true
                    }
                )
            }

            // Always return null.  We use the onFinished callback function instead.
            return null
        }

        // The activity shows the restore advice alert only when hasErrors is true.
        override fun onPostExecute(result: Void?) {
            onFinished(hasErrors)
        }
    }

    class QueryProductsAsyncTask(
        private val billingProcessor: BillingProcessor,
        private val onFinished: () -> Unit = {}
    ) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            Timber.i("Querying Google Play Store for products")
            // These are the product ids requested from Google Play; BillingManager decides which
            // one is initial and which extends.
            val productIds = arrayListOf("annualnew01", "annualextend01")
            // Results arrive through the listener below; this method returns null without waiting
            // on anything itself.
            billingProcessor.getPurchaseListingDetailsAsync(
                productIds,
                object : BillingProcessor.ISkuDetailsResponseListener {
                    // An error leaves BillingManager's product list unchanged.
                    override fun onSkuDetailsError(error: String?) {
                    }

                    override fun onSkuDetailsResponse(products: MutableList<SkuDetails>?) {
                        if (products != null) {

                            // Stores the returned SkuDetails so createForm can read prices and the
                            // purchasable product.
                            BillingManager.INSTANCE.setProducts(products)

                            Timber.i("Products: $products")
                        }
                    }
                }
            )

            return null
        }

        override fun onPostExecute(result: Void?) {
            // The activity callback redraws the form and releases its hold on the shared dialog.
            onFinished()
        }

    }

    class LoadCouponsAsyncTask(
        private val onFinished: (List<Coupon>) -> Unit
    ) : AsyncTask<Void, Void, Void>() {

        /**
         * Stays empty on a non-success status or any exception, so onFinished always receives a
         * list.
         */
        private var coupons = listOf<Coupon>()

        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                val requestBuilder = Util.createDefaultHttpRequestBuilder()
                val endpoint = Uri.parse(Config.API_URL).buildUpon().appendPath("members").appendPath("coupons").toString()
                val request = requestBuilder.url(endpoint).get().build()
                val response = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
                if(response.isSuccessful) {
                    // Expects a top-level JSON object with a "coupons" array; any other shape
                    // throws and is caught below.
                    val json = JsonParser().parse(response.body!!.string()).asJsonObject
                    val couponsJson = json.getAsJsonArray("coupons")
                    coupons = Coupon.fromJsonArray(couponsJson)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error loading coupons")
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Runs on the main thread, so the activity can assign coupons and redraw without
            // switching threads.
            onFinished(coupons)
        }
    }

    class RedeemCouponAsyncTask(
        private val couponCode: String,
        private val onFinished: (Boolean, Response?, String?) -> Unit = { _, _, _ -> }
    ) : AsyncTask<Void, Void, Void>() {
        private var hasErrors = false
        // Kept so the activity can check isSuccessful and pass it to Util.handleApiError.
        private var response : Response? = null
        private var responseBody: String? = null

        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                val requestBody = Util.createDefaultFormBodyBuilder().add("coupon_code", couponCode).build()
                val requestBuilder = Util.createDefaultHttpRequestBuilder()
                val endpoint = Uri.parse(Config.API_URL).buildUpon().appendPath("members").appendPath("coupon").toString()
                val request = requestBuilder.url(endpoint).post(requestBody).build()
                val response = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
                this.response = response
                // The body is read here in the background because reading it uses the network; it
                // can be read only once.
                this.responseBody = response.body!!.string()
            } catch (e: Exception) {
                // Any failure, from building the request to reading the body, is reported to the
                // caller as hasErrors.
                hasErrors = true
                Timber.e(e, "Error redeeming coupon code")
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Delivers all three values together; response and responseBody stay null when an
            // exception came before they were set.
            onFinished(hasErrors, response, responseBody)
        }
    }

    /* COMPANION OBJECT */
    companion object {
        /**
         * Tags used to find form inputs; only FORM_TAG_COUPON_CODE is looked up in this class.
         */
        const val FORM_TAG_SUBSCRIPTION_STATUS = 100
        const val FORM_TAG_PURCHASE_BUTTON = 101
        const val FORM_TAG_RECEIPT_ROW = 102
        const val FORM_TAG_COUPON_CODE = 103
    }

    /**
     * A coupon as the members coupons endpoint returns it; couponDescription is the row label and
     * couponCode its value.
     */
    data class Coupon(
        val couponId: Long,
        val couponCode: String,
        val couponDescription: String
    ) {
        companion object {
            /**
             * Expects {"id": number, "coupon_code": {"coupon_code": string, "description":
             * string}}; a missing or wrongly typed field throws.
             */
            fun fromJsonObject(obj: JsonObject): Coupon {
                val id = obj["id"].asLong
                val code = obj.getAsJsonObject("coupon_code")["coupon_code"].asString
                val description = obj.getAsJsonObject("coupon_code")["description"].asString
                return Coupon(id, code, description)
            }

            /**
             * Keeps the array order; one malformed element throws for the whole array, which
             * leaves LoadCouponsAsyncTask with an empty list.
             */
            fun fromJsonArray(arr: JsonArray) = arr.map {
                fromJsonObject(it.asJsonObject)
            }
        }
    }
}
