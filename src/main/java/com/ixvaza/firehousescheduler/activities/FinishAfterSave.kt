/*
 * Closes the editing activity: it sets result code 1001 and posts a created notice on the shared
 * bus only when the event is new. It then posts an update for the event's calendar and finishes
 * the activity.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.events.SchedulerEventCreated
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import kotlin.Unit

class FinishAfterSave(private val activity: EventEditActivity, private val isUpdate: Boolean): Function0<Unit> {
    override fun invoke() {
        activity.setResult(1001)
        if (!isUpdate) EventBusService.sharedInstance.eventBus.post(SchedulerEventCreated(activity!!.eventObject))
        // The saved entity's calendar reference must resolve; a null calendar throws here, before
        // finish is reached.
        EventBusService.sharedInstance.eventBus.post(EventsUpdated(SchedulerCalendarObject(activity!!.eventObject.eventEntity!!.calendar.get()!!)))
        activity!!.finish()
    }

}
