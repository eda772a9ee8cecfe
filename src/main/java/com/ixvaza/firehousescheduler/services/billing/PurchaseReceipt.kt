/*
 * Mutable record of one purchase: its id, product, date and price.
 */
package com.ixvaza.firehousescheduler.services.billing

import org.joda.time.DateTime

interface PurchaseReceipt {
    var receiptId: String
    var productIdentifier: String
    var purchaseDate: DateTime
    var productPrice: Double
}
