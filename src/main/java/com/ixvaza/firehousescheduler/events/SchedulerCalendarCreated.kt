/*
 * Event carrying the newly created calendar object, which is never null.
 */
package com.ixvaza.firehousescheduler.events

import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject

class SchedulerCalendarCreated(val calendarObject: SchedulerCalendarObject)
