// Stand-in for the Android system calendar provider (CalendarContract, authority com.android.calendar), which is part
// of the system and absent under Robolectric: Calendars, Events and Instances over an in-memory SQLite database,
// seeded with one writable local calendar holding one event. Register it with DeviceCalendarProvider.register().
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the Android calendar provider, which requires the READ_CALENDAR and WRITE_CALENDAR
 * permissions, this stub checks no permission on any call.
 */
public class DeviceCalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh provider for com.android.calendar in the running Robolectric environment. */
    public static DeviceCalendarProvider register() {
        return Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
                        + " allDay INTEGER DEFAULT 0, eventTimezone TEXT, customAppUri TEXT)");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, \"end\" INTEGER)");
                db.execSQL("CREATE VIEW InstancesView AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin,"
                        + " i.\"end\" AS \"end\", e.calendar_id AS calendar_id, e.title AS title, e.allDay AS allDay,"
                        + " c.calendar_color AS displayColor FROM Instances i JOIN Events e ON e._id = i.event_id JOIN Calendars c ON c._id = e.calendar_id");

                ContentValues calendar = new ContentValues();
                calendar.put(Calendars.ACCOUNT_NAME, "local");
                calendar.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Phone calendar");
                calendar.put(Calendars.OWNER_ACCOUNT, "local");
                calendar.put(Calendars.CALENDAR_COLOR, Color.rgb(0x3F, 0x51, 0xB5));
                calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                long calendarId = db.insert("Calendars", null, calendar);

                // One timed event today, 12:00-13:00 local time.
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, 12);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                ContentValues event = new ContentValues();
                event.put(Events.CALENDAR_ID, calendarId);
                event.put(Events.TITLE, "Dentist appointment");
                event.put(Events.DTSTART, start.getTimeInMillis());
                event.put(Events.DTEND, start.getTimeInMillis() + 3600000L);
                event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                db.insert("Events", null, event);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        }.getWritableDatabase();
        return true;
    }

    /** Table name and, for content://com.android.calendar/<table>/<id>, the row id (else -1). */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        switch (table) {
            case "calendars": return "Calendars";
            case "events": return "Events";
            case "instances": return "Instances";
            // Only these three tables are served here, while the Android provider also serves
            // Reminders, Attendees, Colors and other CalendarContract URIs, all of which throw in
            // this stub.
            default: throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.equals("Instances")) {
            // instances/when/<begin>/<end>: the occurrences of every event overlapping [begin, end]
            // The table is refilled for each range, so concurrent queries take turns and each cursor
            // reads its rows (getCount) before the next refill.
            List<String> segments = uri.getPathSegments();
            synchronized (this) {
                fillInstances(Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
                // The view has only eight columns. A projection or selection naming other
                // Instances columns, such as startDay or eventLocation, which the Android provider
                // accepts, makes this query fail.
                Cursor instances = db.query("InstancesView", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "begin ASC" : sortOrder);
                instances.getCount();
                return instances;
            }
        }
        return db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    private void fillInstances(long rangeBegin, long rangeEnd) {
        db.delete("Instances", null, null);
        try (Cursor events = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule", "allDay", "eventTimezone"},
                null, null, null, null, null)) {
            while (events.moveToNext()) {
                long start = events.getLong(1);
                String rrule = events.getString(4);
                long length = events.isNull(2) ? parseDuration(events.getString(3)) : events.getLong(2) - start;
                TimeZone zone = events.getInt(5) == 1 || events.isNull(6) ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(events.getString(6));
                // Occurrences come only from RRULE. EXDATE and RDATE, which Android applies, have
                // no columns here, so excluded or added dates never change the instances.
                Recurrence recurrence = rrule == null ? null : new Recurrence(rrule, zone);
                Calendar occurrence = Calendar.getInstance(zone);
                for (int n = 0; ; n++) {
                    occurrence.setTimeInMillis(start);
                    if (recurrence != null) occurrence.add(recurrence.field, n * recurrence.interval);
                    long begin = occurrence.getTimeInMillis();
                    if (begin > rangeEnd || recurrence != null && !recurrence.allows(n, begin)) break;
                    if (begin + length >= rangeBegin) {
                        ContentValues instance = new ContentValues();
                        instance.put("event_id", events.getLong(0));
                        instance.put("begin", begin);
                        instance.put("\"end\"", begin + length);
                        db.insert("Instances", null, instance);
                    }
                    if (recurrence == null) break;
                }
            }
        }
    }

    /** RFC 5545 durations as the app writes them ("P3600S") and the usual forms (P1D, PT1H30M). */
    static long parseDuration(String duration) {
        if (duration == null) return 0;
        Matcher m = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(duration);
        if (!m.matches()) return 0;
        long[] seconds = {604800, 86400, 3600, 60, 1};
        long total = 0;
        for (int i = 0; i < 5; i++) if (m.group(i + 1) != null) total += Long.parseLong(m.group(i + 1)) * seconds[i];
        return total * 1000;
    }

    /** FREQ with INTERVAL, UNTIL and COUNT; further BY* parts are not expanded. */
    private static class Recurrence {
        int field = Calendar.DAY_OF_MONTH;
        int interval = 1;
        int count = Integer.MAX_VALUE;
        long until = Long.MAX_VALUE;

        Recurrence(String rrule, TimeZone zone) {
            for (String part : rrule.split(";")) {
                String[] kv = part.split("=", 2);
                if (kv.length < 2) continue;
                switch (kv[0]) {
                    case "FREQ":
                        field = kv[1].equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : kv[1].equals("MONTHLY") ? Calendar.MONTH
                                : kv[1].equals("YEARLY") ? Calendar.YEAR : Calendar.DAY_OF_MONTH;
                        break;
                    case "INTERVAL": interval = Integer.parseInt(kv[1]); break;
                    case "COUNT": count = Integer.parseInt(kv[1]); break;
                    case "UNTIL": until = parseUntil(kv[1], zone); break;
                }
            }
        }

        boolean allows(int n, long begin) { return n < count && begin <= until; }

        private static long parseUntil(String value, TimeZone zone) {
            Calendar c = Calendar.getInstance(value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : zone);
            c.clear();
            c.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                    Integer.parseInt(value.substring(6, 8)));
            if (value.length() >= 15) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(9, 11)));
                c.set(Calendar.MINUTE, Integer.parseInt(value.substring(11, 13)));
                c.set(Calendar.SECOND, Integer.parseInt(value.substring(13, 15)));
            } else {
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MILLISECOND, -1);
            }
            return c.getTimeInMillis();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The Android provider throws on an event missing dtstart, eventTimezone or calendar_id,
        // but no field is checked here. A value for a column these tables lack, such as
        // eventLocation, makes the SQLite insert return -1, so null comes back.
        long id = db.insert(table(uri), null, values);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table(uri);
    }
}
