/*
 * Maps one entry in the remote_notifications table, pairing a nullable numeric notification id
 * with the time it was displayed.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import org.joda.time.DateTime

@Table(name = "remote_notifications")
class RemoteNotificationEntity : BaseEntity() {
    @Field var notificationId: Long? by MonitoredProperty(null)
    @Field("datetime") var dateDisplayed: DateTime? by MonitoredProperty(null)
}
