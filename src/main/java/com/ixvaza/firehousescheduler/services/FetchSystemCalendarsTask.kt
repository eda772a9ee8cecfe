/*
 * Loads the list of system calendars on a background thread and publishes it to the shared
 * CalendarService instance. It reads a cached JSON file when the stored update date is at most 12
 * hours old, and otherwise fetches from the API and rewrites both the cache file and the update
 * date. The JSON's "calendars" array is turned into SystemCalendarObject entries. Failures are
 * logged rather than thrown, so the shared list keeps its previous value when nothing could be
 * loaded or parsed.
 */
package com.ixvaza.firehousescheduler.services

import android.content.Context
import android.os.AsyncTask
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarObject
import org.joda.time.DateTime
import timber.log.Timber

internal class FetchSystemCalendarsTask: AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {

        var response: String? = null

        // Use the cached copy if it was written within the last 12 hours
        val lastSystemCalendarUpdateDate = UserPreferences.lastSystemCalendarUpdateDate
        // Example: with a cache written at 08:00, a run at 19:00 finds it 11 hours old and reads
        // the file, while a run at 21:00 finds it 13 hours old and goes to the network. A read
        // failure leaves response null, so the fetch below still runs.
        if(lastSystemCalendarUpdateDate != null && lastSystemCalendarUpdateDate >= DateTime().minusHours(12)) {
            try {
                val stream = app().openFileInput("cache--system-calendars.json")
                response = stream.bufferedReader().readText()
                stream.close()

            } catch(ex: Exception) {
                Timber.e(ex, "Error loading system calendar cache")
                response = null
            }
        }

        if(response == null) {

            try {

                val request = Util.createDefaultHttpRequestBuilder()
                        .url(Util.makeApiUrl("system_calendars"))
                        .get()
                        .build()

                val client = Util.createDefaultHttpClientBuilder().build()

                val res = client.newCall(request).execute()

                // On a non-success status the response is closed and an exception is thrown; the
                // outer catch logs it and response stays null, so nothing is parsed.
                if(res.isSuccessful) {
                    response = res.body!!.string()

                    try {
                        val stream = app().openFileOutput("cache--system-calendars.json", Context.MODE_PRIVATE)
                        stream.use { it.write(response.toByteArray()) }
                        // The date is set only after the write succeeds, so a failed write never
                        // makes a missing or stale cache look fresh.
                        UserPreferences.lastSystemCalendarUpdateDate = DateTime()
                    } catch(ex: Exception) {
                        Timber.e(ex, "Error writing system calendar cache")
                    }

                } else {
                    res.close()
                    throw RuntimeException("Error fetching system calendars (status=${res.code})")
                }


            } catch(ex: Exception) {
                Timber.e(ex, "Error fetching system calendars")
            }

        }

        response?.apply {
            try {
                val json = JsonParser().parse(this).asJsonObject
                val calendars = json.getAsJsonArray("calendars")
                val systemCalendars = mutableListOf<SystemCalendarObject>()
                calendars.forEach {
                    systemCalendars.add(SystemCalendarObject(it.asJsonObject))
                }
                CalendarService.sharedInstance.systemCalendars = systemCalendars
            } catch(ex: Exception) {
                Timber.e(ex, "Error parsing system calendar data")
                // Clearing the date makes the next run skip the cache and refetch instead of
                // reusing data that failed to parse.
                UserPreferences.lastSystemCalendarUpdateDate = null
            }
        }

        return null
    }

}
