/*
 * Produces the JSON text used to transfer a calendar. createGson builds the Gson instance.
 * serializeCalendarForTransfer loads a calendar and its schedule tree, turns each group of
 * entities into a JSON array through the entities' own serialize methods, and wraps the arrays in
 * a "data" object beside header fields. The header records the schema version, the platform and
 * whether personal data was included, so the receiving side can tell what to expect. All entity
 * serialization in one export goes through a single EntityMapper.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.BaseEntity.Companion.toSerializedArray
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.services.CalendarTransferService
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import org.joda.time.DateTime
import org.joda.time.Instant
import java.util.Date

internal class Serializer {
  companion object {
    /**
     * Gson here writes null fields instead of dropping them, and has custom adapters for the date
     * types and the three EventTypeEntity enums. StatUnitConverter below is one of these adapters
     * and writes a StatUnit as its value string.
     */
    fun createGson(): Gson {
      return GsonBuilder()
          .serializeNulls()
          .registerTypeAdapter(Date::class.java, DateTypeConverter())
          .registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter())
          .registerTypeAdapter(Instant::class.java, InstantTypeConverter())
          .registerTypeAdapter(EventTypeEntity.AccrualVariant::class.java, AccrualVariantConverter())
          .registerTypeAdapter(EventTypeEntity.AccrualPeriod::class.java, AccrualPeriodConverter())
          .registerTypeAdapter(EventTypeEntity.StatUnit::class.java, StatUnitConverter())
          .create()
    }

    /**
     * Output shape: {schemaVersion, platform, withData, data:{calendar, shifts, shiftSchedules,
     * shiftTypes, workDays, eventTypes, events, contacts, certifications, continuingEducations,
     * exposures}}. When withData is false the last five keys still appear, each holding an empty
     * array, so a reader can rely on every key being present.
     */
    fun serializeCalendarForTransfer(calendarId: Long, withData: Boolean = false): String {
      val gson = createGson()
      val root = JsonObject()
      root.addProperty("schemaVersion", CalendarTransferService.CALENDAR_TRANSFER_SCHEMA_VERSION)
      root.addProperty("platform", "android")
      root.addProperty("withData", withData)
      val data = JsonObject()

      // A calendarId with no matching row makes the !! throw a NullPointerException before any
      // output is built.
      val calendar = Repository(CalendarEntity::class).find(calendarId)!!

      val eventTypes = calendar.eventTypes.select().all()
      val shiftTypes = calendar.orderedShiftTypes.select().all()
      val shiftSchedules = calendar.orderedShiftSchedules.select().all()
      // Work days are collected schedule by schedule, then shifts work day by work day, so both
      // lists follow the ordered relationships; for example, two schedules with 3 and 4 work days
      // give 7 work days in that order.
      val workDays = mutableListOf<WorkDayEntity>()
      shiftSchedules.forEach {
        workDays.addAll(it.orderedWorkDays.select().all())
      }
      val shifts = mutableListOf<ShiftEntity>()
      workDays.forEach {
        shifts.addAll(it.orderedShifts.select().all())
      }

      // One mapper instance is passed to every serialize call below, so it spans the whole export
      // rather than a single entity group.
      val mapper = EntityMapper()
      data.add("calendar", calendar.serialize(mapper, serializeProtectedFields = true))
      data.add("shifts", shifts.toSerializedArray(mapper, serializeProtectedFields = true))
      data.add("shiftSchedules", shiftSchedules.toSerializedArray(mapper, serializeProtectedFields = true))
      data.add("shiftTypes", shiftTypes.toSerializedArray(mapper, serializeProtectedFields = true))
      data.add("workDays", workDays.toSerializedArray(mapper, serializeProtectedFields = true))
      data.add("eventTypes", eventTypes.toSerializedArray(mapper, serializeProtectedFields = true))
      // Events and contacts come from the calendar's own relationships, and they are only queried
      // when withData is true.
      data.add("events", if (withData) calendar.events.select().all().toSerializedArray(mapper, serializeProtectedFields = true) else JsonArray())
      data.add("contacts", if (withData) calendar.contacts.select().all().toSerializedArray(mapper, serializeProtectedFields = true) else JsonArray())
      // These three groups are read through EntityQueryBuilder with no calendar condition, unlike
      // the lists above, which all hang off the calendar.
      data.add("certifications", if (withData) EntityQueryBuilder(CertificationEntity::class).all().toSerializedArray(mapper, serializeProtectedFields = true) else JsonArray())
      data.add("continuingEducations", if (withData) EntityQueryBuilder(ContinuingEducationEntity::class).all().toSerializedArray(mapper, serializeProtectedFields = true) else JsonArray())
      data.add("exposures", if (withData) EntityQueryBuilder(ExposureEntity::class).all().toSerializedArray(mapper, serializeProtectedFields = true) else JsonArray())

      root.add("data", data)
      return gson.toJson(root)
    }
  }
}
