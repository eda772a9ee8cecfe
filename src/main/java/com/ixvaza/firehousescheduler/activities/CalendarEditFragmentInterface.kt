/*
 * Operations an implementing fragment provides: save, delete, activate, and options menu
 * preparation.
 */
package com.ixvaza.firehousescheduler.activities

import android.view.Menu

interface CalendarEditFragmentInterface {
    fun save()
    fun delete()
    fun activate()
    fun prepareOptionsMenu(menu: Menu)
}
