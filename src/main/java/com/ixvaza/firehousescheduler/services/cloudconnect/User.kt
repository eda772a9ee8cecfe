/*
 * Holds a cloud account's id, email and auth token, and converts it to and from a JSON object with
 * keys id, email and authToken.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

import com.google.gson.JsonObject

class User(
        val id: Long = 0,
        val email: String = "",
        val authToken: String = ""
) {
    fun toJsonObject(): JsonObject {
        val obj = JsonObject()
        obj.addProperty("id", id)
        obj.addProperty("email", email)
        obj.addProperty("authToken", authToken)
        return obj
    }

    companion object {
        fun fromJsonObject(data: JsonObject): User {
            // Reading uses Gson's direct getters, so a missing key throws instead of falling back
            // to the constructor defaults.
            val id = data["id"].asLong
            val email = data["email"].asString
            val token = data["authToken"].asString

            return User(id, email, token)
        }
    }
}
