/*
 * Empty event class; it carries no data, only the signal itself.
 */
package com.ixvaza.firehousescheduler.events

class VisibleCalendarsUpdated
