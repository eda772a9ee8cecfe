/*
 * Keeps the device's billing state, meaning the installation date, the purchase receipts and the
 * derived subscription expiry, and sends store purchases to the backend API. initialize() loads
 * the receipts and installation date saved in UserPreferences, then calculates the expiry from
 * them. processTransaction() posts one purchase and replaces the cached receipts, device token and
 * installation date with the server's reply, also writing them to UserPreferences. Its success or
 * error callback runs on the calling thread while the lock is still held.
 */
package com.ixvaza.firehousescheduler.services.billing.local

import com.anjlab.android.iab.v3.PurchaseInfo
import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.services.billing.BillingAdapter
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import okhttp3.MultipartBody
import org.joda.time.DateTime
import timber.log.Timber

class LocalBillingAdapter : BillingAdapter {
    /**
     * Only processTransaction takes this lock, so initialize() and the getters can run alongside a
     * transaction.
     */
    private val lockObject: Any = Any()

    var _installationDate: DateTime = DateTime()
    var _subscriptionExpirationDate: DateTime = DateTime()
    /**
     * Holds the receipts cached on this device, ordered as loaded or as received; the expiry
     * calculation sorts its own copy.
     */
    private val _purchaseReceipts: ArrayList<LocalPurchaseReceipt> = arrayListOf()
    private var deviceToken: String = ""

    override val installationDate: DateTime
        get() = DateTime(_installationDate)
    override val subscriptionExpirationDate: DateTime
        get() = DateTime(_subscriptionExpirationDate)
    /**
     * Returns a new list on every read, so callers can't change the cache, but the receipt objects
     * inside are shared.
     */
    override val purchaseReceipts: ArrayList<LocalPurchaseReceipt>
        get() = ArrayList(_purchaseReceipts)

    /**
     * Must run before subscriptionExpirationDate is read; until then both dates are the moment the
     * adapter was created.
     */
    override fun initialize() {
        _purchaseReceipts.clear()
        _purchaseReceipts += UserPreferences.getLocalPurchaseReceipts()
        _installationDate = UserPreferences.installationDate
        updateSubscriptionExpirationDate()
    }

    override fun processTransaction(
        transaction: PurchaseInfo,
        success: () -> Unit,
        error: () -> Unit
    ) {
        synchronized(lockObject) {
            // Looks up the store price for the purchased product, sending 0.0 when BillingManager
            // doesn't list that product id.
            val purchaseInfo = transaction.purchaseData.run {
                val product = BillingManager.INSTANCE.products.find {
                    it.productId == this.productId
                }
                product?.priceValue ?: 0.0
            }

            val multipartBodyBuilder = Util.createDefaultMultipartBodyBuilder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("device_type", "android")
                    .addFormDataPart("device_token", deviceToken)
                    .addFormDataPart("transaction", transaction.responseData)
                .addFormDataPart("product_price", purchaseInfo.toString())
            val shiftsHttpRequest = Util.createDefaultHttpRequestBuilder()
                .url(Util.makeApiUrl("process_billing_transaction"))
                .post(multipartBodyBuilder.build())
                .build()
            // A non-2xx response, a missing field or a parse failure all end up calling error().
            try {
                val call =
                    Util.createDefaultHttpClientBuilder().build().newCall(shiftsHttpRequest)
                // execute() blocks until the server answers, so this must run off the Android main
                // thread.
                val response = call.execute()
                if (response.isSuccessful) {
                    val json = Serializer.createGson().fromJson(response.body!!.string(), JsonObject::class.java)
                    val receipts = ArrayList<LocalPurchaseReceipt>()
                    json.getAsJsonArray("receipts").forEach {
                        receipts += LocalPurchaseReceipt.fromJson(it.asJsonObject)
                    }
                    // The token is stored in memory here; if a later parse throws, preferences
                    // keep the old token while this field keeps the new one.
                    deviceToken = json["device_token"].asString

                    _installationDate = DateUtils.parseDate(json["installation_date"].asString, DateUtils.DATETIME_FORMAT_SQL)!!
                    UserPreferences.installationDate = _installationDate
                    UserPreferences.deviceToken = deviceToken
                    // The server's list replaces the local receipts entirely rather than being
                    // merged with them.
                    _purchaseReceipts.clear()
                    _purchaseReceipts += receipts
                    UserPreferences.setLocalPurchaseReceipts(_purchaseReceipts)
                    success()
                    return
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            error()
        }
    }

    private fun updateSubscriptionExpirationDate() {
        Timber.i("Calculate expiration date (installation=${_installationDate})")
        // The expiry starts at the end of the trial, counted from installation, and each receipt
        // in date order then pushes it further.
        var lastExpirationDate = BillingManager.addTrialDurationToDate(_installationDate)
        // Each receipt extends from the current expiration, or from its purchase date if that is later
        for (pr in _purchaseReceipts.sortedBy { it.purchaseDate }) {
            // For example, if the trial ends on day 30, a receipt bought on day 10 extends from
            // day 30, while one bought on day 40 extends from day 40; a purchase on exactly the
            // expiry extends from that same instant.
            lastExpirationDate = when {
                pr.purchaseDate < lastExpirationDate -> BillingManager.addSubscriptionDurationToDate(lastExpirationDate)
                else -> BillingManager.addSubscriptionDurationToDate(pr.purchaseDate)
            }
            Timber.i("Extend on ${pr.purchaseDate} to $lastExpirationDate")
        }
        _subscriptionExpirationDate = lastExpirationDate
        Timber.i("Final status (expiration=${_subscriptionExpirationDate})")
    }
}
