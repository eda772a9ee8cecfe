/*
 * Sort key that returns each event type's name, so types order alphabetically by name.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

object EventTypeNameOrder: Function1<EventTypeEntity, Comparable<*>?> {
    override fun invoke(it: EventTypeEntity): Comparable<*>? {
        return it.name
    }
}
