/*
 * Represents one sync transaction for an entity identified by type and UUID, with an id, date,
 * operation and optional JSON payload. fromJson reads the snake_case keys from a JSON object,
 * while the operation is supplied by the caller rather than read from the data.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import org.joda.time.DateTime

class SyncTransaction(
        var operation: Operation,
        var transactionId: Long,
        var entityType: String,
        var entityUUID: String,
        var transactionDate: DateTime,
        var transactionData: JsonObject?) {

    enum class Operation {
        CREATE,
        SAVE,
        DELETE
    }

    companion object {
        fun fromJson(data: JsonObject, operation: Operation): SyncTransaction {
            // The !! calls throw when the helper returns null for transaction_id, entity_type,
            // entity_uuid or transaction_date; only transaction_data may be absent and stays null.
            val transactionId = Util.getSafeJsonLong(data, "transaction_id")!!
            val entityType = Util.getSafeJsonString(data, "entity_type")!!
            val entityUUID = Util.getSafeJsonString(data, "entity_uuid")!!
            val transactionData = Util.getSafeJsonObject(data, "transaction_data")
            val transactionDateStr = Util.getSafeJsonString(data, "transaction_date")!!
            val transactionDate = DateUtils.parseSystemDateTime(transactionDateStr)

            return SyncTransaction(operation, transactionId, entityType, entityUUID, transactionDate, transactionData)
        }
    }
}
