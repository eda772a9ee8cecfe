/*
 * Builds and upgrades the app's SQLite schema. onCreate builds the version-4 baseline with
 * createInitialDb and then runs every numbered step in performMigrations. onUpgrade runs only the
 * steps newer than the stored version. Databases below version 4 still hold the legacy upper-case
 * tables, so onUpgrade first builds the baseline and then has migrateData copy rows across through
 * migrateTable, which turns TableMap, FieldMap and RelationshipMap lists into INSERT … SELECT
 * statements. generateUuids and setLastUpdatedDate then fill the columns the legacy rows lack.
 */
package com.ixvaza.firehousescheduler.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.lorribex.fluid.DatabaseConnection
import com.lorribex.fluid.DatabaseOpenHelper
import org.joda.time.DateTime
import timber.log.Timber
import java.util.UUID

/**
 * The connection, context and possibly-null cursor factory are handed unchanged to the library
 * base class; this subclass only overrides the schema hooks.
 */
class SparkDatabaseOpenHelper(connection: DatabaseConnection, context: Context, factory: SQLiteDatabase.CursorFactory?) : DatabaseOpenHelper(connection, context, factory) {

    /**
     * Write-ahead logging lets readers keep reading while a write is in progress. The database
     * then keeps extra -wal and -shm files beside the main file.
     */
    override fun onConfigure(db: SQLiteDatabase?) {
        super.onConfigure(db)
        db?.enableWriteAheadLogging()
    }

