/*
 * Holds one year's totals plus month totals built from Util's Gregorian month names; the month
 * list can be cut back to end at a given month.
 */
package com.ixvaza.firehousescheduler.common.eventtotals

import com.ixvaza.firehousescheduler.common.Util

class YearTotals(year: String) {

    var year: String
    var months: List<MonthTotals> = Util.getGregorianMonths().map { MonthTotals(it) }
    var totals: EventTotals = EventTotals()

    init {
        this.year = year
    }

    /**
     * Keeps months up to and including the named one; an unknown name keeps them all.
     */
    fun truncateToMonth(month: String) {
        var filteredMonths = arrayListOf<MonthTotals>()
        var didFindEndingMonth = false
        months.forEach {
            if (!didFindEndingMonth) {
                filteredMonths.add(it)
                if (it.month == month) {
                    didFindEndingMonth = true
                }
            }
        }
        months = filteredMonths
    }

     fun getMonthWithName(month: String): MonthTotals? {
        return months.firstOrNull { it.month == month}
    }

}
