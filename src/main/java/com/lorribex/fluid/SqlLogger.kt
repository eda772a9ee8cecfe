package com.lorribex.fluid

/**
 * Receives every statement Fluid runs, registered with Fluid.addSqlLogger.
 */
interface SqlLogger {
    fun logSql(sql: String, params: Array<String?>, stackTrace: Array<StackTraceElement>)
}
