/*
 * Holds a weekday number and a week number that defaults to zero.
 */
package com.ixvaza.firehousescheduler.services.calendar

class EventRecurrenceDayOfWeek(var dayOfTheWeek: Int, var weekNumber: Int = 0)
