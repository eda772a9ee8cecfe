/*
 * Shows the local notifications whose trigger time has passed as Android system notifications,
 * then asks CalendarService to schedule the next pending one. Both onReceive and any direct caller
 * go through processLocalNotifications, which holds a process-wide lock for the whole query,
 * notify and delete cycle. The notificationType value in each row's JSON data selects one of three
 * branches: event reminder, certification expiration or subscription expiration. The event and
 * subscription branches attach a tap action that opens an activity on top of the app's default
 * back stack. Each row that carries data is deleted once its branch has run.
 */
package com.ixvaza.firehousescheduler.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BillingActivity
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import org.joda.time.DateTime
import timber.log.Timber

class LocalNotificationReceiver : BroadcastReceiver() {

    /**
     * The JVM initializes this holder on first access, so a single lock instance exists per
     * process and is shared by every caller.
     */
    private object Holder { internal val LOCK_OBJECT = Object() }

    companion object {
        /**
         * Lock that serializes the processing of local notifications
         * @return Lock object
         */
        val lockObject: Object
            get() {
                return Holder.LOCK_OBJECT
            }

        /**
         * NotificationChannel and the two-argument Notification.Builder constructor belong to API
         * level 26, and this annotation silences lint's check for them.
         */
        @SuppressLint("NewApi")
        fun processLocalNotifications(context: Context) {
            // A second caller waits here until the first has queried, shown and deleted its rows,
            // so the same due row is not shown twice. The query compares the stored trigger time
            // against the current epoch milliseconds and returns due rows oldest first.
            synchronized(LocalNotificationReceiver.lockObject) {
                // Find any notifications who's trigger date is less than the current date
                val notifications = EntityQueryBuilder(LocalNotificationEntity::class)
                        .where("triggerDate <= :triggerDate", Pair("triggerDate", DateTime().millis.toString()))
                        .orderBy("triggerDate")
                        .all()

                val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "alerts"
                val mChannel = NotificationChannel(channelId, "Event Alerts", NotificationManager.IMPORTANCE_DEFAULT)
                mChannel.description = "Reminders set for calendar events"
                // The channel is created on every run. Creating a channel whose id already exists
                // does not add a second channel.
                mNotificationManager.createNotificationChannel(mChannel)

                // Create the local notification for that event
                for (notification in notifications) {
                    // Rows without data are skipped and are not deleted.
                    if (notification.data != null) {
                        // Create the notification object
                        val notificationDataMap = Util.dictionaryFromJson<String>(notification.data!!)
                        // A null map, or a map without a notificationType, shows nothing but still
                        // reaches the delete below.
                        if (notificationDataMap != null && notificationDataMap.containsKey("notificationType")) {
                            if (notificationDataMap["notificationType"] == LocalNotificationEntity.NOTIFICATION_TYPE_EVENT_REMINDER) {
                                try {
                                    // A missing eventId or an unknown event throws here. The catch
                                    // logs the exception and the row is still deleted.
                                    val event = Repository(EventEntity::class).find(notificationDataMap["eventId"]!!.toLong())!!
                                    val detailsActivityIntent = Intent(context, EventDetailsActivity::class.java)
                                    detailsActivityIntent.putExtra("eventId", event.id)

                                    // The end key is read only when the start key is present. If
                                    // the start key exists without the end key, the !! throws and
                                    // this reminder is dropped.
                                    if (notificationDataMap.containsKey("occurrenceStartDateMillis")) {
                                        detailsActivityIntent.putExtra("occurrenceStartDateMillis", notificationDataMap["occurrenceStartDateMillis"]!!.toLong())
                                        detailsActivityIntent.putExtra("occurrenceEndDateMillis", notificationDataMap["occurrenceEndDateMillis"]!!.toLong())
                                    }
                                    // The default activity stack goes first and the details screen
                                    // is pushed last, so pressing Back from the details leads into
                                    // the normal app screens.
                                    val resultPendingIntent = TaskStackBuilder.create(context).run {
                                        // Add the intents that represent the desired tasks stack
                                        FirehouseSchedulerApplication.appContext.getDefaultActivityStack(
                                                context
                                        ).forEach {
                                            this.addNextIntent(it)
                                        }

                                        addNextIntent(detailsActivityIntent)
                                        // The row id is used as the request code. PendingIntent
                                        // matching ignores extras, so a shared request code would
                                        // hand every reminder the eventId of the first one.
                                        getPendingIntent(notification.id!!.toInt(),
                                                PendingIntent.FLAG_IMMUTABLE)
                                    }
                                    val n: Notification = Notification.Builder(context, channelId)
                                            .setContentTitle(notification.title)
                                            .setContentText(notification.message)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setColor(ContextCompat.getColor(context, R.color.primary))
                                            .setContentIntent(resultPendingIntent).build()

                                    // Auto-cancel removes the notification from the shade when it
                                    // is tapped.
                                    n.flags = Notification.FLAG_AUTO_CANCEL

                                    // The row id also serves as the notification id. A later
                                    // notify with the same id replaces this one instead of adding
                                    // a second.
                                    mNotificationManager.notify(notification.id!!.toInt(), n)
                                    Timber.i("show alert for ${event.title} - ${event.startDate}")
                                } catch (ex: Exception) {
                                    Timber.e(ex)
                                }

                            } else if (notificationDataMap["notificationType"] == LocalNotificationEntity.NOTIFICATION_TYPE_CERTIFICATION_EXPIRATION) {
                                // Certification expiration alert
                                try {
                                    // The certification is loaded only to log its name. If it is
                                    // missing, the exception is printed and nothing is shown.
                                    val certification = Repository(CertificationEntity::class).find(notificationDataMap["certificationId"]!!.toLong())!!
                                    val n: Notification = Notification.Builder(context, channelId)
                                            .setContentTitle(notification.title)
                                            .setContentText(notification.message)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setColor(ContextCompat.getColor(context, R.color.primary)).build()

                                    n.flags = NotificationCompat.FLAG_AUTO_CANCEL
                                    // DEFAULT_ALL turns on the default sound, vibration and
                                    // lights. The event-reminder branch does not set these.
                                    n.defaults = NotificationCompat.DEFAULT_ALL

                                    mNotificationManager.notify(notification.id!!.toInt(), n)
                                    Timber.i("show alert for ${certification.name} - ${notification.message}")
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            } else if (notificationDataMap["notificationType"] == LocalNotificationEntity.NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION) {
                                // Subscription expiration alert
                                try {
                                    val billingActivityIntent = Intent(context, BillingActivity::class.java)
                                    val resultPendingIntent = TaskStackBuilder.create(context).run {
                                        // Add the intents that represent the desired tasks stack
                                        FirehouseSchedulerApplication.appContext.getDefaultActivityStack(
                                                context
                                        ).forEach {
                                            this.addNextIntent(it)
                                        }

                                        addNextIntent(billingActivityIntent)
                                        // A fixed request code of 0 works here because each
                                        // rebuild in UpdateLocalNotificationsAction writes at most
                                        // one subscription reminder.
                                        getPendingIntent(0,
                                                PendingIntent.FLAG_IMMUTABLE)
                                    }

                                    val n: Notification = Notification.Builder(context, channelId)
                                            .setContentTitle(notification.title)
                                            .setContentText(notification.message)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setColor(ContextCompat.getColor(context, R.color.primary))
                                            .setContentIntent(resultPendingIntent).build()

                                    n.flags = NotificationCompat.FLAG_AUTO_CANCEL
                                    n.defaults = NotificationCompat.DEFAULT_ALL

                                    mNotificationManager.notify(notification.id!!.toInt(), n)
                                    Timber.i("show alert for subscription expiration ${notification.message}")
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            }
                        }

                        // Deletion happens whatever the branch did, including a caught failure or
                        // an unrecognized type. A broken row therefore fires at most once.
                        notification.delete()
                    }
                }

                // Schedule the next pending local notification
                CalendarService.sharedInstance.scheduleNextLocalNotification()
            }
        }
    }

    /**
     * The intent's contents are ignored: the database alone decides what is due. A null context
     * skips processing, and with it the scheduling of the next notification.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { context ->
            processLocalNotifications(context)
        }
    }

}
