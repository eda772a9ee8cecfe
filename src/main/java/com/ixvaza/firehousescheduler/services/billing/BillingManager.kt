/*
 * Billing facade, reached through a lazily created singleton, that holds the active BillingAdapter
 * and the loaded store products. Products are picked out by id prefix as the initial and the
 * extension subscription. Status, unlock state and the offered product are derived from the
 * adapter's receipts and expiration date. An adapter must be installed before any adapter-backed
 * property is read.
 */
package com.ixvaza.firehousescheduler.services.billing

import android.util.Log
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails
import org.joda.time.DateTime
import kotlin.reflect.KClass

class BillingManager {
    enum class SubscriptionStatus {
        SubscriptionStatusTrialActive,
        SubscriptionStatusTrialExpired,
        SubscriptionStatusSubscriptionActive,
        SubscriptionStatusSubscriptionExpired
    }

    companion object {

        /**
         * Holder is a nested object, so the instance is created on first access.
         */
        val INSTANCE: BillingManager get() = Holder.INSTANCE

        /**
         * Matches by prefix, so any id starting with annualnew counts.
         */
        fun isInitialSubscriptionProduct(productId: String) : Boolean {
            return productId.startsWith("annualnew")
        }

        fun isExtendSubscriptionProduct(productId: String) : Boolean {
            return productId.startsWith("annualextend")
        }

        /**
         * Joda DateTime is immutable, so the caller's date is never changed.
         */
        fun addTrialDurationToDate(date: DateTime): DateTime {
            return DateTime(date).plusDays(30)
        }

        fun addSubscriptionDurationToDate(date: DateTime): DateTime {
            return DateTime(date).plusYears(1)
        }

        /**
         * Adds one year to the current expiry: an expiry in month 3 of year N moves to month 3 of
         * year N+1.
         */
        fun calculateSubscriptionExpirationDateWithNewSubscription(currentExpirationDate: DateTime): DateTime {
            return BillingManager.addSubscriptionDurationToDate(currentExpirationDate)
        }

    }

    /**
     * Reading this before initialize or setBillingAdapterClass throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _billingAdapter: BillingAdapter
    private var _initialSubscriptionProduct: SkuDetails? = null
    var _extendSubscriptionProduct: SkuDetails? = null
    private val _products: ArrayList<SkuDetails> = ArrayList()
    private val lockObject = Any()

    val billingAdapter: BillingAdapter get() { return _billingAdapter }

    val initialSubscriptionProduct get() = synchronized(lockObject) { _initialSubscriptionProduct }

    val extendSubscriptionProduct get() = synchronized(lockObject) { _extendSubscriptionProduct }

    /**
     * Returns the live list, not a copy.
     */
    val products get() = synchronized(lockObject) { _products }

    /**
     * Once any receipt exists, the extension product is offered. Either product may be null if no
     * match was loaded.
     */
    val purchasableProduct get() = if (_billingAdapter.purchaseReceipts.isNotEmpty()) _extendSubscriptionProduct else  _initialSubscriptionProduct

    /**
     * Copies the receipts into a new list, so callers get a snapshot.
     */
    val purchaseReceipts get() = synchronized(lockObject) { ArrayList(_billingAdapter.purchaseReceipts) }

    val isAppUnlocked get() = _billingAdapter.subscriptionExpirationDate.isAfterNow

    val subscriptionExpirationDate get() = _billingAdapter.subscriptionExpirationDate

    /**
     * Receipts decide paid versus trial, and the expiry decides active versus expired. For
     * example, no receipts with a future expiry gives TrialActive.
     */
    val subscriptionStatus : SubscriptionStatus get() {
        if (_billingAdapter.purchaseReceipts.isNotEmpty()) {
            return if (_billingAdapter.subscriptionExpirationDate.isAfterNow) {
                Log.e("Subscription", "1")
                SubscriptionStatus.SubscriptionStatusSubscriptionActive
            }
            else {
                Log.e("Subscription", "2")
                SubscriptionStatus.SubscriptionStatusSubscriptionExpired
            }
        }
        else {
            return if (_billingAdapter.subscriptionExpirationDate.isAfterNow) {
                Log.e("Subscription", "3")
                SubscriptionStatus.SubscriptionStatusTrialActive
            } else {
                Log.e("Subscription", "4")
                SubscriptionStatus.SubscriptionStatusTrialExpired
            }
        }
    }

    fun getProductById(productId: String) : SkuDetails? {
        return _products.find { it.productId == productId }
    }
    /**
     * Re-derives product picks, then installs and initializes the adapter, all under the lock.
     */
    fun initialize(adapter: BillingAdapter) {
        synchronized(lockObject) {
            updateProducts();
            _billingAdapter = adapter
            _billingAdapter.initialize()
        }
    }

    /**
     * The class needs a no-argument constructor and must implement BillingAdapter, or the
     * construction or cast throws.
     */
    fun setBillingAdapterClass(billingAdapterKlass: KClass<*>) {
        _billingAdapter = billingAdapterKlass.java.getDeclaredConstructor().newInstance() as BillingAdapter
        _billingAdapter.initialize()
    }

    fun setProducts(products: List<SkuDetails>) {
        synchronized(lockObject) {
            _products.clear()
            _products.addAll(products)
            updateProducts()
        }
    }

    /**
     * Takes the first match for each prefix, or null if none matches.
     */
    private fun updateProducts() {
        _extendSubscriptionProduct = _products.find { isExtendSubscriptionProduct(it.productId) }
        _initialSubscriptionProduct = _products.find { isInitialSubscriptionProduct(it.productId)}
    }

    fun processTransaction(transaction: PurchaseInfo, onSuccess: () -> Unit = {}, onFailure: () -> Unit = {}) {
        _billingAdapter.processTransaction(transaction, onSuccess, onFailure)
    }

    private object Holder { val INSTANCE = BillingManager() }
}
