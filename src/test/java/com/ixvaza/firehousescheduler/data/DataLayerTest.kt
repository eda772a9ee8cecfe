/*
 * Exercises the app's database layer under Robolectric, against the connection the Application
 * registers at startup. One test checks the migrated schema through raw SQL run by scalar. Another
 * builds a calendar with shift types, a schedule, work days, shifts and an event, then reads it
 * back through Repository, relationship queries and eager loading. A third sets foreign keys from
 * the relationship ends that do not hold them, and the last records transaction listener callbacks
 * for a commit and a rollback.
 */
package com.ixvaza.firehousescheduler.data

import android.os.AsyncTask
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.SyncedEventEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.db
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.lorribex.fluid.TransactionListener
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ThreadPoolExecutor

/** Runs on the SparkDatabaseConnection that FirehouseSchedulerApplication.onCreate registers. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /** The Application starts background work on the database; let it finish before closing. */
    @After
    fun tearDown() {
        // The cast gives access to activeCount, the number of pool threads currently running a
        // task; the loop polls it every 10 ms.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        while (pool.activeCount > 0) Thread.sleep(10)
        // Runs only once no pool thread is busy; Robolectric builds a new Application for each
        // test, whose onCreate registers the connection again.
        DatabaseRepository.clear()
    }

    /**
     * Reads column 0 of the first row as text, and use closes the cursor. When the query returns
     * no row, moveToFirst is false and getString throws, so a missing table fails the test with an
     * exception instead of returning null.
     */
    private fun scalar(sql: String): String? =
        db().rawQuery(sql, arrayOf()).use { it.moveToFirst(); it.getString(0) }

    @Test
    fun createsVersion8SchemaOnTheDefaultConnection() {
        assertSame(db(), DatabaseRepository.getDefaultConnection())
        assertTrue(db().databasePath.endsWith("firehouse_scheduler.db"))
        // user_version is an integer; getString returns its text, so the expected value is the
        // string "8".
        assertEquals("8", scalar("PRAGMA user_version"))
        // Tables and columns from the migration steps 5 to 8.
        for (table in listOf("calendars", "events", "event_types", "shifts", "work_days", "system_calendars", "department_shift_schedules")) {
            // A match returns the table name itself; no match returns no row, which makes scalar
            // throw.
            assertEquals(table, scalar("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '$table'"))
        }
        assertEquals("1", scalar("SELECT COUNT(*) FROM pragma_table_info('calendars') WHERE name = 'offShiftHexColor'"))
        assertEquals("1", scalar("SELECT COUNT(*) FROM pragma_table_info('contacts') WHERE name = 'serverId'"))
        // No calendar has been saved yet in this test, so hasCalendars must be false; the next
        // test expects true after saving one.
        assertFalse(db().hasCalendars)
    }

    @Test
    fun savesReadsUpdatesAndDeletesACalendarWithItsRelationships() {
        // The calendar is saved before anything attaches to it, and throughout this graph each
        // parent is saved before its children.
        val calendar = CalendarEntity().apply { title = "A Shift" }
        calendar.save()
        val shiftTypes = listOf("A" to "FF0000", "B" to "00FF00").map { (n, c) ->
            ShiftTypeEntity().apply { name = n; hexColor = c; this.calendar.attach(calendar); save() }
        }
        val schedule = ShiftScheduleEntity().apply { startDate = DateTime(2024, 1, 1, 0, 0); this.calendar.attach(calendar); save() }
        // Day i gets one shift of shift type i, so day 0 holds A and day 1 holds B; the reads
        // below check that pairing.
        for (i in 0..1) {
            val day = WorkDayEntity().apply { displayOrder = i; shiftSchedule.attach(schedule); save() }
            ShiftEntity().apply { displayOrder = 0; workDay.attach(day); shiftType.attach(shiftTypes[i]); save() }
        }
        val eventType = EventTypeEntity().apply { name = "Vacation"; statsUnit = EventTypeEntity.StatUnit.Days; this.calendar.attach(calendar); save() }
        val start = DateTime(2024, 2, 3, 8, 0)
        val event = EventEntity().apply {
            title = "Off"; startDate = start; endDate = start.plusHours(24); hours = 24.0
            this.calendar.attach(calendar); this.eventType.attach(eventType); save()
        }
        assertTrue(db().hasCalendars)
        // After save() the entity must report no pending changes.
        assertFalse(event.isDirty)

        // Read back through a Repository and the relationships' own queries.
        val found = Repository(CalendarEntity::class).find(calendar.id!!)!!
        assertEquals("A Shift", found.title)
        // syncShiftSchedule is never set above, so this checks the value a new calendar gets by
        // default.
        assertTrue(found.syncShiftSchedule)
        assertEquals(listOf("A", "B"), found.orderedShiftTypes.all().map { it.name })
        // single() fails unless exactly one schedule belongs to the calendar.
        val readSchedule = found.orderedShiftSchedules.all().single()
        assertEquals(schedule.startDate, readSchedule.startDate)
        val days = readSchedule.orderedWorkDays.all()
        assertEquals(listOf(0, 1), days.map { it.displayOrder })
        // Day 1 was given shift type B, reached here through its shift's belongs-to relationship.
        assertEquals("B", days[1].orderedShifts.all().single().shiftType.get()!!.name)

        // Eager loading through EntityQueryBuilder.with, down the one-to-many chain and back up.
        val loaded = EntityQueryBuilder(CalendarEntity::class).with("shiftSchedules.workDays.shifts").where("id", calendar.id.toString()).all().single()
        val cachedDays = loaded.shiftSchedules.allCached()!!.single().workDays.allCached()!!
        assertEquals(listOf("A", "B"), cachedDays.map { it.shifts.allCached()!!.single().shiftType.get()!!.name })
        // assertSame checks that the schedule's calendar end points at the very calendar object
        // that loaded it, not at a second copy.
        assertSame(loaded, loaded.shiftSchedules.allCached()!!.single().calendar.attached())

        // Only eventType is named in with, so it is read with attached() below, while calendar is
        // read with get().
        val readEvent = EntityQueryBuilder(EventEntity::class).with("eventType").where("title", "Off").first()!!
        assertEquals(start, readEvent.startDate)
        // A delta of 0.0 makes the double comparison exact.
        assertEquals(24.0, readEvent.hours!!, 0.0)
        // allDay was never set on the event, so this checks its default.
        assertFalse(readEvent.allDay)
        assertEquals(EventTypeEntity.StatUnit.Days, readEvent.eventType.attached()!!.statsUnit)
        assertEquals("A Shift", readEvent.calendar.get()!!.title)
        // The event type's inverse one-to-many query must find exactly this event.
        assertEquals(listOf(readEvent.id), eventType.events.select().all().map { it.id })
        // uuid was never assigned above; the row read back must still carry one.
        assertNotNull(readEvent.uuid)

        // Update one, delete another.
        readEvent.title = "Kelly Day"
        readEvent.allDay = true
        // Setting a property marks it dirty before save() writes it.
        assertTrue(readEvent.isPropertyDirty("title"))
        readEvent.save()
        // Looked up by the original object's id, which names the same row readEvent was read from.
        val updated = Repository(EventEntity::class).find(event.id!!)!!
        assertEquals("Kelly Day", updated.title)
        assertTrue(updated.allDay)

        updated.delete()
        assertNull(Repository(EventEntity::class).find(event.id!!))
        // found was loaded before the delete; select() queries again, so its list of events is now
        // empty.
        assertTrue(found.events.select().all().isEmpty())
    }

    @Test
    fun linksMadeFromTheEndWithoutTheKeySetAndClearTheKey() {
        val calendar = CalendarEntity().apply { title = "A Shift"; save() }
        val eventType = EventTypeEntity().apply { name = "Vacation"; statsUnit = EventTypeEntity.StatUnit.Days; this.calendar.attach(calendar); save() }
        val event = EventEntity().apply {
            title = "Off"; startDate = DateTime(2024, 2, 3, 8, 0); endDate = startDate!!.plusHours(24)
            this.calendar.attach(calendar); this.eventType.attach(eventType); save()
        }
        // Saved with neither key set, so both links are made afterwards.
        val synced = SyncedEventEntity().apply { androidEventId = "7"; save() }
        // Each call reads the row fresh from the database, so it shows only what has been saved.
        fun reload() = Repository(SyncedEventEntity::class).find(synced.id!!)!!

        // The calendar's one-to-many list and the event's belongs-to end hold no key themselves.
        calendar.syncedEvents.associate(synced)
        event.syncedEvent.attach(synced)
        // Only synced is saved after linking. Because reload reads stored values, the expected ids
        // show that the link calls set synced's own key fields.
        synced.save()
        assertEquals(listOf(calendar.id, event.id), reload().let { listOf(it.calendarId, it.eventId) })

        calendar.syncedEvents.dissociate(synced)
        event.syncedEvent.detach()
        synced.save()
        // Dissociating and detaching, followed by the same save, must put both keys back to null.
        assertEquals(listOf(null, null), reload().let { listOf(it.calendarId, it.eventId) })
    }

    @Test
    fun transactionListenerSeesCommitAndRollback() {
        val seen = mutableListOf<String>()
        // Captured so callbacks arriving on other threads can be ignored.
        val testThread = Thread.currentThread()
        // The app's own listener may start a sync whose transactions run on other threads.
        fun record(step: String) { if (Thread.currentThread() == testThread) seen += step }
        // The listener stays registered for the rest of the test, so both transactions below
        // report to it.
        db().addTransactionListener(object : TransactionListener {
            override fun onAfterBegin() = record("begin")
            override fun onBeforeCommit() = record("beforeCommit")
            override fun onAfterCommit() = record("commit")
            override fun onAfterRollback() = record("rollback")
        })
        db().transaction({ CalendarEntity().apply { title = "Kept" }.save() })
        // A successful block produces begin, beforeCommit and commit in that order, with no
        // rollback.
        assertEquals(listOf("begin", "beforeCommit", "commit"), seen)

        seen.clear()
        var error: Exception? = null
        db().transaction({
            CalendarEntity().apply { title = "Dropped" }.save()
            // Throwing after the save makes the transaction roll the insert back. The exception
            // does not escape the call but reaches the error callback, since the test goes on.
            throw IllegalStateException("fail")
        }, error = { error = it })
        // A failed block skips beforeCommit and commit.
        assertEquals(listOf("begin", "rollback"), seen)
        assertEquals("fail", error!!.message)
        // Only the calendar from the committed transaction exists, so the rolled-back insert left
        // no row.
        assertEquals(listOf("Kept"), EntityQueryBuilder(CalendarEntity::class).all().map { it.title })
    }
}
