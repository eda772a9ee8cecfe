/*
 * Private no-argument callable whose invocation does nothing, usable wherever a ()->Unit is
 * expected.
 */
package com.ixvaza.firehousescheduler.services

private object DisableCalendarSyncNoOp: () -> Unit {
    override fun invoke() {}
}
