/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken stores the new token in preferences and
 * posts it as a form field to the members/register-fcm-token API path, waiting for the response.
 * onMessageReceived acts only on trade-request messages. For those, it copies the data payload
 * into an intent for SplashActivity and posts a notification on the "Trade Requests" channel that
 * opens that activity. Other message types and any failure result only in a log entry.
 */
package com.ixvaza.firehousescheduler.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.SplashActivity
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import org.joda.time.DateTime
import timber.log.Timber

class SparkFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Timber.d("Refreshed Firebase token $token")
        // The token is stored before the network call, so it is kept even if registration fails.
        UserPreferences.fcmToken = token
        try {
            // Build request
            val formBody = Util.createDefaultFormBodyBuilder()

                .add("token", token).build()

            val request = Util.createDefaultHttpRequestBuilder()
                .url(
                    Uri.parse(Config.API_URL).buildUpon().appendPath("members")
                        .appendPath("register-fcm-token").toString()
                )
                .post(formBody)
                .build()

            // Execute request
            Util.createDefaultHttpClientBuilder().build().newCall(request).execute().close()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.d(
            "FCM message received from: " + message.from + " Payload: " + message.data
        )

        try {
            val data = message.data
            // A missing notification_type gives null, which matches no branch, so nothing is
            // shown.
            when (data["notification_type"]) {
                NOTIFICATION_TYPE_TRADE_REQUEST -> {
                    val extras = Bundle()
                    // Every data entry is copied as a string extra, so SplashActivity receives the
                    // whole payload.
                    for ((key, value) in message.data) {
                        extras.putString(key, value)
                    }

                    val intent = Intent(this, SplashActivity::class.java)
                    intent.putExtras(extras)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // The current milliseconds modulo Int.MAX_VALUE always fit in an Int. For
                    // example, 2,147,483,650 becomes 3. The same value serves as both the
                    // PendingIntent request code and the notification id, so each message gets its
                    // own notification. Two messages in the same millisecond would share one.
                    val id = (DateTime().millis % Int.MAX_VALUE).toInt()

                    // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE keeps the
                    // extras fixed.
                    val contentIntent = PendingIntent.getActivity(
                        this,
                        id,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // A data-only message has no notification part, so the !! below throws. The
                    // outer catch logs that and shows nothing.
                    val notification = message.notification
                    val builder = NotificationCompat.Builder(
                        this,
                        NOTIFICATION_CHANNEL_TRADE_REQUESTS
                    )
                        .setContentTitle(notification!!.title)
                        .setContentText(notification.body)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(contentIntent)
                    val manager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // The channel constant serves as both the channel id and its visible name. The
                    // channel is re-registered before every notify.
                    manager.createNotificationChannel(
                        NotificationChannel(
                            NOTIFICATION_CHANNEL_TRADE_REQUESTS,
                            NOTIFICATION_CHANNEL_TRADE_REQUESTS,
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )

                    manager.notify(id, builder.build())
                }
            }
        } catch (e: Exception) {
            // Any failure is logged, and the message is then dropped.
            Timber.e(e)
        }
    }

    companion object {
        const val NOTIFICATION_CHANNEL_TRADE_REQUESTS = "Trade Requests"

        const val NOTIFICATION_TYPE_TRADE_REQUEST = "trade_request_notification"
    }
}
