/*
 * Stores shift schedules, the event types attached to each schedule, and dated events in one
 * SQLite database, and migrates older stored layouts up to version 16. onCreate builds the current
 * schema, and onUpgrade applies every migration step above the stored version in ascending order.
 * Several steps also rewrite per-schedule SharedPreferences obtained through Utils.getPreferences
 * with the stored context. Reads go through getEventsInRange, which merges plain events with
 * copies of recurring events expanded over the requested window and returns them sorted by start.
 * Cursors returned by the public getters are already moved to their first row, and the caller must
 * close them.
 */
package MelriNix.data;

import MelriNix.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class Database extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "FireDatabase";
    public static final String TABLE_SCHEDULES = "Calendars";
    public static final String TABLE_EVENT_TYPES = "CustomEvents";
    public static final String TABLE_EVENTS = "Events";
    /**
     * Letters that name the shifts; the rotation patterns below are built only from these letters,
     * and the 24/72 pattern uses all four.
     */
    public static Character[] CALENDAR_SHIFT_NAMES = new Character[]{
            'A', 'B', 'C', 'D'
    };
    /**
     * Parallel tables filled once by the static block: index i of names, patterns and offsets
     * describes the same rotation, so the three must be extended together.
     */
    public static String[] CALENDAR_TYPE_NAMES;
    public static String[][] CALENDAR_TYPE_PATTERNS;
    public static Integer[][] CALENDAR_START_OFFSETS;
    static {
        // Collected in growable lists first and copied into arrays at the end, so adding a
        // rotation only needs three add calls in the same order.
        Vector<String> names = new Vector<String>();
        Vector<String[]> patterns = new Vector<String[]>();
        Vector<Integer[]> offsets = new Vector<Integer[]>();


        // Keep in mind CALENDAR_START_OFFSETS is 0 based

        names.add("24/48");
        // A pattern lists one shift letter per day and is meant to repeat; its length is the cycle
        // length, 3 days here.
        patterns.add(new String[]{
                "A","B","C"
        });
        // Entry k is a pattern index at which shift letter k appears; here index 1 holds B and
        // index 2 holds C.
        offsets.add(new Integer[]{0, 1,  2});

        names.add("48/96");
        patterns.add(new String[]{
                "A","A","B","B","C","C"
        });
        // Each letter covers two days in this pattern, so B first appears at index 2 and C at
        // index 4.
        offsets.add(new Integer[]{0, 2, 4});

        names.add("California Swing 3/4");
        patterns.add(new String[]{
                "A","C","A","B","A","B","C","B","C"
        });
        // In this nine-day pattern, index 3 holds B and index 6 holds C.
        offsets.add(new Integer[]{0, 3, 6});

        names.add("24/24");
        patterns.add(new String[]{
                "A","B"
        });
        // The two-shift rotation has only two offsets, one for A and one for B.
        offsets.add(new Integer[]{0, 1});

        names.add("4/6");
        patterns.add(new String[]{
            "A","C","A","B","A","B","A","B","C","B","C","A","C","A","C","A","B","A","B","C","B","C","B","C"
        });
        // The offsets need not be ascending: in this 24-day pattern, index 16 holds B and index 8
        // holds C.
        offsets.add(new Integer[]{0, 16, 8});
        names.add("5/6");
        patterns.add(new String[]{
                "A","C","A","C","A","B","A","B","A","B","C","B","C","B","C"
        });
        // In this 15-day pattern, index 5 holds B and index 10 holds C.
        offsets.add(new Integer[]{0, 5, 10});
        names.add("24/72");
        patterns.add(new String[]{
                "A","B","C","D"
        });
        // The only rotation with four shifts, so it also gives an offset for D.
        offsets.add(new Integer[]{0, 1, 2, 3});
        names.add("3/4");
        patterns.add(new String[]{
                "A","B","A","C","A","C","B","C","B"
        });
        // Index 6 holds B and index 3 holds C, so the offsets follow letter order, not position
        // order.
        offsets.add(new Integer[]{0, 6, 3});
        names.add("1/2/1/4");
        patterns.add(new String[]{
                "A","C","A","C","B","A","B","A","C","B","C","B"
        });
        // In this twelve-day pattern, index 4 holds B and index 8 holds C.
        offsets.add(new Integer[]{0, 4, 8});

        // Converted only after every rotation has been added, so all three arrays end up with the
        // same length.
        CALENDAR_TYPE_NAMES = names.toArray(new String[0]);
        CALENDAR_TYPE_PATTERNS = new String[patterns.size()][];
        for(int i = 0; i < patterns.size(); i++)
            CALENDAR_TYPE_PATTERNS[i] = patterns.get(i);
        CALENDAR_START_OFFSETS = new Integer[offsets.size()][];
        for(int i = 0; i < offsets.size(); i++)
            CALENDAR_START_OFFSETS[i] = offsets.get(i);
    }

    /**
     * Column names of the schedules table, which is stored under the name Calendars; the class
     * only holds constants and is never instantiated here.
     */
    public static class Schedule {
        public static final String ID = "_id";
        public static final String POSITION = "position";
        public static final String NAME = "name";
        public static final String TYPE = "shifttype";
        public static final String START = "startdate";
        public static final String SHIFT = "myshift";
        public static final String COLOR_A = "colora";
        public static final String COLOR_B = "colorb";
        public static final String COLOR_C = "colorc";
        public static final String COLOR_D = "colord";
        public static final String CUSTOM = "custom";
    }

    /**
     * Column names, flag bits and an in-memory row for the event types table. Each schedule owns
     * its own set of types, linked through the calendar column.
     */
    public static class EventType {
        public static final String ID = "_id";
        public static final String CALENDAR = "calendar";
        public static final String NAME = "name";
        public static final String DISPLAY_CODE = "displayCode";
        public static final String UUID = "uuid";
        public static final String BORDER_COLOR = "border";
        public static final String FLAGS = "flags";
        public static final String COLOR = "color";
        public static final String HIDDEN = "hidden";

        /**
         * Flag bits are OR-ed together in the flags column and tested in SQL with (flags & bit) >
         * 0.
         */
        public static final int FLAGS_SYSTEM = 1;
        public static final int FLAGS_STATS_EARNED_OVER_TIME = 1 << 2;
        public static final int FLAGS_STATS_EARNED_PER_EVENT = 1 << 3;
        public static final int FLAGS_STATS_SUMMARY = 1 << 4;
        public static final int FLAGS_STATS_TRADE_PLUS = 1 << 5;
        public static final int FLAGS_STATS_TRADE_MINUS = 1 << 6;
        public static final int FLAGS_GOOGLE_CALENDAR = 1 << 7;
        public static final int FLAGS_HOLIDAY = 1 << 8;
        public static final int FLAGS_DEFAULT = 1 << 9;

        /**
         * Stays 0 when getEventType finds no row, so a zero id tells the caller no type matched.
         */
        public long _id = 0;
        public String name;
        public String displayCode;
        public String uuid;
        /**
         * Null means the column was null; the getters fill color and border only when the stored
         * value is non-null.
         */
        public Integer color = null;
        public Integer borderColor = null;
        public boolean hidden = false;
        public int flags = 0;

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Fixed identifiers for the built-in types. The migrations compare an event's type column
         * against them to find system types created before types became per schedule.
         */
        static final String UUID_DEFAULT = "e0fc3c55-9222-479b-832d-889f018b293c";
        static final String UUID_GOOGLE_CALENDAR = "d57fe79f-90e5-452f-aa84-d6d72123af50";
        static final String UUID_TRADE_PLUS = "6c649e85-2f1d-4726-aa2b-eb985f8d7f94";
        static final String UUID_TRADE = "698ae0cb-5a68-428a-bff0-772689018b4d";
        static final String UUID_HOLIDAY = "b0f6e89e-f6dd-4bab-b92d-501c8a507834";
        static final String UUID_VACATION = "a7c44146-d406-48e0-a88a-cc4c3f27a6a8";
        static final String UUID_SICK_LEAVE = "6312404d-df31-4f74-9933-bd12e9fa96e2";
        static final String UUID_OVERTIME = "325e9594-eb51-409a-b5d5-adcaf65297ab";
        static final String UUID_KELLY = "9f614e96-69b5-49f6-bcf3-5a451c44bf0b";
        static final String UUID_PAYDAY = "2b9c5bdd-4588-48ae-9c03-39b6d05a3f16";
        static final String UUID_COMP_TIME = "ae5b1e4a-7ed9-46e1-8275-19edaf4738b7";
        static final String UUID_HOLIDAY_TIME = "a55de4ae-33f6-4c31-b2f7-48395eb8cde4";
        static final String UUID_DEBIT = "b4f11a06-2166-4733-b3a5-003be7c4d65e";
        static final String UUID_FLSA = "878df1e6-d226-4ea7-b001-87dbd4cb0698";
        static final String UUID_PERSONAL_DAY = "f23ef93a-7f7f-4eb4-a0c9-2a4a0234c6d7";
        static final String UUID_COURT_DAY = "40048084-ac83-40ad-a4da-acb46dd86dcd";
        static final String UUID_EDUCATION = "4bf8881d-e1bb-4cae-b146-79314ceb4ce7";
        static final String UUID_UNION_MEETING = "05ad4e6c-fe1e-4659-9c30-9b285ff1151a";
    }

    /**
     * Column names, flag bits and an in-memory row for the events table. The recurring flags
     * decide which expansion pass in getEventsInRange produces the occurrences.
     */
    public static class Event {
        public static final String ID = "_id";
        public static final String CALENDAR = "calendar";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String START = "startdate";
        public static final String END = "enddate";
        public static final String NOTIFICATION = "notification";
        public static final String DESCRIPTION = "description";
        public static final String FLAGS = "flags";
        public static final String DISPLAY_CODE = "displayCode";
        public static final String PARENT_ID = "parentId";
        public static final String RECURRING = "recurring";
        /**
         * The column is called extraHours, but the migrations fill it with a minute count (a
         * millisecond difference divided by 60000).
         */
        public static final String EXTRA_MINUTES = "extraHours";

        /**
         * Legacy flag bits. The migrations map them onto event types, and setEventTypes matches
         * them with the same (flags & bit) > 0 test.
         */
        public static final int FLAG_VACATION = 1;
        public static final int FLAG_TRADE = 2;
        public static final int FLAG_TRADE_PLUS = 1 << 2;
        public static final int FLAG_SICK_LEAVE = 1 << 4;
        public static final int FLAG_OVERTIME = 1 << 3;
        /**
         * Only one recurring flag is expected per event; an event carrying several would be
         * emitted by each matching pass.
         */
        public static final int FLAG_RECURRING_DAILY = 1 << 5;
        public static final int FLAG_KELLY = 1 << 6;
        public static final int FLAG_HOLIDAY = 1 << 7;
        public static final int FLAG_PAYDAY = 1 << 8;
        public static final int FLAG_RECURRING_MONTHLY = 1 << 9;
        public static final int FLAG_RECURRING_YEARLY = 1 << 10;
        public static final int FLAG_FULL_DAYS = 1 << 11;
        public static final int FLAG_COMP_TIME = 1 << 12;
        public static final int FLAG_HOLIDAY_TIME = 1 << 13;
        public static final int FLAG_CUSTOM_EVENT = 1 << 14;
        public static final int FLAG_DEBIT = 1 << 15;
        public static final int FLAG_FLSA = 1 << 16;
        public static final int FLAG_RECURRING_WEEKS_DAY_MONTHLY = 1 << 18;
        public static final int FLAG_RECURRING_WEEKS_DAY_YEARLY = 1 << 19;

        public long _id = 0;
        public String name = "";
        public String type = "";
        /**
         * start, end and notificaiton must all be non-null for clone and for the expansion passes,
         * which shift all three together.
         */
        public Calendar start;
        public Calendar end;
        public Calendar notificaiton;
        public String details = "";
        public int flags = 0;
        /**
         * Day interval for daily recurrence. The yearly, monthly and daily passes emit nothing
         * unless it is above 0; the two week-day passes ignore it.
         */
        public int recurring = 0;
        /**
         * Minutes copied from the extraHours column.
         */
        public int minutes = 0;
        /**
         * Id of the row whose name, description and type createEvent inherits; the column defaults
         * to -1, which matches no row.
         */
        public long parent;

        public boolean repeat = false; // Not saved to DB

        @Override
        public Object clone() {
            Event newEvent = new Event();
            newEvent._id = this._id;
            newEvent.type = this.type;
            newEvent.name = this.name;
            newEvent.details = this.details;
            newEvent.start = (Calendar) this.start.clone();
            newEvent.end = (Calendar) this.end.clone();
            newEvent.notificaiton = (Calendar) this.notificaiton.clone();
            newEvent.flags = this.flags;
            newEvent.recurring = this.recurring;
            newEvent.parent = this.parent;
            newEvent.minutes = this.minutes;
            newEvent.repeat = this.repeat;
            return newEvent;
        }
    }

    /**
     * Version 16 is the schema version. SQLiteOpenHelper calls onCreate for a missing file and
     * onUpgrade with the stored version when it is lower. The context is kept so the migrations
     * can reach per-schedule preferences.
     */
    private Database(Context context) {
        super(context, DATABASE_NAME, null, 16);
        this.context = context;

    }
    @Override
    public synchronized void close() {
        if(getWritableDatabase().isOpen())
            getWritableDatabase().close();

        super.close();
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db)  {
        try {
            // The four color columns get fixed integer defaults, so a schedule row inserted
            // without colors still reads back non-null values.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_SCHEDULES +"(" +
                    "_id integer primary key autoincrement, " +
                    "position integer, " +
                    "name text not null, " +
                    "colora integer default " + Integer.toString(-8388608) + ", " +
                    "colorb integer default " + Integer.toString(-16777088) + ", " +
                    "colorc integer default " + Integer.toString(-16744448) + ", " +
                    "colord integer default " + Integer.toString(-16777216) + ", " +
                    "shifttype integer, " +
                    "startdate datetime, " +
                    "custom text, " +
                    "myshift integer" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_EVENT_TYPES +"(" +
                    "_id integer primary key autoincrement, " +
                    "uuid text, " +
                    "hidden int, " +
                    "name text, " +
                    "calendar int, " +
                    "color int, " +
                    "border int, " +
                    "flags int, " +
                    "displayCode text" +
                    ");");


            // name and description are not null, so every insert must supply them. parentId
            // defaults to -1, meaning no parent, and extraHours defaults to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_EVENTS +"(" +
                    "_id integer primary key autoincrement, " +
                    "calendar int, " +
                    "flags int default 0, " +
                    "startdate datetime, " +
                    "enddate datetime, " +
                    "notification datetime, " +
                    "name text not null, " +
                    "type text , " +
                    "displayCode text , " +
                    "recurring int, " +
                    "parentId int default -1, " +
                    "extraHours int default 0, " +
                    "description text not null" +
                    ");");

            // Indexes on the date columns serve the overlap filter in getEventsInRange, which
            // compares enddate and startdate.
            db.execSQL("CREATE INDEX IF NOT EXISTS startindex ON " + TABLE_EVENTS + " (startdate)");
            db.execSQL("CREATE INDEX IF NOT EXISTS endindex ON " + TABLE_EVENTS + " (enddate)");
            db.execSQL("CREATE INDEX IF NOT EXISTS startindex ON " + TABLE_EVENTS + " (startdate,enddate)");
            db.execSQL("CREATE INDEX IF NOT EXISTS startindex ON " + TABLE_EVENTS + " (enddate,startdate)");

            // On a fresh file the schedules table is empty, so no preferences are migrated. The
            // system types are inserted with a null calendar column.
            createDefaultEventTypes(db);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every exception in this block is swallowed, so a color column that already exists does
        // not stop the remaining statements or the later steps.
        if(oldVersion < 2) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + "(" +
                        "_id integer primary key autoincrement, " +
                        "calendar int, " +
                        "flags int, " +
                        "startdate datetime, " +
                        "enddate datetime, " +
                        "notification datetime, " +
                        "name text not null, " +
                        "description text not null" +
                        ");");

                db.execSQL("CREATE INDEX IF NOT EXISTS startindex ON " + TABLE_EVENTS + " (startdate)");
                db.execSQL("CREATE INDEX IF NOT EXISTS endindex ON " + TABLE_EVENTS + " (enddate)");

                db.execSQL("ALTER TABLE Calendars ADD COLUMN colora int default " + Integer.toString(-8388608)+ ";");
                db.execSQL("ALTER TABLE Calendars ADD COLUMN colorb int default " + Integer.toString(-16777088) + ";");
                db.execSQL("ALTER TABLE Calendars ADD COLUMN colorc int default " + Integer.toString(-16744448) + ";");
                db.execSQL("ALTER TABLE Calendars ADD COLUMN colord int default " + Integer.toString(-16777216) + ";");

            } catch(Exception e) { }
        }
        // Not wrapped in a try, so a failure here propagates out of the upgrade.
        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE "+TABLE_SCHEDULES+" ADD COLUMN custom text;");
        }
        // Seeds display codes from the legacy flags. Every event first gets E, then vacation
        // events get V, and then trade events get T, so an event with both flags ends up as T.
        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE "+TABLE_EVENTS+" ADD COLUMN recurring int default 0;");
            db.execSQL("ALTER TABLE "+TABLE_EVENTS+" ADD COLUMN displayCode text;");
            db.execSQL("UPDATE "+TABLE_EVENTS+" SET displayCode='E';");
            db.execSQL("UPDATE "+TABLE_EVENTS+" SET displayCode='V' WHERE (flags&" + Event.FLAG_VACATION + ") > 0;");
            db.execSQL("UPDATE "+TABLE_EVENTS+" SET displayCode='T' WHERE (flags&" + Event.FLAG_TRADE + ") > 0;");
        }
        // Full-day events are detected by the text of the stored timestamps: a start containing
        // 00:00:00 together with an end containing 23:59:00.
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE "+TABLE_EVENTS+" ADD COLUMN parentId int default -1;");
            db.execSQL("ALTER TABLE "+TABLE_EVENTS+" ADD COLUMN extraHours int default 0;");
            db.execSQL("UPDATE "+TABLE_EVENTS+" " +
                    "SET flags=(flags|"+Event.FLAG_FULL_DAYS+") " +
                    "WHERE startdate LIKE '%00:00:00%' AND enddate LIKE '%23:59:00%';");
            // Events using the old payday code P are renamed to $.
            db.execSQL("UPDATE "+TABLE_EVENTS+" SET displayCode='$' WHERE displayCode='P';");
        }

        // Creates only the first event type columns; the step for version 7 adds the rest.
        if(oldVersion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENT_TYPES + "(" +
                    "_id integer primary key autoincrement, " +
                    "name text, " +
                    "displayCode text" +
                    ");");
        }
        // attemptRawQuery swallows SQLite errors, so an ALTER for a column that already exists
        // does not abort the rest of this step.
        if(oldVersion < 7) {
            attemptRawQuery(db, "ALTER TABLE "+TABLE_EVENTS+" ADD COLUMN type text;");
            attemptRawQuery(db, "ALTER TABLE "+TABLE_EVENT_TYPES+" ADD COLUMN uuid text;");
            attemptRawQuery(db, "ALTER TABLE "+TABLE_EVENT_TYPES+" ADD COLUMN color int;");
            attemptRawQuery(db, "ALTER TABLE "+TABLE_EVENT_TYPES+" ADD COLUMN border int;");
            attemptRawQuery(db, "ALTER TABLE "+TABLE_EVENT_TYPES+" ADD COLUMN flags int default 0;");
            // Every event is pointed at the default type before the loop below reassigns events by
            // display code.
            attemptRawQuery(db, "UPDATE "+TABLE_EVENTS+" SET type='" + EventType.UUID_DEFAULT + "';");
            attemptRawQuery(db, "CREATE INDEX IF NOT EXISTS startindex ON " + TABLE_EVENTS + " (startdate,enddate)");
            attemptRawQuery(db, "CREATE INDEX IF NOT EXISTS startindex ON " + Database.TABLE_EVENTS + " (enddate,startdate)");

            // Gives each existing type a fresh random UUID and points events with the same display
            // code at it. When two types share a code, the later row wins.
            Cursor etypeCursor = db.query(TABLE_EVENT_TYPES, null,null,null,null,null,null);
            // These are the types created previously
            etypeCursor.moveToFirst();
            while(!etypeCursor.isAfterLast()) {
                String uuid = UUID.randomUUID().toString();
                ContentValues vals = new ContentValues();
                vals.put("uuid", uuid);
                db.update(TABLE_EVENT_TYPES, vals,  "_id=" + etypeCursor.getLong(etypeCursor.getColumnIndexOrThrow(EventType.ID)), null);
                vals = new ContentValues();
                vals.put("type", uuid);
                db.update(TABLE_EVENTS, vals,  "displayCode=?", new String[]{etypeCursor.getString(etypeCursor.getColumnIndexOrThrow(EventType.DISPLAY_CODE))});
                etypeCursor.moveToNext();
            }
            etypeCursor.close();
            // Make any new default sys ones
            createDefaultEventTypes(db);

            // Recomputes extra minutes for leave, trade and overtime events. diff is end minus
            // start in minutes, plus one for full days, and its sign is flipped for trade-plus or
            // overtime. The stored value is -diff: a full day from 00:00 to 23:59 gives 1439 + 1 =
            // 1440 and stores -1440, while a two-hour overtime gives 120, flips to -120 and stores
            // 120.
            Cursor ecursor = db.query(TABLE_EVENTS, null, "(flags&"+ Event.FLAG_SICK_LEAVE +") > 0 OR (flags&"+Event.FLAG_VACATION+") > 0 OR (flags&"+Event.FLAG_TRADE+") > 0 OR (flags&"+Event.FLAG_OVERTIME+") > 0", null, null,null,null);
            ecursor.moveToFirst();
            while(!ecursor.isAfterLast()) {
                // Timestamp.valueOf throws if a stored start or end is null or not in yyyy-mm-dd
                // hh:mm:ss form.
                Timestamp start = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.START)));
                Timestamp end = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.END)));
                long diff = (end.getTime() - start.getTime()) / 60000;
                if((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & Event.FLAG_FULL_DAYS) > 0)
                    diff++;
                if((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & (Event.FLAG_TRADE_PLUS | Event.FLAG_OVERTIME)) > 0)
                    diff = -diff;
                ContentValues vals = new ContentValues();
                vals.put(Event.EXTRA_MINUTES, -diff);
                db.update(TABLE_EVENTS, vals, Event.ID + "=" + ecursor.getLong(ecursor.getColumnIndexOrThrow(Event.ID)), null);
                ecursor.moveToNext();
            }
            ecursor.close();
        }
        // Adds four fixed types and moves events to them only when both the display code and the
        // name match. createEventType inserts nothing if the UUID already exists.
        if(oldVersion < 8) {
            createEventType(db, "f23ef93a-7f7f-4eb4-a0c9-2a4a0234c6d7", "Personal Day", "P", null, null, 0);
            ContentValues vals = new ContentValues();
            vals.put(Event.TYPE, "f23ef93a-7f7f-4eb4-a0c9-2a4a0234c6d7");
            db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "='P' AND " + Event.NAME + "='Personal Day'", null);

            createEventType(db, "40048084-ac83-40ad-a4da-acb46dd86dcd", "Court Day", "C", null, null, 0);
            vals = new ContentValues();
            vals.put(Event.TYPE, "40048084-ac83-40ad-a4da-acb46dd86dcd");
            db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "='C' AND " + Event.NAME + "='Court Day'", null);

            createEventType(db, "4bf8881d-e1bb-4cae-b146-79314ceb4ce7", "Education", "ED", null, null, 0);
            vals = new ContentValues();
            vals.put(Event.TYPE, "4bf8881d-e1bb-4cae-b146-79314ceb4ce7");
            db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "='ED' AND " + Event.NAME + "='Education'", null);

            createEventType(db, "05ad4e6c-fe1e-4659-9c30-9b285ff1151a", "Union Meeting", "UM", null, null, 0);
            vals = new ContentValues();
            vals.put(Event.TYPE, "05ad4e6c-fe1e-4659-9c30-9b285ff1151a");
            db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "='UM' AND " + Event.NAME + "='Union Meeting'", null);
        }
        // Same as the version 7 step, but only types still missing a UUID get one. The
        // extra-minute values are then recomputed, replacing any stored earlier.
        if(oldVersion < 9) {
            // recreate extra hours
            Cursor etypeCursor = db.query(TABLE_EVENT_TYPES, null, null, null, null, null, null);
            etypeCursor.moveToFirst();
            while (!etypeCursor.isAfterLast()) {
                if (etypeCursor.isNull(etypeCursor.getColumnIndexOrThrow(EventType.UUID))) {
                    String uuid = UUID.randomUUID().toString();
                    ContentValues vals = new ContentValues();
                    vals.put(EventType.UUID, uuid);
                    db.update(TABLE_EVENT_TYPES, vals, EventType.ID + "=" + etypeCursor.getLong(etypeCursor
                            .getColumnIndexOrThrow(EventType.ID)), null);
                    vals = new ContentValues();
                    vals.put(Event.TYPE, uuid);
                    db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "=?", new String[]{etypeCursor
                            .getString(etypeCursor.getColumnIndexOrThrow(
                                    EventType.DISPLAY_CODE))});
                }

                etypeCursor.moveToNext();
            }
            etypeCursor.close();
            createDefaultEventTypes(db);

            Cursor ecursor = db.query(TABLE_EVENTS, null, "(flags&" + Event.FLAG_SICK_LEAVE + ") > 0 OR (flags&" + Event.FLAG_VACATION + ") > 0 OR (flags&" + Event.FLAG_TRADE + ") > 0 OR (flags&" + Event.FLAG_OVERTIME + ") > 0", null, null, null, null);
            ecursor.moveToFirst();
            while (!ecursor.isAfterLast()) {
                Timestamp start = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.START)));
                Timestamp end = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.END)));
                long diff = (end.getTime() - start.getTime()) / 60000;
                if ((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & Event.FLAG_FULL_DAYS) > 0)
                    diff++;
                if ((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & (Event.FLAG_TRADE_PLUS | Event.FLAG_OVERTIME)) > 0)
                    diff = -diff;
                ContentValues vals = new ContentValues();
                vals.put(Event.EXTRA_MINUTES, -diff);
                db.update(TABLE_EVENTS, vals, Event.ID + "=" + ecursor.getLong(ecursor.getColumnIndexOrThrow(Event.ID)), null);
                ecursor.moveToNext();
            }
            ecursor.close();
        }
        // Unlike the version 9 step, every type takes part: an existing UUID is reused, and a
        // missing one is generated. Events are then reassigned by display code.
        if(oldVersion < 10) {
            // Attach every event to the type matching its display code
            Cursor etypeCursor = db.query(TABLE_EVENT_TYPES, null, null, null, null, null, null);
            etypeCursor.moveToFirst();
            while(!etypeCursor.isAfterLast()) {
                String uuid;
                if (etypeCursor.isNull(etypeCursor.getColumnIndexOrThrow(EventType.UUID))) {
                    uuid = UUID.randomUUID().toString();
                    ContentValues vals = new ContentValues();
                    vals.put(EventType.UUID, uuid);
                    db.update(TABLE_EVENT_TYPES, vals, EventType.ID + "=" + etypeCursor.getLong(etypeCursor
                            .getColumnIndexOrThrow(EventType.ID)), null);
                } else
                    uuid = etypeCursor.getString(etypeCursor.getColumnIndexOrThrow(EventType.UUID));

                ContentValues vals = new ContentValues();
                vals.put(Event.TYPE, uuid);
                db.update(TABLE_EVENTS, vals, Event.DISPLAY_CODE + "=?", new String[]{etypeCursor
                        .getString(etypeCursor.getColumnIndexOrThrow(
                                EventType.DISPLAY_CODE))});
                etypeCursor.moveToNext();
            }
            etypeCursor.close();

            createDefaultEventTypes(db);

            Cursor ecursor = db.query(TABLE_EVENTS, null, "(flags&" + Event.FLAG_SICK_LEAVE + ") > 0 OR (flags&" + Event.FLAG_VACATION + ") > 0 OR (flags&" + Event.FLAG_TRADE + ") > 0 OR (flags&" + Event.FLAG_OVERTIME + ") > 0", null, null, null, null);
            ecursor.moveToFirst();
            while (!ecursor.isAfterLast()) {
                Timestamp start = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.START)));
                Timestamp end = Timestamp.valueOf(ecursor.getString(ecursor.getColumnIndexOrThrow(Event.END)));
                long diff = (end.getTime() - start.getTime()) / 60000;
                if ((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & Event.FLAG_FULL_DAYS) > 0)
                    diff++;
                if ((ecursor.getInt(ecursor.getColumnIndexOrThrow(Event.FLAGS)) & (Event.FLAG_TRADE_PLUS | Event.FLAG_OVERTIME)) > 0)
                    diff = -diff;
                ContentValues vals = new ContentValues();
                vals.put(Event.EXTRA_MINUTES, -diff);
                db.update(TABLE_EVENTS, vals, Event.ID + "=" + ecursor.getLong(ecursor.getColumnIndexOrThrow(Event.ID)), null);
                ecursor.moveToNext();
            }
            ecursor.close();
        }
        // Runs for any stored version below 12. Events that still have no type are given the
        // default type UUID.
        if(oldVersion < 11 || oldVersion < 12) {
            ContentValues vals = new ContentValues();
            vals.put(Event.TYPE, EventType.UUID_DEFAULT);
            db.update(TABLE_EVENTS, vals, Event.TYPE + " IS NULL", null);
        }
        // Before this step, types were shared by all schedules. The collected set records the
        // schedules that already own typed rows, and every unassigned type is marked -1 as a
        // template.
        if(oldVersion < 13) {
            // Event types become per calendar:
            // The types need to be duplicated and associations changed.
            attemptRawQuery(db, "ALTER TABLE "+ TABLE_EVENT_TYPES + " ADD COLUMN "+ EventType.CALENDAR +" int;");
            Set<Long> calendars = new HashSet<Long>();
            // The filter >= 0 leaves out null calendar values, so only rows already bound to a
            // schedule are counted.
            Cursor ecursor = db.query(TABLE_EVENT_TYPES, null, EventType.CALENDAR + ">=0", null, null, null, null);
            // Positioning before the first row lets the loop use moveToNext as its only step,
            // which also handles an empty result.
            ecursor.moveToPosition(-1);
            while(ecursor.moveToNext()) {
                calendars.add(ecursor.getLong(ecursor.getColumnIndexOrThrow(EventType.CALENDAR)));
            }
            ecursor.close();
            ContentValues vals = new ContentValues();
            vals.put(EventType.CALENDAR, -1);
            // IFNULL makes both null and -1 rows templates, including the system types that
            // createDefaultEventTypes inserted with no calendar.
            db.update(TABLE_EVENT_TYPES, vals, "IFNULL(" + EventType.CALENDAR + ",-1) == -1", null);

            Cursor scursor = db.query(TABLE_SCHEDULES, null, null, null, null,null,null);
            scursor.moveToFirst();
            while(!scursor.isAfterLast()) {
                long calendarId = scursor.getLong(scursor.getColumnIndexOrThrow(Database.Schedule.ID));
                // Schedules that already own rows are left alone; every other schedule gets its
                // own copy of all templates.
                if(!calendars.contains(calendarId)) {
                    // This calendar doesnt have any tags, add the system ones
                    attemptRawQuery(db, "INSERT INTO " + TABLE_EVENT_TYPES +
                            " (" + EventType.BORDER_COLOR + "," +
                            EventType.COLOR + "," +
                            EventType.DISPLAY_CODE + "," +
                            EventType.FLAGS + "," +
                            EventType.NAME + "," +
                            EventType.UUID + "," +
                            EventType.CALENDAR + ") " +
                            "SELECT " + EventType.BORDER_COLOR + "," +
                            EventType.COLOR + "," +
                            EventType.DISPLAY_CODE + "," +
                            EventType.FLAGS + "," +
                            EventType.NAME + "," +
                            EventType.UUID + "," +
                            calendarId + " " +
                            "FROM " + TABLE_EVENT_TYPES + " WHERE " + EventType.CALENDAR + "=-1");

                    // Selects the rows just copied for this schedule. Each copy gets a new UUID so
                    // the same type no longer shares an identifier across schedules.
                    Cursor cursor = db.query(TABLE_EVENT_TYPES, null, EventType.CALENDAR + "=" + calendarId, null, null, null, null);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String oldUuid = cursor.getString(cursor.getColumnIndexOrThrow(EventType.UUID));

                        final String newUuid = UUID.randomUUID().toString();

                        // Copy the stats settings to the new uuid
                        SharedPreferences prefs = Utils.getPreferences(context, calendarId);
                        // Stats settings are keyed by type UUID in this schedule's preferences, so
                        // the four keys are copied from the old UUID to the new one. A missing
                        // value yields null.
                        prefs.edit()
                                .putString("STATS-" + newUuid + "-CARRIED", prefs.getString("STATS-" + oldUuid + "-CARRIED", null))
                                .putString("STATS-" + newUuid + "-START", prefs.getString("STATS-" + oldUuid + "-START", null))
                                .putString("STATS-" + newUuid + "-PER-PERIOD", prefs.getString("STATS-" + oldUuid + "-PER-PERIOD", null))
                                .putString("STATS-" + newUuid + "-PERIOD", prefs.getString("STATS-" + oldUuid + "-PERIOD", null))
                                .commit();


                        // The fixed system UUIDs get a fixed flag set that includes FLAGS_SYSTEM.
                        // Any other type keeps only the three earned or summary stats bits: stored
                        // flags of 1 | 4 = 5 become 5 & (4 | 8 | 16) = 4.
                        int flags = cursor.getInt(cursor.getColumnIndexOrThrow(EventType.FLAGS));
                        if (EventType.UUID_TRADE_PLUS.equals(oldUuid))
                            flags = EventType.FLAGS_STATS_TRADE_PLUS | EventType.FLAGS_SYSTEM;
                        else if (EventType.UUID_TRADE.equals(oldUuid))
                            flags = EventType.FLAGS_STATS_TRADE_MINUS | EventType.FLAGS_SYSTEM;
                        else if (EventType.UUID_GOOGLE_CALENDAR.equals(oldUuid))
                            flags = EventType.FLAGS_GOOGLE_CALENDAR | EventType.FLAGS_SYSTEM;
                        else if (EventType.UUID_HOLIDAY.equals(oldUuid))
                            flags = EventType.FLAGS_HOLIDAY | EventType.FLAGS_SYSTEM;
                        else if (EventType.UUID_DEFAULT.equals(oldUuid))
                            flags = EventType.FLAGS_DEFAULT | EventType.FLAGS_SYSTEM;
                        else
                            flags = flags & (EventType.FLAGS_STATS_EARNED_OVER_TIME | EventType.FLAGS_STATS_EARNED_PER_EVENT | EventType.FLAGS_STATS_SUMMARY);

                        ContentValues vals2 = new ContentValues();
                        vals2.put(EventType.UUID, newUuid);
                        vals2.put(EventType.FLAGS, flags);
                        db.update(TABLE_EVENT_TYPES, vals2, EventType.ID + "=" + cursor.getLong(cursor.getColumnIndexOrThrow(EventType.ID)), null);

                        ContentValues evalues = new ContentValues();
                        evalues.put(Event.TYPE, newUuid);
                        // Limited to this schedule's events, so other schedules' events still
                        // using the old UUID keep it until their own copy is made.
                        db.update(TABLE_EVENTS, evalues, Event.CALENDAR + "=" + calendarId + " AND " +
                                        Event.TYPE + "=?",
                                new String[]{oldUuid});
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                scursor.moveToNext();
            }
            scursor.close();
            // remove the remaining translation items
            db.delete(Database.TABLE_EVENT_TYPES, Event.CALENDAR+"=-1", null);
        }
        // For each type earned per event, copies the START preference into CARRIED, with the text
        // 0 when START is missing.
        if(oldVersion < 14) {
            Cursor scursor = db.query(TABLE_SCHEDULES, null, null, null, null,null,null);
            scursor.moveToFirst();
            while(!scursor.isAfterLast()) {
                long calendarId = scursor.getLong(scursor.getColumnIndexOrThrow(Database.Schedule.ID));
                SharedPreferences prefs = Utils.getPreferences(context, calendarId);
                // Copy the start value into carried for the types earned per event
                Cursor cursor = db.query(TABLE_EVENT_TYPES, null, EventType.CALENDAR + "=" + calendarId, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int flags = cursor.getInt(cursor.getColumnIndexOrThrow(EventType.FLAGS));
                    String oldUuid = cursor.getString(cursor.getColumnIndexOrThrow(EventType.UUID));
                    if((flags & EventType.FLAGS_STATS_EARNED_PER_EVENT) > 0) {
                        String start=prefs.getString("STATS-" + oldUuid + "-START", "0");
                        prefs.edit().putString("STATS-" + oldUuid + "-CARRIED", start).commit();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                scursor.moveToNext();
            }
            scursor.close();
        }
        if(oldVersion < 15) {
            // Existing rows get 0 through the column default, which the getters read as not
            // hidden.
            attemptRawQuery(db, "ALTER TABLE "+ TABLE_EVENT_TYPES +" ADD COLUMN "+ EventType.HIDDEN+" int default 0;");
        }
        // Makes sure every schedule has a type flagged default, then moves that schedule's events
        // whose type is null or not among its own types onto it. The set holds every type UUID of
        // the schedule, not just default ones.
        if(oldVersion < 16) {
            Cursor scursor = db.query(TABLE_SCHEDULES, null, null, null, null,null,null);
            scursor.moveToFirst();
            while(!scursor.isAfterLast()) {
                long calendarId = scursor.getLong(scursor.getColumnIndexOrThrow(Schedule.ID));
                Set<String> defaultEventTypes = new HashSet<String>();
                String defType = null;
                Cursor cursor = db.query(TABLE_EVENT_TYPES, null, EventType.CALENDAR + "=" + calendarId, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long flags = cursor.getLong(cursor.getColumnIndexOrThrow(EventType.FLAGS));
                    String uuid = cursor.getString(cursor.getColumnIndexOrThrow(EventType.UUID));
                    if((flags & EventType.FLAGS_DEFAULT) > 0)
                        defType = uuid;
                    defaultEventTypes.add(uuid);
                    cursor.moveToNext();
                }
                cursor.close();
                Utils.log("Default UUID: " + defType);
                if(defType == null) {
                    // The private overload stores colors 0 and 0 (non-null Integers) and adds
                    // FLAGS_SYSTEM. It returns the new UUID, which the update below uses to bind
                    // the row to this schedule.
                    defType = createEventType(db, java.util.UUID.randomUUID().toString(), "Default", "E", 0,0, EventType.FLAGS_DEFAULT);
                    ContentValues tvals = new ContentValues();
                    tvals.put(EventType.CALENDAR, calendarId);
                    db.update(TABLE_EVENT_TYPES, tvals, EventType.UUID + "=?", new String[]{defType});
                }
                List<Long> eventIdsWithoutDefaultType = new LinkedList<Long>();
                Cursor ecursor = db.query(TABLE_EVENTS, null, Event.CALENDAR + "=" + calendarId, null, null, null, null);
                // From the position before the first row, moveToNext lands on the first row, just
                // as moveToFirst would.
                ecursor.moveToNext();
                while(!ecursor.isAfterLast()) {
                    String type = ecursor.getString(ecursor.getColumnIndexOrThrow(Event.TYPE));
                    if(type==null || !defaultEventTypes.contains(type))
                        eventIdsWithoutDefaultType.add(ecursor.getLong(ecursor.getColumnIndexOrThrow(Event.ID)));
                    ecursor.moveToNext();
                }
                ecursor.close();
                // Ids are collected first and updated after the cursor is closed, so the rows
                // being read are not changed under the open cursor.
                for(Long id : eventIdsWithoutDefaultType) {
                    ContentValues events = new ContentValues();
                    events.put(Event.TYPE, defType);
                    db.update(TABLE_EVENTS, events, Event.ID + "=" + id, null);
                }
                scursor.moveToNext();
            }
            scursor.close();
        }
    }

    /**
     * Runs one statement and reports success. Only SQLiteException is caught; other exceptions
     * still propagate.
     */
    private boolean attemptRawQuery(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
            return true;
        } catch(SQLiteException e) {
            return false;
        }
    }

    // Creates the system event types, moves legacy stats preferences to them and assigns them to events by legacy flags
    private void createDefaultEventTypes(SQLiteDatabase db) {
        // Preferences of every schedule, in position order, are loaded first so each legacy stats
        // value can be copied under the new type UUID.
        List<SharedPreferences> prefs = new LinkedList<SharedPreferences>();
        Cursor scursor = db.query(TABLE_SCHEDULES, null,null,null,null,null,Schedule.POSITION + " ASC",null);
        scursor.moveToFirst();
        while(!scursor.isAfterLast()) {
            prefs.add(Utils.getPreferences(context, scursor.getLong(scursor.getColumnIndexOrThrow(Database.Schedule.ID))));
            scursor.moveToNext();
        }
        scursor.close();
        // No calendar value is set here, so these rows have a null calendar until the version 13
        // step treats them as templates.
        createEventType(db, EventType.UUID_DEFAULT, "Default", "E", null, null, 0);
        createEventType(db, EventType.UUID_GOOGLE_CALENDAR, "Google Calendar", "GC", null, null, 0);

        // setEventTypes overwrites the type of every event carrying the flag. Order matters: an
        // event with both trade flags ends up with the trade-plus type because that call runs
        // second.
        setEventTypes(db, Event.FLAG_TRADE, createEventType(db, EventType.UUID_TRADE, "Trade (They are working for me)", "T", null, null, 0));
        setEventTypes(db, Event.FLAG_TRADE_PLUS, createEventType(db, EventType.UUID_TRADE_PLUS, "Trade (I am working for them)", "T", null, null, 0));
        setEventTypes(db, Event.FLAG_HOLIDAY, createEventType(db, EventType.UUID_HOLIDAY, "Holiday", "H", null, null, 0));

        String uuid = createEventType(db, EventType.UUID_VACATION, "Vacation", "V", null, null, EventType.FLAGS_STATS_EARNED_OVER_TIME);
        // Legacy keys carried, start, per_unit and per_week become the STATS-<uuid> keys. A
        // missing legacy key passes null to putString, which removes the target key.
        for(SharedPreferences pref : prefs) {
            pref.edit().putString("STATS-" + uuid + "-CARRIED", pref.getString("carried", null))
                    .putString("STATS-" + uuid + "-START", pref.getString("start", null))
                    .putString("STATS-" + uuid + "-PER-PERIOD", pref.getString("per_unit", null))
                    .putString("STATS-" + uuid + "-PERIOD", pref.getString("per_week", null))
                    .commit();
        }
        setEventTypes(db, Event.FLAG_VACATION, uuid);

        uuid = createEventType(db, EventType.UUID_SICK_LEAVE, "Sick Leave", "S", null, null, EventType.FLAGS_STATS_EARNED_OVER_TIME);
        for(SharedPreferences pref : prefs) {
            pref.edit().putString("STATS-" + uuid + "-CARRIED", pref.getString("sick_carried", null))
                    .putString("STATS-" + uuid + "-START", pref.getString("sick_start", null))
                    .putString("STATS-" + uuid + "-PER-PERIOD", pref.getString("sick_per_unit", null))
                    .putString("STATS-" + uuid + "-PERIOD", pref.getString("sick_per_week", null))
                    .commit();
        }
        setEventTypes(db, Event.FLAG_SICK_LEAVE, uuid);

        setEventTypes(db, Event.FLAG_OVERTIME, createEventType(db, EventType.UUID_OVERTIME, "Overtime", "OT", null, null, EventType.FLAGS_STATS_SUMMARY));
        setEventTypes(db, Event.FLAG_KELLY, createEventType(db, EventType.UUID_KELLY, "Kelly Day", "K", -39424, null, 0));
        setEventTypes(db, Event.FLAG_PAYDAY, createEventType(db, EventType.UUID_PAYDAY, "Payday", "$", null, null, 0));

        uuid = createEventType(db, EventType.UUID_COMP_TIME, "Comp Time", "CT", null, null, EventType.FLAGS_STATS_EARNED_PER_EVENT);
        // Only a start value existed before for per-event types, so only the START key is
        // migrated.
        for(SharedPreferences pref : prefs)
            pref.edit().putString("STATS-" + uuid + "-START", pref.getString("comp_started", null)).commit();
        setEventTypes(db, Event.FLAG_COMP_TIME, uuid);

        uuid = createEventType(db, EventType.UUID_HOLIDAY_TIME, "Holiday Time", "HT", null, null, EventType.FLAGS_STATS_EARNED_PER_EVENT);
        for(SharedPreferences pref : prefs)
            pref.edit().putString("STATS-" + uuid + "-START", pref.getString("holiday_started", null)).commit();
        setEventTypes(db, Event.FLAG_HOLIDAY_TIME, uuid);

        setEventTypes(db, Event.FLAG_DEBIT, createEventType(db, EventType.UUID_DEBIT, "Debit", "D", -39424, null, EventType.FLAGS_STATS_SUMMARY));
        setEventTypes(db, Event.FLAG_FLSA, createEventType(db, EventType.UUID_FLSA, "FLSA", "FLSA", null, -1, 0));


    }

    /**
     * Inserts a type only if no row has this UUID yet, which makes repeated calls during upgrades
     * harmless. It returns the given UUID in both cases so callers can pass it straight on.
     * FLAGS_SYSTEM is always OR-ed into the stored flags.
     */
    private String createEventType(SQLiteDatabase db, String uuid, String name, String display, Integer color, Integer border, int flags) {
        Cursor cursor = db.query(TABLE_EVENT_TYPES, null, EventType.UUID + "=?", new String[]{uuid}, null,null,null);
        if(!cursor.moveToFirst()) {
            ContentValues vals = new ContentValues();
            vals.put(EventType.NAME, name);
            vals.put(EventType.UUID, uuid);
            vals.put(EventType.DISPLAY_CODE, display);
            vals.put(EventType.FLAGS, EventType.FLAGS_SYSTEM | flags);
            if(color != null)
                vals.put(EventType.COLOR, color);
            if(border != null)
                vals.put(EventType.BORDER_COLOR, border);
            db.insert(TABLE_EVENT_TYPES, null, vals);
        }
        cursor.close();
        return uuid;
    }

    /**
     * Points every event whose flags share a bit with the mask at the given type, across all
     * schedules.
     */
    private void setEventTypes(SQLiteDatabase db, int flags, String uuid) {
        ContentValues vals = new ContentValues();
        vals.put(Event.TYPE, uuid);
        db.update(TABLE_EVENTS, vals, "(flags&"+ flags +") > 0", null);
    }

    /**
     * Set once by the constructor; open passes the application context.
     */
    private Context context = null;

    Context getContext() {
        return this.context;
    }

    /**
     * Only checks whether the database file exists, so no helper is opened and no create or
     * upgrade runs.
     */
    public static boolean hasLegacyDatabase(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * Opening the helper runs onCreate or onUpgrade first if needed. It returns true when the
     * schedules table has at least one row and closes the helper before returning.
     */
    public static boolean hasLegacyCalendars(Context context) {
        Database db = new Database(context);
        Cursor cursor = db.getReadableDatabase().query(TABLE_SCHEDULES, null, null, null, null, null, null);
        cursor.moveToFirst();
        boolean hasCal = !cursor.isAfterLast();
        cursor.close();
        db.close();
        return hasCal;
    }

    /**
     * Builds a new helper on each call and passes only the application context, so the instance
     * keeps no reference to the caller's own context.
     */
    public static synchronized Database open(Context context) {
        return new Database(context.getApplicationContext());
    }

    /**
     * -1 selects types of all schedules.
     */
    public synchronized List<EventType> getEventTypes() {
        return getEventTypes(-1);
    }

    /**
     * Fills the result from the first row with this UUID. With no match it returns an EventType
     * with _id 0 and null fields. hidden is not read here and stays false.
     */
    public synchronized EventType getEventType(String uuid) {
        EventType type = new EventType();
        Cursor cursor = getReadableDatabase().query(TABLE_EVENT_TYPES, null, EventType.UUID + "=?", new String[]{uuid},null,null,null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            type._id = cursor.getLong(cursor.getColumnIndex(EventType.ID));
            type.name = cursor.getString(cursor.getColumnIndex(EventType.NAME));
            type.displayCode = cursor.getString(cursor.getColumnIndex(EventType.DISPLAY_CODE));
            type.uuid = cursor.getString(cursor.getColumnIndex(EventType.UUID));
            type.flags = cursor.getInt(cursor.getColumnIndex(EventType.FLAGS));
            if(!cursor.isNull(cursor.getColumnIndex(EventType.COLOR)))
                type.color = cursor.getInt(cursor.getColumnIndex(EventType.COLOR));
            if(!cursor.isNull(cursor.getColumnIndex(EventType.BORDER_COLOR)))
                type.borderColor = cursor.getInt(cursor.getColumnIndex(EventType.BORDER_COLOR));
            if(type.uuid == null)
                type.uuid = EventType.UUID_DEFAULT;
            cursor.moveToNext();
        }
        cursor.close();
        return type;
    }
    /**
     * Maps every row of getEventTypeCursor, ordered by name. hidden is true only when the stored
     * value is exactly 1, and a null UUID is replaced by the default type UUID.
     */
    public synchronized List<EventType> getEventTypes(long calendarId) {
        List<EventType> types = new LinkedList<EventType>();
        Cursor cursor = getEventTypeCursor(calendarId);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            EventType type = new EventType();
            type._id = cursor.getLong(cursor.getColumnIndex(EventType.ID));
            type.name = cursor.getString(cursor.getColumnIndex(EventType.NAME));
            type.displayCode = cursor.getString(cursor.getColumnIndex(EventType.DISPLAY_CODE));
            type.uuid = cursor.getString(cursor.getColumnIndex(EventType.UUID));
            type.flags = cursor.getInt(cursor.getColumnIndex(EventType.FLAGS));
            type.hidden = cursor.getInt(cursor.getColumnIndex(EventType.HIDDEN)) == 1;
            if(!cursor.isNull(cursor.getColumnIndex(EventType.COLOR)))
                type.color = cursor.getInt(cursor.getColumnIndex(EventType.COLOR));
            if(!cursor.isNull(cursor.getColumnIndex(EventType.BORDER_COLOR)))
                type.borderColor = cursor.getInt(cursor.getColumnIndex(EventType.BORDER_COLOR));
            if(type.uuid == null)
                type.uuid = EventType.UUID_DEFAULT;
            types.add(type);
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    public synchronized Cursor getEventTypeCursor() {
        return getEventTypeCursor(-1);
    }

    /**
     * A negative id returns the types of every schedule; otherwise only that schedule's, both
     * sorted by name. The caller closes the cursor.
     */
    public synchronized Cursor getEventTypeCursor(long calendarId) {
        if(calendarId >= 0)
            return getReadableDatabase().query(TABLE_EVENT_TYPES, null, Database.EventType.CALENDAR + "=" + calendarId,null,null,null,Database.EventType.NAME + " asc");
        else
            return getReadableDatabase().query(TABLE_EVENT_TYPES, null, null, null, null, null, Database.EventType.NAME + " asc");
    }

    public String getHolidayUuid(long calendarId) {
        // Takes the first type flagged holiday in this schedule. If there is none, reading the
        // empty cursor throws.
        Cursor cursor = getReadableDatabase().query(TABLE_EVENT_TYPES, null, "(" + Database.EventType.FLAGS + " & "+Database.EventType.FLAGS_HOLIDAY + ") > 0 AND " + Database.EventType.CALENDAR + "=" + calendarId, null,null,null,null);
        cursor.moveToFirst();
        String retVal = cursor.getString(cursor.getColumnIndexOrThrow(Database.EventType.UUID));
        cursor.close();
        return retVal;
    }

    /**
     * Reads the type's schedule and UUID, finds that schedule's default type, deletes the row, and
     * moves events that used the deleted UUID onto the default. The id must exist, since the first
     * cursor is read without a check.
     */
    public synchronized void deleteEventType(long id) {
        Cursor deleteCursor = getReadableDatabase().query(TABLE_EVENT_TYPES, null, Event.ID + "=" + id, null,null,null,null);
        deleteCursor.moveToFirst();
        long calendarId = deleteCursor.getLong(deleteCursor.getColumnIndexOrThrow(Event.CALENDAR));
        String deleteUUUID = deleteCursor.getString(deleteCursor.getColumnIndexOrThrow(EventType.UUID));
        deleteCursor.close();

        Cursor defaultTypeCursor = getReadableDatabase().query(TABLE_EVENT_TYPES, null, "(" + EventType.FLAGS + " & "+ EventType.FLAGS_DEFAULT + ") > 0 AND " + EventType.CALENDAR + "=" + calendarId, null,null,null,null);
        defaultTypeCursor.moveToFirst();
        String replaceUUID = defaultTypeCursor.getString(defaultTypeCursor.getColumnIndexOrThrow(EventType.UUID));
        defaultTypeCursor.close();
        // The replacement UUID is read before the delete, and events are moved after it.
        getWritableDatabase().delete(TABLE_EVENT_TYPES, EventType.ID + "=" + Long.toString(id), null);

        ContentValues vals = new ContentValues();
        vals.put(Event.TYPE, replaceUUID);
        getWritableDatabase().update(TABLE_EVENTS, vals, Event.TYPE + "='" + deleteUUUID + "'", null);
    }

    public synchronized Cursor getEvent(long id) {
        // Limit 1 with the cursor already on that row; when the id is missing, the cursor is
        // empty. The caller closes it.
        Cursor ecursor = getReadableDatabase().query(TABLE_EVENTS, null, Event.ID + "=" + Long.toString(id),null,null,null,null, "1");
        ecursor.moveToFirst();
        return ecursor;
    }

    public synchronized Cursor getNotifications(long calendarId) {
        // Compares with SQLite's current local time, so only notifications still in the future
        // come back, earliest first.
        Cursor ecursor = getReadableDatabase().query(TABLE_EVENTS, null, Event.NOTIFICATION + " > datetime('now','localtime') AND " + Event.CALENDAR + "=" + calendarId, null, null,null,Event.NOTIFICATION + " ASC");
        ecursor.moveToFirst();
        return ecursor;
    }

    public synchronized List<Event> getUpcomingEvents() {
        return getUpcomingEvents(-1);
    }

    public synchronized List<Event> getUpcomingEvents(long calendarId) {
        // Uses the current moment as today, so the window begins at today's midnight.
        return getUpcomingEvents(calendarId, Calendar.getInstance());
    }

    /**
     * Window from midnight of the given day to the same midnight two months later: 15 Mar 14:30
     * gives 15 Mar 00:00 up to 15 May 00:00.
     */
    public synchronized List<Event> getUpcomingEvents(long calendarId, Calendar today) {
        Calendar startRange = (Calendar) today.clone();
        startRange.set(Calendar.HOUR_OF_DAY, 0);
        startRange.set(Calendar.MINUTE, 0);
        startRange.set(Calendar.SECOND, 0);
        startRange.set(Calendar.MILLISECOND, 0);
        Calendar endRange = (Calendar) startRange.clone();
        endRange.add(Calendar.MONTH, 2);

        return getEventsInRange(calendarId, startRange, endRange);
    }

    public synchronized List<Event> getEventsInRange(long calendarId, Calendar start, Calendar end) {
        return getEventsInRange(calendarId, start, end,null,null);
    }
    /**
     * Builds the event list for one window in six passes: stored events that overlap it, then the
     * yearly, monthly, daily and the two week-day recurrences. monthEnd is the exclusive bound for
     * recurring starts and defaults to end. A negative calendarId covers every schedule, and
     * extraWhere is raw SQL AND-ed into each query.
     */
    public synchronized List<Event> getEventsInRange(long calendarId, Calendar start, Calendar end, Calendar monthEnd, String extraWhere) {
        List<Event> events = new LinkedList<Event>();


        if(monthEnd == null)
            monthEnd = (Calendar) end.clone();

        // Prefix for every query below, limiting to the calendar and the extra condition
        String extraWheres = null;
        if(calendarId >= 0) {
            if(extraWhere==null)
                extraWheres = Database.Event.CALENDAR + "=" + calendarId + " AND ";
            else
                extraWheres = Database.Event.CALENDAR + "=" + calendarId + " AND " +extraWhere + " AND ";
        } else {
            if(extraWhere==null)
                extraWheres = "";
            else
                extraWheres = extraWhere + " AND ";
        }

        // Overlap test done as text comparison of Timestamp strings, which sort the same way as
        // time when the stored values use the same form. An event ending exactly at start is
        // included, and one starting exactly at end is not.
        Cursor ecursor = getReadableDatabase().query(TABLE_EVENTS, null,
                extraWheres +
                        Database.Event.END + " >= '" + new Timestamp(start.getTimeInMillis()).toString() + "' " +
                        "AND " + Database.Event.START + " < '"+ new Timestamp(end.getTimeInMillis()).toString() + "'",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);
            // Recurring rows are dropped here because the passes below load them by flag, whatever
            // dates are stored.
            if((event.flags & Event.FLAG_RECURRING_DAILY) == 0 && (event.flags & Event.FLAG_RECURRING_MONTHLY) == 0 && (event.flags & Event.FLAG_RECURRING_YEARLY)==0 && (event.flags & Event.FLAG_RECURRING_WEEKS_DAY_MONTHLY) == 0 && (event.flags & Event.FLAG_RECURRING_WEEKS_DAY_YEARLY) == 0) // Recurring events are handled below
                    events.add(event);
            ecursor.moveToNext();
        }
        ecursor.close();

        // This query has no date filter: every yearly event of the schedule is loaded, and the
        // loop decides which years fall in the window.
        ecursor = getReadableDatabase().query(TABLE_EVENTS, null, extraWheres + "(flags&"+Database.Event.FLAG_RECURRING_YEARLY+") > 0",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);
            event.repeat = true;

            // duration is start minus end, so it is negative or zero, and the notification offset
            // is also kept relative to end. End is moved into the window's start year, and start
            // and notification are rebuilt from it, keeping the event's length.
            if(event.recurring > 0) {
                Calendar first = (Calendar) event.start.clone();
                long duration = event.start.getTimeInMillis() - event.end.getTimeInMillis();
                long notDuration = event.notificaiton.getTimeInMillis() - event.end.getTimeInMillis();
                event.end.set(Calendar.YEAR, start.get(Calendar.YEAR));
                event.start.setTimeInMillis(event.end.getTimeInMillis() + duration);
                event.notificaiton.setTimeInMillis(event.end.getTimeInMillis() + notDuration);

                // Steps one year at a time until the start reaches monthEnd. An occurrence is kept
                // only if it ends no earlier than the window and starts no earlier than the stored
                // first start. Stored 2020-06-10 09:00 to 10:00 with a window from 2024-06-01 to
                // 2024-07-01 yields the 2024-06-10 copy, and then 2025 stops the loop.
                while(event.start.before(monthEnd)) {
                    if(!event.end.before(start) && !event.start.before(first)) {
                        events.add(event);
                        // The kept object is in the list, so later steps must move a fresh clone.
                        event = (Event) event.clone();
                    }
                    event.notificaiton.add(Calendar.YEAR, 1);
                    event.start.add(Calendar.YEAR, 1);
                    event.end.add(Calendar.YEAR, 1);
                }
            }
            ecursor.moveToNext();
        }
        ecursor.close();

        ecursor = getReadableDatabase().query(TABLE_EVENTS, null, extraWheres + "(flags&"+Database.Event.FLAG_RECURRING_MONTHLY+") > 0",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);

            event.repeat = true;
            if(event.recurring > 0) {
                Calendar first = (Calendar) event.start.clone();
                long duration = event.start.getTimeInMillis() - event.end.getTimeInMillis();
                long notDuration = event.notificaiton.getTimeInMillis() - event.end.getTimeInMillis();
                // End is set to the window's year and month and then moved back one month, so the
                // walk begins before the window and the filter inside the loop decides what to
                // keep. Stored 2023-01-05 08:00 to 17:00 with a window from 2024-03-01 to
                // 2024-04-01 starts at 5 Feb, which is dropped. 5 Mar is kept, and 5 Apr ends the
                // loop.
                event.end.set(Calendar.YEAR, start.get(Calendar.YEAR));
                event.end.set(Calendar.MONTH, start.get(Calendar.MONTH));
                event.end.add(Calendar.MONTH, -1);
                event.start.setTimeInMillis(event.end.getTimeInMillis() + duration);
                event.notificaiton.setTimeInMillis(event.end.getTimeInMillis() + notDuration);

                while(event.start.before(monthEnd)) {
                    if(!event.end.before(start) && !event.start.before(first)) {
                        events.add(event);
                        event = (Event) event.clone();
                    }
                    event.notificaiton.add(Calendar.MONTH, 1);
                    event.start.add(Calendar.MONTH, 1);
                    event.end.add(Calendar.MONTH, 1);
                }
            }
            ecursor.moveToNext();
        }
        ecursor.close();

        ecursor = getReadableDatabase().query(TABLE_EVENTS, null,
                extraWheres + "(flags&"+Database.Event.FLAG_RECURRING_DAILY+") > 0",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);
            // This event is special, its copyied for every start-end cycle it has.
            event.repeat = true;
            // Events whose stored start is after monthEnd are skipped. When the stored occurrence
            // ended before the window, it jumps forward by whole intervals to stay in phase: a
            // 3-day interval and 10 days from Utils.daysApart move it 10 / 3 * 3 = 9 days.
            if(event.recurring > 0 && !event.start.after(monthEnd)) {
                if(event.end.before(start)) {
                    int diff = Utils.daysApart(event.end, start);
                    long duration = event.start.getTimeInMillis() - event.end.getTimeInMillis();
                    long notDuration = event.notificaiton.getTimeInMillis() - event.end.getTimeInMillis();
                    event.end.add(Calendar.DATE, diff / event.recurring * event.recurring);
                    event.start.setTimeInMillis(duration + event.end.getTimeInMillis());
                    event.notificaiton.setTimeInMillis(event.end.getTimeInMillis() + notDuration);
                }
                // Steps by the interval in days. Only an end date before the window excludes an
                // occurrence, since the jump above can leave the first step still inside the
                // window.
                while(event.start.before(monthEnd)) {
                    if(!event.end.before(start)) {
                        events.add(event);
                        event = (Event) event.clone();
                    }
                    event.notificaiton.add(Calendar.DATE, event.recurring);
                    event.start.add(Calendar.DATE, event.recurring);
                    event.end.add(Calendar.DATE, event.recurring);
                }
            }
            ecursor.moveToNext();
        }
        ecursor.close();

        ecursor = getReadableDatabase().query(TABLE_EVENTS, null,
                extraWheres +
                    "(flags&"+Database.Event.FLAG_RECURRING_WEEKS_DAY_MONTHLY+") > 0",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);
            // This event is special, its copyied for every start-end cycle it has.
            event.repeat = true;
            // Recurs on the same weekday in the same 7-day block of each month. Day 15 gives block
            // (15 - 1) / 7 = 2, so each month starts at day 15 and scans forward to that weekday.
            // The walk always begins at the stored start, and end and notification keep their
            // offsets from the start.
            int dayIncrement = 7;
            int week = (event.start.get(Calendar.DATE) - 1) / dayIncrement;
            int day = event.start.get(Calendar.DAY_OF_WEEK);
            long duration = event.end.getTimeInMillis() - event.start.getTimeInMillis();
            long notDuration = event.notificaiton.getTimeInMillis()-event.start.getTimeInMillis();
            while(event.start.before(monthEnd)) {
                if(!event.end.before(start)) {
                    events.add(event);
                    event = (Event) event.clone();
                }
                // Add a month, go to the first day of the block, then scan forward to the weekday.
                event.start.add(Calendar.MONTH, 1);
                event.start.set(Calendar.DATE, week * dayIncrement + 1);
                while(event.start.get(Calendar.DAY_OF_WEEK) != day) {
                    event.start.add(Calendar.DATE, 1);
                }
                event.end.setTimeInMillis(event.start.getTimeInMillis() + duration);
                event.notificaiton.setTimeInMillis(event.start.getTimeInMillis() + notDuration);
            }

            ecursor.moveToNext();
        }
        ecursor.close();
        ecursor = getReadableDatabase().query(TABLE_EVENTS, null,
                extraWheres +
                    "(flags&"+Database.Event.FLAG_RECURRING_WEEKS_DAY_YEARLY+") > 0",
                null,null,null,Database.Event.START + " ASC");
        ecursor.moveToFirst();
        while(!ecursor.isAfterLast()) {
            Event event = createEvent(ecursor);
            // This event is special, its copyied for every start-end cycle it has.
            event.repeat = true;
            // Same rule as the monthly week-day pass, but it advances a year at a time, staying in
            // the stored month.
            int dayIncrement = 7;
            int week = (event.start.get(Calendar.DATE) - 1) / dayIncrement;
            int day = event.start.get(Calendar.DAY_OF_WEEK);
            long duration = event.end.getTimeInMillis() - event.start.getTimeInMillis();
            long notDuration = event.notificaiton.getTimeInMillis() - event.start.getTimeInMillis();
            while(event.start.before(monthEnd)) {
                if(!event.end.before(start)) {
                    events.add(event);
                    event = (Event) event.clone();
                }
                event.start.add(Calendar.YEAR, 1);
                event.start.set(Calendar.DATE, week * dayIncrement + 1);
                while(event.start.get(Calendar.DAY_OF_WEEK) != day) {
                    event.start.add(Calendar.DATE, 1);
                }
                event.end.setTimeInMillis(event.start.getTimeInMillis() + duration);
                event.notificaiton.setTimeInMillis(event.start.getTimeInMillis() + notDuration);
            }

            ecursor.moveToNext();
        }
        ecursor.close();

        // Each pass appends in its own order, so one sort by start puts the merged list in
        // chronological order.
        sortEvents(events);
        return events;
    }

    /**
     * One-day window from midnight of the given date to the next midnight.
     */
    public synchronized List<Event> getEventsByDate(long calendarId, Calendar date) {
        Calendar startRange = (Calendar) date.clone();
        startRange.set(Calendar.HOUR_OF_DAY, 0);
        startRange.set(Calendar.MINUTE, 0);
        startRange.set(Calendar.SECOND, 0);
        startRange.set(Calendar.MILLISECOND, 0);
        Calendar endRange = (Calendar) startRange.clone();
        endRange.add(Calendar.DATE, 1);

        return getEventsInRange(calendarId, startRange, endRange);
    }

    public synchronized List<Event> getEventsOfType(long calendarId, String type, boolean includeFuture) {
        // Epoch time 0, so the window begins before any stored event.
        Calendar null_date = Calendar.getInstance();
        null_date.setTimeInMillis(0);
        // The type is placed inside quotes in the SQL text, not bound as an argument.
        String where = Event.TYPE + "='" + type + "'";
        Calendar max_date = Calendar.getInstance();
        max_date.setTimeInMillis(Long.MAX_VALUE);
        // With future events included, stored events are searched to the largest time, but
        // monthEnd is now, so recurring copies still stop at the current moment.
        if(includeFuture) return getEventsInRange(calendarId, null_date, max_date, Calendar.getInstance(), where);
        else return getEventsInRange(calendarId, null_date, Calendar.getInstance(), Calendar.getInstance(), where);
    }

    public synchronized List<Event> getEventOfType(long calendarId, String type, Calendar start, Calendar end) {
        String where = Event.TYPE + "='" + type + "'";
        // The window end also bounds recurring starts.
        return getEventsInRange(calendarId, start, end, end, where);
    }

    /**
     * Ordered by position and opened through the writable handle, which creates or upgrades the
     * file if needed. The cursor is on its first row.
     */
    public synchronized Cursor getSchedules() {
        Cursor ecursor = getWritableDatabase().query(TABLE_SCHEDULES, null,null,null, null,null,Database.Schedule.POSITION + " ASC", null);
        ecursor.moveToFirst();
        return ecursor;
    }

    public synchronized Cursor getScheduleById(long id) {
        Cursor ecursor = getReadableDatabase().query(TABLE_SCHEDULES, null, Schedule.ID + "=" + id,null,null,null,null, "1");
        ecursor.moveToFirst();
        return ecursor;
    }

    public synchronized Cursor getScheduleByPosition(int position) {
        Cursor ecursor = getReadableDatabase().query(TABLE_SCHEDULES, null, Schedule.POSITION + "=" + Integer.toString(position),null,null,null,null, "1");
        ecursor.moveToFirst();
        return ecursor;
    }

    /**
     * Only non-null arguments are written. The row id comes from the cursor's current row, and the
     * result is true when a row was changed.
     */
    public synchronized boolean updateSchedule(Cursor updateCursor, Integer position, String name, Integer currentType, String start, Integer shift, Integer cola, Integer colb, Integer colc, Integer cold)  {
        long id = updateCursor.getLong(updateCursor.getColumnIndexOrThrow(Schedule.ID));
        ContentValues vals = new ContentValues();
        if(position != null)
            vals.put(Schedule.POSITION, position.intValue());
        if(name != null)
            vals.put(Schedule.NAME, name);
        if(currentType != null)
            vals.put(Schedule.TYPE, currentType.intValue());
        if(start != null)
            vals.put(Schedule.START, start);
        if(shift != null)
            vals.put(Schedule.SHIFT, shift.intValue());
        if(cola != null)
            vals.put(Schedule.COLOR_A, cola.intValue());
        if(colb != null)
            vals.put(Schedule.COLOR_B, colb.intValue());
        if(colc != null)
            vals.put(Schedule.COLOR_C, colc.intValue());
        if(cold != null)
            vals.put(Schedule.COLOR_D, cold.intValue());
        return getWritableDatabase().update(TABLE_SCHEDULES, vals, Schedule.ID + "=" + id, null) > 0;
    }

    /**
     * Creates a type bound to one schedule under a new random UUID. A color or border of 0 is not
     * stored, so the column stays null and the getters leave the field null. Unlike the private
     * overload, FLAGS_SYSTEM is not added, and the stored row is read back through getEventType.
     */
    public EventType createEventType(long calendarId, String name, String display, int color, int border, int flags) {
        String uuid = UUID.randomUUID().toString();
        ContentValues vals = new ContentValues();
        if(border != 0)
            vals.put(EventType.BORDER_COLOR, border);
        vals.put(EventType.CALENDAR, calendarId);
        if(color != 0)
            vals.put(EventType.COLOR, color);
        vals.put(EventType.DISPLAY_CODE, display);
        vals.put(EventType.FLAGS, flags);
        vals.put(EventType.NAME, name);
        vals.put(EventType.UUID, uuid);
        getWritableDatabase().insert(TABLE_EVENT_TYPES, null, vals);
        return getEventType(uuid);
    }

    /**
     * The new schedule's position is the current count, so it goes last: with three schedules it
     * gets position 3.
     */
    public synchronized long createSchedule(String name, Integer type, String start, Integer shift, Integer cola, Integer colb, Integer colc, Integer cold) {
        Cursor ecursor = getSchedules();
        int position = ecursor.getCount();
        ecursor.close();
        ContentValues vals = new ContentValues();
        vals.put(Schedule.POSITION, position);
        vals.put(Schedule.NAME, name);
        vals.put(Schedule.TYPE, type);
        vals.put(Schedule.START, start);
        vals.put(Schedule.SHIFT, shift);
        vals.put(Schedule.COLOR_A, cola);
        vals.put(Schedule.COLOR_B, colb);
        vals.put(Schedule.COLOR_C, colc);
        vals.put(Schedule.COLOR_D, cold);
        long insertId = getWritableDatabase().insert(TABLE_SCHEDULES, null, vals);

        // insert returns -1 on failure, so the 18 starting types are only created for a stored
        // schedule. Colors given as 0 are left unset by createEventType.
        if(insertId >= 0) {
            createEventType(insertId, "Comp Time", "CT", 0, 0, EventType.FLAGS_STATS_EARNED_PER_EVENT);
            createEventType(insertId, "Court Day", "C", 0, 0, 0);
            createEventType(insertId, "Debit", "D", 0, 0, 0);
            createEventType(insertId, "Default", "E", 0, 0, EventType.FLAGS_DEFAULT | EventType.FLAGS_SYSTEM);
            createEventType(insertId, "Education", "ED", 0, 0, EventType.FLAGS_STATS_SUMMARY);
            createEventType(insertId, "FLSA", "", 0, -1, 0);
            createEventType(insertId, "Google Calendar", "GC", 0, 0, EventType.FLAGS_GOOGLE_CALENDAR | EventType.FLAGS_SYSTEM);
            createEventType(insertId, "Holiday", "H", 0, 0, EventType.FLAGS_HOLIDAY | EventType.FLAGS_SYSTEM);
            createEventType(insertId, "Holiday Time", "HT", 0, 0, EventType.FLAGS_STATS_EARNED_PER_EVENT);
            createEventType(insertId, "Kelly", "K", 0, 0, 0);
            createEventType(insertId, "Overtime", "OT", 0, 0, EventType.FLAGS_STATS_SUMMARY);
            createEventType(insertId, "Payday", "$", 0, 0, 0);
            createEventType(insertId, "Personal Day", "P", 0, 0, 0);
            createEventType(insertId, "Sick Leave", "S", 0, 0, EventType.FLAGS_STATS_EARNED_OVER_TIME);
            createEventType(insertId, "Trade (I am working for them)", "T", -8355712, 0, EventType.FLAGS_STATS_TRADE_PLUS | EventType.FLAGS_SYSTEM);
            createEventType(insertId, "Trade (They are working for me)", "T", -8355712, 0, EventType.FLAGS_STATS_TRADE_MINUS | EventType.FLAGS_SYSTEM);
            createEventType(insertId, "Union Meeting", "UM", 0, 0, 0);
            createEventType(insertId, "Vacation", "V", 0, 0, EventType.FLAGS_STATS_EARNED_OVER_TIME);
        }

        return insertId;
    }

    /**
     * Types and events are removed by schedule id before the schedule row. Event.CALENDAR holds
     * the same column name as EventType.CALENDAR.
     */
    public synchronized void deleteSchedule(long id) {
        getWritableDatabase().delete(TABLE_EVENT_TYPES, Event.CALENDAR + "=" + id, null);
        getWritableDatabase().delete(TABLE_EVENTS, Event.CALENDAR + "=" + id, null);
        getWritableDatabase().delete(TABLE_SCHEDULES, Schedule.ID + "=" + id, null);
    }

    /**
     * Swaps position with the schedule one place above. It returns false for an unknown id or for
     * position 0.
     */
    public boolean moveUp(long scheduleId) {
        // Locks the same monitor as the synchronized methods it calls.
        synchronized(Database.this) {
            Cursor scursor = getScheduleById(scheduleId);
            if(scursor.getCount() == 0) {
                scursor.close();
                return false;
            }

            int pos = scursor.getInt(scursor.getColumnIndexOrThrow(Database.Schedule.POSITION));
            if(pos == 0) {
                scursor.close();
                return false;
            }

            int swapWithPos = pos - 1;
            Cursor swapCursor =  getScheduleByPosition(swapWithPos);

            // The neighbour takes this schedule's position first, then this schedule takes the
            // neighbour's.
            updateSchedule(swapCursor, pos, null, null, null,null,null,null,null,null);
            updateSchedule(scursor, swapWithPos, null, null, null,null,null,null,null,null);
            scursor.close();
            swapCursor.close();
            return true;
        }
    }

    /**
     * Returns false for an unknown id or for the last position. Otherwise it moves the schedule
     * one place below up, which swaps the two.
     */
    public synchronized boolean moveDown(long scheduleId) {
        Cursor scursor = getScheduleById(scheduleId);
        if(scursor.getCount() == 0) {
            scursor.close();
            return false;
        }

        int pos = scursor.getInt(scursor.getColumnIndexOrThrow(Database.Schedule.POSITION));
        Cursor allCursor = getSchedules();
        int count = allCursor.getCount();
        allCursor.close();
        if(pos == count-1) {
            scursor.close();
            return false;
        }
        scursor.close();
        int swapWithPos = pos + 1;
        Cursor swapCursor =  getScheduleByPosition(swapWithPos);
        long swapId = swapCursor.getInt(scursor.getColumnIndexOrThrow(Database.Schedule.ID));
        swapCursor.close();

        return moveUp(swapId);
    }


    /**
     * Collections.sort is stable, so events with equal starts keep the order the passes produced.
     */
    public static synchronized void sortEvents(List<Event> events) {
        // sort the list ascending to ensure that our early dates are first.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event ev1, Event ev2) {
                synchronized(this) {
                    if(ev1.start.before(ev2.start))
                        return -1;
                    else if(ev1.start.after(ev2.start))
                        return 1;
                    else
                        return 0;
                }
            }
        });
    }
    /**
     * Returns null when the cursor is not on a row. If the row names a parent other than itself,
     * the parent is built first, recursively, and this row's non-empty name, description and type
     * override the parent's. Dates, flags, recurring, minutes and parent always come from this
     * row.
     */
    public Event createEvent(Cursor cursor) {
        synchronized(Database.this) {
            if(cursor.isBeforeFirst() || cursor.isAfterLast())
                return null;

            Event devent = new Event();

            int pdx = cursor.getColumnIndexOrThrow(Database.Event.PARENT_ID);
            if(!cursor.isNull(pdx)) {
                // With the default parentId of -1 the cursor is empty, moveToFirst fails, and a
                // fresh Event is used.
                Cursor caster = getEvent(cursor.getLong(pdx));
                if(caster.moveToFirst() && caster.getLong(caster.getColumnIndexOrThrow(Database.Event.ID)) != cursor.getLong(cursor.getColumnIndexOrThrow(Database.Event.ID)))
                    devent = createEvent(caster);
                caster.close();
            }

            devent._id = cursor.getLong(cursor.getColumnIndexOrThrow(Database.Event.ID));
            if(!cursor.isNull(cursor.getColumnIndexOrThrow(Database.Event.NAME)) && cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.NAME)).length() > 0)
                devent.name = cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.NAME));
            if(!cursor.isNull(cursor.getColumnIndexOrThrow(Database.Event.DESCRIPTION)) && cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.DESCRIPTION)).length() > 0)
                devent.details = cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.DESCRIPTION));
            if(!cursor.isNull(cursor.getColumnIndexOrThrow(Database.Event.TYPE)) && cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.TYPE)).length() > 0)
                devent.type = cursor.getString(cursor.getColumnIndexOrThrow(Database.Event.TYPE));
            if(devent.type == null)
                devent.type = EventType.UUID_DEFAULT;
            devent.minutes = cursor.getInt(cursor.getColumnIndexOrThrow(Event.EXTRA_MINUTES));

            Calendar cal = Calendar.getInstance();
            // Start, end and notification must all hold text in Timestamp form; a null or
            // malformed value throws.
            cal.setTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(Event.START))));
            devent.start = cal;

            cal = Calendar.getInstance();
            cal.setTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(Event.END))));
            devent.end = cal;

            cal = Calendar.getInstance();
            cal.setTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(Event.NOTIFICATION))));
            devent.notificaiton = cal;

            devent.flags = cursor.getInt(cursor.getColumnIndexOrThrow(Event.FLAGS));
            devent.recurring = cursor.getInt(cursor.getColumnIndexOrThrow(Database.Event.RECURRING));
            devent.parent = cursor.getInt(cursor.getColumnIndexOrThrow(Event.PARENT_ID));

            return devent;
        }
    }

    /**
     * True when evSt lies strictly between st and en, or falls on the same calendar day (year and
     * day of year) as either bound. With st = 1 Mar 00:00 and en = 2 Mar 00:00, an evSt of 2 Mar
     * 08:00 is not before en but shares its day, so it counts.
     */
    public static synchronized boolean eventInRange(Calendar evSt, Calendar st, Calendar en) {
        if(evSt.after(st) && evSt.before(en))
            return true;
        else if(evSt.get(Calendar.YEAR) == st.get(Calendar.YEAR) && evSt.get(Calendar.DAY_OF_YEAR) == st.get(Calendar.DAY_OF_YEAR)) {
            // Start or end events of this day will be included
            return true;
        } else {
            if (evSt.get(Calendar.YEAR) == en.get(Calendar.YEAR) && evSt.get(Calendar.DAY_OF_YEAR) == en.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }

        return false;
    }
}
