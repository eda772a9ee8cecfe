/*
 * Rebuilds the local_notifications table from scratch. It deletes every row, resets the table's
 * autoincrement counter, and then writes reminder rows for event alerts, for expiring
 * certifications and for the subscription expiry. As a Function0 it takes no arguments, and its
 * search window is fixed at construction. LocalNotificationReceiver later reads these rows; the
 * notificationType in each row's JSON data picks its display branch, and the row id becomes the
 * Android notification id.
 */
package com.ixvaza.firehousescheduler.services

import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.querybuilder.delete
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import org.joda.time.DateTime
import org.joda.time.Days
import timber.log.Timber

/**
 * endSearchDate is nullable, but it is unwrapped with !! once any calendar exists, so it must be
 * non-null in that case.
 */
internal class UpdateLocalNotificationsAction (private val startSearchDate: DateTime, private val endSearchDate: DateTime?, private val context: FirehouseSchedulerApplication, private val service: CalendarService) : Function0<Unit> {
    /**
     * Clearing comes first, so rerunning the action replaces the reminders instead of duplicating
     * them.
     */
    override fun invoke() {
        // Update all local notifications
        val count = delete().from("local_notifications").execute()
        Timber.i("Cleared $count scheduled notification(s)")
        // Resetting the sequence makes new row ids start from 1 again. This keeps them small for
        // the receiver, which narrows them to Int.
        DatabaseRepository.getDefaultConnection()!!.execSql("UPDATE sqlite_sequence SET seq=0 WHERE name='local_notifications'")

        Timber.i("Find local notifications for events between $startSearchDate and $endSearchDate")
        // Events from every calendar are gathered first. The cast throws if the service returns
        // any other event type.
        val events = mutableListOf<SchedulerEventObject>()
        EntityQueryBuilder(CalendarEntity::class)
                .all().forEach { calendar ->
                    service.getEventsForCalendar(FirehouseSchedulerApplication.appContext, SchedulerCalendarObject(calendar), startSearchDate, endSearchDate!!).forEach { event ->
                        events.add(event as SchedulerEventObject)
                    }
                }
        // Each event can have two independent alerts, and each non-null alert schedules its own
        // reminder.
        events.forEach { event ->
            // Setup local notifications for the event.
            if (event.eventEntity.alert != null) {
                CalendarService.scheduleEventNotification(event, event.eventEntity.alert!!.toInt())
            }
            if (event.eventEntity.alert2 != null) {
                CalendarService.scheduleEventNotification(event, event.eventEntity.alert2!!.toInt())
            }
        }

        // Update local notifications for expiring certifications
        EntityQueryBuilder(CertificationEntity::class)
                .whereNotNull("expirationDate")
                .all().forEach { certification ->
                    if (certification.expirationDate != null) {
                        // Four reminders are written, 1, 3, 6 and 12 months before expiry, each at
                        // 08:00. Only the hour and minute are replaced, so the seconds of the
                        // expiration time carry over.
                        var title = certification.name + ": Certification expires in 1 month"
                        var triggerDate = DateTime(certification.expirationDate).minusMonths(1).withHourOfDay(8).withMinuteOfHour(0)
                        CalendarService.scheduleCertificationExpirationNotification(certification, title, triggerDate)

                        title = certification.name + ": Certification expires in 3 month"
                        triggerDate = DateTime(certification.expirationDate).minusMonths(3).withHourOfDay(8).withMinuteOfHour(0)
                        CalendarService.scheduleCertificationExpirationNotification(certification, title, triggerDate)

                        title = certification.name + ": Certification expires in 6 month"
                        triggerDate = DateTime(certification.expirationDate).minusMonths(6).withHourOfDay(8).withMinuteOfHour(0)
                        CalendarService.scheduleCertificationExpirationNotification(certification, title, triggerDate)

                        title = certification.name + ": Certification expires in 1 year"
                        triggerDate = DateTime(certification.expirationDate).minusYears(1).withHourOfDay(8).withMinuteOfHour(0)
                        CalendarService.scheduleCertificationExpirationNotification(certification, title, triggerDate)
                    }
                }

        // Subscription reminder
        var expirationDate = BillingManager.INSTANCE.subscriptionExpirationDate
        // daysBetween counts whole days, so 30 hours left gives 1. A past expiry gives a negative
        // value and nothing is scheduled.
        val daysUntilExpiration = Days.daysBetween(DateTime(), expirationDate).days
        Timber.i("Days until subscription expiration: $daysUntilExpiration")
        if (daysUntilExpiration >= 0) {
            var notifyDaysBefore = 0
            // The reminder uses the largest lead time that still fits. Examples: 10 days left
            // gives 7, 5 gives 3, 1 or 2 gives 1, and 0 keeps the "expired" message at the expiry
            // moment itself.
            if (daysUntilExpiration >= 7) {
                notifyDaysBefore = 7
            } else if (daysUntilExpiration >= 3) {
                notifyDaysBefore = 3
            } else if (daysUntilExpiration >= 1) {
                notifyDaysBefore = 1
            }

            val appName = context.resources.getString(R.string.app_name)
            var message = "Your $appName subscription has expired! Purchase a subscription to continue using all features."
            if (notifyDaysBefore > 0) {
                // With 2 days left the trigger moves to 08:00:00 one day before expiry. The
                // message then reads "expire in 1 day", without the plural s.
                expirationDate = expirationDate.minusDays(notifyDaysBefore).withHourOfDay(8).withMinuteOfHour(0).withSecondOfMinute(0)
                message = "Your $appName subscription will expire in $notifyDaysBefore day${if (notifyDaysBefore == 1) "" else "s"}! Purchase a subscription to continue using all features."
            }

            // A trigger already in the past writes nothing. For example, at 10:00 with expiry at
            // 16:00 the next day, there is 1 day left, and the 08:00 trigger today has already
            // passed.
            if (expirationDate > DateTime()) {
                Timber.i("Schedule subscription expiration notification ($expirationDate) - $message")

                // The data holds only the type tag, which is all the receiver's subscription
                // branch reads.
                val notificationData = hashMapOf<String, Any>()
                notificationData["notificationType"] = LocalNotificationEntity.NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION
                val notification = LocalNotificationEntity()
                notification.triggerDate = expirationDate
                notification.title = "$appName Subscription Reminder"
                notification.message = message
                notification.data = Serializer.createGson().toJson(notificationData)
                notification.save()

                Timber.i("Created local notification (id=${notification.id}) for subscription expiration ($message) at $expirationDate")
            }
        }

    }
}
