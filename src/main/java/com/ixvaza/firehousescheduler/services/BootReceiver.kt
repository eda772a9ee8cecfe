/*
 * Handles every broadcast it receives without checking the intent action: it logs, then has
 * LocalNotificationReceiver process local notifications when a context is present.
 */
package com.ixvaza.firehousescheduler.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import timber.log.Timber

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.i("Process local notifications")
        context?.let {
            LocalNotificationReceiver.processLocalNotifications(context)
        }
    }
}
