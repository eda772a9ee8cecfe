/*
 * Event carrying the newly created scheduler event object, never null.
 */
package com.ixvaza.firehousescheduler.events

import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

class SchedulerEventCreated(val eventObject: SchedulerEventObject)
