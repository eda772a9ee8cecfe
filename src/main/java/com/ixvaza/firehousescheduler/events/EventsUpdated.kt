/*
 * Event carrying the scheduler calendar whose events changed, possibly null.
 */
package com.ixvaza.firehousescheduler.events

import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject

class EventsUpdated(val schedulerCalendar: SchedulerCalendarObject?)
