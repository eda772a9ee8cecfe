/*
 * Holds the registered SQL loggers and passes each statement, its parameters and the current stack
 * trace to every one of them.
 */
package com.lorribex.fluid

object Fluid {

    private val sqlLoggers = arrayListOf<SqlLogger>()

    fun addSqlLogger(logger: SqlLogger) {
        sqlLoggers.add(logger)
    }

    internal fun logSql(sql: String, params: Array<String?>) {
        for (logger in sqlLoggers) {
            logger.logSql(sql, params, Thread.currentThread().stackTrace)
        }
    }
}
