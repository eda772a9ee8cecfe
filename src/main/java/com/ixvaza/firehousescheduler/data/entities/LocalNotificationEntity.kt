/*
 * Maps a scheduled local notification to the local_notifications table, holding its trigger time,
 * title, message and a free-form data string.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import org.joda.time.DateTime

@Table(name = "local_notifications")
class LocalNotificationEntity : BaseEntity() {
    @Field("datetime") var triggerDate: DateTime? by MonitoredProperty(null)
    @Field var title: String? by MonitoredProperty(null)
    @Field var message: String? by MonitoredProperty(null)
    @Field var data: String? by MonitoredProperty(null)

    companion object {
        // Constant names for three notification kinds: event reminders, certification expirations
        // and subscription expirations.
        val NOTIFICATION_TYPE_EVENT_REMINDER = "eventReminder"
        val NOTIFICATION_TYPE_CERTIFICATION_EXPIRATION = "certificationExpiration"
        val NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION = "subscriptionExpiration"
    }
}
