/*
 * Top-level shortcuts, compiled into a class named FirehouseSchedulerApplicationKt, for the
 * application instance and the default database connection.
 */
@file:JvmName("FirehouseSchedulerApplicationKt")

package com.ixvaza.firehousescheduler

import com.lorribex.fluid.DatabaseRepository
import com.ixvaza.firehousescheduler.data.SparkDatabaseConnection

fun app(): FirehouseSchedulerApplication = FirehouseSchedulerApplication.appContext
/**
 * The cast fails if the connection registered under that name is not a SparkDatabaseConnection.
 */
fun db(): SparkDatabaseConnection = DatabaseRepository.requireConnection(SparkDatabaseConnection.CONNECTION_NAME) as SparkDatabaseConnection
