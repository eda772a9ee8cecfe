/*
 * Holds one purchase receipt and converts it to and from the JSON objects that CloudBillingAdapter
 * stores and receives. The list helpers map arrays element by element, keeping their order.
 */
package com.ixvaza.firehousescheduler.services.billing.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.services.billing.PurchaseReceipt
import org.joda.time.DateTime

class CloudPurchaseReceipt: PurchaseReceipt {
    /**
     * Reading a lateinit field before it is set throws, and fromJson sets all three on every
     * receipt it builds.
     */
    public override lateinit var receiptId: String
    public override lateinit var purchaseDate: DateTime
    public override lateinit var productIdentifier: String
    public override var productPrice: Double = 0.0

    /**
     * Writes the date as RFC 3339, so the output round-trips when read back with the default
     * usingSystemDateTimeFormat of false.
     */
    fun toJsonObject():JsonObject {
        val result = JsonObject()
        result.addProperty("id", receiptId)
        result.addProperty("product_identifier", productIdentifier)
        result.addProperty("purchase_date", DateUtils.toRFC3339String(purchaseDate))
        result.addProperty("product_price", productPrice)

        return result
    }

    companion object {
        /**
         * Pass true for server replies, which use the system date-time format, and false for
         * stored data, which uses RFC 3339. A missing key makes get return null, and the
         * conversion then throws.
         */
        private fun fromJson(data:JsonObject, usingSystemDateTimeFormat:Boolean = false):CloudPurchaseReceipt {
            val receipt = CloudPurchaseReceipt()
            receipt.receiptId = data.get("id").asString
            receipt.productIdentifier = data.get("product_identifier").asString
            receipt.purchaseDate = if (usingSystemDateTimeFormat) DateUtils.parseSystemDateTime(data.get("purchase_date").asString) else DateUtils.fromRFC3339String(data.get("purchase_date").asString)
            receipt.productPrice = data.get("product_price").asDouble

            return receipt
        }

        public fun jsonArrayFromReceipts(receipts:Iterable<CloudPurchaseReceipt>):JsonArray {
            val result = JsonArray()
            receipts.forEach {
                result.add(it.toJsonObject())
            }

            return result
        }

        public fun receiptsFromJsonArray(receiptsArr:JsonArray, usingSystemDateTimeFormat:Boolean = false):MutableList<CloudPurchaseReceipt> {
            return receiptsArr.map { fromJson(it.asJsonObject, usingSystemDateTimeFormat) }.toMutableList()
        }
    }
}
