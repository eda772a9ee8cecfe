/*
 * Counts two event types as equal when their ids match. Two nulls also count as equal.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

object EventTypeIdEquality : (Any?, Any?) -> Boolean {
    override fun invoke(p1: Any?, p2: Any?): Boolean {
        return (p1 as EventTypeEntity?)?.id == (p2 as EventTypeEntity?)?.id;
    }
}
