/*
 * Contract for a billing backend: setup, callback-based transaction processing, and the dates and
 * receipts that subscription state is derived from.
 */
package com.ixvaza.firehousescheduler.services.billing

import com.anjlab.android.iab.v3.PurchaseInfo
import org.joda.time.DateTime

interface BillingAdapter {
    fun initialize()

    fun processTransaction(transaction: PurchaseInfo, success: () -> Unit, error: () -> Unit);

    val subscriptionExpirationDate: DateTime

    val installationDate: DateTime

    val purchaseReceipts: List<PurchaseReceipt>
}
