/*
 * Pairs a month name with its own EventTotals.
 */
package com.ixvaza.firehousescheduler.common.eventtotals

class MonthTotals(month: String) {

    var month: String = ""
    var totals: EventTotals = EventTotals()

    init {
        this.month = month
    }
}
