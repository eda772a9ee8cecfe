/*
 * Moves a whole calendar between devices through a remote API, using one-time transfer codes.
 * transfer serializes a local calendar, posts it to the server and returns the code the server
 * issues. import fetches the data behind a code, gives the entities fresh identities and update
 * dates, renames the calendar if its title is taken, and saves everything in one database
 * transaction. Each call shows a non-cancelable progress dialog and does its network and database
 * work on an AsyncTask thread. Callbacks are posted to the current activity's UI thread, so when
 * no activity is current they are never invoked.
 */
package com.ixvaza.firehousescheduler.services

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.SyncableEntity
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import org.joda.time.DateTime
import java.util.UUID

class CalendarTransferService {

    /**
     * The nested object is initialized only on its first access through sharedInstance, which
     * gives a lazily created single shared instance.
     */
    private object Holder { val instance = CalendarTransferService() }

    companion object {
        /**
         * Sent with both requests: as the schemaVersion query parameter on import and as the
         * schema_version form field on transfer.
         */
        val CALENDAR_TRANSFER_SCHEMA_VERSION = "1000"
        val sharedInstance: CalendarTransferService
            get() = Holder.instance
    }

    enum class TransferType {
        CalendarOnly, CalendarPlusData
    }

    /**
     * onSuccess receives nothing and onError receives a message for the user; at most one of them
     * runs per call.
     */
    fun import(code: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The dialog is shown before the task starts and is dismissed in the task's finally block,
        // so it closes on success, on the 404 early return and on any exception.
        val progressDialog = ProgressDialog(FirehouseSchedulerApplication.currentActivity)
        progressDialog.setTitle("Processing Request")
        progressDialog.setCancelable(false)
        progressDialog.show()

        @SuppressLint("StaticFieldLeak")
        val task = object: AsyncTask<Void, Void, Void?>() {

            // Runs on a pool thread, so the blocking HTTP call and the database queries here stay
            // off the UI thread.
            override fun doInBackground(vararg p0: Void?): Void? {
                // stamps the update date and, unless told otherwise, assigns a new uuid
                fun fixProperties(items: List<SyncableEntity>, recreateId: Boolean = true) {
                    items.forEach { item ->
                        item.lastUpdatedDate = DateTime()
                        if (recreateId) {
                            item.uuid = UUID.randomUUID().toString()
                        }
                    }
                }

                try {
                    // The URL carries the transfer code, dataOnly=1 on every call, and the schema
                    // version.
                    val url = Uri.parse(Config.API_URL).buildUpon()
                            .appendPath("get_calendar_transfer")
                            .appendQueryParameter("code", code)
                            .appendQueryParameter("dataOnly", "1")
                            .appendQueryParameter("schemaVersion", CALENDAR_TRANSFER_SCHEMA_VERSION)
                            .build()
                            .toString()
                    val request = Util.createDefaultHttpRequestBuilder()
                            .url(url)
                            .get()
                            .build()

                    val response = Util.createDefaultHttpClientBuilder().build()
                            .newCall(request)
                            .execute()
                    if (!response.isSuccessful) {
                        // A 404 is the only status that gets a specific message naming the code,
                        // and the early return skips all parsing. Any other non-success status
                        // throws with the body text, which the catch below turns into the generic
                        // message.
                        if (response.code == 404) {
                            response.close()
                            FirehouseSchedulerApplication.currentActivity?.runOnUiThread {
                                onError("Transfer code '$code' does not exist")
                            }
                            return null
                        } else {
                            throw RuntimeException(response.body!!.string())
                        }
                    }

                    val gson = Serializer.createGson()

                    // The response must be a JSON object with a top-level "data" object. A missing
                    // key makes the following asJsonObject or asJsonArray calls throw, and that
                    // failure ends in the generic error.
                    val data = gson.fromJson(response.body!!.string(), JsonObject::class.java).get("data").asJsonObject

                    // The same mapper instance is passed to every deserialization call below, for
                    // the calendar and for all ten arrays.
                    val mapper = EntityMapper()

                    // The calendar is a single object; every other key is read as an array of
                    // entities of the matching type.
                    val calendar = BaseEntity.fromSerialized(CalendarEntity::class, data["calendar"].asJsonObject, mapper)
                    val eventTypes = BaseEntity.fromSerializedArray(EventTypeEntity::class, data["eventTypes"].asJsonArray, mapper)
                    val shiftSchedules = BaseEntity.fromSerializedArray(ShiftScheduleEntity::class, data["shiftSchedules"].asJsonArray, mapper)
                    val shiftTypes = BaseEntity.fromSerializedArray(ShiftTypeEntity::class, data["shiftTypes"].asJsonArray, mapper)
                    val workDays = BaseEntity.fromSerializedArray(WorkDayEntity::class, data["workDays"].asJsonArray, mapper)
                    val shifts = BaseEntity.fromSerializedArray(ShiftEntity::class, data["shifts"].asJsonArray, mapper)
                    val contacts = BaseEntity.fromSerializedArray(ContactEntity::class, data["contacts"].asJsonArray, mapper)
                    val events = BaseEntity.fromSerializedArray(EventEntity::class, data["events"].asJsonArray, mapper)
                    val certifications = BaseEntity.fromSerializedArray(CertificationEntity::class, data["certifications"].asJsonArray, mapper)
                    val continuingEducations = BaseEntity.fromSerializedArray(ContinuingEducationEntity::class, data["continuingEducations"].asJsonArray, mapper)
                    val exposures = BaseEntity.fromSerializedArray(ExposureEntity::class, data["exposures"].asJsonArray, mapper)


                    // imported entities get new uuids and fresh update dates
                    fixProperties(listOf(calendar))
                    // Certifications, continuing educations and exposures are absent from these
                    // calls because they are handled separately below.
                    fixProperties(eventTypes)
                    fixProperties(eventTypes)
                    fixProperties(shiftSchedules)
                    fixProperties(shifts)
                    fixProperties(shiftTypes)
                    fixProperties(workDays)
                    fixProperties(contacts)
                    fixProperties(events)

                    // only entries whose uuid is not stored yet are imported, keeping their uuid
                    val newCertifications = certifications
                            .filter { c -> EntityQueryBuilder(CertificationEntity::class).where("uuid", c.uuid ?: "").first() == null }
                    val newContinuingEducations = continuingEducations
                            .filter { c -> EntityQueryBuilder(ContinuingEducationEntity::class).where("uuid", c.uuid ?: "").first() == null }
                    val newExposures = exposures
                            .filter { c -> EntityQueryBuilder(ExposureEntity::class).where("uuid", c.uuid ?: "").first() == null }
                    // Passing false keeps the server-supplied uuid, which is what the existence
                    // check above matched against; only lastUpdatedDate is stamped.
                    fixProperties(newCertifications, false)
                    fixProperties(newContinuingEducations, false)
                    fixProperties(newExposures, false)

                    // Counting starts at 2, so the first clash yields "(2)". Example: if "Station
                    // A" and "Station A (2)" already exist, the loop tries "Station A (2)" and
                    // then settles on "Station A (3)".
                    var i = 2
                    var name = calendar.title ?: ""
                    while (EntityQueryBuilder(CalendarEntity::class).where("title", name).first() != null) {
                        name = calendar.title + " (" + (i++) + ")"
                    }
                    calendar.title = name

                    // The imported calendar starts with no last sync date and with shift schedule
                    // sync turned off.
                    calendar.lastCalendarSyncDate = null
                    calendar.syncShiftSchedule = false

                    // The first lambda saves every entity, the second posts onSuccess, and the
                    // third posts the generic error with the exception's stack trace.
                    db().transaction({
                        // Insert calendar first
                        calendar.save()

                        // The saves go calendar, contacts, event types, shift types, shift
                        // schedules, work days, shifts, events, then only the filtered new
                        // certifications, continuing educations and exposures.
                        contacts.forEach { c -> c.save() }

                        eventTypes.forEach { eventType -> eventType.save() }

                        shiftTypes.forEach { shiftType -> shiftType.save() }

                        shiftSchedules.forEach { shiftSchedule -> shiftSchedule.save() }

                        workDays.forEach { workDay -> workDay.save() }

                        shifts.forEach { shift -> shift.save() }

                        events.forEach { event -> event.save() }

                        newCertifications.forEach { c -> c.save() }

                        newContinuingEducations.forEach { c -> c.save() }

                        newExposures.forEach { c -> c.save() }

                    }, { FirehouseSchedulerApplication.currentActivity?.runOnUiThread {onSuccess()} }, {
                        e -> FirehouseSchedulerApplication.currentActivity?.runOnUiThread {
                            e.printStackTrace()
                            onError("There was an error processing your request, please try again later")
                        }
                    })
                } catch (e: Exception) {
                    FirehouseSchedulerApplication.currentActivity?.runOnUiThread {
                        e.printStackTrace()
                        onError("There was an error processing your request, please try again later")
                    }
                } finally {
                    progressDialog.dismiss()
                }
                return null
            }
        }
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * onSuccess receives the transfer code issued by the server; onError takes no argument, so the
     * caller supplies its own message.
     */
    fun transfer(calendarId: Long, type: TransferType, onSuccess: (String) -> Unit, onError: () -> Unit) {
        val progressDialog = ProgressDialog(FirehouseSchedulerApplication.currentActivity)
        progressDialog.setTitle("Processing Request")
        progressDialog.setCancelable(false)
        progressDialog.show()

        @SuppressLint("StaticFieldLeak")
        val task = object: AsyncTask<Void, Void, Void?>() {

            override fun doInBackground(vararg p0: Void?): Void? {
                try {
                    // The calendar goes up as a multipart form with three fields: the schema
                    // version, the platform name and the serialized database JSON.
                    val requestBody = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("schema_version", CALENDAR_TRANSFER_SCHEMA_VERSION)
                            .addFormDataPart("platform", "android")
                            .addFormDataPart("database_json", Serializer.serializeCalendarForTransfer(calendarId, when(type) {
                                // CalendarOnly passes false and CalendarPlusData passes true as
                                // the second argument of serializeCalendarForTransfer.
                                TransferType.CalendarOnly -> false
                                TransferType.CalendarPlusData -> true
                            }))
                            .build()
                    val request = Util.createDefaultHttpRequestBuilder()
                            .url(Uri.parse(Config.API_URL).buildUpon().appendPath("create_calendar_transfer").toString())
                            .post(requestBody)
                            .build()

                    val response = Util.createDefaultHttpClientBuilder().build()
                            .newCall(request)
                            .execute()
                    // Any non-success status throws with the response body as the message, so it
                    // lands in the same catch as network or parse failures.
                    if (!response.isSuccessful) {
                        throw RuntimeException(response.body!!.string())
                    }

                    val gson = Serializer.createGson()

                    // The response must look like {"calendar_transfer": {"code": "..."}}. If
                    // either key is absent or has the wrong type, the chained accessors inside the
                    // UI-thread block throw.
                    val res = gson.fromJson(response.body!!.string(), JsonObject::class.java)
                    FirehouseSchedulerApplication.currentActivity?.runOnUiThread {
                        onSuccess(res["calendar_transfer"].asJsonObject["code"].asString)
                    }
                } catch (e: Exception) {
                    // Every failure, from serialization and the network to a bad status or
                    // unparsable JSON, reaches onError without its cause; the stack trace is only
                    // printed.
                    FirehouseSchedulerApplication.currentActivity?.runOnUiThread {
                        e.printStackTrace()
                        onError()
                    }
                } finally {
                    // As in import, the dialog is dismissed whether the upload succeeded or
                    // failed.
                    progressDialog.dismiss()
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
