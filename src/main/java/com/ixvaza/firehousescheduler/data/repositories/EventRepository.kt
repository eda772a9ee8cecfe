/*
 * Builds an unexecuted query for the events of one calendar on this repository's connection.
 */
package com.ixvaza.firehousescheduler.data.repositories

import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.SparkDatabaseConnection
import com.ixvaza.firehousescheduler.data.entities.EventEntity

class EventRepository : Repository<EventEntity>(EventEntity::class, SparkDatabaseConnection.CONNECTION_NAME) {
    fun findWithCalendar(calendarId: Long): EntityQueryBuilder<EventEntity> {
        // The id is matched as text, so 42 is compared as "42". Callers can still add clauses
        // before running the query.
        return EntityQueryBuilder(EventEntity::class, connectionName).where("calendarId", calendarId.toString())
    }
}