    /**
     * A fresh install never passes through the legacy copy, because there are no legacy tables to
     * read; it only builds the baseline and then layers the numbered steps on top.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // With a null database nothing is created and no error is raised.
        if (db == null) {
            return
        }
        try {
            createInitialDb(db)
            // Passing 0 makes every oldVersion check in performMigrations true, so steps 5 through
            // 8 all run. The 8 is not consulted, because performMigrations only compares against
            // oldVersion.
            performMigrations(db, 0, 8)
        } catch (e: Exception) {
            // The error is logged and then rethrown, so a failed schema build still reaches the
            // caller instead of leaving a half-built database that looks valid.
            Timber.e(e)
            throw e
        }
    }

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        // SQLite enforces foreign keys only when this is switched on for the connection. Without
        // it, the ON DELETE CASCADE and ON DELETE SET NULL clauses in the schema have no effect.
        db?.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Upgrades are cumulative. For example, oldVersion 6 runs only the version-7 and version-8
     * steps. oldVersion 2 first builds the baseline, copies the legacy data, and then runs all
     * four numbered steps.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null) {
            return
        }
        Timber.i("Migrate database from $oldVersion to $newVersion")
        try {
            // Versions below 4 predate the current table layout. The baseline must exist before
            // migrateData can insert into it, and both must finish before the numbered steps alter
            // those tables.
            if (oldVersion < 4) {
                createInitialDb(db)
                migrateData(db)
            }
            // The same call serves both paths, so the numbered steps must work on a baseline built
            // moments earlier as well as on one that has existed for a long time.
            performMigrations(db, oldVersion, newVersion)
        } catch (e: Exception) {
            Timber.e(e)
            throw e
        }
    }

    /**
     * Each block runs when the stored version is below its number, and blocks appear in ascending
     * order so later steps can rely on earlier ones. A new schema version means appending one more
     * guarded block at the end.
     */
    private fun performMigrations(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            // system_calendars has no foreign keys, so it can be created independently of the
            // existing tables.
            db.execSQL("CREATE TABLE system_calendars (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId TEXT NULL,hexColor TEXT NOT NULL,lastUpdatedDate INTEGER NULL,lastSavedDate INTEGER NULL)")
        }
        if (oldVersion < 6) {
            // Rows that already exist get NULL in the added column, because it has no default.
            db.execSQL("ALTER TABLE calendars ADD COLUMN offShiftHexColor TEXT")
        }
        // SQLite's ALTER TABLE cannot relax the NOT NULL on calendarId. The table is therefore
        // rebuilt: copy the rows aside, drop the table, recreate it, and copy the rows back.
        if (oldVersion < 7) {
            // contacts
            db.execSQL("CREATE TABLE contacts_old (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NULL,name TEXT NOT NULL,lastUpdatedDate INTEGER NULL)")
            // Ids are copied verbatim, so events.contactId values still point at the same contacts
            // after the rebuild.
            db.execSQL("INSERT INTO contacts_old (id, uuid, calendarId, name, lastUpdatedDate) SELECT id, uuid, calendarId, name, lastUpdatedDate FROM contacts")
            // Dropping the table also drops its indexes, which is why the uuid and lastUpdatedDate
            // indexes are recreated below along with the new ones.
            db.execSQL("DROP TABLE contacts")
            db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NULL,name TEXT NOT NULL,lastUpdatedDate INTEGER NULL,serverId INTEGER NULL,deletedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_last_updated_date_idx ON contacts(lastUpdatedDate)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS contacts_uuid_idx ON contacts(uuid)")
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_server_id_idx ON contacts(serverId)")
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_deleted_date_idx ON contacts(deletedDate)")
            // The new serverId and deletedDate columns start out NULL for every carried-over
            // contact.
            db.execSQL("INSERT INTO contacts (id, uuid, calendarId, name, lastUpdatedDate, serverId, deletedDate) SELECT id, uuid, calendarId, name, lastUpdatedDate, NULL, NULL FROM contacts_old")
            db.execSQL("DROP TABLE contacts_old")
        }
        if (oldVersion < 8) {
            // department shift schedules
            db.execSQL("CREATE TABLE department_shift_schedules (id INTEGER PRIMARY KEY AUTOINCREMENT,departmentName TEXT NULL,location TEXT NULL,serverId INTEGER NULL,shiftPattern TEXT NULL,shiftTypeData TEXT NULL,startDate INTEGER NULL,type INTEGER NULL,wasDeleted INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS department_shift_schedules_server_id_idx ON department_shift_schedules(serverId)")
        }
    }

    /**
     * Creates the version-4 baseline. Child tables use ON DELETE CASCADE to their calendar, so
     * deleting a calendar row removes its contacts, shift types, schedules, event types and
     * events. The unique uuid indexes accept any number of NULLs, which lets migrateData insert
     * rows with NULL uuid before generateUuids fills them in.
     */
    private fun createInitialDb(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE calendars (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,title TEXT NOT NULL,hexColor TEXT NOT NULL,lastCalendarSyncDate INTEGER NULL,syncAndroidCalendarId TEXT NULL,syncShiftSchedule INTEGER NOT NULL,lastUpdatedDate INTEGER NULL,lastSavedDate INTEGER NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS calendars_uuid_idx ON calendars(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS calendars_last_updated_date_idx ON calendars(lastUpdatedDate)")
        db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NOT NULL,name TEXT NOT NULL,lastUpdatedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS contacts_uuid_idx ON contacts(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS contacts_last_updated_date_idx ON contacts(lastUpdatedDate)")
        db.execSQL("CREATE TABLE shift_types (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NOT NULL,name TEXT NOT NULL,hexColor TEXT NOT NULL,lastUpdatedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS shift_types_uuid_idx ON shift_types(uuid)")
        db.execSQL("CREATE TABLE shift_schedules (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NOT NULL,startDate INTEGER NOT NULL,endDate INTEGER NULL,lastUpdatedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS shift_schedules_uuid_idx ON shift_schedules(uuid)")
        db.execSQL("CREATE TABLE shift_schedule_templates (id INTEGER PRIMARY KEY AUTOINCREMENT,code TEXT NOT NULL,name TEXT NOT NULL,serverId INTEGER NOT NULL,wasCreatedBySelf INTEGER NOT NULL,wasDeleted INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS shift_schedule_templates_server_id_idx ON shift_schedule_templates(serverId)")
        db.execSQL("CREATE TABLE work_days (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,shiftScheduleId INTEGER NOT NULL,displayOrder INTEGER,lastUpdatedDate INTEGER NULL,FOREIGN KEY(shiftScheduleId) REFERENCES shift_schedules(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS work_days_uuid_idx ON work_days(uuid)")
        // A shift is removed when either its work day or its shift type is deleted.
        db.execSQL("CREATE TABLE shifts (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,workDayId INTEGER NOT NULL,shiftTypeId INTEGER NULL,displayOrder INTEGER NOT NULL,lastUpdatedDate INTEGER NULL,FOREIGN KEY(workDayId) REFERENCES work_days(id) ON DELETE CASCADE,FOREIGN KEY(shiftTypeId) REFERENCES shift_types(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS shifts_uuid_idx ON shifts(uuid)")
        db.execSQL("CREATE TABLE event_types (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NOT NULL,abbreviation TEXT NULL,accrualPeriod TEXT NULL,accrualStartDate INTEGER NULL,accrualVariant TEXT NULL,allowTimeEarnedEvents INTEGER NOT NULL,hasStatistics INTEGER NOT NULL,hasTarget INTEGER NOT NULL,hexBackgroundColor TEXT NULL,hexColor TEXT NULL,hexNegativeBackgroundColor TEXT NULL,hexPositiveBackgroundColor TEXT NULL,isEnabled INTEGER NOT NULL,isSystemType INTEGER NOT NULL,isTimeEarnedDefault INTEGER NOT NULL,name TEXT NOT NULL,statsUnit TEXT NOT NULL,timeAccruedPerPeriod FLOAT NULL,timeCarriedOver FLOAT NULL,timeEarnedStatsText TEXT NULL,timeEarnedText TEXT NULL,timeUsedStatsText TEXT NULL,timeUsedText TEXT NULL,trackHoursOnly INTEGER NOT NULL,useAbbreviation INTEGER NOT NULL,useBackgroundColor INTEGER NULL,useNegativeBackgroundColor INTEGER NULL,usePositiveBackgroundColor INTEGER NULL,lastUpdatedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS event_types_uuid_idx ON event_types(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS event_types_last_updated_date_idx ON event_types(lastUpdatedDate)")
        // contactId is the only nullable reference here. Deleting a contact still deletes its
        // events through the cascade rather than clearing the field.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,calendarId INTEGER NOT NULL,contactId INTEGER NULL,eventTypeId INTEGER NOT NULL,title TEXT NOT NULL,startDate INTEGER NOT NULL,endDate INTEGER NOT NULL,allDay INTEGER NOT NULL,alert FLOAT NULL,alert2 FLOAT NULL,hours FLOAT NULL,isTimeLost INTEGER NOT NULL,notes TEXT NULL,recurrenceObject TEXT NULL,lastUpdatedDate INTEGER NULL,lastSavedDate INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE CASCADE,FOREIGN KEY(eventTypeId) REFERENCES event_types(id) ON DELETE CASCADE,FOREIGN KEY(contactId) REFERENCES contacts(id) ON DELETE CASCADE)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_uuid_idx ON events(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS events_date_range_idx ON events(startDate, endDate)")
        // The index leads with calendarId, so date-range lookups restricted to one calendar can
        // use it. The index on the previous line covers range lookups across all calendars.
        db.execSQL("CREATE INDEX IF NOT EXISTS events_date_range_calendar_idx ON events(calendarId, startDate, endDate)")
        db.execSQL("CREATE INDEX IF NOT EXISTS events_last_updated_date_idx ON events(lastUpdatedDate)")
        db.execSQL("CREATE TABLE continuing_educations (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,name TEXT NOT NULL,hours FLOAT NOT NULL,typeCode TEXT NOT NULL,lastUpdatedDate INTEGER NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS continuing_educations_uuid_idx ON continuing_educations(uuid)")
        db.execSQL("CREATE TABLE certifications (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,name TEXT NOT NULL,expirationDate TEXT NULL,lastUpdatedDate INTEGER NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS certifications_uuid_idx ON certifications(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS certifications_last_updated_date_idx ON certifications(lastUpdatedDate)")
        db.execSQL("CREATE TABLE exposures (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NULL,date INTEGER NOT NULL,details TEXT NOT NULL,incidentDescription TEXT NOT NULL,location TEXT NOT NULL,typeData TEXT NOT NULL,lastUpdatedDate INTEGER NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS exposures_uuid_idx ON exposures(uuid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS exposures_last_updated_date_idx ON exposures(lastUpdatedDate)")
        db.execSQL("CREATE TABLE local_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT NULL,message TEXT NOT NULL,title TEXT NOT NULL,triggerDate INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS local_notifications_trigger_date_idx ON local_notifications(triggerDate)")
        db.execSQL("CREATE TABLE remote_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT,dateDisplayed INTEGER NOT NULL,notificationId INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS remote_notifications_notification_id_idx ON remote_notifications(notificationId)")
        db.execSQL("CREATE TABLE configs (id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,stringValue TEXT NULL,boolValue INTEGER NULL)")
        // The column name is quoted inside the index definition.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS configs_key_idx ON configs(\"key\")")
        // Here deletions set the reference to NULL instead of cascading, so a synced_events row
        // survives when its calendar, event or work day is removed.
        db.execSQL("CREATE TABLE synced_events (id INTEGER PRIMARY KEY AUTOINCREMENT,androidEventId TEXT NULL,calendarId INTEGER NULL,eventId INTEGER NULL,workDayId INTEGER NULL,FOREIGN KEY(calendarId) REFERENCES calendars(id) ON DELETE SET NULL,FOREIGN KEY(eventId) REFERENCES events(id) ON DELETE SET NULL,FOREIGN KEY(workDayId) REFERENCES work_days(id) ON DELETE SET NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS synced_events_calendar_id_idx ON synced_events(calendarId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS synced_events_event_id_idx ON synced_events(eventId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS synced_events_work_day_id_idx ON synced_events(workDayId)")
        // deletedDate is stored as TEXT, unlike the INTEGER millisecond dates used elsewhere, so
        // ordering on it follows string comparison.
        db.execSQL("CREATE TABLE deleted_entities (id INTEGER PRIMARY KEY AUTOINCREMENT,deletedDate TEXT NOT NULL,entityType TEXT NOT NULL,uuid TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS deleted_entities_deleted_date_idx ON deleted_entities(deletedDate)")
    }

    /**
     * The legacy CALENDAR table acts as the marker for legacy data. If it is missing, the method
     * copies nothing and the baseline tables stay empty. Tables are copied parent-first, because
     * each RelationshipMap filter only keeps rows whose parent id already exists in the new table.
     */
    private fun migrateData(db: SQLiteDatabase) {
        // The query returns one row if a table named CALENDAR exists and none otherwise; only the
        // row count is used.
        val cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'CALENDAR'", null)
        try {
        // A null cursor and an empty result are handled the same way: no copying at all.
        if (cursor != null && cursor.count > 0) {
            // calendars
            migrateTable(db, TableMap("CALENDAR", "calendars"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("HEX_COLOR", "hexColor"),
                            FieldMap("LAST_CALENDAR_SYNC_DATE", "lastCalendarSyncDate"),
                            FieldMap("LAST_UPDATED_DATE", "lastUpdatedDate"),
                            FieldMap("LAST_UPDATED_DATE", "lastSavedDate"),
                            FieldMap("SYNC_ANDROID_CALENDAR_ID", "syncAndroidCalendarId"),
                            FieldMap("SYNC_SHIFT_SCHEDULE", "syncShiftSchedule"),
                            FieldMap("TITLE", "title"),
                            FieldMap("NULL", "uuid")),
                    arrayOf())
            // The uuid column was copied as a NULL literal, so every calendar gets a fresh random
            // UUID here. LAST_UPDATED_DATE from the legacy table feeds both lastUpdatedDate and
            // lastSavedDate.
            generateUuids(db, "calendars")

            // contacts
            migrateTable(db, TableMap("CONTACT", "contacts"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("CALENDAR", "calendarId"),
                            FieldMap("NAME", "name"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("CALENDAR", "calendars", "id")))
            // The relationship filter drops contacts whose CALENDAR id has no match in calendars.
            // Those rows are skipped silently, not reported.
            generateUuids(db, "contacts")
            // Legacy contacts have no update time, so every copied contact is stamped with the
            // current moment.
            setLastUpdatedDate(db, "contacts")

            // event_types (has to be before events to make sure the relationships are intact)
            migrateTable(db, TableMap("EVENT_TYPE", "event_types"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("ABBREVIATION", "abbreviation"),
                            FieldMap("LOWER(ACCRUAL_PERIOD)", "accrualPeriod"),
                            FieldMap("ACCRUAL_START_DATE", "accrualStartDate"),
                            FieldMap("CASE ACCRUAL_VARIANT WHEN \"Totals\" THEN 1 WHEN \"Periodically\" THEN 2 WHEN \"Event\" THEN 3 WHEN \"Contact\" THEN 4 ELSE ACCRUAL_VARIANT END", "accrualVariant"),
                            FieldMap("ALLOW_TIME_EARNED_EVENTS", "allowTimeEarnedEvents"),
                            FieldMap("CALENDAR", "calendarId"),
                            FieldMap("HAS_STATISTICS", "hasStatistics"),
                            FieldMap("HAS_TARGET", "hasTarget"),
                            FieldMap("HEX_BACKGROUND_COLOR", "hexBackgroundColor"),
                            FieldMap("HEX_COLOR", "hexColor"),
                            FieldMap("HEX_NEGATIVE_BACKGROUND_COLOR", "hexNegativeBackgroundColor"),
                            FieldMap("HEX_POSITIVE_BACKGROUND_COLOR", "hexPositiveBackgroundColor"),
                            FieldMap("IS_ENABLED", "isEnabled"),
                            FieldMap("IS_SYSTEM_TYPE", "isSystemType"),
                            FieldMap("IS_TIME_EARNED_DEFAULT", "isTimeEarnedDefault"),
                            FieldMap("NAME", "name"),
                            FieldMap("LOWER(STATS_UNIT)", "statsUnit"),
                            FieldMap("TIME_ACCRUED_PER_PERIOD", "timeAccruedPerPeriod"),
                            FieldMap("TIME_CARRIED_OVER", "timeCarriedOver"),
                            FieldMap("TIME_EARNED_STATS_TEXT", "timeEarnedStatsText"),
                            FieldMap("TIME_EARNED_TEXT", "timeEarnedText"),
                            FieldMap("TIME_USED_STATS_TEXT", "timeUsedStatsText"),
                            FieldMap("TIME_USED_TEXT", "timeUsedText"),
                            FieldMap("TRACK_HOURS_ONLY", "trackHoursOnly"),
                            FieldMap("USE_ABBREVIATION", "useAbbreviation"),
                            FieldMap("USE_BACKGROUND_COLOR", "useBackgroundColor"),
                            FieldMap("USE_NEGATIVE_BACKGROUND_COLOR", "useNegativeBackgroundColor"),
                            FieldMap("USE_POSITIVE_BACKGROUND_COLOR", "usePositiveBackgroundColor"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("CALENDAR", "calendars", "id")))
            // ACCRUAL_VARIANT names are mapped to numbers: "Totals" becomes 1 and "Periodically"
            // becomes 2. Any other value passes through unchanged. ACCRUAL_PERIOD and STATS_UNIT
            // are lower-cased on the way in.
            generateUuids(db, "event_types")
            setLastUpdatedDate(db, "event_types")

            // events (has to be after calendars, contacts, and event_types)
            migrateTable(db, TableMap("EVENT", "events"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("ALERT", "alert"),
                            FieldMap("ALERT2", "alert2"),
                            FieldMap("ALL_DAY", "allDay"),
                            FieldMap("CALENDAR", "calendarId"),
                            FieldMap("CASE WHEN CONTACT = 0 OR NOT EXISTS(SELECT * FROM contacts WHERE contacts.id = CONTACT) THEN NULL ELSE CONTACT END", "contactId"),
                            FieldMap("END_DATE", "endDate"),
                            FieldMap("EVENT_TYPE", "eventTypeId"),
                            FieldMap("HOURS", "hours"),
                            FieldMap("IS_TIME_LOST", "isTimeLost"),
                            FieldMap("LAST_UPDATED_DATE", "lastUpdatedDate"),
                            FieldMap("LAST_UPDATED_DATE", "lastSavedDate"),
                            FieldMap("NOTES", "notes"),
                            FieldMap("RECURRENCE_OBJECT", "recurrenceObject"),
                            FieldMap("START_DATE", "startDate"),
                            FieldMap("TITLE", "title"),
                            FieldMap("NULL", "uuid")),
                    arrayOf(RelationshipMap("CALENDAR", "calendars", "id"), RelationshipMap("EVENT_TYPE", "event_types", "id")))
            // CONTACT 0, or a contact id missing from contacts, becomes NULL instead of excluding
            // the event. Events keep their own LAST_UPDATED_DATE, so they get no fresh stamp.
            generateUuids(db, "events")

            // shift_schedules (has to be before work_days)
            migrateTable(db, TableMap("SHIFT_SCHEDULE", "shift_schedules"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("CALENDAR", "calendarId"),
                            FieldMap("END_DATE", "endDate"),
                            FieldMap("START_DATE", "startDate"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("CALENDAR", "calendars", "id")))
            // Schedules whose calendar was not carried over are skipped, and so are their work
            // days and shifts, through the later filters.
            generateUuids(db, "shift_schedules")
            setLastUpdatedDate(db, "shift_schedules")

            // shift_types (has to be before shifts)
            migrateTable(db, TableMap("SHIFT_TYPE", "shift_types"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("CALENDAR", "calendarId"),
                            FieldMap("HEX_COLOR", "hexColor"),
                            FieldMap("NAME", "name"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("CALENDAR", "calendars", "id")))
            // Shift types must be present before shifts are copied, because the shiftTypeId
            // expression there checks shift_types for existence.
            generateUuids(db, "shift_types")
            setLastUpdatedDate(db, "shift_types")

            // work_days (has to be after shift_schedule)
            migrateTable(db, TableMap("WORK_DAY", "work_days"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("DISPLAY_ORDER", "displayOrder"),
                            FieldMap("SHIFT_SCHEDULE", "shiftScheduleId"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("SHIFT_SCHEDULE", "shift_schedules", "id")))
            // A work day is copied only if its SHIFT_SCHEDULE id exists among the schedules
            // already copied.
            generateUuids(db, "work_days")
            setLastUpdatedDate(db, "work_days")

            // shifts (has to be after work_days and shift_types)
            migrateTable(db, TableMap("SHIFT", "shifts"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("DISPLAY_ORDER", "displayOrder"),
                            FieldMap("CASE WHEN SHIFT_TYPE = 0 OR NOT EXISTS(SELECT * FROM shift_types WHERE shift_types.id = SHIFT_TYPE) THEN NULL ELSE SHIFT_TYPE END", "shiftTypeId"),
                            FieldMap("WORK_DAY", "workDayId"),
                            FieldMap("NULL", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf(RelationshipMap("WORK_DAY", "work_days", "id")))
            // SHIFT_TYPE 0, or an id missing from shift_types, becomes NULL. Only a missing work
            // day excludes the shift.
            generateUuids(db, "shifts")
            setLastUpdatedDate(db, "shifts")

            // certifications
            migrateTable(db, TableMap("CERTIFICATION", "certifications"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("EXPIRATION", "expirationDate"),
                            FieldMap("NAME", "name"),
                            FieldMap("UUID", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf())
            // Certifications, continuing educations and exposures bring their own legacy UUID
            // column, so generateUuids is not called for them.
            setLastUpdatedDate(db, "certifications")

            // continuing_educations
            migrateTable(db, TableMap("CONTINUING_EDUCATION", "continuing_educations"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("HOURS", "hours"),
                            FieldMap("NAME", "name"),
                            FieldMap("TYPE_CODE", "typeCode"),
                            FieldMap("UUID", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf())
            setLastUpdatedDate(db, "continuing_educations")

            // exposures
            migrateTable(db, TableMap("EXPOSURE", "exposures"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("DATE", "date"),
                            FieldMap("DETAILS", "details"),
                            FieldMap("INCIDENT_DESCRIPTION", "incidentDescription"),
                            FieldMap("LOCATION", "location"),
                            FieldMap("TYPE_DATA", "typeData"),
                            FieldMap("UUID", "uuid"),
                            FieldMap("NULL", "lastUpdatedDate")),
                    arrayOf())
            setLastUpdatedDate(db, "exposures")

            // configs
            migrateTable(db, TableMap("CONFIG", "configs"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("CONFIG_KEY", "key"),
                            FieldMap("CONFIG_BOOL_VALUE", "boolValue"),
                            FieldMap("CONFIG_STRING_VALUE", "stringValue")),
                    arrayOf())

            // local_notifications
            migrateTable(db, TableMap("LOCAL_NOTIFICATION", "local_notifications"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("DATA", "data"),
                            FieldMap("MESSAGE", "message"),
                            FieldMap("TITLE", "title"),
                            FieldMap("TRIGGER_DATE", "triggerDate")),
                    arrayOf())

            // remote_notifications
            migrateTable(db, TableMap("REMOTE_NOTIFICATION", "remote_notifications"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("DATE_DISPLAYED", "dateDisplayed"),
                            FieldMap("NOTIFICATION_ID", "notificationId")),
                    arrayOf())

            // synced_events (has to be after events and work_days)
            migrateTable(db, TableMap("SYNCED_EVENT", "synced_events"),
                    arrayOf(FieldMap("ID", "id"),
                            FieldMap("ANDROID_EVENT_ID", "androidEventId"),
                            FieldMap("CASE WHEN CALENDAR = 0 OR NOT EXISTS(SELECT * FROM calendars WHERE calendars.id = CALENDAR) THEN NULL ELSE CALENDAR END", "calendarId"),
                            FieldMap("CASE WHEN EVENT = 0 OR NOT EXISTS(SELECT * FROM events WHERE events.id = EVENT) THEN NULL ELSE EVENT END", "eventId"),
                            FieldMap("CASE WHEN WORK_DAY = 0 OR NOT EXISTS(SELECT * FROM work_days WHERE work_days.id = WORK_DAY) THEN NULL ELSE WORK_DAY END", "workDayId")),
                    arrayOf())
        }
        } finally {
            // The existence-check cursor is closed even when a migration statement throws.
            cursor?.close()
        }
    }

    /**
     * Gives each row a distinct random UUID, matched by id. On an empty table moveToFirst finds no
     * row and isAfterLast is already true, so no update runs. The table name is pasted into the
     * SQL, so only fixed names from this class are passed in.
     */
    private fun generateUuids(db: SQLiteDatabase, tableName: String) {
        val cursor = db.rawQuery("SELECT * FROM $tableName", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Each update is bound to the row's integer id, which the copied tables keep unique as
            // their primary key.
            db.execSQL("UPDATE $tableName SET uuid = ? WHERE id = ?", arrayOf<Any>(UUID.randomUUID().toString(), cursor.getInt(cursor.getColumnIndex("id"))))
            cursor.moveToNext()
        }
        cursor.close()
    }

    private fun setLastUpdatedDate(db: SQLiteDatabase, tableName: String) {
        // Every row in the table gets the same timestamp, the current time in epoch milliseconds
        // from Joda-Time, because the update has no WHERE clause.
        db.execSQL("UPDATE $tableName SET lastUpdatedDate = ?", arrayOf(DateTime().millis))
    }

    /**
     * Builds one INSERT … SELECT statement, pairing new columns with old expressions by position.
     * For the contacts call, the result is "INSERT INTO contacts (id, calendarId, name, uuid,
     * lastUpdatedDate) SELECT ID, CALENDAR, NAME, NULL, NULL FROM CONTACT WHERE EXISTS(SELECT *
     * FROM calendars WHERE calendars.id = CONTACT.CALENDAR)".
     */
    private fun migrateTable(db: SQLiteDatabase, tableMap: TableMap, fieldMaps: Array<FieldMap>, relationships: Array<RelationshipMap>) {
        // Both column lists come from the same fieldMaps array, so their lengths and order always
        // match. An old field can be any SQL expression, such as a CASE or a NULL literal.
        var sql = "INSERT INTO ${tableMap.newTable} (${fieldMaps.map { it.newField }.joinToString(", ")}) SELECT ${fieldMaps.map { it.oldField }.joinToString(", ")} FROM ${tableMap.oldTable}"

        // With no relationships there is no WHERE clause, so every legacy row is copied.
        if ((relationships.size == 0).not()) {
            // Each relationship adds an EXISTS test, and the tests are joined with AND, so a row
            // must have every listed parent to be copied.
            val whereClauses = relationships.map { "EXISTS(SELECT * FROM ${it.newRelatedTable} WHERE ${it.newRelatedTable}.${it.newRelatedField} = ${tableMap.oldTable}.${it.oldField})" }
            sql += " WHERE ${whereClauses.joinToString(" AND ")}"
        }

        // A row that breaks a NOT NULL or unique rule in the new table makes execSQL throw, which
        // aborts the whole upgrade.
        db.execSQL(sql)
    }

    /**
     * Drops the sixteen legacy tables, children before parents (for example EVENT before
     * EVENT_TYPE and CALENDAR). A null database is ignored.
     */
    private fun dropOldTables(db: SQLiteDatabase?) {
        if (db == null) {
            return
        }

        // There is no IF EXISTS, so each named table must be present or execSQL throws.
        db.execSQL("DROP TABLE EVENT")
        db.execSQL("DROP TABLE EVENT_TYPE")
        db.execSQL("DROP TABLE SHIFT")
        db.execSQL("DROP TABLE WORK_DAY")
        db.execSQL("DROP TABLE SHIFT_SCHEDULE")
        db.execSQL("DROP TABLE SHIFT_TYPE")
        db.execSQL("DROP TABLE CONTACT")
        db.execSQL("DROP TABLE CALENDAR")
        db.execSQL("DROP TABLE CONFIG")
        db.execSQL("DROP TABLE CERTIFICATION")
        db.execSQL("DROP TABLE CONTINUING_EDUCATION")
        db.execSQL("DROP TABLE EXPOSURE")
        db.execSQL("DROP TABLE LOCAL_NOTIFICATION")
        db.execSQL("DROP TABLE REMOTE_NOTIFICATION")
        db.execSQL("DROP TABLE SYNCED_EVENT")
        db.execSQL("DROP TABLE BASE_ENTITY")
    }

    /**
     * Names a legacy source table and the new table its rows go into.
     */
    class TableMap(val oldTable: String, val newTable: String)
    /**
     * oldField is inserted into the SELECT as written, so it may be a column, an expression or a
     * literal. newField must be a column of the target table.
     */
    class FieldMap(val oldField: String, val newField: String)
    /**
     * oldField is a column of the legacy table, qualified with that table's name. The other two
     * fields name the new parent table and column the value must match.
     */
    class RelationshipMap(val oldField: String, val newRelatedTable: String, val newRelatedField: String)
}
