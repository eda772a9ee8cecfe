/*
 * Callable object that does nothing when invoked; private, so visible only within its own file.
 */
package com.ixvaza.firehousescheduler.services

private object CalendarSyncNoOp: () -> Unit {
    override fun invoke() {}
}
