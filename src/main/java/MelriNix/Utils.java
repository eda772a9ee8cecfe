/*
 * Static, stateless helpers: they look up per-calendar preferences, show toasts from any thread,
 * run work behind a progress dialog, read and quietly close streams, name fixed US holidays, and
 * count whole days, months or years between two Calendar values. getHoliday relies on
 * getEasterDate for the holiday whose date moves with the year. The three "apart" methods follow
 * one pattern: order the pair, normalize hours, step the earlier copy forward until it reaches the
 * later, then restore the sign.
 */
package MelriNix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Calendar;

import timber.log.Timber;

public class Utils
{
	/**
	 * Each calendarID gets its own private preferences file, named by the fixed prefix followed by
	 * the id, so settings of different calendars never share keys.
	 */
	public static SharedPreferences getPreferences(Context context, long calendarID) 
	{
		return context.getSharedPreferences("MelriNixPreferences" + calendarID, Context.MODE_PRIVATE);
	}

	/**
	 * Blocks for at least millis; the deadline is fixed from the start, so an interrupt only ends
	 * one Thread.sleep call and the loop sleeps again for the time left. Zero or negative millis
	 * returns at once.
	 */
	public static void sleep(long millis)
	{
		long start = System.currentTimeMillis();
		while(System.currentTimeMillis() < start + millis)
		{
			try
			{
				Thread.sleep(start + millis - System.currentTimeMillis());
			}
			catch (InterruptedException e)
			{
                //no need to do anything here
			}
		}
	}

    public static void showToast(final Activity context, final String message, final int duration)
    {
        // Posting through runOnUiThread lets callers on any thread show a toast; duration goes
        // straight to Toast, e.g. Toast.LENGTH_SHORT.
        context.runOnUiThread(() -> Toast.makeText(context, message, duration).show());
    }

    /*
     * To be used to log information.
     */
    public static void log(String log)
    {
        Timber.i(log);
    }

    public static void useLoadingDialog(Context context, String message, Runnable runnable)
    {
        // The dialog is shown on the caller's thread, which must be able to show UI; only the
        // runnable moves to the new thread.
        final Dialog dialog = ProgressDialog.show(context, null, message);

        new Thread()
        {
            public void run()
            {
                runnable.run();
                // Dismissal follows the runnable on the worker thread, so the dialog stays up as
                // long as the work runs.
                dialog.dismiss();
            }
        }.start();
    }

