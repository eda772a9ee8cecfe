/*
 * Holds one purchase receipt and converts it between a HashMap, JSON for output and the server's
 * JSON. The server's JSON uses SQL-style dates, and fromJson reads it. toJsonObject writes RFC
 * 3339 or system-format dates instead, so its default output uses a different date format from the
 * one fromJson expects.
 */
package com.ixvaza.firehousescheduler.services.billing.local

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.services.billing.PurchaseReceipt
import org.joda.time.DateTime

class LocalPurchaseReceipt : PurchaseReceipt {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var receiptId: String
    override lateinit var purchaseDate: DateTime
    override lateinit var productIdentifier: String
    override var productPrice: Double = 0.0

    /**
     * The price goes in as a string and the date in SQL format, which matches the server's format.
     */
    fun toHashMap(): HashMap<String, Any?> {
        return hashMapOf(
                "id" to receiptId,
                "product_identifier" to productIdentifier,
                "purchase_date" to DateUtils.formatDate(purchaseDate, DateUtils.DATETIME_FORMAT_SQL),
                "product_price" to productPrice.toString())
    }

    /**
     * Unlike toHashMap, this writes the price as a JSON number.
     */
    fun toJsonObject(useSystemDateTimeFormat: Boolean = false): JsonObject {
        return JsonObject().apply {
            addProperty("id", receiptId)
            addProperty("product_identifier", productIdentifier)
            addProperty("purchase_date", if (useSystemDateTimeFormat) DateUtils.formatSystemDateTime(purchaseDate) else DateUtils.toRFC3339String(purchaseDate))
            addProperty("product_price", productPrice)
        }
    }

    companion object {
        /**
         * A missing key makes asString throw NullPointerException, and a date that doesn't match
         * the SQL format fails the !! check.
         */
        fun fromJson(data: JsonObject): LocalPurchaseReceipt {
            return LocalPurchaseReceipt().apply {
                receiptId = data["id"].asString
                productIdentifier = data["product_identifier"].asString
                purchaseDate = DateUtils.parseDate(data["purchase_date"].asString, DateUtils.DATETIME_FORMAT_SQL)!!
                productPrice = data["product_price"].asDouble
            }
        }

        /**
         * An empty iterable gives an empty array, and the receipts keep their input order.
         */
        fun jsonArrayFromReceipts(receipts: Iterable<LocalPurchaseReceipt>, useSystemDateTimeFormat: Boolean = false): JsonArray {
            val array = JsonArray()
            for (receipt in receipts) {
                array.add(receipt.toJsonObject(useSystemDateTimeFormat))
            }
            return array
        }
    }
}
