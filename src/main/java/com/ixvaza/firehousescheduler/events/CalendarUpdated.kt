/*
 * Event carrying the updated scheduler calendar, which may be null.
 */
package com.ixvaza.firehousescheduler.events

import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject

class CalendarUpdated(val schedulerCalendar: SchedulerCalendarObject?)
