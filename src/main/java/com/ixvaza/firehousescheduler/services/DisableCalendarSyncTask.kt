/*
 * Turns off calendar sync for one scheduler calendar on a background thread and then removes the
 * events that the sync created. It first clears the calendar entity's sync id, flag and last sync
 * date and saves them. It then reloads the entity by id and, for each synced event, deletes the
 * matching Android event through the service before deleting the local record. The completion
 * callback runs in onPostExecute, after the background work has returned.
 */
package com.ixvaza.firehousescheduler.services

import android.os.AsyncTask
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject

internal class DisableCalendarSyncTask(
    private val schedulerCalendar: SchedulerCalendarObject,
    private val service: CalendarService,
    private val completion: ()->Unit
): AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {
        schedulerCalendar.calendarEntity.syncAndroidCalendarId = null
        schedulerCalendar.calendarEntity.syncShiftSchedule = false
        schedulerCalendar.calendarEntity.lastCalendarSyncDate = null
        schedulerCalendar.calendarEntity.save()

        // The id must be non-null or this throws; if no row is found, the event cleanup is
        // skipped.
        val calendarEntity = Repository(CalendarEntity::class)
                .find(schedulerCalendar.calendarEntity.id!!) as CalendarEntity?

        calendarEntity?.apply {

            val service = service
            val syncedEvents = syncedEvents.select().all()

            syncedEvents.forEach {

                // Each deletion has its own catch, so a null or non-numeric androidEventId only
                // logs and the local record is still deleted.
                try {
                    val androidEvent = service.getAndroidEvent(
                            it.androidEventId!!.toLong())
                    androidEvent?.delete()
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }

                try {
                    it.delete()
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }

            }


        }

        return null

    }

    override fun onPostExecute(result: Void?) {
        completion()
    }

}
