/*
 * Keeps the subscription state (installation date, expiration date and purchase receipts) in
 * memory, mirrors it as versioned JSON in UserPreferences, and refreshes it from the server.
 * initialize() must run first: it loads the stored JSON, or starts a fresh trial from now when
 * that data is blank or unreadable. processTransaction and submitAllLocalPurchaseReceipts post
 * receipts over HTTP. A successful reply goes through handleBillingDataResponse, which accepts it
 * only if its checksum matches, replaces the state and persists it, after which BillingDataUpdated
 * is posted.
 */
package com.ixvaza.firehousescheduler.services.billing.cloud

import android.os.AsyncTask
import com.anjlab.android.iab.v3.PurchaseInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.events.BillingDataUpdated
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.billing.BillingAdapter
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.PurchaseReceipt
import com.ixvaza.firehousescheduler.services.billing.local.LocalBillingAdapter
import com.ixvaza.firehousescheduler.services.billing.local.LocalPurchaseReceipt
import org.joda.time.DateTime
import timber.log.Timber

class CloudBillingAdapter : BillingAdapter {
    companion object {
        /**
         * Written into every stored blob and every request; on load, a stored blob with any other
         * value is passed through migrateBillingData.
         */
        val CLOUD_BILLING_DATA_VERSION = 1;
    }
    /**
     * Serializes the network round trips in processTransaction and
     * submitAllLocalPurchaseReceiptsAsync so two server replies never replace state at the same
     * time; the property getters below don't take it.
     */
    private val lockObject = Any()
    private var _installationDate = DateTime()
    private var _subscriptionExpirationDate = DateTime()
    private val _purchaseReceipts: MutableList<CloudPurchaseReceipt> = mutableListOf()
    override val installationDate: DateTime
        get() = DateTime(_installationDate)
    override val subscriptionExpirationDate: DateTime
        get() = _subscriptionExpirationDate

    override val purchaseReceipts: MutableList<PurchaseReceipt>
        get() = _purchaseReceipts.toMutableList()

    override fun initialize() {
        val storedBillingData = UserPreferences.cloudBillingData;
        if (!storedBillingData.isBlank()) {
            try {
                val billingDataObject = JsonParser().parse(storedBillingData).asJsonObject
                // A missing dataVersion, date or receipts key fails its !! and lands in the catch,
                // which resets to a fresh trial instead of keeping partial data.
                val dataVersion = Util.getSafeJsonInt(billingDataObject, "dataVersion")!!
                val migratedBillingObject = if (dataVersion != CLOUD_BILLING_DATA_VERSION) {
                    val migrated = migrateBillingData(billingDataObject)
                    persist()
                    migrated
                } else billingDataObject
                _installationDate = Util.getSafeJsonDateTime(migratedBillingObject, "installationDate")!!
                _subscriptionExpirationDate = Util.getSafeJsonDateTime(migratedBillingObject, "subscriptionExpirationDate")!!
                _purchaseReceipts.clear()
                _purchaseReceipts.addAll(CloudPurchaseReceipt.receiptsFromJsonArray(Util.getSafeJsonArray(migratedBillingObject, "receipts")!!))
            } catch (ex:Exception) {
                Timber.e(ex, "Error parsing cloud billing data")
                clearBillingData();
            }

        } else {
            clearBillingData();
        }
    }

    /**
     * Copies every top-level entry into a new object and stamps the current version; for example,
     * a blob with dataVersion 0 comes back with the same keys and dataVersion 1. The when has no
     * branches, so no field is transformed yet.
     */
    private fun migrateBillingData(originalBillingData:JsonObject):JsonObject {
        val migratedBillingData = JsonObject()
        originalBillingData.entrySet().forEach {
            migratedBillingData.add(it.key, it.value)
        }
        when(Util.getSafeJsonInt(originalBillingData, "dataVersion")!!) {
            //No migrations needed
        }
        migratedBillingData.addProperty("dataVersion", CLOUD_BILLING_DATA_VERSION)
        return migratedBillingData
    }

    /**
     * Serializes the in-memory fields rather than any JSON read earlier, writing dates as RFC
     * 3339, which is the format initialize reads back.
     */
    fun persist() {
        val billingData = JsonObject()
        billingData.addProperty("dataVersion", CLOUD_BILLING_DATA_VERSION)
        billingData.addProperty("installationDate", DateUtils.toRFC3339String(_installationDate))
        billingData.addProperty("subscriptionExpirationDate", DateUtils.toRFC3339String(_subscriptionExpirationDate))
        billingData.add("receipts", CloudPurchaseReceipt.jsonArrayFromReceipts(_purchaseReceipts))

        val billingDataString = billingData.toString()
        UserPreferences.cloudBillingData = billingDataString
    }

    /**
     * Resets to a trial starting now: no receipts, and an expiration that BillingManager computes
     * from the new installation date.
     */
    private fun clearBillingData() {

        _purchaseReceipts.clear()
        _installationDate = DateTime()
        _subscriptionExpirationDate = BillingManager.addTrialDurationToDate(_installationDate)
    }