    /**
     * Reads to end of stream and decodes as UTF-8, leaving the stream open for the caller; any
     * exception yields null rather than a partial string.
     */
    public static String toString(InputStream in)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                baos.write(buffer, 0, n);
            }
            baos.close();

            return new String(baos.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void toast(final Activity activity, final String message, final int displayTime)
    {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, displayTime).show());
    }

    /**
     * The close overloads ignore null and swallow close exceptions, so they can sit in finally
     * blocks.
     */
    public static void close(InputStream stream)
    {
        try {
            if(stream != null) stream.close();
        } catch (Exception e) {}
    }

    public static void close(Reader reader)
    {
        try {
            if(reader != null) reader.close();
        }
        catch(Exception e) {}
    }

    public static void close(OutputStream stream)
    {
        try {
            if(stream != null) stream.close();
        }
        catch(Exception e) {}
    }

    /**
     * Weekday rules use day ranges: a Monday on days 1–7 is the first, 8–14 the second, 15–21 the
     * third, after 24 the last in May, and a Thursday on 22–28 the fourth. Months with no case,
     * such as June, reach the final null.
     */
    public static String getHoliday(Calendar cal)
    {
        int day = cal.get(Calendar.DATE);
        switch(cal.get(Calendar.MONTH))
        {
            case Calendar.JANUARY:
                if(day == 1) return "New Year's Day";
                else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day >= 15 && day <= 21) return "Martin Luther King, Jr. Day";
                else return null;
            case Calendar.FEBRUARY:
                if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day >= 15 && day <= 21) return "Presidents' Day";
                else return null;
            case Calendar.MARCH:
                if(day == 17) return "Saint Patrick's Day";
                else if(day == getEasterDate(cal.get(Calendar.YEAR), Calendar.MARCH)) return "Easter Sunday";
                else return null;
            case Calendar.APRIL:
                if(day == getEasterDate(cal.get(Calendar.YEAR), Calendar.APRIL)) return "Easter Sunday";
                else return null;
            case Calendar.MAY:
                if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day > 24) return "Memorial Day";
                else return null;
            case Calendar.JULY:
                if(day == 4) return "Independence Day";
                else return null;
            case Calendar.SEPTEMBER:
                if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day <= 7) return "Labor Day";
                else return null;
            case Calendar.OCTOBER:
                if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && day >= 8 && day <= 14) return "Columbus Day";
                else return null;
            case Calendar.NOVEMBER:
                if(day == 11) return "Veterans' Day";
                else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY && day >= 22 && day <= 28) return "Thanksgiving Day";
                else return null;
            case Calendar.DECEMBER:
                if(day == 25) return "Christmas Day";
                else return null;
        }

        return null;
    }

    // 0-indexed month, as in Calendar; returns -1 if Easter is not in that month
    private static final int getEasterDate(int year, int month)
    {
        int Year = year;
        int day = -1;

        int a = Year % 19 + 1;
        int b = Year / 100 + 1;
        int c = (3*b/4) - 12;
        int d = ((8*b+5)/25) - 5;
        int f = ((5*Year) / 4) - c - 10;

        int h = (11*a + 20 + d - c) % 30;

        int g = 0;
        if ((h == 25 && a > 11) || h == 24) g = 1;
        int i = (44 - (h + g));
        int j = 0;
        if(i < 21) j = 1;
        int k = (i + j*30);
        int l = (k + 7 - (k + f) % 7);

        // l counts days from the start of March: up to 31 is a March day, beyond spills into
        // April, e.g. l = 33 gives day 2. A month other than 2 (MARCH) or 3 (APRIL) keeps -1.
        if (l > 31)
        {
            if(month == 3) day = l - 31;
        }
        else
        {
            if(month == 2) day = l;
        }

        return day;
    }

    public static int daysApart(Calendar event1, Calendar event2)
    {
        Calendar temp1 = (Calendar)event1.clone();
        Calendar temp2 = (Calendar)event2.clone();

        if(event1.after(event2))
        {
            temp1 = (Calendar)event2.clone();
            temp2 = (Calendar)event1.clone();
        }

        int daysApart = 0;
        // Hour 0 on the earlier copy and hour 10 on the later keep each stepped day before the
        // later date's own day, so time of day barely matters. Example: day 1 at 15:00 and day 3
        // at 09:00 step to day 2 and day 3 at hour 0, both before day 3 at 10:00, giving 2. Equal
        // dates give 0.
        temp1.set(Calendar.HOUR_OF_DAY, 0);
        temp2.set(Calendar.HOUR_OF_DAY, 10);
        temp1.add(Calendar.DAY_OF_MONTH, 1);
        while(temp1.before(temp2))
        {
            daysApart++;
            temp1.add(Calendar.DAY_OF_MONTH, 1);
        }

        if(event1.before(event2)) return daysApart;
        else return daysApart*-1;
    }

    public static int monthsApart(Calendar event1, Calendar event2)
    {
        Calendar temp1 = (Calendar)event1.clone();
        Calendar temp2 = (Calendar)event2.clone();

        if(event1.after(event2))
        {
            temp1 = (Calendar)event2.clone();
            temp2 = (Calendar)event1.clone();
        }

        int monthsApart = 0;
        temp1.set(Calendar.HOUR_OF_DAY, 0);
        temp2.set(Calendar.HOUR_OF_DAY, 10);
        // Each trial adds the count to this fixed start because Calendar clamps the day: stepping
        // a 31st one month at a time would stick at 30 after a short month.
        Calendar start = (Calendar)temp1.clone();
        temp1.add(Calendar.MONTH, 1);
        while(temp1.before(temp2))
        {
            monthsApart++;
            temp1 = (Calendar)start.clone();
            temp1.add(Calendar.MONTH, monthsApart + 1);
        }

        if(event1.before(event2)) return monthsApart;
        else return monthsApart*-1;
    }

    public static int yearsApart(Calendar event1, Calendar event2)
    {
        Calendar temp1 = (Calendar)event1.clone();
        Calendar temp2 = (Calendar)event2.clone();

        if(event1.after(event2))
        {
            temp1 = (Calendar)event2.clone();
            temp2 = (Calendar)event1.clone();
        }

        int yearsApart = 0;
        temp1.set(Calendar.HOUR_OF_DAY, 0);
        temp2.set(Calendar.HOUR_OF_DAY, 10);
        temp1.add(Calendar.YEAR, 1);
        while(temp1.before(temp2))
        {
            yearsApart++;
            temp1.add(Calendar.YEAR, 1);
        }

        if(event1.before(event2)) return yearsApart;
        else return yearsApart*-1;
    }
}
