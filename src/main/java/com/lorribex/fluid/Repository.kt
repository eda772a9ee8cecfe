package com.lorribex.fluid

import kotlin.reflect.KClass

/**
 * Finds entities of one class on the named connection (the default one when null).
 */
open class Repository<T : Entity>(val klass: KClass<T>, val connectionName: String? = null) {

    fun createQueryBuilder(): EntityQueryBuilder<T> = EntityQueryBuilder(klass, connectionName)

    fun find(id: Long): T? {
        val queryBuilder = createQueryBuilder()
        val entityInfo = queryBuilder.entityInfo
        return queryBuilder.where(entityInfo.table + "." + entityInfo.primaryKey.propertyName, id.toString()).first()
    }
}
