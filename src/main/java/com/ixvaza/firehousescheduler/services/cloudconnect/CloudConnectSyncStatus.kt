/*
 * Holds the outcome of a cloud sync: an optional error code and description, the sync date and
 * whether more data remains. toJsonObject and fromJsonObject write and read the same four keys
 * through Util's safe JSON helpers, so a status can be stored as JSON and rebuilt later. The
 * companion's strings are the values used for errorCode.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.Util
import org.joda.time.DateTime

class CloudConnectSyncStatus(
        var errorCode: String? = null,
        var errorDescription: String? = null,
        var syncDate: DateTime? = null,
        var hasMoreData: Boolean = false
) {
    fun toJsonObject(): JsonObject {
        val obj = JsonObject()

        Util.putSafeJson(obj, "errorCode", errorCode)
        Util.putSafeJson(obj, "errorDescription", errorDescription)
        Util.putSafeJson(obj, "syncDate", syncDate)
        Util.putSafeJson(obj, "hasMoreData", hasMoreData)

        return obj
    }

    companion object {
        val ERROR_GENERAL = "general"
        val ERROR_AUTHENTICATION = "authentication"
        val ERROR_VERIFICATION_REQUIRED = "verificationRequired"
        val ERROR_NETWORK = "network"
        val ERROR_WAITING = "waiting"
        val ERROR_DATA_VERSION = "dataVersion"

        /**
         * Missing keys come back through the helpers as null fields, except hasMoreData, which is
         * given false as its default.
         */
        fun fromJsonObject(data: JsonObject): CloudConnectSyncStatus {
            return CloudConnectSyncStatus(
                    errorCode = Util.getSafeJsonString(data, "errorCode"),
                    errorDescription = Util.getSafeJsonString(data, "errorDescription"),
                    syncDate = Util.getSafeJsonDateTime(data, "syncDate"),
                    hasMoreData = Util.getSafeJsonBoolean(data, "hasMoreData", false)
            )
        }
    }
}
