/*
 * Sort key that ranks types whose id is in the recent list as 0 and all others as 1, putting
 * recent types first.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import kotlin.jvm.functions.Function1

class RecentTypesFirstOrder(private val recentlyUsedEventTypes: List<Long>): Function1<EventTypeEntity, Comparable<*>> {
    override fun invoke(it: EventTypeEntity): Comparable<*> {
        return if (recentlyUsedEventTypes.contains(it.id)) 0 else 1
    }
}