    /**
     * Makes the HTTP call synchronously while holding lockObject, so it blocks the calling thread
     * until the server answers. success runs only after the new state is stored and the event is
     * posted; error runs on a non-2xx status or on any exception, including a reply that fails to
     * parse.
     */
    override fun processTransaction(transaction: PurchaseInfo, success: () -> Unit, error: () -> Unit) {
        synchronized(lockObject) {
            val productIdentifier = transaction.purchaseData.productId
            val product = BillingManager.INSTANCE.products.firstOrNull { it.productId == productIdentifier }
            // A product missing from BillingManager's list is reported with a price of 0.0.
            val productPrice = product?.priceValue ?: 0.0
            val httpClient = Util.createDefaultHttpClientBuilder().build()
            val formBody = Util.createDefaultFormBodyBuilder()
                    .add("data_version", CLOUD_BILLING_DATA_VERSION.toString())
                    .add("receipt", transaction.responseData)
                    .add("product_price", productPrice.toString())
                    .build()
            val request = Util.createDefaultHttpRequestBuilder()
                    .url(Util.makeApiUrl("members/subscription/receipt"))
                    .post(formBody)
                    .build()

            try {
                val response = httpClient.newCall(request).execute()
                val responseData = response.body!!.string()
                if (response.isSuccessful) {
                    val billingDataResponse = JsonParser().parse(responseData).asJsonObject
                    handleBillingDataResponse(billingDataResponse)
                    EventBusService.sharedInstance.eventBus.post(BillingDataUpdated())
                    success()
                } else {
                    error()
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error submitting local purchase receipts")
                error()
            }
        }
    }

    /**
     * Runs the submission on the thread pool under lockObject, then calls completion on the main
     * thread whatever the outcome, because both callbacks passed in are empty.
     */
    fun submitAllLocalPurchaseReceiptsAsync(completion: (() -> Unit)? = null) {
        object: AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(lockObject) {
                    submitAllLocalPurchaseReceipts({},{})
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                completion?.invoke()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Reads receipts through a freshly initialized LocalBillingAdapter, not this adapter, and
     * sends them with a SHA-1 of deviceToken, a colon, then the receipts JSON. Called directly, it
     * doesn't take lockObject and blocks the caller.
     */
    fun submitAllLocalPurchaseReceipts(success: () -> Unit, error: () -> Unit) {

        val localBillingAdapter = LocalBillingAdapter()
        localBillingAdapter.initialize()
        val localReceipts = localBillingAdapter.purchaseReceipts
        val jsonReceipts = LocalPurchaseReceipt.jsonArrayFromReceipts(localReceipts, true).toString()
        val checksum = Util.sha1(UserPreferences.deviceToken + ":" + jsonReceipts)
        val httpClient = Util.createDefaultHttpClientBuilder().build()
        val formBody = Util.createDefaultFormBodyBuilder()
                .add("data_version", CLOUD_BILLING_DATA_VERSION.toString())
                .add("receipts", jsonReceipts)
                .add("checksum", checksum)
                .build()
        val request = Util.createDefaultHttpRequestBuilder()
                .url(Util.makeApiUrl("members/subscription/receipts"))
                .post(formBody)
                .build()


        try {
            val response = httpClient.newCall(request).execute()
            val responseData = response.body!!.string()
            if (response.isSuccessful) {
                try {
                    val billingDataResponse = JsonParser().parse(responseData).asJsonObject
                    handleBillingDataResponse(billingDataResponse)
                    EventBusService.sharedInstance.eventBus.post(BillingDataUpdated())
                    success()
                } catch (ex: Exception) {
                    Timber.e(ex, "Error parsing receipts response")
                }
            } else {
                error()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Error submitting local purchase receipts")
            error()
        }
    }

    /**
     * Accepts the reply only when checksum equals the SHA-1 of the subscription_data text, a
     * colon, then deviceToken, which is the reverse order of the request checksum. On a mismatch
     * the state is left unchanged and nothing is persisted. Dates here, including receipt dates,
     * use the system date-time format rather than RFC 3339.
     */
    private fun handleBillingDataResponse(responseData: JsonObject) {
        val checksum = Util.getSafeJsonString(responseData, "checksum")!!
        val subscriptionDataText = Util.getSafeJsonString(responseData, "subscription_data")
        val subscriptionDataChecksum = Util.sha1(subscriptionDataText + ":" + UserPreferences.deviceToken)

        if (subscriptionDataChecksum == checksum) {
            val subscriptionData = JsonParser().parse(subscriptionDataText).asJsonObject
            _installationDate = Util.getSafeJsonSystemDateTime(subscriptionData, "installation_date")!!
            _subscriptionExpirationDate = Util.getSafeJsonSystemDateTime(subscriptionData, "expiration_date")!!
            // Receipts sit one level deeper, under receipts.data, rather than directly in an
            // array.
            val receiptsArray = subscriptionData.get("receipts").asJsonObject.get("data").asJsonArray
            val receipts = CloudPurchaseReceipt.receiptsFromJsonArray(receiptsArray, true)
            _purchaseReceipts.clear()
            _purchaseReceipts.addAll(receipts)
            persist()

        }
    }
}
